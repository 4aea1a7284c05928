package com.scoreloop.client.android.core;

/**
 * Marks an API member as part of the library's public surface since release 2.1.0.
 */
public @interface PublishedFor__2_1_0 {
}
