/*
 * Records an SMS invitation or friend gift by posting the user id, sender and receiver mobile
 * numbers and base info to the YYL store-invite endpoint. It parses the JSON reply into a
 * YYLStoreInviteModle. setconfig supplies the body, and execute starts an httptask4ule whose
 * callbacks drive Start, Error and Complete. A reply that cannot be parsed is sent to Error, which
 * retries while _retryAble is set and _count is above zero, then reports Failure. No listener
 * method runs once myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.YYLStoreInviteModle;

import org.json.me.JSONObject;

/**
 * 免费赚钱-短信邀请和好友赠送
 */

public class YYLStoreInviteService extends baseservice {
    protected StoreInviteServiceLinstener serviceLinstener;
    /**
     * The sender and receiver numbers plus the user id, all fixed for the life of this service
     * object.
     */
    private String _fromMobile, _toMobile, _userId;

    /**
     * 构造函数
     */
    public YYLStoreInviteService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
                                 String market_id, String base_info, String from_mobile, String to_mobile, String user_id) {
        super(ConstData.YYL_API_URI_STORE_INVITE, Server, app, user, device, clm_id, market_id, base_info);
        this._fromMobile = from_mobile;
        this._toMobile = to_mobile;
        this._userId = user_id;
        this.cache = "0#-1#0";
    }

    /**
     * 设置Post参数
     *
     * @return
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        // The body field order is userId, fromMobile, toMobile, baseInfo. A null value is sent as
        // the literal "null".
        sb.append("userId=").append(this._userId).append("&")
                .append("fromMobile=").append(this._fromMobile).append("&")
                .append("toMobile=").append(this._toMobile).append("&")
                .append("baseInfo=").append(this.baseInfo);

        return sb.toString();
    }

    /**
     * 设置查询参数
     *
     * @return
     */
    private String initQueryParams() {
        return "";
    }

    /**
     * 设置监听回调
     *
     * @param linstener
     */
    public void setStoreInviteServiceLinstener(StoreInviteServiceLinstener linstener) {
        // Optional. Each callback checks it for null and for myExpired before calling it.
        this.serviceLinstener = linstener;
    }

    @Override
    protected Configitem setconfig(Configitem config) {
        config.PostParams = this.initPostParams();
        config.QueryParams = this.initQueryParams();
        config.cacheParam = this.cache;
        return config;
    }

    @Override
    protected void execute(Configitem config) {
        super.execute(config);
        try {
            httptask4ule task = new httptask4ule(config);
            task.SetIhttptaskhandler(this);
            task.start();
        } catch (Exception e) {
            // Any exception while creating or starting the task is only printed, so the listener
            // gets neither Start nor Failure.
            e.printStackTrace();
        }
    }

    @Override
    public void Start(httptaskresult result) {
        super.Start(result);
        if (serviceLinstener != null && !myExpired) {
            serviceLinstener.Start(result);
        }
    }

    @Override
    public void Progress(httptaskresult result) {
        super.Progress(result);
    }

    @Override
    public void Error(httptaskresult result) {
        super.Error(result);
        // Example: with _count at 1, one failure is retried after sleeping _delay ms on the
        // callback thread. The next failure reports Failure.
        if (this._retryAble && this._count > 0) {
            this._count = this._count - 1;
            try {
                Thread.sleep(this._delay);
                this.getData();
            } catch (Exception e) {
                e.printStackTrace();
                // A throw from the sleep or from getData reports Failure immediately with the
                // original result.
                if (serviceLinstener != null && !myExpired)
                	serviceLinstener.Failure(result);
            }
        } else {
            if (serviceLinstener != null && !myExpired) {
                serviceLinstener.Failure(result);
            }
        }
    }

    @Override
    public void Complete(httptaskresult result) {
        super.Complete(result);
        YYLStoreInviteModle item = null;
        try {
            // The cast to String and the JSON parse can both throw, and either case is handled by
            // the catch block.
            String content = (String) result.Response;
            JSONObject js = new JSONObject(content);
            item = new YYLStoreInviteModle(js);

        } catch (Exception e) {
            e.printStackTrace();
            // Message receives the exception text before Error decides between a retry and
            // Failure. The return keeps Success from firing.
            result.Message = e.getMessage();
            this.Error(result);
            return;
        }
        // Reached only when the YYLStoreInviteModle was built without an exception.
        if (serviceLinstener != null && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }

    public interface StoreInviteServiceLinstener {
        void Start(httptaskresult result);

        void Success(httptaskresult result, YYLStoreInviteModle item);

        void Failure(httptaskresult result);
    }
}
