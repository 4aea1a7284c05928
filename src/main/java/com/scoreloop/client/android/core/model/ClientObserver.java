/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.scoreloop.client.android.core.model;

public interface ClientObserver {

}
