/*
 * Fetches the subcategories under one category id and delivers them as a SubCategoryInfoViewModle
 * to a listener. setconfig builds a POST body from catergoryId and the inherited identifiers,
 * leaves the query string empty and sets the cache setting. execute starts an httptask4ule with
 * this object as its handler. Start, Error and Complete forward to the listener unless it is
 * missing or myExpired is set. Complete turns a parse failure into an Error call, so malformed
 * responses share the retry path.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.SubCategoryInfoViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetCategoryService extends baseservice {

	/**
	 * Public and unvalidated: an empty or null id is still sent, with null written as the text
	 * null.
	 */
	public String catergoryId;

	public interface GetCategoryServiceLinstener {
		public abstract void Start(httptaskresult result);

		public abstract void Success(httptaskresult result, SubCategoryInfoViewModle item);

		public abstract void Failure(httptaskresult result);
	}

	protected GetCategoryServiceLinstener serviceLinstener;

	public ShoppingGetCategoryService(String Server, AppInfo app, UserInfo user, DeviceInfo device,String clm_id, String market_id, String base_info,
			String category_id) {
		super(ConstData.API_URL_getCatergory, Server, app, user, device,clm_id,market_id,base_info);
		this.catergoryId = category_id;
        this.cache="2#2#1";
	}

	public void setGetCategoryServiceLinstener(GetCategoryServiceLinstener serviceListener) {
		this.serviceLinstener = serviceListener;
	}

	private String initPostParams() {

		StringBuilder sb = new StringBuilder();
        // Category id 5 gives catergoryId=5&clmID=...&marketID=...&baseInfo=..., with values
        // unencoded.
        sb.append("catergoryId=").append(this.catergoryId)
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
        // If constructing httptask4ule throws, the exception is printed and the listener is not
        // called for this attempt.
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

        // A retry is taken only while _retryAble is true and _count is above zero, and _count
        // falls by one each time.
        if(_retryAble && _count > 0){
            _count--;
            try {
                Thread.sleep(_delay);
                getData();
            } catch (Exception e) {
                // A failed wait or new request skips any remaining retries and reports Failure.
                e.printStackTrace();
                if (serviceLinstener != null && !myExpired)
                	serviceLinstener.Failure(result);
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


        SubCategoryInfoViewModle item ;
  		try {
              String content=(String)result.Response;
              JSONObject js = new JSONObject(content);
              item = new SubCategoryInfoViewModle(js);
  		} catch (Exception e) {
  			e.printStackTrace();
              // Keeps the parse error's message on the result that Error will handle.
              result.Message=e.getMessage();
              this.Error(result);
              return;
  		}

      	// Success runs only after a clean parse; an expired service stays silent.
      	if (serviceLinstener != null && !this.myExpired) {
      		serviceLinstener.Success(result, item);
      	}
  	}
	
}
