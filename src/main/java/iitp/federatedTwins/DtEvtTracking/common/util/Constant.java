/*
 * Gathers the HTTP statuses the service answers with: 200 on success, 201 on creation and 500 on a
 * server error.
 */
package iitp.federatedTwins.DtEvtTracking.common.util;

import org.springframework.http.HttpStatus;

/**
 * 공통 상수.
 */
public class Constant {

	public static final HttpStatus HTTP_OK_STAT = HttpStatus.OK;

	public static final HttpStatus HTTP_CREATE_STAT = HttpStatus.CREATED;

	public static final HttpStatus HTTP_SERVER_ERROR_STAT = HttpStatus.INTERNAL_SERVER_ERROR;
}
