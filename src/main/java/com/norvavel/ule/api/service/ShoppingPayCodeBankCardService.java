/*
 * Requests a payment code for a bank card and amount from ConstData.API_URL_getCodePayByBankCard
 * and hands the parsed reply to one listener. The constructor stores the user, card and amount.
 * setconfig turns these, plus the base-class clmID, marketID and baseInfo, into the post body and
 * sets the cache parameter. execute starts an httptask4ule that calls back into this object.
 * Complete builds a CodeBankPostModle for Success. Errors, including unparsable replies, retry
 * while the base-class retry count lasts and then go to Failure.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.CodeBankPostModle;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingPayCodeBankCardService extends baseservice {

    
    /**
     * Start, Success and Failure reach the caller only while a listener is set and myExpired is
     * false, and progress is not passed on.
     */
    public static interface PayCodeBankCardServiceLinstener {
        void Start(httptaskresult result);
        void Success(httptaskresult result, CodeBankPostModle item);
        void Failure(httptaskresult result);
    }
    
    protected PayCodeBankCardServiceLinstener serviceLinstener;
    /**
     * These three values are fixed at construction and read each time setconfig builds the body.
     */
    private String _userID;
    private String _cardId;
    private String _amount;
    
    public ShoppingPayCodeBankCardService(String Server, 
                                          AppInfo app, 
                                          UserInfo user, 
                                          DeviceInfo device, 
                                          String clm_id, 
                                          String market_id, 
                                          String base_info, 
                                          String user_id,
                                          String card_id,
                                          String amount) {
        super(ConstData.API_URL_getCodePayByBankCard, Server, app, user, device, clm_id, market_id, base_info);
        _userID = user_id;
        _cardId = card_id;
        _amount = amount;
        // setconfig forwards this value as cacheParam without change.
        cache = "0#-1#0";
    }
    
    public void setPayCodeBankCardServiceLinstener(PayCodeBankCardServiceLinstener l) {
        serviceLinstener = l;
    }
    
    /**
     * Builds userID, cardId and amount, then the three base-class values, as one &-joined string.
     * Nothing is encoded, and a null value is written as null. For example, user u1, card c2 and
     * amount 10.00 give userID=u1&cardId=c2&amount=10.00&clmID=.
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("userID=").append(_userID)
            .append("&cardId=").append(_cardId)
            .append("&amount=").append(_amount)
            .append("&clmID=").append(clmID)
            .append("&marketID=").append(marketID)
            .append("&baseInfo=").append(baseInfo);
        return sb.toString();
    }
    
    /**
     * Returns the empty string because no parameter goes in the query.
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

            // Creating the task can throw httptaskException. That exception is only printed, so
            // the listener hears nothing from this call.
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
     * Each retry lowers _count by one, sleeps _delay milliseconds and calls getData. A throw
     * during the retry re-enters Error and uses another count, so recursion ends at zero. Failure
     * goes out only when retrying is off or the count is spent.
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
     * Casts Response to String and parses it. Any exception copies its message into result.Message
     * and diverts to Error, so Success never receives a null item.
     */
    public void Complete(httptaskresult result) {
        super.Complete(result);
        CodeBankPostModle item=null;
        try {
            String content = (String)result.Response;
            final JSONObject js = new JSONObject(content);

            item = new CodeBankPostModle(js);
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
