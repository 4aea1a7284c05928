/*
 * Model of a game item built from a JSON dictionary. The constructor creates empty tag and image
 * collections and then fills every field through fromJson. fromJson checks each key with one
 * SetterIntent and reads the value from getLastValue right after that check succeeds. A field
 * whose key fails its check keeps its previous value.
 */
package com.scoreloop.client.android.core.model;

import static com.scoreloop.client.android.core.util.SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE;

import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameItem extends BaseEntity {
	public static String TYPE = "item";
	private final Map<String, String> images;
	private final List<String> tags;
	private Date createdAt;
	private String description;
	private String metaData;
	private String name;

	public GameItem(JSONObject dictionary) throws JSONException {
		super();
		// Both collections must exist before fromJson runs, because fromJson clears and refills
		// them and would otherwise hit null.
		this.tags = new ArrayList<String>();
		this.images = new HashMap<String, String>();

		fromJson(dictionary);
	}

	@Override
	public String getTargetType() {
		return TYPE;
	}

	@Override
	public void fromJson(JSONObject dictionary) throws JSONException {
		super.fromJson(dictionary);

		final SetterIntent intent = new SetterIntent();
		if (intent.hasStringValue(dictionary, "name", REQUIRES_NON_NULL_VALUE)) {
			this.name = (String) intent.getLastValue();
		}
		if (intent.hasStringValue(dictionary, "description", REQUIRES_NON_NULL_VALUE)) {
			this.description = (String) intent.getLastValue();
		}
		// The second check runs only after the first succeeds, so createdAt comes from the nested
		// ownership.created_at and not from the top level.
		if (intent.hasJsonObjectValue(dictionary, "ownership", REQUIRES_NON_NULL_VALUE) && intent.hasDateValue((JSONObject) intent.getLastValue(), "created_at", REQUIRES_NON_NULL_VALUE)) {
			this.createdAt = (Date) intent.getLastValue();
		}
		if (intent.hasStringValue(dictionary, "meta_data", REQUIRES_NON_NULL_VALUE)) {
			this.metaData = (String) intent.getLastValue();
		}

		if (intent.hasJsonArrayValue(dictionary, "images", REQUIRES_NON_NULL_VALUE)) {
			final JSONArray imagesJSONArray = (JSONArray) intent.getLastValue();
			final int imagesCount = imagesJSONArray.length();
			// Images are replaced as a whole only when an images array is present; without one,
			// earlier entries stay.
			this.images.clear();
			for (int i = 0; i < imagesCount; i++) {
				// getJSONObject throws JSONException if an element is not an object, which stops
				// the rest of the parsing.
				final JSONObject currentImageJSONObject = imagesJSONArray.getJSONObject(i);
				String identifier = null;
				if (intent.hasStringValue(currentImageJSONObject, "identifier", REQUIRES_NON_NULL_VALUE)) {
					identifier = (String) intent.getLastValue();
				}
				String url = null;
				if (intent.hasStringValue(currentImageJSONObject, "url", REQUIRES_NON_NULL_VALUE)) {
					url = (String) intent.getLastValue();
				}
				// Entries without both an identifier and a url are dropped, and a repeated
				// identifier keeps its last url.
				if (identifier != null && url != null) {
					this.images.put(identifier, url);
				}
			}
		}

		if (intent.hasStringValue(dictionary, "tags", REQUIRES_NON_NULL_VALUE)) {
			final String concatenatedTags = (String) intent.getLastValue();
			this.tags.clear();
			// The split is on single whitespace characters: "a b" gives [a, b], while "a  b" gives
			// [a, "", b].
			Collections.addAll(this.tags, concatenatedTags.split("\\s"));
		}
	}
}
