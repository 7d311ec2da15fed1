/*
 * Deletes one favorite by posting a user id, list id, item id and an optional session id. The
 * outcome goes to an optional listener as a ResultViewModle. There are two constructors: one for
 * callers without a session and one that also takes a session. Both build the same body in
 * initPostParams, which setconfig places in the Configitem. execute sends it through an
 * httptask4ule whose callbacks land in Start, Error and Complete here. Complete sends parse
 * failures to Error. Error retries via getData while _count allows, and otherwise reports Failure.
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

public class ShoppingDelFavoriteService extends baseservice {
	private String _usrId;
	private String _listId;
	private String _itemId;
	private String _sessionId;

	public ShoppingDelFavoriteService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String usr_id, String list_id, String item_id) {
		super(ConstData.API_URL_favoriteDel, Server, app, user, device, clm_id,
				market_id, base_info);
		this._usrId = usr_id;
		this._listId = list_id;
		this._itemId = item_id;
		// Without a session this field is empty, so the body carries "sessionId=" with nothing
		// after it.
		this._sessionId = "";
		// Copied into the config's cacheParam in setconfig.
		cache = "0#-1#0";
	}

	/**
	 * Used when the caller already has a session id and wants it sent with the delete.
	 */
	public ShoppingDelFavoriteService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String usr_id, String list_id, String item_id,
			String session_id) {
		super(ConstData.API_URL_favoriteDel, Server, app, user, device, clm_id,
				market_id, base_info);
		this._usrId = usr_id;
		this._listId = list_id;
		this._itemId = item_id;
		this._sessionId = session_id;
	}

	public interface DelFavoriteServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ResultViewModle item);

		void Failure(httptaskresult result);
	}

	protected DelFavoriteServiceLinstener serviceLinstener;

	public void setDelFavoriteServiceLinstener(DelFavoriteServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// This endpoint's user key is spelled "usrId", unlike the "userID" key in the address and
		// cart services; for user 42, list 3 and item 8 the body starts
		// "usrId=42&listId=3&itemId=8&sessionId=".
		sb.append("usrId=").append(_usrId).append("&listId=").append(_listId)
				.append("&itemId=").append(_itemId).append("&sessionId=")
				.append(_sessionId).append("&clmID=").append(clmID)
				.append("&marketID=").append(marketID).append("&baseInfo=")
				.append(baseInfo);

		return sb.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		config.cacheParam = this.cache;

		return config;
	}

	@Override
	protected void execute(Configitem config) {
		super.execute(config);

		try {
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();

		} catch (httptaskException e) {
			e.printStackTrace();

		}

	}

	public void Start(httptaskresult result) {
		super.Start(result);
		// Skipped when no listener is set or myExpired is true.
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);

		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	public void Error(httptaskresult result) {
		super.Error(result);
		// The retry budget is inherited and shared across calls on this object; each failed
		// attempt lowers _count by one before sleeping _delay milliseconds and calling getData.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();

			} catch (Exception e) {
				e.printStackTrace();
				Error(result);
			}

		} else {
			if (serviceLinstener != null && !myExpired) {

				serviceLinstener.Failure(result);
			}
		}
	}

	public void Complete(httptaskresult result) {
		super.Complete(result);
		ResultViewModle item = null;
		try {
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			// Failure to build the model sends the error message through Error, so Success is
			// reached only with a parsed item.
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
