/*
 * A Gson deserializer for one HalResource class. It first binds the JSON normally, then walks
 * every field of that class and its superclasses. Fields annotated as links are overwritten from
 * "_links", and embedded ones from "_embedded", each read through the JSON key that
 * HalReflectionHelper.getName gives.
 */
package com.calrofen.meusim.util.hal;

import com.google.gson.FieldAttributes;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Builds the given HalResource class from HAL JSON: plain fields as usual, @HalLink fields from
 * "_links" and @HalEmbedded fields from "_embedded". A link read into a String field keeps its href.
 */
public class HalDeserializer implements JsonDeserializer<HalResource> {

	/**
	 * The class actually built; it is used in place of typeOfT.
	 */
	private Class<?> mClass;

	public HalDeserializer(Class<?> mClass) {
		this.mClass = mClass;
	}

	@Override
	public HalResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject obj = json.getAsJsonObject();
		HalResource result = context.deserialize(obj, mClass);
		// Either section may be absent and come back null, in which case fields that expect it are
		// skipped.
		JsonObject links = obj.getAsJsonObject(HalConstants.LINK_ROOT);
		JsonObject embedded = obj.getAsJsonObject(HalConstants.EMBEDDED_ROOT);
		try {
			for (Field f : HalReflectionHelper.getFields(mClass)) {
				FieldAttributes attrs = new FieldAttributes(f);
				// A field carrying both annotations is treated as a link, since isLink is checked
				// first.
				JsonObject root = HalReflectionHelper.isLink(attrs) ? links
						: HalReflectionHelper.isResource(attrs) ? embedded : null;
				if (root == null || !root.has(HalReflectionHelper.getName(f)))
					continue;
				JsonElement value = root.get(HalReflectionHelper.getName(f));
				// For a String field, {"self": {"href": "/x"}} gives "/x" rather than failing on
				// an object.
				if (f.getType() == String.class && value.isJsonObject())
					value = value.getAsJsonObject().get("href");
				// This overwrites whatever the plain binding put in the field.
				f.set(result, context.deserialize(value, f.getGenericType()));
			}
		} catch (IllegalAccessException e) {
			// Reflection failures surface as a Gson parse error.
			throw new JsonParseException(e);
		}
		return result;
	}
}
