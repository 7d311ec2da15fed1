/*
 * Adds an item to the shopping cart and hands the server's ResultViewModle reply to an optional
 * listener. The constructors store the list, item, count, session and user values. setconfig turns
 * them into the POST body with an empty query string. execute starts an httptask4ule that calls
 * Start, Error and Complete on this object. Complete parses the JSON reply, and any parse problem
 * is treated like a request error, so it is retried while _retryAble is set and _count is above
 * zero. Listener calls are skipped when no listener is set or myExpired is true.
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

public class ShoppingAddCartService extends baseservice {
	public interface AddCartServiceLinstener {
		public void Start(httptaskresult task);// 开始
		
		public void Success(httptaskresult task, ResultViewModle homelist);// 成功获取

		public void Failure(httptaskresult task);// 错误
	}

	protected AddCartServiceLinstener serviceLinstener;

	public String _listId;
	private String _itemId;
	private String _itemCount;
	private String _sessionId;
	private String _userID;
	private String _itemTrack;

	/**
	 * This constructor sends an empty itemTrack and sets the cache string.
	 */
	public ShoppingAddCartService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,String base_info,
			String list_id, String item_id, String item_count, String session_id, String user_id) {
		super(ConstData.API_URL_addCart, Server, app, user, device, clm_id,
				market_id, base_info);
		this._listId = list_id;
		this._itemId = item_id;
		this._itemCount = item_count;
		this._sessionId = session_id;
		this._userID = user_id;
		this._itemTrack = "";
		
		this.cache = "0#-1#0";
	}
	
	/**
	 * Unlike the other constructor, this one passes item_track through and does not set cache, so
	 * cacheParam gets whatever value the base class left.
	 */
	public ShoppingAddCartService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,String base_info,
			String list_id, String item_id, String item_count, String session_id
			, String user_id, String item_track) {
		super(ConstData.API_URL_addCart, Server, app, user, device, clm_id,
				market_id, base_info);
		this._listId = list_id;
		this._itemId = item_id;
		this._itemCount = item_count;
		this._sessionId = session_id;
		this._userID = user_id;
		this._itemTrack = item_track;
	}

	// 设置返回值接口
	public void setAddCartServiceLinstener(AddCartServiceLinstener listener) {
		this.serviceLinstener = listener;
	}

	/**
	 * Fields are written in a fixed order, each appended as given. For example, listId 5, itemId 9
	 * and itemCount 2 start the body as "listId=5&itemId=9&itemCount=2&sessionId=...".
	 */
	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
		sb.append("listId=").append(_listId);
		sb.append("&itemId=").append(_itemId);
		sb.append("&itemCount=").append(_itemCount);
		sb.append("&sessionId=").append(_sessionId);
		sb.append("&userID=").append(_userID);
		sb.append("&itemTrack=").append(_itemTrack);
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
			// A httptaskException is printed and not passed on, so no Start or Failure reaches the
			// listener for it.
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
		// Each retry lowers _count by one and waits _delay milliseconds before getData. With
		// _count at 0 or _retryAble false, the listener gets Failure straight away.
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
			// A reply that cannot be cast, parsed or turned into a ResultViewModle is routed to
			// Error, with the exception message in result.Message.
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
