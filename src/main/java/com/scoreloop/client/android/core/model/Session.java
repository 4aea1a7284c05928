package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.server.Server;

/**
 * The player's connection to the service: the service, the game played, the device and the user playing. The service
 * knows the game and the user from the session's start.
 */
public class Session {

	private static Session currentSession;

	private final Server server;
	private final Game game;
	private final Device device;
	private final User user;

	public Session(Server server, Game game, Device device, User user) {
		this.server = server;
		this.game = game;
		this.device = device;
		this.user = user;
		// The server is opened as soon as the session is built, so game and user must be non-null
		// with their identifiers known.
		server.open(game.getIdentifier(), user.getIdentifier());
	}

	/**
	 * The session controllers use when they are given none.
	 */
	public static Session getCurrentSession() {
		return currentSession;
	}

	/**
	 * Existing controllers keep the session they read when they were built; only controllers built
	 * afterwards see this one.
	 */
	public static void setCurrentSession(Session session) {
		currentSession = session;
	}

	public Server getServer() {
		return server;
	}

	public Game getGame() {
		return game;
	}

	public Device getDevice() {
		return device;
	}

	public User getUser() {
		return user;
	}
}
