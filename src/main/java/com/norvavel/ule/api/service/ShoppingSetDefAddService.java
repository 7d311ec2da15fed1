/*
 * Sends a request that makes one of a user's addresses the default and hands the parsed reply to a
 * listener. The constructor fixes the endpoint and stores the user and address ids. setconfig
 * turns them into a form-style POST body, and execute starts an httptask4ule with this object as
 * its handler, so the task's Start, Error and Complete callbacks return here. Complete parses the
 * reply into a ResultViewModle, or routes a bad reply into Error, which retries through getData
 * while the inherited _count lasts and otherwise reports Failure. Listener calls are skipped once
 * myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 *-----------------------------------------------------------------
 * 设置默认地址
 *-----------------------------------------------------------------
 */
public class ShoppingSetDefAddService extends baseservice {

	// userID	String	用户名
	// addressid	String	地址Id
	// clmID 渠道Id
	// marketID	String	APP市场Id
	// baseInfo	String	公共字段
	
	private String _userID;
	private String _addressid;
	
	/**
	 * 设置默认地址
	 * @param Server 服务器地址
	 * @param app AppInfo
	 * @param user UserInfo
	 * @param device DeviceInfo
	 * @param clm_id 市场渠道
	 * @param market_id 市场id
	 * @param base_info 公共信息
	 * @param user_id 会员名
	 * @param address_id 地址Id
	 */
	public ShoppingSetDefAddService(String Server,AppInfo app,UserInfo user,DeviceInfo device,
			String clm_id,String  market_id,String base_info,
			String user_id,String address_id){
		super(ConstData.API_URL_setAddress,Server,app, user, device, clm_id,market_id,base_info);

		_userID = user_id;
		_addressid=address_id;
		
		// Passed unchanged to config.cacheParam in setconfig; its format is read by the base and
		// task code.
		cache = "0#-1#0";
	}

	/**
	 * Optional; every callback checks it for null, so with none set the request still runs but its
	 * outcome goes nowhere.
	 */
	protected SetDefAddServiceLinstener serviceLinstener;
	public void setSetDefAddServiceLinstener(SetDefAddServiceLinstener l) {
		serviceLinstener = l;
	}
	
	/**
	 * 初始化Post请求的参数
	 */
	private String initPostParams(){
		// Builds key=value pairs joined by & in a fixed order; a null field appends the text
		// "null", e.g. "userID=u1&addressid=null&clmID=...".
		StringBuilder sb = new StringBuilder();
		sb.append("userID=").append(_userID);
		sb.append("&addressid=").append(_addressid);
		sb.append("&clmID=").append(clmID);
		sb.append("&marketID=").append(marketID);
		sb.append("&baseInfo=").append(baseInfo);

		return sb.toString();
	}
	
	/**
	 * 初始化Query Url请求的参数
	 */
	private String initQueryParams(){	
		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {
		// Reads the fields at call time, so both ids must be set before this runs; the query part
		// is always empty for this call.
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	
	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		try {
			// If the task cannot be built, the httptaskException is only printed: no listener
			// callback fires and no retry is tried.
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
		if (serviceLinstener!=null&&!myExpired)
		{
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
		// Each retry uses one unit of _count and blocks the calling thread for _delay ms before
		// getData sends again; with _count 2, the first two errors retry and the third reports
		// Failure.
		if (_retryAble && _count > 0){
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			}catch (Exception e) {
				e.printStackTrace();
				// If sleeping or getData throws, the same result re-enters Error, which keeps
				// spending _count until Failure is reached.
				Error(result);
			}
		}
		else{
			if (serviceLinstener!=null&&!myExpired)
			{
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		
		super.Complete(result);
		
		ResultViewModle item;
		try {
			// A Response that is not a String throws ClassCastException, which is caught below the
			// same way as a JSON parse error.
			String content = (String) result.Response;
			JSONObject js = new JSONObject(content);
			item = new ResultViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			// An unreadable reply counts as a failed call, so it may trigger a retry, and Success
			// is not called for it.
			Error(result);
			return;
		}
		if (serviceLinstener!= null&&!myExpired)
		{
			serviceLinstener.Success(result,item);
		}
	}
	
	/**
	 * service回调函数
	 *
	 */
	public interface SetDefAddServiceLinstener {
		public void Start(httptaskresult result);
		public void Success(httptaskresult result,ResultViewModle item);
		public void Failure(httptaskresult result);
	}
}
