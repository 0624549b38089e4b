// Stand-in for the Weibo SDK's exception type (see SsoHandler).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
