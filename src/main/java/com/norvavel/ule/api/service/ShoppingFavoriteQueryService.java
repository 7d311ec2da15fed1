/*
 * Fetches a page of a user's favorites by posting a user id, an optional session id and integer
 * start and end values. The reply is parsed into a FavoriteQueryModle for an optional listener.
 * Either constructor fills the fields that initPostParams serializes. setconfig stores the body
 * and cache setting in the Configitem, and execute runs it on an httptask4ule that calls back into
 * this object. Parse errors in Complete go to Error, which retries through getData and reports
 * Failure once retries are exhausted.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.FavoriteQueryModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingFavoriteQueryService extends baseservice {
	private String _userId;
	private String _sessionId;
	/**
	 * Both bounds are sent as decimal text, so start 0 and end 9 become "start=0&end=9" in the
	 * body.
	 */
	private int _start;
	private int _end;

	public ShoppingFavoriteQueryService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, int start, int end) {
		super(ConstData.API_URL_favoriteQuery, Server, app, user, device, clm_id,
				market_id, base_info);
		this._userId = user_id;
		this._start = start;
		this._end = end;
		// With no session given, the body carries an empty sessionId value.
		this._sessionId = "";
		// Placed in the config as cacheParam by setconfig.
		cache = "0#-1#0";
	}

	/**
	 * Same as the constructor above, but sends the given session string instead of an empty one.
	 */
	public ShoppingFavoriteQueryService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String user_id, String session, int start, int end) {
		super(ConstData.API_URL_favoriteQuery, Server, app, user, device, clm_id,
				market_id, base_info);
		this._userId = user_id;
		this._start = start;
		this._end = end;
		this._sessionId = session;
	}

	public interface FavoriteQueryServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, FavoriteQueryModle item);

		void Failure(httptaskresult result);
	}

	protected FavoriteQueryServiceLinstener serviceLinstener;

	public void setFavoriteQueryServiceLinstener(FavoriteQueryServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// Uses the key "usrId" for the user; all values are appended without encoding, so a null
		// string becomes "null".
		sb.append("usrId=").append(_userId).append("&sessionId=")
				.append(_sessionId).append("&start=").append(_start)
				.append("&end=").append(_end).append("&clmID=").append(clmID)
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
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);

		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	public void Error(httptaskresult result) {
		super.Error(result);
		// If sleeping or calling getData throws, this service reports Failure to the listener at
		// once, where the other services here call Error again.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();

			} catch (Exception e) {
				e.printStackTrace();
				if (serviceLinstener != null && !myExpired) {
					serviceLinstener.Failure(result);
				}

			}

		} else {
			// Failure is sent only while a listener is set and the service is not expired.
			if (serviceLinstener != null && !myExpired) {

				serviceLinstener.Failure(result);
			}
		}
	}

	public void Complete(httptaskresult result) {
		super.Complete(result);
		FavoriteQueryModle item = null;
		try {
			// A non-String Response or invalid JSON throws; either way the message goes into
			// result.Message before Error runs.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new FavoriteQueryModle(js);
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
