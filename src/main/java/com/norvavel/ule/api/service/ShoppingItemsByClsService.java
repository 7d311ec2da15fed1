/*
 * Searches products in a category, optionally narrowed by promotion, brand, channel, sort and show
 * type, over the page given by start and end. It posts these with the inherited clmID, marketID
 * and baseInfo values, and the reply becomes a ProductListViewModle for an optional listener.
 * setconfig copies the fields into the request config, and execute starts an httptask4ule that
 * calls back into the Start, Error and Complete handlers. The handlers forward only while the
 * inherited myExpired flag is clear.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProductListViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingItemsByClsService extends baseservice {
	/**
	 * 事件委托,实现类似观察者模式
	 * 回调接口,实现数据加载的各种操作
	 * 
	 */
	public interface ItemsByClsServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ProductListViewModle item);

		void Failure(httptaskresult result);
	}
	/**
	 * Stays null until setItemsByClsServiceLinstener is called; each handler checks for null
	 * before calling it.
	 */
	protected ItemsByClsServiceLinstener serviceLinstener;

	/**
	 * 分类下搜索商品构造函数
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
	 * 			   categoryId
	 * @param start
	 * @param end
	 */
	public ShoppingItemsByClsService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id,
			String base_info, String category_id, int start, int end) {
		super(ConstData.API_URL_searchItemsByCls, Server, app, user, device,
				clm_id, market_id, base_info);
		// This constructor keeps the "" defaults for promotionId, brandId, channel and showType
		// and "0" for sort, so those keys are still sent with those values.
		categoryId = category_id;
		this.start = start;
		this.end = end;
		this.cache = "2#2#1"; 	
	}

	/**
	 *分类下促销商品搜索构造函数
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
	 * 			  categoryId 分类ID
	 *            promotionId  促销编号
	 *            brandId 品牌ID
	 *            channel
	 * @param sort
	 * @param start
	 * @param end
	 */
	public ShoppingItemsByClsService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id,
			String base_info, String category_id, String promotion_id, String brand_id, String channel, int sort, int start, int end) {
		super(ConstData.API_URL_searchItemsByCls, Server, app, user, device,
				clm_id, market_id, base_info);
		this.categoryId = category_id;
		this.start = start;
		this.end = end;
		this.promotionId = promotion_id;
		this.brandId = brand_id;
		this.channel = channel;
		// The int sort is turned into decimal text, so 2 is sent as sort=2; showType stays "".
		this.sort = String.valueOf(sort);
		this.cache = "2#2#1"; 	
	}
	
	/**
	 * Same as the constructor above, except that it also sets showType.
	 */
	public ShoppingItemsByClsService(String Server, AppInfo app, UserInfo user,
			DeviceInfo device, String clm_id, String market_id,
			String base_info, String category_id, String promotion_id, String brand_id, String channel, int sort, int start, int end, String show_type) {
		super(ConstData.API_URL_searchItemsByCls, Server, app, user, device,
				clm_id, market_id, base_info);
		this.categoryId = category_id;
		this.start = start;
		this.end = end;
		this.promotionId = promotion_id;
		this.brandId = brand_id;
		this.channel = channel;
		this.sort = String.valueOf(sort);
		this.showType = show_type;
		this.cache = "2#2#1"; 	
	}

	/**
	 * Public and read only when initPostParams builds the body. The initializers run before each
	 * constructor body, so the values a constructor assigns replace these defaults.
	 */
	public String categoryId;
	public String promotionId = "";
	public String brandId = "";
	public String channel = "";
	public String sort = "0";
	public int start;
	public int end;
	public String showType = "";
	
	public void setItemsByClsServiceLinstener(
			ItemsByClsServiceLinstener l) {
		serviceLinstener = l;
	}

	/**
	 * All keys are always written, in this order, joined by & and with values appended as given.
	 * Category k with the first constructor and start 20, end 39 gives
	 * categoryId=k&promotionId=&brandId=&channel=&sort=0&start=20&end=39&showType= followed by the
	 * clmID, marketID and baseInfo pairs.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("categoryId").append("=").append(this.categoryId)
		.append("&").append("promotionId").append("=")
		.append(this.promotionId)
		.append("&").append("brandId").append("=")
		.append(this.brandId)
		.append("&").append("channel").append("=")
		.append(this.channel)
		.append("&").append("sort").append("=")
		.append(this.sort)
		.append("&").append("start").append("=")
		.append(start)
		.append("&").append("end").append("=")
		.append(end)
		.append("&").append("showType").append("=")
		.append(this.showType)
		.append("&").append("clmID").append("=")
		.append(clmID).append("&")
		.append("marketID").append("=")
		.append(marketID).append("&")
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
		// the listener.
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
		if (serviceLinstener != null  && !this.myExpired) {
			serviceLinstener.Start(result);
		}
	}

	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	/**
	 * When _retryAble is set and _count is positive, it decrements _count, sleeps _delay on the
	 * calling thread, calls getData and returns quietly. With _count at 1, one retry runs and the
	 * next error reaches Failure.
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
					// Here a throw from the sleep or getData reports Failure at once, without
					// re-entering Error or spending another retry.
					if (serviceLinstener != null && !myExpired)
						serviceLinstener.Failure(result);
				}
				return;
			}
		}
		if (serviceLinstener != null  && !this.myExpired) {
			serviceLinstener.Failure(result);
		}
	}

	/**
	 * A failed cast, JSON parse or model build saves the exception message in result.Message and
	 * goes through Error, so the reply is retried or reported as Failure; Success fires only with
	 * a built item.
	 */
	public void Complete(httptaskresult result) {
		super.Complete(result);
		ProductListViewModle item;
		try {
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new ProductListViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		if (serviceLinstener != null  && !this.myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
}
