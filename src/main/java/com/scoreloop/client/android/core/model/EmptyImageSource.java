package com.scoreloop.client.android.core.model;

/**
 * A {@link ImageSource} whose name is the empty string.
 */
final class EmptyImageSource implements ImageSource {

    @Override
    public String getName() {
        return "";
    }
}
