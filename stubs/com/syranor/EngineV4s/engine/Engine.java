// Stand-in for the native game engine (C++), which is not part of this build: what the Robolectric
// shadows in this package share. It prints each native call it gets (per-frame calls only at their
// 1st, 10th, 100th ... call), keeps them in order for a reader, and reads its answers from system
// properties whose defaults point at this machine.
package com.syranor.EngineV4s.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
	private static final List<String> calls = new ArrayList<String>();
	private static final Map<String, Integer> counts = new HashMap<String, Integer>();

	private Engine() {
	}

	/** Records one native call; frame calls are counted and printed only at powers of ten. */
	public static synchronized void call(String name, boolean perFrame, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args) {
			line.append(' ').append(arg);
		}
		calls.add(line.toString());
		Integer n = counts.get(name);
		n = n == null ? 1 : n + 1;
		counts.put(name, n);
		if (!perFrame || Integer.toString(n).matches("10*")) {
			System.out.println("[engine] " + line + (perFrame ? "  (call #" + n + ")" : ""));
		}
	}

	/** The calls so far, oldest first, as "name arg arg ...". */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	public static synchronized int count(String name) {
		Integer n = counts.get(name);
		return n == null ? 0 : n;
	}

	public static synchronized void reset() {
		calls.clear();
		counts.clear();
	}

	public static String setting(String key, String def) {
		return System.getProperty(key, def);
	}
}
