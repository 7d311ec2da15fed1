/*
 * Records a click on an external ad by sending a GET whose query string carries a fixed id, an ad
 * id built from the pid and ad id given at construction, a fixed keyword, and the baseservice
 * column, market and base info. setconfig sets the query, an empty body and the GET method, and
 * execute starts httptask4ule with this object as its handler. Any completed response counts as
 * success, and its body is not read.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

/**
 * 记录外链点击
 *
 */
public class TomADClickTrackService extends baseservice {
	private String _pid;
	private String _adId;
	
	protected ClickTrackServiceLinstaner serviceLinstener;
	
	public TomADClickTrackService(String Server, AppInfo app,UserInfo user, DeviceInfo device,
			  String clm_id, String market_id, String base_info,
			  String PID,String ADID){
		super(ConstData.Tom_AD_API_TRACK,Server,app, user, device,clm_id,market_id,base_info);
		_pid = PID;
		_adId = ADID;
		cache = "0#-1#0";
	}
	
	public void setClickTrackServiceLinstaner(ClickTrackServiceLinstaner l){
		serviceLinstener = l;
	}
	
	private String initPostParams() {
		return "";
	}
	
	private String initQueryParams() {
		StringBuilder sb = new StringBuilder();
		// The query string carries its own leading "?". The mws_adid value joins four parts with
		// underscores: for pid "p1" and ad id "42" it becomes "p1_42_0_1".
		sb.append("?id=").append("-.-OUTAD-.-")
		  .append("&mws_adid=").append(_pid).append("_").append(_adId).append("_").append("0").append("_").append(1)
		  .append("&mws_kw=").append("androidule")
		  .append("&clmID=").append(clmID)
		  .append("&marketID=").append(marketID)
		  .append("&baseInfo=").append(baseInfo);
		return sb.toString();
	}
	
	@Override
	protected Configitem setconfig(Configitem config) {
		config.PostParams = initPostParams();
		config.QueryParams = initQueryParams();
		// Forces GET, so the request data travels only in QueryParams, and PostParams stays empty.
		config.Method = "GET";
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
		// No parsing happens here, so Complete never leads into Error, and the listener's Success
		// receives only the raw result.
		super.Complete(result);
		
		if(serviceLinstener!=null && !myExpired){
			serviceLinstener.Success(result);
		}
	}
	
	public interface ClickTrackServiceLinstaner {
		void Start(httptaskresult result);
		void Success(httptaskresult result);
		void Failure(httptaskresult result);
	}

}
