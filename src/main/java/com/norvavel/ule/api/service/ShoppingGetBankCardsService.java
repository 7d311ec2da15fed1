/*
 * Fetches one user's bank cards and delivers them as a PostCardsModle to a registered listener.
 * setconfig fills the Configitem with a POST body of the user id and inherited identifiers, an
 * empty query string and this service's cache setting. execute then runs an httptask4ule with this
 * object as its result handler. Outcomes return through Start, Error and Complete, and a response
 * that cannot be parsed is treated like a request error, so it may be retried before Failure is
 * reported. Listener calls are suppressed once myExpired is set.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.PostCardsModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetBankCardsService extends baseservice {

    public interface GetBankCardsServiceLinstener {
        public abstract void Start(httptaskresult result);

        public abstract void Success(httptaskresult result, PostCardsModle item);

        public abstract void Failure(httptaskresult result);
    }

    /**
     * Sent as the userID field, unchanged from the constructor.
     */
    private String _userId;
    protected GetBankCardsServiceLinstener serviceLinstener;

    public ShoppingGetBankCardsService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
                                       String clm_id, String market_id, String base_info, String user_id) {
        super(ConstData.API_URL_getBankCards, Server, app, user, device, clm_id, market_id, base_info);
        this._userId = user_id;
        this.cache="0#-1#0";
    }

    public void setGetBankCardsServiceLinstener(GetBankCardsServiceLinstener serviceListener) {
        this.serviceLinstener = serviceListener;
    }

    private String initPostParams() {

        StringBuilder sb = new StringBuilder();
        // Field order is fixed: userID, clmID, marketID, baseInfo, each value appended as is. User
        // "u1" gives userID=u1&clmID=...
        sb.append("userID=").append(this._userId)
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
        // If the httptask4ule constructor throws, the exception is only printed and nothing here
        // notifies the listener, so it gets neither Start nor Failure.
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

        // _count is decremented before sleeping, so a retry is spent even when the sleep or
        // getData throws.
        if(_retryAble && _count > 0){
            _count--;
            try {
                Thread.sleep(_delay);
                getData();
            } catch (Exception e) {
                // An exception during the wait or the new request reports Failure at once rather
                // than trying the remaining retries.
                e.printStackTrace();
                if (serviceLinstener != null && !this.myExpired) {
                    serviceLinstener.Failure(result);
                }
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


        PostCardsModle item;
        try {
            // A Response that is not a String throws ClassCastException here and follows the same
            // path as malformed JSON.
            String content = (String) result.Response;
            JSONObject js = new JSONObject(content);
            item = new PostCardsModle(js);
        } catch (Exception e) {
            e.printStackTrace();
            result.Message = e.getMessage();
            this.Error(result);
            return;
        }

        if (serviceLinstener != null && !this.myExpired) {
            serviceLinstener.Success(result, item);
        }
    }
}
