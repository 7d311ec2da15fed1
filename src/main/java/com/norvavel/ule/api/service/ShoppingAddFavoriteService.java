/*
 * Adds an item to the user's favourites and hands the server's ResultViewModle reply to an
 * optional listener. The constructors store the user, list, item and session values. setconfig
 * turns them into the POST body, and execute starts an httptask4ule that calls back into this
 * object. Complete parses the JSON reply or passes the failure to Error, which retries while
 * _retryAble is set and _count is above zero before reporting Failure. Listener calls are skipped
 * when no listener is set or myExpired is true.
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

public class ShoppingAddFavoriteService extends baseservice {
	public interface AddFavoriteServiceLinstener {
		public void Start(httptaskresult task);// 开始
		
		public void Success(httptaskresult task, ResultViewModle homelist);// 成功获取

		public void Failure(httptaskresult task);// 错误
	}

	protected AddFavoriteServiceLinstener serviceLinstener;
	private String _usrId;
	private String _listId;
	private String _itemId;
	private String _sessionId;

	/**
	 * This constructor sends an empty sessionId and sets the cache string.
	 */
	public ShoppingAddFavoriteService(String Server, AppInfo app, UserInfo user, 
			DeviceInfo device, String clm_id, String market_id, String base_info,			
			String usr_id, String list_id, String item_id) {
		super(ConstData.API_URL_favoriteAdd, Server, app, user, device, clm_id,
				market_id, base_info);
		_usrId = usr_id;
		_listId = list_id;
		_itemId = item_id;
		_sessionId = "";
		
		this.cache = "0#-1#0";
	}
	
	/**
	 * This constructor takes a session id but does not set cache, so cacheParam carries whatever
	 * value the base class left.
	 */
	public ShoppingAddFavoriteService(String Server, AppInfo app, UserInfo user, 
			DeviceInfo device, String clm_id, String market_id, String base_info,
			String usr_id, String list_id, String item_id, String session_id) {
		super(ConstData.API_URL_favoriteAdd, Server, app, user, device, clm_id,
				market_id, base_info);
		_usrId = usr_id;
		_listId = list_id;
		_itemId = item_id;
		_sessionId = session_id;
	}

	// 设置返回值接口
	public void setAddFavoriteServiceLinstener(
			AddFavoriteServiceLinstener listener) {
		this.serviceLinstener = listener;
	}

	/**
	 * In this body clmID comes before sessionId. For example, usrId 8, listId 3 and itemId 11 give
	 * "usrId=8&listId=3&itemId=11&clmID=...". A null value is written as the text null.
	 */
	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
		sb.append("usrId=").append(_usrId);
		sb.append("&listId=").append(_listId);
		sb.append("&itemId=").append(_itemId);
		sb.append("&clmID=").append(clmID);
		sb.append("&sessionId=").append(_sessionId);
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
			// A httptaskException is printed and dropped, with no listener callback from here.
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
		// With _count at 3, three errors are retried after _delay milliseconds each, and the
		// fourth reaches Failure. An exception during a retry re-enters Error.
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
			// Casting, JSON parsing or model construction can fail. Any of these sets
			// result.Message to the exception text and goes through Error, including its retries,
			// instead of Success.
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
