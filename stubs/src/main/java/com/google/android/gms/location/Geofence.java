// Stand-in for Google Play services' Geofence: a circular region watched for enter/exit transitions.
package com.google.android.gms.location;

import android.os.SystemClock;

public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final int GEOFENCE_TRANSITION_DWELL = 4;
	public static final long NEVER_EXPIRE = -1L;

	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final int transitionTypes;
	final long expiresAt;

	private Geofence(Builder b) {
		requestId = b.requestId;
		latitude = b.latitude;
		longitude = b.longitude;
		radius = b.radius;
		transitionTypes = b.transitionTypes;
		expiresAt = b.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + b.expirationDuration;
	}

	public String getRequestId() {
		return requestId;
	}

	public static final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private int transitionTypes;
		private long expirationDuration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Unlike Play services, whose build() throws IllegalArgumentException when the request id,
		 * region, transition types or expiration is unset, this stub builds anyway.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}
}
