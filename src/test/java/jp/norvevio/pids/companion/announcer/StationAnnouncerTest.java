/*
 * Drives StationAnnouncer end to end against a local VOICEVOX engine from VoicevoxEngineStandIn.
 * Each test builds a station with two platforms, served by two routes that run to distant
 * terminals. It writes a JSON config into a temporary game directory and then calls tick
 * repeatedly. Arrivals go into the Simulator schedule, which ArrivalsCacheClient serves once
 * connected. The tests check which "style:text" syntheses the engine received and which events
 * reached the announcer's private virtual timeline. Teardown closes the announcer, waits for its
 * workers, stops the engine and disconnects the cache, so the next test starts with no arrivals.
 */
package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Route;
import org.mtr.core.data.RoutePlatformData;
import org.mtr.core.data.Station;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.core.simulation.Simulator;
import org.mtr.mod.client.MinecraftClientData;
import org.mtr.mod.data.ArrivalsCacheClient;

import standin.VoicevoxEngineStandIn;

class StationAnnouncerTest {
    @TempDir
    Path gameDirectory;

    private final Simulator simulator = new Simulator("minecraft/overworld");
    /**
     * The expected syntheses include this name's 東京方面 and 快速 segments, so the name string shapes
     * what is spoken for route 201.
     */
    private final Route tozai = new Route(201, "東西線||東京方面|||快速", "E", 0);
    private final Route nanboku = new Route(202, "南北線||大阪方面|||各駅停車", "N", 0);
    /**
     * JUnit creates a new instance for each test, so every test gets its own engine, announcer,
     * platforms and client.
     */
    private VoicevoxEngineStandIn engine;
    private StationAnnouncer announcer;
    private Platform platform1;
    private Platform platform2;
    private class_310 client;

    @BeforeEach
    void world() throws IOException {
        // Asks for port 0, and the tests read the resulting address back through endpoint() when
        // writing the config.
        engine = VoicevoxEngineStandIn.start(0);
        // Bounds span x 0–60 and z 0–20; the two platforms lie along x 10–50 at z 5 and z 15.
        final Station station = new Station(1, "駅前", new Position(0, 60, 0), new Position(60, 72, 20));
        platform1 = station.addPlatform(101, "1番線", new Position(10, 64, 5), new Position(50, 64, 5));
        platform2 = station.addPlatform(102, "2番線", new Position(10, 64, 15), new Position(50, 64, 15));
        // Both terminals sit about 3000 blocks away in opposite directions, so only this station's
        // platforms are near the listener.
        final Station tokyo = new Station(2, "東京", new Position(3000, 60, 0), new Position(3060, 72, 20));
        final Station osaka = new Station(3, "大阪", new Position(-3060, 60, 0), new Position(-3000, 72, 20));
        // Platform order makes route 201 run from 駅前 toward 東京, and route 202 toward 大阪.
        tozai.getRoutePlatforms().add(new RoutePlatformData(platform1, ""));
        tozai.getRoutePlatforms().add(new RoutePlatformData(tokyo.addPlatform(103, "1", new Position(3010, 64, 5), new Position(3050, 64, 5)), ""));
        nanboku.getRoutePlatforms().add(new RoutePlatformData(platform2, ""));
        nanboku.getRoutePlatforms().add(new RoutePlatformData(osaka.addPlatform(104, "1", new Position(-3050, 64, 5), new Position(-3010, 64, 5)), ""));
        // Stations go into both the simulator and the freshly reset client data; routes only into
        // the client data.
        final MinecraftClientData clientData = MinecraftClientData.reset();
        for (Station each : List.of(station, tokyo, osaka)) {
            simulator.addStation(each);
            clientData.addStation(each);
        }
        clientData.addRoute(tozai);
        clientData.addRoute(nanboku);
        // After this, entries added to simulator.schedule are what the announcer sees as arrivals;
        // teardown connects null again.
        ArrivalsCacheClient.INSTANCE.connect(simulator);
        client = new class_310();
        client.field_1687 = new class_1937(new class_2960("minecraft", "overworld"));
        // x 30.5 is midway along both platforms and z 10.5 lies between them, inside the station
        // bounds.
        client.field_1724 = new class_746(new class_243(30.5, 65, 10.5));
    }

    @AfterEach
    void close() throws Exception {
        // Stays null when a test fails before constructing the announcer, so there is nothing to
        // close.
        if (announcer != null) {
            announcer.close();
            // close() interrupts its preparation workers; one may still be moving a voice part into the cache.
            ((ExecutorService) announcerField("preparationExecutor")).awaitTermination(10, TimeUnit.SECONDS);
        }
        engine.close();
        ArrivalsCacheClient.INSTANCE.connect(null);
    }

