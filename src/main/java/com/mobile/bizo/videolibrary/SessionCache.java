package com.mobile.bizo.videolibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept in memory for one menu session. The menu clears them when it really finishes.
 */
public class SessionCache {
	protected static final Map<String, Object> values = new HashMap<String, Object>();

	public static void clear() {
		values.clear();
	}
}
