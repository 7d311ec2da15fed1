// Stand-in for the Tencent QQ open SDK (outside code not served by any registry): the token type handed from Tencent to QzoneShare.
package com.tencent.connect.auth;

public class QQToken {
}
