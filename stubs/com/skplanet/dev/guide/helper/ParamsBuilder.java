// Stand-in for the T store payment guide helpers (not served by any registry): builds the payment request
// string "key=value&key=value" from its pairs, in the order they were put.
package com.skplanet.dev.guide.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamsBuilder {
	private final Map<String, String> pairs = new LinkedHashMap<String, String>();

	public ParamsBuilder put(String key, String value) {
		pairs.put(key, value);
		return this;
	}

	public String build() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> pair : pairs.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(pair.getKey()).append('=').append(pair.getValue());
		}
		return sb.toString();
	}
}
