/*
 * Adds the cut-out image string to the inherited code; no decoding happens here.
 */
package com.renterel.app.data.source.remote.model;

/**
 * The answer of the matte route: the cut-out, a Base64 PNG of the sent image whose alpha keeps
 * the subject.
 */
public class MatteResponse extends BaseResponse {
    public String rgbaImageData;
}
