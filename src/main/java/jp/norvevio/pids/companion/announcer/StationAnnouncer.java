/*
 * Turns upcoming train arrivals near the player into spoken station announcements that are placed
 * in space. Each tick picks an arrival source and a matching clock: either a server-wide arrival
 * feed snapshot or the MTR arrivals cache for platforms within hearing range. The clock is frozen
 * while client.method_1493() is true. observeArrival decides which preview, final-approach, delay
 * and departure announcements are due. scheduleSpeech reserves dedupe keys and hands speech
 * synthesis and sound lookup to a two-thread executor. Finished sequences are collected on later
 * ticks, upserted onto a VirtualAnnouncementTimeline, and the audible subset is pushed to a
 * WindowsSpatialMixer, while worker threads reach shared state through synchronized methods or
 * blocks.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norvevio.pids.companion.NorvevioPidsCompanionClient;
import jp.norvevio.pids.companion.network.GlobalArrivalFeedClient;
import jp.norvevio.pids.companion.network.GlobalArrivalFeedEntry;
import jp.norvevio.pids.companion.network.GlobalArrivalFeedSnapshot;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_5250;

import org.joml.Vector3f;
import org.mtr.core.data.Data;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Rail;
import org.mtr.core.data.RailMath;
import org.mtr.core.data.Route;
import org.mtr.core.data.RoutePlatformData;
import org.mtr.core.data.Station;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.core.tool.Vector;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.mtr.mod.client.MinecraftClientData;
import org.mtr.mod.data.ArrivalsCacheClient;
import org.mtr.mod.data.VehicleExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the whole pipeline, its background executor and the mixer. Public entry points are
 * synchronized on the instance. After close(), tick and onClientStarted return at once, so the
 * object cannot be restarted.
 */
