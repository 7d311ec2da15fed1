/*
 * Deletes one address by posting a user id and an address id, and reports the outcome to an
 * optional listener. The constructor stores both ids. setconfig builds them, with the inherited
 * clmID, marketID and baseInfo, into a form-style body. execute starts an httptask4ule that calls
 * back into Start, Error and Complete on this object. Complete parses the reply into a
 * ResultViewModle. A parse failure goes to Error, which retries through getData while the retry
 * budget lasts and calls Failure after that.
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

public class ShoppingDelAddService extends baseservice {
	private String _userID;
	private String _addressid;

	public ShoppingDelAddService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id, String base_info,
			String user_id,String address_id) {
		super(ConstData.API_URL_delAddress, Server, app, user, device, clm_id, market_id,
				base_info);
		this._userID = user_id;
		this._addressid = address_id;
		// Copied into the config as cacheParam by setconfig.
		cache = "0#-1#0";
	}

	public interface DelAddServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ResultViewModle item);

		void Failure(httptaskresult result);
	}

	/**
	 * Stays null until setDelAddServiceLinstener is called; while null, the callbacks still run
	 * but no one is told.
	 */
	protected DelAddServiceLinstener serviceLinstener;

	public void setDelAddServiceLinstener(DelAddServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// Values are appended as they are, with no encoding, so a null id becomes the text "null";
		// user 42 and address 7 give a body that starts "userID=42&addressid=7&clmID=".
		sb.append("userID=").append(_userID).append("&addressid=")
				.append(_addressid)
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
		// Listener calls are suppressed once myExpired is true, so a caller that has gone away
		// gets no late events.
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Start(result);

		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	public void Error(httptaskresult result) {
		super.Error(result);
		// Each retry spends one unit of _count, so a count of 2 allows two more attempts before
		// Failure; Thread.sleep(_delay) blocks the thread that delivered the error.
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
