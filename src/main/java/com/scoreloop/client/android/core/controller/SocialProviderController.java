package com.scoreloop.client.android.core.controller;

import android.app.Activity;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the session user to a social provider: a subclass signs the user in, keeps the credentials on the user and
 * calls update(SUBMIT), which sends them to the service.
 */
public abstract class SocialProviderController {

	protected enum UpdateMode {
		SUBMIT
	}

	private final Session session;
	private final SocialProviderControllerObserver observer;
	private SocialProvider socialProvider;
	private Activity activity;

	protected SocialProviderController(Session session, SocialProviderControllerObserver observer) {
		this.session = session;
		this.observer = observer;
	}

	/**
	 * The provider's controller for the session.
	 */
	public static SocialProviderController getSocialProviderController(Session session,
			SocialProviderControllerObserver observer, SocialProvider provider) {
		final SocialProviderController controller;
		try {
			// getConstructor finds only public constructors, so a subclass needs a public
			// (Session, SocialProviderControllerObserver) constructor. A constructor that throws
			// ends here as an IllegalStateException.
			controller = (SocialProviderController) provider.getControllerClass()
					.getConstructor(Session.class, SocialProviderControllerObserver.class).newInstance(session, observer);
		}
		catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The provider is set after construction, so getSocialProvider() returns null inside the
		// subclass constructor.
		controller.socialProvider = provider;
		return controller;
	}

	/**
	 * Signs the user in from the activity.
	 */
	public void connect(Activity activity) {
		// The activity is stored before startAuthentication, so the subclass can read it from
		// getActivity().
		this.activity = activity;
		startAuthentication();
	}

	protected abstract void startAuthentication();

	protected Activity getActivity() {
		return activity;
	}

	protected SocialProvider getSocialProvider() {
		return socialProvider;
	}

	protected Session getSession() {
		return session;
	}

	protected User getUser() {
		return session.getUser();
	}

	protected SocialProviderControllerObserver getObserver() {
		return observer;
	}

	/**
	 * Sends the user, credentials included, to the service and takes over the service's copy; the observer hears of
	 * success or failure.
	 */
	protected void update(UpdateMode mode) {
		// A new controller is made for each call, so an earlier update is never cancelled by this
		// one.
		final RequestController requestController = new RequestController(session, new RequestControllerObserver() {

			@Override
			public void requestControllerDidReceiveResponse(RequestController requestController) {
				// Success is reported only after the service's copy has been read into the session
				// user.
				observer.socialProviderControllerDidSucceed(SocialProviderController.this);
			}

			@Override
			public void requestControllerDidFail(RequestController requestController, Exception exception) {
				observer.socialProviderControllerDidFail(SocialProviderController.this, exception);
			}
		}, false) {

			@Override
			boolean handleResponse(Request request, Response response) throws Exception {
				// The session user is overwritten with the service's copy, and credentials sent
				// back replace the local ones.
				getUser().fromJson(response.getJsonObject().getJSONObject("user"));
				return true;
			}
		};
		final JSONObject parameters = new JSONObject();
		try {
			parameters.put("user", getUser().toJson());
		}
		catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		// The user goes out by PUT with every provider's credentials it holds.
		requestController.submitRequest(requestController.createRequest(
				String.format("/service/users/%s", getUser().getIdentifier()), RequestMethod.PUT, parameters));
	}
}
