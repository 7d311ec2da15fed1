// Stand-in for the Tencent QQ open SDK (outside code not served by any registry): takes a QZone share request and returns; no QQ client is reached and no callback follows.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class QzoneShare {

    public QzoneShare(Context context, QQToken token) {
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
    }
}
