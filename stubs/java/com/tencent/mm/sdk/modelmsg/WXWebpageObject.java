// Stand-in for the WeChat SDK (outside code not served by any registry): a web page to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
