/*
 * Requests an external ad by posting the pid with the baseservice column, market and base info,
 * then unwraps the reply, builds a TomADView and hands it to a GetADServiceLinstener. setconfig
 * fills the request config, and execute starts httptask4ule with this object as its handler. In
 * Complete, parse wraps the reply text between its first "(" and last ")" into a JSON object. The
 * result is stored through save when needSave is set and the view's returnCode is 0.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.TomADView;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 获取外链广告
 *
 */
public class TomADGetADService extends baseservice  {
	
	public String pid;

	protected GetADServiceLinstener serviceLinstener;
	
	public TomADGetADService(String Server, AppInfo app,UserInfo user, DeviceInfo device,
							String clm_id, String market_id, String base_info,
							String pid ){
		super( ConstData.Tom_AD_API ,Server,app, user, device,clm_id,market_id,base_info);
		this.pid = pid;
		cache = "2#2#1";
	}
	
	public void setGetADServiceLinstener(GetADServiceLinstener l){
		serviceLinstener = l;
	}
	
	private String initPostParams() {
		StringBuilder sb = new StringBuilder();
		sb.append("pid=").append(pid)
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
		
		if(_retryAble && _count>0){
			_count--;
			//内部重试逻辑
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
		// Calls realse rather than super.Complete before parsing.
		realse();
		TomADView item;
		try {
			String content = (String)result.Response;
			JSONObject js = parse(content);
			item = new TomADView(js);
	        // Integer.valueOf("0000").intValue() is 0, so the reply is saved only when needSave is
	        // set and returnCode equals 0.
	        if(needSave&&item.returnCode == Integer.valueOf("0000").intValue()){
	        	save(result);
	        }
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
	
	/**
	 * 取出括号内的广告数据，包装成带returnCode的json
	 */
	private JSONObject parse(Object data){
		String jsonstr = "";
		try {
			jsonstr = (String)data;
			// Keeps what lies between the first "(" and the last ")": cb({"k":1}) yields {"k":1},
			// which becomes the value of "ad" next to returnCode "0000". With no "(" the cut
			// starts at index 0. With no ")", or a ")" before the "(", substring throws and the
			// string is emptied.
			jsonstr = jsonstr.substring(jsonstr.indexOf("(")+1,jsonstr.lastIndexOf(")"));
			jsonstr = "{\"returnCode\":\"0000\",\"returnMessage\":\"wrapped Tom AD json\",\"ad\":"+jsonstr+"}";
		} catch (Exception e) {
			jsonstr = "";
		}		
		// An empty string, including one left by a substring failure, returns null without a parse
		// attempt. Text that is still not valid JSON, such as "()" giving an empty ad value, also
		// yields null.
		if(jsonstr == null || "".equals(jsonstr)) return null;		
		JSONObject jsn = null;
		try {
			jsn = new JSONObject(jsonstr);
		} catch (JSONException e) {
			jsn = null;
			e.printStackTrace();
		}	
		return jsn;
	}

	public interface GetADServiceLinstener {
		void Start(httptaskresult result);
		void Success(httptaskresult result,TomADView item);
		void Failure(httptaskresult result);
	}
	
}
