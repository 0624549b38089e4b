// Stand-in for the Weibo SDK's share message.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    /**
     * This field is typed ImageObject here. In the Weibo SDK it is a BaseMediaObject, alongside
     * separate textObject and imageObject fields.
     */
    public ImageObject mediaObject;
}
