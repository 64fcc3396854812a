/*
 * Holds the two HAL JSON property names for embedded resources and links.
 */
package com.calrofen.meusim.util.hal;

public final class HalConstants {
    public static final String EMBEDDED_ROOT = "_embedded";
    public static final String LINK_ROOT = "_links";
}
