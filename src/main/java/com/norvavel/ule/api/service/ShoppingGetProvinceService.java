/*
 * Sends only the shared request data and parses the reply into a ProvinceListViewModle for a
 * registered listener. setconfig builds the POST body from the inherited clmID, marketID and
 * baseInfo, and execute hands the config to an httptask4ule whose callbacks return to this object.
 * If the reply cannot be parsed, the exception message is carried into Error, which retries while
 * _retryAble and _count allow and otherwise reports Failure. Listener calls are skipped when no
 * listener is set or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.ProvinceListViewModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 获取省级地址列表
 *
 */
public class ShoppingGetProvinceService extends baseservice {

    protected GetProvinceServiceLinstener serviceLinstener;

    public interface GetProvinceServiceLinstener {

        public void Start(final httptaskresult result);

        public void Success(final httptaskresult result, ProvinceListViewModle content);

        public void Failure(final httptaskresult result);
    }

    public ShoppingGetProvinceService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info) {
        super(ConstData.API_URL_getProvince, Server, app, user, device, clm_id, market_id, base_info);
        // This fixed cache string differs from the one the logistics and payment services set;
        // setconfig passes it through unchanged.
        cache = "2#3#1";
    }

    public void setGetProvinceServiceLinstener(GetProvinceServiceLinstener l) {
        serviceLinstener = l;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();

        // For example, clmID "c1", marketID "m2" and baseInfo "b" give
        // "clmID=c1&marketID=m2&baseInfo=b", with no encoding applied.
        sb.append("clmID=").append(clmID)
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
        // cache is the string assigned in the constructor unless something changes it before the
        // request is built.
        config.cacheParam = cache;

        return config;
    }

    @Override
    protected void execute(Configitem config) {
        super.execute(config);
        try {
            httptask4ule task = new httptask4ule(config);
            // Task callbacks arrive at Start, Progress, Error and Complete below.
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

        // Each retry decrements _count before waiting, so the number of reissued requests is
        // bounded by its starting value.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If sleeping or getData throws, control re-enters this method with the same
                // result and spends another retry.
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

        ProvinceListViewModle item = null;

        try {

            String content = (String) result.Response;

            JSONObject js = new JSONObject(content);

            // Any exception here, including one thrown by the model's constructor, sends the
            // result to Error.
            item = new ProvinceListViewModle(js);
        } catch (Exception e) {
            e.printStackTrace();

            result.Message = e.getMessage();
            Error(result);
            return;
        }

        // Reached only after a successful parse.
        if ((serviceLinstener != null) && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }

}
