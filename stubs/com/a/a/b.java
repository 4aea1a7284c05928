// Stand-in for the social sign-in SDK the Facebook controller calls (obfuscated names kept): signs the user in at once
// and hands out an access token it makes; no network.
package com.a.a;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * The sign-in client of one application.
 */
public class b {

	/**
	 * Hears how a sign-in ended: a() cancelled, a(Bundle) signed in, a(com.a.a.a) dialog error, a(c) service error.
	 */
	public interface a {

		void a();

		void a(Bundle values);

		void a(com.a.a.a error);

		void a(c failure);
	}

	private String accessToken;

	public b(String applicationId) {
	}

	/**
	 * Signs the user in with the permissions and tells the listener on the main looper.
	 */
	public void a(Activity activity, String[] permissions, int activityCode, final a listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				accessToken = UUID.randomUUID().toString();
				listener.a(new Bundle());
			}
		});
	}

	/**
	 * The access token of the last sign-in, or null.
	 */
	public String b() {
		return accessToken;
	}
}
