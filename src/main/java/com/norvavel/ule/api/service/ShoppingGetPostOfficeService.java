/*
 * Sends a latitude, longitude and range to the server and returns the reply to a listener as a
 * PostOfficeModle. The three values are stored as strings and combined in setconfig with the
 * inherited clmID, marketID and baseInfo into the POST body. execute runs an httptask4ule that
 * reports back to this object. A reply that fails to parse is marked with the exception message
 * and routed to Error, which either retries through getData after _delay or reports Failure.
 * Listener callbacks need a non-null listener and myExpired set to false.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.PostOfficeModle;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

/**
 * 搜索附近的邮局
 */
public class ShoppingGetPostOfficeService extends baseservice {

    private String _lat;
    private String _lon;
    private String _range;
    /**
     * Set through setGetPostOfficeService; while it is null, all outcomes are dropped.
     */
    protected GetPostOfficeService serviceLinstener;

    public interface GetPostOfficeService {

        public void Start(final httptaskresult result);

        public void Success(final httptaskresult result, PostOfficeModle content);

        public void Failure(final httptaskresult result);
    }

    /**
     * @param lat 纬度
     * @param lon 经度
     * @param range 范围
     */
    public ShoppingGetPostOfficeService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id, String base_info,
            String lat,
            String lon, String range) {
        super(ConstData.API_URL_getPostOffice, Server, app, user, device, clm_id, market_id, base_info);
        _lat = lat;
        _lon = lon;
        // Coordinates and range are not parsed or range-checked; they are sent exactly as given.
        _range = range;
        cache = "0#-1#0";
    }

    public void setGetPostOfficeService(GetPostOfficeService l) {
        serviceLinstener = l;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();

        // With lat "31.2", lon "121.5" and range "5", the body begins
        // "lat=31.2&lon=121.5&range=5&clmID=".
        sb.append("lat=").append(_lat).append("&lon=").append(_lon).append("&range=").append(_range)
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
        // cache holds the fixed string assigned in the constructor.
        config.cacheParam = cache;

        return config;
    }

    @Override
    protected void execute(Configitem config) {
        super.execute(config);
        try {
            httptask4ule task = new httptask4ule(config);
            task.SetIhttptaskhandler(this);
            task.start();
        } catch (httptaskException e) {
            // A failure to create or start the task is only printed, and the listener hears
            // nothing.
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

        // For example, with _retryAble true and _count at 1, the first error retries and the
        // second calls Failure.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // Re-entering Error spends another retry, so the chain still ends once _count
                // reaches zero.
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

        PostOfficeModle item = null;

        try {

            // A Response that is not a String fails this cast and is handled like malformed JSON.
            String content = (String) result.Response;

            JSONObject jsn = new JSONObject(content);

            item = new PostOfficeModle(jsn);

        } catch (Exception e) {
            e.printStackTrace();

            result.Message = e.getMessage();
            // Returning here keeps Success from firing with a null item.
            Error(result);
            return;
        }

        if ((serviceLinstener != null) && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }
}
