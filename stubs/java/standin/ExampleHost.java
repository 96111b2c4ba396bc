package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lx862.jcm.mod.block.entity.PIDSBlockEntity;
import com.lx862.jcm.mod.data.pids.PIDSManager;
import com.lx862.jcm.mod.data.pids.preset.PIDSPresetBase;
import com.lx862.jcm.mod.scripting.pids.Text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.norvevio.pids.companion.NorvevioPidsCompanionClient;
import jp.norvevio.pids.companion.announcer.StationAnnouncerConfig;
import jp.norvevio.pids.companion.api.NorvevioPidsBridge;
import jp.norvevio.pids.companion.network.GlobalArrivalFeedClient;
import jp.norvevio.pids.companion.network.GlobalArrivalFeedServer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;
import org.mtr.core.data.Data;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Route;
import org.mtr.core.data.RoutePlatformData;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Station;
import org.mtr.core.data.Trip;
import org.mtr.core.operation.ArrivalResponse;
import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import org.mtr.mapping.holder.BlockPos;
import org.mtr.mapping.holder.World;
import org.mtr.mod.client.MinecraftClientData;
import org.mtr.mod.data.ArrivalsCacheClient;
import org.mtr.mod.data.VehicleExtension;

/**
 * Example host playing the game's part around the mod, and no more: it loads the mod's entry points
 * from fabric.mod.json, runs an integrated server with a small MTR network and one client standing on
 * platform 1 in one process, fires the lifecycle, connection and tick events, and prints what the mod
 * produces. Usage: {@code ExampleHost [seconds]}; the game directory is {@code run/}.
 */
public final class ExampleHost {
	private static final class_2960 OVERWORLD = new class_2960("minecraft", "overworld");
	private static final String PRESET_ID = "gurigrui_japanese_departure_board";
	private static final BlockPos BOARD_POSITION = new BlockPos(30, 66, 10);
	private static final String BOARD_KEY = "pids-pos:30,66,10";

