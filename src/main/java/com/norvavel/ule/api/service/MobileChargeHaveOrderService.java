/*
 * Asks whether an order can be placed for a mobile number and hands the parsed RechargeEnable
 * answer to a listener. setconfig fills the Configitem with a form body of the mobile number plus
 * the shared clmID, marketID and baseInfo, and with the cache setting. execute runs an
 * httptask4ule that calls back into this object on a worker thread. Complete parses the JSON and
 * sends failures to Error. Error retries through getData while _retryAble and _count allow, and
 * otherwise calls Failure. The listener is skipped when it is unset or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.RechargeEnable;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 话费充值 查询手机号能否下单
 *
 */
public class MobileChargeHaveOrderService extends baseservice {

    /**
     * This is read each time initPostParams builds the body.
     */
    public String mobile;

    /**
     * When this is null no callbacks are delivered, but the request still runs.
     */
    protected HaveOrderServiceLinstener serviceLinstener;

    public interface HaveOrderServiceLinstener {

        public void Start(final httptaskresult result);

        /**
         * content is non-null, because Success only follows a RechargeEnable that was built
         * without an exception.
         */
        public void Success(final httptaskresult result, RechargeEnable content);

        public void Failure(final httptaskresult result);
    }

    public MobileChargeHaveOrderService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info, String mobile) {
        super(ConstData.API_URL_mobileChargeHaveOrder, Server, app, user, device, clm_id, market_id, base_info);
        this.mobile = mobile;
        // Orders and state checks are not cached.
        cache = "0#-1#0";
    }

    public void setHaveOrderServiceLinstener(HaveOrderServiceLinstener l) {
        serviceLinstener = l;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();

        // For example, mobile m1 gives a body that starts mobile=m1&clmID=. A null mobile is sent
        // as the text null, since values are appended as they are.
        sb.append("mobile=").append(mobile)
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
            // This throws only for a null config, and then nothing reaches the listener.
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

        // A retry lowers _count, sleeps _delay milliseconds on the worker thread, then calls
        // getData.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sleep or getData throws, Error runs again on the same result, with one
                // attempt fewer left.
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

        RechargeEnable item = null;

        try {

            String content = (String) result.Response;

            JSONObject jsn = new JSONObject(content);

            // A body that is not valid JSON, or that RechargeEnable cannot build from, turns into
            // an Error with the exception message.
            item = new RechargeEnable(jsn);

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
