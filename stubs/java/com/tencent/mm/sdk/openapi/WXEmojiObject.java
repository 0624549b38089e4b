// Stand-in for the WeChat open SDK's emoji (GIF) object.
package com.tencent.mm.sdk.openapi;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {

    public byte[] emojiData;
}
