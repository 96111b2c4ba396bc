/*
 * Renders spatialized station announcements into a stereo 16-bit PCM stream on its own daemon
 * thread. Callers publish immutable MixSnapshot values through update or clear. The mixer thread
 * reads the newest one and reconciles it against a map of per-event ActiveChannel objects,
 * creating, retargeting or fading them by distance attenuation and equal-power panning. It then
 * renders each channel's decoded mono audio into left and right float buffers, limits and encodes
 * them, and writes them to an AudioOutput. The channel map, decoder deadlines and device handle
 * are used only on the mixer thread; other threads reach it through the atomic snapshot reference,
 * atomic counters and volatile fields.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-channel realtime audio graph for Java Sound on Windows.
 */
public final class WindowsSpatialMixer implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("gurigrui_pids_companion");
    /**
     * Peak ceiling passed to applyLimiter, slightly below full scale; for example 0.98 × 32767 ≈
     * 32112 is the largest encoded sample after limiting.
     */
    private static final float PCM_LIMIT = 0.98F;
    /**
     * Largest drift, in milliseconds, allowed between a decoder's position and the timeline cursor
     * before renderMono seeks; smaller drift is left alone so blocks do not seek every time.
     */
    private static final long CURSOR_RESYNC_MILLIS = 35L;
    /**
     * Cap on simultaneous channels: reconcile considers only this many snapshot entries and never
     * keeps more decoders open than this.
     */
    private static final int MAX_ACTIVE_CHANNELS = 24;

    private final Settings settings;
    private final StreamingAudioDecoderFactory decoderFactory;
    private final AudioOutputFactory outputFactory;
    /**
     * Hand-off point between caller threads and the mixer thread; only the newest snapshot is
     * kept, so several updates between two blocks collapse into one.
     */
    private final AtomicReference<MixSnapshot> latestSnapshot = new AtomicReference<>();
    /**
     * Both counters are incremented only on the mixer thread and read from any thread through
     * diagnostics.
     */
    private final AtomicLong blocksWritten = new AtomicLong();
    private final AtomicLong outputReopens = new AtomicLong();
    /**
     * Keyed by event id; insertion order matters because makeRoomForNewChannel evicts the earliest
     * unwanted entry. Only the mixer thread touches it, so it has no lock.
     */
    private final Map<String, ActiveChannel> activeChannels = new LinkedHashMap<>();
    /**
     * Event id to a System.nanoTime deadline; until it passes, reconcile opens no channel for that
     * event.
     */
    private final Map<String, Long> decoderFailureUntilNanos = new LinkedHashMap<>();

    /**
     * Read by the mixer loop on every block; clearing it ends the loop at its next check.
     */
    private volatile boolean running;
    private volatile Thread mixerThread;
    /**
     * Mirrors activeChannels.size() so diagnostics can report it without reading the map off the
     * mixer thread.
     */
    private volatile int activeChannelCount;
    /**
     * Zero while no output device is open.
     */
    private volatile int outputSampleRate;
    /**
     * Text of the latest open or write failure; reset to empty after each successful open.
     */
    private volatile String lastError = "";

    public WindowsSpatialMixer(Settings settings) {
        this(settings, StreamingAudioDecoderFactory.DEFAULT, JavaSoundOutputFactory.INSTANCE);
    }

    /**
     * Takes both factories explicitly; the public constructor passes the default decoder factory
     * and the Java Sound output.
     */
    WindowsSpatialMixer(Settings settings, StreamingAudioDecoderFactory decoderFactory, AudioOutputFactory outputFactory) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.decoderFactory = Objects.requireNonNull(decoderFactory, "decoderFactory");
        this.outputFactory = Objects.requireNonNull(outputFactory, "outputFactory");
    }

    /**
     * Synchronized with stop so the running flag and thread handle change together; calling it
     * while already running does nothing.
     */
    public synchronized void start() {
        if (this.running) {
            return;
        }

        // Set before the thread starts so runMixer's loop condition already holds on its first
        // check.
        this.running = true;

        final Thread thread = new Thread(this::runMixer, "GURIGRUI Windows station-announcement mixer");
        // A daemon thread does not keep the JVM alive if stop is never called.
        thread.setDaemon(true);
        this.mixerThread = thread;
        thread.start();
    }

    /** Publishes the newest derived mix state; no decoding or device work happens on the caller thread. */
    public void update(MixSnapshot snapshot) {
        this.latestSnapshot.set(Objects.requireNonNull(snapshot, "snapshot"));
    }

    /**
     * Publishes a paused, zero-gain snapshot with no channels; reconcile then fades every active
     * channel out over fadeOutMillis instead of cutting it.
     */
    public void clear(long timelineNowMillis) {
        this.update(MixSnapshot.silent(timelineNowMillis));
    }

    /**
     * Fields are read one by one without a lock, so the values may come from different mixer
     * blocks.
     */
    public Diagnostics diagnostics() {
        return new Diagnostics(
                this.running,
                this.activeChannelCount,
                this.outputSampleRate,
                this.blocksWritten.get(),
                this.outputReopens.get(),
                this.lastError
        );
    }

    /** Changes the memory limit of the shared compressed asset cache. */
    static void configureCompressedAssetCacheMiB(int maximumMiB) {
        // The multiplication runs in long so the top value does not overflow: 2048 × 1024 × 1024 =
        // 2^31 bytes, one past the int range; 64 MiB becomes 67,108,864 bytes.
        if (maximumMiB <= 0 || maximumMiB > 2048) {
            throw new IllegalArgumentException("compressedAssetCacheMiB must be in [1, 2048]");
        }

        CompressedOggAssetCache.DEFAULT.setMaximumBytes(maximumMiB * 1024L * 1024L);
    }

    /**
     * Clears running and interrupts the thread to wake it from sleepBeforeReopen, then waits up to
     * two seconds. When called on the mixer thread itself it skips join, which would wait on
     * itself. The handle is dropped even if the thread has not ended within the timeout.
     */
    public synchronized void stop() {
        if (!this.running) {
            return;
        }

        this.running = false;

        final Thread thread = this.mixerThread;
        if (thread != null) {
            thread.interrupt();
            if (thread != Thread.currentThread()) {
                try {
                    thread.join(2000L);
                } catch (InterruptedException exception) {
                    // Re-asserts the caller's interrupt flag so code above it still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }

        this.mixerThread = null;
    }

    @Override
    public void close() {
        this.stop();
    }

    private void runMixer() {
        // Output and buffers start empty; they are created, and sized to the device's real sample
        // rate, whenever a device is opened.
        AudioOutput output = null;
        MixSnapshot appliedSnapshot = null;
        int framesPerBlock = 0;
        float[] left = new float[0];
        float[] right = new float[0];
        byte[] pcm = new byte[0];

        try {
            while (this.running) {
                // Output is null at the first pass and after a failed write, so this branch is
                // both the first open and the reopen path.
                if (output == null) {
                    try {
                        output = this.outputFactory.open(this.settings);
                        this.outputSampleRate = output.sampleRate();
                        // For example 48000 Hz × 20 ms / 1000 = 960 frames per block; Math.max
                        // keeps at least one frame for very small rates or blocks.
                        framesPerBlock = Math.max(1, this.outputSampleRate * this.settings.mixBlockMillis() / 1000);
                        left = new float[framesPerBlock];
                        right = new float[framesPerBlock];
                        // Four bytes per frame: two channels of 16-bit samples.
                        pcm = new byte[framesPerBlock * 4];

                        // A device replacement invalidates all derived decoder positions. Reconcile
                        // from the current authoritative timeline instead of feeding stale/empty PCM.
                        this.closeAllChannels();
                        // Clearing appliedSnapshot forces reconcile to rebuild channels from the
                        // latest snapshot in this same iteration.
                        appliedSnapshot = null;
                        // The first open is counted as well, so a value of 1 means no device has
                        // been replaced yet.
                        this.outputReopens.incrementAndGet();
                        this.lastError = "";
                    } catch (Exception exception) {
                        this.lastError = exception.toString();
                        // After the wait the loop checks running again, so a stop during the wait
                        // ends the thread.
                        this.sleepBeforeReopen();
                        continue;
                    }
                }

                final MixSnapshot snapshot = this.latestSnapshot.get();
                final long nowNanos = System.nanoTime();
                // Before any snapshot arrives the timeline stays at 0 and reconcile only fades
                // existing channels.
                final long timelineNowMillis = snapshot == null ? 0L : snapshot.timelineNowAt(nowNanos);

                // Reference comparison: reconcile runs only when a new snapshot object was
                // published; between updates channels keep their targets while the timeline keeps
                // advancing through timelineNowAt.
                if (snapshot != appliedSnapshot) {
                    this.reconcile(snapshot, timelineNowMillis, this.outputSampleRate);
                    appliedSnapshot = snapshot;
                }

                // Channels add into these buffers, so they must start each block at zero.
                Arrays.fill(left, 0.0F);
                Arrays.fill(right, 0.0F);
                this.mixChannels(timelineNowMillis, framesPerBlock, this.outputSampleRate, left, right);

                encodePcm16Stereo(left, right, pcm);

                try {
                    output.write(pcm, 0, pcm.length);
                    this.blocksWritten.incrementAndGet();
                } catch (Exception exception) {
                    this.lastError = exception.toString();
                    output.close();
                    output = null;
                }
            }
        } finally {
            if (output != null) {
                output.close();
            }
            this.closeAllChannels();
            this.outputSampleRate = 0;
            this.activeChannelCount = 0;
        }
    }

    /**
     * Turns a snapshot into per-channel gain targets: channels the snapshot no longer lists fade
     * out, listed ones get new targets, and new audible events get a channel if there is room.
     */
    private void reconcile(MixSnapshot snapshot, long timelineNowMillis, int outputSampleRate) {
        if (snapshot == null) {
            this.fadeMissingChannels(Set.of(), outputSampleRate);
            return;
        }

        // Entries past the cap are treated as unwanted, so an existing channel for one of them is
        // faded out.
        final List<ChannelInput> channels = snapshot.channels().size() <= MAX_ACTIVE_CHANNELS
                ? snapshot.channels()
                : snapshot.channels().subList(0, MAX_ACTIVE_CHANNELS);
        final Set<String> desiredEventIds = new HashSet<>();
        for (ChannelInput channel : channels) {
            desiredEventIds.add(channel.event().eventId());
        }

        // Unlisted channels start fading here and stay in the map until mixChannels sees the fade
        // end or makeRoomForNewChannel evicts them.
        this.fadeMissingChannels(desiredEventIds, outputSampleRate);

        // Pause or any zero global gain mutes every channel; such channels get removeAfterFade
        // false below, so they keep their decoders and can return when unmuted.
        final boolean globallyMuted = snapshot.paused()
                || snapshot.masterGain() <= 0.0F
                || snapshot.voiceGain() <= 0.0F
                || snapshot.configGain() <= 0.0F;
        for (ChannelInput input : channels) {
            final VirtualAnnouncementEvent event = input.event();
            final VirtualAnnouncementEvent.EmitterPosition resolvedEmitter = input.resolvedEmitter();

            final Long blacklistedUntil = this.decoderFailureUntilNanos.get(event.eventId());
            if (blacklistedUntil != null) {
                if (blacklistedUntil > System.nanoTime()) {
                    continue;
                }

                // An expired deadline is dropped and the event may open a channel again in this
                // pass.
                this.decoderFailureUntilNanos.remove(event.eventId());
            }

            final float distance = distanceGain(
                    snapshot.listener().x(),
                    snapshot.listener().y(),
                    snapshot.listener().z(),
                    resolvedEmitter.x(),
                    resolvedEmitter.y(),
                    resolvedEmitter.z(),
                    this.settings.referenceDistanceBlocks(),
                    this.settings.audibleRadiusBlocks(),
                    this.settings.rolloffFactor(),
                    this.settings.farFadeStartBlocks()
            );
            // Under a global mute the target is zero whatever the distance.
            final float scalarGain = globallyMuted
                    ? 0.0F
                    : channelGain(
                    snapshot.masterGain(),
                    snapshot.voiceGain(),
                    snapshot.configGain(),
                    input.gainMultiplier(),
                    distance
            );
            final StereoGains panGains = equalPowerPan(snapshot.listener(), resolvedEmitter);
            final float targetLeft = scalarGain * panGains.left();
            final float targetRight = scalarGain * panGains.right();
            // Below this level on both sides a target counts as silent.
            final boolean hasAudibleTarget = targetLeft > 0.0001F || targetRight > 0.0001F;

            ActiveChannel channel = this.activeChannels.get(event.eventId());
            if (channel == null) {
                // A channel is created only for an audible event whose cursor is inside playback
                // now, so a silent or finished event never opens a decoder.
                if (!hasAudibleTarget || event.cursorAt(timelineNowMillis).isEmpty()) {
                    continue;
                }

                // Eviction may fail when every active channel is still wanted; the size check
                // below then skips this event.
                this.makeRoomForNewChannel(desiredEventIds);
                if (this.activeChannels.size() >= MAX_ACTIVE_CHANNELS) {
                    continue;
                }

                channel = new ActiveChannel(event, input.gainMultiplier(), outputSampleRate, this.decoderFactory);
                this.activeChannels.put(event.eventId(), channel);
            }

            // An existing channel picks up the snapshot's event object; its decoder stays open
            // while the part index is unchanged.
            channel.event = event;
            channel.inputGain = input.gainMultiplier();
            // Audible targets ramp over gainRampMillis and silent ones fade over fadeOutMillis;
            // for example 50 ms at 48000 Hz is 2400 frames. Only a channel silenced by distance or
            // its own gain is marked for removal, not one silenced by the global mute.
            channel.setTarget(
                    targetLeft,
                    targetRight,
                    framesForMillis(
                            outputSampleRate,
                            hasAudibleTarget ? this.settings.gainRampMillis() : this.settings.fadeOutMillis()
                    ),
                    !hasAudibleTarget && !globallyMuted
            );
        }

        this.activeChannelCount = this.activeChannels.size();
    }

    /**
     * Each pass evicts at most one channel not in desiredEventIds, stopping once the map is under
     * the cap or no unwanted channel is left; an evicted channel stops sounding at once instead of
     * fading.
     */
    private void makeRoomForNewChannel(Set<String> desiredEventIds) {
        while (this.activeChannels.size() >= MAX_ACTIVE_CHANNELS) {
            boolean removed = false;
            final Iterator<Map.Entry<String, ActiveChannel>> iterator = this.activeChannels.entrySet().iterator();

            while (iterator.hasNext()) {
                final Map.Entry<String, ActiveChannel> entry = iterator.next();
                if (desiredEventIds.contains(entry.getKey())) {
                    continue;
                }

                // Evict the first channel the snapshot no longer wants, closing its decoder immediately.
                entry.getValue().close();
                iterator.remove();
                removed = true;
                break;
            }

            if (!removed) {
                return;
            }
        }
    }

    /**
     * setTarget ignores an identical target, so calling this on every reconcile does not restart a
     * fade already under way.
     */
    private void fadeMissingChannels(Set<String> desiredEventIds, int sampleRate) {
        for (Map.Entry<String, ActiveChannel> entry : this.activeChannels.entrySet()) {
            if (desiredEventIds.contains(entry.getKey())) {
                continue;
            }

            entry.getValue().setTarget(0.0F, 0.0F, framesForMillis(sampleRate, this.settings.fadeOutMillis()), true);
        }
    }

    /**
     * Renders every channel into the shared buffers, drops channels that failed or finished
     * fading, then limits the summed block.
     */
    private void mixChannels(long timelineNowMillis, int frames, int outputSampleRate, float[] left, float[] right) {
        final Iterator<ActiveChannel> iterator = this.activeChannels.values().iterator();
        while (iterator.hasNext()) {
            final ActiveChannel channel = iterator.next();
            try {
                // False means nothing was rendered and the event has no cursor, so it has ended;
                // the channel fades and is removed once silent.
                if (!channel.renderAndMix(timelineNowMillis, frames, left, right)) {
                    channel.setTarget(0.0F, 0.0F, framesForMillis(outputSampleRate, this.settings.fadeOutMillis()), true);
                }
            } catch (Exception exception) {
                // The flag lives on the channel object, so a new channel for the same event after
                // the wait logs again.
                if (!channel.decodeFailureLogged) {
                    channel.decodeFailureLogged = true;
                    LOGGER.warn("Could not stream Windows station-announcement event {}", channel.event.eventId(), exception);
                }

                // Release only this decoder and skip the event for 30 seconds before retrying it.
                this.decoderFailureUntilNanos.put(
                        channel.event.eventId(),
                        System.nanoTime() + 30_000_000_000L
                );
                channel.close();
                iterator.remove();
                continue;
            }

            if (channel.finishedFading()) {
                channel.close();
                iterator.remove();
            }
        }

        // Limiting runs once on the summed block, after every channel has added its signal.
        applyLimiter(left, right, PCM_LIMIT);
        this.activeChannelCount = this.activeChannels.size();
    }

    private void closeAllChannels() {
        for (ActiveChannel channel : this.activeChannels.values()) {
            channel.close();
        }
        this.activeChannels.clear();
    }

    /**
     * When stop caused the interrupt, running is already false and the loop ends anyway, so the
     * flag is not restored; any other interrupt is re-asserted on the thread.
     */
    private void sleepBeforeReopen() {
        try {
            Thread.sleep(this.settings.deviceReopenMillis());
        } catch (InterruptedException exception) {
            if (this.running) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Gain factor in [0, 1] from the straight-line distance between listener and source, vertical
     * offset included.
     */
    static float distanceGain(
            double listenerX,
            double listenerY,
            double listenerZ,
            double sourceX,
            double sourceY,
            double sourceZ,
            double referenceDistanceBlocks,
            double audibleRadiusBlocks,
            double rolloffFactor,
            double farFadeStartBlocks
    ) {
        final double dx = sourceX - listenerX;
        final double dy = sourceY - listenerY;
        final double dz = sourceZ - listenerZ;
        final double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Inverse distance attenuation in the manner of OpenAL's AL_INVERSE_DISTANCE_CLAMPED, followed
        // by a smoothstep fade to silence between the far fade start and the audible radius.
        if (distance <= referenceDistanceBlocks) {
            // Covers a source at the listener's position and anything within the reference
            // distance.
            return 1.0F;
        }
        if (distance >= audibleRadiusBlocks) {
            return 0.0F;
        }

        // With the defaults (reference 6, rolloff 1.4) a source 20 blocks away gives 6 / (6 + 1.4
        // × 14) = 6 / 25.6 ≈ 0.234.
        final double attenuation = referenceDistanceBlocks / (
                referenceDistanceBlocks + rolloffFactor * (distance - referenceDistanceBlocks)
        );
        if (distance <= farFadeStartBlocks) {
            return (float) attenuation;
        }

        // Settings keeps farFadeStartBlocks below audibleRadiusBlocks, so the divisor is positive
        // and progress lies in (0, 1). With defaults at 128 blocks: attenuation 6 / 176.8 ≈
        // 0.0339, progress 16 / 32 = 0.5, smoothstep 0.5, gain ≈ 0.0170.
        final double fadeProgress = (distance - farFadeStartBlocks)
                / (audibleRadiusBlocks - farFadeStartBlocks);
        final double smoothstep = fadeProgress * fadeProgress * (3.0D - 2.0D * fadeProgress);
        return (float) (attenuation * (1.0D - smoothstep));
    }

    /**
     * Pan is the cosine between the source direction and the listener's right vector: −1 fully
     * left, +1 fully right. Mapping it to an angle in [0, π/2] and taking cos and sin keeps left²
     * + right² = 1, so loudness stays constant across the arc. Pan 0 gives about 0.7071 on each
     * side; pan 1 gives left 0, right 1.
     */
    static StereoGains equalPowerPan(ListenerPosition listener, VirtualAnnouncementEvent.EmitterPosition source) {
        final double directionX = source.x() - listener.x();
        final double directionY = source.y() - listener.y();
        final double directionZ = source.z() - listener.z();
        final double length = Math.sqrt(
                directionX * directionX + directionY * directionY + directionZ * directionZ
        );
        // A source at the listener's position plays centered at √0.5 per side, the same as pan 0.
        if (length < 1.0E-9D) {
            final float center = (float) Math.sqrt(0.5D);
            return new StereoGains(center, center);
        }

        final double rightLength = Math.sqrt(
                listener.rightX() * listener.rightX()
                        + listener.rightY() * listener.rightY()
                        + listener.rightZ() * listener.rightZ()
        );
        // A zero right vector gives no direction, so the source is centered.
        final double pan = rightLength < 1.0E-9D
                ? 0.0D
                : (directionX * listener.rightX()
                + directionY * listener.rightY()
                + directionZ * listener.rightZ())
                / (length * rightLength);
        // Clamping guards against rounding pushing the cosine slightly outside [−1, 1].
        final double clampedPan = Math.max(-1.0D, Math.min(1.0D, pan));
        final double angle = (clampedPan + 1.0D) * Math.PI / 4.0D;
        return new StereoGains((float) Math.cos(angle), (float) Math.sin(angle));
    }

    /**
     * Scales the whole block by one factor when its peak exceeds the ceiling, keeping the waveform
     * shape without per-sample clipping, and returns that factor. For example a peak of 1.96 with
     * ceiling 0.98 gives scale 0.5.
     */
    static float applyLimiter(float[] left, float[] right, float ceiling) {
        float monitorPeak = 0.0F;
        for (int index = 0; index < left.length; index++) {
            monitorPeak = Math.max(monitorPeak, Math.abs(left[index]));
            monitorPeak = Math.max(monitorPeak, Math.abs(right[index]));
        }

        final float scale = monitorPeak > ceiling ? ceiling / monitorPeak : 1.0F;
        if (scale < 1.0F) {
            for (int index = 0; index < left.length; index++) {
                left[index] *= scale;
                right[index] *= scale;
            }
        }
        return scale;
    }

    /**
     * Writes interleaved little-endian frames, left then right, matching the signed 16-bit stereo
     * format opened in openAtRate.
     */
    private static void encodePcm16Stereo(float[] left, float[] right, byte[] destination) {
        final ByteBuffer buffer = ByteBuffer.wrap(destination).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < left.length; index++) {
            buffer.putShort(floatToPcm16(left[index]));
            buffer.putShort(floatToPcm16(right[index]));
        }
    }

    /**
     * Clamps before scaling, so −1.0 encodes as −32767 and the extra negative value −32768 is
     * never produced.
     */
    private static short floatToPcm16(float sample) {
        final float clamped = Math.max(-1.0F, Math.min(1.0F, sample));
        return (short) Math.round(clamped * Short.MAX_VALUE);
    }

    /**
     * For example 100 ms at 48000 Hz is 4800 frames; integer division truncates and Math.max keeps
     * at least one frame.
     */
    private static int framesForMillis(int sampleRate, int millis) {
        return Math.max(1, sampleRate * millis / 1000);
    }

    private static float clampGain(float gain) {
        return Math.max(0.0F, Math.min(4.0F, gain));
    }

    /**
     * For example master 1, voice 0.8, config 1, multiplier 1 and distance 0.234 give 0.187;
     * results are clamped to [0, 4] and a non-finite product becomes 0.
     */
    static float channelGain(
            float masterGain,
            float voiceGain,
            float configGain,
            float linearMultiplier,
            float distanceGain
    ) {
        // Only the complete product is clamped, never the individual factors.
        final float product = masterGain
                * voiceGain
                * configGain
                * linearMultiplier
                * distanceGain;
        return Float.isFinite(product) ? clampGain(product) : 0.0F;
    }

    /**
     * The compact constructor rejects inconsistent values, so the mixer can rely on positive
     * durations and ordered distances.
     */
    public record Settings(
            String outputDevice,
            int preferredSampleRate,
            int fallbackSampleRate,
            int mixBlockMillis,
            int lineBufferMillis,
            double referenceDistanceBlocks,
            double audibleRadiusBlocks,
            double rolloffFactor,
            /** Distance where the final fade to silence begins; lies in [referenceDistanceBlocks, audibleRadiusBlocks). */
            double farFadeStartBlocks,
            int gainRampMillis,
            int fadeOutMillis,
            int deviceReopenMillis
    ) {
        public Settings {
            // A null device becomes empty, which openAtRate treats as the system default line;
            // surrounding whitespace is trimmed before name matching.
            outputDevice = Objects.requireNonNullElse(outputDevice, "").trim();
            if (preferredSampleRate <= 0 || fallbackSampleRate <= 0) {
                throw new IllegalArgumentException("sample rates must be positive");
            }
            // The line buffer must hold at least one whole mix block.
            if (mixBlockMillis <= 0 || lineBufferMillis < mixBlockMillis) {
                throw new IllegalArgumentException("line buffer must be at least one positive mix block");
            }
            if (!Double.isFinite(referenceDistanceBlocks) || referenceDistanceBlocks < 0.0D
                    || !Double.isFinite(audibleRadiusBlocks) || audibleRadiusBlocks <= referenceDistanceBlocks) {
                throw new IllegalArgumentException("audible radius must exceed reference distance");
            }
            if (!Double.isFinite(rolloffFactor) || rolloffFactor <= 0.0D) {
                throw new IllegalArgumentException("invalid inverse attenuation settings");
            }
            if (!Double.isFinite(farFadeStartBlocks)
                    || farFadeStartBlocks < referenceDistanceBlocks
                    || farFadeStartBlocks >= audibleRadiusBlocks) {
                throw new IllegalArgumentException("invalid inverse attenuation settings");
            }
            if (gainRampMillis <= 0 || fadeOutMillis <= 0 || deviceReopenMillis <= 0) {
                throw new IllegalArgumentException("ramp, fade, and reopen durations must be positive");
            }
        }

        public static Settings defaults() {
            // Defaults: 48 kHz with a 44.1 kHz fallback, 20 ms blocks in a 100 ms line buffer,
            // full gain within 6 blocks, fading from 112 to silence at 144 blocks, 50 ms ramps,
            // 100 ms fades and a one-second reopen wait.
            return new Settings("", 48000, 44100, 20, 100, 6.0D, 144.0D, 1.4D, 112.0D, 50, 100, 1000);
        }
    }

    /**
     * Listener location and right-ear direction used by distanceGain and equalPowerPan; all six
     * values must be finite.
     */
    public record ListenerPosition(
            double x, double y, double z,
            /** Direction toward the listener's right ear; need not be normalized. */
            double rightX, double rightY, double rightZ
    ) {
        public ListenerPosition {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(rightX) || !Double.isFinite(rightY) || !Double.isFinite(rightZ)) {
                throw new IllegalArgumentException("listener values must be finite");
            }
        }
    }

    /**
     * One event requested by a snapshot, with the emitter position to use for it and a per-channel
     * linear gain.
     */
    public record ChannelInput(
            VirtualAnnouncementEvent event,
            VirtualAnnouncementEvent.EmitterPosition resolvedEmitter,
            float gainMultiplier
    ) {
        public ChannelInput {
            event = Objects.requireNonNull(event, "event");
            resolvedEmitter = Objects.requireNonNull(resolvedEmitter, "resolvedEmitter");
            if (!Float.isFinite(gainMultiplier) || gainMultiplier < 0.0F) {
                throw new IllegalArgumentException("gainMultiplier must be finite and non-negative");
            }
        }

        public ChannelInput(VirtualAnnouncementEvent event, float gainMultiplier) {
            // Uses the event's own emitter as the resolved position.
            this(event, Objects.requireNonNull(event, "event").emitter(), gainMultiplier);
        }

        public static ChannelInput normal(VirtualAnnouncementEvent event) {
            return new ChannelInput(event, 1.0F);
        }

        public static ChannelInput normal(VirtualAnnouncementTimeline.PlaybackCandidate candidate) {
            Objects.requireNonNull(candidate, "candidate");
            // Takes the candidate's resolved emitter instead of the event's own.
            return new ChannelInput(candidate.event(), candidate.resolvedEmitter(), 1.0F);
        }
    }

    /**
     * Immutable mix state handed from callers to the mixer thread, pairing a timeline time with
     * the nanoTime it was captured at so the mixer can extrapolate.
     */
    public record MixSnapshot(
            long timelineNowMillis,
            long capturedAtNanos,
            ListenerPosition listener,
            float masterGain,
            float voiceGain,
            float configGain,
            boolean paused,
            List<ChannelInput> channels
    ) {
        public MixSnapshot {
            listener = Objects.requireNonNull(listener, "listener");
            if (!Float.isFinite(masterGain) || masterGain < 0.0F
                    || !Float.isFinite(voiceGain) || voiceGain < 0.0F
                    || !Float.isFinite(configGain) || configGain < 0.0F) {
                throw new IllegalArgumentException("snapshot gains must be finite and non-negative");
            }
            // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes
            // to the caller's list do not reach the mixer thread.
            channels = List.copyOf(Objects.requireNonNull(channels, "channels"));
        }

        public static MixSnapshot capture(
                long timelineNowMillis,
                ListenerPosition listener,
                float masterGain,
                float voiceGain,
                float configGain,
                boolean paused,
                List<ChannelInput> channels
        ) {
            return new MixSnapshot(
                    timelineNowMillis,
                    System.nanoTime(),
                    listener,
                    masterGain,
                    voiceGain,
                    configGain,
                    paused,
                    channels
            );
        }

        public static MixSnapshot silent(long timelineNowMillis) {
            // Paused with zero gains, so reconcile treats it as globally muted; with no channels
            // every active channel fades out and is removed.
            return capture(timelineNowMillis, new ListenerPosition(0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D), 0.0F, 0.0F, 0.0F, true, List.of());
        }

        /**
         * Extrapolates timeline time from capture: captured at 5000 ms and read 37.5 ms later
         * gives 5037 ms. A paused snapshot freezes time, and a read earlier than capture counts as
         * zero elapsed.
         */
        long timelineNowAt(long nowNanos) {
            if (this.paused) {
                return this.timelineNowMillis;
            }

            final long elapsedNanos = Math.max(0L, nowNanos - this.capturedAtNanos);
            return this.timelineNowMillis + elapsedNanos / 1_000_000L;
        }
    }

    /**
     * Read-only view of the mixer state returned by diagnostics.
     */
    public record Diagnostics(
            boolean running,
            int activeChannels,
            int outputSampleRate,
            long blocksWritten,
            long outputReopens,
            String lastError
    ) {
    }

    /**
     * Playback state for one event: at most one open decoder stream, for the part being played,
     * plus a per-side linear gain ramp toward a target. Used only on the mixer thread.
     */
    private static final class ActiveChannel implements AutoCloseable {
        private final int outputRate;
        private final StreamingAudioDecoderFactory decoderFactory;

        private float[] monoBlock;
        private VirtualAnnouncementEvent event;
        private float inputGain;
        private ResampledMonoStream stream;
        /**
         * −1 means no stream is open.
         */
        private int streamPartIndex = -1;

        private float currentLeft;
        private float currentRight;
        private float targetLeft;
        private float targetRight;
        /**
         * Frames left until the current gain reaches the target; zero once it has.
         */
        private int rampFramesRemaining;
        /**
         * When set, mixChannels removes the channel as soon as the ramp has reached silence.
         */
        private boolean removeAfterFade;
        private boolean decodeFailureLogged;

        private ActiveChannel(
                VirtualAnnouncementEvent event,
                float inputGain,
                int outputRate,
                StreamingAudioDecoderFactory decoderFactory
        ) {
            this.event = event;
            this.inputGain = inputGain;
            this.outputRate = outputRate;
            this.decoderFactory = decoderFactory;
            // Starts with one fiftieth of a second of frames; renderAndMix enlarges it when a mix
            // block is longer.
            this.monoBlock = new float[Math.max(1, outputRate / 50)];
        }

        /**
         * A new target restarts the ramp from the current gain. An identical target and removal
         * flag are ignored, so repeated reconciles neither stretch nor restart a ramp.
         */
        private void setTarget(float left, float right, int rampFrames, boolean removeAfterFade) {
            if (Math.abs(this.targetLeft - left) < 0.00001F
                    && Math.abs(this.targetRight - right) < 0.00001F
                    && this.removeAfterFade == removeAfterFade) {
                return;
            }

            this.targetLeft = left;
            this.targetRight = right;
            this.rampFramesRemaining = Math.max(1, rampFrames);
            this.removeAfterFade = removeAfterFade;
        }

        /**
         * Adds this channel's signal into the stereo buffers and returns whether the event still
         * has anything to play.
         */
        private boolean renderAndMix(long timelineNowMillis, int frames, float[] left, float[] right) throws IOException {
            if (this.monoBlock.length < frames) {
                this.monoBlock = new float[frames];
            }

            // A fully silent channel skips decoding and only reports whether its event is still playing.
            if (this.rampFramesRemaining <= 0
                    && Math.abs(this.currentLeft) < 0.0001F
                    && Math.abs(this.currentRight) < 0.0001F
                    && Math.abs(this.targetLeft) < 0.0001F
                    && Math.abs(this.targetRight) < 0.0001F) {
                // A fully silent, settled channel reports only whether its event is still playing,
                // without decoding.
                return this.event.cursorAt(timelineNowMillis).isPresent();
            }

            // renderMono leaves silence parts and any tail after the event ends untouched, so the
            // region is cleared first.
            Arrays.fill(this.monoBlock, 0, frames, 0.0F);
            final int rendered = this.renderMono(timelineNowMillis, frames);

            for (int frame = 0; frame < frames; frame++) {
                // advanceGain moves each side by the remaining difference divided by the frames
                // left, a linear ramp: from 0 to 1 over 4 frames it yields 0.25, 0.5, 0.75, 1.0.
                this.advanceGain();

                final float mono = this.monoBlock[frame];
                left[frame] += mono * this.currentLeft;
                right[frame] += mono * this.currentRight;
            }

            // A block that still rendered frames counts as playing even if the event ended inside
            // it.
            return rendered > 0 || this.event.cursorAt(timelineNowMillis).isPresent();
        }

        /**
         * Fills the mono block segment by segment; each segment ends at the end of the current
         * part or at a loop boundary, where the cursor is asked again.
         */
        private int renderMono(long timelineNowMillis, int frames) throws IOException {
            int frameOffset = 0;

            while (frameOffset < frames) {
                // Timeline time of the segment's first frame: at 48000 Hz an offset of 960 frames
                // adds 20 ms.
                final long frameTimeNowMillis = timelineNowMillis + frameOffset * 1000L / this.outputRate;
                final VirtualAnnouncementEvent.PlaybackCursor cursor = this.event.cursorAt(frameTimeNowMillis).orElse(null);
                if (cursor == null) {
                    break;
                }

                final VirtualAnnouncementEvent.AudioPart part = this.event.parts().get(cursor.partIndex());
                // mediaOffset − partOffset is where this part starts in media time, so adding the
                // part duration gives the part's end.
                long segmentEndMediaMillis = cursor.mediaOffsetMillis()
                        - cursor.partOffsetMillis()
                        + part.durationMillis();

                final VirtualAnnouncementEvent.LoopRegion loopRegion = this.event.loopRegion();
                // While looping the segment stops at the loop end; before the loop it stops at the
                // loop start so the cursor can enter the loop region.
                if (loopRegion != null) {
                    if (cursor.looping()) {
                        segmentEndMediaMillis = Math.min(segmentEndMediaMillis, loopRegion.endOffsetMillis());
                    } else if (cursor.mediaOffsetMillis() < loopRegion.startOffsetMillis()) {
                        segmentEndMediaMillis = Math.min(segmentEndMediaMillis, loopRegion.startOffsetMillis());
                    }
                }

                // At least 1 ms, so a cursor sitting exactly on a boundary still advances. For
                // example 12 ms left at 48000 Hz gives 576 frames, capped by the frames left in
                // the block.
                final long segmentMillis = Math.max(1L, segmentEndMediaMillis - cursor.mediaOffsetMillis());
                final int segmentFrames = Math.min(
                        frames - frameOffset,
                        Math.max(1, (int) Math.ceil(segmentMillis * this.outputRate / 1000.0D))
                );
                // Silence parts are skipped without decoding; their frames stay zero.
                if (part.isSilence()) {
                    frameOffset += segmentFrames;
                    continue;
                }

                final boolean openedNewStream = this.ensureStream(cursor.partIndex(), part.path());
                // Seeks on a newly opened stream, or when the decoder has drifted more than
                // CURSOR_RESYNC_MILLIS from the cursor.
                if (openedNewStream
                        || Math.abs(this.stream.positionMillis() - cursor.partOffsetMillis()) > CURSOR_RESYNC_MILLIS) {
                    this.stream.seekMillis(cursor.partOffsetMillis());
                }

                this.stream.read(this.monoBlock, frameOffset, segmentFrames);
                frameOffset += segmentFrames;
            }

            // Frames covered, including silence; fewer than requested when the event ends inside
            // the block.
            return frameOffset;
        }

        /**
         * Reuses the open stream for the same part; otherwise closes it, opens a decoder for the
         * new part and returns true so the caller seeks.
         */
        private boolean ensureStream(int partIndex, Path path) throws IOException {
            if (this.stream != null && this.streamPartIndex == partIndex) {
                return false;
            }

            this.closeStream();
            this.stream = new ResampledMonoStream(this.decoderFactory.open(path), this.outputRate);
            this.streamPartIndex = partIndex;
            return true;
        }

        private void advanceGain() {
            if (this.rampFramesRemaining <= 0) {
                this.currentLeft = this.targetLeft;
                this.currentRight = this.targetRight;
                return;
            }

            this.currentLeft += (this.targetLeft - this.currentLeft) / this.rampFramesRemaining;
            this.currentRight += (this.targetRight - this.currentRight) / this.rampFramesRemaining;
            this.rampFramesRemaining--;
        }

        /**
         * True only for a channel marked for removal whose ramp has ended at silence.
         */
        private boolean finishedFading() {
            return this.removeAfterFade
                    && this.rampFramesRemaining <= 0
                    && Math.abs(this.currentLeft) < 0.0001F
                    && Math.abs(this.currentRight) < 0.0001F;
        }

        @Override
        public void close() {
            this.closeStream();
        }

        /**
         * Also resets the part index, so the next ensureStream call opens a new decoder.
         */
        private void closeStream() {
            if (this.stream != null) {
                this.stream.close();
                this.stream = null;
            }
            this.streamPartIndex = -1;
        }
    }

    /**
     * Per-side linear gains from equalPowerPan.
     */
    record StereoGains(float left, float right) {
    }

    /**
     * Opens an output for the given settings; runMixer records any exception and retries after
     * deviceReopenMillis.
     */
    interface AudioOutputFactory {
        AudioOutput open(Settings settings) throws Exception;
    }

    interface AudioOutput extends AutoCloseable {
        int sampleRate();

        /**
         * Must write every byte or throw; runMixer treats any exception as loss of the device.
         */
        void write(byte[] data, int offset, int length);

        @Override
        void close();
    }

    /**
     * Tries the preferred rate, then the fallback when it differs, and rethrows the last failure
     * if neither line opens.
     */
    private enum JavaSoundOutputFactory implements AudioOutputFactory {
        INSTANCE;

        @Override
        public AudioOutput open(Settings settings) throws LineUnavailableException {
            final List<Integer> rates = new ArrayList<>();
            rates.add(settings.preferredSampleRate());
            if (settings.fallbackSampleRate() != settings.preferredSampleRate()) {
                rates.add(settings.fallbackSampleRate());
            }

            LineUnavailableException failure = null;
            for (int sampleRate : rates) {
                try {
                    return openAtRate(settings, sampleRate);
                } catch (LineUnavailableException exception) {
                    failure = exception;
                }
            }

            throw failure == null
                    ? new LineUnavailableException("No Java Sound output format available")
                    : failure;
        }

        private static AudioOutput openAtRate(Settings settings, int sampleRate)
                throws LineUnavailableException {
            // Signed 16-bit stereo, 4-byte frames, little-endian, matching encodePcm16Stereo.
            final AudioFormat format = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    sampleRate,
                    16,
                    2,
                    4,
                    sampleRate,
                    false
            );
            final DataLine.Info info = new DataLine.Info(
                    SourceDataLine.class,
                    format
            );

            final SourceDataLine line;
            // A blank device name uses the system default line; otherwise the name is matched
            // against the installed mixers.
            if (settings.outputDevice().isBlank()) {
                line = (SourceDataLine) AudioSystem.getLine(info);
            } else {
                line = findDeviceLine(settings.outputDevice(), info);
            }

            // For example 48000 × 100 / 1000 × 4 = 19200 bytes; Math.max keeps at least one frame.
            final int bufferBytes = Math.max(
                    format.getFrameSize(),
                    sampleRate * settings.lineBufferMillis() / 1000 * format.getFrameSize()
            );
            // The line is closed if open or start fails, so the device is not left held before the
            // exception goes up.
            try {
                line.open(format, bufferBytes);
                line.start();
                return new JavaSoundOutput(line, sampleRate);
            } catch (LineUnavailableException | RuntimeException exception) {
                line.close();
                throw exception;
            }
        }

        /**
         * Case-insensitive substring match on mixer name or description; the first matching mixer
         * that supports the line is used.
         */
        private static SourceDataLine findDeviceLine(
                String query,
                DataLine.Info info
        ) throws LineUnavailableException {
            final String lowercaseQuery = query.toLowerCase();
            for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                if (!mixerInfo.getName().toLowerCase().contains(lowercaseQuery)
                        && !mixerInfo.getDescription().toLowerCase().contains(lowercaseQuery)) {
                    continue;
                }

                final Mixer mixer = AudioSystem.getMixer(mixerInfo);
                if (mixer.isLineSupported(info)) {
                    return (SourceDataLine) mixer.getLine(info);
                }
            }

            throw new LineUnavailableException("Windows output device not found: " + query);
        }
    }

    private record JavaSoundOutput(SourceDataLine line, int sampleRate) implements AudioOutput {
        @Override
        public void write(byte[] data, int offset, int length) {
            int written = 0;
            while (written < length) {
                // A write may accept fewer bytes than offered, so the loop resubmits the rest.
                final int count = this.line.write(data, offset + written, length - written);
                // A line that accepts nothing would make the loop spin, so it is reported as a
                // failure and runMixer reopens the device.
                if (count <= 0) {
                    throw new IllegalStateException("Java Sound output stopped accepting PCM");
                }
                written += count;
            }
        }

        @Override
        public void close() {
            // Stops playback, discards queued audio, then releases the line.
            this.line.stop();
            this.line.flush();
            this.line.close();
        }
    }
}
