/*
 * Sends a POST to the up-link log endpoint carrying the parent, uuid, current and push values
 * given at construction, plus the column, market and base info held by baseservice. setconfig
 * fills the request config, and execute starts an httptask4ule with this object as its handler.
 * The task's Start, Error and Complete callbacks are passed on to the registered listener unless
 * myExpired is set. A failed request is retried while _retryAble holds and _count is above zero,
 * and a reply that cannot be turned into a ResultViewModle goes through the same error path.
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

public class ShoppingUpLogService extends baseservice  {

	private String _parent;
	private String _uuid;
	private String _current;
	private String _push;
	
	protected UpLogServiceLinstener serviceLinstener;
	
	public ShoppingUpLogService(String Server, AppInfo app, UserInfo user,DeviceInfo device, String clm_id, String market_id, String base_info, String parent, String uuid, String current, String push) {
		super( ConstData.API_URL_upLinkLog,Server,app, user,device,clm_id,market_id,base_info);
		_parent = parent;
		_uuid = uuid;
		_current = current;
		_push = push;
		// Overrides the superclass cache value for this request; setconfig copies it into
		// config.cacheParam.
		cache = "0#-1#0";
	}
	
	public void setUpLogServiceLinstener(UpLogServiceLinstener l){
		serviceLinstener = l;
	}
	
	/**
	 * Each value is appended as stored, so a null field shows up as the text "null" in the body.
	 */
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("parent=").append(_parent)
		  .append("&uuid=").append(_uuid)
		  .append("&current=").append(_current)
		  .append("&push=").append(_push)
		  .append("&clmID=").append(clmID)
		  .append("&marketID=").append(marketID)
		  .append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}
	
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
		if(serviceLinstener!=null && !myExpired){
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
		
		// Each pass spends one retry. With _count at 2, the first two errors trigger new requests
		// and the third reaches Failure. If the sleep or getData throws, calling Error again
		// either spends another retry or reports Failure.
		if(_retryAble && _count>0){
			_count--;
			try {
				Thread.sleep(_delay);
				getData();
			} catch (Exception e) {
				e.printStackTrace();
				Error(result);
			}
		}else{
			if(serviceLinstener!=null && !myExpired){
				serviceLinstener.Failure(result);
			}
		}
	}

	@Override
	public void Complete(httptaskresult result) {
		super.Complete(result);
		ResultViewModle item;
		try {
			String content = (String)result.Response;
            JSONObject jsn = new JSONObject(content);
            item = new ResultViewModle(jsn);
            
		} catch (Exception e) {
			e.printStackTrace();
			result.Message = e.getMessage();
			Error(result);
			return;
		}
		if(serviceLinstener!=null && !myExpired){
			serviceLinstener.Success(result,item);
		}
	}

	public interface UpLogServiceLinstener {
		void Start(httptaskresult result);
		void Success(httptaskresult result,ResultViewModle item);
		void Failure(httptaskresult result);
	}
	

}
