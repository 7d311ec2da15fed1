/*
 * Requests the coupon information tied to one order. The constructor stores the user and order
 * IDs. setconfig packs them with the inherited clmID, marketID and baseInfo into a POST body, and
 * execute starts an httptask4ule that reports back through Start, Error and Complete. Complete
 * parses the response as JSON into a UserCouponInfoViewModle. Error retries through getData while
 * the inherited counter allows. The listener hears nothing when it is unset or when myExpired is
 * true.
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

public class ShoppingGetCouponByOrderService extends baseservice {
	public String userID;
	public String orderId;
	protected GetCouponByOrderServiceLinstener serviceLinstener;

	public interface GetCouponByOrderServiceLinstener {
		void Start(httptaskresult e);

		void Success(httptaskresult e, UserCouponInfoViewModle item);

		void Failure(httptaskresult e);
	}

	public ShoppingGetCouponByOrderService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String order_id
	) {
		super(ConstData.API_URL_getCouponInfoByOrder, Server, app, user, device,
				clm_id, market_id, base_info);
		userID = user_id;
		orderId = order_id;
		this.cache="0#-1#0";
	}

	public void setGetCouponByOrderServiceLinstener(
			GetCouponByOrderServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder s = new StringBuilder();
		// For user u1 and order o9 this gives userID=u1&orderId=o9 followed by clmID, marketID and
		// baseInfo; a null field appends the text null.
		s.append("userID=").append(userID).append("&").append("orderId=")
				.append(orderId).append("&").append("clmID=").append(clmID)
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
			// If the task cannot be built, the exception is only printed, so the listener gets no
			// callback for this request.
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
		// With _count at 2, the first two errors each lower it and rerun getData after _delay ms;
		// the third error reports Failure.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e1) {
				e1.printStackTrace();
				// Re-entering Error either retries again or, once _count is 0, reports Failure;
				// the earlier decrement keeps this recursion finite.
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
			String content = (String) e.Response;
			JSONObject jsn = new JSONObject(content);
			item = new UserCouponInfoViewModle(jsn);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Parse errors are routed through Error with their message, so a malformed body can
			// also be retried.
			e.Message = e1.getMessage();
			this.Error(e);
			return;
		}
		if (serviceLinstener != null && !this.myExpired)
			serviceLinstener.Success(e, item);
	}
}
