// Stand-in for the WeChat open SDK's send-message request (see WXAPIFactory).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        /** Scene: a chat session. */
        public static final int WXSceneSession = 0;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
