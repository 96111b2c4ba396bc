/*
 * Client-side entry point that connects the companion's subsystems to the client lifecycle.
 * Initialization starts the arrival feed client. It starts the PIDS scripting integration only
 * when the jsblock mod is loaded. Cached text metrics are invalidated on each client resource
 * reload, at client start and at client stop, so no measurement outlives the resources it was
 * taken from. At the end of each client tick, the code runs text metrics, the feed client, the
 * integration when present, the cancellation monitor and then the announcer, in that fixed order,
 * so later stages see state updated earlier in the same tick.
 */
package jp.norvevio.pids.companion;

import jp.norvevio.pids.companion.announcer.StationAnnouncer;
import jp.norvevio.pids.companion.api.MinecraftTextMetrics;
import jp.norvevio.pids.companion.integration.JcmPidsIntegration;
import jp.norvevio.pids.companion.network.GlobalArrivalFeedClient;
import jp.norvevio.pids.companion.tracker.CancellationMonitor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NorvevioPidsCompanionClient implements ClientModInitializer {
	public static final String MOD_ID = "gurigrui_pids_companion";
	/**
	 * Resolved once at class load. It falls back to "unknown" when no mod container with this id
	 * exists, and it is passed to the integration and to the load message.
	 */
	private static final String MOD_VERSION = FabricLoader.getInstance()
			.getModContainer(MOD_ID)
			.map(container -> container.getMetadata().getVersion().getFriendlyString())
			.orElse("unknown");
	/**
	 * Shared instances that are ticked on every client tick; the announcer is also started and
	 * closed by the lifecycle callbacks below.
	 */
	public static final CancellationMonitor MONITOR = new CancellationMonitor();
	public static final StationAnnouncer ANNOUNCER = new StationAnnouncer();
	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/** jsblock (JCM) が導入されている場合のみ PIDS スクリプト連携を初期化・更新する. */
	private static final boolean JCM_AVAILABLE = FabricLoader.getInstance().isModLoaded("jsblock");

	@Override
	public void onInitializeClient() {
		GlobalArrivalFeedClient.initialize();
		if (JCM_AVAILABLE) {
			JcmPidsIntegration.initialize(MOD_ID, MOD_VERSION);
		} else {
			LOGGER.info("JCM is not installed; PIDS scripting integration is disabled");
		}
		ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			@Override public class_2960 getFabricId() { return new class_2960(MOD_ID, "text_metrics"); }
			@Override public void method_14491(class_3300 resourceManager) { MinecraftTextMetrics.invalidate(); }
		});
		ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
			MinecraftTextMetrics.invalidate();
			ANNOUNCER.onClientStarted();
		});
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			MinecraftTextMetrics.invalidate();
			ANNOUNCER.close();
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			MinecraftTextMetrics.tick(client);
			GlobalArrivalFeedClient.tick(client);
			if (JCM_AVAILABLE) {
				JcmPidsIntegration.tick();
			}
			MONITOR.tick(client);
			ANNOUNCER.tick(client);
		});
		LOGGER.info("GURIGRUI PIDS Companion {} loaded", MOD_VERSION);
	}
}
