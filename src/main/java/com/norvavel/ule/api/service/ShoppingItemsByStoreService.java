/*
 * Requests products of one store, optionally narrowed by promotion, brand, sort order and result
 * layout, and delivers them to a registered listener as a ProductListViewModle. Each constructor
 * fixes the request fields. setconfig later joins them into a form-style POST body and copies the
 * cache setting. execute starts an httptask4ule with this object as its handler, so the task's
 * Start, Error and Complete callbacks return here. Error retries through getData while _retryAble
 * holds and _count is positive. Complete parses the response or routes a parse failure to Error.
 * Listener calls are skipped when no listener is set or myExpired is true.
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

/*
 * @Description: 按照店铺查询商品信息
 * @Input: store_id 店铺id
 */
public class ShoppingItemsByStoreService extends baseservice {
	public String										storeId=""; //店铺id
	public String										promotionId="";//促销id
	public String										brandId=""; //品牌id
	/**
	 * Kept as a string because it goes straight into the POST body; the constructors that take an
	 * int sort convert it.
	 */
	public String										sort="0"; //排序方式
	public int											start;
	public int											end;
	public String										showType=""; //结果集展示方式

	// 价砖结果返回通知接口
	protected ItemsByStoreServiceLinstener				serviceLinstener;

	// 价砖结果返回通知接口
	public interface ItemsByStoreServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, ProductListViewModle item);

		public void Failure(httptaskresult result);
	}

	/**
	 * Leaves promotionId, brandId and showType as empty strings and sort as "0", so those keys are
	 * still sent, with empty or default values.
	 */
	public ShoppingItemsByStoreService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String store_id, int start, int end) {
		super(ConstData.API_URL_searchItemsByStore, Server, app, user, device, clm_id, market_id, base_info);

		storeId = store_id;
		this.start = start;
		this.end = end;
		cache = "2#2#1";
	}

	public ShoppingItemsByStoreService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String store_id, String promotionId, String brandId,int sort, int start,
			int end,String show_type) {
		super(ConstData.API_URL_searchItemsByStore, Server, app, user, device, clm_id, market_id, base_info);

		storeId = store_id;
		this.start = start;
		this.end = end;
		this.promotionId = promotionId;
		this.brandId = brandId;
		// An int sort of 2 is stored as "2".
		this.sort = String.valueOf(sort);
		this.showType = show_type;
		cache = "2#2#1";

	}

	/**
	 * Same as the constructor above, except that showType is not set and keeps its empty default.
	 */
	public ShoppingItemsByStoreService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String store_id, String promotionId, String brandId,int sort, int start,
			int end) {
		super(ConstData.API_URL_searchItemsByStore, Server, app, user, device, clm_id, market_id, base_info);

		storeId = store_id;
		this.start = start;
		this.end = end;
		this.promotionId = promotionId;
		this.brandId = brandId;
		this.sort = String.valueOf(sort);

		cache = "2#2#1";
	}

	//价砖结果返回通知接口
	public void setItemByStoreServiceLinstener(ItemsByStoreServiceLinstener l) {
		serviceLinstener = l;
	}

	// 构建post参数
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// Every key is always written, even when its value is empty; storeId "s1" with the
		// defaults and start 0, end 19 gives
		// "storeId=s1&promotionId=&brandId=&sort=0&start=0&end=19&showType=&clmID=", followed by
		// the market and base info.
		sb.append("storeId=").append(storeId).append("&promotionId=").append(promotionId).append("&brandId=")
				.append(brandId).append("&sort=").append(sort).append("&start=").append(start).append("&end=")
				.append(end).append("&showType=").append(showType).append("&clmID=").append(clmID).append("&marketID=")
				.append(marketID).append("&baseInfo=").append(baseInfo);

		return sb.toString();
	}

	// 构建get参数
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
		// If the task cannot be created, the exception is only printed, and the code here makes no
		// listener callback.
		super.execute(config);

		try {
			httptask4ule task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			e.printStackTrace();
		}
	};

	@Override
	public void Start(httptaskresult result) {
		super.Start(result);
		// The listener hears of the start only while this service is not expired.
		if (serviceLinstener != null && !myExpired) {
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
		// Each retry uses one count and first sleeps _delay on the calling thread. Failure is
		// reported when retry is off, the count is spent, or the retry throws.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				// An exception during the retry is printed and reported to the listener as a
				// failure.
				e.printStackTrace();
				if (serviceLinstener != null && !myExpired) {
					serviceLinstener.Failure(result);
				}
			}
		} else {
			if (serviceLinstener != null && !myExpired) {
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		ProductListViewModle item = null;
		try {
			//解析json
			String content = (String) result.Response;
			// The response must be a String holding a JSON object; a failed cast, JSON parse or
			// model construction goes to the catch below.
			JSONObject js = new JSONObject(content);// JSON的解析过程 
			item = new ProductListViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is copied onto the result so that a retry or the final Failure
			// carries it.
			result.Message = e.getMessage();
			Error(result);
			return;
		}

		//获取成功 
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
}
