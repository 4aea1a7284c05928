package com.scoreloop.client.android.core;

/**
 * Marks an API member as part of the library's public surface since release 1.0.0.
 */
public @interface PublishedFor__1_0_0 {
}
