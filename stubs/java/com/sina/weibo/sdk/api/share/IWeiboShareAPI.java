// Stand-in for the Weibo SDK's share API handle (see WeiboShareSDK, which keeps what is sent).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
}
