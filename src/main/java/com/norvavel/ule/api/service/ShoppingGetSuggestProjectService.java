/*
 * Posts the shared request data to an endpoint chosen by the caller and delivers the parsed
 * AdviceProjectViewModle to a registered listener. Unlike the other services here, the constructor
 * takes the URL as an argument instead of a ConstData constant, and it sets no cache string.
 * setconfig builds the body from the inherited clmID, marketID and baseInfo, and execute starts an
 * httptask4ule whose callbacks return to this object. Parse failures go through Error, which
 * retries or calls Failure. Listener calls check only for null, not myExpired.
 */
package com.norvavel.ule.api.service;

import com.norvavel.ule.api.Configitem;
import com.norvavel.ule.api.httptaskException;
import com.norvavel.ule.api.httptaskresult;
import com.norvavel.ule.api.task.httptask4ule;
import com.norvavel.ule.common.domain.AdviceProjectViewModle;
import com.norvavel.ule.common.domain.AppInfo;
import com.norvavel.ule.common.domain.DeviceInfo;
import com.norvavel.ule.common.domain.UserInfo;

import org.json.me.JSONObject;

public class ShoppingGetSuggestProjectService extends baseservice {

    protected GetSuggestProjectServiceLinstener serviceLinstener;

    public interface GetSuggestProjectServiceLinstener {

        public void Start(final httptaskresult result);

        public void Success(final httptaskresult result, AdviceProjectViewModle content);

        public void Failure(final httptaskresult result);
    }

    public ShoppingGetSuggestProjectService(String Url, String Server, AppInfo app, UserInfo user, DeviceInfo device, String clm_id, String market_id,
            String base_info) {
        // Url is passed straight through, so the same class serves whichever endpoint the caller
        // names.
        super(Url, Server, app, user, device, clm_id, market_id, base_info);
    }

    public void setGetSuggestProjectServiceLinstener(GetSuggestProjectServiceLinstener l) {
        serviceLinstener = l;
    }

    private String initPostParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("clmID=").append(clmID)
                .append("&marketID=").append(marketID)
                .append("&baseInfo=").append(baseInfo);

        return sb.toString();
    }

    private String initQueryParams() {
        // Builds an empty string, so the query part is always "" and all data goes in the body.
        StringBuilder sb = new StringBuilder();

        sb.append("");

        return sb.toString();
    }

    @Override
    protected Configitem setconfig(Configitem config) {
        config.PostParams = initPostParams();
        config.QueryParams = initQueryParams();
        // cache is left at its inherited value because the constructor never assigns it.
        config.cacheParam = cache;

        return config;
    }

    @Override
    protected void execute(Configitem config) {
        super.execute(config);
        try {
            // A task exception is caught below and only printed, with no listener callback.
            httptask4ule task = new httptask4ule(config);
            task.SetIhttptaskhandler(this);
            task.start();
        } catch (httptaskException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Start(final httptaskresult result) {
        super.Start(result);

        // The call is guarded only by the null check, so the listener is notified even when
        // myExpired is true.
        if (serviceLinstener != null) {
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

        // Retries decrement _count each time, so with _count at 1 one reissue is attempted, and a
        // second error calls Failure.
        if (_retryAble && _count > 0) {
            _count--;

            try {
                // Waits _delay milliseconds on the current thread before getData reissues the
                // request.
                Thread.sleep(_delay);

                getData();
            } catch (Exception e) {
                e.printStackTrace();
                // An exception during the wait or reissue re-enters Error with the same result and
                // uses up the next retry.
                Error(result);
            }
        } else {
            if (serviceLinstener != null) {
                serviceLinstener.Failure(result);
            }
        }
    }

    @Override
    public void Complete(final httptaskresult result) {
        super.Complete(result);

        AdviceProjectViewModle item = null;

        try {

            String content = (String) result.Response;

            // Both a failed String cast and invalid JSON end up in the catch below.
            JSONObject jsn = new JSONObject(content);

            item = new AdviceProjectViewModle(jsn);
        } catch (Exception e) {
            e.printStackTrace();

            // The exception message is written into result.Message before the failure is handled,
            // so a final Failure can report it.
            result.Message = e.getMessage();
            Error(result);
            return;
        }

        // Only a successful parse reaches this point, so item is non-null.
        if (serviceLinstener != null) {
            serviceLinstener.Success(result, item);
        }
    }
}
