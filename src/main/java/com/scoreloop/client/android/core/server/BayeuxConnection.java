package com.scoreloop.client.android.core.server;

/**
 * A push connection to the service; only its type is named here, by BayeuxConnectionObserver.
 */
class BayeuxConnection {
}