	private final long startMillis = System.currentTimeMillis();
	private final Map<String, String> printed = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		final int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 90;
		try (VoicevoxEngineStandIn engine = VoicevoxEngineStandIn.start(0)) {
			final Path configDirectory = FabricLoader.getInstance().getConfigDir().resolve("gurigrui_pids_companion");
			pointAnnouncerAt(configDirectory.resolve("station_announcer.json"), engine.endpoint());
			new ExampleHost().run(seconds);
			try (Stream<Path> parts = Files.list(configDirectory.resolve("voice_cache"))) {
				final List<Path> wavs = parts.filter(path -> path.toString().endsWith(".wav")).toList();
				System.out.printf("Voice parts in %s: %d WAV files (%d syntheses by the engine stand-in)%n",
						configDirectory.resolve("voice_cache"), wavs.size(), engine.syntheses().size());
			}
		}
		final String recording = System.getProperty("standin.recording", "");
		System.out.println(recording.isBlank() ? "No recording (no PulseAudio null sink in this run)" : "Recording of the announcements: " + recording);
		System.exit(0);
	}

	/** The announcer's voicevox.endpoints setting points at the engine stand-in. */
	private static void pointAnnouncerAt(Path configPath, String endpoint) throws IOException {
		StationAnnouncerConfig.loadOrCreate(configPath);
		final JsonObject config = JsonParser.parseString(Files.readString(configPath, StandardCharsets.UTF_8)).getAsJsonObject();
		final JsonArray endpoints = new JsonArray();
		endpoints.add(endpoint);
		config.getAsJsonObject("voicevox").add("endpoints", endpoints);
		Files.writeString(configPath, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(config), StandardCharsets.UTF_8);
	}

	private void run(int seconds) throws InterruptedException {
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);

		// One station with platforms 1番線 and 2番線, two routes to the stations 東京 and 大阪.
		final Station station = new Station(1, "駅前|Ekimae", new Position(0, 60, 0), new Position(60, 72, 20));
		final Platform platform1 = station.addPlatform(101, "1番線", new Position(10, 64, 5), new Position(50, 64, 5));
		final Platform platform2 = station.addPlatform(102, "2番線", new Position(10, 64, 15), new Position(50, 64, 15));
		final Station tokyo = new Station(2, "東京|Tokyo", new Position(2000, 60, 0), new Position(2060, 72, 20));
		final Station osaka = new Station(3, "大阪|Osaka", new Position(-2060, 60, 0), new Position(-2000, 72, 20));
		final Platform tokyoPlatform = tokyo.addPlatform(103, "1", new Position(2010, 64, 5), new Position(2050, 64, 5));
		final Platform osakaPlatform = osaka.addPlatform(104, "1", new Position(-2050, 64, 5), new Position(-2010, 64, 5));
		final Route tozai = new Route(201, "東西線|Tozai Line||東京方面|||快速", "E", 0xE60012);
		tozai.getRoutePlatforms().add(new RoutePlatformData(platform1, ""));
		tozai.getRoutePlatforms().add(new RoutePlatformData(tokyoPlatform, ""));
		final Route nanboku = new Route(202, "南北線|Nanboku Line||大阪方面|||各駅停車", "N", 0x0068B7);
		nanboku.getRoutePlatforms().add(new RoutePlatformData(platform2, ""));
		nanboku.getRoutePlatforms().add(new RoutePlatformData(osakaPlatform, ""));

		final Simulator simulator = new Simulator("minecraft/overworld");
		final MinecraftClientData clientData = MinecraftClientData.reset();
		// Both sides get the very same station and route objects, so a change made on one side
		// shows on the other at once; in the game the client holds its own copies received from
		// the server.
		for (Data data : List.of(simulator, clientData)) {
			Stream.of(station, tokyo, osaka).forEach(data::addStation);
			Stream.of(tozai, nanboku).forEach(data::addRoute);
		}

		// A train in the final approach that docks 45 s from now and leaves 30 s later, one in the preview window, one 90 s late.
		final Siding siding = new Siding(301);
		simulator.sidings.add(siding);
		addService(simulator, clientData, siding, new ArrivalResponse("東京|Tokyo", at(45), at(75), 0, true, 1, false, tozai, platform1, 8));
		addService(simulator, clientData, siding, new ArrivalResponse("大阪|Osaka", at(150), at(180), 0, true, 2, false, nanboku, platform2, 6));
		addService(simulator, clientData, siding, new ArrivalResponse("東京|Tokyo", at(200), at(230), 90_000, true, 3, false, tozai, platform1, 8));

		final MinecraftServer server = new MinecraftServer();
		final class_310 client = new class_310();
		final class_1937 world = new class_1937(OVERWORLD);
		final class_3222 serverPlayer = new class_3222(server, UUID.randomUUID(), "Player", world);
		final class_243 playerPosition = new class_243(30.5, 65, 4.5);

		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
		client.field_1687 = world;
		client.field_1724 = new class_746(playerPosition);
		// Facing north (-z), so the listener's right ear points east (+x).
		client.field_1773.method_19418().set(new class_243(30.5, 66.6, 4.5), new Vector3f(1, 0, 0));
		client.setNetworkHandler(new class_634(serverPlayer));
		ArrivalsCacheClient.INSTANCE.connect(simulator);
		// The packet sender is null here, unlike Fabric, which passes one to JOIN listeners.
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), null, client);

		final PIDSBlockEntity board = new PIDSBlockEntity(BOARD_POSITION, new World(true));
		long nextTickNanos = System.nanoTime();
		// Server and client work run in turn on this one thread each tick, while Minecraft runs
		// the integrated server on a thread of its own. A listener here never sees the two sides
		// running at the same moment.
		for (long tick = 0; tick < seconds * 20L; tick++) {
			simulator.tick();
			// The woven SimulatorGlobalArrivalFeedMixin calls this at the end of Simulator.tick.
			GlobalArrivalFeedServer.onSimulatorTick(simulator);
			server.runTasks();
			client.runTasks();
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
			if (tick == 0) {
				// The board's chunk loads after the join.
				board.setData(new String[4], new LongAVLTreeSet(new long[] {101, 102}), new boolean[4], false, PRESET_ID);
				// The woven PIDSBlockEntityMixin registers the board after setData.
				client.execute(() -> NorvevioPidsCompanionClient.MONITOR.registerBoard(BOARD_KEY, board.getPlatformIds()));
				// The woven SidingCancellationMixin records a departure that MTR skipped.
				NorvevioPidsCompanionClient.MONITOR.recordSkippedCandidate(siding, new Trip(nanboku),
						new Trip.StopTime(102, "大阪|Osaka", 0), 4, 0L, at(240), at(270));
			}
			report(client, board, tick);
			nextTickNanos += 50_000_000L;
			final long sleepNanos = nextTickNanos - System.nanoTime();
			if (sleepNanos > 0) Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
		}

		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(serverPlayer.field_13987, server);
		client.setNetworkHandler(null);
		ArrivalsCacheClient.INSTANCE.connect(null);
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
	}

	private long at(int secondsFromStart) {
		return startMillis + secondsFromStart * 1000L;
	}

	private static void addService(Simulator simulator, MinecraftClientData clientData, Siding siding, ArrivalResponse arrival) {
		simulator.schedule.add(arrival);
		// The client's vehicles are the server's, as MTR keeps them in step.
		final VehicleExtension vehicle = new VehicleExtension(arrival.getRouteId(), arrival.getPlatformId(),
				arrival.getDepartureIndex(), arrival.getArrival(), arrival.getDeparture());
		siding.addVehicle(vehicle);
		clientData.vehicles.add(vehicle);
	}

	private void report(class_310 client, PIDSBlockEntity board, long tick) {
		print("feed", "Global arrival feed: " + GlobalArrivalFeedClient.status() + ", "
				+ GlobalArrivalFeedClient.snapshot().arrivals().size() + " arrivals");
		final class_2561 overlay = client.field_1705.overlayMessage();
		// The progress dots animate and the count runs fast: a look twice a second is enough.
		if (overlay != null && tick % 10 == 0) print("hud", "HUD: " + overlay.getString().replaceAll("\\.+", "…"));
		final PIDSPresetBase preset = PIDSManager.getPreset(PRESET_ID);
		if (preset != null) {
			final Map<Double, String> rows = new TreeMap<>();
			for (Text text : preset.render(board, 136, 76)) {
				rows.merge(text.y(), text.text(), (left, right) -> left + "  " + right);
			}
			print("board", "Board " + BOARD_KEY + " (" + preset.name + "):\n    "
					+ rows.values().stream().collect(Collectors.joining("\n    ")));
		}
		print("cancellations", "Cancellations for " + BOARD_KEY + ": " + NorvevioPidsBridge.cancellationsForBoardJson(BOARD_KEY));
		if (!printed.containsKey("metrics")) {
			final String metrics = NorvevioPidsBridge.textMetricsJson("まもなく 1番線", "minecraft:default");
			if (metrics != null) print("metrics", "Text metrics of \"まもなく 1番線\": " + metrics
					+ " (width " + NorvevioPidsBridge.textWidth("まもなく 1番線", "minecraft:default") + ")");
		}
	}

	private void print(String key, String line) {
		if (!Objects.equals(printed.put(key, line), line)) {
			System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - startMillis) / 1000.0, line);
		}
	}
}
