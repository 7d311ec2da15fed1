/*
 * Requests logistics data for a single package and hands the parsed result to a registered
 * listener. The constructor stores the user and package IDs. setconfig turns them, together with
 * the inherited clmID, marketID and baseInfo, into a form-style POST body, and execute starts an
 * httptask4ule that reports back through Start, Error and Complete. Complete parses the reply into
 * a LogisticsViewModle, and a reply that cannot be parsed goes through Error, which retries while
 * the inherited retry budget lasts and otherwise calls Failure. No listener callback is made while
 * the listener is null or the inherited myExpired flag is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.LogisticsViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetLogisticsService extends baseservice {

    private String _userID;
    private String _packageNum;
    /**
     * Receives Start, Success and Failure; while it is null, every outcome is silently dropped.
     */
    protected GetLogisticsServiceLinstener serviceLinstner;

    public interface GetLogisticsServiceLinstener {

        public void Start(final httptaskresult result);

        public void Success(final httptaskresult result, LogisticsViewModle content);

        public void Failure(final httptaskresult result);
    }

    /**
     * @param user_id 客户ID
     * @param package_num 包裹号
     */
    public ShoppingGetLogisticsService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info,
            String user_id, String package_num) {
        super(ConstData.API_URL_getLogisticsByPkg, Server, app, user, device, clm_id, market_id, base_info);
        this._userID = user_id;
        this._packageNum = package_num;
        // Fixed cache string that setconfig copies into config.cacheParam.
        cache = "0#-1#0";
    }

    public void setGetLogisticsServiceLinstener(GetLogisticsServiceLinstener l) {
        serviceLinstner = l;
    }

    private String initPostParams() {

        StringBuilder sb = new StringBuilder();

        // Values are appended without encoding: user_id "u1" and package_num "p9" give a body
        // starting "userID=u1&packageNum=p9&clmID=", and a null field appears as the text "null".
        sb.append("userID=").append(_userID)
                .append("&packageNum=").append(_packageNum)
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
            httptask4ule task = new httptask4ule(config);
            // Registers this service so the task's callbacks arrive at the overrides below.
            task.SetIhttptaskhandler(this);
            task.start();
        } catch (httptaskException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Start(final httptaskresult result) {
        super.Start(result);

        if ((serviceLinstner != null) && !myExpired) {
            serviceLinstner.Start(result);
        }
    }

    @Override
    public void Progress(final httptaskresult result) {
        super.Progress(result);
    }

    @Override
    public void Error(final httptaskresult result) {
        super.Error(result);

        // Each pass spends one retry: with _count at 2 and every attempt failing, the first two
        // errors call getData again and the third reaches Failure.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If sleeping or reissuing throws, the same result re-enters Error, which either
                // spends another retry or ends in Failure.
                Error(result);
            }
        } else {
            if ((serviceLinstner != null) && !myExpired) {
                serviceLinstner.Failure(result);
            }
        }
    }

    @Override
    public void Complete(final httptaskresult result) {
        super.Complete(result);

        LogisticsViewModle item = null;
        try {

            // A Response that is not a String throws ClassCastException here and is handled like
            // malformed JSON.
            String content = (String) result.Response;

            JSONObject js = new JSONObject(content);

            item = new LogisticsViewModle(js);
        } catch (Exception e) {
            e.printStackTrace();

            // result.Message is left as the task set it, so a final Failure carries the task's
            // message rather than the parse exception.
            Error(result);
            return;
        }

        if ((serviceLinstner != null) && !myExpired) {
            serviceLinstner.Success(result, item);
        }
    }
}
