package com.calrofen.meusim.util.hal;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Gson exclusion strategy that skips fields which are HAL links or resources
 */
public class HalExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Fields the helper reports as links or resources stay out of Gson's normal output; no
        // whole class is ever skipped.
        return HalReflectionHelper.isLink(f) || HalReflectionHelper.isResource(f);
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
