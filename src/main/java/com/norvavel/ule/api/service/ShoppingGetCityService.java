/*
 * Requests the cities of one province and gives the parsed CityListViewModle to a listener.
 * setconfig puts provinceId and the inherited identifiers into a POST body, with an empty query
 * string and the cache setting. execute starts an httptask4ule that calls back into Start, Error
 * and Complete. Errors are retried while the inherited retry counter allows, and Complete sends
 * parse failures down the same path. Listener calls stop once myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.CityListViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetCityService extends baseservice {

	/**
	 * 省份编号
	 */
	public String provinceId;

	/**
	 * Failure is called only after retries are used up or not allowed. Success carries the parsed
	 * city list.
	 */
	public interface GetCityServiceLinstener {
		public abstract void Start(httptaskresult result);

		public abstract void Success(httptaskresult result, CityListViewModle item);

		public abstract void Failure(httptaskresult result);
	}

	protected GetCityServiceLinstener serviceLinstener;

	public ShoppingGetCityService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info,
			String province_id) {
		super(ConstData.API_URL_getCity, Server, app, user, device,clm_id,market_id,base_info);

		this.provinceId = province_id;
        this.cache="2#3#1";
	}
	
	public void setGetCityServiceLinstener(GetCityServiceLinstener serviceListener) {
		this.serviceLinstener = serviceListener;
	}

	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
        // Province 31 gives provinceId=31&clmID=...&marketID=...&baseInfo=..., and values are not
        // encoded.
        sb.append("provinceId=").append(this.provinceId)
        .append("&clmID=").append(this.clmID)
        .append("&marketID=").append(this.marketID)
        .append("&baseInfo=").append(this.baseInfo);
		return sb.toString();
	}

	private String initQueryParams() {

		return "";
	}

	@Override
	protected Configitem setconfig(Configitem config) {

		config.PostParams = this.initPostParams();
		config.QueryParams = this.initQueryParams();
        config.cacheParam = this.cache;
		return config;
	}

	@Override
	protected void execute(Configitem config){

        super.execute(config);
		httptask4ule http;
		try {
			http = new httptask4ule(config);
			// 设置请求结果处理接口
			http.SetIhttptaskhandler(this);
			// 开启新线程
			http.start();
		} catch (httptaskException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void Start(httptaskresult result) {
        super.Start(result);
		if (serviceLinstener != null && !this.myExpired) {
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

        // With _count at 1, the first error waits _delay milliseconds and calls getData, and a
        // second error finds 0 and reports Failure.
        if(_retryAble && _count > 0){
            _count--;
            try {
                Thread.sleep(_delay);
                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // Re-entering Error lets an exception during the retry use up another attempt
                // before Failure.
                this.Error(result);
            }
        }
        else {
            if (serviceLinstener != null && !this.myExpired) {
                serviceLinstener.Failure(result);
            }
        }

	}
	@Override
	public void Complete(httptaskresult result) {
        super.Complete(result);


        CityListViewModle item ;
        try {
            String content=(String)result.Response;
            JSONObject js = new JSONObject(content);
            item = new CityListViewModle(js);
        } catch (Exception e) {
            e.printStackTrace();
            // The parse error's message goes into result.Message before the result is handled as
            // an error.
            result.Message=e.getMessage();
            this.Error(result);
            return;
        }

		
		// Skipped if no listener is set or the service has expired, in which case the parsed list
		// is discarded.
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
	
}
