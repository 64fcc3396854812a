package com.calrofen.meusim.server;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends requests through the app's Volley queue. The answer goes to delegate (or, when it is not
 * set, to delegateInbound) as {"retorno": body}; any failure gives {"retorno": "erro"}.
 */
public class VolleyConnection {

	private static RequestQueue queue;
	private static Context app;

	public OnTaskCompleted delegate;
	public OnInboundTaskCompleted delegateInbound;

	public VolleyConnection(Context ctx) {
		if (queue == null || app != ctx.getApplicationContext()) {
			if (queue != null)
				queue.stop();
			app = ctx.getApplicationContext();
			queue = Volley.newRequestQueue(app);
		}
	}

	public void connAdmin(String url, int method, Map<String, ?> params, String tag) {
		connAdmin(url, method, params, tag, 0);
	}

	/**
	 * tipo 1 asks for a JSON object: "retorno" is then a JSONObject (params go as its JSON body).
	 * Otherwise "retorno" is the body String and params are sent as form fields.
	 */
	public void connAdmin(String url, int method, final Map<String, ?> params, String tag, int tipo) {
		Response.ErrorListener erro = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				finish("erro");
			}
		};
		Request<?> request;
		if (tipo == 1) {
			request = new JsonObjectRequest(method, url, params == null ? null : new JSONObject(params),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							finish(response);
						}
					}, erro);
		} else {
			request = new StringRequest(method, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					finish(response);
				}
			}, erro) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> form = new HashMap<String, String>();
					if (params != null)
						for (Map.Entry<String, ?> e : params.entrySet())
							form.put(e.getKey(), e.getValue().toString());
					return form;
				}

				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					// JSON bodies are UTF-8 unless the server names another charset.
					String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
					return Response.success(new String(response.data, Charset.forName(charset)),
							HttpHeaderParser.parseCacheHeaders(response));
				}
			};
		}
		request.setTag(tag);
		queue.add(request);
	}

	public void cancelTagRequest(String tag) {
		queue.cancelAll(tag);
	}

	private void finish(Object retorno) {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("retorno", retorno);
		if (delegate != null)
			delegate.processFinish(output);
		else if (delegateInbound != null)
			delegateInbound.inboundProcessFinish(output);
	}
}
