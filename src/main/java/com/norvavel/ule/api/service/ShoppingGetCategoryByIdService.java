/*
 * Fetches a category by id, optionally with a display type, and passes the parsed
 * CategoryViewModle to a listener. The two constructors differ only in whether showType goes to
 * the base constructor; both fix the same endpoint and cache setting. setconfig writes
 * catergoryId, the inherited identifiers and showType into the POST body, and execute runs an
 * httptask4ule that reports back through Start, Error and Complete. Unlike the other request
 * classes here, the listener calls do not check myExpired, so they fire whenever a listener is
 * registered. Parse errors go through Error and may be retried.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.CategoryViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetCategoryByIdService extends baseservice {



    /**
     * Public, so callers can change it; the value in place when initPostParams runs is the one
     * sent.
     */
    public String catergoryId;

    public interface GetCategoryByIdServiceLinstener {
        public abstract void Start(httptaskresult result);

        public abstract void Success(httptaskresult result, CategoryViewModle item);

        public abstract void Failure(httptaskresult result);
    }

    protected GetCategoryByIdServiceLinstener serviceLinstener;

    public ShoppingGetCategoryByIdService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info,
                                          String catergory_id,String showType) {
        super(ConstData.API_URL_getCategoryById, Server, app, user, device,clm_id,market_id,base_info,showType);
        this.catergoryId = catergory_id;
        this.cache="2#2#1";
    }
    /**
     * Passes no showType to the base class, so the showType written into the POST body is whatever
     * the base class holds without it.
     */
    public ShoppingGetCategoryByIdService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info,
                                          String catergory_id) {
        super(ConstData.API_URL_getCategoryById, Server, app, user, device,clm_id,market_id,base_info);
        this.catergoryId = catergory_id;
        this.cache="2#2#1";
    }

    public void setGetCategoryByIdServiceLinstener(GetCategoryByIdServiceLinstener serviceListener) {
        this.serviceLinstener = serviceListener;
    }

    private String initPostParams() {

        StringBuilder sb = new StringBuilder();
        // showType comes last. Id 7 gives
        // catergoryId=7&clmID=...&marketID=...&baseInfo=...&showType=..., and a null showType is
        // written as null.
        sb.append("catergoryId=").append(this.catergoryId)
                .append("&clmID=").append(this.clmID)
                .append("&marketID=").append(this.marketID)
                .append("&baseInfo=").append(this.baseInfo)
                .append("&showType=").append(this.showType);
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
        // There is no myExpired check here, so Start reaches the listener even after the service
        // has expired.
        if (serviceLinstener != null) {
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

        // Each error consumes one retry before waiting _delay milliseconds and calling getData.
        // Once _count is 0, Failure is reported.
        if(_retryAble && _count > 0){
            _count--;
            try {
                Thread.sleep(_delay);
                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // An exception while retrying reports Failure immediately.
                if (serviceLinstener != null) {
                    serviceLinstener.Failure(result);
                }
            }
        }
        else {
            if (serviceLinstener != null) {
                serviceLinstener.Failure(result);
            }
        }
    }
    @Override
    public void Complete(httptaskresult result) {
        super.Complete(result);


        CategoryViewModle item ;
        try {
            String content=(String)result.Response;
            JSONObject js = new JSONObject(content);
            item = new CategoryViewModle(js);
        } catch (Exception e) {
            e.printStackTrace();
            // The parse error's text replaces result.Message before Error decides between a retry
            // and Failure.
            result.Message=e.getMessage();
            this.Error(result);
            return;
        }

        if (serviceLinstener != null) {
            serviceLinstener.Success(result, item);
        }
    }

}
