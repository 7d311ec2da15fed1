/*
 * Loads the sections named by sectionKeys and parses the reply into an IndexViewModleV4. The
 * constructor takes section_key in a different position from the other arguments and sets the
 * cache string to 2#2#1. setconfig places that string in config.cacheParam alongside a POST body
 * of sectionKeys, clmID, marketID and baseInfo. execute starts an httptask4ule that reports back
 * through Start, Error and Complete here. Listener calls are skipped when no listener is set or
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
import com.norvavel.ule.common.domain.IndexViewModleV4;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetIndexService extends baseservice{
	public String sectionKeys;
	protected GetIndexServiceLinstener _getIndexServiceLinstener;
	
	public interface GetIndexServiceLinstener{
		void Start(httptaskresult e);
		void Success(httptaskresult e,IndexViewModleV4 item);
		void Failure(httptaskresult e);
	}
	
	public ShoppingGetIndexService(String Server, AppInfo app, UserInfo user,String section_key,
			DeviceInfo device, String clm_id, String market_id, String base_info
			) {
		super(ConstData.API_URL_getIndex, Server, app, user, device, clm_id, market_id, base_info);
		sectionKeys = section_key;
		this.cache="2#2#1";
	}
	
	public void setGetIndexServiceLinstener(GetIndexServiceLinstener l){
		_getIndexServiceLinstener = l;
	}
	
	private String initPostParams(){
		StringBuilder s = new StringBuilder();
		// For keys k1 the body reads sectionKeys=k1&clmID=...&marketID=...&baseInfo=...; a null
		// key appends the text null.
		s.append("sectionKeys=").append(sectionKeys)
		.append("&").append("clmID=").append(clmID)
		.append("&").append("marketID=").append(marketID)
		.append("&").append("baseInfo=").append(baseInfo);
		return s.toString();
	}
	private String initQueryParams(){
		return "";
	}
	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
		config.cacheParam = cache;
		return config;
	}
	@Override
	protected void execute(Configitem config) {
		super.execute(config);
		httptask4ule task;
		try {
			task = new httptask4ule(config);
			task.SetIhttptaskhandler(this);
			task.start();
		} catch (httptaskException e) {
			// A failed task construction is only printed; the listener is not told.
			e.printStackTrace();
		}
	}
	public void Start(httptaskresult e){
		super.Start(e);
		if(_getIndexServiceLinstener!=null && !this.myExpired)
			_getIndexServiceLinstener.Start(e);
	}
	public void Progress(httptaskresult e){
		super.Progress(e);
	}
	public void Error(httptaskresult e){
		super.Error(e);
		if (_retryAble && _count>0) {
			// The attempt is counted before sleeping, so a run of errors stops once _count falls
			// to 0.
			_count--;
			try {
				Thread.sleep(_delay);
				this.getData();
			} catch (Exception e1) {
				// If the sleep or retry throws, the error is printed, no further retry follows and
				// Failure is reported.
				e1.printStackTrace();
				if(_getIndexServiceLinstener!=null && !this.myExpired)
					_getIndexServiceLinstener.Failure(e);
			}
		} else {
			// Reached when retries are disabled or _count is already 0.
			if(_getIndexServiceLinstener!=null && !this.myExpired)
				_getIndexServiceLinstener.Failure(e);
		}
	}
	public void Complete(httptaskresult e){
		super.Complete(e);
		IndexViewModleV4 item = null;
		try{
			String content = (String) e.Response;
			JSONObject jsn = new JSONObject(content);
			item = new IndexViewModleV4(jsn);
		} catch (Exception e1) {
			e1.printStackTrace();
			e.Message=e1.getMessage();
			// A body that is not a String or not valid JSON goes through Error, so it may be
			// retried before Failure.
			this.Error(e);
			return;
		}
		if(_getIndexServiceLinstener!=null && !this.myExpired)
			_getIndexServiceLinstener.Success(e, item);
	}
}
