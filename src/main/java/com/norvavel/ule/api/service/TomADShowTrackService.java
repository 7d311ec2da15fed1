/*
 * Reports an ad impression by sending a GET tracking request that carries the PID and ADID given
 * at construction, and passes the request's progress to an optional listener. setconfig fills the
 * request config with an empty body and a query string built from fixed values, the current Unix
 * seconds and the two ids. execute hands that config to an httptask4ule with this object as its
 * handler and starts it. The task then calls Start, Error and Complete, which reach the listener
 * only while myExpired is false. Error uses up the inherited retry count before it reports
 * Failure.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

/**
 * show广告跟踪类
 */
public class TomADShowTrackService extends baseservice {
    /**
     * Optional. Every callback checks it for null, so if it is never set the notifications are
     * simply dropped.
     */
    protected ShowTrackServiceLinstener serviceLinstener;
    private String _pid;
    private String _adId;

    public TomADShowTrackService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
                                 String market_id, String base_info, String PID, String ADID) {
        super(ConstData.Tom_AD_API_TRACK, Server, app, user, device, clm_id, market_id, base_info);
        _pid = PID;
        _adId = ADID;
        // This cache string is copied unchanged into config.cacheParam by setconfig.
        this.cache = "0#-1#0";
    }

    public void setShowTrackServiceLinstener(ShowTrackServiceLinstener l) {
        this.serviceLinstener = l;
    }

    /**
     * 设置Post参数
     *
     * @return
     */
    private String initPostParams() {
        return "";
    }

    /**
     * 设置查询参数
     *
     * @return
     */
    private String initQueryParams() {
        StringBuilder sb = new StringBuilder();
        // ct and the two time slots inside c each call currentTimeMillis separately, so they can
        // differ by one second if the clock ticks while the string is built. ext joins the ids as
        // srcs:<pid>_<adId>_0_1, and a null id appears as the text "null".
        sb.append("?")
                .append("id=").append("-.-AD-.-")
                .append("&v=").append("0008")
                .append("&url=").append("http://www.shop.example")
                .append("&z=").append("8")
                .append("&rf=").append("http://null.html")
                .append("&sc=").append("-8!-8!1024!768!24!1024!728")
                .append("&ct=").append(System.currentTimeMillis() / 1000L)
                .append("&c=").append("yD2yRrmu5!7!1!" + System.currentTimeMillis() / 1000L
                        + "!114!250!7!1!3!null!!" + System.currentTimeMillis() / 1000L + "!!!")
                .append("&ext=").append("srcs:" + _pid + "_" + _adId + "_0_1" + "!page_id:!kw:!")
                .append("&group_id=").append("mind_works");
        return sb.toString();
    }

    @Override
    protected Configitem setconfig(Configitem config) {
        config.PostParams = initPostParams();
        config.QueryParams = initQueryParams();
        // GET is set explicitly, so all data travels in the query string and the empty body from
        // initPostParams carries nothing.
        config.Method = "GET";
        config.cacheParam = this.cache;
        return config;
    }

    @Override
    protected void execute(Configitem config) {
        // The base class's execute runs before the task is created.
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
    public void Start(httptaskresult result) {
        super.Start(result);
        if (serviceLinstener != null && !myExpired) serviceLinstener.Start(result);
    }

    @Override
    public void Progress(httptaskresult result) {

        super.Progress(result);
    }

    @Override
    public void Error(httptaskresult result) {
        super.Error(result);
        // Example: with _count at 2, the first two failures each decrement the count, sleep _delay
        // ms on the thread that delivered the error, and call getData again. The third failure
        // finds _count at 0 and reports Failure.
        if (this._retryAble && this._count > 0) {
            this._count = this._count - 1;
            try {
                Thread.sleep(this._delay);
                this.getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sleep or getData throws, Error runs again with the same result. That call
                // spends another retry or, once the count reaches 0, reports Failure.
                this.Error(result);
            }
        } else {
            if (serviceLinstener != null && !myExpired) serviceLinstener.Failure(result);
        }
    }

    @Override
    public void Complete(httptaskresult result) {

        super.Complete(result);
        if (serviceLinstener != null && !myExpired) serviceLinstener.Success(result);
    }


    public interface ShowTrackServiceLinstener {
        void Start(httptaskresult result);

        void Success(httptaskresult result);

        void Failure(httptaskresult result);
    }
}
