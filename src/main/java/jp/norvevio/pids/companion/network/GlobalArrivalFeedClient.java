/*
 * Keeps a client-side, per-dimension list of arrivals that the server pushes over custom channels.
 * initialize registers receivers for data chunks and heartbeats and hooks into join and disconnect
 * events. Each receiver decodes on arrival and hands the result to the client via execute. tick
 * follows dimension changes, turns silence or a slow reassembly into STALE, and resends SUBSCRIBE,
 * throttled by nextCapabilityCheckMillis. Chunks are gathered in an Assembly until every index is
 * present, then applied either as a full list or as a delta on the previous revision, and the
 * snapshot field is replaced as a whole; any gap or mismatch sets STALE, which causes a new
 * subscription.
 */
package jp.norvevio.pids.companion.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlobalArrivalFeedClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("gurigrui_pids_companion/global_feed");
    /**
     * Longest time an Assembly may stay incomplete before tick discards it and marks the feed
     * STALE.
     */
    private static final long ASSEMBLY_TIMEOUT_MILLIS = 10_000L;

    public enum Status {
        DISCONNECTED,
        DISABLED,
        CONNECTING,
        ACTIVE,
        STALE,
        UNSUPPORTED
    }

    /**
     * The volatile fields are the ones read by the public accessors; snapshot is always swapped
     * for a new object, never changed in place here.
     */
    private static volatile GlobalArrivalFeedSnapshot snapshot =
            GlobalArrivalFeedSnapshot.EMPTY;
    private static volatile Status status = Status.DISCONNECTED;
    /**
     * Time of the last accepted chunk or heartbeat; 0 means none since the last reset or dimension
     * change, and that turns off tick's silence check.
     */
    private static volatile long lastPacketAtMillis;
    private static volatile boolean enabled;
    private static boolean initialized;
    /**
     * True once SUBSCRIBE has gone out for requestedDimension; clearing it is how every path asks
     * tick to subscribe again.
     */
    private static boolean subscribeSent;
    private static long subscribeSentAtMillis;
    /**
     * The "namespace/path" string last subscribed to; reset empties it so the next tick treats the
     * current dimension as new.
     */
    private static String requestedDimension = "";
    /**
     * Earliest time tick may call trySubscribe again; 0 allows it on the next tick.
     */
    private static long nextCapabilityCheckMillis;
    /**
     * Holds one partly received message at a time; a chunk from a different message replaces it
     * and drops what was collected.
     */
    private static Assembly assembly;

    private static volatile int requestedScanMillis =
            GlobalArrivalFeedProtocol.DEFAULT_SCAN_MILLIS;
    private static volatile int requestedMaxArrivalsPerPlatform =
            GlobalArrivalFeedProtocol.DEFAULT_MAX_ARRIVALS_PER_PLATFORM;
    private static volatile int feedTimeoutMillis =
            GlobalArrivalFeedProtocol.DEFAULT_FEED_TIMEOUT_MILLIS;

    private GlobalArrivalFeedClient() {}

    /**
     * The initialized flag, checked under the class lock, makes sure the receivers and event hooks
     * are registered only once.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;

        ClientPlayNetworking.registerGlobalReceiver(
                GlobalArrivalFeedProtocol.DATA,
                (client, handler, buffer, responseSender) -> {
                    final DecodedChunk chunk;
                    try {
                        // Decoding happens inside the receiver, before client.execute, so only the
                        // decoded record is passed on; a malformed packet is logged and dropped
                        // without changing any state.
                        chunk = decodeChunk(buffer);
                    } catch (RuntimeException exception) {
                        LOGGER.warn(
                                "Discarding invalid GURIGRUI global-arrival data packet",
                                exception);
                        return;
                    }
                    client.execute(() -> acceptChunk(client, chunk));
                });
        ClientPlayNetworking.registerGlobalReceiver(
                GlobalArrivalFeedProtocol.HEARTBEAT,
                (client, handler, buffer, responseSender) -> {
                    final DecodedHeartbeat heartbeat;
                    try {
                        heartbeat = decodeHeartbeat(buffer);
                    } catch (RuntimeException exception) {
                        LOGGER.warn(
                                "Discarding invalid GURIGRUI global-arrival heartbeat",
                                exception);
                        return;
                    }
                    client.execute(() -> acceptHeartbeat(client, heartbeat));
                });
        // reset also empties requestedDimension, so the first tick after joining takes the
        // dimension-change path and subscribes.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> reset(
                        enabled ? Status.CONNECTING : Status.DISABLED));
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> reset(Status.DISCONNECTED));
    }

    /** 有効時に現在のディメンションを購読し、途絶・タイムアウトを検出して再購読する。 */
    public static void tick(class_310 client) {
        // Does nothing until the client and both fields it reads below are non-null.
        if (client == null || client.field_1687 == null ||
                client.method_1562() == null) return;
        if (!enabled) {
            // The check makes disabling reset state once rather than on every tick.
            if (status != Status.DISABLED ||
                    snapshot != GlobalArrivalFeedSnapshot.EMPTY) {
                reset(Status.DISABLED);
            }
            return;
        }

        final long now = System.currentTimeMillis();
        final String dimension = dimension(
                client.field_1687.method_27983().method_29177());
        // Also taken on the first tick after any reset, because requestedDimension is then empty.
        // State from the old dimension is dropped, and nextCapabilityCheckMillis is set to 0 so
        // the subscription below goes out in this same tick.
        if (!dimension.equals(requestedDimension)) {
            requestedDimension = dimension;
            subscribeSent = false;
            subscribeSentAtMillis = 0L;
            lastPacketAtMillis = 0L;
            assembly = null;
            snapshot = GlobalArrivalFeedSnapshot.EMPTY;
            status = Status.CONNECTING;
            nextCapabilityCheckMillis = 0L;
        }

        // Silence timeout. With feedTimeoutMillis 5000 and the last packet at t=1000, the feed
        // becomes STALE at t=6001. Requiring lastPacketAtMillis > 0 leaves a feed that has never
        // received a packet to the next check.
        if ((status == Status.ACTIVE || status == Status.CONNECTING) &&
                lastPacketAtMillis > 0 &&
                now - lastPacketAtMillis > feedTimeoutMillis) {
            status = Status.STALE;
            subscribeSent = false;
        }
        // A subscription that gets no packet back within the timeout is treated the same as
        // silence.
        if (status == Status.CONNECTING && subscribeSent &&
                subscribeSentAtMillis > 0 &&
                now - subscribeSentAtMillis > feedTimeoutMillis) {
            status = Status.STALE;
            subscribeSent = false;
        }
        // A message whose chunks have not all arrived within ASSEMBLY_TIMEOUT_MILLIS is thrown
        // away, so that a lost chunk cannot block the feed.
        if (assembly != null &&
                now - assembly.startedAtMillis > ASSEMBLY_TIMEOUT_MILLIS) {
            assembly = null;
            subscribeSent = false;
            status = Status.STALE;
        }

        // Setting the next check time before calling trySubscribe means a failed or UNSUPPORTED
        // attempt is retried only after feedTimeoutMillis. Paths that reset the throttle to 0
        // allow an immediate retry.
        if ((!subscribeSent ||
                status == Status.STALE ||
                status == Status.UNSUPPORTED) &&
                now >= nextCapabilityCheckMillis) {
            nextCapabilityCheckMillis = now + feedTimeoutMillis;
            trySubscribe(dimension);
        }
    }

    /** 設定値を範囲内に収めて反映し、変更があれば再購読させる。 */
    public static synchronized void configure(
            boolean feedEnabled, long scanMillis,
            int maxArrivalsPerPlatform, long timeoutMillis) {
        // Each setting is clamped to the protocol's range; for example, a scanMillis below
        // MIN_SCAN_MILLIS becomes MIN_SCAN_MILLIS.
        final int nextScanMillis = clamp(scanMillis,
                GlobalArrivalFeedProtocol.MIN_SCAN_MILLIS, GlobalArrivalFeedProtocol.MAX_SCAN_MILLIS);
        final int nextMaxArrivals = clamp(maxArrivalsPerPlatform,
                1, GlobalArrivalFeedProtocol.MAX_ARRIVALS_PER_PLATFORM);
        final int nextTimeoutMillis =
                clamp(timeoutMillis, GlobalArrivalFeedProtocol.MIN_FEED_TIMEOUT_MILLIS,
                        GlobalArrivalFeedProtocol.MAX_FEED_TIMEOUT_MILLIS);
        // When disabling, UNSUBSCRIBE is sent only if a dimension was actually subscribed. The new
        // settings are still stored, so a later enable uses them.
        if (!feedEnabled) {
            if (enabled && !requestedDimension.isEmpty()) {
                tryUnsubscribe(requestedDimension);
            }
            enabled = false;
            requestedScanMillis = nextScanMillis;
            requestedMaxArrivalsPerPlatform = nextMaxArrivals;
            feedTimeoutMillis = nextTimeoutMillis;
            reset(Status.DISABLED);
            return;
        }
        final boolean wasEnabled = enabled;
        enabled = true;
        // Enabling again with the same values changes nothing, so configure calls that repeat
        // settings do not force a resubscription.
        if (wasEnabled &&
                requestedScanMillis == nextScanMillis &&
                requestedMaxArrivalsPerPlatform == nextMaxArrivals &&
                feedTimeoutMillis == nextTimeoutMillis) {
            return;
        }
        requestedScanMillis = nextScanMillis;
        requestedMaxArrivalsPerPlatform = nextMaxArrivals;
        feedTimeoutMillis = nextTimeoutMillis;
        // Clearing these makes the next tick send SUBSCRIBE with the new parameters. Only a first
        // enable resets to CONNECTING; a feed that was already enabled keeps its current snapshot
        // until new data replaces it.
        subscribeSent = false;
        subscribeSentAtMillis = 0L;
        nextCapabilityCheckMillis = 0L;
        if (!wasEnabled) reset(Status.CONNECTING);
    }

    public static GlobalArrivalFeedSnapshot snapshot() {
        return snapshot;
    }

    public static Status status() {
        return status;
    }

    public static boolean isServerAvailable() {
        // True only for ACTIVE; a temporary STALE period counts as unavailable here, although
        // isServerSupported still returns true.
        return status == Status.ACTIVE;
    }

    /** 一時的な欠落中でも、サーバー側へ購読済みなら対応サーバーとみなす。 */
    public static boolean isServerSupported() {
        // CONNECTING before any subscription has been sent, and UNSUPPORTED, DISABLED and
        // DISCONNECTED, all return false.
        return status == Status.ACTIVE ||
                status == Status.STALE ||
                (status == Status.CONNECTING && subscribeSent);
    }

    /** 最新スナップショットのサーバー時刻。 */
    public static long serverCurrentMillis() {
        return snapshot.serverCurrentMillis();
    }

    /** 最新スナップショットから推定した現在のサーバー時刻。 */
    public static long estimatedCurrentMillis() {
        return snapshot.estimatedCurrentMillis();
    }

    /** サーバー時刻とクライアント時刻の差分。 */
    public static long millisOffset() {
        return snapshot.millisOffset();
    }

    /** 最新スナップショットをこのクライアントで受信した時刻（システム時刻）。 */
    public static long receivedAtMillis() {
        return snapshot.receivedAtMillis();
    }

    /**
     * Writes the protocol version, the dimension cut to MAX_DIMENSION_CHARS, the scan interval and
     * the per-platform limit, in that order. The server's reader must expect the same order.
     */
    private static void trySubscribe(String dimension) {
        if (!enabled) return;
        try {
            // If the server has not registered the SUBSCRIBE channel, the feed is UNSUPPORTED and
            // tick retries after the throttle delay.
            if (!ClientPlayNetworking.canSend(
                    GlobalArrivalFeedProtocol.SUBSCRIBE)) {
                status = Status.UNSUPPORTED;
                subscribeSent = false;
                return;
            }
            final class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(GlobalArrivalFeedProtocol.VERSION);
            buffer.method_10788(
                    GlobalArrivalFeedProtocol.limit(dimension, GlobalArrivalFeedProtocol.MAX_DIMENSION_CHARS),
                    GlobalArrivalFeedProtocol.MAX_DIMENSION_CHARS);
            buffer.method_10804(requestedScanMillis);
            buffer.method_10804(requestedMaxArrivalsPerPlatform);
            ClientPlayNetworking.send(
                    GlobalArrivalFeedProtocol.SUBSCRIBE, buffer);
            subscribeSent = true;
            subscribeSentAtMillis = System.currentTimeMillis();
            status = Status.CONNECTING;
        } catch (RuntimeException exception) {
            status = Status.UNSUPPORTED;
            subscribeSent = false;
            LOGGER.debug(
                    "Global-arrival channel is not available on this server",
                    exception);
        }
    }

    /** 購読中のディメンションへ購読解除パケットを送信する。 */
    private static void tryUnsubscribe(String dimension) {
        // Best effort: a failure is only logged and leaves state untouched, so disabling still
        // completes.
        try {
            if (!ClientPlayNetworking.canSend(
                    GlobalArrivalFeedProtocol.UNSUBSCRIBE)) return;
            final class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(GlobalArrivalFeedProtocol.VERSION);
            buffer.method_10788(
                    GlobalArrivalFeedProtocol.limit(dimension, GlobalArrivalFeedProtocol.MAX_DIMENSION_CHARS),
                    GlobalArrivalFeedProtocol.MAX_DIMENSION_CHARS);
            ClientPlayNetworking.send(
                    GlobalArrivalFeedProtocol.UNSUBSCRIBE, buffer);
        } catch (RuntimeException exception) {
            LOGGER.debug("Could not send global-arrival unsubscribe",
                    exception);
        }
    }

    /**
     * Layout: session header, kind byte, four longs, then chunk index, chunk count and change
     * count, followed by the length-prefixed records. The version is checked only after the whole
     * fixed header has been read.
     */
    private static DecodedChunk decodeChunk(class_2540 buffer) {
        final GlobalArrivalFeedProtocol.SessionHeader session =
                GlobalArrivalFeedProtocol.readSession(buffer);
        final int kindOrdinal = buffer.readUnsignedByte();
        // Rejects any ordinal at or above the number of MessageKind constants, so the array lookup
        // below cannot go out of range.
        if (kindOrdinal >= GlobalArrivalFeedProtocol.MessageKind.values()
                .length) {
            throw new IllegalArgumentException(
                    "Unknown feed message kind " + kindOrdinal);
        }
        final GlobalArrivalFeedProtocol.MessageKind kind =
                GlobalArrivalFeedProtocol.MessageKind.values()[kindOrdinal];
        final long revision = buffer.readLong();
        final long baseRevision = buffer.readLong();
        final long serverCurrentMillis = buffer.readLong();
        final long messageId = buffer.readLong();
        final int chunkIndex = buffer.method_10816();
        final int chunkCount = buffer.method_10816();
        final int changeCount = buffer.method_10816();
        if (session.version() != GlobalArrivalFeedProtocol.VERSION) {
            throw new IllegalArgumentException(
                    "Unsupported protocol " + session.version());
        }
        // Limits the count to 1..MAX_CHUNKS and the index to [0, count). This keeps Assembly's
        // array size and BitSet indexes within range.
        if (chunkCount <= 0 ||
                chunkCount > GlobalArrivalFeedProtocol.MAX_CHUNKS ||
                chunkIndex < 0 || chunkIndex >= chunkCount ||
                changeCount < 0 ||
                changeCount > GlobalArrivalFeedProtocol.MAX_RECORDS_PER_MESSAGE) {
            throw new IllegalArgumentException("Invalid chunk header");
        }
        final List<GlobalArrivalFeedProtocol.Change> changes =
                new ArrayList<>(changeCount);
        for (int index = 0; index < changeCount; index++) {
            final int recordLength = buffer.method_10816();
            // A length of zero or less, one above MAX_RECORD_BYTES, or one longer than the
            // remaining bytes is rejected before the byte array is allocated.
            if (recordLength <= 0 ||
                    recordLength > GlobalArrivalFeedProtocol.MAX_RECORD_BYTES ||
                    recordLength > buffer.readableBytes()) {
                throw new IllegalArgumentException(
                        "Invalid global-arrival record length " +
                                recordLength);
            }
            final byte[] bytes = new byte[recordLength];
            buffer.method_52979(bytes);
            // Each record is parsed from its own copy so that reading cannot run into the next
            // record, and the trailing-bytes check below requires the record to be consumed
            // exactly.
            final class_2540 recordBuffer =
                    new class_2540(Unpooled.wrappedBuffer(bytes));
            try {
                // A record holds a removed flag and a key; an upsert also carries a full entry,
                // whose own key must equal the leading key.
                final boolean removed = recordBuffer.readBoolean();
                final GlobalArrivalFeedEntry.Key key =
                        GlobalArrivalFeedProtocol.readKey(recordBuffer);
                if (removed) {
                    changes.add(
                            GlobalArrivalFeedProtocol.Change.remove(key));
                } else {
                    final GlobalArrivalFeedEntry entry =
                            GlobalArrivalFeedProtocol
                                    .readEntry(recordBuffer);
                    if (!entry.key().equals(key)) {
                        throw new IllegalArgumentException(
                                "Arrival record key mismatch");
                    }
                    changes.add(
                            GlobalArrivalFeedProtocol.Change.upsert(entry));
                }
                if (recordBuffer.isReadable()) {
                    throw new IllegalArgumentException(
                            "Trailing bytes in global-arrival record");
                }
            } finally {
                recordBuffer.release();
            }
        }
        // List.copyOf makes the change list unmodifiable before it is handed to the client.
        return new DecodedChunk(
                session.sessionId(), session.dimension(), kind, revision,
                baseRevision, serverCurrentMillis, messageId, chunkIndex,
                chunkCount, List.copyOf(changes));
    }

    /**
     * Layout: session header, revision, server time. There is no kind or chunking, and the version
     * is checked after reading.
     */
    private static DecodedHeartbeat decodeHeartbeat(class_2540 buffer) {
        final GlobalArrivalFeedProtocol.SessionHeader session =
                GlobalArrivalFeedProtocol.readSession(buffer);
        final long revision = buffer.readLong();
        final long serverCurrentMillis = buffer.readLong();
        if (session.version() != GlobalArrivalFeedProtocol.VERSION) {
            throw new IllegalArgumentException(
                    "Unsupported protocol " + session.version());
        }
        return new DecodedHeartbeat(
                session.sessionId(), session.dimension(), revision,
                serverCurrentMillis);
    }

    /**
     * Packets are ignored without counting as activity when the feed is disabled or the packet is
     * for another dimension. Any other chunk marks the feed ACTIVE and refreshes
     * lastPacketAtMillis, even before its message is complete.
     */
    private static void acceptChunk(
            class_310 client, DecodedChunk chunk) {
        if (!enabled) return;
        if (!isCurrentDimension(client, chunk.dimension)) return;
        final long now = System.currentTimeMillis();
        lastPacketAtMillis = now;
        status = Status.ACTIVE;
        // Example with chunkCount 3: chunk 0 creates the Assembly, and chunks 2 and then 1 are
        // added. The message is applied after the third distinct index arrives; a repeated index
        // is ignored.
        if (assembly == null || !assembly.matches(chunk)) {
            assembly = new Assembly(chunk, now);
        }
        // matches has just been checked, so add fails here only when the message's total changes
        // exceed MAX_RECORDS_PER_MESSAGE.
        if (!assembly.add(chunk)) {
            requestFreshSnapshot();
            return;
        }
        if (!assembly.complete()) return;
        final Assembly complete = assembly;
        assembly = null;
        applyMessage(complete, now);
    }

    /**
     * Any kind other than DELTA starts from an empty map. A DELTA is applied only onto a snapshot
     * with the same session and dimension whose revision equals baseRevision. Example: with the
     * previous snapshot at revision 41, a delta with base 41 and revision 42 is applied, while one
     * with base 40 sets STALE.
     */
    private static void applyMessage(
            Assembly message, long receivedAtMillis) {
        final GlobalArrivalFeedSnapshot previous = snapshot;
        final Map<GlobalArrivalFeedEntry.Key, GlobalArrivalFeedEntry> entries =
                new LinkedHashMap<>();
        if (message.kind ==
                GlobalArrivalFeedProtocol.MessageKind.DELTA) {
            if (!previous.sessionId().equals(message.sessionId) ||
                    !previous.dimension().equals(message.dimension) ||
                    previous.revision() != message.baseRevision) {
                requestFreshSnapshot();
                return;
            }
            for (GlobalArrivalFeedEntry entry : previous.arrivals()) {
                entries.put(entry.key(), entry);
            }
        }
        // Changes are applied in chunk-index order, then in order within each chunk, so the last
        // change for a key wins. complete() guarantees every array slot is filled.
        for (List<GlobalArrivalFeedProtocol.Change> chunk : message.chunks) {
            for (GlobalArrivalFeedProtocol.Change change : chunk) {
                if (change.removed()) {
                    entries.remove(change.key());
                } else {
                    entries.put(change.key(), change.entry());
                }
            }
        }
        final List<GlobalArrivalFeedEntry> sorted = new ArrayList<>(entries.values());
        // Arrivals are ordered by departure time; platform and then route break ties.
        sorted.sort(Comparator
                .comparingLong(GlobalArrivalFeedEntry::departureMillis)
                .thenComparingLong(GlobalArrivalFeedEntry::platformId)
                .thenComparingLong(GlobalArrivalFeedEntry::routeId));
        // The snapshot also records the local wall-clock and nanoTime receive times, which the
        // accessors' time estimates rely on.
        snapshot = new GlobalArrivalFeedSnapshot(
                message.sessionId, message.dimension, message.revision,
                message.serverCurrentMillis, receivedAtMillis,
                System.nanoTime(), sorted);
        status = Status.ACTIVE;
    }

    /**
     * A heartbeat that matches the snapshot's session, dimension and revision keeps the arrivals
     * and refreshes only the server and receive times. Any other heartbeat means this client has
     * fallen behind, so a fresh snapshot is requested.
     */
    private static void acceptHeartbeat(
            class_310 client, DecodedHeartbeat heartbeat) {
        if (!enabled) return;
        if (!isCurrentDimension(client, heartbeat.dimension)) return;
        final long now = System.currentTimeMillis();
        lastPacketAtMillis = now;
        final GlobalArrivalFeedSnapshot previous = snapshot;
        if (previous.sessionId().equals(heartbeat.sessionId) &&
                previous.dimension().equals(heartbeat.dimension) &&
                previous.revision() == heartbeat.revision) {
            snapshot = new GlobalArrivalFeedSnapshot(
                    previous.sessionId(), previous.dimension(),
                    previous.revision(), heartbeat.serverCurrentMillis,
                    now, System.nanoTime(), previous.arrivals());
            status = Status.ACTIVE;
        } else {
            requestFreshSnapshot();
        }
    }

    /**
     * Sets STALE and clears the throttle so the next tick resubscribes at once. The current
     * snapshot stays visible until it is replaced.
     */
    private static void requestFreshSnapshot() {
        assembly = null;
        subscribeSent = false;
        subscribeSentAtMillis = 0L;
        status = Status.STALE;
        nextCapabilityCheckMillis = 0L;
    }

    /**
     * The packet's dimension must match both the world the client is in now and the subscribed
     * one. Packets that arrive after a dimension switch but before tick updates requestedDimension
     * are therefore dropped.
     */
    private static boolean isCurrentDimension(
            class_310 client, String dimension) {
        return client.field_1687 != null &&
                dimension(client.field_1687.method_27983().method_29177())
                        .equals(dimension) &&
                dimension.equals(requestedDimension);
    }

    /**
     * Joins the identifier's two parts with "/", the same form used for requestedDimension and for
     * the dimension sent in SUBSCRIBE.
     */
    private static String dimension(class_2960 identifier) {
        return identifier.method_12836() + "/" + identifier.method_12832();
    }

    /**
     * Clears all per-subscription state, including requestedDimension. The settings fields and
     * enabled are left unchanged.
     */
    private static void reset(Status newStatus) {
        snapshot = GlobalArrivalFeedSnapshot.EMPTY;
        status = newStatus;
        lastPacketAtMillis = 0L;
        subscribeSent = false;
        subscribeSentAtMillis = 0L;
        requestedDimension = "";
        nextCapabilityCheckMillis = 0L;
        assembly = null;
    }

    /**
     * Clamps in long before casting, so, for example, Long.MAX_VALUE becomes maximum and the cast
     * cannot overflow.
     */
    private static int clamp(long value, int minimum, int maximum) {
        return (int) Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Fully decoded and checked chunk passed from the receiver to acceptChunk.
     */
    private record DecodedChunk(
            UUID sessionId,
            String dimension,
            GlobalArrivalFeedProtocol.MessageKind kind,
            long revision,
            long baseRevision,
            long serverCurrentMillis,
            long messageId,
            int chunkIndex,
            int chunkCount,
            List<GlobalArrivalFeedProtocol.Change> changes) {}

    private record DecodedHeartbeat(
            UUID sessionId, String dimension, long revision,
            long serverCurrentMillis) {}

    /** 複数チャンクに分割された 1 メッセージを組み立てる。 */
    private static final class Assembly {
        /**
         * Header fields copied from the message's first received chunk; matches requires later
         * chunks to agree with all of them.
         */
        private final UUID sessionId;
        private final String dimension;
        private final GlobalArrivalFeedProtocol.MessageKind kind;
        private final long revision;
        private final long baseRevision;
        private final long serverCurrentMillis;
        private final long messageId;
        /**
         * Local time the first chunk arrived, used by tick's ASSEMBLY_TIMEOUT_MILLIS check.
         */
        private final long startedAtMillis;
        /**
         * One slot per chunkIndex; the length is fixed by the first chunk's chunkCount.
         */
        private final List<GlobalArrivalFeedProtocol.Change>[] chunks;
        private final BitSet received;
        /**
         * Sum of changes over distinct chunks, limited across the whole message to
         * MAX_RECORDS_PER_MESSAGE.
         */
        private int totalChanges;

        private Assembly(DecodedChunk first, long startedAtMillis) {
            this.sessionId = first.sessionId;
            this.dimension = first.dimension;
            this.kind = first.kind;
            this.revision = first.revision;
            this.baseRevision = first.baseRevision;
            this.serverCurrentMillis = first.serverCurrentMillis;
            this.messageId = first.messageId;
            this.startedAtMillis = startedAtMillis;
            this.chunks =
                    new List[first.chunkCount];
            this.received = new BitSet(first.chunkCount);
        }

        private boolean matches(DecodedChunk chunk) {
            // Every header field has to agree, so chunks from different messages, revisions or
            // sessions are never mixed.
            return sessionId.equals(chunk.sessionId) &&
                    dimension.equals(chunk.dimension) &&
                    kind == chunk.kind &&
                    revision == chunk.revision &&
                    baseRevision == chunk.baseRevision &&
                    serverCurrentMillis == chunk.serverCurrentMillis &&
                    messageId == chunk.messageId &&
                    chunks.length == chunk.chunkCount;
        }

        private boolean add(DecodedChunk chunk) {
            if (!matches(chunk)) return false;
            // A duplicate index is ignored but still returns true, so a resent chunk does not
            // count as an error.
            if (!received.get(chunk.chunkIndex)) {
                totalChanges += chunk.changes.size();
                if (totalChanges >
                        GlobalArrivalFeedProtocol.MAX_RECORDS_PER_MESSAGE) return false;
                chunks[chunk.chunkIndex] = chunk.changes;
                received.set(chunk.chunkIndex);
            }
            return true;
        }

        private boolean complete() {
            // The message is complete once every index from 0 to chunkCount - 1 has been received.
            return received.cardinality() == chunks.length;
        }
    }
}
