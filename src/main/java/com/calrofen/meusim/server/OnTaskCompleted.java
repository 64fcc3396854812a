package com.calrofen.meusim.server;

import java.util.Map;

/**
 * Receives the result of a VolleyConnection request: "retorno" holds the answer or "erro".
 */
public interface OnTaskCompleted {
	void processFinish(Map<String, Object> output);
}
