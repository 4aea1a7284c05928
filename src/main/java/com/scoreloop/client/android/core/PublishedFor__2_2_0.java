package com.scoreloop.client.android.core;

/**
 * Marks an API member as part of the library's public surface since release 2.2.0.
 */
public @interface PublishedFor__2_2_0 {
}
