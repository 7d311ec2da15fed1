/*
 * Asks the server to pay one order by bank card at ConstData.API_URL_payByBankCard and reports the
 * outcome to one registered listener. The caller packs the order and card details into a
 * BankPayOrderInfo, passes it to the constructor and sets a listener. setconfig fills the
 * request's post body, empty query string and cache setting. execute starts an httptask4ule with
 * this object as its handler, so the task's callbacks arrive in Start, Progress, Error and
 * Complete. Complete parses the reply into a ResultViewModle for Success, while parse failures
 * join the Error path, which retries and then reports Failure.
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

public class ShoppingPayBankService extends baseservice {
    
    /**
     * Caller-side callbacks. Each is forwarded only when a listener is set and myExpired is false,
     * and Progress is never forwarded.
     */
    public static interface PayBankServiceLinstener {
        void Start(httptaskresult result);
        void Success(httptaskresult result, ResultViewModle item);
        void Failure(httptaskresult result);
    }
    /**
     * Holds the order and card values for the post body. The constructor copies its arguments one
     * to one with no checks, so null values reach initPostParams as they are.
     */
    public static class BankPayOrderInfo {
        public String userID;
        public String orderId;
        public String amount;
        public String serialNoReq;
        public String cardId;
        public String mobileValidateCode;
        public String certNo;
        public String payPwd;
        
        public BankPayOrderInfo(String user_id, 
                                String order_id, 
                                String amount, 
                                String ser_req, 
                                String card_id, 
                                String mobile_validate_code, 
                                String cert_no, 
                                String pay_pwd) {
            userID = user_id;
            orderId = order_id;
            this.amount = amount;
            serialNoReq = ser_req;
            cardId = card_id;
            mobileValidateCode = mobile_validate_code;
            certNo = cert_no;
            payPwd = pay_pwd;
        }
    }

    /**
     * Stays null until setPayBankServiceLinstener is called, and while it is null every callback
     * is handled by the base class alone.
     */
    protected PayBankServiceLinstener serviceLinstener;
    private BankPayOrderInfo _bankPayOrderInfo;
    
    public ShoppingPayBankService(String Server, 
                                  AppInfo app, 
                                  UserInfo user, 
                                  DeviceInfo device, 
                                  String clm_id, 
                                  String market_id, 
                                  String base_info, 
                                  BankPayOrderInfo bank_pay_order_info) {
        super(ConstData.API_URL_payByBankCard, Server, app, user, device, clm_id, market_id, base_info);
        _bankPayOrderInfo = bank_pay_order_info;
        // setconfig copies this value unchanged into Configitem.cacheParam.
        cache = "0#-1#0";
    }
    
    public void setPayBankServiceLinstener(PayBankServiceLinstener l) {
        serviceLinstener = l;
    }
    
    /**
     * Joins the eight order fields and the base-class clmID, marketID and baseInfo into one
     * key=value body in a fixed order. Values are appended as they are, and a null one becomes the
     * text null. For example, userID u1 and orderId o9 make the body start
     * userID=u1&orderId=o9&amount=.
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("userID=").append(_bankPayOrderInfo.userID)
            .append("&orderId=").append(_bankPayOrderInfo.orderId)
            .append("&amount=").append(_bankPayOrderInfo.amount)
            .append("&serialNoReq=").append(_bankPayOrderInfo.serialNoReq)
            .append("&cardId=").append(_bankPayOrderInfo.cardId)
            .append("&mobileValidateCode=").append(_bankPayOrderInfo.mobileValidateCode)
            .append("&certNo=").append(_bankPayOrderInfo.certNo)
            .append("&payPwd=").append(_bankPayOrderInfo.payPwd)
            .append("&clmID=").append(clmID)
            .append("&marketID=").append(marketID)
            .append("&baseInfo=").append(baseInfo);
        return sb.toString();
    }
    
    /**
     * Always empty, since every parameter travels in the post body.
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

            // A new task is built from the given config on each call. If its constructor throws
            // httptaskException, the trace is printed and no task starts from this call.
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
     * While _retryAble is true and _count is above zero, each pass takes one from _count, blocks
     * the calling thread for _delay milliseconds and calls getData again. If the sleep or getData
     * throws, Error runs again with the same result and spends another retry, so the chain stops
     * once _count hits zero. With _count at 2 and every attempt failing, the first two errors
     * retry and the third reports Failure.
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
     * The reply must be a JSON text string. A failed cast, a JSON parse error or a throw from
     * ResultViewModle puts the exception message into result.Message and sends the result down
     * Error, so it is retried or reported as Failure instead of Success.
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
        
        // Reached only after parsing succeeded, so item is not null here.
        if (null!=serviceLinstener&&!myExpired)
            serviceLinstener.Success(result, item);

    }
}
