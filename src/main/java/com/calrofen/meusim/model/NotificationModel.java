package com.calrofen.meusim.model;

import java.util.List;

/**
 * A push notification: tm in epoch seconds and the campaigns it carries.
 */
public class NotificationModel {

	private long tm;
	private List<Campaign> campaigns;

	public long getTm() {
		return tm;
	}

	public List<Campaign> getCampaigns() {
		return campaigns;
	}

	public static class Campaign {

		private String message;

		public String getMessage() {
			return message;
		}
	}
}
