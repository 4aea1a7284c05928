/*
 * Supplies an image source whose name is the fixed string "scoreloop".
 */
package com.scoreloop.client.android.core.model;

final class ScoreloopImageSource implements ImageSource {

    @Override
    public String getName() {
        return "scoreloop";
    }
}
