// Stand-in for the Tencent QQ open SDK (outside code not served by any registry): the share result callback.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
