/*
 * Keeps announcement events by id and, on each reconcile tick, chooses which of them a listener
 * hears as real sources. The events map and the set of materialized ids are shared state; every
 * method that touches them is synchronized, and the four-argument reconcile passes the default
 * ranking to the five-argument one. A tick prunes expired events and keeps those that have a
 * cursor and lie within the audible radius. It ranks them, takes the top maxRealSources, and
 * compares that selection with the previous materialized set to report promoted, retained and
 * demoted ids. remove and clear also shrink the materialized set, so callers can stop the matching
 * sources.
 */
package jp.norvevio.pids.companion.announcer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Calculation table for virtual announcement events and the subset that is
 * played as real sources for a listener.
 */
public final class VirtualAnnouncementTimeline {

    /**
     * Ascending throughout: a smaller priority value wins, then a nearer emitter, then an earlier
     * start, then the lexically smaller id.
     */
    private static final Comparator<PlaybackCandidate> DEFAULT_RANKING =
            Comparator.<PlaybackCandidate>comparingInt(candidate -> candidate.event().priority())
                    .thenComparingDouble(PlaybackCandidate::distanceSquared)
                    .thenComparingLong(candidate -> candidate.event().startedAtMillis())
                    .thenComparing(candidate -> candidate.event().eventId());

    /**
     * Insertion-ordered; replacing an event under an existing id keeps its original position in
     * snapshot().
     */
    private final Map<String, VirtualAnnouncementEvent> events = new LinkedHashMap<>();
    /**
     * Ids chosen as real sources by the last reconcile; each change assigns a new immutable set
     * instead of mutating this one.
     */
    private Set<String> materializedEventIds = Set.of();

    public synchronized Optional<VirtualAnnouncementEvent> upsert(VirtualAnnouncementEvent event) {
        Objects.requireNonNull(event, "event");
        // Returns the event previously stored under the id. The materialized set is left alone, so
        // a replacement selected on the next tick is reported as retained, not promoted.
        return Optional.ofNullable(events.put(event.eventId(), event));
    }

    public synchronized Removal remove(String eventId) {
        Objects.requireNonNull(eventId, "eventId");
        VirtualAnnouncementEvent removed = events.remove(eventId);
        // Checked apart from the map, so an id pruned from events but still materialized still
        // reports wasMaterialized.
        boolean wasMaterialized = materializedEventIds.contains(eventId);
        if (wasMaterialized) {
            // The caller stops this source, so an event upserted again under the id is promoted anew.
            materializedEventIds = Set.copyOf(difference(materializedEventIds, Set.of(eventId)));
        }
        return new Removal(Optional.ofNullable(removed), wasMaterialized);
    }

    /**
     * Clears all event state and returns every previously materialized event id
     * so callers can stop those sources.
     */
    public synchronized Set<String> clear() {
        Set<String> sourcesToStop = Set.copyOf(materializedEventIds);
        events.clear();
        materializedEventIds = Set.of();
        return sourcesToStop;
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized List<VirtualAnnouncementEvent> snapshot() {
        return List.copyOf(events.values());
    }

    /**
     * Drops events whose expectedEndMillis is at or before now and returns how many went; their
     * ids stay materialized until the next reconcile reports them as demoted.
     */
    public synchronized int pruneExpired(long nowMillis) {
        int before = events.size();
        events.values().removeIf(event -> event.isExpiredAt(nowMillis));
        return before - events.size();
    }

    public Selection reconcile(long nowMillis,
                               ListenerPosition listener,
                               int maxRealSources,
                               double audibleRadius) {
        return reconcile(nowMillis, listener, maxRealSources, audibleRadius, DEFAULT_RANKING);
    }

    public synchronized Selection reconcile(long nowMillis,
                                            ListenerPosition listener,
                                            int maxRealSources,
                                            double audibleRadius,
                                            Comparator<PlaybackCandidate> ranking) {
        Objects.requireNonNull(listener, "listener");
        Objects.requireNonNull(ranking, "ranking");
        if (maxRealSources < 0) {
            throw new IllegalArgumentException("maxRealSources must not be negative");
        }
        if (!Double.isFinite(audibleRadius) || audibleRadius < 0.0D) {
            throw new IllegalArgumentException("audibleRadius must be finite and non-negative");
        }

        // Pruning first keeps expired events out of the tracked and virtual-only counts.
        pruneExpired(nowMillis);
        double radiusSquared = audibleRadius * audibleRadius;
        List<PlaybackCandidate> eligible = new ArrayList<>();
        for (VirtualAnnouncementEvent event : events.values()) {
            // An empty cursor skips events that have not started or whose unlooped parts are used
            // up.
            Optional<VirtualAnnouncementEvent.PlaybackCursor> cursor = event.cursorAt(nowMillis);
            if (cursor.isEmpty()) {
                continue;
            }
            // Distance is measured to the geometry's point closest to the listener, and that point
            // is stored on the candidate.
            VirtualAnnouncementEvent.EmitterPosition resolvedEmitter =
                    event.emitterGeometry().closestPointTo(listener.x(), listener.y(), listener.z());
            double distanceSquared = resolvedEmitter.distanceSquaredTo(
                    listener.x(), listener.y(), listener.z());
            // Inclusive test against the squared radius; a radius of 0 keeps only emitters exactly
            // at the listener.
            if (distanceSquared <= radiusSquared) {
                eligible.add(new PlaybackCandidate(event, cursor.get(), resolvedEmitter, distanceSquared));
            }
        }
        // The id tiebreak is appended to any caller ranking, so the order, and so which events
        // fill the last slots, is deterministic.
        eligible.sort(ranking.thenComparing(candidate -> candidate.event().eventId()));

        // With maxRealSources 0 nothing is selected and every previously materialized id is
        // demoted.
        int selectedCount = Math.min(maxRealSources, eligible.size());
        List<PlaybackCandidate> selected = List.copyOf(eligible.subList(0, selectedCount));
        LinkedHashSet<String> selectedIds = idsOf(selected);
        // Example: previous {A, B} and selected {B, C} give promoted {C}, retained {B} and demoted
        // {A}.
        LinkedHashSet<String> promoted = difference(selectedIds, materializedEventIds);
        LinkedHashSet<String> retained = intersection(selectedIds, materializedEventIds);
        LinkedHashSet<String> demoted = difference(materializedEventIds, selectedIds);
        // The whole selection replaces the materialized set, and the next tick compares against
        // it.
        materializedEventIds = Set.copyOf(selectedIds);

        // virtualOnlyEventCount counts every tracked event not selected, including those out of
        // range or without a cursor; Set.copyOf does not keep the ranking order of the id sets.
        return new Selection(
                selected,
                Set.copyOf(promoted),
                Set.copyOf(retained),
                Set.copyOf(demoted),
                events.size(),
                eligible.size(),
                events.size() - selected.size());
    }

    public static Comparator<PlaybackCandidate> defaultRanking() {
        return DEFAULT_RANKING;
    }

    private static LinkedHashSet<String> idsOf(List<PlaybackCandidate> candidates) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (PlaybackCandidate candidate : candidates) {
            result.add(candidate.event().eventId());
        }
        return result;
    }

