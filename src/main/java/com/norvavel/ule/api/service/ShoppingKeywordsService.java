/*
 * Fetches the suggested-purchase keywords and delivers them to a registered listener as a
 * KeywordViewModle. It sends no query input of its own beyond the common clmID, marketID and
 * baseInfo fields. setconfig writes these as the POST body, along with the cache setting. execute
 * runs an httptask4ule with this object as its handler. Error retries through getData while
 * _retryAble holds and _count is positive, and otherwise reports Failure. Complete parses the
 * response or passes a parse failure to Error.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.KeywordViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/*
 * @Description: 猜你想买
 */
public class ShoppingKeywordsService extends baseservice {

	// 价砖结果返回通知接口
	protected KeywordsServiceLinstener				serviceLinstener;

	// 价砖结果返回通知接口
	public interface KeywordsServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, KeywordViewModle item);

		public void Failure(httptaskresult result);
	}

	public ShoppingKeywordsService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info) {
		super(ConstData.API_URL_getKeywords, Server, app, user, device, clm_id, market_id, base_info);
		// Copied into config.cacheParam by setconfig for every request.
		cache = "2#2#1";
	}

	//价砖结果返回通知接口
	public void setKeywordsServiceLinstener(KeywordsServiceLinstener l) {
		serviceLinstener = l;
	}

	// 构建post参数
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		// With no request-specific field in front, the body begins with "&clmID=" and then carries
		// the market and base info pairs.
		sb.append("&clmID=").append(clmID).append("&marketID=").append(marketID).append("&baseInfo=").append(baseInfo);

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
			// Creating or starting the task reports nothing to the listener if it throws; the
			// exception is only printed.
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
		// With _count at 1, the first failure sleeps _delay and retries, and a second failure
		// reports Failure.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				// A retry that throws is reported as Failure at once, without spending further
				// counts.
				if (serviceLinstener != null && !myExpired)
					serviceLinstener.Failure(result);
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
		KeywordViewModle item = null;
		try {
			// The cast expects the response to be a String; a non-String response throws and is
			// handled like malformed JSON.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);// JSON的解析过程  

			item = new KeywordViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			// The message goes onto the result so that the retry path and Failure both see why
			// parsing failed.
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
