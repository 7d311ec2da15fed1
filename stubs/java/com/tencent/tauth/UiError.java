// Stand-in for the Tencent QQ open SDK (outside code not served by any registry): the error passed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
    public String errorMessage;
}
