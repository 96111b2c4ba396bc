package jp.norvevio.pids.companion;

/** Initializes the client entry point once for the tests that rely on what it registers. */
public final class TestClient {
    private static boolean initialized;

    private TestClient() {
    }

    public static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            new NorvevioPidsCompanionClient().onInitializeClient();
        }
    }
}
