/*
 * Posts a product review and hands the server's ResultViewModle reply to an optional listener. A
 * CommentInfo carries the review fields. setconfig flattens it into the POST body with the shared
 * clmID, marketID and baseInfo values, and execute starts an httptask4ule that reports back to
 * this object. Complete parses the JSON reply or sends the failure to Error. Error retries through
 * getData while _retryAble is set and _count is above zero, and otherwise reports Failure.
 * Listener calls are skipped when no listener is set or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

@SuppressWarnings("unused")
public class ShoppingAddCommentService extends baseservice {
	public interface AddCommentServiceLinstener {
		public void Start(httptaskresult task);// 开始
		
		public void Success(httptaskresult task, ResultViewModle homelist);// 成功获取

		public void Failure(httptaskresult task);// 错误
	}

	protected AddCommentServiceLinstener serviceLinstener;
 
	/**
	 * Holds one review as public strings. The three ratings are kept as strings and passed into
	 * the request unchanged.
	 */
	public static class CommentInfo {
		public String productId;
		public String productName;
		public String usrId;
		public String usrName;
		public String content;
		public String deliveryOrderId;
		public String productQuality;	//商品质量评分
		public String serviceQuality;	//服务评分	
		public String logisticsQuality;	//物流评分
		
		public CommentInfo(String product_id, String product_name, String user_id, String usr_name,
				String content, String product_qa, String service_qa, String logistics_qa,String delivery_order_id) {

			this.productId = product_id;
			this.productName = product_name;
			this.usrId = user_id;
			this.usrName = usr_name;
			this.content = content;
			this.productQuality = product_qa;
			this.serviceQuality = service_qa;
			this.logisticsQuality = logistics_qa;
			this.deliveryOrderId=delivery_order_id;
		}
		
		/**
		 * Without a delivery order id the field is set to "", so the request sends
		 * "deliveryOrderId=" with an empty value rather than the text null.
		 */
		public CommentInfo(String product_id, String product_name, String user_id, String usr_name,
				String content, String product_qa, String service_qa, String logistics_qa) {

			this.productId = product_id;
			this.productName = product_name;
			this.usrId = user_id;
			this.usrName = usr_name;
			this.content = content;
			this.productQuality = product_qa;
			this.serviceQuality = service_qa;
			this.logisticsQuality = logistics_qa;
			this.deliveryOrderId="";
		}
	}

	private CommentInfo _commentInfo;

	public ShoppingAddCommentService(
			String Server, AppInfo app,	UserInfo user, 
			DeviceInfo device, String clm_id, String market_id, String baseinfo,
			CommentInfo comment_info) {
		super(ConstData.API_URL_commentAdd, Server, app, user, device, clm_id,
				market_id, baseinfo);
		this._commentInfo = comment_info;
		
		// setconfig copies this cache string into cacheParam.
		this.cache = "0#-1#0";
	}

	// 设置返回值接口
	public void setAddCommentServiceLinstener(AddCommentServiceLinstener listener) {
		this.serviceLinstener = listener;
	}

	/**
	 * The product, user and review fields come first, then the three ratings, then the shared
	 * values. For example, productQuality 5 and serviceQuality 4 add
	 * "&productQuality=5&serviceQuality=4". Values are appended exactly as stored, and a null
	 * field appears as the text null.
	 */
	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
		sb.append("productId=").append(_commentInfo.productId);
		sb.append("&productName=").append(_commentInfo.productName);
		sb.append("&usrId=").append(_commentInfo.usrId);
		sb.append("&usrName=").append(_commentInfo.usrName);
		sb.append("&content=").append(_commentInfo.content);
		sb.append("&deliveryOrderId=").append(_commentInfo.deliveryOrderId);
		sb.append("&productQuality=").append(_commentInfo.productQuality);
		sb.append("&serviceQuality=").append(_commentInfo.serviceQuality);
		sb.append("&logisticsQuality=").append(_commentInfo.logisticsQuality);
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
			// Failure to create or start the task is only printed, and the listener hears nothing
			// from this method.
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
		// A retry spends one unit of _count, sleeps _delay milliseconds and calls getData. If that
		// throws, Error is called again and either retries once more or reports Failure.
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
		
		ResultViewModle item = null;
		try {
			// Any exception while reading the reply is turned into an Error call carrying the
			// exception message, so a malformed reply follows the same retry path as a failed
			// request.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new ResultViewModle(js);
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
