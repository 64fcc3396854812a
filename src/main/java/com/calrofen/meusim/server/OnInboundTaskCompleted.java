package com.calrofen.meusim.server;

import java.util.Map;

/**
 * Receives the result of a VolleyConnection request when no OnTaskCompleted delegate is set.
 */
public interface OnInboundTaskCompleted {
	void inboundProcessFinish(Map<String, Object> output);
}
