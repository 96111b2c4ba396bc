package jp.norvevio.pids.companion.network;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record GlobalArrivalFeedSnapshot(UUID sessionId, String dimension, long revision,
        long serverCurrentMillis, long receivedAtMillis, long receivedAtNanos, List<GlobalArrivalFeedEntry> arrivals) {

    public static final GlobalArrivalFeedSnapshot EMPTY = new GlobalArrivalFeedSnapshot(new UUID(0, 0), "", 0L, 0L, 0L, 0L, List.of());

    public GlobalArrivalFeedSnapshot {
        sessionId = Objects.requireNonNull(sessionId);
        dimension = Objects.requireNonNullElse(dimension, "");
        arrivals = List.copyOf(arrivals);
    }

    public long estimatedCurrentMillis() {
        if (receivedAtNanos <= 0) {
            return serverCurrentMillis;
        }
        long elapsedNanos = Math.max(0, System.nanoTime() - receivedAtNanos);
        return serverCurrentMillis + elapsedNanos / 1_000_000L;
    }

    public long millisOffset() {
        return serverCurrentMillis - receivedAtMillis;
    }
}
