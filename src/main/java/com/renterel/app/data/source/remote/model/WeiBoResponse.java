package com.renterel.app.data.source.remote.model;

/**
 * The status that Weibo's upload.json created.
 */
public class WeiBoResponse {
    public String idstr;
    public String text;
}
