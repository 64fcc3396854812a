/*
 * Target type for HalDeserializer, which fills the fence list from the "_embedded" object rather
 * than from the top level. Each entry gives an id, a lat/lon centre and a radius, all read-only
 * here.
 */
package com.calrofen.meusim.model;

import com.calrofen.meusim.util.hal.HalEmbedded;
import com.calrofen.meusim.util.hal.HalResource;

import java.io.Serializable;
import java.util.List;

/**
 * HAL answer with the geofences to watch, embedded under "fence".
 */
public class FenceModel implements HalResource {

	/**
	 * The JSON key looked up is the annotation's name, or the field name fence when that name is
	 * empty.
	 */
	@HalEmbedded
	private List<FenceResource> fence;

	public List<FenceResource> getFence() {
		return fence;
	}

	public static class FenceResource implements Serializable {

		/**
		 * Only getters exist, so these values come from deserialization by reflection, not from
		 * code.
		 */
		private String _id;
		private Loc loc;
		private double radius;

		public String get_id() {
			return _id;
		}

		public Loc getLoc() {
			return loc;
		}

		public double getRadius() {
			return radius;
		}
	}

	public static class Loc implements Serializable {

		public double lat;
		public double lon;
	}
}
