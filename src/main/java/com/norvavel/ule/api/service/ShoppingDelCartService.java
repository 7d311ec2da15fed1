/*
 * Removes one cart item by posting list, item, session and user ids, then turns the JSON reply
 * into a ResultViewModle for an optional listener. The fields set in the constructor feed
 * initPostParams. setconfig puts that body and the cache setting into the Configitem, and execute
 * runs it on an httptask4ule that reports back to this object. Errors and unparsable replies both
 * end in Error, which retries with a delay until _count is used up and then calls Failure.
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

public class ShoppingDelCartService extends baseservice {
	private String _listId;
	private String _itemId;
	private String _sessionId;
	private String _userID;

	public ShoppingDelCartService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id, String base_info,
			String list_id,String item_id,String session_id,String user_id) {
		super(ConstData.API_URL_delCart, Server, app, user, device, clm_id, market_id,
				base_info);
		this._listId = list_id;
		this._itemId = item_id;
		this._sessionId = session_id ;
		this._userID = user_id;
		// Passed on unchanged as the config's cacheParam.
		cache = "0#-1#0";
	}

	public interface DelCartServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ResultViewModle item);

		void Failure(httptaskresult result);
	}

	protected DelCartServiceLinstener serviceLinstener;

	public void setDelCartServiceLinstener(DelCartServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// Key order is fixed: for list 3, item 8, session s and user 42 the body is
		// "listId=3&itemId=8&sessionId=s&userID=42&clmID=…&marketID=…&baseInfo=…", with no
		// encoding of any value.
		sb.append("listId=").append(_listId).append("&itemId=")
				.append(_itemId).append("&sessionId=")
				.append(_sessionId).append("&userID=")
				.append(_userID)
				.append("&clmID=").append(clmID).append("&marketID=")
				.append(marketID).append("&baseInfo=").append(baseInfo);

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
		// Forwarded only when a listener is set and the service has not expired; otherwise only
		// the base class sees the event.
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);

		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	public void Error(httptaskresult result) {
		super.Error(result);
		// A retry calls getData again after sleeping _delay milliseconds; with _count at 0 or
		// retries disabled, the listener gets Failure at once.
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
			// A Response that is not a String throws here and takes the same Error path as
			// malformed JSON, with the exception message copied into result.Message.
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
