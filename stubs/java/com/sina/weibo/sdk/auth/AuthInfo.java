// Stand-in for the Weibo SDK's app registration details for sign-in (SsoHandler's stand-in needs
// none of them).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
