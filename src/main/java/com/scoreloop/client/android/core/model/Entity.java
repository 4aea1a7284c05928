/*
 * Contract for model objects that expose a target type string and an identifier.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

public interface Entity {
	public String getTargetType();

	@PublishedFor__1_0_0
	public String getIdentifier();
}
