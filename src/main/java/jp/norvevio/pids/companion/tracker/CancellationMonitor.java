package jp.norvevio.pids.companion.tracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;

import org.mtr.core.data.Siding;
import org.mtr.core.data.Trip;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongCollection;
import org.mtr.mod.data.ArrivalsCacheClient;

public final class CancellationMonitor {
    private static final long MAX_FUTURE_MILLIS = 30L * 60L * 1000L;
    private static final int MAX_NOTICES_PER_BOARD = 16;

    private final Map<String, Set<Long>> boardPlatforms = new HashMap<>();
    private final Map<String, RawCancellationCandidate> rawSkippedCandidates = new HashMap<>();
    private final Map<String, PublishedCancellation> skippedCandidates = new HashMap<>();
    private final Set<Long> observedPlatformIds = new LinkedHashSet<>();
    private Object activeWorld;
    private int tickCounter;
    private long revision;

    public synchronized void tick(class_310 client) {
        var world = client.field_1687;
        if (world != activeWorld) {
            reset();
            activeWorld = world;
        }
        if (world == null || ++tickCounter < 20) {
            return;
        }
        tickCounter = 0;
        purgeExpired(displayNowMillis());
    }

    public synchronized void registerBoard(String boardKey, LongCollection platformIds) {
        if (boardKey == null || boardKey.isBlank() || platformIds == null) {
            return;
        }
        var previous = boardPlatforms.get(boardKey);
        if (previous != null && previous.size() == platformIds.size()) {
            boolean unchanged = true;
            for (var platformId : platformIds) {
                if (!previous.contains(platformId)) {
                    unchanged = false;
                    break;
                }
            }
            if (unchanged) {
                return;
            }
        }
        var values = new LinkedHashSet<Long>();
        for (var platformId : platformIds) {
            values.add(platformId);
            observePlatformId(platformId);
        }
        if (values.isEmpty()) {
            return;
        }
        var immutableValues = Set.copyOf(values);
        if (immutableValues.equals(previous)) {
            return;
        }
        boardPlatforms.put(boardKey, immutableValues);
        revision++;
    }

    public synchronized void registerBoardCsv(String boardKey, String platformIdsCsv) {
        var parsed = parsePlatformIds(platformIdsCsv);
        if (!parsed.isEmpty()) {
            var immutableValues = Set.copyOf(parsed);
            // An edited list replaces the board's platforms; the same list changes nothing.
            if (immutableValues.equals(boardPlatforms.get(boardKey))) {
                return;
            }
            boardPlatforms.put(boardKey, immutableValues);
            revision++;
        }
    }

    public synchronized void unregisterBoard(String boardKey) {
        if (boardKey != null && boardPlatforms.remove(boardKey) != null) {
            revision++;
        }
    }

    public synchronized long revision() {
        return revision;
    }

    public synchronized long currentMillis() {
        return displayNowMillis();
    }

    public synchronized void recordSkippedCandidate(
            Siding siding,
            Trip trip,
            Trip.StopTime stopTime,
            int departureIndex,
            long departureOffset,
            long scheduledArrival,
            long scheduledDeparture
    ) {
        if (siding == null || trip == null || stopTime == null) {
            return;
        }
        observePlatformId(stopTime.platformId);
        var key = serviceKey(siding, trip, stopTime, departureIndex, departureOffset);
        var destination = stopTime.customDestination == null ? "" : stopTime.customDestination;
        var candidate = new RawCancellationCandidate(
                key,
                scheduledDeparture,
                scheduledArrival,
                stopTime.platformId,
                trip.route.getId(),
                stopTime.tripStopIndex,
                destination
        );
        var previous = rawSkippedCandidates.put(key, candidate);
        if (!candidate.equals(previous)) {
            revision++;
        }
    }

    public synchronized void recordNormalService(
            Siding siding,
            Trip trip,
            Trip.StopTime stopTime,
            int departureIndex,
            long departureOffset,
            long scheduledArrival,
            long scheduledDeparture,
            ArrivalResponse arrivalResponse
    ) {
        if (siding == null || trip == null || stopTime == null) {
            return;
        }
        observePlatformId(stopTime.platformId);
        if (arrivalResponse != null) {
            observePlatformId(arrivalResponse.getPlatformId());
        }
        if (skippedCandidates.isEmpty() && rawSkippedCandidates.isEmpty()) {
            return;
        }
        var millisOffset = currentMillisOffset();
        var displayDeparture = toClientDisplayMillis(scheduledDeparture, millisOffset);
        var key = serviceKey(siding, trip, stopTime, departureIndex, departureOffset);
        var routeId = trip.route.getId();
        var platformId = stopTime.platformId;
        var tripStopIndex = stopTime.tripStopIndex;
        boolean removed = skippedCandidates.entrySet().removeIf(entry -> entry.getKey().equals(key)
                || sameDisplayedService(entry.getValue(), platformId, routeId, tripStopIndex, displayDeparture));
        boolean rawRemoved = rawSkippedCandidates.remove(key) != null;
        rawRemoved |= rawSkippedCandidates.values().removeIf(candidate -> sameRawDisplayedService(candidate, platformId, routeId, tripStopIndex, displayDeparture, millisOffset));
        removed |= rawRemoved;
        if (removed) {
            revision++;
        }
    }

