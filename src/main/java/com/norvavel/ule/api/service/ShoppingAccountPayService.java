/*
 * Sends an account payment request for one order and hands the parsed reply to an optional
 * listener. The constructor fixes the endpoint and the request values. setconfig turns those
 * values into the POST body, and execute starts an httptask4ule with this object as its handler,
 * so the task calls Start, Progress, Error and Complete back here. Error retries through getData
 * while retries remain, and Complete turns the JSON reply into an OrderPaymentViewModle or falls
 * back to Error. Listener calls are skipped when no listener is set or myExpired is true.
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

public class ShoppingAccountPayService extends baseservice {
	public interface AccountPayServiceLinstener {
		public void Start(httptaskresult task);// 开始
		
		public void Success(httptaskresult task, OrderPaymentViewModle homelist);// 成功获取

		public void Failure(httptaskresult task);// 错误
	}

	protected AccountPayServiceLinstener serviceLinstener;
	
	private String _userID;
	private String _orderId;
	private String _payPwd;
	private String _payType;
	private String _sign;
	private String _signType;

	public ShoppingAccountPayService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,String base_info,
			String user_id, String order_id, String pay_pwd, String pay_type, String sign, String sign_type) {
		super(ConstData.API_URL_accountPay, Server, app, user, device, clm_id,
				market_id, base_info);
		this._userID = user_id;
		this._orderId = order_id;
		this._payPwd = pay_pwd;
		this._payType = pay_type;
		this._sign = sign;
		this._signType = sign_type;
		
		// This string is copied unchanged into cacheParam by setconfig.
		this.cache = "0#-1#0";
	}

	// 设置返回值接口
	public void setAccountPayServiceLinstener(
			AccountPayServiceLinstener listener) {
		this.serviceLinstener = listener;
	}

	/**
	 * Joins the values as name=value pairs with & in a fixed order, and each value is appended
	 * exactly as given. A null field is written as the text null. For example, userID 42 and
	 * orderId A1 give "userID=42&orderId=A1&payPwd=...".
	 */
	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
		sb.append("userID=").append(this._userID);
		sb.append("&orderId=").append(this._orderId);
		sb.append("&payPwd=").append(this._payPwd);
		sb.append("&payType=").append(this._payType);
		sb.append("&sign=").append(this._sign);
		sb.append("&signType=").append(this._signType);
		sb.append("&clmID=").append(clmID);
		sb.append("&marketID=").append(marketID);
		sb.append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		// 设置POST参数
		config.PostParams = this.initPostParams();
		// 设置GET参数
		config.QueryParams = this.initQueryParams();
		// 设置cache参数
		config.cacheParam = this.cache;
		return config;
	}

	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		try {
			// A httptaskException from building or starting the task is only printed, so this
			// method sends no listener callback in that case.
			httptask4ule task = new httptask4ule(config);
			// 设置任务处理接口为本类
			task.SetIhttptaskhandler(this);
			// 启动任务
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Start(httptaskresult result) {
		// 调用基类
		super.Start(result);
		if (serviceLinstener != null && !myExpired)
			serviceLinstener.Start(result);
	}

	@Override
	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	@Override
	public void Error(httptaskresult result) {
		super.Error(result);
		// Each failed attempt uses up one retry. With _count at 2, two errors each sleep _delay
		// milliseconds and call getData again, and a third error reaches Failure. If the sleep or
		// getData throws, Error runs again and spends the next retry the same way.
		if (_retryAble && _count > 0) {
			_count--;
			// 出错休眠后继续执行
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e) {
				e.printStackTrace();
				this.Error(result);
			}
		} else if (serviceLinstener != null && !myExpired)
			serviceLinstener.Failure(result);
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);

		OrderPaymentViewModle item;
		try {
			// A Response that is not a String, text that is not valid JSON, or a failing model
			// constructor all go to Error with the exception message. A bad reply can therefore
			// trigger retries just as a failed request does.
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new OrderPaymentViewModle(jsn);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			this.Error(result);
			return;
		}
		if (serviceLinstener != null && !myExpired)
			serviceLinstener.Success(result, item);
	}

}
