/*
 * Gives model entities an optional string identifier that drives equality, hashing and the id key
 * in JSON. Equality needs the same runtime class and equal identifiers, and two null identifiers
 * count as equal. toString has the overridable collectAttributes fill a list of pairs, then prints
 * them as ClassName [k=v,k=v]. Subclasses extend collectAttributes, fromJson and toJson, each
 * calling the base method first.
 */
package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.util.SetterIntent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntity implements Entity {

	/**
	 * Pairs a key with its value already turned into text, written out as key=value.
	 */
	private static class Attribute {

		final String	key;
		final String	value;

		Attribute(String key, String value) {
			this.key = key;
			this.value = value;
		}

		void appendTo(StringBuilder builder) {
			builder.append(this.key);
			builder.append("=");
			builder.append(this.value);
		}
	}

	protected String	identifier;

	protected BaseEntity() {
		this(null);
	}

	protected BaseEntity(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * The attributes argument is the list built in toString; overrides that call this first put id
	 * at the front.
	 */
	protected void collectAttributes(Object attributes) {
		addAttribute(attributes, "id", identifier);
	}

	/**
	 * Null values are stored as the text null, so unset fields print as null.
	 */
	protected void addAttribute(Object attributes, String key, Object value) {
		((List) attributes).add(new Attribute(key, value != null ? value.toString() : "null"));
	}

	public void fromJson(JSONObject json) throws JSONException {
		final SetterIntent intent = new SetterIntent();
		// setIdentifier rejects null, so it is called only when the id has a value; when the id is
		// absent, the current identifier stays.
		if (intent.hasStringValue(json, "id", SetterIntent.ValueMode.REQUIRES_NON_NULL_VALUE)) {
			setIdentifier((String) intent.getLastValue());
		}
	}

	protected void setIdentifier(String identifier) {
		if (identifier == null)
			throw new IllegalArgumentException("identifier must not be null");
		this.identifier = identifier;
	}

	public boolean hasIdentifier() {
		return (getIdentifier() != null);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// An entity without an identifier yields an empty object with no id key.
		if (this.identifier != null) {
			json.put("id", this.identifier);
		}
		return json;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		BaseEntity other = (BaseEntity) object;
		if (this.identifier == null) {
			if (other.identifier != null) {
				return false;
			}
		}
		else if (!this.identifier.equals(other.identifier)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the identifier of this entity.
	 */
	@Override
	@PublishedFor__1_0_0
	public String getIdentifier() {
		return this.identifier;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		List<Attribute> attributes = new ArrayList<Attribute>();

		builder.append(getClass().getSimpleName());
		builder.append(" [");
		collectAttributes(attributes);
		boolean first = true;
		// Commas go only between pairs, e.g. Activity [id=7,date=null,message=null,type=null] when
		// only the id is set.
		for (Attribute attribute : attributes) {
			if (!first) {
				builder.append(",");
			}
			attribute.appendTo(builder);
			first = false;
		}
		builder.append("]");

		return builder.toString();
	}
}
