package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.spi.oauthfacebook.OAuthFacebookSocialProvider;
import com.scoreloop.client.android.core.spi.twitter.TwitterSocialProvider;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social network a user can connect to and post messages to. Its controller class signs the user in.
 */
public abstract class SocialProvider implements MessageReceiverInterface {

	/**
	 * Each provider is created once; the lookup always returns these shared instances.
	 */
	private static final List<SocialProvider> SUPPORTED_PROVIDERS = Arrays.<SocialProvider> asList(
			new OAuthFacebookSocialProvider(), new TwitterSocialProvider());

	/**
	 * The supported provider with that identifier, or null.
	 */
	public static SocialProvider getSocialProviderForIdentifier(String identifier) {
		for (final SocialProvider provider : SUPPORTED_PROVIDERS) {
			// A null identifier matches nothing, so the lookup returns null.
			if (provider.getIdentifier().equals(identifier)) {
				return provider;
			}
		}
		return null;
	}

	/**
	 * The identifier is both the key of the user's credentials and the message receiver type.
	 */
	public abstract String getIdentifier();

	/**
	 * A SocialProviderController subclass with a (Session, SocialProviderControllerObserver) constructor.
	 */
	public abstract Class<?> getControllerClass();

	/**
	 * Keeps the credentials on the user; they reach the service with the user's next update.
	 */
	public void setCredentials(User user, String token, String secret, String userId) {
		try {
			// Credentials already stored for this provider are replaced. A null value leaves that
			// key out.
			user.getCredentials().put(getIdentifier(),
					new JSONObject().put("token", token).put("secret", secret).put("user_id", userId));
		}
		catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isUserConnected(User user) {
		// This only checks that credentials are held on the user, not that the service accepted
		// them.
		return user.getCredentials().has(getIdentifier());
	}

	@Override
	public String getType() {
		return getIdentifier();
	}

	@Override
	public boolean isSupportedBy(Session session) {
		return true;
	}

	@Override
	public String[] toUserIdentifiers(Object... objects) {
		return new String[0];
	}
}
