/*
 * Immutable description of one scheduled announcement: its audio parts, timing window, priority,
 * station, platform, type and emitter geometry. It also holds a mutable controller that decides
 * when an approach announcement stops, and copies made by withEmitterGeometry share that same
 * controller.
 */
package jp.norvevio.pids.companion.announcer;

import java.nio.file.Path;
import java.util.List;

record AnnouncementSequence(String key, int priority, long playAtMillis, long expiresAtMillis, long latestStartMillis,
        List<AnnouncementSequence.AudioPart> parts, AnnouncementSequence.ApproachStopController stopController,
        boolean loopLastPartUntilStop, long stationId, long platformId, String announcementType,
        PlatformLineEmitter emitterGeometry) {

    AnnouncementSequence withEmitterGeometry(PlatformLineEmitter replacement) {
        // Returns this same instance for a null or identical replacement, so callers can detect
        // "no change" by reference comparison.
        if (replacement == null || replacement == emitterGeometry) return this;
        return new AnnouncementSequence(key,priority,playAtMillis,expiresAtMillis,latestStartMillis,parts,stopController,loopLastPartUntilStop,stationId,platformId,announcementType,replacement);
    }

    record AudioPart(Path path, long durationMillis) {}

    static final class ApproachStopController {
        private static final long STOPPED_TOMBSTONE_MILLIS = 5L * 60L * 1000L;
        private volatile long stopAtMillis; private volatile boolean missing; private volatile boolean stopped;
        void markObserved(long value) { if (!stopped) { stopAtMillis = value; missing = false; } }
        /**
         * Only the first missing report sets a deadline: for example, now 1000 with a grace of
         * 3000 stops at 4000. Further missing reports keep that deadline, markObserved clears it,
         * and a negative grace counts as zero.
         */
        void markMissing(long now, long missingGraceMillis) { if (!stopped && !missing) { stopAtMillis = now + Math.max(0L, missingGraceMillis); missing = true; } }
        /**
         * Stopping is final: once stopped is set, markObserved and markMissing no longer change
         * the deadline.
         */
        void markStopped(long now) { stopAtMillis = now; missing = true; stopped = true; }
        long stopAtMillis() { return stopAtMillis; }
        boolean isStopped() { return stopped; }
        /**
         * A stopped controller is kept for five more minutes before it may be purged; the addition
         * saturates at Long.MAX_VALUE instead of wrapping.
         */
        long purgeAfterMillis() { return stopped ? saturatedAdd(stopAtMillis, STOPPED_TOMBSTONE_MILLIS) : stopAtMillis; }

        private static long saturatedAdd(long value, long delta) {
            if (delta > 0L && value > Long.MAX_VALUE - delta) return Long.MAX_VALUE;
            if (delta < 0L && value < Long.MIN_VALUE - delta) return Long.MIN_VALUE;
            return value + delta;
        }
    }
}
