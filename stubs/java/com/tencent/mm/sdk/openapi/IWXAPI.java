// Stand-in for the WeChat open SDK's API handle (see WXAPIFactory, which keeps what is sent).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
