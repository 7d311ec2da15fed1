/*
 * Fetches a message detail by posting a message ID and a user ID with the inherited clmID,
 * marketID and baseInfo values. The JSON reply is turned into a UleMessageDetailViewModle for an
 * optional listener. setconfig copies the request fields into the config, and execute runs an
 * httptask4ule whose callbacks land in the Start, Error and Complete handlers. These handlers
 * forward to the listener whenever one is set, without consulting the inherited myExpired flag.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UleMessageDetailViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingInMessageDetailService extends baseservice {
	
	/**
	 * 事件委托,实现类似观察者模式
	 * 回调接口,实现数据加载的各种操作
	 * 
	 */
	public interface InMessageDetailServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, UleMessageDetailViewModle item);

		void Failure(httptaskresult result);
	}

	/**
	 * Stays null until setInMessageDetailServiceLinstener is called; each handler skips the
	 * listener while it is null.
	 */
	protected InMessageDetailServiceLinstener serviceLinstener;

	/**
	 * 构造函数
	 * 
	 * @param Server
	 * @param app
	 * @param user
	 * @param device
	 * @param clm_id
	 * @param market_id
	 *
	 *******************
	 * POST
	 * @param base_info
	 * 			  msgID
	 * 			  userID
	 */
	public ShoppingInMessageDetailService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String msg_id, String user_id) {
		super(ConstData.API_URL_checkInMessageDetail, Server, app, user, device, clm_id,
				market_id, base_info);

		this.msgID = msg_id;
		this.userID = user_id;
	}
	
	/**
	 * Both IDs are public and read only when initPostParams builds the body, so changes made
	 * before the request is configured are sent.
	 */
	public String msgID;
	public String userID;

	public void setInMessageDetailServiceLinstener(InMessageDetailServiceLinstener l) {
		serviceLinstener = l;
	}

	/**
	 * Body order is msgID, userID, clmID, marketID, baseInfo, joined with & and appended as given.
	 * For example, message 7 for user u with clmID c, marketID m and baseInfo b gives
	 * msgID=7&userID=u&clmID=c&marketID=m&baseInfo=b.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("msgID").append("=").append(this.msgID)
				.append("&").append("userID").append("=")
				.append(this.userID).append("&").append("clmID").append("=")
				.append(clmID).append("&").append("marketID")
				.append("=").append(marketID).append("&")
				.append("baseInfo").append("=").append(baseInfo);
		return sb.toString();
	}

	private String initQueryParams() {
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		config.cacheParam  = this.cache;
		return config;
	}

	@Override
	protected void execute(Configitem config) {
		// An httptaskException from the task constructor is only printed, so no callback reaches
		// the listener for that request.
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
		if (serviceLinstener != null) {
			serviceLinstener.Start(result);
		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	/**
	 * When _retryAble is set and _count is positive, it spends one retry: it sleeps _delay on the
	 * calling thread, calls getData again and returns before the listener is told. Once _count
	 * reaches zero, or retries are off, Failure is reported.
	 */
	public void Error(httptaskresult result) {
		super.Error(result);
		if (this._retryAble) {
			if (_count > 0) {
				_count--;
				try {
					Thread.sleep(_delay);
					getData();
				} catch (Exception e) {
					e.printStackTrace();
					// If the sleep or getData throws, Error is entered again with the same result,
					// which uses another retry or reports Failure.
					Error(result);
				}
				return;
			}

		}
		if (serviceLinstener != null) {
			serviceLinstener.Failure(result);
		}
	}

	/**
	 * A failed cast, JSON parse or model build stores the exception message in result.Message and
	 * routes through Error, so the listener sees either retries then Failure, or Success with a
	 * built item.
	 */
	public void Complete(httptaskresult result) {
		super.Complete(result);

		UleMessageDetailViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new UleMessageDetailViewModle(jsn);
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
}
