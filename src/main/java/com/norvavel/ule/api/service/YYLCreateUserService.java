/*
 * Creates a user on the YYL create-user endpoint by posting the mobile number, uuid, device id and
 * type, market id, base info and a creation time. It then parses the JSON reply into a
 * YYLUserViewModle for the listener. setconfig builds the form body, and execute starts an
 * httptask4ule with this object as handler, whose callbacks drive Start, Error and Complete.
 * Complete treats a reply it cannot parse like a transport error by sending it through Error, so
 * retries and the Failure callback cover both cases. Listener calls are skipped when no listener
 * is set or myExpired is true.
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
import com.norvavel.ule.common.domain.YYLUserViewModle;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.me.JSONObject;

/**
 * 免费赚钱-创建用户
 */

public class YYLCreateUserService extends baseservice {

    protected CreateUserServiceLinstener serviceLinstener;
    private String _mobile, _uuid, _deviceId, _deviceType;

    /**
     * 免费赚钱-创建用户
     */
    public YYLCreateUserService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
                                String market_id, String base_info, String uuid, String device_id, String device_type, String mobile) {
        super(ConstData.YYL_API_URI_CREATE_USER, Server, app, user, device, clm_id, market_id, base_info);
        this._mobile = mobile;
        this._uuid = uuid;
        this._deviceId = device_id;
        this._deviceType = device_type;
        this.cache = "0#-1#0";
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        // Fields are joined as name=value pairs in this fixed order, and a null field is sent as
        // the text "null". createTime is taken when setconfig runs, not when the service is
        // constructed.
        sb.append("mobile=").append(this._mobile).append("&").append("uuid=").append(this._uuid)
                .append("&").append("deviceId=").append(this._deviceId)
                .append("&").append("deviceType=").append(this._deviceType)
                .append("&").append("marketId=").append(this.marketID)
                .append("&").append("baseInfo=").append(this.baseInfo)
                .append("&").append("createTime=").append(getCurrentTime());
        return sb.toString();
    }

    private String initQueryParams() {
        return "";
    }

    /**
     * A new SimpleDateFormat is made on each call, using the default time zone and minute
     * precision, so two requests within the same minute carry the same createTime.
     */
    private String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * 设置回调
     *
     * @param linstener
     */
    public void setCreateUserServiceLinstener(CreateUserServiceLinstener linstener) {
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
        } catch (httptaskException e) {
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
        // Each failure spends one retry: it sleeps _delay ms on the callback thread and then calls
        // getData again. When _count reaches 0, Failure is reported instead.
        if (this._retryAble && this._count > 0) {
            this._count = this._count - 1;
            try {
                Thread.sleep(this._delay);
                this.getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sleep or getData throws, Failure is reported at once with the original
                // result, and no further retry is tried.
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
        YYLUserViewModle item = null;
        try {
            // The response must be a String holding a JSON object. A ClassCastException or a parse
            // error both end up in the catch block.
            String content = (String) result.Response;
            JSONObject js = new JSONObject(content);
            item = new YYLUserViewModle(js);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception text is copied into Message so a Failure listener can read why parsing
            // failed. The return keeps Success from firing after a failed parse.
            result.Message = e.getMessage();
            this.Error(result);
            return;
        }
        // Success is reached only when both the JSON parse and the YYLUserViewModle constructor
        // have completed.
        if (serviceLinstener != null && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }

    public interface CreateUserServiceLinstener {
        public void Start(httptaskresult result);

        public void Success(httptaskresult result, YYLUserViewModle item);

        public void Failure(httptaskresult result);
    }

}
