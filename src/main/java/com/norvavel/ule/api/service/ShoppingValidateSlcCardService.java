/*
 * Posts the card, item, user id and user email values to the card validation endpoint together
 * with the baseservice column, market and base info, then reports the outcome to a
 * ValidateSlcCardServiceLinstener. The request config is filled by setconfig, and execute creates
 * and starts the HTTP task with this object receiving its callbacks. Complete turns the JSON reply
 * into a ResultViewModle. Listener calls are made whenever a listener is set, without a myExpired
 * check.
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

public class ShoppingValidateSlcCardService extends baseservice {
	public String cardInfo;/* 卡号密码 */
	public String itemInfo;/* 物品价格 */
	public String userID;/* 用户ID */
	public String userEmail;/* 用户登录名 */

	protected ValidateSlcCardServiceLinstener serviceLinstener;

	public ShoppingValidateSlcCardService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String card_info, String item_info,
			String user_id, String user_mail) {
		super(ConstData.API_URL_validateSlcCard, Server, app, user, device,
				clm_id, market_id, base_info);

		cardInfo = card_info;
		itemInfo = item_info;
		userID = user_id;
		userEmail = user_mail;
		// Replaces the superclass cache value; setconfig passes it on unchanged as
		// config.cacheParam.
		cache = "0#-1#0";

	}

	public void setValidateSlcCardServiceLinstener(
			ValidateSlcCardServiceLinstener l) {
		serviceLinstener = l;
	}

	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// Field order in the body is fixed: cardInfo, itemInfo, userID and userEmail, then clmID,
		// marketID and baseInfo. Values are appended without change, and a null one becomes
		// "null".
		sb.append("cardInfo=").append(cardInfo).append("&itemInfo=")
				.append(itemInfo).append("&userID=").append(userID)
				.append("&userEmail=").append(userEmail).append("&clmID=")
				.append(clmID).append("&marketID=").append(marketID)
				.append("&baseInfo=").append(baseInfo);
		return sb.toString();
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

	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		try {
			// If the task constructor throws httptaskException, only the stack trace is printed
			// here, and no listener method is called from this method.
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		if (serviceLinstener != null) {
			serviceLinstener.Start(result);
		}
	}

	@Override
	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	@Override
	public void Error(httptaskresult result) {
		super.Error(result);

		if (_retryAble && _count > 0) {
			_count--;
			// 内部重试逻辑
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				Error(result);
			}
		} else {
			if (serviceLinstener != null) {
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		// Runs super.Complete before parsing. A parse failure goes through Error, which may retry,
		// and the early return stops Success from following.
		super.Complete(result);
		ResultViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new ResultViewModle(jsn);

		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		if (serviceLinstener != null) {
			serviceLinstener.Success(result, item);
		}
	}

	public interface ValidateSlcCardServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ResultViewModle item);

		void Failure(httptaskresult result);
	}

}
