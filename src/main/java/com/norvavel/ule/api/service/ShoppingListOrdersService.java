/*
 * Lists a shopper's orders one page at a time, filtered by two order-status sets, and delivers
 * them to a registered listener as an OrderListViewModle. The constructors fix the paging and
 * filter fields. setconfig joins them with clmID, marketID and baseInfo into a form-style POST
 * body and copies the cache setting. execute starts an httptask4ule with this object as its
 * handler. Error retries through getData while _retryAble holds and _count is positive. Complete
 * parses the response or routes a parse failure to Error. Listener calls are skipped when no
 * listener is set or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.OrderListViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/*
 * @Description: 列出某购物用户的订单
 * @Input: userID 购物用户ID
 *         startIndex 返回结果的起始序号
 *         pageSize 每页显示数量
 *         coOrderStatus C单订单状态集合
 *         dloOrderStatus D单订单状态集合
 */
public class ShoppingListOrdersService extends baseservice {
	
	private String 										_userId;
	private int 										_startIndex;
	private int 										_pageSize;
	private String 										_coOrderStatus;
	private String 										_dloOrderStatus;
	/**
	 * Public and defaulting to an empty string, so the key is always sent; only the longer
	 * constructor fills it.
	 */
	public String 										shipitemNotifyEmail = "";
	// 价砖结果返回通知接口
	protected ListOrdersServiceLinstener				serviceLinstener;

	// 价砖结果返回通知接口
	public interface ListOrdersServiceLinstener {
		public void Start(httptaskresult result);

		public void Success(httptaskresult result, OrderListViewModle item);

		public void Failure(httptaskresult result);
	}

	/**
	 * Leaves shipitemNotifyEmail empty, so the request carries "shipitemNotifyEmail=" with no
	 * value.
	 */
	public ShoppingListOrdersService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id, int start_index, int page_size, String co_order_status,
			String dlo_order_status) {
		super(ConstData.API_URL_listOrders, Server, app, user, device, clm_id, market_id, base_info);

		_userId = user_id;
		_startIndex = start_index;
		_pageSize = page_size;
		_coOrderStatus = co_order_status;
		_dloOrderStatus = dlo_order_status;

		// Passed unchanged into config.cacheParam by setconfig.
		cache = "0#-1#0";
	}

	public ShoppingListOrdersService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
			String market_id, String base_info, String user_id, int start_index, int page_size, String co_order_status,
			String dlo_order_status, String ship_item_notify_email) {
		super(ConstData.API_URL_listOrders, Server, app, user, device, clm_id, market_id, base_info);

		_userId = user_id;
		_startIndex = start_index;
		_pageSize = page_size;
		_coOrderStatus = co_order_status;
		_dloOrderStatus = dlo_order_status;
		shipitemNotifyEmail = ship_item_notify_email;

		cache = "0#-1#0";
	}

	//价砖结果返回通知接口
	public void setListOrdersServiceLinstener(ListOrdersServiceLinstener l) {
		serviceLinstener = l;
	}

	// 构建post参数
	private String initPostParams() {
		//post参数的解析钥将?前面的参数放进去，&分隔
		StringBuilder sb = new StringBuilder();
		// Fields are appended as they are, with no encoding; user "u1", startIndex 0 and pageSize
		// 10 give "userID=u1&startIndex=0&pageSize=10&coOrderStatus=", and a null status string
		// appears as the text null.
		sb.append("userID=").append(_userId).append("&startIndex=").append(_startIndex).append("&pageSize=")
				.append(_pageSize).append("&coOrderStatus=").append(_coOrderStatus).append("&dloOrderStatus=")
				.append(_dloOrderStatus).append("&shipitemNotifyEmail=").append(shipitemNotifyEmail).append("&clmID=")
				.append(clmID).append("&marketID=").append(marketID).append("&baseInfo=").append(baseInfo);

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
			// A task that fails to build or start is only printed, with no listener callback from
			// here.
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
		// With _count at 2, failures give two retries, each after sleeping _delay, and the third
		// failure reports Failure.
		if (_retryAble && _count > 0) {
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				// A retry that throws is reported as Failure at once.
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
		OrderListViewModle item = null;
		try {
			//解析json获取订单列表：
			String content = (String) result.Response;
			// A response that is not a String or not valid JSON throws and goes to the catch
			// below.
			JSONObject js = new JSONObject(content);// JSON的解析过程  
			item = new OrderListViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is not copied onto the result here, so Error and Failure see
			// the result as the task delivered it.
			Error(result);
			return;
		}

		//获取成功 
		if (serviceLinstener != null && !myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
}
