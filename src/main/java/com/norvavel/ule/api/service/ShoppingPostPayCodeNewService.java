/*
 * Requests a payment code for an order and card from ConstData.API_URL_getCodePostPayNew, sending
 * the user, order id, card id and channel, and returns a BindPayCodeViewNewModle to one listener.
 * The constructor fills public fields, setconfig turns them and the base-class clmID, marketID and
 * baseInfo into the post body, and execute starts an httptask4ule with this object as handler.
 * Complete parses the reply for Success. Errors and parse failures share Error, which retries
 * while the count lasts and then calls Failure.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.BindPayCodeViewNewModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingPostPayCodeNewService extends baseservice {

    
    /**
     * Only invoked while a listener is set and myExpired is false, and Progress is not forwarded.
     */
    public static interface PostPayCodeNewServiceLinstener {
        void Start(httptaskresult result);
        void Success(httptaskresult result, BindPayCodeViewNewModle item);
        void Failure(httptaskresult result);
    }
    protected PostPayCodeNewServiceLinstener serviceLinstener;
    /**
     * These public values are read when setconfig builds the body, so edits made before that point
     * take effect.
     */
    public String usrId;
    public String escOrderId;
    public String cardId;
    public String channel;
    
    public ShoppingPostPayCodeNewService(String Server, 
                                         AppInfo app, 
                                         UserInfo user, 
                                         DeviceInfo device, 
                                         String clm_id, 
                                         String market_id, 
                                         String base_info, 
                                         String user_id,
                                         String esc_order_id,
                                         String card_id,
                                         String channel) {
        super(ConstData.API_URL_getCodePostPayNew, Server, app, user, device, clm_id, market_id, base_info);
        usrId = user_id;
        escOrderId = esc_order_id;
        cardId = card_id;
        // No cache value is assigned here, so cacheParam takes whatever the base class holds.
        this.channel = channel;
    }

    public void setPostPayCodeNewServiceLinstener(PostPayCodeNewServiceLinstener l) {
        serviceLinstener = l;
    }
    
    /**
     * Gives usrId, escOrderId, cardId and channel in that order, then the base-class values,
     * joined by &. Nothing is encoded, and a null becomes null. For example, u1, e3, c2 and app
     * give usrId=u1&escOrderId=e3&cardId=c2&channel=app&clmID=.
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("usrId=").append(usrId)
            .append("&escOrderId=").append(escOrderId)
            .append("&cardId=").append(cardId)
            .append("&channel=").append(channel)
            .append("&clmID=").append(clmID)
            .append("&marketID=").append(marketID)
            .append("&baseInfo=").append(baseInfo);
        return sb.toString();
    }
    
    /**
     * Always empty, since nothing is sent in the query.
     */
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

            // Failing to build the task only prints the httptaskException, leaving the listener
            // without a callback for this attempt.
            httptask4ule task = new httptask4ule(config);
            task.SetIhttptaskhandler(this);
            task.start();
            
        } catch (httptaskException e) {
            e.printStackTrace();
        }
    }
    
    public void Start(httptaskresult result) {
        super.Start(result);
        if (null!=serviceLinstener&&!myExpired) {
            serviceLinstener.Start(result);
        }
    }

    public void Progress(httptaskresult result) {
        super.Progress(result);
    }

    /**
     * When retrying is allowed and _count is positive, one count is used, the calling thread
     * sleeps _delay milliseconds and getData runs again. A throw there calls Error once more with
     * the same result and spends another count, so the recursion ends at zero.
     */
    public void Error(httptaskresult result) {
        super.Error(result);
        if (_retryAble && _count>0) {
            _count--;
            try {
                Thread.sleep(_delay); 
                getData();
            } catch (Exception e) {
                e.printStackTrace();
                Error(result);
            }
        } else if (null!=serviceLinstener&&!myExpired) {
            serviceLinstener.Failure(result);
        }

        
    }

    /**
     * A non-String response, invalid JSON or a throw from BindPayCodeViewNewModle puts the
     * exception message in result.Message and goes to Error, which may retry. Only a parsed item
     * reaches Success.
     */
    public void Complete(httptaskresult result) {
        super.Complete(result);
        BindPayCodeViewNewModle item=null;
        try {
            String content = (String)result.Response;
            final JSONObject js = new JSONObject(content);

            item = new BindPayCodeViewNewModle(js);
        } catch (Exception e) {
            e.printStackTrace();
            result.Message = e.getMessage();
            Error(result);
            return;
        }
        
        if (null!=serviceLinstener&&!myExpired)
            serviceLinstener.Success(result, item);

    }
}
