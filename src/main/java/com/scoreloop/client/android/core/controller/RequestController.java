package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;
import com.scoreloop.client.android.core.server.Server;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Base of the controllers that send requests to the service for a {@link Session} and tell a
 * {@link RequestControllerObserver} how each one ended. One request is pending at a time.
 */
public abstract class RequestController {

	/**
	 * A successful response to a GET request, kept under the request's hash.
	 */
	private static final class KeptResponse {
		/**
		 * The age of a kept response is counted from this moment, in milliseconds.
		 */
		final long time = System.currentTimeMillis();
		final Response response;

		KeptResponse(Response response) {
			this.response = response;
		}
	}

	/**
	 * Kept responses per service, so two services never answer for each other.
	 */
	private static final Map<Server, Map<String, KeptResponse>> keptResponses = new WeakHashMap<Server, Map<String, KeptResponse>>();

	private final Session session;
	private final RequestControllerObserver observer;
	private Request pendingRequest;

	private final RequestCompletionCallback requestCompletionCallback = new RequestCompletionCallback() {

		@Override
		public void onRequestCompleted(Request request) {
			final Response response = request.getResponse();
			// Failures carried in the response go to the observer before handleResponse runs, so
			// handleResponse only sees responses without one.
			final RequestControllerException failure = RequestControllerException.fromResponse(response);
			if (failure != null) {
				observer.requestControllerDidFail(RequestController.this, failure);
				return;
			}
			final boolean handled;
			try {
				handled = handleResponse(request, response);
			}
			catch (final Exception e) {
				// An exception from handleResponse is reported as the failure, and the response is
				// not kept.
				observer.requestControllerDidFail(RequestController.this, e);
				return;
			}
			// When handleResponse returns false, the observer hears nothing and nothing is kept.
			if (handled) {
				// Keeping the response before notifying means an identical request sent from the
				// observer's callback can already be answered from it.
				keep(request);
				observer.requestControllerDidReceiveResponse(RequestController.this);
			}
		}

		@Override
		public void onRequestFailed(Request request) {
			observer.requestControllerDidFail(RequestController.this, request.getException());
		}
	};

	/**
	 * A null session stands for the current session. The flag has no effect.
	 */
	RequestController(Session session, RequestControllerObserver observer, boolean flag) {
		// The current session is read once here, so a later setCurrentSession does not move this
		// controller.
		this.session = session != null ? session : Session.getCurrentSession();
		this.observer = observer;
	}

	/**
	 * Handles a successful response; true when the observer is to hear of it. An exception reaches the observer as the
	 * failure.
	 */
	abstract boolean handleResponse(Request request, Response response) throws Exception;

	Session getSession() {
		return session;
	}

	User getSessionUser() {
		return session.getUser();
	}

	public Game getGame() {
		return session.getGame();
	}

	RequestCompletionCallback getRequestCompletionCallback() {
		return requestCompletionCallback;
	}

	/**
	 * Cancels the request still pending, if any; the observer hears of it as a {@link RequestCancelledException}.
	 */
	void prepareRequest() {
		// A finished request is left alone; only an unfinished one is cancelled and reported.
		if (pendingRequest != null && !pendingRequest.isFinished()) {
			pendingRequest.cancel();
			// The observer hears of the cancellation synchronously, before the new request is
			// submitted.
			observer.requestControllerDidFail(this, new RequestCancelledException());
		}
		pendingRequest = null;
	}

	/**
	 * Sends the request to the session's service, or answers it at once from a kept response younger than its time to
	 * live.
	 */
	void submitRequest(Request request) {
		pendingRequest = request;
		// Only a positive time to live consults kept responses; zero or less always goes to the
		// server.
		final KeptResponse kept = request.getTimeToLive() > 0 ? keptResponses().get(request.getHash()) : null;
		// With a time to live of 5000, a response kept 3000 ms ago is reused; one kept 5000 ms ago
		// is not.
		if (kept != null && System.currentTimeMillis() - kept.time < request.getTimeToLive()) {
			// The request runs its own execute and complete steps with the kept response. The
			// observer is then called before submitRequest returns.
			request.execute();
			request.complete(kept.response);
			requestCompletionCallback.onRequestCompleted(request);
			return;
		}
		request.enqueue();
		session.getServer().addRequest(request);
	}

	/**
	 * A request with its url, method and parameters fixed now, completing through this controller.
	 */
	Request createRequest(final String url, final RequestMethod method, final JSONObject parameters) {
		// The url, method and parameters object captured here are returned as they are on every
		// call.
		return new Request(requestCompletionCallback) {

			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public RequestMethod getMethod() {
				return method;
			}

			@Override
			public JSONObject getParameters() {
				return parameters;
			}
		};
	}

	private void keep(Request request) {
		// A null hash marks a request that is never kept; the get below then finds nothing,
		// because nothing is ever put under null.
		final String hash = request.getTimeToLive() > 0 ? request.getHash() : null;
		final KeptResponse kept = keptResponses().get(hash);
		// A reply served from a kept response carries that same object. It is therefore not stored
		// again, and its age keeps counting from the first store.
		if (hash != null && (kept == null || kept.response != request.getResponse())) {
			keptResponses().put(hash, new KeptResponse(request.getResponse()));
		}
	}

	private Map<String, KeptResponse> keptResponses() {
		// The outer map has weak keys, so a server's map may vanish once the server is no longer
		// referenced. A fresh empty map is then started.
		Map<String, KeptResponse> kept = keptResponses.get(session.getServer());
		if (kept == null) {
			kept = new HashMap<String, KeptResponse>();
			keptResponses.put(session.getServer(), kept);
		}
		return kept;
	}
}
