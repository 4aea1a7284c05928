/*
 * Adds no fields or behavior to ServerException, but as a separate type it can be caught apart
 * from ServerRequestException; each constructor forwards message and cause unchanged.
 */
package com.scoreloop.client.android.core.server;

class ServerResponseException extends ServerException {
	private static final long	serialVersionUID	= 8700753495479391505L;

	public ServerResponseException() {
		super();
	}

	public ServerResponseException(String detailMessage) {
		super(detailMessage);
	}

	public ServerResponseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerResponseException(Throwable throwable) {
		super(throwable);
	}
}
