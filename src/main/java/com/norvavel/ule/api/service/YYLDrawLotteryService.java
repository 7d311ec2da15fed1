/*
 * Asks the YYL lottery endpoint to draw for a user by posting the user id, mobile number and base
 * info. It then parses the JSON reply into a YYLRewardInfoModle for the listener. setconfig
 * supplies the form body, and execute starts an httptask4ule that calls back into Start, Error and
 * Complete. A reply that cannot be parsed is turned into an Error, so it goes through the same
 * retry count and Failure callback as a failed request. No listener method runs while myExpired is
 * true.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;
import com.norvavel.ule.common.domain.YYLRewardInfoModle;

import org.json.me.JSONObject;

/**
 * 免费赚钱-抽奖接口
 */

public class YYLDrawLotteryService extends baseservice {

    protected DrawLotteryServiceLinstener serviceLinstener;
    /**
     * Both values are captured once at construction, so every retry posts the same user and mobile
     * number.
     */
    private String _userId, _mobile;

    public YYLDrawLotteryService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
                                 String market_id, String base_info, String userId, String mobile) {
        super(ConstData.YYL_API_URI_DRAW_LOTTERY, Server, app, user, device, clm_id, market_id, base_info);
        _userId = userId;
        _mobile = mobile;
        this.cache = "0#-1#0";
    }

    public void setDrawLotteryServiceLinstener(DrawLotteryServiceLinstener linstener) {
        this.serviceLinstener = linstener;
    }

    /**
     * Only these three fields form the body; clmID and marketID are not included here. A null
     * value is sent as the text "null".
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("userId=").append(this._userId).append("&")
                .append("mobile=").append(this._mobile).append("&")
                .append("baseInfo=").append(this.baseInfo);
        return sb.toString();
    }

    private String initQueryParams() {
        return "";
    }

    @Override
    protected Configitem setconfig(Configitem config) {
        config.PostParams = initPostParams();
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
        // Example: with _count at 1, the first failure drops it to 0, sleeps _delay ms and calls
        // getData. A second failure then goes to the else branch and reports Failure.
        if (this._retryAble && this._count > 0) {
            this._count = this._count - 1;
            try {
                Thread.sleep(this._delay);
                this.getData();
            } catch (Exception e) {
                e.printStackTrace();
                // A throw during the sleep or the retry reports Failure directly, without spending
                // the remaining retries.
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
        YYLRewardInfoModle item = null;
        try {
            // A non-String response fails the cast and is handled like malformed JSON.
            String content = (String) result.Response;
            JSONObject js = new JSONObject(content);
            item = new YYLRewardInfoModle(js);
        } catch (Exception e) {
            e.printStackTrace();
            // Message carries the parse error to the Failure listener. The return stops Success
            // from running with a null item.
            result.Message = e.getMessage();
            this.Error(result);
            return;
        }
        if (serviceLinstener != null && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }

    public interface DrawLotteryServiceLinstener {
        public void Start(httptaskresult result);

        public void Success(httptaskresult result, YYLRewardInfoModle item);

        public void Failure(httptaskresult result);
    }
}
