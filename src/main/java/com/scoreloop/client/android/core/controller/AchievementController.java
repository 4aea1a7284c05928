package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_1_0;
import com.scoreloop.client.android.core.model.Achievement;
import com.scoreloop.client.android.core.model.Game;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;
import com.scoreloop.client.android.core.server.Request;
import com.scoreloop.client.android.core.server.RequestCompletionCallback;
import com.scoreloop.client.android.core.server.RequestMethod;
import com.scoreloop.client.android.core.server.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the Achievement controller, which is responsible for submitting an {@link Achievement} to the
 * server
 */
public class AchievementController extends RequestController {

    private Achievement achievement;

    /**
     * Creates an {@link AchievementController} with a given {@link RequestControllerObserver}.
     * 
     * @param observer the {@link RequestControllerObserver} object which should receive {@link RequestController}
     *            messages
     */
    @PublishedFor__1_1_0
    public AchievementController(final RequestControllerObserver observer) {
        // A null session is passed on to RequestController, which decides how to handle it.
        this(null, observer);
    }

    /**
     * Creates an {@link AchievementController} with a given {@link Session} and {@link RequestControllerObserver}.
     * 
     * @param session the {@link Session} to use
     * @param observer the {@link RequestControllerObserver} object which should receive {@link RequestController}
     *            messages
     */
    @PublishedFor__1_1_0
    public AchievementController(final Session session, final RequestControllerObserver observer) {
        super(session, observer, false);
    }

    @Override
    boolean handleResponse(final Request request, final Response response) throws Exception {
        final int statusCode = response.getStatusCode();
        // Both 200 and 201 count as success; any other status becomes an exception that
        // handleResponse reports as a failed request.
        if (statusCode != 200 && statusCode != 201) {
            throw new Exception("invalid status code" + statusCode);
        }

        final JSONObject jsonAchievement = response.getJsonObject().getJSONObject(Achievement.JSON_KEY);
        // The reply is parsed against the award list of the locally held achievement, so the
        // achievement must still be set and have an award when the response arrives.
        final Achievement respondedAchievement = new Achievement(achievement.getAward().getAwardList(), jsonAchievement);

        // Merges the server's copy into the same instance callers hold, so getAchievement()
        // reflects the server state after success.
        achievement.update(respondedAchievement, true);
        return true;
    }

    /**
     * @return the {@link Achievement} which is the data subject of this {@link AchievementController}.
     */
    @PublishedFor__1_1_0
    public Achievement getAchievement() {
        return achievement;
    }

    /**
     * Sets the {@link Achievement} which is the data subject of this {@link AchievementController}.
     * @param achievement {@link Achievement} to set, must not be null
     * @throws IllegalArgumentException if achievement is null
     */
    @PublishedFor__1_1_0
    public void setAchievement(final Achievement achievement) {
        if (achievement == null) {
            throw new IllegalArgumentException("achievement must not be null");
        }
        this.achievement = achievement;
    }

    /**
     * Sends the {@link Achievement} to the server.
     */
    @PublishedFor__1_1_0
    public void submitAchievement() {
        // Fails fast here instead of sending a request whose response handler would dereference a
        // null achievement.
        if (achievement == null) {
            throw new IllegalStateException("you have to set an achievement first");
        }

        // Game and user are captured now, so later session changes do not affect this queued
        // request.
        final SubmitRequest request = new SubmitRequest(getRequestCompletionCallback(), getSessionUser(), getGame(), achievement);

        // Must run before enqueueing so the controller is ready before the request can complete.
        prepareRequest();

        submitRequest(request);
    }

    /**
     * One POST of a single achievement to the game's achievements collection, with the body under
     * Achievement.JSON_KEY.
     */
    private static final class SubmitRequest extends Request {

        private final Achievement achievement;

        private final Game game;

        private final User user;

        public SubmitRequest(final RequestCompletionCallback requestCompletionCallback, final User user, final Game game,
                final Achievement achievement) {
            super(requestCompletionCallback);
            this.user = user;
            this.game = game;
            this.achievement = achievement;
        }

        @Override
        public String getUrl() {
            return String.format("/service/games/%s/achievements", game.getIdentifier());
        }

        @Override
        public JSONObject getParameters() {
            final JSONObject parameters = new JSONObject();

            try {
                // Stamps the session user's identifier onto the shared achievement itself, not a
                // copy, each time the parameters are built.
                achievement.setUserIdentifier(user.getIdentifier());
                parameters.put(Achievement.JSON_KEY, achievement.toJSONObject(false));
            }
            catch (final JSONException e) {
                // Serialization failures surface as an unchecked exception, because getParameters
                // cannot declare JSONException.
                throw new IllegalStateException("Invalid achievement data", e);
            }
            return parameters;
        }

        @Override
        public RequestMethod getMethod() {
            return RequestMethod.POST;
        }
    }
}
