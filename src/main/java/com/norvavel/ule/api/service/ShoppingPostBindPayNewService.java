/*
 * Sends a bind-and-pay request to ConstData.API_URL_postBindPayNew with the user, amount,
 * verification code, serial number, name, sign number, mobile and certificate number, and reports
 * a ResultViewModle to one listener. The constructor stores the values in public fields. setconfig
 * turns them into the post body and execute starts an httptask4ule that calls back into this
 * object. A parsed reply goes to Success. A failed request or unparsable reply goes through Error,
 * which can retry via getData before it falls back to Failure.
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

public class ShoppingPostBindPayNewService extends baseservice {

    
    /**
     * Each callback is forwarded only when a listener is present and myExpired is false. There is
     * no progress callback.
     */
    public static interface PostBindPayNewServiceLinstener {
        void Start(httptaskresult result);
        void Success(httptaskresult result, ResultViewModle item);
        void Failure(httptaskresult result);
    }
    protected PostBindPayNewServiceLinstener serviceLinstener;
    /**
     * The post body is built from these public fields at setconfig time, so values changed after
     * construction but before then are sent.
     */
    public String usrId;
    public String amount;
    public String mobileValidateCode;
    public String serialNoReq;
    public String userName;
    public String signNo;
    public String mobile;
    public String certNo;
    
    public ShoppingPostBindPayNewService(String Server, 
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
                               String user_name,
                               String sign_no,
                               String mobile,
                               String cert_no) {
        super(ConstData.API_URL_postBindPayNew, Server, app, user, device, clm_id, market_id, base_info);
        usrId = user_id;
        this.amount = amount;
        mobileValidateCode = mobile_validate_code;
        serialNoReq = serial_no_req;
        userName = user_name;
        signNo = sign_no;
        this.mobile = mobile;
        // Unlike some sibling services, the constructor leaves cache alone, so setconfig passes on
        // whatever cache value the base class holds.
        certNo = cert_no;
    }
    
    public void setPostBindPayNewServiceLinstener(PostBindPayNewServiceLinstener l) {
        serviceLinstener = l;
    }
    
    /**
     * Note the key is usrId, not userID. The eight fields follow in a fixed order, then clmID,
     * marketID and baseInfo, each appended as is, with null written as null. For example, usrId u1
     * and amount 5 start the body usrId=u1&amount=5&mobileValidateCode=.
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("usrId=").append(usrId)
            .append("&amount=").append(amount)
            .append("&mobileValidateCode=").append(mobileValidateCode)
            .append("&serialNoReq=").append(serialNoReq)
            .append("&userName=").append(userName)
            .append("&signNo=").append(signNo)
            .append("&mobile=").append(mobile)
            .append("&certNo=").append(certNo)
            .append("&clmID=").append(clmID)
            .append("&marketID=").append(marketID)
        .append("&baseInfo=").append(baseInfo);
        return sb.toString();
    }
    
    /**
     * Left empty because all parameters go in the body.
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

            // A new task is created per call. If the constructor throws httptaskException, only
            // the trace is printed and no callback follows from this call.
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
     * Retrying consumes one _count per pass, sleeps _delay milliseconds and calls getData. A throw
     * inside the retry re-enters Error with the same result, so each nested failure uses another
     * count until none are left. With _count at 1, the first error retries and the next one
     * reports Failure.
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
     * The cast, the JSON parse and the ResultViewModle constructor all sit in one try. Any
     * exception stores its message in result.Message and routes to Error, so Success sees only a
     * parsed item.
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
