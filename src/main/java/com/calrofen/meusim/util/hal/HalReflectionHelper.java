package com.calrofen.meusim.util.hal;

import com.google.gson.FieldAttributes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells HAL link and embedded-resource fields apart by their annotations.
 */
public class HalReflectionHelper {

	public static boolean isLink(FieldAttributes f) {
		return f.getAnnotation(HalLink.class) != null;
	}

	public static boolean isResource(FieldAttributes f) {
		return f.getAnnotation(HalEmbedded.class) != null;
	}

	// The JSON key of a link or embedded field: the annotation's name, or the field's own name.
	static String getName(Field field) {
		HalLink link = field.getAnnotation(HalLink.class);
		HalEmbedded embedded = field.getAnnotation(HalEmbedded.class);
		String name = link != null ? link.name() : embedded != null ? embedded.name() : "";
		return name.isEmpty() ? field.getName() : name;
	}

	// Fields of the class and its superclasses, made accessible.
	static List<Field> getFields(Class<?> mClass) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = mClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}
}