public final class StationAnnouncer implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("gurigrui_pids_companion");

    /**
     * Spoken in place of a destination whenever an arrival is terminating, by
     * destinationWithBoundForSpeech and destinationWithYukiForSpeech. The global prewarm list also
     * generates it with three particles, so split speech can reuse those cached phrases.
     */
    private static final String DEADHEAD_TRAIN = "回送列車";

    /**
     * Spoken departure times are formatted in the JVM default time zone, captured once when the
     * class loads.
     */
    private static final ZoneId LOCAL_TIME_ZONE = ZoneId.systemDefault();

    /**
     * Lower numbers win. When collectPreparedSequences trims readySequences to
     * maxReadyAnnouncements, it sorts by this value first, so final approach outranks departure,
     * preview and delay. PRIORITY_DELAY also selects the per-interval timing bucket in
     * audioDedupeKey.
     */
    private static final int PRIORITY_FINAL_APPROACH = 0;
    private static final int PRIORITY_DEPARTURE = 1;
    private static final int PRIORITY_PREVIEW = 2;
    private static final int PRIORITY_DELAY = 3;

    /**
     * Departure sequences are end-aligned, so this trailing silence counts toward their length.
     * Because of it the melody and voice finish two seconds before the target end time.
     */
    private static final long DEPARTURE_TRAILING_SILENCE_MILLIS = 2_000L;
    /**
     * prewarmGlobalStaticVoiceParts collects the vocabulary at most once per this interval while
     * idle.
     */
    private static final long GLOBAL_VOICE_VOCABULARY_SCAN_MILLIS = 1_000L;
    /**
     * A newly seen vocabulary stamp must stay unchanged for at least this long before global
     * pre-generation starts. This avoids generating phrases while MTR data is still streaming in.
     */
    private static final long GLOBAL_VOICE_VOCABULARY_SETTLE_MILLIS = 1_000L;

    /**
     * Interval between scans of live vehicles for running approach loops
     * whose train has physically stopped.
     */
    private static final long APPROACH_STOP_SCAN_NANOS = 50_000_000L;

    /**
     * Vehicle speeds at or below this value count as stopped.
     */
    private static final double STOP_SPEED_TOLERANCE = 0.00001D;

    /**
     * Platform rails are sampled about four blocks apart, with at most this
     * many segments per platform.
     */
    private static final double PLATFORM_EMITTER_SAMPLE_SPACING_BLOCKS = 4D;
    /**
     * Worked case: a 300-block rail gives ceil(300 / 4) = 75 segments, capped to 64, so 65 sample
     * points about 4.7 blocks apart. A 2-block rail still gets the minimum single segment.
     */
    private static final int PLATFORM_EMITTER_MAX_SEGMENTS = 64;

    /**
     * These subfolders are created under every sound folder. routeSound looks up the same three
     * names as base names, and each resolves to a subfolder of that name or to a same-named .ogg
     * or .wav file.
     */
    private static final List<String> SOUND_TYPE_FOLDERS = List.of("chime", "approach_bell", "departure");
    /**
     * Matches digits followed by at most one Latin letter, such as 12 or 3A. Group 1 is the number
     * to read aloud and group 2 the letter kept after it.
     */
    private static final Pattern NUMERIC_PLATFORM_NAME = Pattern.compile("^(\\d+)([A-Za-z]?)$");
    /**
     * Matches names made only of kanji numerals; these take the numbered-platform suffix without
     * conversion.
     */
    private static final Pattern KANJI_PLATFORM_NAME = Pattern.compile("^[〇零一二三四五六七八九十百千万億兆京]+$");

    /**
     * All three paths hang off the Fabric config directory. The sounds folder and
     * station_announcer.json sit beside the voice_cache folder handed to voicevoxClient.
     */
    private final Path configDirectory;
    private final Path soundsDirectory;
    private final Path configPath;

    private final VoicevoxClient voicevoxClient;

    private final VoicevoxEngineManager voicevoxEngineManager;

    /**
     * Two daemon threads are shared by announcement preparation and voice-part pre-generation.
     * Being daemons, they do not keep the JVM alive; close() interrupts them with shutdownNow.
     */
    private final ExecutorService preparationExecutor;
    /**
     * Holds sequences still being prepared. The size of this list caps new scheduling at
     * maxReadyAnnouncements, and collectPreparedSequences drains finished entries each tick.
     */
    private final List<CompletableFuture<AnnouncementSequence>> pendingPreparations = new ArrayList<>();
    /**
     * Prepared sequences waiting for playReadySequences to move them onto the virtual timeline.
     * The list is emptied on every pass.
     */
    private final List<AnnouncementSequence> readySequences = new ArrayList<>();
    /**
     * Holds every event that can sound. Its snapshot after reconcile decides which entries of
     * virtualSequences survive.
     */
    private final VirtualAnnouncementTimeline virtualTimeline = new VirtualAnnouncementTimeline();
    /**
     * Dedupe reservations map event, slot and audio keys to a purge time, normally one minute
     * after the announcement expires. While a key is present, scheduleSpeech refuses any
     * announcement that needs it.
     */
    private final Map<String, Long> triggeredEvents = new HashMap<>();
    /**
     * Approach-loop controllers keyed by the final: key. approachPlatformIds and
     * approachServiceKeys use the same keys and are pruned with this map, so a key in either side
     * map always has a controller after purge.
     */
    private final Map<String, AnnouncementSequence.ApproachStopController> approachStopControllers = new HashMap<>();
    private final Map<String, Long> approachPlatformIds = new HashMap<>();
    private final Map<String, LiveServiceKey> approachServiceKeys = new HashMap<>();
    /**
     * Decoded sound lengths keyed by absolute path, size and modification time, so an edited file
     * is decoded again. The size stays at most 512 through eviction in
     * detectedSoundDurationMillis.
     */
    private final Map<String, Long> soundDurationCache = new HashMap<>();
    /**
     * Resolved sound per folder and base name; missingSoundLookupCache records misses. Both are
     * emptied on each rescan interval, world change and config change, so new files are picked up
     * then.
     */
    private final Map<String, SoundCandidate> soundLookupCache = new HashMap<>();
    private final Set<String> missingSoundLookupCache = new HashSet<>();
    /**
     * Files already rejected, keyed like the duration cache. Each bad file is logged once and not
     * decoded again until its size or modification time changes.
     */
    private final Set<String> invalidSoundFileKeys = new HashSet<>();
    /**
     * Absolute folder paths already created, so the file system is touched only once per folder. A
     * failed creation is not recorded and is tried again on the next call.
     */
    private final Set<String> ensuredSoundFolders = new HashSet<>();
    /**
     * Raw route names whose friendly folders were created, keyed before any folder-name cleaning.
     */
    private final Set<String> ensuredRouteSoundFolders = new HashSet<>();
    /**
     * One lock object per speaker and text, so two threads never synthesize the same phrase at
     * once. A concurrent map is used because worker threads take these locks outside the instance
     * lock.
     */
    private final Map<String, Object> voicePartLocks = new ConcurrentHashMap<>();
    /**
     * Voice parts already generated by a preload batch. Worker threads add to it under
     * synchronized(this), and queueVoicePartPreload and countMissingVoiceParts skip these keys.
     */
    private final Set<String> preloadedVoicePartKeys = new HashSet<>();
    /**
     * Preload batches still running. They are collected each tick and cancelled on world change or
     * close.
     */
    private final List<VoicePartPreload> pendingVoicePartPreloads = new ArrayList<>();
    /**
     * Platforms in hearing range, with station id and emitter geometry. The map is replaced whole
     * by refreshNearbyPlatforms or observeGlobalFeedArrivals, never edited in place. It is used to
     * route arrivals, decide which approaches are missing, and rebind queued audio.
     */
    private final Map<Long, PlatformAudioContext> nearbyPlatforms = new HashMap<>();
    /**
     * Platform emitter geometry keyed by platform id. The cache is tied to the
     * loaded client data and the configured source height.
     */
    private final Map<Long, CachedPlatformGeometry> platformGeometryCache = new HashMap<>();
    /**
     * Sequences currently placed on the virtual timeline, keyed by event id.
     */
    private final Map<String, AnnouncementSequence> virtualSequences = new HashMap<>();

    /**
     * The reference last seen in client.field_1687. tick compares by identity, and any change
     * resets nearly all per-world state.
     */
    private Object activeWorld;
    /**
     * The MTR client data instance the geometry cache was built from. A different instance
     * invalidates every cached emitter.
     */
    private Object activeMtrClientData;
    private WindowsSpatialMixer windowsMixer;
    /**
     * Settings string the current mixer was built from; ensureWindowsMixer rebuilds the mixer when
     * it differs.
     */
    private String windowsMixerSettingsSignature = "";
    /**
     * Names the active arrival source as global:session:dimension, global-wait:dimension or
     * nearby:dimension. synchronizeTimelineSource clears all future announcements whenever it
     * changes.
     */
    private String timelineSourceSignature = "";
    /**
     * True while the global feed, or waiting for it, drives the tick. This also selects the
     * server-estimated clock in liveTimelineNowMillis.
     */
    private boolean globalTimelineActive;
    /**
     * Wall-clock deadline until which an older snapshot of the same session may still drive the
     * global timeline.
     */
    private long globalFeedGraceUntilWallMillis;
    /**
     * Timeline time frozen while the game is paused; Long.MIN_VALUE while
     * running.
     */
    private volatile long pausedTimelineNowMillis = Long.MIN_VALUE;
    /**
     * Receive time of the global snapshot current when the pause began. On resume it tells whether
     * the feed was refreshed during the pause.
     */
    private long pausedGlobalSnapshotReceivedAtNanos = Long.MIN_VALUE;
    private long pauseStartedAtNanos = Long.MIN_VALUE;
    /**
     * Set on resume when the same snapshot is still current. The paused span is then added to
     * globalEstimateCompensationMillis and subtracted from that snapshot's estimated time, so the
     * clock does not jump by the pause length. liveTimelineNowMillis drops the compensation once a
     * snapshot with a different receive time arrives.
     */
    private long compensatedGlobalSnapshotReceivedAtNanos = Long.MIN_VALUE;
    private long globalEstimateCompensationMillis;
    /**
     * Sorted ids of the current in-range platforms. A new value means the set changed and its
     * arrival data is not yet trusted.
     */
    private String nearbyPlatformSignature = "";
    /**
     * Until this timeline time, empty or partial nearby responses are not trusted to mark
     * approaches missing. It is set 3.5 s ahead whenever the nearby platform set changes.
     */
    private long nearbyPlatformCacheAuthoritativeAtMillis;
    /**
     * Becomes true once the nearby cache returned data for the current platform set. An empty
     * response before that says nothing about trains.
     */
    private boolean nearbyArrivalCacheHasData;
    /**
     * Player position at the previous enabled tick, used to detect jumps.
     */
    private class_243 lastListenerPosition;

    /**
     * Starts at built-in defaults; reloadConfigIfNeeded replaces it with the file's contents.
     */
    private StationAnnouncerConfig config = StationAnnouncerConfig.defaults();
    private String lastConfigSignature = "";
    private long lastConfigLoadMillis;
    /**
     * Next-due times for the station scan and the arrival refresh, in timeline milliseconds.
     * Setting one to zero or to now forces a pass on the next tick.
     */
    private long nextStationScanMillis;
    private long nextArrivalRefreshMillis;
    /**
     * Next mixer snapshot time in System.nanoTime units. Zero forces an update on the next
     * playback pass.
     */
    private long nextMixerSnapshotNanos;
    /**
     * Next time stopPhysicallyStoppedApproaches may scan vehicles, in System.nanoTime units.
     */
    private long nextApproachStopScanNanos;
    private long nextSoundIndexRefreshMillis;
    /**
     * Wall-clock time before which warnThrottled drops messages.
     */
    private long nextWarningMillis;
    /**
     * Earliest timeline time for the next global vocabulary scan while no preload run is active.
     */
    private long nextGlobalVoicePartPreloadAttemptMillis;
    /**
     * The finish message set by finishGlobalVoicePartPreload is shown until this time.
     */
    private long voicePartStatusMessageUntilMillis;
    /**
     * Progress counters. Queued is set from the missing parts when a run starts; finished grows
     * per generated part and jumps by the remainder of a batch on failure.
     */
    private int voicePartPreloadQueued;
    private int voicePartPreloadFinished;
    private String voicePartStatusMessage = "";
    private boolean voicePartPreloadHadFailure;
    /**
     * True from startGlobalVoicePartPreload until finishGlobalVoicePartPreload. While true, each
     * tick queues further batches of globalVoicePartRequests.
     */
    private boolean globalVoicePartPreloadRunning;
    private List<VoicePartRequest> globalVoicePartRequests = List.of();
    /**
     * Stamp of the run in progress; it becomes lastMtrVoiceVocabularyStamp when the run finishes,
     * whether it succeeded or not.
     */
    private long globalVoicePartPreloadStamp = Long.MIN_VALUE;
    /**
     * Candidate stamp being watched for stability, with the time it was first seen. The candidate
     * resets whenever the collected stamp changes or equals the last finished one.
     */
    private long observedMtrVoiceVocabularyStamp = Long.MIN_VALUE;
    private long observedMtrVoiceVocabularySinceMillis;
    /**
     * Stamp of the last finished run. A collected vocabulary with this stamp causes no work, and
     * Long.MIN_VALUE marks the first run after a world load in the log message.
     */
    private long lastMtrVoiceVocabularyStamp = Long.MIN_VALUE;
    private boolean clientStarted;
    private boolean closed;
    /**
     * NaN makes the first cache preparation mismatch. The comparison uses the bit pattern because
     * NaN never equals itself.
     */
    private double cachedGeometrySourceHeightOffsetBlocks = Double.NaN;

    /**
     * Only builds paths, the voicevox client, the engine manager and the executor; nothing starts
     * until onClientStarted.
     */
    public StationAnnouncer() {
        configDirectory = FabricLoader.getInstance().getConfigDir().resolve("gurigrui_pids_companion");
        soundsDirectory = configDirectory.resolve("sounds");
        configPath = configDirectory.resolve("station_announcer.json");
        voicevoxClient = new VoicevoxClient(configDirectory.resolve("voice_cache"));
        voicevoxEngineManager = new VoicevoxEngineManager(configDirectory, voicevoxClient);
        // Each worker thread gets a fixed name and daemon status, so worker threads are easy to
        // spot in a thread dump and never block JVM exit.
        preparationExecutor = Executors.newFixedThreadPool(2, runnable -> {
            final Thread thread = new Thread(runnable, "GURIGRUI PIDS Announcer Prep");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Runs once: later calls, and calls after close, return at once. Config is loaded first so the
     * mixer and engine manager start with current settings.
     */
    public synchronized void onClientStarted() {
        if (clientStarted || closed) return;
        clientStarted = true;
        reloadConfigIfNeeded();
        ensureWindowsMixer();
        voicevoxEngineManager.start();
    }

    /**
     * Main per-frame driver, holding the instance lock. The order matters. Config and source
     * selection run before the clock is read, so now comes from the right timeline. Finished
     * preparations are collected before new observations so their slots in pendingPreparations are
     * free. Scans come last, so announcements scheduled this tick are placed on the timeline in
     * the same call.
     */
    public synchronized void tick(final class_310 client) {
        if (client == null || closed) return;

        // A different client.field_1687 reference is treated as a world change. Every reservation,
        // approach controller, queued and virtual announcement, cache and pause marker is dropped.
        // All timers are zeroed so the next enabled tick rescans at once.
        if (client.field_1687 != activeWorld) {
            activeWorld = client.field_1687;
            nearbyPlatforms.clear();
            invalidatePlatformGeometry();
            nearbyPlatformSignature = "";
            nearbyPlatformCacheAuthoritativeAtMillis = 0;
            nearbyArrivalCacheHasData = false;
            lastListenerPosition = null;
            triggeredEvents.clear();
            approachStopControllers.clear();
            approachPlatformIds.clear();
            approachServiceKeys.clear();
            cancelPendingPreparations();
            readySequences.clear();
            virtualSequences.clear();
            virtualTimeline.clear();
            nextStationScanMillis = 0;
            nextArrivalRefreshMillis = 0;
            nextMixerSnapshotNanos = 0;
            nextApproachStopScanNanos = 0;
            timelineSourceSignature = "";
            globalTimelineActive = false;
            globalFeedGraceUntilWallMillis = 0;
            pausedTimelineNowMillis = Long.MIN_VALUE;
            pausedGlobalSnapshotReceivedAtNanos = Long.MIN_VALUE;
            pauseStartedAtNanos = Long.MIN_VALUE;
            compensatedGlobalSnapshotReceivedAtNanos = Long.MIN_VALUE;
            globalEstimateCompensationMillis = 0;
            soundLookupCache.clear();
            missingSoundLookupCache.clear();
            // Voice preloads reset too, so the vocabulary of the new world is collected and
            // generated from scratch.
            resetVoicePartPreloads();
            if (windowsMixer != null) windowsMixer.clear(System.currentTimeMillis());
        }

        reloadConfigIfNeeded();
        ensureWindowsMixer();
        synchronizeTimelineSource(client);

        // now is the timeline clock, frozen while client.method_1493() is true, not wall time.
        final long now = updatePauseClock(client);

        refreshSoundIndexIfNeeded(now);
        collectPreparedSequences();
        collectVoicePartPreloads();
        showVoicePartStatus(client, now);
        // Expired reservations and approach controllers are purged before observation, so freed
        // keys can be claimed again in this same tick.
        purgeOldTriggeredEvents(now);

        // While disabled or without a player, only the platform map and live audio are cleared.
        // Reservations, preparations and timeline entries stay and age out through the usual
        // purge.
        if (!config.enabled || client.field_1687 == null || client.field_1724 == null) {
            nearbyPlatforms.clear();
            if (windowsMixer != null) {
                windowsMixer.clear(now);
            }
            return;
        }

        // These run before the scans: approach loops can stop from the live vehicle scan without
        // waiting for an arrival refresh, and a large listener jump forces the scans below to run
        // this tick.
        stopPhysicallyStoppedApproaches(now);
        prewarmGlobalStaticVoiceParts(now);
        detectFastListenerMove(client, now);

        // The global feed replaces both the station scan and the MTR arrival request. Its refresh
        // interval comes from the global timeline settings rather than the performance settings.
        if (globalTimelineActive) {
            if (now >= nextArrivalRefreshMillis) {
                nextArrivalRefreshMillis = now + config.globalTimeline.scanMillis;
                observeGlobalFeedArrivals(client, now);
            }
        } else {
            // Nearby mode rescans stations and requests arrivals on two independent intervals.
            if (now >= nextStationScanMillis) {
                nextStationScanMillis = now + config.performance.stationScanMillis;
                refreshNearbyPlatforms(client, now);
            }
            // Arrivals are requested only when at least one platform is in range.
            if (!nearbyPlatforms.isEmpty() && now >= nextArrivalRefreshMillis) {
                nextArrivalRefreshMillis = now + config.performance.arrivalRefreshMillis;
                observeNearbyStationArrivals(now);
            }
        }

        // Runs every enabled tick, even when no scan happened, so loops and listener movement
        // still reach the mixer.
        playReadySequences(client, now);
    }

    /**
     * Rebuilds the in-range platform map from MTR stations near the player. Stations are tested
     * with a 16-block margin beyond the audible radius, so platforms just outside hearing are
     * already known when they become audible.
     */
    private void refreshNearbyPlatforms(final class_310 client, final long now) {
        final Position playerPosition = playerPosition(client);
        if (playerPosition == null) return;

        final Map<Long, PlatformAudioContext> refreshed = new HashMap<>();
        final LongAVLTreeSet signatureIds = new LongAVLTreeSet();

        try {
            final MinecraftClientData clientData = MinecraftClientData.getInstance();
            // Called before the loop so a replaced MTR data object or a new source height cannot
            // serve stale cached geometry.
            preparePlatformGeometryCache(clientData);
            for (final Station station : clientData.stations) {
                if (station == null || !station.isValid()) continue;
                if (!station.inArea(playerPosition, config.audioMixer.audibleRadiusBlocks + 16D)) continue;

                for (final Platform platform : station.savedRails) {
                    if (platform == null || !platform.isValid()) continue;
                    final long platformId = platform.getId();
                    final PlatformLineEmitter emitterGeometry = resolvePlatformGeometry(clientData, platform, null);
                    // A platform with no resolvable geometry is left out, so in nearby mode its
                    // arrivals are not announced.
                    if (emitterGeometry == null) continue;
                    signatureIds.add(platformId);
                    refreshed.put(platformId, new PlatformAudioContext(station.getId(), platformId, emitterGeometry));
                }
            }
        } catch (final Exception exception) {
            warnThrottled("Could not scan MTR stations for station announcements", exception);
            return;
        }

        // The tree set prints ids in ascending order, so the same platforms always produce the
        // same signature string.
        final String signature = signatureIds.toString();
        // Rebind queued audio to changed geometry before installing the
        // refreshed platform map.
        rebindChangedPlatformGeometry(refreshed);
        // Must run while nearbyPlatforms still holds the old map, because it reads the station ids
        // of the platforms that left.
        retireOutOfRangeApproachState(refreshed, now);
        nearbyPlatforms.clear();
        nearbyPlatforms.putAll(refreshed);

        // A new platform set forces an arrival refresh now and withholds empty-response
        // reconciliation for 3.5 s. For example, after a change at now = 10 000, an empty response
        // cannot mark approaches missing until 13 500.
        if (!signature.equals(nearbyPlatformSignature)) {
            nearbyPlatformSignature = signature;
            nearbyPlatformCacheAuthoritativeAtMillis = now + 3500L;
            nearbyArrivalCacheHasData = false;
            nextArrivalRefreshMillis = now;
        }
    }

    /**
     * Any cached emitter depends on both the MTR data instance and the source height, so a change
     * in either clears the whole cache.
     */
    private void preparePlatformGeometryCache(final MinecraftClientData clientData) {
        final double sourceHeight = config.audioMixer.sourceHeightOffsetBlocks;
        if (activeMtrClientData != clientData
                || Double.doubleToLongBits(cachedGeometrySourceHeightOffsetBlocks) != Double.doubleToLongBits(sourceHeight)) {
            platformGeometryCache.clear();
            activeMtrClientData = clientData;
            cachedGeometrySourceHeightOffsetBlocks = sourceHeight;
        }
    }

    /**
     * Forces the next preparePlatformGeometryCache call to rebuild, whatever data object it
     * receives.
     */
    private void invalidatePlatformGeometry() {
        platformGeometryCache.clear();
        activeMtrClientData = null;
        cachedGeometrySourceHeightOffsetBlocks = Double.NaN;
    }

    /**
     * Returns a platform's emitter line, reusing the cache when the platform object, both end
     * positions, the rail object, the rail length and the source height all match. An invalid
     * platform gives a point at explicitFallback, or null without one. On an exception,
     * fallbackPlatformGeometry supplies a straight line or a point, and that result is cached
     * under the inputs gathered so far.
     */
    private PlatformLineEmitter resolvePlatformGeometry(
            final MinecraftClientData clientData,
            final Platform platform,
            final VirtualAnnouncementEvent.EmitterPosition explicitFallback
    ) {
        if (platform == null || !platform.isValid()) {
            return explicitFallback == null ? null : PlatformLineEmitter.point(explicitFallback);
        }

        Position first = null;
        Position second = null;
        Rail rail = null;
        double railLength = Double.NaN;
        final double sourceHeight = config.audioMixer.sourceHeightOffsetBlocks;
        try {
            first = platform.getRandomPosition();
            if (first != null) second = platform.getOtherPosition(first);
            if (clientData != null && first != null && second != null) {
                // The two rail ends look up the platform's rail in the client position-to-rail
                // map. Its curve length lets samplePlatformGeometry follow bends instead of
                // drawing a straight chord.
                rail = Data.tryGet(clientData.positionsToRail, first, second);
                if (rail != null && rail.railMath != null) {
                    railLength = rail.railMath.getLength();
                }
            }

            // The rail length is compared by bit pattern, so NaN, meaning no rail found, still
            // matches a cached NaN.
            final CachedPlatformGeometry cached = platformGeometryCache.get(platform.getId());
            if (cached != null
                    && cached.matches(platform, first, second, rail, railLength, sourceHeight)) {
                return cached.emitterGeometry();
            }

            final PlatformLineEmitter geometry = samplePlatformGeometry(platform, first, second, rail,
                    railLength, sourceHeight, explicitFallback);
            if (geometry != null) {
                platformGeometryCache.put(platform.getId(), new CachedPlatformGeometry(
                        platform, first, second, rail, Double.doubleToLongBits(railLength),
                        Double.doubleToLongBits(sourceHeight), geometry
                ));
            }
            return geometry;
        } catch (final Exception exception) {
            warnThrottled("Could not resolve platform line-emitter geometry", exception);
            final PlatformLineEmitter fallback = fallbackPlatformGeometry(platform, first, second, sourceHeight, explicitFallback);
            if (fallback != null) {
                platformGeometryCache.put(platform.getId(), new CachedPlatformGeometry(
                        platform, first, second, rail, Double.doubleToLongBits(railLength),
                        Double.doubleToLongBits(sourceHeight), fallback
                ));
            }
            return fallback;
        }
    }

    /**
     * Samples the rail curve at even distances, raising each point by the source height. For
     * example, a 10-block rail gives ceil(10 / 4) = 3 segments, sampled at 0, 3.33, 6.67 and 10
     * blocks. A single missing sample abandons the curve for the straight fallback.
     */
    private static PlatformLineEmitter samplePlatformGeometry(
            final Platform platform,
            final Position first,
            final Position second,
            final Rail rail,
            final double railLength,
            final double sourceHeight,
            final VirtualAnnouncementEvent.EmitterPosition explicitFallback
    ) {
        if (rail != null && rail.railMath != null && Double.isFinite(railLength) && railLength > 0D) {
            final RailMath railMath = rail.railMath;
            // Always at least one segment, so a very short rail still yields a two-point line.
            final int segmentCount = Math.max(
                    1,
                    Math.min(PLATFORM_EMITTER_MAX_SEGMENTS, (int) Math.ceil(railLength / PLATFORM_EMITTER_SAMPLE_SPACING_BLOCKS))
            );
            final double[] xCoordinates = new double[segmentCount + 1];
            final double[] yCoordinates = new double[segmentCount + 1];
            final double[] zCoordinates = new double[segmentCount + 1];
            for (int index = 0; index <= segmentCount; index++) {
                final double distance = railLength * index / segmentCount;
                final Vector sample = railMath.getPosition(distance, false);
                if (sample == null) {
                    return fallbackPlatformGeometry(platform, first, second, sourceHeight, explicitFallback);
                }
                xCoordinates[index] = sample.x();
                yCoordinates[index] = sample.y() + sourceHeight;
                zCoordinates[index] = sample.z();
            }
            return PlatformLineEmitter.polyline(xCoordinates, yCoordinates, zCoordinates);
        }

        return fallbackPlatformGeometry(platform, first, second, sourceHeight, explicitFallback);
    }

    /**
     * Uses the block centres (plus 0.5 on x and z) of the two rail ends as a straight segment.
     * Failing that, it uses the explicit fallback point, then the platform midpoint. It returns
     * null only when none of these exists.
     */
    private static PlatformLineEmitter fallbackPlatformGeometry(
            final Platform platform,
            final Position first,
            final Position second,
            final double sourceHeight,
            final VirtualAnnouncementEvent.EmitterPosition explicitFallback
    ) {
        if (first != null && second != null) {
            return PlatformLineEmitter.polyline(
                    new double[] {first.getX() + 0.5D, second.getX() + 0.5D},
                    new double[] {first.getY() + sourceHeight, second.getY() + sourceHeight},
                    new double[] {first.getZ() + 0.5D, second.getZ() + 0.5D}
            );
        }
        if (explicitFallback != null) return PlatformLineEmitter.point(explicitFallback);
        final Position midpoint = platform == null ? null : platform.getMidPosition();
        return midpoint == null
                ? null
                : PlatformLineEmitter.point(midpoint.getX() + 0.5D, midpoint.getY() + sourceHeight, midpoint.getZ() + 0.5D);
    }

    /**
     * Compares block coordinates by value. Two nulls are equal through the identity check, and a
     * null against a non-null is unequal.
     */
    private static boolean samePosition(final Position first, final Position second) {
        if (first == second) return true;
        return first != null && second != null
                && first.getX() == second.getX()
                && first.getY() == second.getY()
                && first.getZ() == second.getZ();
    }

    /**
     * Chooses between the global feed, waiting for it, and nearby MTR arrivals, and tears down
     * every future announcement and platform cache when the choice changes. A fresh snapshot for
     * the current dimension always wins. An older snapshot of the same session is kept while
     * client.method_1493() is true, right after resume, or within the grace window, unless the
     * feed reports UNSUPPORTED.
     */
    private void synchronizeTimelineSource(final class_310 client) {
        final GlobalArrivalFeedSnapshot snapshot = GlobalArrivalFeedClient.snapshot();
        final long wallNow = System.currentTimeMillis();
        final boolean freshGlobal = isGlobalFeedFresh(snapshot) && isSnapshotForCurrentDimension(client, snapshot);
        final String snapshotSignature = globalSourceSignature(snapshot);
        final boolean sameGlobalSnapshot = !snapshotSignature.isEmpty()
                && snapshotSignature.equals(timelineSourceSignature) && isSnapshotForCurrentDimension(client, snapshot);
        // While paused or just resuming, a snapshot of the same session keeps
        // the global timeline active even if it is no longer fresh.
        final boolean resumingFromPause = !client.method_1493()
                && pausedTimelineNowMillis != Long.MIN_VALUE;
        final boolean confirmedUnsupported = GlobalArrivalFeedClient.status() == GlobalArrivalFeedClient.Status.UNSUPPORTED;
        if (freshGlobal || resumingFromPause && sameGlobalSnapshot) {
            // Each fresh or resumed snapshot extends the grace window to the larger of twice the
            // feed timeout and the timeout plus two scan intervals. With a 5 000 ms timeout and 1
            // 000 ms scans that is max(10 000, 7 000) = 10 000 ms from now.
            globalFeedGraceUntilWallMillis = saturatedAdd(
                    wallNow,
                    Math.max(config.globalTimeline.feedTimeoutMillis * 2L,
                            config.globalTimeline.feedTimeoutMillis
                                    + config.globalTimeline.scanMillis * 2L)
            );
        }
        final boolean retainGlobalSnapshot = sameGlobalSnapshot && !confirmedUnsupported
                && (client.method_1493() || resumingFromPause
                || wallNow <= globalFeedGraceUntilWallMillis);
        boolean useGlobal = freshGlobal || retainGlobalSnapshot;
        final String sourceSignature;
        if (useGlobal) {
            sourceSignature = snapshotSignature;
        } else if (config.globalTimeline.enabled && !config.globalTimeline.fallbackToNearby) {
            // Wait for the global feed instead of falling back to nearby arrivals.
            useGlobal = true;
            sourceSignature = "global-wait:" + currentNetworkDimension(client);
        } else {
            // The nearby signature uses the identifier's own toString, so it never equals a
            // global: or global-wait: signature.
            final String dimension = client.field_1687 == null
                    ? ""
                    : client.field_1687.method_27983().method_29177().toString();
            sourceSignature = "nearby:" + dimension;
        }

        // Same source as before: only the active flag is refreshed and nothing is cleared.
        if (sourceSignature.equals(timelineSourceSignature)) {
            globalTimelineActive = useGlobal;
            return;
        }

        globalTimelineActive = useGlobal;
        timelineSourceSignature = sourceSignature;
        // Announcements from the old source were timed against its clock, so all of them are
        // dropped and their audio is stopped.
        clearFutureAnnouncements(true);
        nearbyPlatforms.clear();
        invalidatePlatformGeometry();
        nearbyPlatformSignature = "";
        nearbyArrivalCacheHasData = false;
        nearbyPlatformCacheAuthoritativeAtMillis = 0;
        nextStationScanMillis = 0;
        nextArrivalRefreshMillis = 0;
        nextMixerSnapshotNanos = 0;
        compensatedGlobalSnapshotReceivedAtNanos = Long.MIN_VALUE;
        globalEstimateCompensationMillis = 0L;
        // Leaving global mode also ends the grace window, so a later snapshot must be fresh to
        // take over again.
        if (!useGlobal) globalFeedGraceUntilWallMillis = 0L;
    }

    private boolean isGlobalFeedFresh(final GlobalArrivalFeedSnapshot snapshot) {
        // Fresh only when the feature is enabled, the server offers the feed, and the snapshot
        // carries positive receive and server times.
        if (!config.globalTimeline.enabled || !GlobalArrivalFeedClient.isServerAvailable()) return false;
        if (snapshot == null || snapshot.receivedAtMillis() <= 0 || snapshot.serverCurrentMillis() <= 0) return false;
        // A receive time in the future counts as age zero rather than a negative age.
        final long age = Math.max(0L, System.currentTimeMillis() - snapshot.receivedAtMillis());
        return age <= config.globalTimeline.feedTimeoutMillis;
    }

    /**
     * Empty when the snapshot lacks times or a dimension. Callers treat an empty signature as
     * matching nothing, so such a snapshot can never be retained.
     */
    private String globalSourceSignature(final GlobalArrivalFeedSnapshot snapshot) {
        if (snapshot == null || snapshot.receivedAtMillis() <= 0 || snapshot.serverCurrentMillis() <= 0
                || snapshot.dimension().isEmpty()) {
            return "";
        }
        // Stable across polls of the same session and dimension.
        return "global:" + snapshot.sessionId() + ":" + snapshot.dimension();
    }

    private boolean isSnapshotForCurrentDimension(final class_310 client, final GlobalArrivalFeedSnapshot snapshot) {
        return snapshot != null && !snapshot.dimension().isEmpty()
                && snapshot.dimension().equals(currentNetworkDimension(client));
    }

    /**
     * Joins method_12836() and method_12832() of the identifier with a slash. Snapshot dimensions
     * are compared against this string; empty without a client or with a null client.field_1687.
     */
    private String currentNetworkDimension(final class_310 client) {
        if (client == null || client.field_1687 == null) return "";
        final class_2960 id = client.field_1687.method_27983().method_29177();
        return id.method_12836() + "/" + id.method_12832();
    }

    /**
     * True only when the global timeline is active and the snapshot belongs to the same session
     * and dimension as the current source.
     */
    private boolean isCurrentGlobalSnapshot(final GlobalArrivalFeedSnapshot snapshot) {
        return globalTimelineActive && !timelineSourceSignature.isEmpty()
                && timelineSourceSignature.equals(globalSourceSignature(snapshot));
    }

    /**
     * Builds the in-range platform set from the feed entries rather than from a station scan. Each
     * arrival's platform is kept when its emitter lies within the audible radius plus 16 blocks of
     * the player. Stopped services are then marked from docked entries and live vehicles, each
     * in-range arrival is observed, and approaches not seen in this pass are marked missing.
     */
    private void observeGlobalFeedArrivals(final class_310 client, final long now) {
        final GlobalArrivalFeedSnapshot snapshot = GlobalArrivalFeedClient.snapshot();
        if (!isCurrentGlobalSnapshot(snapshot) || !isSnapshotForCurrentDimension(client, snapshot)) return;
        if (client.field_1724 == null) return;

        final class_243 listener = client.field_1724.method_19538();
        final double scanRadius = config.audioMixer.audibleRadiusBlocks + 16D;
        final double scanRadiusSquared = scanRadius * scanRadius;

        final Map<Long, PlatformAudioContext> refreshed = new HashMap<>();
        final LongAVLTreeSet signatureIds = new LongAVLTreeSet();
        final MinecraftClientData clientData = MinecraftClientData.getInstance();
        preparePlatformGeometryCache(clientData);
        for (final GlobalArrivalFeedEntry arrival : snapshot.arrivals()) {
            PlatformAudioContext platformContext = refreshed.get(arrival.platformId());
            if (platformContext == null) {
                // Position carried in the feed entry, centred on its block and raised by the
                // source height. It is used when the platform is unknown to the local MTR data or
                // its geometry cannot be built.
                final VirtualAnnouncementEvent.EmitterPosition packetFallback =
                        new VirtualAnnouncementEvent.EmitterPosition(
                                arrival.platformX() + 0.5D,
                                arrival.platformY() + config.audioMixer.sourceHeightOffsetBlocks,
                                arrival.platformZ() + 0.5D
                        );
                final Platform platform = clientData == null
                        ? null
                        : clientData.platformIdMap.get(arrival.platformId());
                final PlatformLineEmitter emitterGeometry = platform == null
                        ? PlatformLineEmitter.point(packetFallback)
                        : resolvePlatformGeometry(clientData, platform, packetFallback);
                // Distance is measured to the nearest point of the emitter line, so a long
                // platform counts as in range when any part of it is.
                if (emitterGeometry == null
                        || emitterGeometry.distanceSquaredTo(listener.field_1352, listener.field_1351, listener.field_1350)
                        > scanRadiusSquared) {
                    continue;
                }
                platformContext = new PlatformAudioContext(arrival.stationId(), arrival.platformId(), emitterGeometry);
                refreshed.put(arrival.platformId(), platformContext);
            }
            // Only platforms that passed the range check reach this line, so the signature lists
            // in-range ids alone.
            signatureIds.add(arrival.platformId());
        }
        rebindChangedPlatformGeometry(refreshed);
        retireOutOfRangeApproachState(refreshed, now);
        nearbyPlatforms.clear();
        nearbyPlatforms.putAll(refreshed);
        nearbyPlatformSignature = signatureIds.toString();
        // Feed data counts as authoritative at once, so missing approaches are reconciled in this
        // same pass without the 3.5 s wait.
        nearbyArrivalCacheHasData = true;
        nearbyPlatformCacheAuthoritativeAtMillis = now;

        // Unites vehicles seen at rest locally with entries the feed reports as docked. A new set
        // is built because stoppedServiceIndex may return an immutable empty set.
        final Set<LiveServiceKey> stoppedServices = new HashSet<>(stoppedServiceIndex());
        for (final GlobalArrivalFeedEntry arrival : snapshot.arrivals()) {
            if (arrival.docked()) {
                stoppedServices.add(new LiveServiceKey(
                        arrival.departureIndex(), arrival.routeId(), arrival.platformId()));
            }
        }
        markStoppedApproaches(stoppedServices, now);
        // Null when no approach controllers exist. Key collection is then skipped, and
        // stopMissingApproachLoops returns at once.
        final Set<String> observedApproachKeys = approachStopControllers.isEmpty() ? null : new HashSet<>();

        for (final GlobalArrivalFeedEntry arrival : snapshot.arrivals()) {
            final PlatformAudioContext platformContext = nearbyPlatforms.get(arrival.platformId());
            if (platformContext == null) continue;
            final ArrivalData adapted = ArrivalData.fromGlobal(arrival);
            try {
                // Only arrivals still approaching and not stopped add their key; any other
                // approach becomes a candidate for the missing grace.
                if (observeArrival(adapted, platformContext, stoppedServices, now) && observedApproachKeys != null) {
                    observedApproachKeys.add(finalApproachKey(adapted));
                }
            } catch (final Exception exception) {
                warnThrottled("Global station announcement observation failed", exception);
            }
        }
        stopMissingApproachLoops(observedApproachKeys, now);
    }

    /**
     * Asks the MTR arrivals cache about every in-range platform and observes each response against
     * its platform context.
     */
    private void observeNearbyStationArrivals(final long now) {
        final LongAVLTreeSet platformIds = new LongAVLTreeSet();
        platformIds.addAll(nearbyPlatforms.keySet());
        if (platformIds.isEmpty()) return;

        final ObjectArrayList<ArrivalResponse> arrivals;
        try {
            arrivals = ArrivalsCacheClient.INSTANCE.requestArrivals(platformIds);
        } catch (final Exception exception) {
            warnThrottled("Could not request station arrivals for station announcements", exception);
            return;
        }

        // A null response is ignored entirely; nothing is marked missing from it.
        if (arrivals == null) return;
        if (arrivals.isEmpty()) {
            // An empty response only stops approach loops once the cache has
            // had data and the platform set is authoritative.
            if (nearbyArrivalCacheHasData && now >= nearbyPlatformCacheAuthoritativeAtMillis) {
                stopMissingApproachLoops(Set.of(), now);
            }
            return;
        }

        nearbyArrivalCacheHasData = true;
        // Nearby arrivals never carry a docked flag, so stoppage here comes only from the vehicle
        // scan.
        final Set<LiveServiceKey> stoppedServices = stoppedServiceIndex();
        final Set<String> observedApproachKeys = approachStopControllers.isEmpty() ? null : new HashSet<>();

        for (final ArrivalResponse arrival : arrivals) {
            if (arrival == null) continue;
            final ArrivalData adapted = ArrivalData.fromLocal(arrival);
            final PlatformAudioContext platformContext = nearbyPlatforms.get(adapted.getPlatformId());
            if (platformContext == null) continue;
            try {
                if (observeArrival(adapted, platformContext, stoppedServices, now) && observedApproachKeys != null) {
                    observedApproachKeys.add(finalApproachKey(adapted));
                }
            } catch (final Exception exception) {
                warnThrottled("Station announcement observation failed", exception);
            }
        }
        // Missing approaches are only reconciled once the platform set is authoritative.
        if (now >= nearbyPlatformCacheAuthoritativeAtMillis) {
            stopMissingApproachLoops(observedApproachKeys, now);
        }
    }

    /**
     * Decides which announcements are due for one arrival and schedules them. It runs on every
     * pass, while triggeredEvents keeps each announcement from starting twice. Returns false when
     * the train has departed or is physically stopped, which callers read as the approach no
     * longer being observed.
     */
    private boolean observeArrival(
            final ArrivalData arrival,
            final PlatformAudioContext platformContext,
            final Set<LiveServiceKey> stoppedServices,
            final long now
    ) {
        final long arrivalMillis = displayArrival(arrival);
        final long departureMillis = displayDeparture(arrival);

        // Stopped if the feed flags the entry as docked or a resting vehicle matches its departure
        // index, route and platform.
        final boolean physicallyStopped = arrival.getDocked() || stoppedServices.contains(liveServiceKey(arrival));
        final String trainKey = trainKey(arrival);
        final String finalKey = finalApproachKey(trainKey);
        final AnnouncementSequence.ApproachStopController activeApproachStopController =
                approachStopControllers.get(finalKey);
        // An existing approach loop is updated before the departure check. A stopped train
        // therefore reaches its controller even after departure time. Otherwise the stop deadline
        // is pushed to at least arrival or the missing grace ahead, and the reservation is kept
        // until a minute past arrival.
        if (activeApproachStopController != null) {
            if (physicallyStopped) {
                activeApproachStopController.markStopped(now);
            } else if (departureMillis > now) {
                activeApproachStopController.markObserved(Math.max(
                        arrivalMillis,
                        now + config.timings.approachMissingGraceMillis
                ));
            }
            triggeredEvents.computeIfPresent(
                    finalKey,
                    (ignored, value) -> Math.max(value, arrivalMillis + 60_000L)
            );
        }

        // Past departure there is nothing left to announce.
        if (departureMillis <= now) return false;

        ensureRouteSoundFolders(arrival);

        final String platformName = localized(arrival.getPlatformName());
        final long platformId = arrival.getPlatformId();
        final int platformNumber = platformNumber(platformName, platformId);
        // The voice alternates with platform number parity: platform 3 uses the odd-platform
        // speaker and platform 4 the even one.
        final VoiceProfile voice = voiceProfile(platformNumber);
        final long untilArrival = arrivalMillis - now;
        final long untilDeparture = departureMillis - now;

        // Preview fires while arrival is inside the prepare window yet more than max(10 s, final
        // target) away. For example, with a 60 s window, a 15 s final target and arrival 40 s
        // ahead, 40 ≤ 60 and 40 > 15, so it is scheduled to start arrivalPreviewMillis before
        // arrival.
        if (arrivalMillis > now && untilArrival <= config.timings.arrivalPreviewPrepareMillis
                && untilArrival > Math.max(10_000L, config.timings.arrivalFinalTargetMillis)) {
            scheduleSpeech(
                    "preview:" + trainKey,
                    PRIORITY_PREVIEW,
                    arrivalMillis - config.timings.arrivalPreviewMillis,
                    arrivalMillis,
                    previewSpeechParts(arrival, platformName),
                    voice,
                    soundParts(routeSound(arrival, "chime", config.sounds.chime)),
                    List.of(),
                    0L,
                    announcementSlotKey("preview", arrival, arrivalMillis - config.timings.arrivalPreviewMillis),
                    platformContext,
                    "preview"
            );
        }

        // Final approach starts at least one second before arrival. It is scheduled once arrival
        // falls inside the larger of that lead and the final prepare window, and never for a train
        // already stopped.
        final long finalApproachStartBeforeArrivalMillis =
                Math.max(1_000L, config.timings.arrivalFinalTargetMillis);
        final long finalApproachScheduleWindowMillis = Math.max(
                finalApproachStartBeforeArrivalMillis,
                config.timings.arrivalFinalPrepareMillis
        );
        if (!physicallyStopped && arrivalMillis > now
                && untilArrival <= finalApproachScheduleWindowMillis) {
            // The controller is created or reused before scheduling so the looping bell can read
            // its stop time. The platform and service keys let range retirement and vehicle scans
            // find it.
            final AnnouncementSequence.ApproachStopController stopController =
                    approachStopControllers.computeIfAbsent(
                            finalKey,
                            ignored -> new AnnouncementSequence.ApproachStopController()
                    );
            approachPlatformIds.put(finalKey, platformId);
            approachServiceKeys.put(finalKey, liveServiceKey(arrival));
            stopController.markObserved(Math.max(
                    arrivalMillis,
                    now + config.timings.approachMissingGraceMillis
            ));
            triggeredEvents.computeIfPresent(
                    finalKey,
                    (ignored, value) -> Math.max(value, arrivalMillis + 60_000L)
            );

            scheduleSpeech(
                    finalKey,
                    PRIORITY_FINAL_APPROACH,
                    arrivalMillis - finalApproachStartBeforeArrivalMillis,
                    arrivalMillis,
                    finalApproachSpeechParts(arrival, platformName),
                    voice,
                    List.of(),
                    soundParts(routeSound(arrival, "approach_bell", config.sounds.approachBell)),
                    0L,
                    announcementSlotKey("final", arrival,
                            arrivalMillis - finalApproachStartBeforeArrivalMillis),
                    true,
                    stopController,
                    platformContext,
                    "final_approach"
            );
        }

        // Delay notices fire while the deviation reaches the threshold and arrival lies between
        // the end and start offsets. They repeat once per delayRepeatMillis: with a 60 000 ms
        // interval at now = 125 000, the bucket is 2 and the play time 120 000, so a new key
        // appears only when now reaches 180 000.
        if (arrivalMillis > now && arrival.getDeviation() >= config.timings.delayThresholdMillis
                && untilArrival <= config.timings.delayStartBeforeArrivalMillis
                && untilArrival > config.timings.delayEndBeforeArrivalMillis) {
            final long interval = Math.max(1L, config.timings.delayRepeatMillis);
            final long intervalBucket = Math.floorDiv(now, interval);
            final long delayPlayAtMillis = intervalBucket * interval;
            scheduleSpeech(
                    "delay:" + trainKey + ":" + intervalBucket,
                    PRIORITY_DELAY,
                    delayPlayAtMillis,
                    arrivalMillis - config.timings.delayEndBeforeArrivalMillis,
                    delaySpeechParts(arrival),
                    voice,
                    soundParts(routeSound(arrival, "chime", config.sounds.chime)),
                    List.of(),
                    0L,
                    announcementSlotKey("delay", arrival, delayPlayAtMillis),
                    platformContext,
                    "delay"
            );
        }

        // Departure is armed once arrival is close enough and departure lies within
        // arrivalPreviewMillis. The sequence is end-aligned, so melody, speech and trailing
        // silence finish together at departure minus departureEndSafetyMillis.
        if (untilArrival <= config.timings.departureArmBeforeArrivalMillis
                && untilDeparture <= config.timings.arrivalPreviewMillis) {
            final SoundCandidate departureMelody = departureMelody(arrival);
            scheduleSpeech(
                    "departure:" + trainKey,
                    PRIORITY_DEPARTURE,
                    departureMillis - config.timings.departureEndSafetyMillis,
                    departureMillis,
                    departureSpeechParts(arrival, platformName),
                    voice,
                    soundParts(departureMelody),
                    silenceParts(DEPARTURE_TRAILING_SILENCE_MILLIS),
                    departureMillis - config.timings.departureEndSafetyMillis,
                    announcementSlotKey("departure", arrival,
                            departureMillis - config.timings.departureEndSafetyMillis),
                    platformContext,
                    "departure"
            );
        }
        return !physicallyStopped;
    }

    /**
     * Wraps an optional sound as a zero- or one-element list.
     */
    private static List<SoundCandidate> soundParts(final SoundCandidate candidate) {
        return candidate == null ? List.of() : List.of(candidate);
    }

    /**
     * A candidate with a null path stands for silence; zero or negative lengths give no part.
     */
    private static List<SoundCandidate> silenceParts(final long durationMillis) {
        return durationMillis <= 0L ? List.of() : List.of(new SoundCandidate(null, durationMillis));
    }

    /**
     * Overload for announcements that do not loop and have no stop controller.
     */
    private void scheduleSpeech(
            final String key,
            final int priority,
            final long requestedPlayAt,
            final long expiresAt,
            final List<SpeechPart> speechParts,
            final VoiceProfile voice,
            final List<SoundCandidate> before,
            final List<SoundCandidate> after,
            final long targetEndMillis,
            final String slotDedupeKey,
            final PlatformAudioContext platformContext,
            final String announcementType
    ) {
        scheduleSpeech(
                key,
                priority,
                requestedPlayAt,
                expiresAt,
                speechParts,
                voice,
                before,
                after,
                targetEndMillis,
                slotDedupeKey,
                false,
                null,
                platformContext,
                announcementType
        );
    }

    /**
     * Reserves up to three dedupe keys in order: the event key, the family slot key, then the
     * audio content key. If a later key is already taken, the earlier ones are released so another
     * path can still claim them. Audio parts are then assembled on the executor. All reservations
     * expire one minute after expiresAt.
     */
    private void scheduleSpeech(
            final String key,
            final int priority,
            final long requestedPlayAt,
            final long expiresAt,
            final List<SpeechPart> speechParts,
            final VoiceProfile voice,
            final List<SoundCandidate> before,
            final List<SoundCandidate> after,
            final long targetEndMillis,
            final String slotDedupeKey,
            final boolean loopLastPartUntilStop,
            final AnnouncementSequence.ApproachStopController stopController,
            final PlatformAudioContext platformContext,
            final String announcementType
    ) {
        final long now = nowMillis();
        if (speechParts == null || speechParts.isEmpty()) return;
        if (platformContext == null || platformContext.emitterGeometry() == null) return;
        // Back-pressure: new work is refused while as many preparations are in flight as ready
        // sequences are allowed, with a minimum of one. The event is not reserved, so a later pass
        // can schedule it.
        if (pendingPreparations.size() >= Math.max(1, config.maxReadyAnnouncements)) return;

        final String speechSignature = speechSignature(speechParts);
        if (speechSignature.isBlank()) return;
        if (expiresAt <= now) return;

        final long ttl = expiresAt + 60_000L;
        // putIfAbsent makes check and reserve a single step for the key.
        if (triggeredEvents.putIfAbsent(key, ttl) != null) return;
        final String slotKey = safe(slotDedupeKey);
        if (!slotKey.isBlank() && triggeredEvents.putIfAbsent(slotKey, ttl) != null) {
            // Removing by key and value releases only this call's reservation, never one another
            // call made with a different expiry.
            triggeredEvents.remove(key, ttl);
            return;
        }
        final String audioDedupeKey = audioDedupeKey(
                platformContext.stationId(),
                platformContext.platformId(),
                announcementType,
                priority,
                requestedPlayAt,
                speechSignature,
                voice.speakerId(),
                before,
                after,
                targetEndMillis
        );
        // The audio key is skipped when it equals the event key. That key was just reserved, so
        // the check would always reject it.
        if (!audioDedupeKey.equals(key) && triggeredEvents.putIfAbsent(audioDedupeKey, ttl) != null) {
            triggeredEvents.remove(key, ttl);
            if (!slotKey.isBlank()) triggeredEvents.remove(slotKey, ttl);
            return;
        }

        // Runs on a preparation thread. A synthesis failure releases the reservations so a later
        // pass can retry. An endpoint failure the client marks as not safe to retry keeps them, so
        // the same announcement is not attempted again before they expire.
        final CompletableFuture<AnnouncementSequence> future = CompletableFuture.supplyAsync(() -> {
            try {
                final List<AnnouncementSequence.AudioPart> parts = new ArrayList<>();
                addSoundParts(parts, before);
                if (!addSpeechParts(parts, speechParts, voice)) {
                    releaseFailedAnnouncementReservation(key, slotKey, audioDedupeKey, ttl);
                    return null;
                }
                addSoundParts(parts, after);
                if (parts.isEmpty()) return null;

                // End-aligned sequences move their start back by the total media length. For
                // example, a target end of 60 000 with 8 000 ms of sound and 2 000 ms of silence
                // gives playAt 50 000.
                long playAt = requestedPlayAt;
                if (targetEndMillis > 0L) {
                    long duration = 0L;
                    for (final AnnouncementSequence.AudioPart part : parts) {
                        duration += Math.max(0L, part.durationMillis());
                    }
                    playAt = targetEndMillis - duration;
                }
                // Looping needs a controller and a non-empty after list. The last part, the
                // approach bell, then repeats until the controller's stop time, which becomes the
                // logical end.
                final boolean loop = loopLastPartUntilStop && stopController != null && !after.isEmpty();
                final long mediaDuration = totalDuration(parts);
                final long logicalEnd = loop
                        ? stopController.stopAtMillis()
                        : Math.min(expiresAt, saturatedAdd(playAt, mediaDuration));
                // Dropped when the sequence would end before it starts or has already ended by the
                // current timeline time.
                if (logicalEnd <= playAt || logicalEnd <= nowMillis()) return null;
                return new AnnouncementSequence(key, priority, playAt, expiresAt, logicalEnd - 1L,
                        List.copyOf(parts), stopController, loop,
                        platformContext.stationId(), platformContext.platformId(),
                        safe(announcementType), platformContext.emitterGeometry());
            } catch (final Exception exception) {
                if (!(exception instanceof VoicevoxClient.EndpointFailureException endpointFailure)
                        || endpointFailure.safeToRetry()) {
                    releaseFailedAnnouncementReservation(key, slotKey, audioDedupeKey, ttl);
                }
                warnThrottled("Station announcement preparation failed: " + key, exception);
                return null;
            }
        }, preparationExecutor);
        pendingPreparations.add(future);
    }

    /**
     * Releases every dedupe reservation taken for an announcement whose
     * preparation failed, so a later observation can schedule it again.
     */
    private synchronized void releaseFailedAnnouncementReservation(
            final String key,
            final String slotKey,
            final String audioDedupeKey,
            final long retentionMillis
    ) {
        // Called from preparation threads; the method's synchronized modifier orders it with tick,
        // which owns triggeredEvents. Each remove matches the retention value, so a newer
        // reservation for the same key survives.
        triggeredEvents.remove(key, retentionMillis);
        if (!slotKey.isBlank()) triggeredEvents.remove(slotKey, retentionMillis);
        if (!audioDedupeKey.equals(key)) triggeredEvents.remove(audioDedupeKey, retentionMillis);
    }

    /**
     * Slot key shared by announcements of one family for the same service,
     * bucketed by the delay repeat interval around the given anchor time.
     */
    private String announcementSlotKey(
            final String family,
            final ArrivalData arrival,
            final long anchorMillis
    ) {
        // The delay interval doubles as the slot width. Two announcements of one family for the
        // same platform, route, departure index and destination share a slot when their anchors
        // fall in the same bucket: with a 60 000 ms interval, anchors 61 000 and 119 000 both map
        // to slot 1.
        final long interval = Math.max(1L, config.timings.delayRepeatMillis);
        final long slot = Math.floorDiv(anchorMillis, interval);
        return "slot:" + safe(family)
                + ":" + arrival.getPlatformId()
                + ":" + arrival.getRouteId()
                + ":" + arrival.getDepartureIndex()
                + ":" + localized(arrival.getDestination())
                + ":" + slot;
    }

    /**
     * Files that vanished since lookup are skipped quietly, so a sequence can end up with fewer
     * parts than requested.
     */
    private void addSoundParts(
            final List<AnnouncementSequence.AudioPart> parts,
            final List<SoundCandidate> candidates
    ) {
        for (final SoundCandidate candidate : candidates) {
            if (candidate == null) continue;
            if (candidate.path() == null) {
                // A candidate without a path is silence of the given duration.
                if (candidate.durationMillis() > 0L) {
                    parts.add(new AnnouncementSequence.AudioPart(null, candidate.durationMillis()));
                }
                continue;
            }
            if (!Files.isRegularFile(candidate.path())) continue;
            parts.add(new AnnouncementSequence.AudioPart(
                    candidate.path(), Math.max(0L, candidate.durationMillis())));
        }
    }

    /**
     * Synthesizes each non-blank part in order, reading each duration from voicevoxClient. A null
     * path aborts the sequence, so a half-spoken announcement is never queued.
     */
    private boolean addSpeechParts(
            final List<AnnouncementSequence.AudioPart> parts,
            final List<SpeechPart> speechParts,
            final VoiceProfile voice
    ) throws IOException, InterruptedException {
        for (final SpeechPart speechPart : speechParts) {
            final String text = speechPart == null ? "" : cleanSpeechPart(speechPart.text());
            if (text.isBlank()) continue;

            final Path voicePath = synthesizeVoicePart(text, voice);
            if (voicePath == null) return false;
            parts.add(new AnnouncementSequence.AudioPart(voicePath, voicevoxClient.durationMillis(voicePath)));
        }
        return true;
    }

    /**
     * Serialises synthesis of one speaker and text across threads. The lock entry is removed after
     * use, so the map holds only phrases in progress.
     */
    private Path synthesizeVoicePart(final String text, final VoiceProfile voice) throws IOException, InterruptedException {
        final String key = voicePartKey(voice, text);
        final Object lock = voicePartLocks.computeIfAbsent(key, ignored -> new Object());
        synchronized (lock) {
            try {
                return voicevoxClient.synthesize(text, voice.speakerId(), voice.speakerName(), voice.speakerFallbacks());
            } finally {
                voicePartLocks.remove(key, lock);
            }
        }
    }

    /**
     * Content key covering station, platform, type, priority, timing bucket, speaker, text and
     * sound lists. It suppresses identical audio reached through different event keys. Buckets are
     * normally 500 ms: a requested start of 12 345 678 ms gives anchor 24 691.
     */
    private String audioDedupeKey(
            final long stationId,
            final long platformId,
            final String announcementType,
            final int priority,
            final long requestedPlayAt,
            final String text,
            final int speakerId,
            final List<SoundCandidate> before,
            final List<SoundCandidate> after,
            final long targetEndMillis
    ) {
        final long timingAnchor;
        if (targetEndMillis > 0L) {
            // Anchor on the target end time rather than the computed start.
            timingAnchor = Math.floorDiv(targetEndMillis, 500L);
        } else if (priority == PRIORITY_DELAY) {
            // Delay alerts are deduplicated once per delay repeat interval.
            timingAnchor = Math.floorDiv(
                    requestedPlayAt,
                    Math.max(1L, config.timings.delayRepeatMillis)
            );
        } else {
            timingAnchor = Math.floorDiv(requestedPlayAt, 500L);
        }
        final StringBuilder builder = new StringBuilder("audio:");
        builder.append(stationId).append(':')
                .append(platformId).append(':')
                .append(safe(announcementType)).append(':')
                .append(priority).append(':')
                .append(timingAnchor).append(':')
                .append(speakerId).append(':')
                .append(safe(text));
        appendSoundDedupe(builder, before);
        appendSoundDedupe(builder, after);
        return builder.toString();
    }

    /**
     * Sounds add only file name and duration, so same-named files in different folders give the
     * same key. A lone '-' marks an empty or null list.
     */
    private static void appendSoundDedupe(final StringBuilder builder, final List<SoundCandidate> candidates) {
        builder.append(':');
        if (candidates == null || candidates.isEmpty()) {
            builder.append('-');
            return;
        }
        for (final SoundCandidate candidate : candidates) {
            if (candidate == null || candidate.path() == null) {
                builder.append("null,");
                continue;
            }
            builder.append(candidate.path().getFileName())
                    .append('@').append(candidate.durationMillis()).append(',');
        }
    }

    /**
     * Resolves a configured file relative to the sounds folder. A configured positive duration is
     * used as given instead of decoding.
     */
    private SoundCandidate soundPath(final StationAnnouncerConfig.SoundFile soundFile) {
        if (soundFile == null || soundFile.file == null || soundFile.file.isBlank()) return null;
        return soundCandidate(soundsDirectory.resolve(soundFile.file), soundFile.durationMillis);
    }

    /**
     * Forgets lookups every rescan interval so added or removed files are noticed. Durations stay
     * cached, keyed by size and modification time. The default folder layout is recreated if
     * deleted.
     */
    private void refreshSoundIndexIfNeeded(final long now) {
        if (now < nextSoundIndexRefreshMillis) return;
        nextSoundIndexRefreshMillis = now + config.performance.soundIndexRescanMillis;
        soundLookupCache.clear();
        missingSoundLookupCache.clear();
        ensureSoundTypeFolders(soundsDirectory.resolve("default"));
    }

    /**
     * Creates the type subfolders under each friendly route folder name, once per raw route name
     * for the life of the object.
     */
    private void ensureRouteSoundFolders(final ArrivalData arrival) {
        final String routeName = rawRouteName(arrival);
        if (!ensuredRouteSoundFolders.add(routeName)) return;

        final LinkedHashSet<String> folders = new LinkedHashSet<>();
        addFriendlyRouteFolderNames(folders, routeName);
        for (final String folderName : folders) {
            ensureSoundTypeFolders(soundsDirectory.resolve(folderName));
        }
    }

    private void ensureSoundTypeFolders(final Path folder) {
        ensureSoundFolder(folder);
        for (final String soundTypeFolder : SOUND_TYPE_FOLDERS) {
            ensureSoundFolder(folder.resolve(soundTypeFolder));
        }
    }

    /**
     * The folder is recorded only after creation succeeds, so a failure is retried on the next
     * call; warnings are throttled.
     */
    private void ensureSoundFolder(final Path folder) {
        try {
            final String key = folder.toAbsolutePath().normalize().toString();
            if (ensuredSoundFolders.contains(key)) return;
            Files.createDirectories(folder);
            ensuredSoundFolders.add(key);
        } catch (final Exception exception) {
            warnThrottled("Could not create station announcement sound folder: " + folder, exception);
        }
    }

    /**
     * Lookup order is the route folders, then the default folder, then the configured file.
     */
    private SoundCandidate routeSound(
            final ArrivalData arrival,
            final String baseName,
            final StationAnnouncerConfig.SoundFile legacyFallback
    ) {
        final SoundCandidate routeSound = soundFromRouteFolders(arrival, baseName);
        if (routeSound != null) return routeSound;

        final SoundCandidate defaultSound = soundFromFolder(soundsDirectory.resolve("default"), baseName);
        if (defaultSound != null) return defaultSound;

        return soundPath(legacyFallback);
    }

    /**
     * Folder candidates in priority order: names from the client route name, then from the
     * arrival's route name, then the numeric route id. The linked set keeps that order and drops
     * repeats.
     */
    private SoundCandidate soundFromRouteFolders(final ArrivalData arrival, final String baseName) {
        final LinkedHashSet<String> folders = new LinkedHashSet<>();
        addRouteFolderNames(folders, rawRouteName(arrival));
        try {
            addRouteFolderNames(folders, arrival.getRouteName());
        } catch (final Exception ignored) {
        }
        folders.add(Long.toString(arrival.getRouteId()));

        for (final String folderName : folders) {
            final SoundCandidate candidate = soundFromFolder(soundsDirectory.resolve(folderName), baseName);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Prefers a subfolder named after the base name, taking the alphabetically first sound in it,
     * then base.ogg, then base.wav. Hits and misses are both cached until the next rescan.
     */
    private SoundCandidate soundFromFolder(final Path folder, final String baseName) {
        if (folder == null || baseName == null || baseName.isBlank()) return null;

        final String cacheKey = folder.toAbsolutePath().normalize() + "|" + baseName;
        final SoundCandidate cached = soundLookupCache.get(cacheKey);
        if (cached != null) return cached;
        if (missingSoundLookupCache.contains(cacheKey)) return null;

        SoundCandidate candidate = firstSoundInFolder(folder.resolve(baseName));
        if (candidate == null) {
            // A loose file is looked up only when the subfolder is absent or holds no usable
            // sound.
            for (final String extension : List.of(".ogg", ".wav")) {
                final Path path = folder.resolve(baseName + extension);
                if (Files.isRegularFile(path)) {
                    candidate = soundCandidate(path, 0L);
                    break;
                }
            }
        }

        if (candidate == null) {
            missingSoundLookupCache.add(cacheKey);
        } else {
            soundLookupCache.put(cacheKey, candidate);
        }
        return candidate;
    }

    /**
     * Case-insensitive sorting makes the choice independent of directory listing order. A file
     * with a bad header or unreadable length is passed over for the next one.
     */
    private SoundCandidate firstSoundInFolder(final Path folder) {
        if (folder == null || !Files.isDirectory(folder)) return null;
        final List<Path> candidates = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (final Path path : stream) {
                if (!Files.isRegularFile(path)) continue;
                final String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!fileName.endsWith(".ogg") && !fileName.endsWith(".wav")) continue;
                candidates.add(path);
            }
        } catch (final Exception exception) {
            warnThrottled("Could not scan station announcement sound folder: " + folder, exception);
            return null;
        }

        if (candidates.isEmpty()) return null;
        candidates.sort(Comparator.comparing(
                file -> file.getFileName().toString(),
                String.CASE_INSENSITIVE_ORDER
        ));
        for (final Path candidate : candidates) {
            final SoundCandidate soundCandidate = soundCandidate(candidate, 0L);
            if (soundCandidate != null) return soundCandidate;
        }
        return null;
    }

    /**
     * A positive configured duration skips decoding. Otherwise the decoded length is used, and -1
     * from detection rejects the file.
     */
    private SoundCandidate soundCandidate(final Path path, final long configuredDurationMillis) {
        if (path == null || !Files.isRegularFile(path)) return null;
        if (!hasSupportedSoundHeader(path)) return null;
        // A decoded length of 0, meaning unknown, is still accepted; such parts are later skipped
        // by toVirtualEvent.
        final long durationMillis = configuredDurationMillis > 0L
                ? configuredDurationMillis
                : detectedSoundDurationMillis(path);
        if (durationMillis < 0L) return null;
        return new SoundCandidate(path, durationMillis);
    }

    private long detectedSoundDurationMillis(final Path path) {
        try {
            if (!Files.isRegularFile(path)) return 0L;
            final String key = path.toAbsolutePath().normalize()
                    + "|" + Files.size(path)
                    + "|" + Files.getLastModifiedTime(path).toMillis();
            // Known-bad files return -1 before any decoding.
            if (invalidSoundFileKeys.contains(key)) return -1L;

            final Long cached = soundDurationCache.get(key);
            if (cached != null) return cached;

            final long durationMillis = readSoundDurationMillis(path);
            // At 512 entries one arbitrary entry is evicted before adding. HashMap iteration order
            // is not insertion order, so the victim is not necessarily the oldest.
            if (soundDurationCache.size() >= 512) {
                soundDurationCache.remove(soundDurationCache.keySet().iterator().next());
            }
            soundDurationCache.put(key, durationMillis);
            return durationMillis;
        } catch (final Exception exception) {
            warnThrottled("Could not inspect station announcement sound file: " + path, exception);
            return -1L;
        }
    }

    /**
     * Accepts only Ogg streams, by the OggS signature, and RIFF files tagged WAVE, checking the
     * first twelve bytes. Any other file is logged once per path, size and modification time and
     * then rejected.
     */
    private boolean hasSupportedSoundHeader(final Path path) {
        try (InputStream inputStream = Files.newInputStream(path)) {
            final byte[] header = inputStream.readNBytes(12);
            if (header.length < 4) return false;
            final boolean ogg = header[0] == 'O' && header[1] == 'g' && header[2] == 'g' && header[3] == 'S';
            final boolean wav = header.length >= 12
                    && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                    && header[8] == 'W' && header[9] == 'A' && header[10] == 'V' && header[11] == 'E';
            if (ogg || wav) return true;

            final String key = path.toAbsolutePath().normalize()
                    + "|" + Files.size(path)
                    + "|" + Files.getLastModifiedTime(path).toMillis();
            if (invalidSoundFileKeys.add(key)) {
                LOGGER.warn("Skipping unsupported station announcement sound file: {}", path);
            }
            return false;
        } catch (final Exception exception) {
            warnThrottled("Could not inspect station announcement sound header: " + path, exception);
            return false;
        }
    }

    /**
     * Duration is frames × 1000 / rate, rounded: 88 200 frames at 44 100 Hz gives 2 000 ms. An
     * unknown length gives 0. A decoder failure marks the file invalid and gives -1.
     */
    private long readSoundDurationMillis(final Path path) throws IOException {
        try (StreamingAudioDecoder decoder = StreamingAudioDecoderFactory.DEFAULT.open(path)) {
            final long frames = decoder.totalFrames();
            final int rate = decoder.sampleRate();
            if (frames <= 0L || rate <= 0) return 0L;
            return Math.round(frames * 1000.0D / rate);
        } catch (final Exception exception) {
            final String key = path.toAbsolutePath().normalize()
                    + "|" + Files.size(path)
                    + "|" + Files.getLastModifiedTime(path).toMillis();
            invalidSoundFileKeys.add(key);
            warnThrottled("Could not read streaming sound duration: " + path, exception);
            return -1L;
        }
    }

    /**
     * Moves finished preparations into readySequences, swapping in the platform's current geometry
     * in case it changed during preparation. Expired entries are then removed. When more than
     * maxReadyAnnouncements remain, the list is sorted by priority, then start time, and the tail
     * is dropped.
     */
    private void collectPreparedSequences() {
        final long now = nowMillis();
        pendingPreparations.removeIf(future -> {
            if (!future.isDone()) return false;
            try {
                final AnnouncementSequence sequence = future.getNow(null);
                if (sequence != null && sequence.expiresAtMillis() > now) {
                    final PlatformAudioContext current = nearbyPlatforms.get(sequence.platformId());
                    readySequences.add(current == null
                            ? sequence
                            : sequence.withEmitterGeometry(current.emitterGeometry()));
                }
            } catch (final Exception exception) {
                warnThrottled("Could not collect prepared station announcement", exception);
            }
            // Done futures leave the pending list whether they produced a sequence, null or an
            // error.
            return true;
        });
        readySequences.removeIf(sequence -> sequence.expiresAtMillis() <= now);
        if (readySequences.size() > config.maxReadyAnnouncements) {
            readySequences.sort(Comparator
                    .comparingInt(AnnouncementSequence::priority)
                    .thenComparingLong(AnnouncementSequence::playAtMillis));
            readySequences.subList(config.maxReadyAnnouncements, readySequences.size()).clear();
        }
    }

    /**
     * Upserts newly ready sequences onto the virtual timeline. At most every listenerUpdateMillis,
     * or at once when something was added, it re-derives looping events and lets the timeline pick
     * the events played for real near the listener. A mix snapshot then goes to the mixer.
     * Sequences the timeline no longer holds are forgotten.
     */
    private void playReadySequences(final class_310 client, final long now) {
        final boolean addedEvents = !readySequences.isEmpty();
        for (final AnnouncementSequence sequence : readySequences) {
            final VirtualAnnouncementEvent event = toVirtualEvent(sequence);
            if (event == null) continue;
            virtualSequences.put(sequence.key(), sequence);
            virtualTimeline.upsert(event);
        }
        readySequences.clear();

        final long monotonicNow = System.nanoTime();
        // Without new sequences, the mixer is refreshed only at the listener update interval.
        if (!addedEvents && monotonicNow < nextMixerSnapshotNanos) return;
        nextMixerSnapshotNanos = monotonicNow + config.audioMixer.listenerUpdateMillis * 1_000_000L;

        final Iterator<Map.Entry<String, AnnouncementSequence>> virtualSequenceIterator =
                virtualSequences.entrySet().iterator();
        while (virtualSequenceIterator.hasNext()) {
            final Map.Entry<String, AnnouncementSequence> entry = virtualSequenceIterator.next();
            final AnnouncementSequence sequence = entry.getValue();
            // Looping events are rebuilt because their end follows the stop controller, which
            // moves as trains are observed. One whose end is no longer after its start is removed.
            if (!sequence.loopLastPartUntilStop()) continue;
            final VirtualAnnouncementEvent refreshed = toVirtualEvent(sequence);
            if (refreshed != null) {
                virtualTimeline.upsert(refreshed);
            } else {
                virtualTimeline.remove(entry.getKey());
                virtualSequenceIterator.remove();
            }
        }

        // Listens from the position of client.field_1773.method_19418() when present, otherwise
        // from the player entity.
        final class_243 listener = client.field_1773 != null && client.field_1773.method_19418() != null
                ? client.field_1773.method_19418().method_19326()
                : client.field_1724.method_19538();
        // Real sources are clamped to 1..24, or 0 when the mixer is disabled; a configured 40
        // gives 24.
        final int realSourceLimit = config.audioMixer.enabled
                ? Math.min(24, Math.max(1, config.maxSimultaneousAnnouncements))
                : 0;
        final VirtualAnnouncementTimeline.Selection selection = virtualTimeline.reconcile(
                now,
                new VirtualAnnouncementTimeline.ListenerPosition(listener.field_1352, listener.field_1351, listener.field_1350),
                realSourceLimit,
                config.audioMixer.audibleRadiusBlocks
        );

        final List<WindowsSpatialMixer.ChannelInput> channels = new ArrayList<>(selection.realSources().size());
        for (final VirtualAnnouncementTimeline.PlaybackCandidate candidate : selection.realSources()) {
            channels.add(WindowsSpatialMixer.ChannelInput.normal(candidate));
        }

        final WindowsSpatialMixer mixer = windowsMixer;
        if (mixer != null) {
            final class_4184 camera = client.field_1773 == null
                    ? null
                    : client.field_1773.method_19418();
            // Without a camera the right vector defaults to +x.
            double rightX = 1D;
            double rightY = 0D;
            double rightZ = 0D;
            if (camera != null) {
                final Vector3f right = camera.method_35689();
                rightX = right.x();
                rightY = right.y();
                rightZ = right.z();
            }
            // Two volume settings from client.field_1690 go to the mixer together with the
            // configured volume and output gain.
            final float masterGain = client.field_1690.method_1630(class_3419.field_15250);
            final float voiceGain = client.field_1690.method_1630(class_3419.field_15246);
            mixer.update(WindowsSpatialMixer.MixSnapshot.capture(
                    now,
                    new WindowsSpatialMixer.ListenerPosition(
                            listener.field_1352,
                            listener.field_1351,
                            listener.field_1350,
                            rightX,
                            rightY,
                            rightZ
                    ),
                    masterGain,
                    voiceGain,
                    config.volume * config.audioMixer.outputGainMultiplier(),
                    client.method_1493(),
                    channels
            ));
        }

        // Sequences whose events the timeline dropped are forgotten here, which keeps
        // virtualSequences from growing.
        final Set<String> survivingIds = new HashSet<>();
        for (final VirtualAnnouncementEvent event : virtualTimeline.snapshot()) {
            survivingIds.add(event.eventId());
        }
        virtualSequences.keySet().removeIf(key -> !survivingIds.contains(key));
    }

    /**
     * Converts a sequence into a timeline event, leaving out zero-length parts. For a loop, the
     * loop region spans the last part: parts of 3 000, 4 000 and 1 500 ms give 7 000 to 8 500, and
     * the end comes from the stop controller. Otherwise the end is start plus media length, capped
     * at expiry. Returns null when nothing playable remains.
     */
    private VirtualAnnouncementEvent toVirtualEvent(final AnnouncementSequence sequence) {
        if (sequence == null || sequence.emitterGeometry() == null || sequence.parts().isEmpty()) {
            return null;
        }
        final List<VirtualAnnouncementEvent.AudioPart> parts = new ArrayList<>();
        long mediaDuration = 0L;
        for (final AnnouncementSequence.AudioPart part : sequence.parts()) {
            if (part == null || part.durationMillis() <= 0L) continue;
            parts.add(VirtualAnnouncementEvent.AudioPart.from(part));
            mediaDuration = saturatedAdd(mediaDuration, part.durationMillis());
        }
        if (parts.isEmpty() || mediaDuration <= 0L) return null;

        final VirtualAnnouncementEvent.LoopRegion loopRegion;
        final long expectedEnd;
        if (sequence.loopLastPartUntilStop() && sequence.stopController() != null) {
            final long finalPartDuration = parts.get(parts.size() - 1).durationMillis();
            loopRegion = new VirtualAnnouncementEvent.LoopRegion(
                    Math.max(0L, mediaDuration - finalPartDuration),
                    mediaDuration
            );
            expectedEnd = sequence.stopController().stopAtMillis();
        } else {
            loopRegion = null;
            expectedEnd = Math.min(sequence.expiresAtMillis(), saturatedAdd(sequence.playAtMillis(), mediaDuration));
        }
        if (expectedEnd <= sequence.playAtMillis()) return null;

        return new VirtualAnnouncementEvent(
                sequence.key(), sequence.stationId(), sequence.platformId(),
                sequence.announcementType(), sequence.priority(),
                sequence.playAtMillis(), expectedEnd, sequence.emitterGeometry(), parts, loopRegion
        );
    }

    /**
     * When a platform's emitter object changed, moves ready and virtual sequences on that platform
     * to the new emitter. Identity comparison is enough because an unchanged platform is served
     * the same cached geometry instance.
     */
    private void rebindChangedPlatformGeometry(final Map<Long, PlatformAudioContext> refreshed) {
        if (nearbyPlatforms.isEmpty() || refreshed.isEmpty()) return;
        final Map<Long, PlatformLineEmitter> replacements = new HashMap<>();
        for (final var entry : refreshed.entrySet()) {
            final PlatformAudioContext previous = nearbyPlatforms.get(entry.getKey());
            final PlatformAudioContext current = entry.getValue();
            if (previous != null && previous.emitterGeometry() != current.emitterGeometry()) {
                replacements.put(entry.getKey(), current.emitterGeometry());
            }
        }
        if (replacements.isEmpty()) return;

        for (int index = 0; index < readySequences.size(); index++) {
            final AnnouncementSequence sequence = readySequences.get(index);
            final PlatformLineEmitter replacement = replacements.get(sequence.platformId());
            if (replacement != null) {
                readySequences.set(index, sequence.withEmitterGeometry(replacement));
            }
        }

        final List<String> expired = new ArrayList<>();
        // Rebound sequences that no longer form a valid event are removed after the pass, because
        // the map cannot be changed structurally inside replaceAll.
        virtualSequences.replaceAll((eventId, sequence) -> {
            final PlatformLineEmitter replacement = replacements.get(sequence.platformId());
            if (replacement == null) return sequence;
            final AnnouncementSequence rebound = sequence.withEmitterGeometry(replacement);
            final VirtualAnnouncementEvent event = toVirtualEvent(rebound);
            if (event == null) {
                expired.add(eventId);
            } else {
                virtualTimeline.upsert(event);
            }
            return rebound;
        });
        for (final String eventId : expired) {
            virtualSequences.remove(eventId);
            virtualTimeline.remove(eventId);
        }
        // Force a mixer update on the next playback pass.
        nextMixerSnapshotNanos = 0L;
    }

    /**
     * Removes finished preload batches. Failures were already counted inside each batch, so
     * retrieving the result here only logs unexpected errors.
     */
    private synchronized void collectVoicePartPreloads() {
        pendingVoicePartPreloads.removeIf(preload -> {
            if (preload == null || preload.future() == null) return true;
            if (!preload.future().isDone()) return false;
            try {
                preload.future().getNow(null);
            } catch (final Exception exception) {
                warnThrottled("Could not collect prepared station voice parts", exception);
            }
            return true;
        });
    }

    /**
     * While a global run or a visible batch is active, shows a progress line with animated dots
     * and a finished/total count. Otherwise it shows the finish message until its deadline.
     */
    private void showVoicePartStatus(final class_310 client, final long now) {
        if (!config.voiceParts.enabled || !config.voiceParts.statusMessage) return;
        try {
            if (globalVoicePartPreloadRunning || hasVisibleVoicePartPreloads()) {
                final int total = Math.max(voicePartPreloadQueued, voicePartPreloadFinished);
                // The lit dots cycle 1 to 4 every 250 ms: at now = 1 000, floorDiv gives 4,
                // masking gives 0, and one dot is lit.
                final int activeDots = (int) (Math.floorDiv(now, 250L) & 3L) + 1;
                final class_5250 message = class_2561.method_43470("駅放送音声を作成中");
                for (int dot = 0; dot < 4; dot++) {
                    message.method_10852(class_2561.method_43470(".")
                            .method_27692(dot < activeDots ? class_124.field_1068 : class_124.field_1063));
                }
                // The count is padded to the width of the total, so the line keeps its length: 7
                // of 120 renders as "  7/120".
                final int progressWidth = Integer.toString(Math.max(1, total)).length();
                final String progress = String.format(
                        Locale.ROOT,
                        "%" + progressWidth + "d/%d",
                        Math.min(voicePartPreloadFinished, total),
                        total
                );
                message.method_10852(class_2561.method_43470(" " + progress));
                client.field_1705.method_1758(message, false);
                return;
            }

            if (now < voicePartStatusMessageUntilMillis && !voicePartStatusMessage.isBlank()) {
                client.field_1705.method_1758(class_2561.method_43470(voicePartStatusMessage), false);
            }
        } catch (final Exception exception) {
            warnThrottled("Could not show station voice part status", exception);
        }
    }

    private boolean hasVisibleVoicePartPreloads() {
        for (final VoicePartPreload preload : pendingVoicePartPreloads) {
            if (preload != null && preload.showStatus()) return true;
        }
        return false;
    }

    /**
     * Reloads at most every five seconds of wall time. A changed signature, except on the first
     * load, discards future announcements and sound lookups. The feed client and voice components
     * then receive the new settings.
     */
    private void reloadConfigIfNeeded() {
        final long now = System.currentTimeMillis();
        if (now - lastConfigLoadMillis < 5_000L) return;
        lastConfigLoadMillis = now;

        try {
            ensureSoundFolder(soundsDirectory);
            ensureSoundTypeFolders(soundsDirectory.resolve("default"));
            final StationAnnouncerConfig loaded = StationAnnouncerConfig.loadOrCreate(configPath);
            final String signature = loaded.signature();
            if (!lastConfigSignature.isEmpty() && !lastConfigSignature.equals(signature)) {
                clearFutureAnnouncements(true);
                soundLookupCache.clear();
                missingSoundLookupCache.clear();
            }
            config = loaded;
            lastConfigSignature = signature;
            GlobalArrivalFeedClient.configure(
                    config.globalTimeline.enabled,
                    config.globalTimeline.scanMillis,
                    config.globalTimeline.maxArrivalsPerPlatform,
                    config.globalTimeline.feedTimeoutMillis
            );
            voicevoxClient.updateConfig(config.voicevox);
            voicevoxEngineManager.updateConfig(config.voicevox.engineManagement);
        } catch (final Exception exception) {
            warnThrottled("Could not load station announcer config", exception);
        }
    }

    /**
     * Rebuilds the mixer when the settings signature changes. While enabled with no mixer, for
     * example after a failed start, a rebuild is attempted on every call. The old mixer is closed
     * before the new one starts.
     */
    private void ensureWindowsMixer() {
        final StationAnnouncerConfig.AudioMixer audio = config.audioMixer;
        final String signature = audio.enabled + "|"
                + audio.outputDevice + "|"
                + audio.preferredSampleRate + "|"
                + audio.mixBlockMillis + "|"
                + audio.lineBufferMillis + "|"
                + audio.outputGainDecibels + "|"
                + audio.referenceDistanceBlocks + "|"
                + audio.audibleRadiusBlocks + "|"
                + audio.rolloffFactor + "|"
                + audio.farFadeStartBlocks + "|"
                + audio.gainRampMillis + "|"
                + audio.fadeOutMillis + "|"
                + audio.compressedAssetCacheMiB;
        if (signature.equals(windowsMixerSettingsSignature) && (windowsMixer != null || !audio.enabled)) return;

        final WindowsSpatialMixer previous = windowsMixer;
        windowsMixer = null;
        windowsMixerSettingsSignature = signature;
        if (previous != null) previous.close();
        // Disabled settings leave windowsMixer null, and later calls return early until the
        // signature changes.
        if (!audio.enabled) return;
        try {
            WindowsSpatialMixer.configureCompressedAssetCacheMiB(audio.compressedAssetCacheMiB);
            final WindowsSpatialMixer created = new WindowsSpatialMixer(new WindowsSpatialMixer.Settings(
                    audio.outputDevice,
                    audio.preferredSampleRate,
                    44_100,
                    Math.toIntExact(audio.mixBlockMillis),
                    Math.toIntExact(audio.lineBufferMillis),
                    audio.referenceDistanceBlocks,
                    audio.audibleRadiusBlocks,
                    audio.rolloffFactor,
                    audio.farFadeStartBlocks,
                    Math.toIntExact(Math.max(1L, audio.gainRampMillis)),
                    Math.toIntExact(Math.max(1L, audio.fadeOutMillis)),
                    1_000
            ));
            created.start();
            windowsMixer = created;
        } catch (final RuntimeException exception) {
            warnThrottled("Could not start Windows station-announcement mixer", exception);
        }
    }

    /**
     * Drops every reservation, approach controller, pending preparation and timeline entry. It
     * stops live audio only when asked.
     */
    private void clearFutureAnnouncements(final boolean stopAudio) {
        triggeredEvents.clear();
        approachStopControllers.clear();
        approachPlatformIds.clear();
        approachServiceKeys.clear();
        cancelPendingPreparations();
        readySequences.clear();
        virtualSequences.clear();
        virtualTimeline.clear();
        if (stopAudio && windowsMixer != null) windowsMixer.clear(nowMillis());
    }

    private void cancelPendingPreparations() {
        for (final CompletableFuture<AnnouncementSequence> future : pendingPreparations) {
            // Interrupts running preparations. A worker that still completes is ignored, because
            // the list no longer holds its future.
            future.cancel(true);
        }
        pendingPreparations.clear();
    }

    private void resetVoicePartPreloads() {
        cancelPendingVoicePartPreloads();
        preloadedVoicePartKeys.clear();
        voicePartPreloadQueued = 0;
        voicePartPreloadFinished = 0;
        voicePartStatusMessageUntilMillis = 0L;
        voicePartStatusMessage = "";
        voicePartPreloadHadFailure = false;
        globalVoicePartPreloadRunning = false;
        globalVoicePartRequests = List.of();
        globalVoicePartPreloadStamp = Long.MIN_VALUE;
        observedMtrVoiceVocabularyStamp = Long.MIN_VALUE;
        observedMtrVoiceVocabularySinceMillis = 0L;
        nextGlobalVoicePartPreloadAttemptMillis = 0L;
        lastMtrVoiceVocabularyStamp = Long.MIN_VALUE;
    }

    private void cancelPendingVoicePartPreloads() {
        for (final VoicePartPreload preload : pendingVoicePartPreloads) {
            if (preload != null && preload.future() != null) {
                preload.future().cancel(true);
            }
        }
        pendingVoicePartPreloads.clear();
    }

    /**
     * cutoff is the timeline now. Controllers leave at their own purge time, and the two side maps
     * follow the controller map.
     */
    private void purgeOldTriggeredEvents(final long cutoff) {
        triggeredEvents.entrySet().removeIf(entry -> entry.getValue() <= cutoff);
        approachStopControllers.entrySet().removeIf(entry -> entry.getValue().purgeAfterMillis() <= cutoff);
        approachPlatformIds.keySet().removeIf(key -> !approachStopControllers.containsKey(key));
        approachServiceKeys.keySet().removeIf(key -> !approachStopControllers.containsKey(key));
    }

    /**
     * Marks controllers missing when their platform is still in range but this pass did not
     * observe them. Null keys mean no reconciliation was requested.
     */
    private void stopMissingApproachLoops(final Set<String> observedApproachKeys, final long now) {
        if (observedApproachKeys == null || approachStopControllers.isEmpty()) return;
        for (final var entry : approachStopControllers.entrySet()) {
            final Long platformId = approachPlatformIds.get(entry.getKey());
            // Only approaches on platforms still in range that this pass did
            // not observe are marked missing.
            if (platformId != null && nearbyPlatforms.containsKey(platformId)
                    && !observedApproachKeys.contains(entry.getKey())) {
                entry.getValue().markMissing(now, config.timings.approachMissingGraceMillis);
            }
        }
    }

    /**
     * For platforms that left range, marks their approach controllers missing at once and forgets
     * them. Their final-approach trigger, slot and audio reservations are cleared, and queued and
     * virtual final-approach sequences are removed. Other announcement types on those platforms
     * are left to play out.
     */
    private void retireOutOfRangeApproachState(
            final Map<Long, PlatformAudioContext> refreshedPlatforms,
            final long now
    ) {
        if (nearbyPlatforms.isEmpty()) return;
        final Set<Long> removedPlatformIds = new HashSet<>(nearbyPlatforms.keySet());
        removedPlatformIds.removeAll(refreshedPlatforms.keySet());
        if (removedPlatformIds.isEmpty()) return;

        final Map<Long, Long> removedStationIds = new HashMap<>();
        for (final Long platformId : removedPlatformIds) {
            final PlatformAudioContext context = nearbyPlatforms.get(platformId);
            if (context != null) removedStationIds.put(platformId, context.stationId());
        }

        final Set<String> retiredControllerKeys = new HashSet<>();
        for (final var entry : approachPlatformIds.entrySet()) {
            if (!removedPlatformIds.contains(entry.getValue())) continue;
            final String controllerKey = entry.getKey();
            final AnnouncementSequence.ApproachStopController controller =
                    approachStopControllers.get(controllerKey);
            if (controller != null) controller.markMissing(now, 0L);
            retiredControllerKeys.add(controllerKey);
        }
        approachStopControllers.keySet().removeAll(retiredControllerKeys);
        approachPlatformIds.keySet().removeAll(retiredControllerKeys);
        approachServiceKeys.keySet().removeAll(retiredControllerKeys);

        // Clear the final-approach trigger, slot and audio keys of removed
        // platforms so the approach can be announced again when back in range.
        triggeredEvents.keySet().removeIf(key -> {
            if (retiredControllerKeys.contains(key)) return true;
            for (final Long removedPlatformId : removedPlatformIds) {
                // For platform 42 on station 7 this matches keys starting final:42:,
                // slot:final:42: and audio:7:42:final_approach:.
                if (key.startsWith("final:" + removedPlatformId + ":")) return true;
                if (key.startsWith("slot:final:" + removedPlatformId + ":")) return true;
                final Long stationId = removedStationIds.get(removedPlatformId);
                if (stationId != null && key.startsWith(
                        "audio:" + stationId + ":" + removedPlatformId + ":final_approach:")) return true;
            }
            return false;
        });

        readySequences.removeIf(sequence ->
                "final_approach".equals(sequence.announcementType())
                        && removedPlatformIds.contains(sequence.platformId())
        );
        final List<String> retiredEventIds = new ArrayList<>();
        for (final var entry : virtualSequences.entrySet()) {
            final AnnouncementSequence sequence = entry.getValue();
            if (sequence != null
                    && "final_approach".equals(sequence.announcementType())
                    && removedPlatformIds.contains(sequence.platformId())) {
                retiredEventIds.add(entry.getKey());
            }
        }
        for (final String eventId : retiredEventIds) {
            virtualSequences.remove(eventId);
            virtualTimeline.remove(eventId);
        }
        // A forced mixer update makes removed loops fall silent on the next pass.
        if (!retiredEventIds.isEmpty()) nextMixerSnapshotNanos = 0L;
    }

    /**
     * Melody search order: sound folders first, then config entries by route id, raw route name,
     * localized route name, a default route entry, and finally the departure default sound.
     */
    private SoundCandidate departureMelody(final ArrivalData arrival) {
        final SoundCandidate folderSound = routeSound(arrival, "departure", null);
        if (folderSound != null) return folderSound;

        final String rawRouteName = safe(arrival.getRouteName());
        final StationAnnouncerConfig.SoundFile[] configuredSounds = {
                config.routeIdMelodies.get(Long.toString(arrival.getRouteId())),
                config.routeNameMelodies.get(rawRouteName),
                config.routeNameMelodies.get(localized(rawRouteName)),
                config.routeNameMelodies.get("default"),
                config.sounds.departureDefault
        };
        for (final StationAnnouncerConfig.SoundFile soundFile : configuredSounds) {
            final SoundCandidate candidate = soundPath(soundFile);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * State machine for generating the fixed vocabulary in the background. While a run is active
     * it queues the next batch once the previous one finishes, ending on failure or when nothing
     * is left. While idle it scans at most once a second and starts only when a stamp differs from
     * the last finished one and has stayed the same for the settle time.
     */
    private void prewarmGlobalStaticVoiceParts(final long now) {
        if (!config.voiceParts.enabled || !config.voiceParts.preGenerateOnWorldLoad
                || !config.voiceParts.globalPreGenerate) {
            return;
        }

        collectVoicePartPreloads();
        if (globalVoicePartPreloadRunning) {
            if (!pendingVoicePartPreloads.isEmpty()) return;
            if (voicePartPreloadHadFailure) {
                finishGlobalVoicePartPreload(false);
                return;
            }
            // Batches are limited to maxStaticPartsPerRun, so a large vocabulary takes several
            // rounds. Each round skips parts already generated.
            if (queueVoicePartPreload("mtr-vocabulary", globalVoicePartRequests, true) == 0) {
                finishGlobalVoicePartPreload(true);
            }
            return;
        }
        if (now < nextGlobalVoicePartPreloadAttemptMillis) return;
        nextGlobalVoicePartPreloadAttemptMillis = now + GLOBAL_VOICE_VOCABULARY_SCAN_MILLIS;

        final GlobalVoiceVocabulary vocabulary;
        try {
            vocabulary = collectGlobalVoiceVocabulary();
        } catch (final Exception exception) {
            warnThrottled("Could not collect global station voice parts", exception);
            return;
        }
        if (vocabulary == null) return;
        if (vocabulary.stamp() == lastMtrVoiceVocabularyStamp) {
            observedMtrVoiceVocabularyStamp = Long.MIN_VALUE;
            observedMtrVoiceVocabularySinceMillis = 0L;
            return;
        }
        if (vocabulary.stamp() != observedMtrVoiceVocabularyStamp) {
            // Wait until the vocabulary stays unchanged for the settle time
            // before generating.
            observedMtrVoiceVocabularyStamp = vocabulary.stamp();
            observedMtrVoiceVocabularySinceMillis = now;
            return;
        }
        if (now - observedMtrVoiceVocabularySinceMillis < GLOBAL_VOICE_VOCABULARY_SETTLE_MILLIS) return;

        startGlobalVoicePartPreload(vocabulary);
        if (queueVoicePartPreload("mtr-vocabulary", globalVoicePartRequests, true) == 0) {
            finishGlobalVoicePartPreload(true);
        }
    }

    /**
     * Collects every phrase the split announcements can need: fixed phrases, car counts 1 to 20,
     * platform particles, and route and destination phrases. Shared phrases are queued for both
     * the odd and even voices. Returns null while the MTR data has neither platforms nor routes.
     */
    private GlobalVoiceVocabulary collectGlobalVoiceVocabulary() {
        final MinecraftClientData clientData = MinecraftClientData.getInstance();
        if (clientData == null || clientData.platforms.isEmpty() && clientData.routes.isEmpty()) return null;

        final List<VoicePartRequest> requests = new ArrayList<>();
        addTextsForBothPlatformVoices(requests, List.of(
                "まもなく", "回送列車が", "回送列車の", "回送列車は",
                "まいります", "到着です", "危険ですから", "黄色い線の内側で",
                "お待ちください", "発車します",
                "閉まるドアにご注意ください",
                "列車の遅れをお知らせします",
                "途中",
                "遅れは変わることがありますので案内放送にご注意ください"
        ));
        // Covers formations of 1 to 20 cars; other counts are synthesized when first announced.
        for (int carCount = 1; carCount <= 20; carCount++) {
            addTextForBothPlatformVoices(requests,
                    JapaneseSpeechFormatter.number(carCount) + "両編成でまいります");
        }

        for (final Platform platform : clientData.platforms) {
            if (platform == null || !platform.isValid()) continue;
            addPlatformStaticVoiceParts(requests, localized(platform.getName()), platform.getId());
        }
        for (final Route route : clientData.routes) {
            if (route == null || !route.isValid()) continue;
            addRouteStaticVoiceParts(requests, route.getName());
            final var routePlatforms = route.getRoutePlatforms();
            for (int index = 0; index < routePlatforms.size(); index++) {
                final RoutePlatformData routePlatformData = routePlatforms.get(index);
                if (routePlatformData != null) {
                    addDestinationStaticVoiceParts(requests, routePlatformData.getCustomDestination());
                }
                // Destination lookups by index may throw for some routes; those entries are
                // skipped.
                try {
                    addDestinationStaticVoiceParts(requests, route.getDestination(index));
                } catch (final Exception ignored) {
                }
            }
        }

        // Drop duplicate requests, keeping the first occurrence.
        final Map<String, VoicePartRequest> uniqueRequests = new LinkedHashMap<>();
        for (final VoicePartRequest request : requests) {
            uniqueRequests.putIfAbsent(voicePartKey(request, request.text()), request);
        }
        // Deduplication uses speaker, name and cleaned text, so the same phrase for the same voice
        // is generated once.
        return new GlobalVoiceVocabulary(mtrVoiceVocabularyStamp(clientData), List.copyOf(uniqueRequests.values()));
    }

    /**
     * The queued count covers only parts not already generated, so the progress total reflects the
     * real work.
     */
    private void startGlobalVoicePartPreload(final GlobalVoiceVocabulary vocabulary) {
        globalVoicePartPreloadRunning = true;
        globalVoicePartRequests = vocabulary.requests();
        globalVoicePartPreloadStamp = vocabulary.stamp();
        voicePartPreloadQueued = countMissingVoiceParts(globalVoicePartRequests);
        voicePartPreloadFinished = 0;
        voicePartPreloadHadFailure = false;
        voicePartStatusMessage = "";
        voicePartStatusMessageUntilMillis = 0L;
        LOGGER.info(
                "Preparing {} global station voice parts ({})",
                voicePartPreloadQueued,
                lastMtrVoiceVocabularyStamp == Long.MIN_VALUE ? "world load" : "MTR vocabulary changed"
        );
    }

    private int countMissingVoiceParts(final List<VoicePartRequest> requests) {
        int count = 0;
        for (final VoicePartRequest request : requests) {
            if (!preloadedVoicePartKeys.contains(voicePartKey(request, request.text()))) count++;
        }
        return count;
    }

    /**
     * The stamp counts as done even when the run failed, so a failed run is not repeated until the
     * vocabulary changes. The finish message stays up at least three seconds.
     */
    private void finishGlobalVoicePartPreload(final boolean success) {
        globalVoicePartPreloadRunning = false;
        lastMtrVoiceVocabularyStamp = globalVoicePartPreloadStamp;
        globalVoicePartRequests = List.of();
        globalVoicePartPreloadStamp = Long.MIN_VALUE;
        observedMtrVoiceVocabularyStamp = Long.MIN_VALUE;
        observedMtrVoiceVocabularySinceMillis = 0L;
        voicePartStatusMessage = success
                ? "駅放送音声 準備確認が終わりました"
                : "駅放送音声 一部作成できませんでした";
        voicePartStatusMessageUntilMillis = nowMillis()
                + Math.max(3_000L, config.voiceParts.statusMessageMillis);
        if (success) {
            LOGGER.info(
                    "Global station voice-part preparation completed ({} parts checked)",
                    voicePartPreloadQueued
            );
        }
    }

    /**
     * Combines platform names and route destinations into one number. Each item's hash is rotated
     * by the low six bits of its id and summed, so the order of the top-level lists does not
     * matter, while renaming changes the stamp.
     */
    private static long mtrVoiceVocabularyStamp(final MinecraftClientData clientData) {
        long stamp = 31L * clientData.platforms.size() + clientData.routes.size();
        for (final Platform platform : clientData.platforms) {
            if (platform == null || !platform.isValid()) continue;
            final long item = 31L * platform.getId() + safe(platform.getName()).hashCode();
            stamp += Long.rotateLeft(item, (int) (platform.getId() & 63));
        }
        for (final Route route : clientData.routes) {
            if (route == null || !route.isValid()) continue;
            long item = 31L * route.getId() + safe(route.getName()).hashCode();
            final var routePlatforms = route.getRoutePlatforms();
            for (int index = 0; index < routePlatforms.size(); index++) {
                final RoutePlatformData routePlatform = routePlatforms.get(index);
                item = 31L * item + (routePlatform == null ? 0 : safe(routePlatform.getCustomDestination()).hashCode());
                try {
                    item = 31L * item + safe(route.getDestination(index)).hashCode();
                } catch (final Exception ignored) {
                }
            }
            stamp += Long.rotateLeft(item, (int) (route.getId() & 63));
        }
        return stamp;
    }

    /**
     * Platform phrases use that platform's own voice, because the voice follows platform number
     * parity.
     */
    private void addPlatformStaticVoiceParts(
            final List<VoicePartRequest> requests,
            final String platformName,
            final long platformId
    ) {
        final String platformSpeech = platformForSpeech(platformName);
        if (platformSpeech.isBlank()) return;
        final int platformNumber = platformNumber(platformName, platformId);
        addVoicePartRequest(requests, platformSpeech + "に", platformNumber);
        addVoicePartRequest(requests, platformSpeech + "から", platformNumber);
    }

    /**
     * Queues a route's direction and service-type phrases; blank ones are dropped by
     * addVoicePartRequest.
     */
    private void addRouteStaticVoiceParts(final List<VoicePartRequest> requests, final String rawRouteName) {
        final RouteSpeechMetadata metadata = RouteSpeechMetadata.parse(rawRouteName);
        addTextForBothPlatformVoices(requests, metadata.directionAnnouncement());
        addTextForBothPlatformVoices(requests, metadata.serviceType());
    }

    /**
     * Queues the destination with each of the three particles that follow it in split speech.
     */
    private void addDestinationStaticVoiceParts(final List<VoicePartRequest> requests, final String rawDestination) {
        final String destination = localized(rawDestination);
        if (destination.isBlank()) return;
        final String destinationWithYuki = destinationWithYukiForSpeech(destination);
        addTextForBothPlatformVoices(requests, destinationWithYuki + "が");
        addTextForBothPlatformVoices(requests, destinationWithYuki + "の");
        addTextForBothPlatformVoices(requests, destinationWithYuki + "は");
    }

    private void addTextsForBothPlatformVoices(
            final List<VoicePartRequest> requests,
            final List<String> texts
    ) {
        for (final String text : texts) {
            addTextForBothPlatformVoices(requests, text);
        }
    }

    private void addTextForBothPlatformVoices(final List<VoicePartRequest> requests, final String text) {
        addVoicePartRequest(requests, text, 1);
        addVoicePartRequest(requests, text, 2);
    }

    /**
     * Text is cleaned before queueing so its key matches the key used when the phrase is spoken.
     */
    private void addVoicePartRequest(final List<VoicePartRequest> requests, final String text, final int platformNumber) {
        final String cleaned = cleanSpeechPart(text);
        if (cleaned.isBlank()) return;
        requests.add(new VoicePartRequest(cleaned, voiceProfile(platformNumber)));
    }

    /**
     * Takes up to maxStaticPartsPerRun phrases not yet generated and synthesizes them one by one
     * on the executor. Returns the number queued; 0 means nothing was left.
     */
    private int queueVoicePartPreload(
            final String label,
            final List<VoicePartRequest> requests,
            final boolean showStatus
    ) {
        if (requests == null || requests.isEmpty()) return 0;

        final List<VoicePartRequest> toGenerate = new ArrayList<>();
        final Set<String> batchKeys = new HashSet<>();
        for (final VoicePartRequest request : requests) {
            if (request == null) continue;
            final String cleaned = request.text();
            if (cleaned.isBlank()) continue;
            final String key = voicePartKey(request, cleaned);
            if (preloadedVoicePartKeys.contains(key)) continue;
            // The limit stops the scan instead of skipping, so the remaining requests wait for a
            // later batch.
            if (batchKeys.size() >= Math.max(1, config.voiceParts.maxStaticPartsPerRun)) break;
            if (!batchKeys.add(key)) continue;
            toGenerate.add(request);
        }
        if (toGenerate.isEmpty()) return 0;

        // The batch is generated sequentially; the first failure ends it.
        final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            int generated = 0;
            for (final VoicePartRequest request : toGenerate) {
                // A cancelled batch stops between phrases, leaving finished ones counted.
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    synthesizeVoicePart(request.text(), request.voice());
                    generated++;
                    synchronized (this) {
                        if (showStatus) voicePartPreloadFinished++;
                        preloadedVoicePartKeys.add(voicePartKey(request, request.text()));
                    }
                } catch (final Exception exception) {
                    // On failure, the rest of the batch counts as finished so the progress total
                    // can still complete, and the run is flagged as failed.
                    final int remaining = Math.max(0, toGenerate.size() - generated);
                    synchronized (this) {
                        if (showStatus) {
                            voicePartPreloadFinished += remaining;
                            voicePartPreloadHadFailure = true;
                        }
                    }
                    warnThrottled("Station voice part pre-generation failed: " + label, exception);
                    return;
                }
            }
        }, preparationExecutor);
        pendingVoicePartPreloads.add(new VoicePartPreload(future, showStatus));
        return toGenerate.size();
    }

    /**
     * With voice parts enabled, speech is split into the phrases the prewarm step generated, so
     * most pieces come from the cache. Otherwise one full sentence is synthesized.
     */
    private List<SpeechPart> previewSpeechParts(
            final ArrivalData arrival,
            final String platformName
    ) {
        if (!config.voiceParts.enabled) return fullSpeechParts(previewText(arrival, platformName));

        final List<SpeechPart> parts = new ArrayList<>();
        addSpeechPart(parts, "まもなく", false);
        addSpeechPart(parts, platformForSpeech(platformName) + "に", false);
        addRouteQualifierSpeechParts(parts, arrival);
        addSpeechPart(parts, destinationWithYukiForSpeech(arrival) + "が", false);
        addSpeechPart(parts, arrivalFormationForSpeech(arrival), false);
        return parts;
    }

    private List<SpeechPart> finalApproachSpeechParts(
            final ArrivalData arrival,
            final String platformName
    ) {
        if (!config.voiceParts.enabled) return fullSpeechParts(finalApproachText(arrival, platformName));

        final List<SpeechPart> parts = new ArrayList<>();
        addSpeechPart(parts, platformForSpeech(platformName) + "に", false);
        // The scheduled departure time varies from train to train and so is marked dynamic; it is
        // blank for terminating trains.
        addSpeechPart(parts, scheduledDeparturePartForSpeech(arrival), true);
        addRouteQualifierSpeechParts(parts, arrival);
        addSpeechPart(parts, destinationWithYukiForSpeech(arrival) + "の", false);
        addSpeechPart(parts, "到着です", false);
        addSpeechPart(parts, "危険ですから", false);
        addSpeechPart(parts, "黄色い線の内側で", false);
        addSpeechPart(parts, "お待ちください", false);
        return parts;
    }

    private List<SpeechPart> delaySpeechParts(final ArrivalData arrival) {
        if (!config.voiceParts.enabled) return fullSpeechParts(delayText(arrival));

        // Deviation is rounded to whole minutes, at least one: 90 000 ms gives 2 and 20 000 ms
        // gives 1.
        final long minutes = Math.max(1L, Math.round(arrival.getDeviation() / 60_000D));
        final List<SpeechPart> parts = new ArrayList<>();
        addSpeechPart(parts, "列車の遅れをお知らせします", false);
        addSpeechPart(parts, scheduledDeparturePartForSpeech(arrival), true);
        addRouteQualifierSpeechParts(parts, arrival);
        addSpeechPart(parts, destinationWithYukiForSpeech(arrival) + "は", false);
        addSpeechPart(parts, "途中", false);
        addSpeechPart(parts, "約" + JapaneseSpeechFormatter.number(minutes) + "分遅れて運転しております", true);
        addSpeechPart(parts, "遅れは変わることがありますので案内放送にご注意ください", false);
        return parts;
    }

    private List<SpeechPart> departureSpeechParts(
            final ArrivalData arrival,
            final String platformName
    ) {
        if (!config.voiceParts.enabled) return fullSpeechParts(departureText(arrival, platformName));

        final List<SpeechPart> parts = new ArrayList<>();
        addSpeechPart(parts, platformForSpeech(platformName) + "から", false);
        addRouteQualifierSpeechParts(parts, arrival);
        addSpeechPart(parts, destinationWithYukiForSpeech(arrival) + "が", false);
        addSpeechPart(parts, "発車します", false);
        addSpeechPart(parts, "閉まるドアにご注意ください", false);
        return parts;
    }

    private void addRouteQualifierSpeechParts(
            final List<SpeechPart> parts,
            final ArrivalData arrival
    ) {
        // Terminating trains get no direction or service type.
        if (arrival.getIsTerminating()) return;

        final RouteSpeechMetadata metadata = routeSpeechMetadataForSpeech(arrival);
        addSpeechPart(parts, metadata.directionAnnouncement(), false);
        addSpeechPart(parts, metadata.serviceType(), false);
    }

    private static List<SpeechPart> fullSpeechParts(final String text) {
        final String cleaned = cleanSpeechPart(text);
        return cleaned.isBlank() ? List.of() : List.of(new SpeechPart(cleaned, true));
    }

    private static void addSpeechPart(
            final List<SpeechPart> parts,
            final String text,
            final boolean dynamic
    ) {
        final String cleaned = cleanSpeechPart(text);
        if (!cleaned.isBlank()) parts.add(new SpeechPart(cleaned, dynamic));
    }

    /**
     * Joins the cleaned non-blank parts with '|'. A blank result makes scheduleSpeech refuse the
     * announcement.
     */
    private static String speechSignature(final List<SpeechPart> speechParts) {
        if (speechParts == null || speechParts.isEmpty()) return "";
        final StringBuilder builder = new StringBuilder();
        for (final SpeechPart speechPart : speechParts) {
            final String text = speechPart == null ? "" : cleanSpeechPart(speechPart.text());
            if (text.isBlank()) continue;
            if (builder.length() > 0) builder.append('|');
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Speaker id, speaker name and cleaned text together identify one cached phrase.
     */
    private static String voicePartKey(final int speakerId, final String speakerName, final String text) {
        return speakerId + "|" + safe(speakerName) + "|" + cleanSpeechPart(text);
    }

    private static String voicePartKey(final VoiceProfile voice, final String text) {
        return voicePartKey(voice.speakerId(), voice.speakerName(), text);
    }

    private static String voicePartKey(final VoicePartRequest request, final String text) {
        return voicePartKey(request.voice(), text);
    }

    /**
     * Full-width spaces become ordinary ones and whitespace runs collapse, so one phrase always
     * yields one key however it was spaced.
     */
    private static String cleanSpeechPart(final String text) {
        return safe(text).replace('　', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * The single-sentence forms separate clauses with full-width spaces; they are used only when
     * voice parts are disabled.
     */
    private String previewText(
            final ArrivalData arrival,
            final String platformName
    ) {
        return "まもなく　"
                + platformForSpeech(platformName) + "に　"
                + routeQualifierPartForSpeech(arrival)
                + destinationWithBoundForSpeech(arrival)
                + "が　"
                + arrivalFormationForSpeech(arrival);
    }

    private String finalApproachText(
            final ArrivalData arrival,
            final String platformName
    ) {
        return platformForSpeech(platformName) + "に　"
                + spacedSpeechPart(scheduledDeparturePartForSpeech(arrival)) // blank for terminating trains
                + routeQualifierPartForSpeech(arrival)
                + destinationWithBoundForSpeech(arrival)
                + "の到着です　危険ですから　黄色い線の内側で　お待ちください";
    }

    private String delayText(final ArrivalData arrival) {
        final long minutes = Math.max(1L, Math.round(arrival.getDeviation() / 60_000D));
        return "列車の遅れをお知らせします　"
                + spacedSpeechPart(scheduledDeparturePartForSpeech(arrival)) // blank for terminating trains
                + routeQualifierPartForSpeech(arrival)
                + destinationWithBoundForSpeech(arrival)
                + "は　途中　約"
                + JapaneseSpeechFormatter.number(minutes)
                + "分遅れて運転しております　"
                + "遅れは変わることがありますので　案内放送にご注意ください";
    }

    private String departureText(
            final ArrivalData arrival,
            final String platformName
    ) {
        return platformForSpeech(platformName) + "から　"
                + routeQualifierPartForSpeech(arrival)
                + destinationWithBoundForSpeech(arrival)
                + "が発車します　閉まるドアにご注意ください";
    }

    private String scheduledDeparturePartForSpeech(final ArrivalData arrival) {
        // Terminating trains get no departure time.
        if (arrival.getIsTerminating()) return "";
        return scheduledDeparturePartForSpeech(
                false,
                formatJapaneseTime(scheduledDeparture(arrival))
        );
    }

    private String arrivalFormationForSpeech(final ArrivalData arrival) {
        if (arrival.getIsTerminating()) return "まいります";
        return arrivalFormationForSpeech(false, arrival.getCarCount());
    }

    /**
     * Package-visible pure helpers; the instance overloads pass terminating as false after
     * handling it themselves.
     */
    static String scheduledDeparturePartForSpeech(
            final boolean terminating,
            final String formattedDepartureTime
    ) {
        return terminating ? "" : cleanSpeechPart(formattedDepartureTime) + "発";
    }

    static String arrivalFormationForSpeech(final boolean terminating, final int carCount) {
        if (terminating) return "まいります";
        return JapaneseSpeechFormatter.number(Math.max(1, carCount)) + "両編成でまいります";
    }

    private static String spacedSpeechPart(final String text) {
        final String cleaned = cleanSpeechPart(text);
        return cleaned.isBlank() ? "" : cleaned + "　";
    }

    /**
     * A blank name is spoken with a generic platform phrase.
     */
    private String platformForSpeech(final String platformName) {
        final String value = localized(platformName);
        if (value.isBlank()) return "こののりば";
        return normalizePlatformForSpeech(value);
    }

    /**
     * Worked cases: "Platform 3A" loses its prefix, giving "3A", which is read as the number 3
     * followed by A and the numbered suffix. A full-width "１２番線" becomes "12" through NFKC and
     * suffix stripping. Any non-numeric name gets only the generic suffix.
     */
    static String normalizePlatformForSpeech(final String platformName) {
        String normalized = Normalizer.normalize(safe(platformName), Normalizer.Form.NFKC)
                .replaceFirst("(?i)^platform\\s*", "")
                // Strip a leading "platform" and a trailing platform word.
                .replaceFirst("\\s*(番のりば|番乗り場|番線|のりば|乗り場)$", "")
                .trim();
        if (normalized.isBlank()) return "こののりば";

        final Matcher numeric = NUMERIC_PLATFORM_NAME.matcher(normalized);
        if (numeric.matches()) {
            try {
                return JapaneseSpeechFormatter.number(Long.parseLong(numeric.group(1)))
                        + numeric.group(2) + "番のりば";
            } catch (final NumberFormatException ignored) {
                // Digit runs too long for a long are kept as written.
                return normalized + "番のりば";
            }
        }
        if (KANJI_PLATFORM_NAME.matcher(normalized).matches()) {
            return normalized + "番のりば";
        }
        return normalized + "のりば";
    }

    /**
     * Adds the bound suffix unless the destination already ends with one of its two forms.
     */
    private String destinationWithBoundForSpeech(final ArrivalData arrival) {
        if (arrival.getIsTerminating()) return DEADHEAD_TRAIN;
        final String destination = destinationForSpeech(arrival);
        return destination.endsWith("行") || destination.endsWith("行き")
                ? destination
                : destination + "行";
    }

    private String destinationWithYukiForSpeech(final ArrivalData arrival) {
        if (arrival.getIsTerminating()) return DEADHEAD_TRAIN;
        return destinationWithYukiForSpeech(destinationForSpeech(arrival));
    }

    /**
     * Normalises the ending: a short suffix is completed, a full one is kept, and a name ending in
     * 止まり is left alone.
     */
    private static String destinationWithYukiForSpeech(final String destination) {
        final String value = safe(destination);
        if (value.isBlank()) return "";
        if (value.endsWith("行き")) {
            return value;
        }
        if (value.endsWith("行")) {
            return value + "き";
        }
        // Do not create "止まりき".
        if (value.endsWith("止まり")) {
            return value;
        }
        return value + "行き";
    }

    /**
     * A blank destination is spoken as terminating at this station.
     */
    private String destinationForSpeech(final ArrivalData arrival) {
        final String destination = localized(arrival.getDestination());
        return destination.isBlank() ? "当駅止まり" : destination;
    }

    private String routeQualifierPartForSpeech(final ArrivalData arrival) {
        if (arrival.getIsTerminating()) return "";
        final String qualifier = routeSpeechMetadataForSpeech(arrival).qualifierText();
        return qualifier.isBlank() ? "" : qualifier + "　";
    }

    /**
     * Prefers the client route's name when it yields a speech qualifier; otherwise parses the
     * route name carried by the arrival.
     */
    private RouteSpeechMetadata routeSpeechMetadataForSpeech(final ArrivalData arrival) {
        try {
            final Route route = MinecraftClientData.getInstance().routeIdMap.get(arrival.getRouteId());
            final RouteSpeechMetadata metadata =
                    RouteSpeechMetadata.parse(route == null ? "" : route.getName());
            if (metadata.hasSpeechQualifier()) return metadata;
        } catch (final Exception ignored) {
        }
        // Fall back to the route name carried by the arrival.
        return RouteSpeechMetadata.parse(arrival.getRouteName());
    }

    /**
     * Uses the client route's name when available and non-blank, else the arrival's.
     */
    private String rawRouteName(final ArrivalData arrival) {
        try {
            final Route route = MinecraftClientData.getInstance().routeIdMap.get(arrival.getRouteId());
            final String routeName = safe(route == null ? "" : route.getName());
            if (!routeName.isBlank()) return routeName;
        } catch (final Exception ignored) {
        }
        return safe(arrival.getRouteName());
    }

    /**
     * Adds folder names from the raw name, its base without direction, the base plus direction,
     * and each '|' segment. For "A|B" that gives "A_B" (the pipe is a reserved character), then
     * "A" and "B", assuming the parser leaves the name unchanged.
     */
    private static void addRouteFolderNames(final Set<String> folders, final String rawRouteName) {
        final String raw = safe(rawRouteName);
        if (raw.isBlank()) return;
        addSoundFolderName(folders, raw);

        final RouteSpeechMetadata metadata = RouteSpeechMetadata.parse(raw);
        final String withoutDirection = metadata.baseName();
        final String directionNote = metadata.direction();
        addSoundFolderName(folders, withoutDirection);
        if (!safe(directionNote).isBlank()) addSoundFolderName(folders, withoutDirection + " " + directionNote);
        for (final String part : withoutDirection.split("\\|")) {
            addSoundFolderName(folders, part);
        }
    }

    /**
     * Creates one folder: the first non-blank '|' segment of the base name, with the direction
     * appended when there is one.
     */
    private static void addFriendlyRouteFolderNames(final Set<String> folders, final String rawRouteName) {
        final String raw = safe(rawRouteName);
        if (raw.isBlank()) return;

        final RouteSpeechMetadata metadata = RouteSpeechMetadata.parse(raw);
        final String withoutDirection = metadata.baseName();
        final String directionNote = metadata.direction();
        String primaryName = "";
        for (final String part : withoutDirection.split("\\|")) {
            final String cleaned = safe(part);
            if (!cleaned.isBlank() && primaryName.isBlank()) primaryName = cleaned;
        }
        if (primaryName.isBlank()) primaryName = withoutDirection;

        if (!safe(directionNote).isBlank() && !safe(primaryName).isBlank()) {
            addSoundFolderName(folders, primaryName + " " + directionNote);
        } else {
            addSoundFolderName(folders, primaryName);
        }
    }

    private static void addSoundFolderName(final Set<String> folders, final String value) {
        final String folderName = soundFolderName(value);
        if (!folderName.isBlank()) folders.add(folderName);
    }

    /**
     * Makes a name usable as a folder: reserved path characters become underscores, control
     * characters vanish, and trailing dots and spaces are trimmed. For example, "A/B line."
     * becomes "A_B line".
     */
    private static String soundFolderName(final String value) {
        String normalized = Normalizer.normalize(safe(value), Normalizer.Form.NFKC)
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("[\\p{Cntrl}]", "")
                .replaceAll("\\s+", " ")
                .replaceAll("_+", "_")
                .trim();
        while (normalized.endsWith(".") || normalized.endsWith(" ")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * Even platform numbers get the even speaker settings and odd ones the odd settings.
     */
    private VoiceProfile voiceProfile(final int platformNumber) {
        final boolean even = platformNumber % 2 == 0;
        return new VoiceProfile(
                even ? config.voicevox.evenPlatformSpeakerId : config.voicevox.oddPlatformSpeakerId,
                even ? config.voicevox.evenPlatformSpeakerName : config.voicevox.oddPlatformSpeakerName,
                even ? config.voicevox.evenPlatformFallbackSpeakerNames : config.voicevox.oddPlatformFallbackSpeakerNames
        );
    }

    /**
     * Reads the volatile frozen value without the lock, so preparation threads see the pause time.
     * When running, it takes the synchronized live clock.
     */
    private long nowMillis() {
        final long frozen = pausedTimelineNowMillis;
        if (frozen != Long.MIN_VALUE) return frozen;
        return liveTimelineNowMillis();
    }

    /**
     * On the first tick with client.method_1493() true, freezes the clock and remembers the
     * current snapshot. On resume, if that snapshot is still current, the paused span is added to
     * the compensation, so time resumes where it stopped instead of jumping ahead.
     */
    private long updatePauseClock(final class_310 client) {
        if (client != null && client.method_1493()) {
            long frozen = pausedTimelineNowMillis;
            if (frozen == Long.MIN_VALUE) {
                frozen = liveTimelineNowMillis();
                pausedTimelineNowMillis = frozen;
                pauseStartedAtNanos = System.nanoTime();
                final GlobalArrivalFeedSnapshot snapshot = GlobalArrivalFeedClient.snapshot();
                pausedGlobalSnapshotReceivedAtNanos = isCurrentGlobalSnapshot(snapshot)
                        ? snapshot.receivedAtNanos()
                        : Long.MIN_VALUE;
            }
            return frozen;
        }

        final long frozen = pausedTimelineNowMillis;
        if (frozen != Long.MIN_VALUE && globalTimelineActive) {
            final GlobalArrivalFeedSnapshot snapshot = GlobalArrivalFeedClient.snapshot();
            if (isCurrentGlobalSnapshot(snapshot)
                    && snapshot.receivedAtNanos() == pausedGlobalSnapshotReceivedAtNanos
                    && pauseStartedAtNanos != Long.MIN_VALUE) {
                // Example: a 4 200 ms pause adds 4 200 to the compensation, which is later
                // subtracted from the snapshot's estimated time.
                final long pausedMillis = Math.max(0L, (System.nanoTime() - pauseStartedAtNanos) / 1_000_000L);
                globalEstimateCompensationMillis = saturatedAdd(globalEstimateCompensationMillis, pausedMillis);
                compensatedGlobalSnapshotReceivedAtNanos = snapshot.receivedAtNanos();
            }
        }
        pausedTimelineNowMillis = Long.MIN_VALUE;
        pausedGlobalSnapshotReceivedAtNanos = Long.MIN_VALUE;
        pauseStartedAtNanos = Long.MIN_VALUE;
        return liveTimelineNowMillis();
    }

    /**
     * The global clock is the snapshot's estimate minus pause compensation. The compensation
     * resets once a newer snapshot arrives. Otherwise the companion monitor clock is used, and
     * wall time when that is not positive.
     */
    private synchronized long liveTimelineNowMillis() {
        if (globalTimelineActive) {
            final GlobalArrivalFeedSnapshot snapshot = GlobalArrivalFeedClient.snapshot();
            if (isCurrentGlobalSnapshot(snapshot)) {
                if (compensatedGlobalSnapshotReceivedAtNanos != Long.MIN_VALUE
                        && compensatedGlobalSnapshotReceivedAtNanos != snapshot.receivedAtNanos()) {
                    compensatedGlobalSnapshotReceivedAtNanos = Long.MIN_VALUE;
                    globalEstimateCompensationMillis = 0L;
                }
                // A non-positive estimate falls through to the local clocks.
                final long serverNow = snapshot.estimatedCurrentMillis() - globalEstimateCompensationMillis;
                if (serverNow > 0L) return serverNow;
            }
        }
        final long value = NorvevioPidsCompanionClient.MONITOR.currentMillis();
        return value > 0L ? value : System.currentTimeMillis();
    }

    /**
     * Identifies one service at one platform by platform, route, departure index and scheduled
     * departure minute. The scheduled time is departure minus deviation, so the key stays the same
     * while a delay changes.
     */
    private String trainKey(final ArrivalData arrival) {
        return arrival.getPlatformId() + ":" + arrival.getRouteId()
                + ":" + arrival.getDepartureIndex()
                + ":" + Math.floorDiv(scheduledDeparture(arrival), 60_000L);
    }

    private String finalApproachKey(final ArrivalData arrival) {
        return finalApproachKey(trainKey(arrival));
    }

    private static String finalApproachKey(final String trainKey) {
        return "final:" + trainKey;
    }

    private static long scheduledDeparture(final ArrivalData arrival) {
        return displayDeparture(arrival) - arrival.getDeviation();
    }

    private static long displayArrival(final ArrivalData arrival) {
        return arrival.getArrival();
    }

    private static long displayDeparture(final ArrivalData arrival) {
        return arrival.getDeparture();
    }

    /**
     * Indexes vehicles at rest on a route and platform. A runtime exception during the scan
     * triggers one retry; a second failure is logged and an empty set returned.
     */
    private Set<LiveServiceKey> stoppedServiceIndex() {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                final Set<LiveServiceKey> result = new HashSet<>();
                final MinecraftClientData data = MinecraftClientData.getInstance();
                if (data == null) return result;
                for (final VehicleExtension vehicle : data.vehicles) {
                    if (vehicle == null || vehicle.vehicleExtraData == null) continue;
                    final long routeId = vehicle.vehicleExtraData.getThisRouteId();
                    final long platformId = vehicle.vehicleExtraData.getThisPlatformId();
                    final double speed = vehicle.getSpeed();
                    if (!isDockedVehicleSnapshot(vehicle.getIsOnRoute(), speed, routeId, platformId)) continue;
                    result.add(new LiveServiceKey(vehicle.getDepartureIndex(), routeId, platformId));
                }
                return result;
            } catch (final RuntimeException transientSync) {
                if (attempt == 1) {
                    warnThrottled("Could not index stopped MTR vehicles", transientSync);
                }
            }
        }
        return Set.of();
    }

    /**
     * A vehicle counts as docked when it is on a route, at rest, and has a
     * current route and platform.
     */
    static boolean isDockedVehicleSnapshot(
            final boolean onRoute,
            final double speed,
            final long currentRouteId,
            final long currentPlatformId
    ) {
        return onRoute
                && Double.isFinite(speed)
                && Math.abs(speed) <= STOP_SPEED_TOLERANCE
                && currentRouteId != 0L
                && currentPlatformId != 0L;
    }

    /**
     * Scans live vehicles at most every 50 ms, and only while some approach controller is still
     * running.
     */
    private void stopPhysicallyStoppedApproaches(final long now) {
        if (approachStopControllers.isEmpty() || approachServiceKeys.isEmpty()) return;
        boolean hasRunningApproach = false;
        for (final AnnouncementSequence.ApproachStopController controller : approachStopControllers.values()) {
            if (!controller.isStopped()) {
                hasRunningApproach = true;
                break;
            }
        }
        if (!hasRunningApproach) return;

        final long monotonicNow = System.nanoTime();
        if (monotonicNow < nextApproachStopScanNanos) return;
        nextApproachStopScanNanos = monotonicNow + APPROACH_STOP_SCAN_NANOS;

        final Set<LiveServiceKey> stoppedServices = stoppedServiceIndex();
        if (stoppedServices.isEmpty()) return;
        markStoppedApproaches(stoppedServices, now);
    }

    /**
     * Stops each running controller whose service key appears among the stopped services.
     */
    private void markStoppedApproaches(final Set<LiveServiceKey> stoppedServices, final long now) {
        if (stoppedServices == null || stoppedServices.isEmpty()) return;
        for (final var entry : approachServiceKeys.entrySet()) {
            if (!stoppedServices.contains(entry.getValue())) continue;
            final AnnouncementSequence.ApproachStopController controller =
                    approachStopControllers.get(entry.getKey());
            if (controller != null && !controller.isStopped()) {
                controller.markStopped(now);
            }
        }
    }

    private static LiveServiceKey liveServiceKey(final ArrivalData arrival) {
        return new LiveServiceKey(arrival.getDepartureIndex(), arrival.getRouteId(), arrival.getPlatformId());
    }

    private static String formatJapaneseTime(final long epochMillis) {
        return JapaneseSpeechFormatter.time(epochMillis, LOCAL_TIME_ZONE);
    }

    /**
     * Returns the first non-blank '|' segment of a name: " |Tokyo|X" gives "Tokyo".
     */
    private static String localized(final String rawValue) {
        final String raw = safe(rawValue);
        if (raw.isBlank()) return "";
        for (final String part : raw.split("\\|")) {
            final String cleaned = safe(part);
            if (!cleaned.isBlank()) return cleaned;
        }
        return raw;
    }

    private static String safe(final String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Takes the first run of digits after NFKC: "Track 12b" gives 12, and "0" gives 1 through the
     * max. Names without digits, or with too many to fit an int, fall back to id parity: an even
     * id gives 2 and an odd id gives 1.
     */
    private static int platformNumber(final String platformName, final long platformId) {
        final String normalized = Normalizer.normalize(platformName == null ? "" : platformName, Normalizer.Form.NFKC);
        final StringBuilder digits = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            final char character = normalized.charAt(i);
            if (Character.isDigit(character)) {
                digits.append(character);
            } else if (digits.length() > 0) {
                break;
            }
        }
        if (digits.length() > 0) {
            try {
                return Math.max(1, Integer.parseInt(digits.toString()));
            } catch (final NumberFormatException ignored) {
            }
        }
        return Math.floorMod(platformId, 2L) == 0L ? 2 : 1;
    }

    /**
     * Floors each coordinate to a block position for the station area test.
     */
    private static Position playerPosition(final class_310 client) {
        if (client == null || client.field_1724 == null) return null;
        return new Position(
                (long) Math.floor(client.field_1724.method_23317()),
                (long) Math.floor(client.field_1724.method_23318()),
                (long) Math.floor(client.field_1724.method_23321())
        );
    }

    /**
     * A move of more than 64 blocks since the last tick forces the station scan, arrival refresh
     * and mixer update to run now.
     */
    private void detectFastListenerMove(final class_310 client, final long now) {
        final class_243 current = client.field_1724.method_19538();
        if (lastListenerPosition != null && lastListenerPosition.method_1025(current) > 64D * 64D) {
            nextStationScanMillis = now;
            nextArrivalRefreshMillis = now;
            nextMixerSnapshotNanos = 0L;
        }
        lastListenerPosition = current;
    }

    /**
     * Null lists and null parts count as zero; negative lengths are clamped.
     */
    private static long totalDuration(final List<AnnouncementSequence.AudioPart> parts) {
        long total = 0L;
        if (parts == null) return 0L;
        for (final AnnouncementSequence.AudioPart part : parts) {
            if (part != null) total = saturatedAdd(total, Math.max(0L, part.durationMillis()));
        }
        return total;
    }

    /**
     * Adds a positive amount, stopping at Long.MAX_VALUE instead of wrapping. A zero or negative
     * right side returns left unchanged.
     */
    private static long saturatedAdd(final long left, final long right) {
        if (right <= 0L) return left;
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    /**
     * One warning per ten seconds across all messages; the rest are dropped.
     */
    private void warnThrottled(final String message, final Exception exception) {
        final long now = System.currentTimeMillis();
        if (now < nextWarningMillis) return;
        nextWarningMillis = now + 10_000L;
        LOGGER.warn(message, exception);
    }

    /**
     * Cancels all pending work and clears announcement state. Live audio is cleared before the
     * mixer closes, then the executor is interrupted and the engine manager closed. Repeated calls
     * return at once.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        cancelPendingPreparations();
        resetVoicePartPreloads();
        readySequences.clear();
        triggeredEvents.clear();
        approachStopControllers.clear();
        approachPlatformIds.clear();
        approachServiceKeys.clear();
        virtualSequences.clear();
        virtualTimeline.clear();
        invalidatePlatformGeometry();
        if (windowsMixer != null) {
            windowsMixer.clear(nowMillis());
            windowsMixer.close();
            windowsMixer = null;
        }
        preparationExecutor.shutdownNow();
        voicevoxEngineManager.close();
    }

    /**
     * Common view of an arrival from either source. fromLocal subtracts ArrivalsCacheClient's
     * millisecond offset from arrival and departure and sets docked to false. fromGlobal copies
     * the feed entry as it is.
     */
    private record ArrivalData(
            long arrival,
            long departure,
            long deviation,
            long departureIndex,
            boolean docked,
            String destination,
            boolean terminating,
            long platformId,
            String platformName,
            long routeId,
            String routeName,
            int carCount
    ) {
        static ArrivalData fromLocal(final ArrivalResponse arrival) {
            final long offset = ArrivalsCacheClient.INSTANCE.getMillisOffset();
            return new ArrivalData(
                    arrival.getArrival() - offset,
                    arrival.getDeparture() - offset,
                    arrival.getDeviation(),
                    arrival.getDepartureIndex(),
                    false,
                    arrival.getDestination(),
                    arrival.getIsTerminating(),
                    arrival.getPlatformId(),
                    arrival.getPlatformName(),
                    arrival.getRouteId(),
                    arrival.getRouteName(),
                    arrival.getCarCount()
            );
        }

        static ArrivalData fromGlobal(final GlobalArrivalFeedEntry arrival) {
            return new ArrivalData(
                    arrival.arrivalMillis(),
                    arrival.departureMillis(),
                    arrival.deviationMillis(),
                    arrival.departureIndex(),
                    arrival.docked(),
                    arrival.destination(),
                    arrival.terminating(),
                    arrival.platformId(),
                    arrival.platformName(),
                    arrival.routeId(),
                    arrival.routeName(),
                    arrival.carCount()
            );
        }

        long getArrival() { return arrival; }
        long getDeparture() { return departure; }
        long getDeviation() { return deviation; }
        long getDepartureIndex() { return departureIndex; }
        boolean getDocked() { return docked; }
        String getDestination() { return destination; }
        boolean getIsTerminating() { return terminating; }
        long getPlatformId() { return platformId; }
        String getPlatformName() { return platformName; }
        long getRouteId() { return routeId; }
        String getRouteName() { return routeName; }
        int getCarCount() { return carCount; }
    }

    private record PlatformAudioContext(
            long stationId,
            long platformId,
            PlatformLineEmitter emitterGeometry
    ) {
    }

    /**
     * The rail length and source height are stored as bit patterns, so NaN values compare equal in
     * matches. The platform and rail are compared by identity.
     */
    private record CachedPlatformGeometry(
            Platform platform,
            Position first,
            Position second,
            Rail rail,
            long railLengthBits,
            long sourceHeightBits,
            PlatformLineEmitter emitterGeometry
    ) {
        boolean matches(
                final Platform candidatePlatform,
                final Position candidateFirst,
                final Position candidateSecond,
                final Rail candidateRail,
                final double candidateRailLength,
                final double candidateSourceHeight
        ) {
            return platform == candidatePlatform
                    && samePosition(first, candidateFirst)
                    && samePosition(second, candidateSecond)
                    && rail == candidateRail
                    && railLengthBits == Double.doubleToLongBits(candidateRailLength)
                    && sourceHeightBits == Double.doubleToLongBits(candidateSourceHeight);
        }
    }

    /**
     * Matches a live vehicle to an arrival by departure index, route and platform.
     */
    private record LiveServiceKey(long departureIndex, long routeId, long platformId) {
    }

    private record VoiceProfile(int speakerId, String speakerName, List<String> speakerFallbacks) {
    }

    private record SpeechPart(String text, boolean dynamic) {
    }

    private record SoundCandidate(Path path, long durationMillis) {
    }

    private record VoicePartPreload(CompletableFuture<Void> future, boolean showStatus) {
    }

    private record GlobalVoiceVocabulary(long stamp, List<VoicePartRequest> requests) {
    }

    private record VoicePartRequest(String text, VoiceProfile voice) {
    }
}
