/*
 * Fetches a user's YYL information by posting the mobile number, uuid, channel id, market id and
 * base info. It parses the JSON reply into a YYLInfoViewModle for the listener. setconfig sets an
 * empty query and the form body, and execute starts an httptask4ule with this object as handler.
 * The task's callbacks arrive at Start, Complete and Error. Complete passes parse failures into
 * Error, so one retry counter and one Failure callback serve both network errors and bad replies.
 * Listener calls are skipped when no listener is set or myExpired is true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.YYLInfoViewModle;

import org.json.me.JSONObject;

/**
 * 免费赚钱-获取用户信息
 */

public class YYLGetUserInfoService extends baseservice {
    protected GetYYLInfoLinstener serviceLinstener;
    /**
     * Both are fixed at construction and reused unchanged by every retry.
     */
    private String _mobile, _uuid;

    /**
     * 构造函数
     *
     * @param Server     站点服务器url
     * @param app        应用信息
     * @param user       用户信息
     * @param device     设备信息
     * @param clm_id     渠道id
     * @param market_id  下载商店id
     * @param base_info  使用app上报信息
     * @param mobile     手机号码
     * @param uuid       uuid
     */
    public YYLGetUserInfoService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
                                 String market_id, String base_info, String mobile, String uuid) {
        super(ConstData.YYL_API_URI_GET_INFO, Server, app, user, device, clm_id, market_id, base_info);
        this._mobile = mobile;
        this._uuid = uuid;
        this.cache = "0#-1#0";
    }

    /**
     * 设置Post参数
     *
     * @return
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        // The body has five name=value pairs joined by &, in the order mobile, uuid, clmID,
        // marketID, baseInfo. A null value appears as "null".
        sb.append("mobile=").append(this._mobile).append("&")
                .append("uuid=").append(this._uuid).append("&")
                .append("clmID=").append(this.clmID).append("&")
                .append("marketID=").append(this.marketID).append("&")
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

    @Override
    protected Configitem setconfig(Configitem config) {
        // The two assignments do not depend on each other, so their order does not matter.
        config.QueryParams = this.initQueryParams();
        config.PostParams = this.initPostParams();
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
            // Catching Exception means any failure to create or start the task is printed and
            // nothing reaches the listener.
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
    public void Complete(httptaskresult result) {
        super.Complete(result);
        YYLInfoViewModle item = null;
        try {
            // The response is expected to be a String holding a JSON object. Anything else throws
            // into the catch block.
            String content = (String) result.Response;
            JSONObject js = new JSONObject(content);
            item = new YYLInfoViewModle(js);

        } catch (Exception e) {
            e.printStackTrace();
            // Message takes the parse error text so the Failure listener can show it. The return
            // prevents Success with a null item.
            result.Message = e.getMessage();
            this.Error(result);
            return;
        }
        // Only reached after a successful parse, so item is never null here.
        if (serviceLinstener != null && !myExpired) {
            serviceLinstener.Success(result,item);
        }
    }

    @Override
    public void Error(httptaskresult result) {
        super.Error(result);
        // Example: with _count at 2, two failures are retried after _delay ms each. On the third
        // failure the count is 0 and Failure is reported.
        if (this._retryAble && this._count > 0) {
            this._count = this._count - 1;
            try {
                Thread.sleep(this._delay);
                this.getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sleep or getData throws, Failure is reported straight away and the
                // remaining retries are not used.
                if (serviceLinstener != null && !myExpired)
                	serviceLinstener.Failure(result);
            }
        } else {
            if (serviceLinstener != null && !myExpired) {
                serviceLinstener.Failure(result);
            }
        }
    }

    /**
     * 设置回调
     *
     * @param linstener
     */
    public void setGetYYLInfoLinstener(GetYYLInfoLinstener linstener) {
        this.serviceLinstener = linstener;
    }

    public interface GetYYLInfoLinstener {
        void Start(httptaskresult result);

        void Success(httptaskresult result, YYLInfoViewModle item);

        void Failure(httptaskresult result);
    }
}
