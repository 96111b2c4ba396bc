/*
 * Drives the arrival feed end to end in one process. join() initializes both halves, starts the
 * server and fires the client JOIN event. pump() then ticks the simulator, feeds it to the server
 * half, drains both task queues and ticks the client until a condition holds. The tests add
 * schedule entries through platform() and service() and read the client's snapshot and status: a
 * full schedule, then heartbeats and one-step deltas, resubscription after a missed change or a
 * quiet feed, chunked large messages, and packets that must be ignored or must stop the feed.
 */
package jp.norvevio.pids.companion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Route;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Station;
import org.mtr.core.data.Vehicle;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.core.simulation.Simulator;

class GlobalArrivalFeedTest {
    /**
     * This is the dimension id as the feed spells it, with a slash. Snapshots must report this
     * exact string, and the hand-built packets below send it as well.
     */
    private static final String DIMENSION = "minecraft/overworld";

    private final MinecraftServer server = new MinecraftServer();
    private final Simulator simulator = new Simulator(DIMENSION);
    /**
     * The pipe-separated name must come through unchanged, because the first test expects
     * routeName to be this whole string.
     */
    private final Route route = new Route(201, "東西線||東京方面|||快速", "E", 0xE60012);
    private class_310 client;
    private class_3222 player;
    private Station station;

    /**
     * Initialization and SERVER_STARTED come before configure and JOIN, so the handlers and
     * settings are in place when the client joins. The two middle settings, 1_000 and 10, are the
     * values that subscription() writes into a hand-made SUBSCRIBE.
     */
    @BeforeEach
    void join() {
        GlobalArrivalFeedServer.initialize();
        GlobalArrivalFeedClient.initialize();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        GlobalArrivalFeedClient.configure(true, 1_000, 10, 5_000);
        client = new class_310();
        // The world is set before the player is built, because the player takes client.field_1687.
        client.field_1687 = new class_1937(new class_2960("minecraft", "overworld"));
        player = new class_3222(server, UUID.randomUUID(), "Tester", client.field_1687);
        client.setNetworkHandler(new class_634(player));
        // JOIN fires only after a network handler is set; leave() passes client.method_1562()
        // again to DISCONNECT.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), null, client);
        station = new Station(1, "駅前", new Position(0, 60, 0), new Position(60, 72, 20));
        // There is a single siding, and service() adds every vehicle to it through sidings.get(0).
        simulator.sidings.add(new Siding(301));
    }

    /**
     * The feed classes are used through static methods. Each test therefore disconnects the
     * client, disconnects the player on the server and stops the server, in that order, before the
     * next join.
     */
    @AfterEach
    void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /**
     * With a null stationName the platform joins the shared station. Otherwise it gets its own
     * station, whose id is the platform id. The platform is named after its id: 101 gives "101番線",
     * which the first test checks.
     */
    private Platform platform(long id, String stationName) {
        final Station owner = stationName == null ? station : new Station(id, stationName, new Position(0, 0, 0), new Position(1, 1, 1));
        final Platform platform = owner.addPlatform(id, id + "番線", new Position(10, 64, id), new Position(50, 64, id));
        simulator.addStation(owner);
        return platform;
    }

    /**
     * Each call adds one schedule entry and one vehicle. Departure is arrival plus 30_000 ms, and
     * the trailing 8 is what the snapshot reports as carCount. A docked and an undocked service
     * differ only in the value given to the Vehicle: the arrival time when docked, Long.MAX_VALUE
     * otherwise. The snapshot's docked flag must follow that value.
     */
    private ArrivalResponse service(Platform platform, int departureIndex, long arrival, boolean docked) {
        final ArrivalResponse response = new ArrivalResponse("東京", arrival, arrival + 30_000, 0, true, departureIndex, false, route, platform, 8);
        simulator.schedule.add(response);
        simulator.sidings.get(0).addVehicle(new Vehicle(route.getId(), platform.getId(), departureIndex,
                docked ? arrival : Long.MAX_VALUE, arrival + 30_000));
        return response;
    }

