/*
 * Models one announcement as a validated timeline of audio and silence parts placed at an emitter
 * geometry, and maps wall-clock times to a playback position in that timeline. The point-emitter
 * constructor and both once factories lead into the canonical constructor, which normalizes and
 * checks every field; the factories pass no loop region. cursorAt rejects times outside the window
 * from startedAtMillis to expectedEndMillis, folds elapsed time into the loop region when one
 * applies, then sums part durations to find the part under the media offset. Distance queries and
 * the primary emitter point are delegated to the emitter geometry.
 */
package jp.norvevio.pids.companion.announcer;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A server-tracked announcement playback event with its emitter geometry,
 * audio-part timeline and optional loop region.
 */
public record VirtualAnnouncementEvent(
        String eventId,
        long stationId,
        long platformId,
        String announcementType,
        int priority,
        long startedAtMillis,
        long expectedEndMillis,
        PlatformLineEmitter emitterGeometry,
        List<AudioPart> parts,
        LoopRegion loopRegion) {

    public VirtualAnnouncementEvent {
        // The id is stored trimmed, so ids that differ only in surrounding whitespace name the
        // same event; a null or all-whitespace id is rejected.
        eventId = requireText(eventId, "eventId");
        // A null type becomes an empty string instead of failing.
        announcementType = Objects.requireNonNullElse(announcementType, "");
        emitterGeometry = Objects.requireNonNull(emitterGeometry, "emitterGeometry");
        // The list is copied after the null check, so later changes to the caller's list cannot
        // alter the timeline, and List.copyOf also rejects null elements.
        parts = List.copyOf(Objects.requireNonNull(parts, "parts"));
        if (expectedEndMillis <= startedAtMillis) {
            throw new IllegalArgumentException("expectedEndMillis must be after startedAtMillis");
        }
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("parts must not be empty");
        }
        // The total is summed with Math.addExact, so a null part throws NullPointerException and
        // an overflowing total throws ArithmeticException instead of wrapping; a list of only
        // zero-length parts sums to 0 and is rejected.
        long duration = totalDuration(parts);
        if (duration <= 0L) {
            throw new IllegalArgumentException("parts must contain audible or silent timeline duration");
        }
        // Only the loop end needs checking here because LoopRegion already keeps start
        // non-negative and below end; the wall-clock window is not tied to the part total.
        if (loopRegion != null && loopRegion.endOffsetMillis() > duration) {
            throw new IllegalArgumentException("loopRegion must be inside the audio-part timeline");
        }
    }

    public VirtualAnnouncementEvent(String eventId,
                                    long stationId,
                                    long platformId,
                                    String announcementType,
                                    int priority,
                                    long startedAtMillis,
                                    long expectedEndMillis,
                                    EmitterPosition emitter,
                                    List<AudioPart> parts,
                                    LoopRegion loopRegion) {
        // Wraps the single position as a point geometry; a null emitter fails here with the name
        // emitter.
        this(eventId, stationId, platformId, announcementType, priority, startedAtMillis,
                expectedEndMillis, PlatformLineEmitter.point(Objects.requireNonNull(emitter, "emitter")),
                parts, loopRegion);
    }

    public static VirtualAnnouncementEvent once(String eventId,
                                                long stationId,
                                                long platformId,
                                                String announcementType,
                                                int priority,
                                                long startedAtMillis,
                                                long expectedEndMillis,
                                                EmitterPosition emitter,
                                                List<AudioPart> parts) {
        return new VirtualAnnouncementEvent(eventId, stationId, platformId, announcementType,
                priority, startedAtMillis, expectedEndMillis, emitter, parts, null);
    }

    public static VirtualAnnouncementEvent once(String eventId,
                                                long stationId,
                                                long platformId,
                                                String announcementType,
                                                int priority,
                                                long startedAtMillis,
                                                long expectedEndMillis,
                                                PlatformLineEmitter emitterGeometry,
                                                List<AudioPart> parts) {
        return new VirtualAnnouncementEvent(eventId, stationId, platformId, announcementType,
                priority, startedAtMillis, expectedEndMillis, emitterGeometry, parts, null);
    }

    /**
     * Recomputed from the parts on each call, counting the timeline once without loop repetitions.
     */
    public long nominalDurationMillis() {
        return totalDuration(parts);
    }

    public boolean isPendingAt(long nowMillis) {
        return nowMillis < startedAtMillis;
    }

    public boolean isExpiredAt(long nowMillis) {
        return nowMillis >= expectedEndMillis;
    }

    public Optional<PlaybackCursor> cursorAt(long nowMillis) {
        if (isPendingAt(nowMillis) || isExpiredAt(nowMillis)) {
            return Optional.empty();
        }
        long elapsedMillis = nowMillis - startedAtMillis;
        long mediaOffsetMillis = elapsedMillis;
        boolean looping = false;
        long loopIteration = 0L;
        // Once elapsed time reaches the loop start, the media offset cycles within [start, end).
        // Example: parts of 1000, 2000 and 500 ms, loop 1000..3000 and now 5500 ms after start
        // give loopElapsed 4500, offset 1000 + 4500 % 2000 = 1500 and iteration 4500 / 2000 = 2.
        if (loopRegion != null && elapsedMillis >= loopRegion.startOffsetMillis()) {
            long loopElapsed = elapsedMillis - loopRegion.startOffsetMillis();
            long loopDuration = loopRegion.durationMillis();
            mediaOffsetMillis = loopRegion.startOffsetMillis() + loopElapsed % loopDuration;
            looping = true;
            loopIteration = loopElapsed / loopDuration;
        }

        // The first part whose cumulative end exceeds the offset owns it, so zero-length parts are
        // never chosen. Continuing the example, part 0 ends at 1000 and part 1 at 3000, so offset
        // 1500 maps to index 1 at partOffset 500.
        long partStart = 0L;
        for (int index = 0; index < parts.size(); index++) {
            AudioPart part = parts.get(index);
            long partEnd = partStart + part.durationMillis();
            if (mediaOffsetMillis < partEnd) {
                return Optional.of(new PlaybackCursor(
                        elapsedMillis,
                        mediaOffsetMillis,
                        index,
                        mediaOffsetMillis - partStart,
                        looping,
                        loopIteration));
            }
            partStart = partEnd;
        }
        // Reached without a loop when elapsed time has passed the summed parts while
        // expectedEndMillis is still ahead.
        return Optional.empty();
    }

    public double distanceSquaredTo(double x, double y, double z) {
        return emitterGeometry.distanceSquaredTo(x, y, z);
    }

    /**
     * Projection of the emitter geometry to its primary point.
     * Use {@link #emitterGeometry()} to keep the full geometry.
     */
    public EmitterPosition emitter() {
        return emitterGeometry.pointAt(0);
    }

    private static String requireText(String value, String name) {
        String normalized = Objects.requireNonNull(value, name).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return normalized;
    }

    private static long totalDuration(List<AudioPart> parts) {
        long duration = 0L;
        for (AudioPart part : parts) {
            duration = Math.addExact(duration, Objects.requireNonNull(part, "part").durationMillis());
        }
        return duration;
    }

    public record EmitterPosition(double x, double y, double z) {

        public EmitterPosition {
            // NaN and infinite coordinates are rejected so squared distances stay finite and
            // comparable.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("emitter coordinates must be finite");
            }
        }

        /**
         * Squared Euclidean distance; callers compare it with a squared radius, so no square root
         * is needed.
         */
        public double distanceSquaredTo(double otherX, double otherY, double otherZ) {
            double deltaX = x - otherX;
            double deltaY = y - otherY;
            double deltaZ = z - otherZ;
            return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        }
    }

    /**
     * Audio part of the event timeline. Silence parts keep a null path.
     */
    public record AudioPart(Path path, long durationMillis) {

        public AudioPart {
            // A zero duration is allowed for a single part; only the event's total must be
            // positive.
            if (durationMillis < 0L) {
                throw new IllegalArgumentException("durationMillis must not be negative");
            }
        }

        public boolean isSilence() {
            return path == null;
        }

        /**
         * Copies path and duration from the sequence's part type, so the duration check above runs
         * again.
         */
        static AudioPart from(AnnouncementSequence.AudioPart part) {
            Objects.requireNonNull(part, "part");
            return new AudioPart(part.path(), part.durationMillis());
        }
    }

    /**
     * Absolute offsets on the non-repeat timeline. Offsets may land in silence.
     */
    public record LoopRegion(long startOffsetMillis, long endOffsetMillis) {

        public LoopRegion {
            // Offsets count from the start of the parts timeline, not wall-clock time; requiring
            // end above start keeps the modulo in cursorAt from dividing by zero.
            if (startOffsetMillis < 0L || endOffsetMillis <= startOffsetMillis) {
                throw new IllegalArgumentException("loop region must have a positive duration");
            }
        }

        public long durationMillis() {
            return endOffsetMillis - startOffsetMillis;
        }
    }

    /** Playback position of the event at a given time. */
    public record PlaybackCursor(
            long elapsedMillis,
            long mediaOffsetMillis,
            int partIndex,
            long partOffsetMillis,
            boolean looping,
            long loopIteration) {
    }
}
