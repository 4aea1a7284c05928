/*
 * Checks that model entities read the service's JSON, write back only some of its fields, compare
 * by identifier and print themselves, and that a Message serialises into the receiver shape the
 * service reads. Each test builds its entities from JSONObject literals. The current Session
 * supplies the user and game that an Activity resolves its ids against.
 */
package com.scoreloop.client.android.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Entities from the service's JSON and back, and a message to JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

	/** An Activity and a GameItem read from JSON, written back, compared and printed. */
	@Test
	public void activityAndGameItemFromJsonAndBack() throws Exception {
		// The current session's user and game ids go into the Activity JSON, so the reads below
		// can be checked against those very objects.
		final Session session = Session.getCurrentSession();
		final Activity activity = new Activity(session, new JSONObject().put("id", "a1").put("message", "solved 10 levels")
				.put("updated_at", "2011-02-03T04:05:06Z").put("target_type", "score").put("time_ago", "1 day")
				.put("user_id", session.getUser().getIdentifier()).put("game_id", session.getGame().getIdentifier()));
		assertEquals("solved 10 levels", activity.getMessage());
		assertEquals("1 day", activity.getTimeAgo());
		// The expected number is the epoch milliseconds of updated_at, with its trailing Z read as
		// UTC.
		assertEquals(1296705906000L, activity.getDate().getTime());
		// assertSame rather than assertEquals: ids that match the session's user and game resolve
		// to those session objects, not to new copies.
		assertSame(session.getUser(), activity.getUser());
		assertSame(session.getGame(), activity.getGame());
		// toJson writes back only id, message, updated_at and target_type, in that order;
		// time_ago, user_id and game_id are left out.
		assertEquals("{\"id\":\"a1\",\"message\":\"solved 10 levels\",\"updated_at\":\"2011-02-03T04:05:06Z\",\"target_type\":\"score\"}",
				activity.toJson().toString());
		assertEquals("Activity [id=a1,date=" + activity.getDate() + ",message=solved 10 levels,type=score]", activity.toString());
		// A second fromJson, with a JSON null for message and every other key absent, must keep
		// the values from the first read.
		activity.fromJson(new JSONObject().put("id", "a1").put("message", JSONObject.NULL));
		assertEquals("absent and null values leave the fields", "solved 10 levels", activity.getMessage());
		// Ids that do not match the session resolve to other user and game objects that carry
		// those ids.
		final Activity other = new Activity(session, new JSONObject().put("id", "a2").put("user_id", "u2").put("game_id", "g2"));
		assertEquals("u2", other.getUser().getIdentifier());
		assertEquals("g2", other.getGame().getIdentifier());
		assertNotEquals(activity, other);
		// Equality goes by id alone, so an a1 with no other fields equals the fully read a1.
		assertEquals(activity, new Activity(session, new JSONObject().put("id", "a1")));

		// The JSON also carries name, description, ownership, two images (one without an
		// identifier), tags and meta_data as a string, yet only the id is written back.
		final GameItem item = new GameItem(new JSONObject("{\"id\":\"i1\",\"name\":\"Golden gear\",\"description\":\"shiny\","
				+ "\"ownership\":{\"created_at\":\"2011-02-03T04:05:06Z\"},\"images\":[{\"identifier\":\"small\",\"url\":\"u\"},"
				+ "{\"url\":\"v\"}],\"tags\":\"gold gear\",\"meta_data\":\"{}\"}"));
		assertEquals("{\"id\":\"i1\"}", item.toJson().toString());
		assertEquals("GameItem [id=i1]", item.toString());
		final GameItem same = new GameItem(new JSONObject().put("id", "i1"));
		assertEquals(same, item);
		// Equal items must also hash alike, as hash-based sets and maps need.
		assertEquals(same.hashCode(), item.hashCode());
		assertNotEquals(new GameItem(new JSONObject().put("id", "i2")), item);
		// The same id on another kind of entity still does not compare equal.
		assertFalse("another kind of entity", item.equals(new Activity(session, new JSONObject().put("id", "i1"))));
	}

	/** A message with its target, receivers (one per network) and text, as the service reads it. */
	@Test
	public void messageToJson() throws Exception {
		final Message message = new Message();
		// A message with no target cannot be serialised, and its copy keeps that state.
		assertThrows(IllegalStateException.class, message::toJson);
		assertThrows("a copy has no target either", IllegalStateException.class, message.copy()::toJson);
		message.setTarget(new Game(new JSONObject().put("id", "g1")));
		final SocialProvider twitter = SocialProvider.getSocialProviderForIdentifier("com.twitter.v1");
		message.addReceiver(new MessageReceiver(twitter, new String[] { "u2", "u3" }));
		message.addReceiver(new MessageReceiver(SocialProvider.getSocialProviderForIdentifier("com.facebook.v1"), new String[0]));
		// A second receiver for the same network, here with no users, is dropped, so only the
		// first receiver for each network is written.
		message.addReceiver(new MessageReceiver(twitter, new String[0]));
		message.setText("I have reached the rank Mechanic");
		// Receivers keep the order they were added in, and the receiver with an empty user list
		// has no users key at all.
		assertEquals("{\"target\":{\"id\":\"g1\",\"target_type\":\"game\"},\"receivers\":[{\"receiver_type\":\"com.twitter.v1\","
				+ "\"users\":[\"u2\",\"u3\"]},{\"receiver_type\":\"com.facebook.v1\"}],\"text\":\"I have reached the rank Mechanic\"}",
				message.toJson().toString());
		// message_type appears only once a type is set; the JSON above has no such key.
		message.setType(Message.Type.RECOMMENDATION);
		assertEquals("recommendation", message.toJson().getString("message_type"));
	}
}
