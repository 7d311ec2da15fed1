/*
 * Looks up a single product by list ID, posting it with the inherited clmID, marketID and baseInfo
 * values. The JSON reply becomes a ProductViewModle for an optional listener. setconfig fills the
 * post and query parameters, and execute starts an httptask4ule that calls back into the Start,
 * Error and Complete handlers. These handlers forward whenever a listener is set, without
 * consulting the inherited myExpired flag.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProductViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingItemsByListIdService extends baseservice {

	/**
	 * 事件委托,实现类似观察者模式 
	 * 回调接口,实现数据加载的各种操作
	 * 
	 */
	public interface ItemsByListIdServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ProductViewModle item);

		void Failure(httptaskresult result);
	}
	/**
	 * Stays null until setItemsByListIdServiceLinstener is called; every handler checks for null.
	 */
	protected ItemsByListIdServiceLinstener serviceLinstener;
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
	 * ******************
	 * POST
	 * @param base_info
	 * 			   listId
	 */
	public ShoppingItemsByListIdService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id,
			String base_info, String list_id) {
		super(ConstData.API_URL_searchItemsByListId, Server, app, user, device,
				clm_id, market_id, base_info);
		listId = list_id;
	}

	/**
	 * Public and read only when initPostParams builds the body, so a value set before the request
	 * is configured is the one posted.
	 */
	public String listId; 
	
	public void setItemsByListIdServiceLinstener(
			ItemsByListIdServiceLinstener l) {
		serviceLinstener = l;
	}

	/**
	 * Builds listId=...&clmID=...&marketID=...&baseInfo=... with values appended as given. For
	 * example, list L9 with clmID c, marketID m and baseInfo b gives
	 * listId=L9&clmID=c&marketID=m&baseInfo=b; a null value appears as null.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("listId").append("=").append(this.listId)
				.append("&").append("clmID").append("=")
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
		// Only the post and query parameters are written here; the config's other fields are
		// returned as received.
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		return config;
	}

	@Override
	protected void execute(Configitem config) {
		// An httptaskException from the task constructor is only printed, and the listener gets no
		// callback.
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
	 * While _retryAble is set and _count is above zero, it spends one retry: it sleeps _delay on
	 * the calling thread, calls getData and returns unreported. With _count at 2, the third error
	 * reaches Failure.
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
					// A throw from the sleep or getData re-enters Error with the same result,
					// spending another retry or ending in Failure.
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
	 * Any failure to cast, parse or build the ProductViewModle stores the message in
	 * result.Message and goes through Error, so bad replies share the retry path.
	 */
	public void Complete(httptaskresult result) {
		super.Complete(result);
		ProductViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject jsn = new JSONObject(content);
			item = new ProductViewModle(jsn);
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
