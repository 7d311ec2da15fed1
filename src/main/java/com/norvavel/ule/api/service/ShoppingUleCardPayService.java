/*
 * Posts a card payment for an order to the ConstData.API_URL_uleCardPay endpoint and returns the
 * reply as an OrderPaymentViewModle. The caller supplies sign and sign_type; buildSignParam
 * produces the alphabetically ordered string over five of the same fields for the caller to sign
 * before constructing the service. setconfig sends all seven constructor values plus clmID,
 * marketID and baseInfo as the POST body. execute runs an httptask4ule whose callbacks come back
 * here. Complete parses the reply, and failures go through Error's retry-then-Failure path; every
 * listener call is skipped once myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.OrderPaymentViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingUleCardPayService extends baseservice {

	private String _userID;
	private String _orderId;
	private String _cardsInfo;
	private String _payType;
	private String _bindUleCard;
	/**
	 * Stored unchanged; this class never computes the signature itself, it only forwards the
	 * caller's value as the sign field.
	 */
	private String _sign;
	private String _signType;

	public ShoppingUleCardPayService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String order_id,
			String cards_info, String pay_type, String bind_card, String sign,
			String sign_type) {
		super(ConstData.API_URL_uleCardPay, Server, app, user, device, clm_id,
				market_id, base_info);
		_userID = user_id;
		_orderId = order_id;
		_cardsInfo = cards_info;
		_payType = pay_type;
		_bindUleCard = bind_card;
		_sign = sign;
		_signType = sign_type;
		// This cache string is copied into config.cacheParam by setconfig.
		this.cache = "0#-1#0";
	}

	/**
	 * Null until setUleCardPayServiceLinstener is called; a null listener means outcomes are
	 * dropped.
	 */
	protected UleCardPayServiceLinstener serviceLinstener;

	public interface UleCardPayServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, OrderPaymentViewModle item);

		public void Failure(httptaskresult result);
	}

	public void setUleCardPayServiceLinstener(UleCardPayServiceLinstener l) {
		this.serviceLinstener = l;
	}

	/**
	 * The body order, with userID first and sign, signType and clmID after the card fields,
	 * differs from buildSignParam's alphabetical order. The two strings are built separately and
	 * are not interchangeable.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("userID=").append(_userID);
		sb.append("&orderId=").append(_orderId);
		sb.append("&cardsInfo=").append(_cardsInfo);
		sb.append("&payType=").append(_payType);
		sb.append("&bindUleCard=").append(_bindUleCard);
		sb.append("&sign=").append(_sign);
		sb.append("&signType=").append(_signType);
		sb.append("&clmID=").append(clmID);
		sb.append("&marketID=").append(marketID);
		sb.append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}

	private String initQueryParams() {
		return "";
	}

	protected Configitem setconfig(Configitem config) {
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = this.cache;
		return config;
	}

	protected void execute(Configitem config) {
		super.execute(config);
		httptask4ule task;
		try {
			task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			// A task construction failure is only printed; no Failure reaches the listener.
			e.printStackTrace();
		}
	}

	public void Start(httptaskresult result) {
		super.Start(result);
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);
		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	public void Error(httptaskresult result) {
		super.Error(result);
		// Each retry decrements _count, waits _delay ms and calls getData again; an exception
		// recurses into Error with _count lower, ending in Failure once it reaches 0.
		if (this._retryAble && this._count > 0) {
			this._count--;
			try {
				Thread.sleep(this._delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				this.Error(result);
			}
		} else {
			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}

	public void Complete(httptaskresult result) {
		super.Complete(result);
		OrderPaymentViewModle item;
		try {
			// Non-String, non-JSON or model-rejected responses go to the catch, which sets
			// result.Message and hands off to Error, so a payment reply that cannot be parsed may
			// trigger a retry.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new OrderPaymentViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Success(result, item);
		}
	}

	/**
	 * Builds the parameter string to be signed, with keys in alphabetical order.
	 */
	public static String buildSignParam(String bindUleCard, String cardsInfo,
			String orderId, String payType, String userId) {
		// Example: ("1", "c", "o42", "2", "u7") gives
		// "bindUleCard=1&cardsInfo=c&orderId=o42&payType=2&userID=u7". The key userID sorts last
		// because 'u' follows 'p'. A null argument becomes the text "null" through string
		// concatenation.
		String params = "";
		params += "bindUleCard=" + bindUleCard;
		params += "&cardsInfo=" + cardsInfo;
		params += "&orderId=" + orderId;
		params += "&payType=" + payType;
		params += "&userID=" + userId;
		return params;
	}

}
