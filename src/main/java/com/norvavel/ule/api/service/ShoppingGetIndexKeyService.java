/*
 * Fetches index keys for one channel and turns the JSON reply into an IndexKeyViewModle. setconfig
 * builds the POST body from channel and the inherited clmID, marketID and baseInfo. execute starts
 * an httptask4ule that reports back through Start, Error and Complete. No callback here tests
 * myExpired, so each one reaches the listener whenever a listener is set. The constructor leaves
 * the inherited cache value unchanged.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.IndexKeyViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetIndexKeyService extends baseservice {
	public String channel;
	protected GetIndexKeyServiceLinstener serviceLinstener;

	public interface GetIndexKeyServiceLinstener {
		void Start(httptaskresult e);

		void Success(httptaskresult e, IndexKeyViewModle item);

		void Failure(httptaskresult e);
	}

	public ShoppingGetIndexKeyService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String channel
	) {
		super(ConstData.API_URL_getIndexKey, Server, app, user, device,
				clm_id, market_id, base_info);
		// channel is public and read when the body is built, so it can still be changed until
		// setconfig runs.
		this.channel = channel;
	}

	public void setGetIndexKeyServiceLinstener(
			GetIndexKeyServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder s = new StringBuilder();
		s.append("channel=").append(channel).append("&").append("clmID=")
				.append(clmID)
				.append("&").append("marketID=").append(marketID).append("&")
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
		// This class never sets cache, so whatever baseservice holds is sent.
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
		// Each error lowers _count and reruns getData after _delay ms; Failure comes only when
		// retries are off or used up.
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
		IndexKeyViewModle item = null;
		try {
			String content = (String) e.Response;
			JSONObject jsn = new JSONObject(content);
			item = new IndexKeyViewModle(jsn);
		} catch (Exception e1) {
			e1.printStackTrace();
			// The parse error's message replaces e.Message before Error decides between a retry
			// and Failure.
			e.Message = e1.getMessage();
			this.Error(e);
			return;
		}
		if (serviceLinstener != null)
			serviceLinstener.Success(e, item);
	}
}
