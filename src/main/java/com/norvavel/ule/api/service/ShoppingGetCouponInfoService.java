/*
 * Requests coupon information for an item, store, status and order, and delivers it as a
 * UserCouponInfoViewModle. The constructor keeps these values and a cache setting. setconfig
 * writes them into a POST body with the inherited clmID, marketID and baseInfo, and execute runs
 * an httptask4ule that reports back through Start, Error and Complete on this object. Complete
 * parses the response as JSON, and Error retries through getData while _count is above zero. Each
 * listener call is dropped when no listener is set or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserCouponInfoViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetCouponInfoService extends baseservice {
	private String _userID;
	private String _itemId;
	private String _storeId;
	/**
	 * status and orderId are public and are read when initPostParams runs, not copied at
	 * construction, so later assignments are what get sent.
	 */
	public String status ;
	public String orderId;
	protected GetCouponInfoServiceLinstener serviceLinstener;

	public interface GetCouponInfoServiceLinstener {
		void Start(httptaskresult e);

		void Success(httptaskresult e, UserCouponInfoViewModle item);

		void Failure(httptaskresult e);
	}

	public ShoppingGetCouponInfoService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String item_id, String store_id,String status, String order_id
	) {
		super(ConstData.API_URL_getCouponInfo, Server, app, user, device,
				clm_id, market_id, base_info);
		_userID = user_id;
		_itemId = item_id;
		_storeId = store_id;
		this.status = status;
		orderId = order_id;
		this.cache="0#-1#0";
	}

	public void setGetCouponInfoServiceLinstener(
			GetCouponInfoServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder s = new StringBuilder();
		// A null item, store, status or order appends the text null rather than leaving the pair
		// out.
		s.append("userID=").append(_userID).append("&").append("itemId=")
				.append(_itemId).append("&").append("storeId=")
				.append(_storeId).append("&")
				.append("status=").append(status).append("&")
				.append("orderId=").append(orderId).append("&")
				.append("clmID=").append(clmID)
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
			// The exception is only printed; no listener callback follows a failed task
			// construction.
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
			// The decrement comes before the retry, so each error consumes one attempt even when
			// getData itself fails.
			_count--;
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e1) {
				e1.printStackTrace();
				this.Error(e);
			}
		} else if(serviceLinstener != null && !this.myExpired){
			serviceLinstener.Failure(e);
		}
	}

	/**
	 * 成功后返回
	 */
	public void Complete(httptaskresult e) {
		super.Complete(e);
		UserCouponInfoViewModle item = null;
		try {
			// Response must be a String holding a JSON object; anything else throws into the catch
			// below.
			String content = (String) e.Response;
			JSONObject jsn = new JSONObject(content);
			item = new UserCouponInfoViewModle(jsn);
		} catch (Exception e1) {
			e1.printStackTrace();
			e.Message = e1.getMessage();
			this.Error(e);
			return;
		}
		if (serviceLinstener != null && !this.myExpired)
			serviceLinstener.Success(e, item);
	}
}
