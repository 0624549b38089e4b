package com.renterel.app.data.source.remote.model;

/**
 * The status that Weibo's upload.json created; the app reads none of its fields.
 */
public class WeiBoResponse {
}
