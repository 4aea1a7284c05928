/*
 * Adds no fields or behavior to ServerException, but as a separate type it can be caught apart
 * from ServerResponseException; each constructor forwards message and cause unchanged.
 */
package com.scoreloop.client.android.core.server;

class ServerRequestException extends ServerException {
	private static final long	serialVersionUID	= -3439230897708955860L;

	public ServerRequestException() {
		super();
	}

	public ServerRequestException(String detailMessage) {
		super(detailMessage);
	}

	public ServerRequestException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerRequestException(Throwable throwable) {
		super(throwable);
	}
}
