/*
 * Asks ConstData.API_URL_hasPayPwd whether the user has a payment password and delivers the parsed
 * ResultHaspwdModle to one listener. The user and session ids from the constructor go into the
 * post body, together with the base-class clmID, marketID and baseInfo, when setconfig runs.
 * execute launches an httptask4ule whose callbacks land in this object's Start, Progress, Error
 * and Complete. Error may retry through getData before it reports Failure, and a reply that cannot
 * be parsed is handled as an error.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultHaspwdModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingPayPwdExistService extends baseservice {

    
    /**
     * The service calls these only while a listener is set and myExpired is false. Progress never
     * reaches them.
     */
    public static interface PayPwdExistServiceLinstener {
        void Start(httptaskresult result);
        void Success(httptaskresult result, ResultHaspwdModle item);
        void Failure(httptaskresult result);
    }
    /**
     * A null listener means results are handled only by the base class.
     */
    protected PayPwdExistServiceLinstener serviceLinstener;
    /**
     * These fields are public and read again each time setconfig runs, so a change made before the
     * request is configured is what gets sent.
     */
    public String userID;
    public String sessionId;
    
    public ShoppingPayPwdExistService(String Server, 
                                      AppInfo app, 
                                      UserInfo user, 
                                      DeviceInfo device, 
                                      String clm_id, 
                                      String market_id, 
                                      String base_info, 
                                      String user_id,
                                      String session_id) {
        super(ConstData.API_URL_hasPayPwd, Server, app, user, device, clm_id, market_id, base_info);
        userID = user_id;
        sessionId = session_id;
        // Handed unchanged to cacheParam in setconfig.
        cache = "0#-1#0";
    }

    public void setPayPwdExistServiceLinstener(PayPwdExistServiceLinstener l) {
        serviceLinstener = l;
    }
    
    /**
     * Produces userID=...&sessionId=... followed by the three base-class values. Values are not
     * encoded, and null ones appear as null. For example, u1 and s7 give
     * userID=u1&sessionId=s7&clmID=.
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("userID=").append(userID)
            .append("&sessionId=").append(sessionId)
            .append("&clmID=").append(clmID)
            .append("&marketID=").append(marketID)
            .append("&baseInfo=").append(baseInfo);
        return sb.toString();
    }
    
    /**
     * No query parameters are used, so this is always empty.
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

            // The task is created from this call's config with this object as its handler. An
            // httptaskException here is printed and no request starts.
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
     * Retries only while _retryAble is set and _count is positive. Each retry costs one count and
     * a _delay millisecond sleep on the calling thread before getData. An exception during the
     * retry calls Error again, which spends another count.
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
     * A reply that is not a String, is not valid JSON or is rejected by ResultHaspwdModle gets its
     * exception message stored in result.Message and goes through Error instead of Success.
     */
    public void Complete(httptaskresult result) {
        super.Complete(result);
        ResultHaspwdModle item=null;
        try {
            String content = (String)result.Response;
            final JSONObject jso = new JSONObject(content);

            item = new ResultHaspwdModle(jso);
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