    public synchronized String cancellationsForBoardJson(String boardKey) {
        var platformIds = resolvePlatformIds(boardPlatforms.get(boardKey));
        if (platformIds == null || platformIds.isEmpty()) {
            return "[]";
        }
        var millisOffset = currentMillisOffset();
        var displayNow = displayNowMillis();
        promoteRawCandidatesForPlatforms(platformIds, millisOffset, displayNow);
        return cancellationsJson(platformIds, displayNow);
    }

    public synchronized String nearestCancellationForBoardJson(String boardKey) {
        var platformIds = resolvePlatformIds(boardPlatforms.get(boardKey));
        if (platformIds == null || platformIds.isEmpty()) {
            return "";
        }
        var millisOffset = currentMillisOffset();
        var displayNow = displayNowMillis();
        promoteRawCandidatesForPlatforms(platformIds, millisOffset, displayNow);
        var matches = visible(platformIds, displayNow);
        return matches.isEmpty() ? "" : matches.get(0).toJson();
    }

    public synchronized String nearestCancellationJson(String platformIdsCsv) {
        var platformIds = resolvePlatformIds(parsePlatformIds(platformIdsCsv));
        if (platformIds.isEmpty()) {
            return "";
        }
        var millisOffset = currentMillisOffset();
        var displayNow = displayNowMillis();
        promoteRawCandidatesForPlatforms(platformIds, millisOffset, displayNow);
        var matches = visible(platformIds, displayNow);
        return matches.isEmpty() ? "" : matches.get(0).toJson();
    }

    public synchronized void reset() {
        boardPlatforms.clear();
        rawSkippedCandidates.clear();
        skippedCandidates.clear();
        observedPlatformIds.clear();
        tickCounter = 0;
        revision++;
    }

    private void promoteRawCandidatesForPlatforms(Set<Long> platformIds, long millisOffset, long displayNow) {
        if (platformIds == null || platformIds.isEmpty()) {
            return;
        }
        boolean changed = false;
        var iterator = rawSkippedCandidates.values().iterator();
        while (iterator.hasNext()) {
            var candidate = iterator.next();
            if (!platformIds.contains(candidate.platformId())) {
                continue;
            }
            var displayArrival = candidate.rawScheduledArrival() - millisOffset;
            var displayDeparture = candidate.rawScheduledDeparture() - millisOffset;
            if (displayDeparture <= displayNow || displayDeparture > displayNow + MAX_FUTURE_MILLIS) {
                iterator.remove();
                if (skippedCandidates.remove(candidate.key()) != null) {
                    changed = true;
                }
                continue;
            }
            var notice = new PublishedCancellation(
                    candidate.key(),
                    displayDeparture,
                    displayArrival,
                    candidate.platformId(),
                    candidate.routeId(),
                    candidate.tripStopIndex(),
                    "",
                    candidate.destination()
            );
            var previous = skippedCandidates.put(candidate.key(), notice);
            if (!notice.equals(previous)) {
                changed = true;
            }
        }
        purgeExpired(displayNow);
        if (changed) {
            revision++;
        }
    }

    private String cancellationsJson(Set<Long> platformIds, long now) {
        var notices = visible(platformIds, now);
        var json = new StringBuilder("[");
        for (int index = 0; index < notices.size(); index++) {
            if (index > 0) {
                json.append(',');
            }
            json.append(notices.get(index).toJson());
        }
        return json.append(']').toString();
    }

    private List<PublishedCancellation> visible(Set<Long> platformIds, long now) {
        purgeExpired(now);
        var result = new ArrayList<PublishedCancellation>();
        for (var notice : skippedCandidates.values()) {
            if (notice.scheduledDeparture() > now && platformIds.contains(notice.platformId())) {
                result.add(notice);
            }
        }
        result.sort(Comparator.comparingLong(PublishedCancellation::scheduledDeparture));
        if (result.size() > MAX_NOTICES_PER_BOARD) {
            return List.copyOf(result.subList(0, MAX_NOTICES_PER_BOARD));
        }
        return List.copyOf(result);
    }

