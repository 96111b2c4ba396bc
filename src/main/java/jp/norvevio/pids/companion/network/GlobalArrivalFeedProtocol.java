package jp.norvevio.pids.companion.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

final class GlobalArrivalFeedProtocol {
    static final int VERSION = 3;
    static final int DEFAULT_SCAN_MILLIS = 1000;
    static final int MIN_SCAN_MILLIS = 1000;
    static final int MAX_SCAN_MILLIS = 10000;
    static final int DEFAULT_MAX_ARRIVALS_PER_PLATFORM = 10;
    static final int MAX_ARRIVALS_PER_PLATFORM = 10;
    static final int DEFAULT_FEED_TIMEOUT_MILLIS = 5000;
    static final int MIN_FEED_TIMEOUT_MILLIS = 2000;
    static final int MAX_FEED_TIMEOUT_MILLIS = 60000;

    static final int MAX_PACKET_BYTES = 60 * 1024;
    static final int MAX_RECORD_BYTES = 16 * 1024;
    static final int MAX_CHUNKS = 4096;
    static final int MAX_RECORDS_PER_MESSAGE = 100_000;
    static final int MAX_DIMENSION_CHARS = 128;
    static final int MAX_NAME_CHARS = 512;

    static final class_2960 SUBSCRIBE = id("global_arrival_subscribe");
    static final class_2960 UNSUBSCRIBE = id("global_arrival_unsubscribe");
    static final class_2960 DATA = id("global_arrival_data");
    static final class_2960 HEARTBEAT = id("global_arrival_heartbeat");

    private GlobalArrivalFeedProtocol() {
    }

    enum MessageKind {
        FULL,
        DELTA
    }

    static void writeEntry(class_2540 buffer, GlobalArrivalFeedEntry entry) {
        writeKey(buffer, entry.key());
        buffer.method_52974(entry.stationId());
        writeString(buffer, entry.stationName());
        writeString(buffer, entry.platformName());
        buffer.method_52940(entry.platformX());
        buffer.method_52940(entry.platformY());
        buffer.method_52940(entry.platformZ());
        writeString(buffer, entry.destination());
        buffer.method_52974(entry.arrivalMillis());
        buffer.method_52974(entry.departureMillis());
        buffer.method_52974(entry.deviationMillis());
        buffer.method_52964(entry.realtime());
        buffer.method_52964(entry.docked());
        buffer.method_52964(entry.terminating());
        writeString(buffer, entry.routeName());
        writeString(buffer, entry.routeNumber());
        buffer.method_53002(entry.routeColor());
        writeString(buffer, entry.circularState());
        buffer.method_10804(Math.max(0, entry.carCount()));
    }

    static GlobalArrivalFeedEntry readEntry(class_2540 buffer) {
        GlobalArrivalFeedEntry.Key key = readKey(buffer);
        long stationId = buffer.readLong();
        String stationName = readString(buffer);
        String platformName = readString(buffer);
        double platformX = buffer.readDouble();
        double platformY = buffer.readDouble();
        double platformZ = buffer.readDouble();
        String destination = readString(buffer);
        long arrivalMillis = buffer.readLong();
        long departureMillis = buffer.readLong();
        long deviationMillis = buffer.readLong();
        boolean realtime = buffer.readBoolean();
        boolean docked = buffer.readBoolean();
        boolean terminating = buffer.readBoolean();
        String routeName = readString(buffer);
        String routeNumber = readString(buffer);
        int routeColor = buffer.readInt();
        String circularState = readString(buffer);
        int carCount = buffer.method_10816();
        return new GlobalArrivalFeedEntry(
                stationId,
                stationName,
                key.platformId(),
                platformName,
                platformX,
                platformY,
                platformZ,
                destination,
                arrivalMillis,
                departureMillis,
                deviationMillis,
                key.scheduledDepartureMillis(),
                realtime,
                docked,
                key.departureIndex(),
                terminating,
                key.routeId(),
                routeName,
                routeNumber,
                routeColor,
                circularState,
                carCount
        );
    }

    static void writeKey(class_2540 buffer, GlobalArrivalFeedEntry.Key key) {
        buffer.method_52974(key.platformId());
        buffer.method_52974(key.routeId());
        buffer.method_52974(key.departureIndex());
        buffer.method_52974(key.scheduledDepartureMillis());
    }

    static GlobalArrivalFeedEntry.Key readKey(class_2540 buffer) {
        return new GlobalArrivalFeedEntry.Key(
                buffer.readLong(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readLong()
        );
    }

    static void writeSession(class_2540 buffer, UUID sessionId, String dimension) {
        buffer.method_10804(VERSION);
        buffer.method_10797(sessionId);
        buffer.method_10788(limit(dimension, MAX_DIMENSION_CHARS), MAX_DIMENSION_CHARS);
    }

    static SessionHeader readSession(class_2540 buffer) {
        int version = buffer.method_10816();
        UUID sessionId = buffer.method_10790();
        String dimension = buffer.method_10800(MAX_DIMENSION_CHARS);
        return new SessionHeader(version, sessionId, dimension);
    }

    static void writeString(class_2540 buffer, String value) {
        buffer.method_10788(limit(value, MAX_NAME_CHARS), MAX_NAME_CHARS);
    }

    static String readString(class_2540 buffer) {
        return buffer.method_10800(MAX_NAME_CHARS);
    }

    static String limit(String value, int maxChars) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.length() <= maxChars ? value : value.substring(0, maxChars);
    }

    static List<Change> immutableChanges(List<Change> changes) {
        return List.copyOf(new ArrayList<>(changes));
    }

    private static class_2960 id(String path) {
        return new class_2960("gurigrui_pids_companion", path);
    }

    record SessionHeader(int version, UUID sessionId, String dimension) {
    }

    record Change(GlobalArrivalFeedEntry.Key key, GlobalArrivalFeedEntry entry) {
        static Change upsert(GlobalArrivalFeedEntry entry) {
            return new Change(entry.key(), entry);
        }

        static Change remove(GlobalArrivalFeedEntry.Key key) {
            return new Change(key, null);
        }

        boolean removed() {
            return entry == null;
        }
    }
}
