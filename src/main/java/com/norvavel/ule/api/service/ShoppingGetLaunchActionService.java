/*
 * Requests the launch action for an app version and parses the answer into a
 * LaunchActionViewModle. The constructor copies the version number, the app key from app and the
 * market ID into rec_ fields. setconfig sends these with clmID, the inherited marketID and
 * baseInfo in one POST body. execute runs an httptask4ule that reports back through Start, Error
 * and Complete. These reach the listener whenever one is set, as no myExpired check is made.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.LaunchActionViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetLaunchActionService extends baseservice {
	public String rec_versionNo;
	public String rec_appkey;
	public String rec_marketId;

	protected GetLaunchActionServiceLinstener serviceLinstener;

	public interface GetLaunchActionServiceLinstener {
		void Start(httptaskresult e);

		void Success(httptaskresult e, LaunchActionViewModle item);

		void Failure(httptaskresult e);
	}

	public ShoppingGetLaunchActionService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String version_no
	) {
		super(ConstData.API_URL_androidLaunch, Server, app, user, device, clm_id,
				market_id, base_info);
		rec_versionNo = version_no;
		// app is dereferenced here, so a null app throws NullPointerException at construction.
		rec_appkey = app.Appkey;
		rec_marketId = market_id;
	}

	public void setGetLaunchActionServiceLinstener(
			GetLaunchActionServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder s = new StringBuilder();
		// The body carries the market twice: rec_marketId from the constructor argument, and
		// marketId, spelled with a lower-case d, from the inherited marketID.
		s.append("rec_versionNo=").append(rec_versionNo).append("&")
				.append("rec_marketId=").append(rec_marketId).append("&")
				.append("rec_appkey=").append(rec_appkey).append("&")
				.append("clmID=").append(clmID)
				.append("&").append("marketId=").append(marketID).append("&")
				.append("baseInfo=").append(baseInfo);
		return s.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		// The constructor sets no cache string, so the inherited value is sent.
		config.cacheParam = cache;
		return config;
	}

	/**
	 * 启动任务
	 */
	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		httptask4ule task;
		try {
			task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始后
	 */
	public void Start(httptaskresult e) {
		super.Start(e);
		if (serviceLinstener != null)
			serviceLinstener.Start(e);
	}

	public void Progress(httptaskresult e) {
		super.Progress(e);
	}

	/**
	 * 失败时候
	 */
	public void Error(httptaskresult e) {
		super.Error(e);
		// Each failed attempt lowers _count, waits _delay ms and calls getData; at 0 the listener
		// gets Failure.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e1) {
				e1.printStackTrace();
				this.Error(e);
			}
		} else if(serviceLinstener != null){
			serviceLinstener.Failure(e);
		}
	}

	/**
	 * 成功后返回
	 */
	public void Complete(httptaskresult e) {
		super.Complete(e);
		LaunchActionViewModle item = null;
		try {
			String content = (String) e.Response;
			JSONObject jsn = new JSONObject(content);
			item = new LaunchActionViewModle(jsn);
		} catch (Exception e1) {
			e1.printStackTrace();
			e.Message = e1.getMessage();
			// Parse failures carry their message into Error and follow the same retry path.
			this.Error(e);
			return;
		}
		if (serviceLinstener != null)
			serviceLinstener.Success(e, item);
	}
}
