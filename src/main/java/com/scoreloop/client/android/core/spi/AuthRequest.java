package com.scoreloop.client.android.core.spi;

/**
 * A request to a social provider's sign-in service; its delegate hears how it ended.
 */
public abstract class AuthRequest {

	/**
	 * Set once by the subclass's constructor and never replaced, so every outcome goes to the same
	 * delegate.
	 */
	private final AuthRequestDelegate delegate;

	protected AuthRequest(AuthRequestDelegate delegate) {
		this.delegate = delegate;
	}

	protected AuthRequestDelegate getDelegate() {
		return delegate;
	}
}
