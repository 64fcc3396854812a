/*
 * Holds one leg of a route: instruction text, distance and duration labels, a polyline points
 * string, start and end LatLng, and whether it is walked or ridden. Only the instructions and the
 * displacement have setters. Everything else is read-only once the object is built.
 */
package com.calrofen.meusim.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One step of a planned route, walking or by bus.
 */
public class Steps {

	/**
	 * Tells walking legs from bus legs, so a screen can draw or label them differently.
	 */
	public enum Displacement { WALK, BUS }

	private String html_instructions;
	private TextValue distance;
	private TextValue duration;
	private Polyline polyline;
	private LatLng start_location;
	private LatLng end_location;
	/**
	 * Stays null until setDisplacement is called, so readers must handle a step with no mode.
	 */
	private Displacement displacement;

	public String getHtml_instructions() {
		return html_instructions;
	}

	public void setHtml_instructions(String html_instructions) {
		this.html_instructions = html_instructions;
	}

	public TextValue getDistance() {
		return distance;
	}

	public TextValue getDuration() {
		return duration;
	}

	public Polyline getPolyline() {
		return polyline;
	}

	public LatLng getStart_location() {
		return start_location;
	}

	public LatLng getEnd_location() {
		return end_location;
	}

	public Displacement getDisplacement() {
		return displacement;
	}

	public void setDisplacement(Displacement displacement) {
		this.displacement = displacement;
	}

	/**
	 * Keeps only the text label, so distances and durations can be shown but not compared as
	 * numbers.
	 */
	public static class TextValue {

		private String text;

		public String getText() {
			return text;
		}
	}

	/**
	 * Wraps the step's path as a single points String, with no decoding done here.
	 */
	public static class Polyline {

		private String points;

		public String getPoints() {
			return points;
		}
	}
}
