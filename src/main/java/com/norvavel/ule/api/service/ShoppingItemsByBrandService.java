/*
 * Searches products under a brand, optionally narrowed by promotion and sort, over the page given
 * by start and end. It posts these with the inherited clmID, marketID and baseInfo values and
 * delivers a ProductListViewModle to an optional listener. setconfig copies the fields into the
 * request config, and execute starts an httptask4ule that calls back into the Start, Error and
 * Complete handlers. These handlers forward only while the inherited myExpired flag is clear.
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

public class ShoppingItemsByBrandService extends baseservice {
	/**
	 * 事件委托,实现类似观察者模式
	 * 回调接口,实现数据加载的各种操作
	 * 
	 */
	public interface ItemsByBrandServiceLinstener {
		void Start(httptaskresult result);

		void Success(httptaskresult result, ProductListViewModle item);

		void Failure(httptaskresult result);
	}
	/**
	 * Stays null until setItemsByBrandServiceLinstener is called; each handler checks for null
	 * first.
	 */
	protected ItemsByBrandServiceLinstener serviceLinstener;
	/**
	 * 品牌下搜索商品构造函数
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
	 * 			   brandId
	 * @param start
	 * @param end
	 */
	public ShoppingItemsByBrandService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String brand_id, int start, int end) {
		super(ConstData.API_URL_searchItemsByBrand, Server, app, user, device,
				clm_id, market_id, base_info);
		// This constructor leaves promotionId at "" and sort at "0" from the field initializers,
		// so the body still carries promotionId= and sort=0.
		brandId = brand_id;
		this.start = start;
		this.end = end;
		// Both constructors set the same cache value, and setconfig copies it into
		// config.cacheParam.
		this.cache = "2#2#1"; 	
	}
	
	/**
	 * 品牌下促销商品搜索构造函数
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
	 * 			   brandId
	 *             promotionId
	 * @param sort
	 * @param start
	 * @param end
	 */
	public ShoppingItemsByBrandService(String Server, AppInfo app,
			UserInfo user, DeviceInfo device, String clm_id, String market_id,
			String base_info, String brand_id, String promotion_id, int sort, int start, int end) {
		super(ConstData.API_URL_searchItemsByBrand, Server, app, user, device,
				clm_id, market_id, base_info);
		this.brandId = brand_id;
		this.start = start;
		this.end = end;
		this.promotionId = promotion_id;
		// The int sort becomes its decimal text, so 3 is sent as sort=3.
		this.sort = String.valueOf(sort);
		this.cache = "2#2#1"; 	
	}
	
	
	/**
	 * Public and read only when initPostParams builds the body. Field initializers run before the
	 * constructor bodies, so the values a constructor assigns override these defaults.
	 */
	public String brandId;
	public String promotionId = "";
	public String sort = "0";
	public int start;
	public int end;
	
	public void setItemsByBrandServiceLinstener(
			ItemsByBrandServiceLinstener l) {
		serviceLinstener = l;
	}

	/**
	 * Every key is always written, in the order brandId, promotionId, sort, start, end, clmID,
	 * marketID, baseInfo. Brand b1 with the first constructor and start 0, end 19 gives
	 * brandId=b1&promotionId=&sort=0&start=0&end=19 followed by the clmID, marketID and baseInfo
	 * pairs.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("brandId").append("=").append(this.brandId)
		.append("&").append("promotionId").append("=")
		.append(this.promotionId)
		.append("&").append("sort").append("=")
		.append(this.sort)
		.append("&").append("start").append("=")
		.append(this.start)
		.append("&").append("end").append("=")
		.append(this.end)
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
		// An httptaskException from the task constructor is only printed, so no handler runs and
		// the listener is not told.
		super.execute(config);
		try {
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
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Start(result);
		}
	}

	@Override
	public void Progress(httptaskresult result) {
		super.Progress(result);
	}

	/**
	 * While _retryAble is set and _count is above zero, it decrements _count, sleeps _delay on the
	 * calling thread, calls getData and returns without notifying. With _count at 2, two retries
	 * run and the third error reaches Failure.
	 */
	@Override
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
					// consuming another retry or reporting Failure.
					Error(result);
				}
				return;
			}
		}
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Failure(result);
		}
	}

	/**
	 * A failed String cast, JSON parse or ProductListViewModle build puts the exception message in
	 * result.Message and goes through Error, so an unreadable reply is retried like a network
	 * error.
	 */
	@Override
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
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
}
