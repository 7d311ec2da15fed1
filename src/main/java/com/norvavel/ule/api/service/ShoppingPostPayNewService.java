/*
 * Submits a card payment to ConstData.API_URL_postPayNew with the user, amount, verification code,
 * serial number, card id and payment password, and reports a parsed ResultViewModle to one
 * listener. The constructor stores the values in public fields. setconfig builds the post body
 * from them and the base-class clmID, marketID and baseInfo, and execute launches an httptask4ule
 * that calls back into this object. Parse failures in Complete are handled like request errors, so
 * both may retry through getData before Failure is sent.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ResultViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingPostPayNewService extends baseservice {

    
    /**
     * The listener gets Start, Success and Failure only while it is set and myExpired is false.
     */
    public static interface PostPayNewServiceLinstener {
        void Start(httptaskresult result);
        void Success(httptaskresult result, ResultViewModle item);
        void Failure(httptaskresult result);
    }
    protected PostPayNewServiceLinstener serviceLinstener;
    /**
     * Public and read when setconfig runs, so the values present at that moment are what the
     * server receives.
     */
    public String usrId;
    public String amount;
    public String mobileValidateCode;
    public String serialNoReq;
    public String cardId;
    public String payPwd;
    
    public ShoppingPostPayNewService(String Server, 
                               AppInfo app, 
                               UserInfo user, 
                               DeviceInfo device, 
                               String clm_id, 
                               String market_id, 
                               String base_info, 
                               String user_id,
                               String amount,
                               String mobile_validate_code,
                               String serial_no_req,
                               String card_id,
                               String pay_pwd) {
        super(ConstData.API_URL_postPayNew, Server, app, user, device, clm_id, market_id, base_info);
        usrId = user_id;
        this.amount = amount;
        mobileValidateCode = mobile_validate_code;
        serialNoReq = serial_no_req;
        cardId = card_id;
        // The constructor leaves cache unset, so setconfig forwards the base-class value.
        payPwd = pay_pwd;
    }
    
    public void setPostPayNewServiceLinstener(PostPayNewServiceLinstener l) {
        serviceLinstener = l;
    }
    
    /**
     * Orders usrId, amount, mobileValidateCode, serialNoReq, cardId and payPwd, then clmID,
     * marketID and baseInfo, joined by &. Values are not encoded, and null turns into null. For
     * example, u1 with amount 8 starts usrId=u1&amount=8&mobileValidateCode=.
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("usrId=").append(usrId)
            .append("&amount=").append(amount)
            .append("&mobileValidateCode=").append(mobileValidateCode)
            .append("&serialNoReq=").append(serialNoReq)
            .append("&cardId=").append(cardId)
            .append("&payPwd=").append(payPwd)
            .append("&clmID=").append(clmID)
            .append("&marketID=").append(marketID)
        .append("&baseInfo=").append(baseInfo);
        return sb.toString();
    }
    
    /**
     * Returns empty because the body carries every parameter.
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

            // One task per call, built from the supplied config. An httptaskException is printed
            // and nothing is sent from this call.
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
     * Each retry takes one from _count, blocks the calling thread for _delay milliseconds and
     * calls getData. If that throws, Error repeats with the same result and uses another count.
     * Failure is reported once retrying is off or _count is zero, for example on the third failure
     * when _count starts at 2.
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
     * The String cast, the JSON parse and the ResultViewModle constructor share one try. Any
     * failure records its message in result.Message and goes to Error, so Success is called only
     * with a built item.
     */
    public void Complete(httptaskresult result) {
        super.Complete(result);
        ResultViewModle item=null;
        try {
            String content = (String)result.Response;
            final JSONObject js = new JSONObject(content);

            item = new ResultViewModle(js);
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
