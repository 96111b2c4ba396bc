package com.lx862.jcm.mod.data.pids;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lx862.jcm.mod.data.pids.preset.PIDSPresetBase;
import com.lx862.jcm.mod.data.pids.preset.ScriptPIDSPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for JCM's PIDSManager: the presets that custom resources define. */
public final class PIDSManager {
	private static final Map<String, PIDSPresetBase> PRESETS = new ConcurrentHashMap<>();

	private PIDSManager() {
	}

	public static PIDSPresetBase getPreset(String id) {
		return PRESETS.get(id);
	}

	/** Takes each pids_images entry as a preset; a scripted one is parsed now. */
	public static void loadJson(JsonObject customResources) {
		for (JsonElement element : customResources.getAsJsonArray("pids_images")) {
			final JsonObject preset = element.getAsJsonObject();
			final List<String> scripts = new ArrayList<>();
			preset.getAsJsonArray("scriptTexts").forEach(script -> scripts.add(script.getAsString()));
			final String id = preset.get("id").getAsString();
			PRESETS.put(id, new ScriptPIDSPreset(id, preset.get("name").getAsString(), scripts));
		}
	}
}
