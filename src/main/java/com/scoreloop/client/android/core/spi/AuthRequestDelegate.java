package com.scoreloop.client.android.core.spi;

/**
 * Hears how an {@link AuthRequest} ended.
 */
public interface AuthRequestDelegate {

	void authRequestDidSucceed(AuthRequest request);

	/**
	 * Called with the failed request and the cause of the failure.
	 */
	void authRequestDidFail(AuthRequest request, Throwable error);
}
