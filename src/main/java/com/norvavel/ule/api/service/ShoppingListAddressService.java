/*
 * Fetches one user's delivery addresses and delivers them to a registered listener as an
 * AddressListViewModle. The constructor stores the user id. setconfig builds the POST body from it
 * plus clmID, marketID and baseInfo, and copies the cache setting. execute runs an httptask4ule
 * with this object as handler, so its callbacks return here. Error retries through getData while
 * _retryAble holds and _count is positive. Complete parses the JSON response or treats a parse
 * failure as an Error.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AddressListViewModle;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/*
 * @Description: 某用户的收货地址
 * @Input: user_id 用户id
 * 
 */
public class ShoppingListAddressService extends baseservice {
	
	/**
	 * Set only by the constructor and sent as userID in the POST body.
	 */
	private String 										_userId;
	
	// 价砖结果返回通知接口
	protected ListAddressServiceLinstener				serviceLinstener;

	// 价砖结果返回通知接口
	public interface ListAddressServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, AddressListViewModle item);

		public void Failure(httptaskresult result);
	}

	public ShoppingListAddressService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id) {
		super(ConstData.API_URL_listAddresses, Server, app, user, device, clm_id, market_id, base_info);

		_userId = user_id;

		// This cache setting differs from the one used by the product search services and is
		// passed unchanged to config.cacheParam.
		cache = "0#-1#0";
	}

	//价砖结果返回通知接口
	public void setListAddressServiceLinstener(ListAddressServiceLinstener l) {
		serviceLinstener = l;
	}

	// 构建post参数
	private String initPostParams() {
		//post参数的解析钥将?前面的参数放进去，&分隔
		StringBuilder sb = new StringBuilder();
		// For user "u1" the body begins "userID=u1&clmID="; a null user id is appended as the text
		// null.
		sb.append("userID=").append(_userId).append("&clmID=").append(clmID).append("&marketID=").append(marketID)
				.append("&baseInfo=").append(baseInfo);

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
			// If the task cannot be built, the exception is only printed and the listener hears
			// nothing for this request.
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
		// Each retry spends one count and sleeps _delay on the calling thread before getData; once
		// _count reaches 0, or when retry is off, Failure is reported.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				// A retry that throws is reported as Failure straight away.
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
		AddressListViewModle item = null;
		try {
			//解析json获取收货地址：
			String content = (String) result.Response;
			// A response that is not a String or not a JSON object throws and goes to the catch
			// below.
			JSONObject js = new JSONObject(content);// JSON的解析过程  
			item = new AddressListViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is stored on the result before Error, so Failure can show it.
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
