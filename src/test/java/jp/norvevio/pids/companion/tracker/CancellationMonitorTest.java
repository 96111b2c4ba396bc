package jp.norvevio.pids.companion.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.mtr.core.data.Route;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Trip;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongImmutableList;

class CancellationMonitorTest {
    private static final String BOARD = "pids-pos:1,64,2";

    private final CancellationMonitor monitor = new CancellationMonitor();
    private final Siding siding = new Siding(301);
    private final Trip trip = new Trip(new Route(202, "南北線", "N", 0));
    private final long now = System.currentTimeMillis();

    private void skip(long platformId, String destination, int departureIndex, long departure) {
        monitor.recordSkippedCandidate(siding, trip, new Trip.StopTime(platformId, destination, 0), departureIndex, 0L, departure - 30_000, departure);
    }

    @Test
    void aSkippedDepartureOnABoardsPlatformIsPublishedUntilTheServiceRuns() {
        monitor.registerBoard(BOARD, new LongImmutableList(new long[] {102}));
        skip(102, "大阪", 4, now + 90_000);
        skip(103, "東京", 5, now + 60_000);

        final JsonObject notice = JsonParser.parseString(monitor.nearestCancellationForBoardJson(BOARD)).getAsJsonObject();
        assertEquals("102", notice.get("platformId").getAsString());
        assertEquals("大阪", notice.get("destination").getAsString());
        assertEquals(now + 90_000, notice.get("scheduledDeparture").getAsLong());
        assertEquals(1, JsonParser.parseString(monitor.cancellationsForBoardJson(BOARD)).getAsJsonArray().size());
        assertEquals(monitor.nearestCancellationForBoardJson(BOARD), monitor.nearestCancellationJson("102"));

        final long revision = monitor.revision();
        monitor.recordNormalService(siding, trip, new Trip.StopTime(102, "大阪", 0), 4, 0L, now + 60_000, now + 90_000, null);
        assertEquals("", monitor.nearestCancellationForBoardJson(BOARD));
        assertTrue(monitor.revision() > revision);

        // Another departure index, but the same service as shown on the board: it runs, so it is withdrawn too.
        skip(102, "大阪", 6, now + 300_000);
        assertEquals("大阪", JsonParser.parseString(monitor.nearestCancellationForBoardJson(BOARD)).getAsJsonObject().get("destination").getAsString());
        monitor.recordNormalService(siding, trip, new Trip.StopTime(102, "大阪", 0), 7, 0L, now + 270_000, now + 300_000, null);
        assertEquals("[]", monitor.cancellationsForBoardJson(BOARD));
    }

    @Test
    void pastAndFarFutureDeparturesAreNotPublished() {
        monitor.registerBoard(BOARD, new LongImmutableList(new long[] {102}));
        skip(102, "大阪", 1, now - 1_000);
        skip(102, "大阪", 2, now + 31 * 60_000L);
        assertEquals("[]", monitor.cancellationsForBoardJson(BOARD));
        assertEquals("", monitor.nearestCancellationJson("102"));
    }

    @Test
    void boardsRegisterByIdsOrCsvAndUnregister() {
        monitor.registerBoardCsv(BOARD, "103, not-a-number ,104");
        monitor.registerBoardCsv(BOARD, "105");
        skip(104, "東京", 1, now + 60_000);
        skip(105, "横浜", 2, now + 60_000);
        assertEquals("横浜", JsonParser.parseString(monitor.nearestCancellationForBoardJson(BOARD)).getAsJsonObject().get("destination").getAsString(), "the edited list replaces the first");
        final long revision = monitor.revision();
        monitor.registerBoardCsv(BOARD, "105");
        assertEquals(revision, monitor.revision());
        monitor.registerBoard(BOARD, new LongImmutableList(new long[] {104}));
        assertEquals("東京", JsonParser.parseString(monitor.nearestCancellationForBoardJson(BOARD)).getAsJsonObject().get("destination").getAsString());
        monitor.unregisterBoard(BOARD);
        assertEquals("", monitor.nearestCancellationForBoardJson(BOARD));
        assertEquals("[]", monitor.cancellationsForBoardJson("pids-pos:unknown"));
    }

    @Test
    void theJsonEscapesItsStrings() {
        final String destination = "大阪 \"快速\" \\ 行\n\t\u0001";
        monitor.registerBoardCsv(BOARD, "102");
        skip(102, destination, 1, now + 60_000);
        final JsonObject notice = JsonParser.parseString(monitor.nearestCancellationForBoardJson(BOARD)).getAsJsonObject();
        assertEquals(destination, notice.get("destination").getAsString());
        assertTrue(notice.get("key").getAsString().startsWith("301:202:102:1:0:0"));
    }
}
