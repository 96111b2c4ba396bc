/*
 * Streams MTR arrival data for each dimension to the players subscribed to it. Packet receivers
 * add and remove per-player subscriptions on the server thread. Each simulator tick checks the
 * combined demand for its dimension and, when a scan is due, copies the arrivals into immutable
 * entries on the simulation thread. A single bounded worker thread diffs each snapshot against the
 * previous one, bumps a revision on change, and queues a full snapshot, delta or heartbeat per
 * subscriber back onto the server thread, where canSend checks the subscription again. A session
 * id and generation counter, reset on server start and stop, let stale captures be dropped and let
 * clients tell server runs apart.
 */
package jp.norvevio.pids.companion.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import jp.norvevio.pids.companion.mixin.SidingVehiclesAccessor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Station;
import org.mtr.core.data.Vehicle;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.core.operation.ArrivalsRequest;
import org.mtr.core.operation.ArrivalsResponse;
import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongImmutableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains per-client diff streams for the globally loaded MTR schedule.
 */
public final class GlobalArrivalFeedServer {
	private static final Logger LOGGER = LoggerFactory.getLogger("gurigrui_pids_companion/global_feed");
	/**
	 * Bytes that partition reserves in each chunk for the per-packet header written in sendData,
	 * before any record bytes are counted.
	 */
	private static final int HEADER_ALLOWANCE_BYTES = 512;
	/**
	 * Widens the arrival-to-departure window in selectDockedArrivals on both sides; with arrival
	 * 10_000 and departure 40_000, current times from 8_000 to 42_000 count as docked.
	 */
	private static final long DOCKED_TIME_TOLERANCE_MILLIS = 2_000L;
	/**
	 * One subscription per player UUID; a later subscribe replaces the earlier object, and
	 * canSend's identity check then stops sends still queued for the replaced one.
	 */
	private static final Map<UUID, Subscription> SUBSCRIPTIONS = new ConcurrentHashMap<>();
	/**
	 * Created lazily by onSimulatorTick only while the dimension has demand, and removed when its
	 * last subscriber leaves; processCapture drops work whose state object is no longer the mapped
	 * one.
	 */
	private static final Map<String, DimensionState> DIMENSIONS = new ConcurrentHashMap<>();
	/**
	 * Shared by all dimensions and subscribers; each sendData call takes one id that every chunk
	 * of that message carries. Reset to zero on server start.
	 */
	private static final AtomicLong MESSAGE_IDS = new AtomicLong();
	/**
	 * Incremented on server start and stop; capture stamps the current value so processCapture can
	 * discard snapshots taken before a restart.
	 */
	private static final AtomicLong SESSION_GENERATION = new AtomicLong();
	/**
	 * One daemon thread with a queue of 16; AbortPolicy makes execute throw
	 * RejectedExecutionException when full, which onSimulatorTick catches to skip that capture.
	 * With one thread, captures from all dimensions are diffed one at a time.
	 */
	private static final ThreadPoolExecutor DIFF_WORKER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), runnable -> { Thread thread = new Thread(runnable, "gurigrui-global-arrival-diff"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
	/**
	 * Written into every packet header; replaced only on server start, so clients can detect a new
	 * server run.
	 */
	private static volatile UUID sessionId = UUID.randomUUID();
	/**
	 * Guarded by the synchronized initialize, so receivers and event hooks are registered once.
	 */
	private static boolean initialized;

	private GlobalArrivalFeedServer() {
	}

	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		ServerPlayNetworking.registerGlobalReceiver(GlobalArrivalFeedProtocol.SUBSCRIBE, (server, player, handler, buffer, responseSender) -> {
			final int protocolVersion;
			final String dimension;
			final int scanIntervalMillis;
			final int maxArrivalsPerPlatform;
			// Runs on the network thread; the read order must match what the client writes. A
			// malformed buffer throws, is logged and dropped, and only the decoded values are
			// passed to the server thread.
			try {
				protocolVersion = buffer.method_10816();
				dimension = buffer.method_10800(GlobalArrivalFeedProtocol.MAX_DIMENSION_CHARS);
				scanIntervalMillis = buffer.method_10816();
				maxArrivalsPerPlatform = buffer.method_10816();
			} catch (RuntimeException exception) {
				LOGGER.warn("Discarding invalid GURIGRUI global-arrival subscription", exception);
				return;
			}
			// Posting to the server thread keeps subscription changes and the player's dimension
			// lookup on the thread that owns the player.
			server.execute(() -> subscribe(server, player, protocolVersion, dimension, scanIntervalMillis, maxArrivalsPerPlatform));
		});
		ServerPlayNetworking.registerGlobalReceiver(GlobalArrivalFeedProtocol.UNSUBSCRIBE, (server, player, handler, buffer, responseSender) -> {
			final int protocolVersion;
			final String dimension;
			try {
				protocolVersion = buffer.method_10816();
				dimension = buffer.method_10800(GlobalArrivalFeedProtocol.MAX_DIMENSION_CHARS);
			} catch (RuntimeException exception) {
				LOGGER.warn("Discarding invalid GURIGRUI global-arrival unsubscribe", exception);
				return;
			}
			server.execute(() -> unsubscribe(player, protocolVersion, dimension));
		});
		// Removes the leaving player's subscription and drops the dimension state when nobody else
		// wants it, so the next subscriber starts from an uninitialized state.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Subscription removed = SUBSCRIPTIONS.remove(handler.field_14140.method_5667());
			if (removed != null && demandFor(removed.dimension) == null) {
				DIMENSIONS.remove(removed.dimension);
			}
		});
		// Bumping the generation makes captures still queued from an earlier run stale; a fresh
		// session id and zeroed message ids let clients discard anything from before.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			SESSION_GENERATION.incrementAndGet();
			sessionId = UUID.randomUUID();
			SUBSCRIPTIONS.clear();
			DIMENSIONS.clear();
			MESSAGE_IDS.set(0L);
		});
		// Keeps sessionId and message ids; the next SERVER_STARTED replaces them.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			SESSION_GENERATION.incrementAndGet();
			SUBSCRIPTIONS.clear();
			DIMENSIONS.clear();
		});
	}

	/**
	 * Called for each simulator tick. Captures are throttled to the fastest scan interval
	 * requested for the dimension, and the processing flag allows one capture per dimension in
	 * flight.
	 */
	public static void onSimulatorTick(Simulator simulator) {
		if (simulator == null) {
			return;
		}
		DimensionDemand demand = demandFor(simulator.dimension);
		if (demand == null) {
			return;
		}
		DimensionState state = DIMENSIONS.computeIfAbsent(simulator.dimension, ignored -> new DimensionState());
		long now = System.nanoTime();
		// Check and set under the state's lock so two ticks cannot both start a capture. The next
		// slot is set when a capture starts: scanMillis 1000 at time N gives N + 1_000_000_000 ns.
		// subscribe resets it to zero to force a capture on the next tick.
		synchronized (state) {
			if (state.processing || now < state.nextCaptureNanos) {
				return;
			}
			state.processing = true;
			state.nextCaptureNanos = now + TimeUnit.MILLISECONDS.toNanos(demand.scanMillis);
		}
		final CapturedSnapshot captured;
		// Capture runs on the simulation thread; on failure processing is cleared so a later tick
		// can retry, after the already advanced interval.
		try {
			captured = capture(simulator, SESSION_GENERATION.get(), demand.maxArrivalsPerPlatform);
		} catch (RuntimeException exception) {
			synchronized (state) {
				state.processing = false;
			}
			LOGGER.warn("MTR global-arrival capture failed for {}", simulator.dimension, exception);
			return;
		}
		try {
			// On rejection the snapshot is thrown away and processing cleared; the next attempt
			// waits one interval.
			DIFF_WORKER.execute(() -> processCapture(simulator.dimension, state, captured));
		} catch (RejectedExecutionException exception) {
			synchronized (state) {
				state.processing = false;
			}
			LOGGER.debug("Skipping global-arrival diff because the bounded worker queue is full");
		}
	}

	/**
	 * Captures only plain DTOs allowed off the simulation thread. The MTR object
	 * graph is not touched by {@link #processCapture(String, DimensionState, CapturedSnapshot)}.
	 */
	private static CapturedSnapshot capture(Simulator simulator, long generation, int maxArrivalsPerPlatform) {
		// Every platform id in the simulator goes into the request, so one capture covers the
		// whole dimension.
		long[] platformIds = new long[simulator.platforms.size()];
		int index = 0;
		for (Platform platform : simulator.platforms) {
			platformIds[index++] = platform.getId();
		}
		// Total cap is platforms times the per-platform limit, computed in long to avoid int
		// overflow, capped at MAX_RECORDS_PER_MESSAGE and at least 1; 200 platforms at 3 each ask
		// for 600 before the cap, and no platforms give 1.
		int maxTotal = (int) Math.min(GlobalArrivalFeedProtocol.MAX_RECORDS_PER_MESSAGE, Math.max(1L, (long) platformIds.length * maxArrivalsPerPlatform));
		ArrivalsResponse response = new ArrivalsRequest(new LongImmutableList(platformIds), maxArrivalsPerPlatform, maxTotal).getArrivals(simulator);
		Set<LiveServiceKey> stoppedServices = stoppedServiceIndex(simulator);
		// Maps each stopped service to the single arrival row it is docked at; the docked flag
		// below compares by identity, so only that exact row is marked.
		Map<LiveServiceKey, ArrivalResponse> dockedArrivals = selectDockedArrivals(response.getArrivals(), stoppedServices, response.getCurrentTime());
		List<GlobalArrivalFeedEntry> entries = new ArrayList<>(response.getArrivals().size());
		for (ArrivalResponse arrival : response.getArrivals()) {
			Platform platform = simulator.platformIdMap.get(arrival.getPlatformId());
			// Rows whose platform is missing from platformIdMap are skipped.
			if (platform == null) {
				continue;
			}
			Position position = platform.getMidPosition();
			Station station = platform.area;
			// A platform without a station yields id 0 and an empty name.
			long stationId = station == null ? 0L : station.getId();
			String stationName = station == null ? "" : station.getName();
			// Departure minus deviation, saturating on overflow; departure 100_000 with deviation
			// 5_000 gives 95_000.
			long scheduledDeparture = subtractSaturated(arrival.getDeparture(), arrival.getDeviation());
			entries.add(new GlobalArrivalFeedEntry(
					stationId,
					stationName,
					arrival.getPlatformId(),
					arrival.getPlatformName(),
					position.getX(),
					position.getY(),
					position.getZ(),
					arrival.getDestination(),
					arrival.getArrival(),
					arrival.getDeparture(),
					arrival.getDeviation(),
					scheduledDeparture,
					arrival.getRealtime(),
					dockedArrivals.get(liveServiceKey(arrival)) == arrival,
					arrival.getDepartureIndex(),
					arrival.getIsTerminating(),
					arrival.getRouteId(),
					arrival.getRouteName(),
					arrival.getRouteNumber(),
					arrival.getRouteColor(),
					String.valueOf(arrival.getCircularState()),
					arrival.getCarCount()
			));
		}
		// Sorted by departure, then platform, then route; this order becomes the LinkedHashMap
		// order in processCapture and so the record order of full snapshots.
		entries.sort(Comparator.comparingLong(GlobalArrivalFeedEntry::departureMillis)
				.thenComparingLong(GlobalArrivalFeedEntry::platformId)
				.thenComparingLong(GlobalArrivalFeedEntry::routeId));
		// The copy freezes the entries before they are handed to the worker thread.
		return new CapturedSnapshot(generation, response.getCurrentTime(), List.copyOf(entries));
	}

	/**
	 * Collects services whose vehicle is on route and not moving. Vehicles that are null, lack
	 * extra data, or have a zero route or platform id are skipped, and keys use the same fields as
	 * liveServiceKey.
	 */
	private static Set<LiveServiceKey> stoppedServiceIndex(Simulator simulator) {
		Set<LiveServiceKey> result = new HashSet<>();
		for (Siding siding : simulator.sidings) {
			// The cast relies on Siding implementing SidingVehiclesAccessor at runtime through the
			// mixin package.
			for (Vehicle vehicle : ((SidingVehiclesAccessor) siding).gurigrui$getVehicles()) {
				if (vehicle == null || vehicle.vehicleExtraData == null || !vehicle.getIsOnRoute() || vehicle.isMoving()) {
					continue;
				}
				long routeId = vehicle.vehicleExtraData.getThisRouteId();
				long platformId = vehicle.vehicleExtraData.getThisPlatformId();
				if (routeId != 0L && platformId != 0L) {
					result.add(new LiveServiceKey(vehicle.getDepartureIndex(), routeId, platformId));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the one real-time row for each stopped service whose position is
	 * within the tolerance window, preferring the row whose arrival is closest
	 * to the current time.
	 */
	private static Map<LiveServiceKey, ArrivalResponse> selectDockedArrivals(List<ArrivalResponse> arrivals, Set<LiveServiceKey> stoppedServices, long currentTime) {
		Map<LiveServiceKey, ArrivalResponse> result = new HashMap<>();
		if (stoppedServices.isEmpty()) {
			return result;
		}
		for (ArrivalResponse arrival : arrivals) {
			LiveServiceKey key = liveServiceKey(arrival);
			if (!arrival.getRealtime() || !stoppedServices.contains(key)) {
				continue;
			}
			// Drops rows outside the widened window, using saturating math so extreme times cannot
			// wrap around.
			if (currentTime < subtractSaturated(arrival.getArrival(), DOCKED_TIME_TOLERANCE_MILLIS)
					|| currentTime > addSaturated(arrival.getDeparture(), DOCKED_TIME_TOLERANCE_MILLIS)) {
				continue;
			}
			ArrivalResponse previous = result.get(key);
			// Strict comparison keeps the first row in list order when two rows are equally close.
			if (previous == null || absoluteDifference(arrival.getArrival(), currentTime) < absoluteDifference(previous.getArrival(), currentTime)) {
				result.put(key, arrival);
			}
		}
		return result;
	}

	private static LiveServiceKey liveServiceKey(ArrivalResponse arrival) {
		return new LiveServiceKey(arrival.getDepartureIndex(), arrival.getRouteId(), arrival.getPlatformId());
	}

	/**
	 * Subtracts the smaller from the larger so the result is non-negative, saturating at
	 * Long.MAX_VALUE; e.g. 3_000 and 5_000 give 2_000.
	 */
	private static long absoluteDifference(long left, long right) {
		long difference = left >= right ? subtractSaturated(left, right) : subtractSaturated(right, left);
		return Math.max(0L, difference);
	}

	/**
	 * Runs on DIFF_WORKER. Whatever happens, the finally block clears processing so the dimension
	 * can be captured again.
	 */
	private static void processCapture(String dimension, DimensionState state, CapturedSnapshot captured) {
		try {
			// Drops snapshots taken before a server restart, or whose dimension state was removed
			// or replaced after capture.
			if (captured.generation != SESSION_GENERATION.get() || DIMENSIONS.get(dimension) != state) {
				return;
			}
			Map<GlobalArrivalFeedEntry.Key, GlobalArrivalFeedEntry> next = new LinkedHashMap<>();
			for (GlobalArrivalFeedEntry entry : captured.entries) {
				// Entries with equal keys collapse to the later one, which keeps the first one's
				// insertion position.
				next.put(entry.key(), entry);
			}
			next = Collections.unmodifiableMap(next);
			Map<GlobalArrivalFeedEntry.Key, GlobalArrivalFeedEntry> previous = state.entries;
			long previousRevision = state.revision;
			// Map equality ignores order, so only content changes count. The revision rises by one
			// per change; unchanged captures at revision 4 send heartbeats carrying 4.
			boolean changed = !state.initialized || !previous.equals(next);
			if (changed) {
				// Entries are published before the revision, which sendFull relies on when it
				// reads them in the opposite order.
				state.entries = next;
				state.revision = previousRevision + 1L;
				state.initialized = true;
			}
			state.serverCurrentMillis = captured.serverCurrentMillis;
			UUID currentSession = sessionId;
			// Iterates a copy so subscribes and unsubscribes on the server thread cannot disturb
			// the loop.
			for (Subscription subscription : List.copyOf(SUBSCRIPTIONS.values())) {
				if (!dimension.equals(subscription.dimension)) {
					continue;
				}
				// Subscribers still flagged needsFull get one full snapshot; after that they get
				// deltas on change and heartbeats otherwise.
				if (subscription.needsFull || !state.initialized) {
					subscription.needsFull = false;
					sendFull(subscription, currentSession, dimension, state);
				} else if (changed) {
					// Each delta is based on previousRevision, so a client can apply it only on
					// top of that revision.
					sendDelta(subscription, currentSession, dimension, previousRevision, state.revision, state.serverCurrentMillis, previous, state.entries);
				} else {
					sendHeartbeat(subscription, currentSession, dimension, state.revision, state.serverCurrentMillis);
				}
			}
		} catch (RuntimeException exception) {
			LOGGER.warn("Global-arrival diff failed for {}", dimension, exception);
		} finally {
			synchronized (state) {
				state.processing = false;
			}
		}
	}

	/**
	 * Runs on the server thread. Requests with another protocol version, or naming a dimension the
	 * player is no longer in, are ignored.
	 */
	private static void subscribe(MinecraftServer server, class_3222 player, int protocolVersion, String requestedDimension, int requestedScanIntervalMillis, int requestedMaxArrivalsPerPlatform) {
		if (protocolVersion != GlobalArrivalFeedProtocol.VERSION) {
			LOGGER.debug("Player {} requested unsupported global-arrival protocol {}", player.method_5477().getString(), protocolVersion);
			return;
		}
		String actualDimension = playerDimension(player);
		if (!actualDimension.equals(requestedDimension)) {
			LOGGER.debug("Ignoring stale global-arrival subscription for {}: requested {}, actual {}", player.method_5477().getString(), requestedDimension, actualDimension);
			return;
		}
		// Client values are clamped to the protocol's bounds, so demandFor never sees a zero
		// per-platform limit from a subscription.
		int scanIntervalMillis = clamp(requestedScanIntervalMillis, GlobalArrivalFeedProtocol.MIN_SCAN_MILLIS, GlobalArrivalFeedProtocol.MAX_SCAN_MILLIS);
		int maxArrivalsPerPlatform = clamp(requestedMaxArrivalsPerPlatform, 1, GlobalArrivalFeedProtocol.MAX_ARRIVALS_PER_PLATFORM);
		Subscription subscription = new Subscription(server, player, actualDimension, scanIntervalMillis, maxArrivalsPerPlatform);
		SUBSCRIPTIONS.put(player.method_5667(), subscription);
		DimensionState state = DIMENSIONS.get(actualDimension);
		// Forces a capture on the next tick. If a snapshot already exists the new subscriber gets
		// it at once; otherwise needsFull stays set and the first processed capture sends it.
		if (state != null) {
			synchronized (state) {
				state.nextCaptureNanos = 0L;
			}
			if (state.initialized) {
				subscription.needsFull = false;
				sendFull(subscription, sessionId, actualDimension, state);
			}
		}
	}

	/**
	 * Combines all subscribers of a dimension into the fastest scan interval and the largest
	 * per-platform limit: (500 ms, 2) and (2000 ms, 5) give (500, 5). Null means no subscribers.
	 */
	private static DimensionDemand demandFor(String dimension) {
		int minimumScanMillis = Integer.MAX_VALUE;
		int maximumLocalLimit = 0;
		for (Subscription subscription : SUBSCRIPTIONS.values()) {
			if (!dimension.equals(subscription.dimension)) {
				continue;
			}
			minimumScanMillis = Math.min(minimumScanMillis, subscription.scanMillis);
			maximumLocalLimit = Math.max(maximumLocalLimit, subscription.maxArrivalsPerPlatform);
		}
		return maximumLocalLimit == 0 ? null : new DimensionDemand(minimumScanMillis, maximumLocalLimit);
	}

	private static void unsubscribe(class_3222 player, int protocolVersion, String requestedDimension) {
		if (protocolVersion != GlobalArrivalFeedProtocol.VERSION) {
			return;
		}
		// Returning null from computeIfPresent removes the mapping, and only when the stored
		// subscription is for the requested dimension.
		SUBSCRIPTIONS.computeIfPresent(player.method_5667(), (uuid, subscription) -> requestedDimension.equals(subscription.dimension) ? null : subscription);
		if (demandFor(requestedDimension) == null) {
			DIMENSIONS.remove(requestedDimension);
		}
	}

	/**
	 * Reads the live state at send time and sends every entry as an upsert, with base revision 0.
	 */
	private static void sendFull(Subscription subscription, UUID currentSession, String dimension, DimensionState state) {
		// Read first: the diff worker writes the entries before the revision, so they are never older than it.
		long revision = state.revision;
		List<GlobalArrivalFeedProtocol.Change> changes = new ArrayList<>(state.entries.size());
		for (GlobalArrivalFeedEntry entry : state.entries.values()) {
			changes.add(GlobalArrivalFeedProtocol.Change.upsert(entry));
		}
		sendData(subscription, currentSession, dimension, GlobalArrivalFeedProtocol.MessageKind.FULL, revision, 0L, state.serverCurrentMillis, changes);
	}

	private static void sendDelta(
			Subscription subscription,
			UUID currentSession,
			String dimension,
			long baseRevision,
			long revision,
			long serverCurrentMillis,
			Map<GlobalArrivalFeedEntry.Key, GlobalArrivalFeedEntry> previous,
			Map<GlobalArrivalFeedEntry.Key, GlobalArrivalFeedEntry> next
	) {
		// Removals come first, then upserts for new or changed entries in the new map's order; an
		// entry with equal key and value produces nothing.
		List<GlobalArrivalFeedProtocol.Change> changes = new ArrayList<>();
		for (GlobalArrivalFeedEntry.Key key : previous.keySet()) {
			if (!next.containsKey(key)) {
				changes.add(GlobalArrivalFeedProtocol.Change.remove(key));
			}
		}
		for (Map.Entry<GlobalArrivalFeedEntry.Key, GlobalArrivalFeedEntry> entry : next.entrySet()) {
			if (!entry.getValue().equals(previous.get(entry.getKey()))) {
				changes.add(GlobalArrivalFeedProtocol.Change.upsert(entry.getValue()));
			}
		}
		sendData(subscription, currentSession, dimension, GlobalArrivalFeedProtocol.MessageKind.DELTA, revision, baseRevision, serverCurrentMillis, changes);
	}

	private static void sendData(
			Subscription subscription,
			UUID currentSession,
			String dimension,
			GlobalArrivalFeedProtocol.MessageKind kind,
			long revision,
			long baseRevision,
			long serverCurrentMillis,
			List<GlobalArrivalFeedProtocol.Change> changes
	) {
		List<byte[]> records = new ArrayList<>(changes.size());
		for (GlobalArrivalFeedProtocol.Change change : changes) {
			// encodeChange throws for an oversized record, which ends this capture's subscriber
			// loop in processCapture.
			records.add(encodeChange(change));
		}
		List<List<byte[]>> chunks = partition(records);
		// A message needing too many chunks is dropped before a message id is taken.
		if (chunks.size() > GlobalArrivalFeedProtocol.MAX_CHUNKS) {
			LOGGER.warn("Global-arrival {} message for {} needs too many chunks ({})", kind, dimension, chunks.size());
			return;
		}
		long messageId = MESSAGE_IDS.incrementAndGet();
		// Encoding happens on the worker; the packets are built and sent on the server thread,
		// after canSend checks the subscription once more.
		subscription.server.execute(() -> {
			if (!canSend(subscription, dimension, GlobalArrivalFeedProtocol.DATA)) {
				return;
			}
			// Every chunk repeats the full header so the client can match chunks by message id and
			// reassemble them by index and count; each record is written with its length first.
			for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
				List<byte[]> chunkRecords = chunks.get(chunkIndex);
				class_2540 buffer = PacketByteBufs.create();
				GlobalArrivalFeedProtocol.writeSession(buffer, currentSession, dimension);
				buffer.method_52997(kind.ordinal());
				buffer.method_52974(revision);
				buffer.method_52974(baseRevision);
				buffer.method_52974(serverCurrentMillis);
				buffer.method_52974(messageId);
				buffer.method_10804(chunkIndex);
				buffer.method_10804(chunks.size());
				buffer.method_10804(chunkRecords.size());
				for (byte[] record : chunkRecords) {
					buffer.method_10804(record.length);
					buffer.method_52983(record);
				}
				// An oversized buffer is released and the remaining chunks of this message are not
				// sent.
				if (buffer.writerIndex() > GlobalArrivalFeedProtocol.MAX_PACKET_BYTES) {
					LOGGER.warn("Refusing oversized global-arrival packet of {} bytes", buffer.writerIndex());
					buffer.release();
					return;
				}
				ServerPlayNetworking.send(subscription.player, GlobalArrivalFeedProtocol.DATA, buffer);
			}
		});
	}

	/**
	 * Carries only the revision and server time, letting a client confirm it is current without
	 * records.
	 */
	private static void sendHeartbeat(Subscription subscription, UUID currentSession, String dimension, long revision, long serverCurrentMillis) {
		subscription.server.execute(() -> {
			if (!canSend(subscription, dimension, GlobalArrivalFeedProtocol.HEARTBEAT)) {
				return;
			}
			class_2540 buffer = PacketByteBufs.create();
			GlobalArrivalFeedProtocol.writeSession(buffer, currentSession, dimension);
			buffer.method_52974(revision);
			buffer.method_52974(serverCurrentMillis);
			ServerPlayNetworking.send(subscription.player, GlobalArrivalFeedProtocol.HEARTBEAT, buffer);
		});
	}

	/**
	 * Sends only while this exact subscription is still registered, its dimension matches the
	 * player's current one, and the client accepts the channel.
	 */
	private static boolean canSend(Subscription subscription, String dimension, class_2960 packetId) {
		return SUBSCRIPTIONS.get(subscription.player.method_5667()) == subscription
				&& dimension.equals(subscription.dimension)
				&& dimension.equals(playerDimension(subscription.player))
				&& ServerPlayNetworking.canSend(subscription.player, packetId);
	}

	private static byte[] encodeChange(GlobalArrivalFeedProtocol.Change change) {
		// Each record is encoded as a removed flag, the key, and, for upserts only, the entry; the
		// bytes are copied out and the buffer released in finally.
		class_2540 buffer = new class_2540(Unpooled.buffer());
		try {
			buffer.method_52964(change.removed());
			GlobalArrivalFeedProtocol.writeKey(buffer, change.key());
			if (!change.removed()) {
				GlobalArrivalFeedProtocol.writeEntry(buffer, change.entry());
			}
			if (buffer.writerIndex() > GlobalArrivalFeedProtocol.MAX_RECORD_BYTES) {
				throw new IllegalArgumentException("Global-arrival record exceeds " + GlobalArrivalFeedProtocol.MAX_RECORD_BYTES + " bytes");
			}
			byte[] result = new byte[buffer.readableBytes()];
			buffer.method_52952(0, result);
			return result;
		} finally {
			buffer.release();
		}
	}

	/**
	 * Greedy packing: each record costs its length plus 5 bytes for its length prefix. If the
	 * limit were 1_200, records of 300 bytes would give 512 + 305 = 817, then 1_122, and a third
	 * would start a new chunk. A lone record is always placed, even if oversized.
	 */
	private static List<List<byte[]>> partition(List<byte[]> records) {
		List<List<byte[]>> result = new ArrayList<>();
		List<byte[]> current = new ArrayList<>();
		int currentBytes = HEADER_ALLOWANCE_BYTES;
		for (byte[] record : records) {
			int encodedBytes = record.length + 5;
			if (!current.isEmpty() && currentBytes + encodedBytes > GlobalArrivalFeedProtocol.MAX_PACKET_BYTES) {
				result.add(List.copyOf(current));
				current.clear();
				currentBytes = HEADER_ALLOWANCE_BYTES;
			}
			current.add(record);
			currentBytes += encodedBytes;
		}
		// Empty input still yields one empty chunk, so a message with no changes still sends a
		// packet.
		if (!current.isEmpty() || result.isEmpty()) {
			result.add(List.copyOf(current));
		}
		return List.copyOf(result);
	}

	private static String playerDimension(class_3222 player) {
		// Joins the identifier's two parts with '/'; this string must equal the dimension the
		// client sends and the simulator's dimension key.
		class_2960 identifier = player.method_51469().method_27983().method_29177();
		return identifier.method_12836() + '/' + identifier.method_12832();
	}

	/**
	 * On overflow, subtracting a negative amount saturates to Long.MAX_VALUE and a positive amount
	 * to Long.MIN_VALUE; Long.MIN_VALUE minus 1 stays Long.MIN_VALUE.
	 */
	private static long subtractSaturated(long value, long amount) {
		try {
			return Math.subtractExact(value, amount);
		} catch (ArithmeticException ignored) {
			return amount < 0L ? Long.MAX_VALUE : Long.MIN_VALUE;
		}
	}

	/**
	 * On overflow, adding a positive amount saturates to Long.MAX_VALUE and a negative one to
	 * Long.MIN_VALUE.
	 */
	private static long addSaturated(long value, long amount) {
		try {
			return Math.addExact(value, amount);
		} catch (ArithmeticException ignored) {
			return amount < 0L ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private record CapturedSnapshot(long generation, long serverCurrentMillis, List<GlobalArrivalFeedEntry> entries) {
	}

	private record DimensionDemand(int scanMillis, int maxArrivalsPerPlatform) {
	}

	/**
	 * Links stopped vehicles to arrival rows by departure index, route and platform.
	 */
	private record LiveServiceKey(long departureIndex, long routeId, long platformId) {
	}

	/**
	 * The volatile fields are written by the worker and read on the server thread by subscribe and
	 * sendFull; nextCaptureNanos and processing are accessed only while holding this object's
	 * monitor.
	 */
	private static final class DimensionState {
		private volatile Map<GlobalArrivalFeedEntry.Key, GlobalArrivalFeedEntry> entries = Map.of();
		private volatile long revision;
		private volatile long serverCurrentMillis;
		private volatile boolean initialized;
		private long nextCaptureNanos;
		private boolean processing;
	}

	private static final class Subscription {
		private final MinecraftServer server;
		private final class_3222 player;
		private final String dimension;
		private final int scanMillis;
		private final int maxArrivalsPerPlatform;
		/**
		 * Set until this subscriber has been sent its first full snapshot.
		 */
		private volatile boolean needsFull = true;

		private Subscription(MinecraftServer server, class_3222 player, String dimension, int scanMillis, int maxArrivalsPerPlatform) {
			this.server = server;
			this.player = player;
			this.dimension = dimension;
			this.scanMillis = scanMillis;
			this.maxArrivalsPerPlatform = maxArrivalsPerPlatform;
		}
	}
}
