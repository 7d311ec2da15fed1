/*
 * Sends a piece of message text, together with the channel id, market id and base info, to the YYL
 * SMS-info endpoint. It parses the JSON answer into a YYLSmsInfoModle. setconfig fills the form
 * body and an empty query, and execute starts an httptask4ule with this object as its handler. The
 * task's Start, Error and Complete callbacks forward to the listener unless myExpired is set.
 * Complete sends parse failures through Error, so they share its retry count and Failure path.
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
import com.norvavel.ule.common.domain.YYLSmsInfoModle;

import org.json.me.JSONObject;

/**
 * 获取短信中的信息
 */

public class YYLGetSmsInfoService extends baseservice {
    protected GetSmsInfoServiceLinstaner serviceLinstener;
    /**
     * Message text captured at construction and posted as the content field on every attempt,
     * retries included.
     */
    private String _content;

    public YYLGetSmsInfoService(String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
                                String market_id, String base_info,
                                String content) {
        super(ConstData.YYL_API_URI_GET_SMS_INFO, Server, app, user, device, clm_id, market_id, base_info);
        this._content = content;
        this.cache = "0#-1#0";
    }

    /**
     * 设置Post参数
     *
     * @return
     */
    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        // The field order is content, clmID, marketID, baseInfo, joined by &. A null value is sent
        // as the text "null".
        sb.append("content=").append(this._content).append("&clmID=").append(this.clmID)
                .append("&marketID=").append(this.marketID)
                .append("&baseInfo=").append(this.baseInfo);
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
            // start is the last step, after the handler is set, so callbacks are routed to this
            // object.
            task.start();
        } catch (httptaskException e) {
            // Only httptaskException is caught here, and it is just printed, so the listener is
            // not told.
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
        // Example: with _count at 3, up to three failures are retried, each after sleeping _delay
        // ms on the callback thread. A fourth failure reports Failure.
        if (this._retryAble && this._count > 0) {
            this._count = this._count - 1;
            try {
                Thread.sleep(this._delay);
                this.getData();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sleep or getData throws, Failure is sent at once, whatever retries
                // remain.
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
        YYLSmsInfoModle item = null;
        try {
            // The response is cast to String and parsed as a JSON object. A cast failure or a
            // parse failure both go to the catch block.
            String content = (String) result.Response;
            JSONObject js = new JSONObject(content);
            item = new YYLSmsInfoModle(js);
        } catch (Exception e) {
            e.printStackTrace();
            // The error text is stored in Message before Error runs. Error may retry, or it passes
            // this result to Failure.
            result.Message = e.getMessage();
            this.Error(result);
            return;
        }
        if (serviceLinstener != null && !myExpired) {
            serviceLinstener.Success(result, item);
        }
    }

    /**
     * The listener in place at each callback is the one used, so set it before the task starts to
     * receive Start.
     */
    public void setGetSmsInfoServiceLinstaner(GetSmsInfoServiceLinstaner linstener) {
        this.serviceLinstener = linstener;
    }

    public interface GetSmsInfoServiceLinstaner {
        public void Start(httptaskresult result);

        public void Success(httptaskresult result, YYLSmsInfoModle item);

        public void Failure(httptaskresult result);
    }

}
