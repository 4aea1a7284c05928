/*
 * Checked exception base for server failures; its constructors only pass message and cause to
 * Exception, and ServerRequestException and ServerResponseException extend it.
 */
package com.scoreloop.client.android.core.server;

class ServerException extends Exception {

	private static final long	serialVersionUID	= -2669708330654835714L;

	public ServerException() {
		super();
	}

	public ServerException(String detailMessage) {
		super(detailMessage);
	}

	public ServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ServerException(Throwable throwable) {
		super(throwable);
	}
}
