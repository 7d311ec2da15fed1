/*
 * Asks the server for a payment link for one order and delivers it to a registered listener as a
 * PaymentLinkViewModle. The user ID, mobile number, order ID and pay amount from the constructor
 * are combined in setconfig with the inherited clmID, marketID and baseInfo into a POST body.
 * execute then starts an httptask4ule that calls back Start, Error and Complete on this object.
 * Complete parses the JSON reply; a bad reply has the exception message written into
 * result.Message and is passed to Error, which retries up to the inherited _count, pausing _delay
 * before each retry, and then calls Failure. No listener call is made while the listener is null
 * or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.PaymentLinkViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetPayUrlService extends baseservice {

    private String _userID;
    private String _userMobile;
    private String _orderId;
    /**
     * Kept as a string and sent exactly as given; no numeric check or formatting is applied.
     */
    private String _payAmount;

    protected GetPayUrlServiceLinstener serviceLinstener;

    public interface GetPayUrlServiceLinstener {

        public void Start(final httptaskresult result);

        public void Success(final httptaskresult result, PaymentLinkViewModle content);

        public void Failure(final httptaskresult result);
    }

    /**
     * @param user_id 客户ID
     * @param order_id 订单号
     */

    public ShoppingGetPayUrlService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info,
            String user_id,
            String user_mobile, String order_id, String pay_amount) {
        super(ConstData.API_URL_getPayUrl, Server, app, user, device, clm_id, market_id, base_info);
        this._userID = user_id;
        this._userMobile = user_mobile;
        this._orderId = order_id;
        this._payAmount = pay_amount;
        // The same fixed cache string as the logistics service; setconfig passes it on as
        // cacheParam.
        cache = "0#-1#0";
    }

    public void setGetPayUrlServiceLinstener(GetPayUrlServiceLinstener l) {
        serviceLinstener = l;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();

        // Field order is fixed: userID, userMobile, orderId and payAmount, then the shared clmID,
        // marketID and baseInfo, joined by & with no encoding.
        sb.append("userID=").append(_userID)
                .append("&userMobile=").append(_userMobile)
                .append("&orderId=").append(_orderId)
                .append("&payAmount=").append(_payAmount)
                .append("&clmID=").append(clmID)
                .append("&marketID=").append(marketID)
                .append("&baseInfo=").append(baseInfo);

        return sb.toString();
    }

    private String initQueryParams() {
        // Empty, so every parameter travels in the POST body.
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
        // The inherited step runs first, before the HTTP task is created.
        super.execute(config);
        try {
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

        // A retry happens only while _retryAble is set and _count is still positive, so _count
        // never drops below zero here.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                // Blocks whichever thread delivered the error for _delay milliseconds before the
                // request is reissued.
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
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

        PaymentLinkViewModle item = null;
        try {

            String content = (String) result.Response;

            JSONObject js = new JSONObject(content);

            item = new PaymentLinkViewModle(js);
        } catch (Exception e) {
            e.printStackTrace();

            // The exception message replaces the existing message, so a final Failure shows why
            // parsing failed; getMessage can return null.
            result.Message = e.getMessage();
            Error(result);
            return;
        }

        // Reached only when parsing succeeded, so item is non-null here.
        if ((serviceLinstener != null) && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }
}
