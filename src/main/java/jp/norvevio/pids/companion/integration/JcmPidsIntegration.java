/*
 * Connects the companion to JCM's scripting and PIDS preset system from a repeatedly called tick,
 * and retries each step until it succeeds. tick first registers the bridge. It allows the
 * companion api package through the script class shutter and puts NorvevioPidsBridge into every
 * parsed script's scope as GURIGRUI_PIDS_MOD, then sets a flag so this is done once. Only after
 * that flag is set does tick try, at most every five seconds, to load a preset whose script text
 * comes from a bundled resource; it skips this when a preset with that id already exists. Warnings
 * from the bridge retries are limited to one per five seconds.
 */
package jp.norvevio.pids.companion.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lx862.jcm.mod.data.pids.PIDSManager;
import com.lx862.jcm.mod.data.pids.preset.PIDSPresetBase;
import com.lx862.jcm.mod.scripting.JCMScripting;
import com.lx862.mtrscripting.core.ScriptManager;
import com.lx862.mtrscripting.core.api.ClassRule;
import com.lx862.mtrscripting.core.api.MTRScriptingAPI;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.Context;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.NativeJavaClass;
import com.lx862.mtrscripting.lib.org.mozilla.javascript.Scriptable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.norvevio.pids.companion.api.NorvevioPidsBridge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcmPidsIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger("gurigrui_pids_companion");
    private static final String PIDS_PRESET_ID = "gurigrui_japanese_departure_board";
    private static final String PIDS_PRESET_NAME = "GURIGRUI Japanese Departure Board";
    /**
     * Set once the class rule and scope hook are installed; it prevents a second hook and gates
     * preset registration.
     */
    private static boolean scriptingBridgeRegistered = false;
    /**
     * Earliest epoch-millisecond time at which another not-ready warning may be logged.
     */
    private static long nextInitializationWarningMillis = 0L;
    /**
     * Earliest time the preset check may run again; it starts at zero, so the first check runs at
     * once.
     */
    private static long nextPresetRegistrationAttemptMillis = 0L;
    /**
     * Cached script text, null until the first successful read.
     */
    private static String bundledPidsScript = null;

    private JcmPidsIntegration() {
    }

    /**
     * Registers the add-on id and version with the scripting API; the bridge and preset are
     * handled by tick instead.
     */
    public static void initialize(String modId, String modVersion) {
        MTRScriptingAPI.registerAddonVersion(modId, modVersion);
    }

    /**
     * The order matters: preset registration returns early until the bridge flag is set.
     */
    public static void tick() {
        ensureScriptingBridgeRegistered();
        ensurePidsPresetRegistered();
    }

    private static void ensureScriptingBridgeRegistered() {
        if (scriptingBridgeRegistered) {
            return;
        }

        try {
            final ScriptManager manager = JCMScripting.getScriptManager();
            // A null manager means scripting is not set up yet, so it returns without logging or
            // setting the flag, and the next tick tries again.
            if (manager == null) {
                return;
            }

            // The rule lets script access to classes under the companion api package, such as
            // NorvevioPidsBridge, pass the shutter.
            manager.getClassShutter().allowClass(new ClassRule[]{ClassRule.parse("jp.norvevio.pids.companion.api.*")});
            // Expose the bridge class to every parsed script as GURIGRUI_PIDS_MOD
            manager.parseScriptEvent.register((String contextName, Context context, Scriptable scope) -> scope.put(
                    "GURIGRUI_PIDS_MOD",
                    scope,
                    new NativeJavaClass(scope, NorvevioPidsBridge.class)
            ));
            // Set only after both steps complete, so a RuntimeException from either leaves it
            // false and the next tick retries.
            scriptingBridgeRegistered = true;
            LOGGER.info("GURIGRUI PIDS Companion connected to JCM scripting");
        } catch (RuntimeException exception) {
            // Failures at 0, 2000 and 5000 ms log only at 0 and 5000, because each warning moves
            // the next allowed time 5000 ms ahead.
            final long now = System.currentTimeMillis();
            if (now >= nextInitializationWarningMillis) {
                nextInitializationWarningMillis = now + 5_000L;
                LOGGER.warn("JCM scripting is not ready yet; GURIGRUI PIDS Companion will retry", exception);
            }
        }
    }

    private static void ensurePidsPresetRegistered() {
        if (!scriptingBridgeRegistered) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (now < nextPresetRegistrationAttemptMillis) {
            return;
        }
        // The next attempt time moves ahead before the existence check, so found presets, failed
        // loads and successes all wait five seconds before the next try.
        nextPresetRegistrationAttemptMillis = now + 5_000L;
        // A preset with this id, from this guard or from anywhere else, ends the attempt; because
        // the check repeats, a preset that later disappears is added again.
        final PIDSPresetBase existingPreset = PIDSManager.getPreset(PIDS_PRESET_ID);
        if (existingPreset != null) {
            return;
        }

        try {
            final JsonObject preset = new JsonObject();
            preset.addProperty("id", PIDS_PRESET_ID);
            preset.addProperty("name", PIDS_PRESET_NAME);
            final JsonArray scriptTexts = new JsonArray();
            scriptTexts.add(readBundledPidsScript());
            preset.add("scriptTexts", scriptTexts);

            // The preset becomes the single entry of a pids_images array inside a custom resources
            // object, and that object is what PIDSManager.loadJson receives.
            final JsonArray pidsImages = new JsonArray();
            pidsImages.add(preset);
            final JsonObject customResources = new JsonObject();
            customResources.add("pids_images", pidsImages);
            PIDSManager.loadJson(customResources);
            // Success is confirmed by looking the id up again; if loadJson did not add it, nothing
            // is logged and the next try comes five seconds later.
            if (PIDSManager.getPreset(PIDS_PRESET_ID) != null) {
                LOGGER.info("GURIGRUI PIDS preset registered by companion guard");
            }
        } catch (Exception exception) {
            // Any exception, including a missing or blank script resource, is logged here, and the
            // attempt repeats after the five-second wait.
            LOGGER.warn("GURIGRUI PIDS preset guard could not register yet; will retry", exception);
        }
    }

    /**
     * Synchronized so the cache check and fill happen together; a failure throws and leaves the
     * cache null so a later call reads again.
     */
    private static synchronized String readBundledPidsScript() throws IOException {
        if (bundledPidsScript != null) {
            return bundledPidsScript;
        }

        try (InputStream inputStream = JcmPidsIntegration.class.getResourceAsStream("/assets/gurigrui_pids_companion/scripts/gurigrui_pids.js")) {
            if (inputStream == null) {
                throw new IllegalStateException("Bundled GURIGRUI PIDS script resource is missing");
            }
            // Decoded as UTF-8; a blank result counts as a failure and is not cached.
            final String scriptText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            if (scriptText.isBlank()) {
                throw new IllegalStateException("Bundled GURIGRUI PIDS script resource is empty");
            }
            bundledPidsScript = scriptText;
            return bundledPidsScript;
        }
    }
}
