/*
 * Fetches listing indexes for the given module keys and delivers them to a registered listener as
 * a ListingIndexViewModle built from the JSON and those keys. setconfig writes moduleKeys and the
 * common clmID, marketID and baseInfo fields as the POST body. execute runs an httptask4ule with
 * this object as handler. Error retries through getData while _retryAble holds and _count is
 * positive. Complete parses the response or passes a parse failure to Error. Listener calls here
 * depend only on a listener being set; myExpired is not consulted.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ListingIndexViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/*
 * @Description: 按模块获取商品列表索引
 * @Input: modulekeys 模块id
 */
public class ShoppingListingIndexGetService extends baseservice {
	/**
	 * Sent in the POST body and also passed to the ListingIndexViewModle constructor when parsing
	 * the response.
	 */
	public String										moduleKeys="";

	// 价砖结果返回通知接口
	protected ListingIndexGetServiceLinstener			serviceLinstener;

	// 价砖结果返回通知接口
	public interface ListingIndexGetServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, ListingIndexViewModle item);

		public void Failure(httptaskresult result);
	}

	public ShoppingListingIndexGetService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String module_keys) {
		super(ConstData.API_URL_listingIndex, Server, app, user, device, clm_id, market_id, base_info);

		// No cache value is assigned here, so setconfig passes on whatever the inherited cache
		// field already holds.
		moduleKeys = module_keys;

	}

	//价砖结果返回通知接口
	public void setListingIndexGetServiceLinstener(ListingIndexGetServiceLinstener l) {
		serviceLinstener = l;
	}

	// 构建post参数
	private String initPostParams() {
		//post参数的解析钥将?前面的参数放进去，&分隔
		StringBuilder sb = new StringBuilder();
		// For moduleKeys "m1" the body begins "moduleKeys=m1&clmID="; the keys string goes in with
		// no encoding.
		sb.append("moduleKeys=").append(moduleKeys).append("&clmID=").append(clmID).append("&marketID=")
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
		super.execute(config);
		try {
			// A task that fails to build or start is only printed, and no listener callback
			// follows.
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
		// Called whenever a listener is set, even after the service has expired.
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
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				// A retry that throws re-enters Error, which spends another count or, with none
				// left, reports Failure.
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
		super.Complete(result);
		ListingIndexViewModle item = null;
		try {
			//解析json
			String content = (String) result.Response;
			// A response that is not a String holding a JSON object throws and is handled in the
			// catch below.
			JSONObject jsn = new JSONObject(content);// JSON的解析过程 
			item = new ListingIndexViewModle(jsn, moduleKeys);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			// The exception message is stored on the result before Error, so a retry or Failure
			// carries it.
			Error(result);
			return;
		}

		//获取成功 
		if (serviceLinstener != null) {
			serviceLinstener.Success(result, item);
		}
	}
}
