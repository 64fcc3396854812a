/*
 * Marker interface with no members for types to implement.
 */
package com.calrofen.meusim.util.hal;

public interface HalResource {
}
