/*
 * Posts a message to the session user's messages on the service through the base controller's
 * request flow. submitMessage builds the JSON body, cancels any pending request and sends a POST.
 * handleResponse reads nothing and returns true, so any successful response reaches the observer
 * as success.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Message;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a {@link Message} from the session user to its receivers.
 */
public class MessageController extends RequestController {

	public MessageController(RequestControllerObserver observer) {
		// A null session makes the base bind to whatever session is current at construction, so
		// one must be set before this runs.
		super(null, observer, false);
	}

	public void submitMessage(Message message) {
		final JSONObject parameters = new JSONObject();
		try {
			parameters.put("message", message.toJson());
		}
		catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		prepareRequest();
		submitRequest(createRequest(String.format("/service/users/%s/messages", getSessionUser().getIdentifier()),
				RequestMethod.POST, parameters));
	}

	@Override
	boolean handleResponse(Request request, Response response) {
		return true;
	}
}
