/*
 * Sends images and emoji to WeChat, Weibo and QQ through their Android SDKs. The constructor
 * registers all three clients, and every share method relies on them; the stored activity is also
 * what the QQ and Weibo sends are issued from. WeChat and Weibo sends scale the bitmap to 130x130,
 * as a thumbnail for WeChat and as the shared image itself for Weibo, while QQ takes a local file
 * path instead of a bitmap.
 */
package com.welrodor.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.tauth.Tencent;

import java.io.File;

public class ShareManager {

    private IWXAPI wxApi;
    private IWeiboShareAPI weiboApi;
    private Tencent tencent;
    private Activity activity;

    public ShareManager(Activity activity) {
        this.activity = activity;
        registerApis(activity);
    }

    public void registerApis(Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        weiboApi.registerApp();

        // Created with the application context so the client does not hold this activity; the
        // activity is passed separately on each share.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
    }

    public void shareEmojiToWeChat(byte[] gif, Bitmap bitmap) {
        WXEmojiObject emojiObject = new WXEmojiObject();
        emojiObject.emojiData = gif;

        WXMediaMessage msg = new WXMediaMessage(emojiObject);
        msg.title = "Renterel";
        // The reassigned bitmap is used only for the thumbnail; the emoji body is the GIF bytes
        // set above, so the caller's bitmap size does not affect what is shared.
        bitmap = Bitmap.createScaledBitmap(bitmap, 130, 130, true);
        msg.thumbData = ImageUtils.toByteArray(bitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Type prefix plus the millisecond clock, such as "emoji" followed by digits, so requests
        // made in different milliseconds get distinct ids.
        req.transaction = transactionId("emoji");
        req.message = msg;
        // WXSceneSession sends to a chat conversation rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    public void shareImageToWeChat(Bitmap bitmap) {
        // The full-size bitmap goes into the image object before the variable is reassigned to the
        // 130x130 copy below, so the shared image keeps its size and only the thumbnail shrinks.
        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        bitmap = Bitmap.createScaledBitmap(bitmap, 130, 130, true);
        msg.thumbData = ImageUtils.toByteArray(bitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transactionId("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    private String transactionId(String type) {
        // A null type yields the bare millisecond digits with no prefix.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void shareImageToQQ(String file) {
        File f = new File(file);
        // A missing file returns silently; the caller gets no error or callback.
        if (!f.exists()) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("imageLocalUrl", f.getAbsolutePath());
        params.putString("appName", "");
        params.putInt("req_type", 5);

        // A null listener means the share outcome is not reported back.
        tencent.shareToQQ(activity, params, null);
    }

    public void shareImageToWeibo(Bitmap bitmap) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        ImageObject imageObject = new ImageObject();
        // Unlike the WeChat paths, the 130x130 copy is the shared image itself, not only a
        // thumbnail.
        bitmap = Bitmap.createScaledBitmap(bitmap, 130, 130, true);
        imageObject.setImageObject(bitmap);
        weiboMessage.mediaObject = imageObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // Plain millisecond time with no type prefix, unlike transactionId.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        weiboApi.sendRequest(activity, request);
    }
}
