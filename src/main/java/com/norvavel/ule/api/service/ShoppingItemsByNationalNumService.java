/*
 * Requests a product list by national standard item number, paged by start and end, and delivers
 * it to a registered listener as a ProductListViewModle. setconfig writes the form-style POST body
 * and the cache setting into the Configitem. execute hands that Configitem to an httptask4ule with
 * this object as its handler, so the task's Start, Error and Complete callbacks come back here.
 * Error retries through getData while _retryAble holds and _count is positive, and Complete turns
 * a parse failure into an Error call. Listener calls are skipped when no listener is set or
 * myExpired is true.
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
 * @Description: 按照国标商品编号查询商品信息列表
 * @Input: national_num 国标商品编号
 *         start 起始记录
 *         end 截止记录
 */
public class ShoppingItemsByNationalNumService extends baseservice {
	public String										nationalStandardNum; //国标商品编号
	public int											start; //起始记录
	public int											end; //截止记录

	// 价砖结果返回通知接口
	protected ItemsByNationalNumServiceLinstener		serviceLinstener;

	// 价砖结果返回通知接口
	public interface ItemsByNationalNumServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, ProductListViewModle item);

		public void Failure(httptaskresult result);
	}

	public ShoppingItemsByNationalNumService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
			String clm_id, String market_id, String base_info, String national_num, int start, int end) {
		super(ConstData.API_URL_searchItemsByNationalNum, Server, app, user, device, clm_id, market_id, base_info);
		nationalStandardNum = national_num;
		this.start = start;
		this.end = end;
		// Kept in the inherited cache field, which setconfig copies into config.cacheParam on
		// every request.
		cache = "2#2#1";
	}

	//价砖结果返回通知接口
	public void setItemsByNationalNumServiceLinstener(ItemsByNationalNumServiceLinstener l) {
		serviceLinstener = l;
	}

	// 构建post参数
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// Values are appended as they are, with no encoding: for nationalStandardNum "690", start
		// 0 and end 9 the body begins "nationalStandardNum=690&start=0&end=9&clmID=", and a null
		// string field appears as the text null.
		sb.append("nationalStandardNum=").append(nationalStandardNum).append("&start=").append(start).append("&end=")
				.append(end).append("&clmID=").append(clmID).append("&marketID=").append(marketID).append("&baseInfo=")
				.append(baseInfo);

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
		// listener callback for that request.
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
		// With _count at 2, three failures in a row go: retry leaving 1, retry leaving 0, then
		// Failure; each retry first sleeps _delay on the calling thread.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed retry re-enters Error, which spends another count or, once none are
				// left, reports Failure.
				Error(result);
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
			// model construction all land in the catch below.
			JSONObject js = new JSONObject(content);// JSON的解析过程  
			item = new ProductListViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is put on the result before Error, so a retry or the final
			// Failure carries it.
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
