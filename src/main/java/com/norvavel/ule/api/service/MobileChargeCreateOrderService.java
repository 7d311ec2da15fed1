/*
 * Submits a mobile top-up order and hands the parsed OrderViewModle to a listener. The
 * constructors store the order values. initPostParams turns them into a form body, and setconfig
 * places that body and the cache setting into the Configitem. execute runs an httptask4ule whose
 * Start, Progress, Error and Complete calls come back here on a worker thread. A JSON parse
 * failure in Complete is routed to Error, which retries through getData while _retryAble and
 * _count allow and otherwise calls Failure. Nothing reaches the listener when it is unset or
 * myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.OrderViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 话费充值 提交订单
 *
 */
public class MobileChargeCreateOrderService extends baseservice {

    /**
     * These are posted under names matching the field names; sessionId and prdCategory follow the
     * note below.
     */
    public String mobile;
    public String couponCode;
    public String amount;
    public String userID;
    /**
     * The caller passes the pay session id ("ADR#...") in the prd_category argument and the
     * product category ("MOBILE") in the channel argument, so they are posted under those meanings.
     */
    public String sessionId;
    public String prdCategory;
    /**
     * This stays empty unless the longer constructor is used, in which case the body carries
     * deviceToken= with no value.
     */
    public String deviceToken = "";

    /**
     * When this is null no callbacks are delivered, but the request still runs.
     */
    protected CreateOrderServiceLinstener serviceLinstener;

    public interface CreateOrderServiceLinstener {

        public void Start(final httptaskresult result);

        /**
         * content is non-null, because Success only follows an OrderViewModle that was built
         * without an exception.
         */
        public void Success(final httptaskresult result, OrderViewModle content);

        public void Failure(final httptaskresult result);
    }

    public MobileChargeCreateOrderService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info, String mobile, String coupon_code, String amount, String user_id, String prd_category, String channel) {
        super(ConstData.API_URL_mobileChargeCreateOrder, Server, app, user, device, clm_id, market_id, base_info);
        this.mobile = mobile;
        couponCode = coupon_code;
        this.amount = amount;
        userID = user_id;
        sessionId = prd_category;
        prdCategory = channel;
        // Orders are never cached.
        cache = "0#-1#0";
    }

    public MobileChargeCreateOrderService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info, String mobile, String coupon_code, String amount, String user_id, String prd_category, String channel, String device_token) {
        // This chains to the shorter constructor first, so cache is already set and only
        // deviceToken is added. A null device_token is posted as the text null.
        this(Server, app, user, device, clm_id, market_id, base_info, mobile, coupon_code, amount, user_id, prd_category,
                channel);
        deviceToken = device_token;
    }

    public void setCreateOrderServiceLinstener(CreateOrderServiceLinstener l) {
        serviceLinstener = l;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();

        // For example, mobile m1, coupon_code empty and amount 50 give a body that starts
        // mobile=m1&couponCode=&amount=50&userID=. Values are appended unencoded, and httptask4ule
        // signs this exact string, so field order matters.
        sb.append("mobile=").append(mobile)
                .append("&couponCode=").append(couponCode)
                .append("&amount=").append(amount)
                .append("&userID=").append(userID)
                .append("&sessionId=").append(sessionId)
                .append("&prdCategory=").append(prdCategory)
                .append("&deviceToken=").append(deviceToken)
                .append("&clmID=").append(clmID)
                .append("&marketID=").append(marketID)
                .append("&baseInfo=").append(baseInfo);

        return sb.toString();
    }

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
            // This throws only for a null config, and then the listener receives no callback at
            // all.
            httptask4ule task = new httptask4ule(config);
            task.SetIhttptaskhandler(this);
            task.start();
        } catch (httptaskException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Start(final httptaskresult result) {
        super.Start(result);

        if ((serviceLinstener != null) && !myExpired) {
            serviceLinstener.Start(result);
        }
    }

    @Override
    public void Progress(final httptaskresult result) {
        super.Progress(result);
    }

    @Override
    public void Error(final httptaskresult result) {
        super.Error(result);

        // While retries remain, the worker thread sleeps _delay milliseconds and getData is called
        // again. _count drops by one first, so each failure uses up one attempt.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sleep or getData throws, the same result returns to Error with _count
                // already lowered.
                Error(result);
            }
        } else {
            if ((serviceLinstener != null) && !myExpired) {
                serviceLinstener.Failure(result);
            }
        }
    }

    @Override
    public void Complete(final httptaskresult result) {
        super.Complete(result);

        OrderViewModle item = null;

        try {

            String content = (String) result.Response;

            JSONObject jsn = new JSONObject(content);

            // A body that is not valid JSON, or that OrderViewModle rejects, goes to Error with
            // the exception message, and may be retried.
            item = new OrderViewModle(jsn);

        } catch (Exception e) {
            e.printStackTrace();

            result.Message = e.getMessage();
            Error(result);
            return;
        }

        if ((serviceLinstener != null) && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }

}
