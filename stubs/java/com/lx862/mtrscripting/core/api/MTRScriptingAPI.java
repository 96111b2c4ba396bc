package com.lx862.mtrscripting.core.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for JCM's scripting API: the versions of registered addons. */
public final class MTRScriptingAPI {
	private static final Map<String, String> ADDON_VERSIONS = new ConcurrentHashMap<>();

	private MTRScriptingAPI() {
	}

	public static void registerAddonVersion(String modId, String version) {
		ADDON_VERSIONS.put(modId, version);
	}

	public static String getAddonVersion(String modId) {
		return ADDON_VERSIONS.get(modId);
	}
}
