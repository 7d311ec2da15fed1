/*
 * Retrieves product detail for one listId and delivers it as a ProductDetailViewModle. The
 * constructor records listId and the cache string 2#2#1, which setconfig passes along with a POST
 * body of listId, clmID, marketID and baseInfo. execute runs an httptask4ule whose callbacks
 * arrive at Start, Error and Complete. Error retries through getData while _count lasts. Any
 * listener call is skipped when no listener is set or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProductDetailViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetItemDetailService extends baseservice {
	/**
	 * Read when initPostParams runs, so a change made before setconfig is what gets sent.
	 */
	public String listId ;
	protected GetItemDetailServiceLinstener serviceLinstener;

	public interface GetItemDetailServiceLinstener {
		void Start(httptaskresult e);

		void Success(httptaskresult e, ProductDetailViewModle item);

		void Failure(httptaskresult e);
	}

	public ShoppingGetItemDetailService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String list_id
    ) {
		super(ConstData.API_URL_searchItemDetail, Server, app, user, device,
				clm_id, market_id, base_info);
		listId = list_id;
		this.cache="2#2#1";
	}

	public void setGetItemDetailServiceLinstener(
			GetItemDetailServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder s = new StringBuilder();
		// listId L1 gives listId=L1&clmID=...&marketID=...&baseInfo=....
		s.append("listId=").append(listId).append("&").append("clmID=")
				.append(clmID).append("&").append("marketID=").append(marketID)
				.append("&").append("baseInfo=").append(baseInfo);
		return s.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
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
			// The exception is only printed; the listener receives no Start or Failure for this
			// request.
			e.printStackTrace();
		}
	}

	/**
	 * 开始后
	 */
	public void Start(httptaskresult e) {
		super.Start(e);
		if (serviceLinstener != null && !this.myExpired)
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
		if (_retryAble && _count > 0) {
			// Example: _count 1 allows one rerun after _delay ms; the next error goes to the else
			// branch and reports Failure.
			_count--;
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e1) {
				// A throwing sleep or retry is printed here and reported to the listener
				// as Failure.
				e1.printStackTrace();
				if (serviceLinstener != null && !this.myExpired)
					serviceLinstener.Failure(e);
			}
		} else {
			if (serviceLinstener != null && !this.myExpired)
				serviceLinstener.Failure(e);
		}
	}

	/**
	 * 成功后返回
	 */
	public void Complete(httptaskresult e) {
		super.Complete(e);
		ProductDetailViewModle item = null;
		try {
			String content = (String) e.Response;
			JSONObject js = new JSONObject(content);
			item = new ProductDetailViewModle(js);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Storing the message and calling Error means a malformed detail payload can use up a
			// retry before Failure.
			e.Message = e1.getMessage();
			this.Error(e);
			return;
		}
		if (serviceLinstener != null && !this.myExpired)
			serviceLinstener.Success(e, item);
	}
}
