package com.renterel.app.data.source.remote.model;

/**
 * The answer to a usage report.
 */
public class LogStatus extends BaseResponse {
}
