/*
 * Server-side mod entry point that starts the global MTR arrival feed server once, during mod
 * initialization, and then logs that the feed is ready.
 */
package jp.norvevio.pids.companion;

import jp.norvevio.pids.companion.network.GlobalArrivalFeedServer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * サーバー側エントリポイント。全体の MTR 到着情報フィードを初期化する.
 */
public final class NorvevioPidsCompanion implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("gurigrui_pids_companion");

    @Override
    public void onInitialize() {
        GlobalArrivalFeedServer.initialize();
        LOGGER.info("GURIGRUI global MTR arrival feed initialized");
    }
}
