/*
 * Tests VirtualAnnouncementTimeline's choice of real sources, VirtualAnnouncementEvent's playback
 * cursor and PlatformLineEmitter's geometry. The events are built by hand, with audio parts that
 * carry only a duration and a null path, and the listener sits at the origin. Each expected value
 * follows from the inputs by arithmetic, with no audio involved.
 */
package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VirtualTimelineTest {
    private static final VirtualAnnouncementTimeline.ListenerPosition LISTENER = new VirtualAnnouncementTimeline.ListenerPosition(0, 0, 0);

    /**
     * The single part lasts the whole event, and x is its distance from the listener at the
     * origin.
     */
    private static VirtualAnnouncementEvent event(String id, int priority, double x, long start, long end) {
        return VirtualAnnouncementEvent.once(id, 1, 1, "preview", priority, start, end,
                new VirtualAnnouncementEvent.EmitterPosition(x, 0, 0),
                List.of(new VirtualAnnouncementEvent.AudioPart(null, end - start)));
    }

    @Test
    void realSourcesAreRankedByPriorityThenDistanceWithinTheAudibleRadius() {
        final VirtualAnnouncementTimeline timeline = new VirtualAnnouncementTimeline();
        timeline.upsert(event("far-urgent", 0, 50, 0, 10_000));
        timeline.upsert(event("near", 2, 5, 0, 10_000));
        timeline.upsert(event("nearer", 2, 3, 0, 10_000));
        timeline.upsert(event("out-of-range", 0, 500, 0, 10_000));
        timeline.upsert(event("pending", 0, 1, 5_000, 10_000));
        timeline.upsert(event("expired", 0, 1, 0, 500));

        // At 1000 ms, "pending" has not started, "expired" ended at 500 and "out-of-range" at 500
        // blocks is left out, leaving three eligible events. Two come back as real sources:
        // priority 0 outranks distance, so "far-urgent" at 50 leads, and "nearer" at 3 beats
        // "near" at 5.
        final VirtualAnnouncementTimeline.Selection first = timeline.reconcile(1_000, LISTENER, 2, 144);
        assertEquals(List.of("far-urgent", "nearer"), first.realSources().stream().map(candidate -> candidate.event().eventId()).toList());
        assertEquals(Set.of("far-urgent", "nearer"), first.promotedEventIds());
        assertEquals(5, first.trackedEventCount());
        assertEquals(3, first.eligibleEventCount());

        // Priority 1 at distance 1 sits between "far-urgent" (0) and "nearer" (2). It takes the
        // second slot, so "far-urgent" is retained and "nearer" is demoted.
        timeline.upsert(event("nearest", 1, 1, 0, 10_000));
        final VirtualAnnouncementTimeline.Selection second = timeline.reconcile(1_000, LISTENER, 2, 144);
        assertEquals(Set.of("nearest"), second.promotedEventIds());
        assertEquals(Set.of("far-urgent"), second.retainedEventIds());
        assertEquals(Set.of("nearer"), second.demotedEventIds());
        assertTrue(timeline.remove("nearest").wasMaterialized());
        // Its source was stopped on removal: the same id upserted again is a new real source.
        timeline.upsert(event("nearest", 1, 1, 0, 10_000));
        assertEquals(Set.of("nearest"), timeline.reconcile(1_000, LISTENER, 2, 144).promotedEventIds());
        // clear returns the ids that were real sources at that moment.
        assertEquals(Set.of("far-urgent", "nearest"), timeline.clear());
    }

    @Test
    void cursorsWalkThePartsAndWrapInsideTheLoopRegion() {
        // Starts at 1000 and ends at 60000, with 2000 ms and 500 ms parts. The loop region covers
        // offsets 2000–2500, which is exactly the second part.
        final VirtualAnnouncementEvent event = new VirtualAnnouncementEvent("final", 1, 1, "final_approach", 0, 1_000, 60_000,
                new VirtualAnnouncementEvent.EmitterPosition(0, 0, 0),
                List.of(new VirtualAnnouncementEvent.AudioPart(null, 2_000), new VirtualAnnouncementEvent.AudioPart(null, 500)),
                new VirtualAnnouncementEvent.LoopRegion(2_000, 2_500));
        assertTrue(event.cursorAt(999).isEmpty());
        // 2500 is 1500 ms after the start, still inside the first 2000 ms part.
        final VirtualAnnouncementEvent.PlaybackCursor first = event.cursorAt(2_500).orElseThrow();
        assertEquals(0, first.partIndex());
        assertEquals(1_500, first.partOffsetMillis());
        // The offset is 3200. Past the region start that leaves 1200 ms, and 1200 / 500 gives
        // iteration 2 with 200 ms left, which lands 200 ms into part 1.
        final VirtualAnnouncementEvent.PlaybackCursor looped = event.cursorAt(1_000 + 2_000 + 1_200).orElseThrow();
        assertTrue(looped.looping());
        assertEquals(2, looped.loopIteration());
        assertEquals(1, looped.partIndex());
        assertEquals(200, looped.partOffsetMillis());
        // The end is exclusive: 60000 has no cursor, just as 4999 below still has one for an event
        // ending at 5000.
        assertTrue(event.cursorAt(60_000).isEmpty());

        final VirtualAnnouncementEvent once = event("once", 0, 0, 0, 5_000);
        assertTrue(once.cursorAt(4_999).isPresent());
        // A loop region reaching 600 ms lies beyond the 500 ms of audio and is rejected.
        assertThrows(IllegalArgumentException.class, () -> new VirtualAnnouncementEvent("bad", 1, 1, "", 0, 0, 1_000,
                new VirtualAnnouncementEvent.EmitterPosition(0, 0, 0),
                List.of(new VirtualAnnouncementEvent.AudioPart(null, 500)), new VirtualAnnouncementEvent.LoopRegion(0, 600)));
    }

    @Test
    void aPlatformLineEmitsFromItsPointClosestToTheListener() {
        // The arrays hold x, y and z of three points: (0,0,0), (10,0,0) and (10,0,10).
        final PlatformLineEmitter line = PlatformLineEmitter.polyline(new double[] {0, 10, 10}, new double[] {0, 0, 0}, new double[] {0, 0, 10});
        // (4,5,-3) projects onto the first segment at x 4, dropping y and z.
        assertEquals(new VirtualAnnouncementEvent.EmitterPosition(4, 0, 0), line.closestPointTo(4, 5, -3));
        // (20,0,6) projects onto the second segment at z 6; it is 10 away, so the squared distance
        // is 100.
        assertEquals(new VirtualAnnouncementEvent.EmitterPosition(10, 0, 6), line.closestPointTo(20, 0, 6));
        // (-5,0,-5) lies before the first point and clamps to it.
        assertEquals(new VirtualAnnouncementEvent.EmitterPosition(0, 0, 0), line.closestPointTo(-5, 0, -5));
        assertEquals(100.0, line.distanceSquaredTo(20, 0, 6), 1e-9);
        assertEquals(new VirtualAnnouncementEvent.EmitterPosition(1, 2, 3), PlatformLineEmitter.point(1, 2, 3).closestPointTo(9, 9, 9));
        // Coordinate arrays of different lengths are rejected.
        assertThrows(IllegalArgumentException.class, () -> PlatformLineEmitter.polyline(new double[] {0}, new double[] {0, 1}, new double[] {0}));
    }
}
