package com.scoreloop.client.android.core.spi;

import android.app.Activity;

/**
 * Shows a social provider's sign-in to the user; its observer hears the user's answer.
 */
public abstract class AuthViewController {

	/**
	 * Hears the user's answer: approved (requestAccessToken), cancelled, invalid credentials, or a failure.
	 */
	public interface Observer {

		void authViewControllerDidFail(Throwable error);

		void authViewControllerDidReceiveInvalidCredentials();

		void authViewControllerDidCancel();

		/**
		 * Called when the user approves the sign-in; the other three methods cover every answer
		 * that is not an approval.
		 */
		void requestAccessToken();
	}

	private final Observer observer;

	protected AuthViewController(Observer observer) {
		this.observer = observer;
	}

	protected Observer getObserver() {
		return observer;
	}

	/**
	 * Subclasses present the sign-in over the given activity and report the user's answer to
	 * getObserver().
	 */
	public abstract void show(Activity activity);
}
