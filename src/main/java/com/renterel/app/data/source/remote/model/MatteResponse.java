package com.renterel.app.data.source.remote.model;

/**
 * The answer of the matte route: the cut-out image, Base64 encoded like the request's.
 */
public class MatteResponse extends BaseResponse {
    public String rgbaImageName;
    public String rgbaImageData;
}