    private static LinkedHashSet<String> difference(Collection<String> left, Collection<String> right) {
        LinkedHashSet<String> result = new LinkedHashSet<>(left);
        result.removeAll(right);
        return result;
    }

    private static LinkedHashSet<String> intersection(Collection<String> left, Collection<String> right) {
        LinkedHashSet<String> result = new LinkedHashSet<>(left);
        result.retainAll(right);
        return result;
    }

    public record ListenerPosition(double x, double y, double z) {

        public ListenerPosition {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("listener coordinates must be finite");
            }
        }
    }

    public record PlaybackCandidate(
            VirtualAnnouncementEvent event,
            VirtualAnnouncementEvent.PlaybackCursor cursor,
            VirtualAnnouncementEvent.EmitterPosition resolvedEmitter,
            double distanceSquared) {

        public PlaybackCandidate(VirtualAnnouncementEvent event,
                                 VirtualAnnouncementEvent.PlaybackCursor cursor,
                                 VirtualAnnouncementEvent.EmitterPosition resolvedEmitter,
                                 double distanceSquared) {
            // Explicit canonical constructor; a negative, NaN or infinite squared distance is
            // rejected.
            this.event = Objects.requireNonNull(event, "event");
            this.cursor = Objects.requireNonNull(cursor, "cursor");
            this.resolvedEmitter = Objects.requireNonNull(resolvedEmitter, "resolvedEmitter");
            if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
                throw new IllegalArgumentException("distanceSquared must be finite and non-negative");
            }
            this.distanceSquared = distanceSquared;
        }

        public PlaybackCandidate(VirtualAnnouncementEvent event,
                                 VirtualAnnouncementEvent.PlaybackCursor cursor,
                                 double distanceSquared) {
            // Takes the event's primary emitter point as the resolved emitter.
            this(event, cursor, event.emitter(), distanceSquared);
        }

        /**
         * Square root of the stored squared distance.
         */
        public double distance() {
            return Math.sqrt(distanceSquared);
        }
    }

    /**
     * Complete output of one reconciliation tick: the real sources plus the
     * promoted, retained and demoted event ids and the event counts.
     */
    public record Selection(
            List<PlaybackCandidate> realSources,
            Set<String> promotedEventIds,
            Set<String> retainedEventIds,
            Set<String> demotedEventIds,
            int trackedEventCount,
            int eligibleEventCount,
            int virtualOnlyEventCount) {

        public Selection {
            // These copies make the result immutable; List.copyOf and Set.copyOf throw on a null
            // collection or null elements.
            realSources = List.copyOf(realSources);
            promotedEventIds = Set.copyOf(promotedEventIds);
            retainedEventIds = Set.copyOf(retainedEventIds);
            demotedEventIds = Set.copyOf(demotedEventIds);
        }
    }

    /** Result of removing an event, including whether it was materialized. */
    public record Removal(Optional<VirtualAnnouncementEvent> event, boolean wasMaterialized) {

        public Removal {
            // A missing event is an empty Optional, never null.
            event = Objects.requireNonNull(event, "event");
        }
    }
}