    /** A config with the VOICEVOX endpoint, only the nearby-arrival source and delay announcements every 3 s. */
    private void configure(String endpoint, boolean preGenerate) throws IOException {
        final Path config = gameDirectory.resolve("config/gurigrui_pids_companion/station_announcer.json");
        Files.createDirectories(config.getParent());
        // The endpoints list holds one address. The mixer and global timeline are off, and a later
        // rewrite of the same file is picked up by a running announcer in the reload test.
        Files.writeString(config, "{\"voicevox\":{\"endpoints\":[\"" + endpoint + "\"]},\"audioMixer\":{\"enabled\":false},"
                + "\"globalTimeline\":{\"enabled\":false},\"voiceParts\":{\"preGenerateOnWorldLoad\":" + preGenerate + "},"
                + "\"timings\":{\"delayRepeatMillis\":3000}}");
    }

    /** A private part of the announcer: its virtual timeline, which it hands announcements on to, or its workers. */
    private Object announcerField(String name) throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if the private field is renamed, which
        // fails the calling test.
        final Field field = StationAnnouncer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(announcer);
    }

    private static Map<String, VirtualAnnouncementEvent> byType(VirtualAnnouncementTimeline timeline) {
        // The merge function keeps the first event of each type; without it, two events of one
        // type would make toMap throw IllegalStateException.
        return timeline.snapshot().stream().collect(Collectors.toMap(VirtualAnnouncementEvent::announcementType, Function.identity(), (first, second) -> first));
    }

    /** The announcer of a game in the test's directory. */
    private StationAnnouncer announcer() {
        final String previous = System.getProperty("standin.gameDir");
        // The property is set only while the constructor runs and is restored in finally, so later
        // code does not see this test's directory.
        System.setProperty("standin.gameDir", gameDirectory.toString());
        try {
            return new StationAnnouncer();
        } finally {
            System.setProperty("standin.gameDir", previous);
        }
    }

    /**
     * Polls by ticking every 25 ms and checking after each tick. It returns false only when the
     * whole window passes, which lets assertFalse prove that nothing happened during it.
     */
    private boolean tickUntil(long millis, BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            announcer.tick(client);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    private void arrival(String destination, long arrival, boolean terminating, Route route, Platform platform, int cars) {
        // Departure is 30 s after arrival and the delay argument is 0. Using the schedule size as
        // the next argument gives each added entry a different value.
        simulator.schedule.add(new ArrivalResponse(destination, arrival, arrival + 30_000, 0, true, simulator.schedule.size(), terminating, route, platform, cars));
    }

    @Test
    void previewFinalApproachAndDeadheadAnnouncementsAreVoiced() throws Exception {
        final long now = System.currentTimeMillis();
        // Three trains: route 201 to 東京 in 150 s on platform 1, route 202 to 大阪 in 60 s on
        // platform 2, and a terminating route 201 train with no destination in 70 s, which is
        // voiced as 回送.
        arrival("東京", now + 150_000, false, tozai, platform1, 8);
        arrival("大阪", now + 60_000, false, nanboku, platform2, 6);
        arrival("", now + 70_000, true, tozai, platform1, 8);
        configure(engine.endpoint(), false);
        announcer = announcer();
        // 90 s is the 大阪 train's departure: its 60 s arrival plus the 30 s that arrival() adds.
        final String departure = JapaneseSpeechFormatter.time(now + 90_000, ZoneId.systemDefault()) + "発";
        // Odd platforms speak with style 30 by id, even ones with style 11 through the fallback name 玄野武宏.
        final List<String> expected = List.of(
                "30:まもなく", "30:一番のりばに", "30:東京方面", "30:快速", "30:東京行きが", "30:八両編成でまいります",
                "11:二番のりばに", "11:" + departure, "11:大阪方面", "11:各駅停車", "11:大阪行きの", "11:到着です",
                "11:危険ですから", "11:黄色い線の内側で", "11:お待ちください",
                "30:回送列車の", "30:回送列車が", "30:まいります");
        // containsAll checks the phrases without their order; on failure the message lists every
        // synthesis received.
        assertTrue(tickUntil(30_000, () -> engine.syntheses().containsAll(expected)), () -> engine.syntheses().toString());
        // Each synthesized part is expected as at least one .wav in the cache; try-with-resources
        // closes the directory stream.
        try (var files = Files.list(gameDirectory.resolve("config/gurigrui_pids_companion/voice_cache"))) {
            assertTrue(files.filter(file -> file.toString().endsWith(".wav")).count() >= expected.size());
        }
    }

    @Test
    void delayAnnouncementsComeWithTheChimeAndDepartureOnesWithTheRoutesMelodyEndingBeforeDeparture() throws Exception {
        final Path sounds = gameDirectory.resolve("config/gurigrui_pids_companion/sounds");
        // Default chime: 4000 frames at 8000 Hz, so 0.5 s at 880 Hz.
        final Path chime = TestAudio.wav(Files.createDirectories(sounds.resolve("default")).resolve("chime.wav"), 1, 16, 1, 8_000, TestAudio.sine(4_000, 8_000, 880));
        TestAudio.wav(sounds.resolve("default/departure.wav"), 1, 16, 1, 8_000, TestAudio.sine(8_000, 8_000, 440));
        // A departure.wav under the folder named after route 201's id; the test expects it in
        // place of the default departure sound.
        final Path melody = TestAudio.wav(Files.createDirectories(sounds.resolve("201")).resolve("departure.wav"), 1, 16, 1, 8_000, TestAudio.sine(8_000, 8_000, 660));
        final long now = System.currentTimeMillis();
        // Three minutes late and 200 s out, inside the delay window; platform 1's train leaves 35 s from now.
        simulator.schedule.add(new ArrivalResponse("大阪", now + 200_000, now + 230_000, 180_000, true, 0, false, nanboku, platform2, 6));
        arrival("東京", now + 5_000, false, tozai, platform1, 8);
        configure(engine.endpoint(), false);
        announcer = announcer();
        final VirtualAnnouncementTimeline timeline = (VirtualAnnouncementTimeline) announcerField("virtualTimeline");
        // Waits until the timeline holds both a delay and a departure event, keyed by type through
        // byType.
        assertTrue(tickUntil(30_000, () -> byType(timeline).keySet().containsAll(List.of("delay", "departure"))), () -> engine.syntheses().toString());
        final Map<String, VirtualAnnouncementEvent> events = byType(timeline);
        assertEquals(chime, events.get("delay").parts().get(0).path());
        // The 180000 ms delay is voiced as 約三分, in style 11 because the train is on platform 2.
        assertTrue(engine.syntheses().contains("11:約三分遅れて運転しております"), () -> engine.syntheses().toString());
        assertEquals(melody, events.get("departure").parts().get(0).path());
        // The departure is now + 35000; the announcement is expected to end 5500 ms before it.
        assertEquals(now + 35_000 - 5_500, events.get("departure").expectedEndMillis());
        assertTrue(engine.syntheses().containsAll(List.of("30:一番のりばから", "30:発車します")), () -> engine.syntheses().toString());
    }

    @Test
    void anAnnouncementThatFallsDueWhileTheGameIsPausedWaitsUntilPlayResumes() throws Exception {
        // The preview is prepared from 180 s before arrival: 2 s from now.
        arrival("東京", System.currentTimeMillis() + 182_000, false, tozai, platform1, 8);
        configure(engine.endpoint(), false);
        announcer = announcer();
        final VirtualAnnouncementTimeline timeline = (VirtualAnnouncementTimeline) announcerField("virtualTimeline");
        // While paused, the preview falls due at the 2 s mark of the 4 s window below, yet neither
        // the engine nor the timeline may see anything.
        client.setPaused(true);
        assertFalse(tickUntil(4_000, () -> !engine.syntheses().isEmpty() || timeline.size() > 0), () -> engine.syntheses().toString());
        client.setPaused(false);
        // After resuming, the same preview must show up on the timeline within 15 s.
        assertTrue(tickUntil(15_000, () -> byType(timeline).containsKey("preview")), () -> engine.syntheses().toString());
    }

    @Test
    void theAnnouncerReloadsItsConfigWhenItChanges() throws Exception {
        arrival("東京", System.currentTimeMillis() + 150_000, false, tozai, platform1, 8);
        final int closedPort;
        // Binding then closing frees a port that normally has nothing listening, so the first
        // config points at an engine that does not answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        configure("http://127.0.0.1:" + closedPort, false);
        announcer = announcer();
        // Nothing reaches the engine while the config names the closed port.
        assertFalse(tickUntil(2_000, () -> !engine.syntheses().isEmpty()));
        // The same announcer, not a new one, must notice the rewritten file and voice the pending
        // preview.
        configure(engine.endpoint(), false);
        assertTrue(tickUntil(15_000, () -> engine.syntheses().contains("30:まもなく")));
    }

    @Test
    void theNetworksStaticVocabularyIsPreparedForBothVoicesWithProgressOnTheHud() throws Exception {
        // preGenerate is on and no arrival is scheduled, so every phrase checked below comes from
        // preparation at world load.
        configure(engine.endpoint(), true);
        announcer = announcer();
        final Set<String> messages = new LinkedHashSet<>();
        final String done = "駅放送音声 準備確認が終わりました";
        assertTrue(tickUntil(60_000, () -> {
            // The LinkedHashSet records each distinct overlay text once, in the order it first
            // appeared, while the progress messages change.
            if (client.field_1705.overlayMessage() != null) messages.add(client.field_1705.overlayMessage().getString());
            return messages.contains(done);
        }), messages::toString);
        final List<String> progress = new ArrayList<>(messages);
        // At least one message must read 駅放送音声を作成中 followed by four dots, optional spaces and a
        // done/total count.
        assertTrue(progress.stream().anyMatch(message -> message.matches("駅放送音声を作成中\\.{4} *\\d+/\\d+")), progress::toString);
        // Each phrase must exist in both styles, 30 and 11, including a twenty-car phrase that no
        // train here produces.
        for (String text : List.of("まもなく", "東京方面", "各駅停車", "大阪行きが", "回送列車の", "二十両編成でまいります")) {
            assertTrue(engine.syntheses().containsAll(List.of("30:" + text, "11:" + text)), text);
        }
        assertTrue(engine.syntheses().containsAll(List.of("30:一番のりばに", "11:二番のりばから")));
    }
}
