/*
 * Posts a directory id, together with the channel fields inherited from baseservice, to
 * ConstData.API_URL_appStore. setconfig fills the body and the cache string. execute starts an
 * httptask4ule with this object as its handler. There are no callback overrides here, so the
 * task's events go to baseservice's own handlers.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.ConstData;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

/**
 * 应用商店 按目录请求
 *
 */
public class AppStore extends baseservice {

    public String directoryId;

    public AppStore(String Server, String directoryid, AppInfo app, UserInfo user, DeviceInfo device, String clm_id,
            String market_id, String base_info) {
        super(ConstData.API_URL_appStore, Server, app, user, device, clm_id, market_id, base_info);
        directoryId = directoryid;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();

        // Values are appended unencoded, and a null field becomes the text "null". For example,
        // directoryId=12&clmID=...
        sb.append("directoryId=").append(directoryId)
                .append("&clmID=").append(clmID)
                .append("&marketID=").append(marketID)
                .append("&baseInfo=").append(baseInfo);

        return sb.toString();
    }

    @Override
    protected Configitem setconfig(Configitem config) {
        config.PostParams = initPostParams();
        // An empty string means nothing is appended after the URL.
        config.QueryParams = "";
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
            // The task is not started, and the failure is only printed.
            e.printStackTrace();
        }
    }

}
