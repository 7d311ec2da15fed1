/*
 * Loads a user's cards of a given type from the cards endpoint and passes them to a listener as a
 * CardsViewModle. The user id and card type are fixed at construction. setconfig writes them,
 * together with the inherited identifiers, into the POST body and applies an empty query string
 * and the cache setting. execute runs an httptask4ule whose callbacks Start, Error and Complete
 * land on this object and are forwarded to the listener unless myExpired is set. Unparseable
 * responses are handled by Error and may be retried.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.CardsViewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetCardsService extends baseservice {

    /**
     * 获取接口
     */
    public interface GetCardsServiceLinstener {
        public abstract void Start(httptaskresult result);

        public abstract void Success(httptaskresult result, CardsViewModle item);

        public abstract void Failure(httptaskresult result);
    }

    /**
     * Both values are sent verbatim as userID and cardType.
     */
    private String _userID;
    private String _cardType;

    protected GetCardsServiceLinstener serviceLinstener;

    public ShoppingGetCardsService(String Server, AppInfo app, UserInfo user, DeviceInfo device,
                                   String clm_id, String market_id, String base_info, String user_id, String card_type) {
        super(ConstData.API_URL_getCards, Server, app, user, device, clm_id, market_id, base_info);

        this._userID = user_id;
        this._cardType = card_type;
        this.cache="0#-1#0";
    }

    public void setGetCardsServiceLinstener(GetCardsServiceLinstener serviceListener) {
        this.serviceLinstener = serviceListener;
    }

    private String initPostParams() {

        StringBuilder sb = new StringBuilder();
        // User u1 and type 2 give userID=u1&cardType=2&clmID=...&marketID=...&baseInfo=...
        sb.append("userID=").append(this._userID)
                .append("&cardType=").append(this._cardType)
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
    protected void execute(Configitem config) {
        // The handler is registered before start so the task can report its outcome back here. An
        // httptaskException is only printed.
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

        // With _retryAble false, or the counter already at 0, the error goes straight to Failure.
        if(_retryAble && _count > 0){
            _count--;
            try {
                Thread.sleep(_delay);
                getData();
            } catch (Exception e) {
                // A failed sleep or getData ends the retries here and reports Failure, whatever
                // count is left.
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
        CardsViewModle item;
        try {
            String content = (String) result.Response;
            JSONObject js = new JSONObject(content);
            item = new CardsViewModle(js);
        } catch (Exception e) {
            // result.Message is not changed here, so Failure carries whatever message the result
            // already had.
            e.printStackTrace();
            this.Error(result);
            return;
        }
        // Reached only when the response parsed. The listener is skipped after expiry.
        if (serviceLinstener != null && !this.myExpired) {
            serviceLinstener.Success(result, item);
        }
    }

}
