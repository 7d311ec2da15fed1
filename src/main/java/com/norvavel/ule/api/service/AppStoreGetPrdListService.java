/*
 * Requests the app store's product list for one directory and hands the parsed reply to a
 * listener. setconfig puts the form body and the cache setting into the Configitem. execute starts
 * an httptask4ule with this object as its handler. The task then calls Start, Progress, and then
 * Error or Complete, all on its own thread. Complete turns the JSON body into a ResultViewModle,
 * and a parse failure is sent through Error, which retries while _retryAble and _count allow and
 * otherwise reports failure. The listener is told nothing when it is unset or myExpired is true.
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

/**
 * 应用商店 获取应用列表
 *
 */
public class AppStoreGetPrdListService extends baseservice {

    /**
     * These are copied into the form body as userID, dirId and appKey each time initPostParams
     * runs.
     */
    public String user_id;
    public String dir_id;
    public String app_key;

    /**
     * When this is null no callbacks are delivered, but the request still runs.
     */
    protected GetPrdListServiceLinstener _getPrdListServiceLinstener;

    /**
     * The callbacks arrive on the worker thread that httptask4ule starts, not on the thread that
     * began the request.
     */
    public interface GetPrdListServiceLinstener {

        public void start(final httptaskresult result);

        /**
         * content is never null here, because success is only called after ResultViewModle was
         * built without an exception.
         */
        public void success(final httptaskresult result, ResultViewModle content);

        /**
         * This is called once retries are used up or disabled. result.Message then holds the HTTP
         * status text, the connection error or the JSON parse error.
         */
        public void failure(final httptaskresult result);
    }

    public AppStoreGetPrdListService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info, String user_id, String dir_id, String app_key) {
        // The endpoint path is fixed here. httptask4ule puts Server in front of it to form the
        // URL.
        super(ConstData.API_URL_appStoreGetPrdList, Server, app, user, device, clm_id, market_id, base_info);
        this.user_id = user_id;
        this.dir_id = dir_id;
        this.app_key = app_key;
    }

    public void setGetPrdListServiceLinstener(GetPrdListServiceLinstener l) {
        _getPrdListServiceLinstener = l;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();

        // Values are appended as they are, and a null field becomes the text null. For example,
        // with user_id u1, dir_id 7 and app_key k the body starts
        // userID=u1&dirId=7&appKey=k&clmID=. httptask4ule signs this exact string, so changing the
        // order or the content changes the sign header.
        sb.append("userID=").append(user_id)
                .append("&dirId=").append(dir_id)
                .append("&appKey=").append(app_key)
                .append("&clmID=").append(clmID)
                .append("&marketID=").append(marketID)
                .append("&baseInfo=").append(baseInfo);

        return sb.toString();
    }

    private String initQueryParams() {
        // This is empty, so the request URL is just Server plus the endpoint path.
        return "";
    }

    @Override
    protected Configitem setconfig(Configitem config) {
        config.PostParams = initPostParams();
        config.QueryParams = initQueryParams();
        // This constructor never sets cache, so this copies whatever value the base class holds.
        config.cacheParam = cache;

        return config;
    }

    @Override
    protected void execute(Configitem config) {
        super.execute(config);
        try {
            // Only a null config makes this throw. In that case the trace is printed and the
            // listener never hears of the request.
            httptask4ule task = new httptask4ule(config);
            task.SetIhttptaskhandler(this);
            // This returns at once, and the request and every callback happen on a new thread.
            task.start();
        } catch (httptaskException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Start(final httptaskresult result) {
        super.Start(result);

        if ((_getPrdListServiceLinstener != null) && !myExpired) {
            _getPrdListServiceLinstener.start(result);
        }
    }

    @Override
    public void Progress(final httptaskresult result) {
        super.Progress(result);
    }

    @Override
    public void Error(final httptaskresult result) {
        super.Error(result);

        // Retrying blocks the worker thread for _delay milliseconds and then calls getData. _count
        // is lowered first, so each failure uses up one attempt.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sleep or getData throws, the same result goes back through Error. Because
                // _count was already lowered, each nested call has one attempt fewer.
                Error(result);
            }
        } else {
            if ((_getPrdListServiceLinstener != null) && !myExpired) {
                _getPrdListServiceLinstener.failure(result);
            }
        }
    }

    @Override
    public void Complete(final httptaskresult result) {
        super.Complete(result);

        ResultViewModle item = null;

        try {

            String content = (String) result.Response;

            // A body that is not valid JSON throws here. It is then handled like a network error,
            // including the retry.
            JSONObject jsn = new JSONObject(content);

            item = new ResultViewModle(jsn);

        } catch (Exception e) {
            e.printStackTrace();

            // Message is replaced with the parse error text before Error and the listener see it.
            result.Message = e.getMessage();
            Error(result);
            return;
        }

        if ((_getPrdListServiceLinstener != null) && !myExpired) {
            _getPrdListServiceLinstener.success(result, item);
        }
    }

}
