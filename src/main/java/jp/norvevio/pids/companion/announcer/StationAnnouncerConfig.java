/*
 * Holds every announcer setting as one Gson-bound object that is loaded from or written to a UTF-8
 * JSON file. loadOrCreate either writes fresh defaults or parses the file, then normalize replaces
 * null sections with new instances and pulls each value back into its allowed range, with every
 * nested section normalizing its own fields. An older file that has a spatialAudio section but no
 * audioMixer section has its values copied into audioMixer during that pass. The shared GSON
 * instance handles reading, writing and signature, so signature gives the same text as the saved
 * form.
 */
package jp.norvevio.pids.companion.announcer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class StationAnnouncerConfig {
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create();

    public boolean enabled = true;
    public float volume = 1.0F;
    /**
     * After normalize this lies in 1..24 and maxReadyAnnouncements in 8..256, with values under
     * the minimum reset to the defaults shown.
     */
    public int maxSimultaneousAnnouncements = 24;
    public int maxReadyAnnouncements = 96;

    public Voicevox voicevox = new Voicevox();
    public Timings timings = new Timings();
    public Sounds sounds = new Sounds();
    public Performance performance = new Performance();
    public SpatialAudio spatialAudio = new SpatialAudio();
    public AudioMixer audioMixer = new AudioMixer();
    public GlobalTimeline globalTimeline = new GlobalTimeline();
    public VoiceParts voiceParts = new VoiceParts();

    /**
     * Melodies keyed by route name or by route id; defaults() fills only routeNameMelodies, with a
     * single "default" entry.
     */
    public Map<String, SoundFile> routeNameMelodies = new LinkedHashMap<>();
    public Map<String, SoundFile> routeIdMelodies = new LinkedHashMap<>();

    /**
     * configPath needs a parent component for createDirectories. When the file is missing, the
     * defaults are written and returned directly without reading the file back.
     */
    public static StationAnnouncerConfig loadOrCreate(Path configPath) throws IOException {
        Files.createDirectories(configPath.getParent());
        if (!Files.exists(configPath)) {
            StationAnnouncerConfig config = defaults();
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }

            return config;
        }

        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // Parsing into a tree first lets the same read serve both the object binding and the
            // raw key check for the legacy section below.
            JsonElement rootElement = JsonParser.parseReader(reader);
            StationAnnouncerConfig config = GSON.fromJson(rootElement, StationAnnouncerConfig.class);
            // Gson yields null for an empty document, and in that case defaults are returned
            // without the file being rewritten.
            if (config == null) {
                return defaults();
            }

            JsonObject root = rootElement != null && rootElement.isJsonObject()
                ? rootElement.getAsJsonObject()
                : null;
            // Migration runs only when spatialAudio holds a value and audioMixer is absent or
            // null. A file with only spatialAudio gets its values carried over, while a file with
            // both keeps audioMixer exactly as written.
            boolean migrateLegacySpatialAudio = root != null
                && root.has("spatialAudio")
                && !root.get("spatialAudio").isJsonNull()
                && (!root.has("audioMixer") || root.get("audioMixer").isJsonNull());

            return config.normalize(migrateLegacySpatialAudio);
        }
    }

    static StationAnnouncerConfig defaults() {
        StationAnnouncerConfig config = new StationAnnouncerConfig();
        config.routeNameMelodies.put("default", new SoundFile("departure_default.ogg", 12000L));
        return config.normalize();
    }

    StationAnnouncerConfig normalize() {
        return normalize(false);
    }

    /**
     * Null sections are filled first so none of the section normalize calls below meets null.
     * spatialAudio is normalized before migrateFrom so copied values are already in range, and
     * audioMixer is normalized after it so derived values such as rolloffFactor are capped too.
     */
    private StationAnnouncerConfig normalize(boolean migrateLegacySpatialAudio) {
        if (voicevox == null) {
            voicevox = new Voicevox();
        }
        if (timings == null) {
            timings = new Timings();
        }
        if (sounds == null) {
            sounds = new Sounds();
        }
        if (performance == null) {
            performance = new Performance();
        }
        if (spatialAudio == null) {
            spatialAudio = new SpatialAudio();
        }
        if (audioMixer == null) {
            audioMixer = new AudioMixer();
        }
        if (globalTimeline == null) {
            globalTimeline = new GlobalTimeline();
        }
        if (voiceParts == null) {
            voiceParts = new VoiceParts();
        }
        if (routeNameMelodies == null) {
            routeNameMelodies = new LinkedHashMap<>();
        }
        if (routeIdMelodies == null) {
            routeIdMelodies = new LinkedHashMap<>();
        }

        volume = Math.max(0.0F, Math.min(1.0F, volume));
        // Because of clamp's rule, 0 becomes 24, 30 becomes 24 and 5 stays 5.
        maxSimultaneousAnnouncements = clamp(maxSimultaneousAnnouncements, 1, 24, 24);
        maxReadyAnnouncements = clamp(maxReadyAnnouncements, 8, 256, 96);
        voicevox.normalize();
        timings.normalize();
        sounds.normalize();
        performance.normalize();
        spatialAudio.normalize();
        if (migrateLegacySpatialAudio) {
            audioMixer.migrateFrom(spatialAudio);
        }
        audioMixer.normalize();
        globalTimeline.normalize();
        voiceParts.normalize();
        return this;
    }

    /**
     * Serializes the current state with the shared Gson, so two configs holding equal settings
     * produce equal strings.
     */
    String signature() {
        return GSON.toJson(this);
    }

    /**
     * Values below min jump to the fallback instead of min, while values above max are capped. For
     * example clamp(3, 8, 256, 96) gives 96 and clamp(300, 8, 256, 96) gives 256.
     */
    private static int clamp(int value, int min, int max, int fallback) {
        if (value < min) {
            return fallback;
        }

        return Math.min(max, value);
    }

    /**
     * Same rule as the int overload: below min gives the fallback, and above max gives max.
     */
    private static long clamp(long value, long min, long max, long fallback) {
        if (value < min) {
            return fallback;
        }

        return Math.min(max, value);
    }

    /**
     * Speech engine connection settings, plus the speaker choice and fallback speaker names for
     * odd and even platforms.
     */
    public static final class Voicevox {
        private static final String STANDARD_ENDPOINT = "http://127.0.0.1:50021";
        private static final String FIRST_ALTERNATE_ENDPOINT = "http://127.0.0.1:50022";
        private static final String NEMO_ENDPOINT = "http://127.0.0.1:50121";
        /**
         * Immutable list; normalizeEndpoints returns this same instance whenever no usable
         * endpoint remains.
         */
        private static final List<String> DEFAULT_ENDPOINTS = List.of(
            STANDARD_ENDPOINT,
            FIRST_ALTERNATE_ENDPOINT,
            NEMO_ENDPOINT
        );

        public List<String> endpoints = DEFAULT_ENDPOINTS;
        public int oddPlatformSpeakerId = 30;
        public String oddPlatformSpeakerName = "女性5";
        public List<String> oddPlatformFallbackSpeakerNames = List.of("四国めたん", "九州そら", "冥鳴ひまり");
        /**
         * -1 is the lowest accepted id; anything lower is raised to -1, while the odd-platform id
         * falls back to 30 when negative.
         */
        public int evenPlatformSpeakerId = -1;
        public String evenPlatformSpeakerName = "男性3";
        public List<String> evenPlatformFallbackSpeakerNames = List.of("玄野武宏", "青山龍星", "白上虎太郎");
        public int connectTimeoutMillis = 1500;
        public int requestTimeoutMillis = 15000;
        public EngineManagement engineManagement = new EngineManagement();

        void normalize() {
            if (engineManagement == null) {
                engineManagement = new EngineManagement();
            }
            endpoints = normalizeEndpoints(endpoints);
            if (oddPlatformSpeakerId < 0) {
                oddPlatformSpeakerId = 30;
            }
            if (evenPlatformSpeakerId < -1) {
                evenPlatformSpeakerId = -1;
            }
            // The garbled-text check runs before the blank check; either failure resets the name
            // to the same default.
            if (isBrokenJapanese(oddPlatformSpeakerName)) {
                oddPlatformSpeakerName = "女性5";
            }
            if (isBrokenJapanese(evenPlatformSpeakerName)) {
                evenPlatformSpeakerName = "男性3";
            }
            if (oddPlatformSpeakerName == null || oddPlatformSpeakerName.isBlank()) {
                oddPlatformSpeakerName = "女性5";
            }
            if (evenPlatformSpeakerName == null || evenPlatformSpeakerName.isBlank()) {
                evenPlatformSpeakerName = "男性3";
            }
            // A single garbled entry replaces the whole list with the defaults. Null entries are
            // not counted as garbled and stay in the list.
            if (oddPlatformFallbackSpeakerNames == null || containsBrokenJapanese(oddPlatformFallbackSpeakerNames)) {
                oddPlatformFallbackSpeakerNames = List.of("四国めたん", "九州そら", "冥鳴ひまり");
            }
            if (evenPlatformFallbackSpeakerNames == null || containsBrokenJapanese(evenPlatformFallbackSpeakerNames)) {
                evenPlatformFallbackSpeakerNames = List.of("玄野武宏", "青山龍星", "白上虎太郎");
            }
            // Only lower bounds apply to the timeouts here; large values are kept.
            connectTimeoutMillis = Math.max(250, connectTimeoutMillis);
            requestTimeoutMillis = Math.max(1000, requestTimeoutMillis);
            engineManagement.normalize();
        }

        /**
         * Trims each entry, strips trailing slashes and drops blanks and duplicates, keeping
         * first-seen order. A null or empty result gives the defaults. If the standard endpoint is
         * present without the first alternate, the alternate is inserted right after it, so [" S/
         * ", "S", "B"] with S the standard endpoint becomes [S, alternate, B].
         */
        private static List<String> normalizeEndpoints(List<String> configuredEndpoints) {
            LinkedHashSet<String> normalized = new LinkedHashSet<>();
            if (configuredEndpoints != null) {
                for (String endpoint : configuredEndpoints) {
                    if (endpoint == null || endpoint.isBlank()) {
                        continue;
                    }

                    String value = endpoint.trim();
                    // The loop removes every trailing slash, so "x//" becomes "x"; an entry made
                    // only of slashes ends up empty and is skipped by the check below.
                    while (value.endsWith("/")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    if (!value.isBlank()) {
                        normalized.add(value);
                    }
                }
            }

            if (normalized.isEmpty()) {
                return DEFAULT_ENDPOINTS;
            }

            // Order is kept by rebuilding the set and adding the alternate immediately after the
            // standard entry, not at the end.
            if (normalized.contains(STANDARD_ENDPOINT) && !normalized.contains(FIRST_ALTERNATE_ENDPOINT)) {
                LinkedHashSet<String> migrated = new LinkedHashSet<>();
                for (String endpoint : normalized) {
                    migrated.add(endpoint);
                    if (STANDARD_ENDPOINT.equals(endpoint)) {
                        migrated.add(FIRST_ALTERNATE_ENDPOINT);
                    }
                }

                normalized = migrated;
            }

            // Returns an immutable copy, so later changes to the set do not leak into the config.
            return List.copyOf(normalized);
        }

        private static boolean containsBrokenJapanese(List<String> values) {
            for (String value : values) {
                if (isBrokenJapanese(value)) {
                    return true;
                }
            }

            return false;
        }

        // Characters that typically appear when UTF-8 Japanese text was decoded with the wrong charset
        private static boolean isBrokenJapanese(String value) {
            // A null value counts as not garbled, so null names fall through to the blank check in
            // normalize.
            if (value == null) {
                return false;
            }

            return value.contains("縺")
                || value.contains("\u8782")
                || value.contains("逕")
                || value.contains("譎")
                || value.contains("\u86fb")
                || value.contains("\uFFFD");
        }
    }

    /**
     * Settings for starting local engine processes on a port range, with startup wait, retry
     * interval and shutdown behavior.
     */
    public static final class EngineManagement {
        public boolean autoStart = true;
        public String executable = "";
        public int portStart = 50021;
        public int portEnd = 50030;
        public long startupTimeoutMillis = 60000L;
        public long retryMillis = 30000L;
        public boolean stopOnMinecraftExit = true;

        void normalize() {
            executable = executable == null ? "" : executable.trim();
            // Any out-of-range or inverted port pair resets both ends together; for example
            // 50040..50030 becomes 50021..50030.
            if (portStart < 1 || portStart > 65535 || portEnd < 1 || portEnd > 65535 || portStart > portEnd) {
                portStart = 50021;
                portEnd = 50030;
            }
            // Startup timeout is kept in 1 s..300 s and retry in 1 s..600 s; values below the
            // minimum take the defaults.
            startupTimeoutMillis = clamp(startupTimeoutMillis, 1000L, 300000L, 60000L);
            retryMillis = clamp(retryMillis, 1000L, 600000L, 30000L);
        }
    }

    /**
     * Announcement timing windows in milliseconds. Fields not touched by normalize, such as
     * delayThresholdMillis or departureEndSafetyMillis, are kept as read, negative values
     * included.
     */
    public static final class Timings {
        public long arrivalPreviewMillis = 120000L;
        public long arrivalPreviewPrepareMillis = 180000L;
        public long arrivalFinalTargetMillis = 40000L;
        public long arrivalFinalPrepareMillis = 90000L;
        public long approachMissingGraceMillis = 7000L;
        public long departureEndSafetyMillis = 5500L;
        public long departureArmBeforeArrivalMillis = 10000L;
        public long delayThresholdMillis = 60000L;
        public long delayStartBeforeArrivalMillis = 240000L;
        public long delayEndBeforeArrivalMillis = 120000L;
        public long delayRepeatMillis = 60000L;
        public long lowPriorityStaleMillis = 15000L;

        void normalize() {
            if (arrivalPreviewMillis <= 0L) {
                arrivalPreviewMillis = 120000L;
            }
            if (arrivalPreviewPrepareMillis <= 0L) {
                // A non-positive prepare time becomes the larger of 180000 and preview plus 60000;
                // a preview of 150000 gives 210000.
                arrivalPreviewPrepareMillis = Math.max(180000L, arrivalPreviewMillis + 60000L);
            }
            // Keeps prepare at or above preview, so a prepare of 90000 with a preview of 120000
            // becomes 120000.
            if (arrivalPreviewPrepareMillis < arrivalPreviewMillis) {
                arrivalPreviewPrepareMillis = arrivalPreviewMillis;
            }
            if (arrivalFinalTargetMillis < 30000L) {
                arrivalFinalTargetMillis = 40000L;
            }
            // Runs after the target is fixed, so a target reset to 40000 also lifts a smaller
            // prepare time to 40000.
            if (arrivalFinalPrepareMillis < arrivalFinalTargetMillis) {
                arrivalFinalPrepareMillis = arrivalFinalTargetMillis;
            }
            if (approachMissingGraceMillis < 0L) {
                approachMissingGraceMillis = 7000L;
            }
            if (departureArmBeforeArrivalMillis < 0L) {
                departureArmBeforeArrivalMillis = 10000L;
            }
            // An exact value of 300000 is replaced just like a non-positive one, so a file holding
            // 300000 reads back as 240000.
            if (delayStartBeforeArrivalMillis <= 0L || delayStartBeforeArrivalMillis == 300000L) {
                delayStartBeforeArrivalMillis = 240000L;
            }
        }
    }

    /**
     * Only null entries are replaced; the file names and durations inside existing entries are
     * kept as written.
     */
    public static final class Sounds {
        public SoundFile chime = new SoundFile("chime.ogg", 2200L);
        public SoundFile approachBell = new SoundFile("approach_bell.ogg", 0L);
        public SoundFile departureDefault = new SoundFile("departure_default.ogg", 12000L);

        void normalize() {
            if (chime == null) {
                chime = new SoundFile("chime.ogg", 2200L);
            }
            if (approachBell == null) {
                approachBell = new SoundFile("approach_bell.ogg", 0L);
            }
            if (departureDefault == null) {
                departureDefault = new SoundFile("departure_default.ogg", 12000L);
            }
        }
    }

    /**
     * Scan and refresh intervals plus the station margin, each kept in its range;
     * maxVoicevoxPreparations ends up as 1 or 2.
     */
    public static final class Performance {
        public long stationScanMillis = 500L;
        public long arrivalRefreshMillis = 1000L;
        public double stationMarginBlocks = 4.0;
        public long soundIndexRescanMillis = 5000L;
        public int maxVoicevoxPreparations = 2;

        void normalize() {
            stationScanMillis = clamp(stationScanMillis, 100L, 5000L, 500L);
            arrivalRefreshMillis = clamp(arrivalRefreshMillis, 250L, 10000L, 1000L);
            // A non-finite or negative margin becomes 4.0, and anything larger than 64 is capped
            // at 64.
            if (!Double.isFinite(stationMarginBlocks) || stationMarginBlocks < 0.0) {
                stationMarginBlocks = 4.0;
            }
            stationMarginBlocks = Math.min(64.0, stationMarginBlocks);
            soundIndexRescanMillis = clamp(soundIndexRescanMillis, 1000L, 60000L, 5000L);
            maxVoicevoxPreparations = clamp(maxVoicevoxPreparations, 1, 2, 2);
        }
    }

    /**
     * Older spatial settings, still normalized and used as the source when audioMixer is migrated
     * from them.
     */
    public static final class SpatialAudio {
        public boolean enabled = true;
        public double prefetchRadiusBlocks = 160.0;
        public double audibleRadiusBlocks = 144.0;
        public double sourceHeightOffsetBlocks = 2.5;
        public int standardRealSources = 3;
        public int maximumRealSources = 6;
        public long sourceFadeMillis = 100L;
        public long cacheWarmupMillis = 3500L;
        public double referenceDistanceBlocks = 6.0;
        public double rolloffPerBlock = 0.026;
        public double farFadeStartBlocks = 112.0;

        public float occludedVolumeMultiplier = 0.58F;
        public float undergroundVolumeMultiplier = 0.92F;
        public float vehicleVolumeMultiplier = 0.56F;

        void normalize() {
            if (!Double.isFinite(prefetchRadiusBlocks) || prefetchRadiusBlocks < 32.0) {
                prefetchRadiusBlocks = 160.0;
            }
            prefetchRadiusBlocks = Math.min(512.0, prefetchRadiusBlocks);
            if (!Double.isFinite(audibleRadiusBlocks) || audibleRadiusBlocks < 16.0) {
                audibleRadiusBlocks = 144.0;
            }
            // Audible radius is never allowed past the prefetch radius, so prefetch 100 with
            // audible 144 gives 100.
            audibleRadiusBlocks = Math.min(prefetchRadiusBlocks, audibleRadiusBlocks);
            if (!Double.isFinite(sourceHeightOffsetBlocks)) {
                sourceHeightOffsetBlocks = 2.5;
            }
            sourceHeightOffsetBlocks = Math.max(-4.0, Math.min(16.0, sourceHeightOffsetBlocks));
            standardRealSources = clamp(standardRealSources, 1, 6, 3);
            // The minimum here is standardRealSources, so with standard 4 a maximum of 2 falls
            // back to 6 instead of rising to 4.
            maximumRealSources = clamp(maximumRealSources, standardRealSources, 6, 6);
            sourceFadeMillis = clamp(sourceFadeMillis, 0L, 2000L, 100L);
            cacheWarmupMillis = clamp(cacheWarmupMillis, 3000L, 30000L, 3500L);
            if (!Double.isFinite(referenceDistanceBlocks) || referenceDistanceBlocks <= 0.0) {
                referenceDistanceBlocks = 6.0;
            }
            if (!Double.isFinite(rolloffPerBlock) || rolloffPerBlock <= 0.0) {
                rolloffPerBlock = 0.026;
            }
            // A non-finite value or one below the reference distance resets to min(112, audible ×
            // 0.8); an audible radius of 100 gives 80. It is then capped at the audible radius.
            if (!Double.isFinite(farFadeStartBlocks) || farFadeStartBlocks < referenceDistanceBlocks) {
                farFadeStartBlocks = Math.min(112.0, audibleRadiusBlocks * 0.8);
            }
            farFadeStartBlocks = Math.min(audibleRadiusBlocks, farFadeStartBlocks);
            occludedVolumeMultiplier = clampVolume(occludedVolumeMultiplier, 0.58F);
            undergroundVolumeMultiplier = clampVolume(undergroundVolumeMultiplier, 0.92F);
            vehicleVolumeMultiplier = clampVolume(vehicleVolumeMultiplier, 0.56F);
        }

        /**
         * Non-finite input returns the given fallback; anything else is clamped into 0..1.
         */
        private static float clampVolume(float value, float fallback) {
            if (!Float.isFinite(value)) {
                return fallback;
            }

            return Math.max(0.0F, Math.min(1.0F, value));
        }
    }

    /**
     * Output mixer settings: device, sample rate, buffering, gain and distance attenuation.
     */
    public static final class AudioMixer {
        private static final double DEFAULT_OUTPUT_GAIN_DECIBELS = 5.0;
        private static final double DEFAULT_ROLLOFF_FACTOR = 1.4;

        public boolean enabled = true;
        public String outputDevice = "";
        public int preferredSampleRate = 48000;
        public long mixBlockMillis = 20L;
        public long lineBufferMillis = 100L;
        public long listenerUpdateMillis = 50L;
        public double outputGainDecibels = DEFAULT_OUTPUT_GAIN_DECIBELS;
        public double referenceDistanceBlocks = 6.0;
        public double audibleRadiusBlocks = 144.0;
        public double rolloffFactor = DEFAULT_ROLLOFF_FACTOR;
        public double farFadeStartBlocks = 112.0;
        public double sourceHeightOffsetBlocks = 2.5;
        public long gainRampMillis = 50L;
        public long fadeOutMillis = 100L;
        public int compressedAssetCacheMiB = 64;

        void normalize() {
            outputDevice = outputDevice == null ? "" : outputDevice.trim();
            preferredSampleRate = clamp(preferredSampleRate, 8000, 192000, 48000);
            mixBlockMillis = clamp(mixBlockMillis, 5L, 100L, 20L);
            lineBufferMillis = clamp(lineBufferMillis, 20L, 2000L, 100L);
            // The line buffer holds at least two mix blocks, so a 100 ms block with a 150 ms
            // buffer raises the buffer to 200 ms.
            lineBufferMillis = Math.max(lineBufferMillis, mixBlockMillis * 2L);
            listenerUpdateMillis = clamp(listenerUpdateMillis, 10L, 1000L, 50L);
            if (!Double.isFinite(outputGainDecibels)) {
                outputGainDecibels = DEFAULT_OUTPUT_GAIN_DECIBELS;
            }
            outputGainDecibels = Math.max(-24.0, Math.min(12.0, outputGainDecibels));
            if (!Double.isFinite(audibleRadiusBlocks) || audibleRadiusBlocks < 16.0) {
                audibleRadiusBlocks = 144.0;
            }
            audibleRadiusBlocks = Math.min(1024.0, audibleRadiusBlocks);
            if (!Double.isFinite(referenceDistanceBlocks) || referenceDistanceBlocks <= 0.0) {
                referenceDistanceBlocks = 6.0;
            }
            // Keeps the reference distance at least 0.01 below the audible radius, with 0.01 as
            // its floor.
            referenceDistanceBlocks = Math.min(
                referenceDistanceBlocks,
                Math.max(0.01, audibleRadiusBlocks - 0.01)
            );
            if (!Double.isFinite(rolloffFactor) || rolloffFactor <= 0.0) {
                rolloffFactor = DEFAULT_ROLLOFF_FACTOR;
            }
            rolloffFactor = Math.min(8.0, rolloffFactor);
            // The fade start resets when it falls outside [reference, audible); with audible 144
            // it becomes max(reference, min(112, 115.2)) = 112.
            if (!Double.isFinite(farFadeStartBlocks)
                || farFadeStartBlocks < referenceDistanceBlocks
                || farFadeStartBlocks >= audibleRadiusBlocks) {
                farFadeStartBlocks = Math.max(
                    referenceDistanceBlocks,
                    Math.min(112.0, audibleRadiusBlocks * 0.8)
                );
            }
            // Final clamp so that reference ≤ farFadeStart ≤ audible − 0.01 holds even after the
            // reset above.
            farFadeStartBlocks = Math.max(
                referenceDistanceBlocks,
                Math.min(audibleRadiusBlocks - 0.01, farFadeStartBlocks)
            );
            if (!Double.isFinite(sourceHeightOffsetBlocks)) {
                sourceHeightOffsetBlocks = 2.5;
            }
            sourceHeightOffsetBlocks = Math.max(-4.0, Math.min(16.0, sourceHeightOffsetBlocks));
            gainRampMillis = clamp(gainRampMillis, 1L, 2000L, 50L);
            fadeOutMillis = clamp(fadeOutMillis, 1L, 5000L, 100L);
            compressedAssetCacheMiB = clamp(compressedAssetCacheMiB, 8, 2048, 64);
        }

        /**
         * Converts decibels to an amplitude factor as 10^(dB/20): the default 5 dB gives about
         * 1.778, 0 dB gives 1, and −6 dB gives about 0.501.
         */
        float outputGainMultiplier() {
            return (float) Math.pow(10.0, outputGainDecibels / 20.0);
        }

        /**
         * Copies the legacy distance, height, fade-out and far-fade values across. The per-block
         * rolloff becomes a factor by multiplying it by the reference distance, so 6 × 0.026 gives
         * 0.156. Fields with no legacy counterpart, such as enabled or outputDevice, are left
         * unchanged, and normalize clamps everything afterward.
         */
        private void migrateFrom(SpatialAudio legacy) {
            if (legacy == null) {
                return;
            }

            audibleRadiusBlocks = legacy.audibleRadiusBlocks;
            sourceHeightOffsetBlocks = legacy.sourceHeightOffsetBlocks;
            referenceDistanceBlocks = legacy.referenceDistanceBlocks;
            rolloffFactor = legacy.referenceDistanceBlocks * legacy.rolloffPerBlock;
            farFadeStartBlocks = legacy.farFadeStartBlocks;
            fadeOutMillis = legacy.sourceFadeMillis;
        }
    }

    /**
     * Timeline scanning settings; after normalize the feed timeout is always at least twice the
     * scan interval.
     */
    public static final class GlobalTimeline {
        public boolean enabled = true;
        public long scanMillis = 1000L;
        public int maxArrivalsPerPlatform = 10;
        public long feedTimeoutMillis = 5000L;
        public boolean fallbackToNearby = true;

        void normalize() {
            scanMillis = clamp(scanMillis, 1000L, 10000L, 1000L);
            maxArrivalsPerPlatform = clamp(maxArrivalsPerPlatform, 1, 10, 10);
            feedTimeoutMillis = clamp(feedTimeoutMillis, 2000L, 60000L, 5000L);
            // Runs after both clamps, so a scan of 5000 with a timeout of 5000 lifts the timeout
            // to 10000, even above its own 60000 cap when the scan is long.
            feedTimeoutMillis = Math.max(feedTimeoutMillis, scanMillis * 2L);
        }
    }

    /**
     * Voice part generation switches, with the status message duration kept in 1 s..60 s and parts
     * per run in 64..10000.
     */
    public static final class VoiceParts {
        public boolean enabled = true;
        public boolean preGenerateOnWorldLoad = true;
        public boolean globalPreGenerate = true;
        public boolean statusMessage = true;
        public long statusMessageMillis = 5000L;
        public int maxStaticPartsPerRun = 1000;

        void normalize() {
            statusMessageMillis = clamp(statusMessageMillis, 1000L, 60000L, 5000L);
            maxStaticPartsPerRun = clamp(maxStaticPartsPerRun, 64, 10000, 1000);
        }
    }

    /**
     * A sound file name paired with its length in milliseconds; the no-argument constructor lets
     * Gson create instances while reading.
     */
    public static final class SoundFile {
        public String file;
        public long durationMillis;

        public SoundFile() {
        }

        public SoundFile(String file, long durationMillis) {
            this.file = file;
            this.durationMillis = durationMillis;
        }
    }
}
