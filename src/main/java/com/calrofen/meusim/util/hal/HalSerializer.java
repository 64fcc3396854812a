/*
 * A Gson serializer that writes any HalResource normally, then adds "_links" and "_embedded"
 * objects built from its annotated, non-null fields. The field scan covers the class and its
 * superclasses through HalReflectionHelper. It mirrors HalDeserializer, so a String link "/x"
 * round-trips as {"href": "/x"}.
 */
package com.calrofen.meusim.util.hal;

import com.google.gson.FieldAttributes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Writes a HalResource as HAL JSON: plain fields as usual, @HalLink fields under "_links" and
 * @HalEmbedded fields under "_embedded". A String link is written as {"href": value}.
 */
public class HalSerializer implements JsonSerializer<HalResource> {

	@Override
	public JsonElement serialize(HalResource src, Type typeOfSrc, JsonSerializationContext context) {
		// Serialized through its runtime class, so subclass fields are included.
		JsonObject obj = context.serialize(src, src.getClass()).getAsJsonObject();
		JsonObject links = new JsonObject();
		JsonObject embedded = new JsonObject();
		try {
			for (Field f : HalReflectionHelper.getFields(src.getClass())) {
				FieldAttributes attrs = new FieldAttributes(f);
				Object value = f.get(src);
				// Null fields are skipped, so they leave no key in either section.
				if (value == null)
					continue;
				if (HalReflectionHelper.isLink(attrs)) {
					JsonObject href = new JsonObject();
					href.addProperty("href", value.toString());
					// Only String values are wrapped in {"href": ...}; any other link value is
					// serialized as it is.
					links.add(HalReflectionHelper.getName(f), value instanceof String ? href : context.serialize(value));
				} else if (HalReflectionHelper.isResource(attrs)) {
					embedded.add(HalReflectionHelper.getName(f), context.serialize(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new JsonParseException(e);
		}
		// Empty sections are left out, so a resource with no set links or embedded fields gains no
		// extra keys.
		if (links.size() > 0)
			obj.add(HalConstants.LINK_ROOT, links);
		if (embedded.size() > 0)
			obj.add(HalConstants.EMBEDDED_ROOT, embedded);
		return obj;
	}
}
