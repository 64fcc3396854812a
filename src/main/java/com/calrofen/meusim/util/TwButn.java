package com.calrofen.meusim.util;

/**
 * Declares an empty class with no fields or methods.
 */
public class TwButn {

}
