package com.calrofen.meusim.model;

/**
 * A place suggestion of the autocomplete; reference asks for its details.
 */
public class Places {

	private String description;
	private String reference;

	public String getDescription() {
		return description;
	}

	public String getReference() {
		return reference;
	}
}
