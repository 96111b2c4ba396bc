/*
 * Checks that JcmPidsIntegration registers the addon and the Japanese departure board preset with
 * JCM's scripting. Scripts may then reach the bridge through GURIGRUI_PIDS_MOD. The test then
 * schedules two trains, records a skipped stop through NorvevioPidsCompanionClient.MONITOR and
 * renders the preset for a board on both platforms. The drawn texts must carry departure times,
 * destinations, a delay and a cancellation line, and a hidden row must drop its train.
 */
package jp.norvevio.pids.companion.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx862.jcm.mod.block.entity.PIDSBlockEntity;
import com.lx862.jcm.mod.data.pids.PIDSManager;
import com.lx862.jcm.mod.data.pids.preset.PIDSPresetBase;
import com.lx862.jcm.mod.scripting.JCMScripting;
import com.lx862.jcm.mod.scripting.pids.Text;
import com.lx862.mtrscripting.core.api.MTRScriptingAPI;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import jp.norvevio.pids.companion.NorvevioPidsCompanionClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.ScriptableObject;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Route;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Station;
import org.mtr.core.data.Trip;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import org.mtr.mapping.holder.BlockPos;
import org.mtr.mapping.holder.World;
import org.mtr.mod.data.ArrivalsCacheClient;

class JcmPidsIntegrationTest {
    private static final String PRESET_ID = "gurigrui_japanese_departure_board";

    @AfterEach
    void disconnect() {
        ArrivalsCacheClient.INSTANCE.connect(null);
    }

    private static String clock(long millis) {
        // Hours without a leading zero, in the local time zone, matching the times the board
        // draws.
        return DateTimeFormatter.ofPattern("H:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    @Test
    void theRegisteredPresetSeesTheBridgeAndDrawsTheBoardWithItsCancellation() {
        JcmPidsIntegration.initialize("gurigrui_pids_companion", "1.0.0");
        assertEquals("1.0.0", MTRScriptingAPI.getAddonVersion("gurigrui_pids_companion"));
        // The preset is looked up only after this tick.
        JcmPidsIntegration.tick();
        final PIDSPresetBase preset = PIDSManager.getPreset(PRESET_ID);
        assertNotNull(preset);
        assertEquals("GURIGRUI Japanese Departure Board", preset.name);
        assertTrue(JCMScripting.getScriptManager().getClassShutter().isAllowed("jp.norvevio.pids.companion.api.NorvevioPidsBridge"));
        // Parsing a one-line script shows the bridge function is visible to JavaScript as a
        // function.
        final var probe = JCMScripting.getScriptManager().parse("probe", List.of("var bridge = typeof GURIGRUI_PIDS_MOD.nearestCancellationForBoardJson;"));
        assertEquals("function", ScriptableObject.getProperty(probe, "bridge"));

        final Station station = new Station(7, "駅前", new Position(0, 60, 0), new Position(60, 72, 20));
        final Platform platform1 = station.addPlatform(701, "1番線", new Position(10, 64, 5), new Position(50, 64, 5));
        final Platform platform2 = station.addPlatform(702, "2番線", new Position(10, 64, 15), new Position(50, 64, 15));
        final Route route = new Route(801, "東西線", "E", 0);
        final Simulator simulator = new Simulator("minecraft/overworld");
        simulator.addStation(station);
        final long now = System.currentTimeMillis();
        // The board shows 東京行, only the part before the |, at this train's departure time (now +
        // 90000), not its arrival.
        simulator.schedule.add(new ArrivalResponse("東京|Tokyo", now + 60_000, now + 90_000, 0, true, 1, false, route, platform1, 8));
        // The 180000 ms delay is drawn as 約3分遅れ.
        simulator.schedule.add(new ArrivalResponse("大阪", now + 120_000, now + 150_000, 180_000, true, 2, false, route, platform2, 6));
        ArrivalsCacheClient.INSTANCE.connect(simulator);

        final PIDSBlockEntity board = new PIDSBlockEntity(new BlockPos(-5, 64, 7), new World(true));
        board.setData(new String[4], new LongAVLTreeSet(new long[] {701, 702}), new boolean[4], false, PRESET_ID);
        // The key encodes the board's block position, -5,64,7.
        NorvevioPidsCompanionClient.MONITOR.registerBoard("pids-pos:-5,64,7", board.getPlatformIds());
        // A skipped stop at platform 702 toward 名古屋 with a departure of now + 240000 is drawn as a
        // cancellation line with that time.
        NorvevioPidsCompanionClient.MONITOR.recordSkippedCandidate(new Siding(1), new Trip(route), new Trip.StopTime(702, "名古屋", 0),
                3, 0L, now + 200_000, now + 240_000);

        final List<String> drawn = preset.render(board, 136, 76).stream().map(Text::text).toList();
        assertTrue(drawn.containsAll(List.of(clock(now + 90_000), "東京行", clock(now + 150_000), "大阪行", "約3分遅れ",
                "運休 " + clock(now + 240_000) + " 名古屋行")), drawn.toString());

        // With only the first flag set, the 東京 train's row disappears while the 大阪 train stays.
        board.setData(new String[4], new LongAVLTreeSet(new long[] {701, 702}), new boolean[] {true, false, false, false}, false, PRESET_ID);
        final List<String> hidden = preset.render(board, 136, 76).stream().map(Text::text).toList();
        assertTrue(hidden.contains("大阪行") && !hidden.contains("東京行"), hidden.toString());
    }
}