    private void purgeExpired(long now) {
        int before = skippedCandidates.size() + rawSkippedCandidates.size();
        skippedCandidates.values().removeIf(notice -> notice.scheduledDeparture() <= now
                || notice.scheduledDeparture() > now + MAX_FUTURE_MILLIS);
        var millisOffset = currentMillisOffset();
        rawSkippedCandidates.values().removeIf(candidate -> {
            var departure = candidate.rawScheduledDeparture() - millisOffset;
            return departure <= now || departure > now + MAX_FUTURE_MILLIS;
        });
        if (skippedCandidates.size() + rawSkippedCandidates.size() != before) {
            revision++;
        }
    }

    private void observePlatformId(long platformId) {
        if (platformId == 0L) {
            return;
        }
        if (observedPlatformIds.add(platformId)) {
            revision++;
        }
    }

    private Set<Long> resolvePlatformIds(Set<Long> platformIds) {
        if (platformIds == null || platformIds.isEmpty()) {
            return platformIds;
        }
        Set<Long> resolved = null;
        for (long requestedPlatformId : platformIds) {
            for (long observedPlatformId : observedPlatformIds) {
                if (observedPlatformId != requestedPlatformId
                        && jsRoundedPlatformId(observedPlatformId) == jsRoundedPlatformId(requestedPlatformId)) {
                    if (resolved == null) {
                        resolved = new LinkedHashSet<>(platformIds);
                    }
                    resolved.add(observedPlatformId);
                }
            }
        }
        return resolved == null ? platformIds : Set.copyOf(resolved);
    }

    // Ids that passed through a double lose precision; compare them the same way.
    private static double jsRoundedPlatformId(long platformId) {
        return platformId;
    }

    private static long currentMillisOffset() {
        return ArrivalsCacheClient.INSTANCE.getMillisOffset();
    }

    private long displayNowMillis() {
        return System.currentTimeMillis();
    }

    private static long toClientDisplayMillis(long mtrMillis, long millisOffset) {
        return mtrMillis - millisOffset;
    }

    private static long toClientDisplayMillis(long mtrMillis) {
        return toClientDisplayMillis(mtrMillis, currentMillisOffset());
    }

    private static String serviceKey(Siding siding, Trip trip, Trip.StopTime stopTime, int departureIndex, long departureOffset) {
        return siding.getId() + ":" + trip.route.getId() + ":" + stopTime.platformId + ":"
                + departureIndex + ":" + departureOffset + ":" + stopTime.tripStopIndex;
    }

    private static boolean sameDisplayedService(
            PublishedCancellation notice,
            long platformId,
            long routeId,
            int tripStopIndex,
            long scheduledDeparture
    ) {
        return notice.platformId() == platformId
                && notice.routeId() == routeId
                && notice.tripStopIndex() == tripStopIndex
                && Math.floorDiv(notice.scheduledDeparture(), 60000L) == Math.floorDiv(scheduledDeparture, 60000L);
    }

    private static boolean sameRawDisplayedService(
            RawCancellationCandidate candidate,
            long platformId,
            long routeId,
            int tripStopIndex,
            long scheduledDeparture,
            long millisOffset
    ) {
        return candidate.platformId() == platformId
                && candidate.routeId() == routeId
                && candidate.tripStopIndex() == tripStopIndex
                && Math.floorDiv(candidate.rawScheduledDeparture() - millisOffset, 60000L)
                == Math.floorDiv(scheduledDeparture, 60000L);
    }

    private record RawCancellationCandidate(String key, long rawScheduledDeparture, long rawScheduledArrival,
                                           long platformId, long routeId, int tripStopIndex, String destination) {
    }

    private static Set<Long> parsePlatformIds(String csv) {
        var result = new LinkedHashSet<Long>();
        if (csv == null || csv.isBlank()) {
            return result;
        }
        for (var part : csv.split(",")) {
            try {
                result.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    synchronized void registerBoardForTesting(String boardKey, Set<Long> platformIds) {
        if (boardKey != null && platformIds != null && !platformIds.isEmpty()) {
            platformIds.forEach(this::observePlatformId);
            boardPlatforms.put(boardKey, Set.copyOf(platformIds));
            revision++;
        }
    }

    synchronized Set<Long> registeredPlatformsForTesting() {
        var result = new LinkedHashSet<Long>();
        boardPlatforms.values().forEach(result::addAll);
        return Set.copyOf(result);
    }

    synchronized void recordForTesting(PublishedCancellation notice) {
        skippedCandidates.put(notice.key(), notice);
        revision++;
    }

    synchronized void withdrawForTesting(String key) {
        if (skippedCandidates.remove(key) != null) {
            revision++;
        }
    }

    synchronized void withdrawDisplayedServiceForTesting(long platformId, long routeId, int tripStopIndex, long scheduledDeparture) {
        if (skippedCandidates.values().removeIf(notice -> sameDisplayedService(notice, platformId, routeId, tripStopIndex, scheduledDeparture))) {
            revision++;
        }
    }
}
