/*
 * LogStatus and MatteResponse extend this, so both carry the result code.
 */
package com.renterel.app.data.source.remote.model;

/**
 * The answer of the server's form routes: code 0 is success.
 */
public class BaseResponse {
    public int code;
}
