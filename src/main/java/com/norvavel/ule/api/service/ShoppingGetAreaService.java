/*
 * Requests the area list for one city and hands the parsed AreaListViewModle to a registered
 * listener. setconfig packs cityId and the inherited identifiers into a form-style POST body along
 * with this service's cache setting. execute starts an httptask4ule that reports back through this
 * object's Start, Error and Complete. A body that fails to parse is routed into Error, which
 * requests again while retries remain and otherwise reports Failure. No listener call is made
 * while myExpired is set or no listener is registered.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.AreaListViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetAreaService extends baseservice {

	/**
	 * 城市编号
	 */
	public String cityId;

	/**
	 * Success gets the parsed area list. Failure gets the result once no retry is left, whether
	 * the request or the parsing failed.
	 */
	public interface GetAreaServiceLinstener {
		public abstract void Start(httptaskresult result);

		public abstract void Success(httptaskresult result, AreaListViewModle item);

		public abstract void Failure(httptaskresult result);
	}
	
	protected GetAreaServiceLinstener serviceLinstener;

	public ShoppingGetAreaService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id, String market_id, String base_info,
			String city_id) {
		super(ConstData.API_URL_getArea, Server, app, user, device,clm_id,market_id,base_info);
		this.cityId = city_id;
        this.cache="2#3#1";
	}

	public void setGetAreaServiceLinstener(GetAreaServiceLinstener serviceListener) {
		this.serviceLinstener = serviceListener;
	}

	/**
	 * Values are appended unencoded in a fixed order, so cityId "12" gives
	 * cityId=12&clmID=...&marketID=...&baseInfo=..., and a null field becomes the text null.
	 */
	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
        sb.append("cityId=").append(this.cityId)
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

        // Each error spends one retry first. With _count at 2, the first two errors wait _delay
        // milliseconds and call getData again, and the third reaches Failure.
        if(_retryAble && _count > 0){
            _count--;
            try {
                Thread.sleep(_delay);
                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // An exception while sleeping or requesting again re-enters Error, which spends
                // another retry or ends in Failure.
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


        AreaListViewModle item ;
		try {
            String content=(String)result.Response;
            JSONObject js = new JSONObject(content);
            item = new AreaListViewModle(js);
		} catch (Exception e) {
			e.printStackTrace();
            // The parse error's message replaces result.Message before the result is handled as a
            // failed request.
            result.Message=e.getMessage();
            this.Error(result);
            return;
		}
		
		if (serviceLinstener != null && !this.myExpired) {
			serviceLinstener.Success(result, item);
		}
	}
	
}
