// Stand-in for the T store payment guide helpers (not served by any registry): turns the plugin's JSON reply
// into a Response.
package com.skplanet.dev.guide.helper;

import com.skplanet.dev.guide.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConverterFactory {
	public interface Converter {
		/** The reply as a Response, or null when it is not JSON or has no result code. */
		Response fromJson(String json);
	}

	private static final Converter JSON = new Converter() {
		@Override
		public Response fromJson(String json) {
			try {
				JSONObject result = new JSONObject(json).optJSONObject("result");
				if (result == null || !result.has("code")) return null;
				Response response = new Response();
				response.result.code = result.getString("code");
				response.result.txid = result.optString("txid", null);
				response.result.receipt = result.optString("receipt", null);
				return response;
			} catch (JSONException e) {
				return null;
			}
		}
	};

	public static Converter getConverter() {
		return JSON;
	}
}