    /** Runs server and client ticks until the condition holds, for at most the given time. */
    private boolean pump(long millis, BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // Each pass is one round trip in this order: simulation, the server reading it, server
            // tasks, client tasks, and the client's own tick. The condition is checked only after
            // the client side has run.
            simulator.tick();
            GlobalArrivalFeedServer.onSimulatorTick(simulator);
            server.runTasks();
            client.runTasks();
            GlobalArrivalFeedClient.tick(client);
            if (condition.getAsBoolean()) return true;
            // The sleep lets wall-clock timers such as heartbeats and timeouts elapse. With () ->
            // false, pump is a plain wait of the whole duration.
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    void aSubscriptionGetsTheFullScheduleThenHeartbeatsAndDeltas() throws InterruptedException {
        final Platform platform = platform(101, null);
        final long now = System.currentTimeMillis();
        // This service arrived 5 s ago and departs in 25 s, so it is the docked entry. The one
        // below is a minute away and undocked.
        service(platform, 1, now - 5_000, true);
        service(platform, 2, now + 60_000, false);

        assertTrue(pump(5_000, () -> GlobalArrivalFeedClient.snapshot().arrivals().size() == 2), "FULL");
        assertEquals(GlobalArrivalFeedClient.Status.ACTIVE, GlobalArrivalFeedClient.status());
        final GlobalArrivalFeedSnapshot full = GlobalArrivalFeedClient.snapshot();
        assertEquals(DIMENSION, full.dimension());
        final GlobalArrivalFeedEntry docked = full.arrivals().get(0);
        assertEquals(1, docked.departureIndex());
        assertTrue(docked.docked());
        assertEquals("駅前", docked.stationName());
        assertEquals("101番線", docked.platformName());
        assertEquals("東西線||東京方面|||快速", docked.routeName());
        assertEquals(8, docked.carCount());
        assertFalse(full.arrivals().get(1).docked());

        // A heartbeat only refreshes receivedAtMillis. The revision stays, and assertSame requires
        // the arrivals list to be the same object, not a rebuilt copy.
        assertTrue(pump(3_000, () -> GlobalArrivalFeedClient.snapshot().receivedAtMillis() != full.receivedAtMillis()), "HEARTBEAT");
        assertEquals(full.revision(), GlobalArrivalFeedClient.snapshot().revision());
        assertSame(full.arrivals(), GlobalArrivalFeedClient.snapshot().arrivals());

        service(platform, 3, now + 120_000, false);
        // Adding one service must produce exactly one delta, raising the revision by one.
        assertTrue(pump(3_000, () -> GlobalArrivalFeedClient.snapshot().arrivals().size() == 3), "DELTA");
        assertEquals(full.revision() + 1, GlobalArrivalFeedClient.snapshot().revision());

        // The client misses one change, so the next DELTA's base revision is one it lacks: it resubscribes.
        client.setNetworkHandler(null);
        // This removes by index: the third entry, departure 3. Once departure 4 is added, the
        // expected list is departures 1, 2 and 4, still three entries with 4 last.
        simulator.schedule.remove(2);
        pump(1_500, () -> false); // a wait: the client misses this change
        client.setNetworkHandler(new class_634(player));
        service(platform, 4, now + 180_000, false);
        assertTrue(pump(5_000, () -> GlobalArrivalFeedClient.snapshot().arrivals().size() == 3
                && GlobalArrivalFeedClient.snapshot().arrivals().get(2).departureIndex() == 4), "resubscribed");
        // Three server changes happened (add 3, remove 3, add 4), so the revision is three above
        // the full one. It counts server changes, including the one the client missed, not
        // messages the client received.
        assertEquals(full.revision() + 3, GlobalArrivalFeedClient.snapshot().revision());
    }

    @Test
    void aServerWithoutTheChannelIsUnsupportedAndAQuietFeedIsSubscribedAgain() throws InterruptedException {
        // The last setting drops to 2_000 so that a quiet feed is detected well within the 6_000
        // ms wait below.
        GlobalArrivalFeedClient.configure(true, 1_000, 10, 2_000);
        service(platform(101, null), 1, System.currentTimeMillis() + 60_000, false);
        // A server without the mod: the subscribe channel cannot be sent on.
        final ServerPlayNetworking.PlayChannelHandler subscribe = ServerPlayNetworking.unregisterGlobalReceiver(GlobalArrivalFeedProtocol.SUBSCRIBE);
        try {
            assertTrue(pump(1_000, () -> GlobalArrivalFeedClient.status() == GlobalArrivalFeedClient.Status.UNSUPPORTED));
        } finally {
            ServerPlayNetworking.registerGlobalReceiver(GlobalArrivalFeedProtocol.SUBSCRIBE, subscribe);
        }
        // UNSUPPORTED is not final: once the channel exists again, the client reaches ACTIVE on
        // its own.
        assertTrue(pump(5_000, () -> GlobalArrivalFeedClient.status() == GlobalArrivalFeedClient.Status.ACTIVE));

        // The server stops sending without the client knowing: past the timeout it goes STALE and subscribes again.
        ClientPlayNetworking.send(GlobalArrivalFeedProtocol.UNSUBSCRIBE, subscription(3, false));
        pump(500, () -> false); // a wait: the last message in flight arrives
        final long quietSince = GlobalArrivalFeedClient.snapshot().receivedAtMillis();
        assertTrue(pump(6_000, () -> GlobalArrivalFeedClient.snapshot().receivedAtMillis() != quietSince), "subscribed again");
    }

    @Test
    void aMessageLargerThanOnePacketArrivesInChunks() throws InterruptedException {
        final long now = System.currentTimeMillis();
        // There are 60 platforms, each on its own station, with 10 departures each: 600 entries
        // whose station names are each over 400 characters.
        final String longName = "x".repeat(400);
        for (int platformIndex = 0; platformIndex < 60; platformIndex++) {
            final Platform platform = platform(1_000 + platformIndex, longName + platformIndex);
            for (int departure = 0; departure < 10; departure++) service(platform, departure, now + 60_000 + departure * 1_000L, false);
        }
        // All 600 entries must arrive, and every station name must keep its long prefix. A chunk
        // that was dropped or cut short would fail one of the two checks.
        assertTrue(pump(5_000, () -> GlobalArrivalFeedClient.snapshot().arrivals().size() == 600));
        assertTrue(GlobalArrivalFeedClient.snapshot().arrivals().stream().allMatch(entry -> entry.stationName().startsWith(longName)));
    }

    /**
     * This builds a SUBSCRIBE or UNSUBSCRIBE body by hand: the protocol version, then the
     * dimension with 128 passed alongside it. A subscription adds the 1_000 and 10 that join()
     * configures.
     */
    private static class_2540 subscription(int version, boolean subscribe) {
        final class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(version);
        buffer.method_10788(DIMENSION, 128);
        if (subscribe) {
            buffer.method_10804(1_000);
            buffer.method_10804(10);
        }
        return buffer;
    }

    @Test
    void wrongVersionsAndMalformedChunksAreIgnoredAndUnsubscribeOrDisconnectStopTheFeed() throws InterruptedException {
        service(platform(101, null), 1, System.currentTimeMillis() + 60_000, false);
        assertTrue(pump(5_000, () -> GlobalArrivalFeedClient.status() == GlobalArrivalFeedClient.Status.ACTIVE));
        final GlobalArrivalFeedSnapshot active = GlobalArrivalFeedClient.snapshot();

        // Each row is a version, a chunk index and a chunk count. Version 2 is not accepted, "0 of
        // 0" has no chunks, and "5 of 2" has an index past the count.
        for (int[] header : new int[][] {{2, 0, 1}, {3, 0, 0}, {3, 5, 2}}) {
            final class_2540 data = PacketByteBufs.create();
            data.method_10804(header[0]);
            // The packet carries the active session id and the next revision, so only the version
            // or chunk fields make it invalid.
            data.method_10797(active.sessionId());
            data.method_10788(DIMENSION, 128);
            data.method_52997(0);
            data.method_52974(active.revision() + 1);
            data.method_52974(0);
            data.method_52974(1);
            data.method_52974(99);
            data.method_10804(header[1]);
            data.method_10804(header[2]);
            data.method_10804(0);
            ServerPlayNetworking.send(player, GlobalArrivalFeedProtocol.DATA, data);
            // The client's tasks are run directly, without a pump, so no server tick adds a
            // genuine message before the check.
            client.runTasks();
            // The snapshot must remain the very same object, which shows the packet changed
            // nothing.
            assertSame(active, GlobalArrivalFeedClient.snapshot(), "version " + header[0] + ", chunk " + header[1] + "/" + header[2]);
        }

        // A one-element array lets the lambda see the new baseline that is set after messages
        // resume.
        final long[] lastReceived = {GlobalArrivalFeedClient.snapshot().receivedAtMillis()};
        final BooleanSupplier received = () -> GlobalArrivalFeedClient.snapshot().receivedAtMillis() != lastReceived[0];
        ClientPlayNetworking.send(GlobalArrivalFeedProtocol.UNSUBSCRIBE, subscription(3, false));
        // The wait is 1_500 ms, longer than the gap the first test saw between heartbeats. A
        // heartbeat here would mean the unsubscribe was ignored.
        assertFalse(pump(1_500, received), "no messages after unsubscribe");
        ClientPlayNetworking.send(GlobalArrivalFeedProtocol.SUBSCRIBE, subscription(2, true));
        // Version 2 is rejected here, so only a version 3 subscription restarts the feed.
        assertFalse(pump(1_500, received), "a subscription of another version is ignored");
        ClientPlayNetworking.send(GlobalArrivalFeedProtocol.SUBSCRIBE, subscription(3, true));
        assertTrue(pump(3_000, received), "messages resume");
        lastReceived[0] = GlobalArrivalFeedClient.snapshot().receivedAtMillis();
        // Only the server-side disconnect fires, so the server alone must stop sending to this
        // player.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        assertFalse(pump(1_500, received), "no messages after disconnect");
    }
}
