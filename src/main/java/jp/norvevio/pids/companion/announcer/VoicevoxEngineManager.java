/*
 * Keeps a headless VOICEVOX engine available by running a reconcile pass on one background task
 * about once a second. Each pass compares the current settings with what is actually running: it
 * uses a healthy external engine if one is found, otherwise launches one on a free loopback port,
 * polls it until healthy and then publishes its endpoint through EndpointControl. All mutable
 * fields are guarded by stateLock, while health checks, launches and terminations run outside it.
 * A generation counter, bumped by config changes and by close, lets a pass that is already in
 * flight detect it was superseded and drop or restart its process.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VoicevoxEngineManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("gurigrui_pids_companion");
    /**
     * Fixed delay between the end of one pass and the start of the next, so a pass blocked in the
     * startup poll loop postpones the following tick.
     */
    private static final long SUPERVISOR_INTERVAL_MILLIS = 1_000L;
    /**
     * Poll interval while waiting for a launched engine to become healthy; the last sleep is
     * shortened to the time left before the deadline.
     */
    private static final long HEALTH_POLL_MILLIS = 250L;

    interface EndpointControl {
        Optional<String> findHealthyCandidate() throws InterruptedException;

        boolean isHealthy(String endpoint) throws InterruptedException;

        void setManagedEndpoint(String endpoint);

        void clearManagedEndpoint(String endpoint);
    }

    interface PortFinder {
        int findAvailable(int startPort, int endPort) throws IOException;
    }

    interface EngineLauncher {
        OwnedEngineProcess launch(
                Path executable,
                int port,
                Path logPath,
                boolean stopOnExit
        ) throws IOException;
    }

    /**
     * Handle to a launched engine: terminate stops it, while release gives up ownership without
     * stopping it, as close does when stopOnOwnerExit is false.
     */
    interface OwnedEngineProcess {
        boolean isAlive();

        long pid();

        boolean isJobProtected();

        boolean stopOnOwnerExit();

        void terminate();

        void release();
    }

    /**
     * Clock and sleep are injected through the second constructor so that retry and timeout
     * arithmetic does not depend on the wall clock directly.
     */
    interface TimeSource {
        long nowMillis();

        void sleep(long millis) throws InterruptedException;
    }

    private final Object stateLock = new Object();
    private final Path configDirectory;
    private final EndpointControl endpoints;
    private final EngineLauncher launcher;
    private final PortFinder portFinder;
    private final TimeSource timeSource;
    private final ScheduledExecutorService supervisor;

    private Settings settings = Settings.defaults();
    private OwnedEngineProcess ownedProcess;
    private String managedEndpoint;
    private String lastExternalEndpoint;
    /**
     * Earliest time a discovery or launch may start: 0 means the next tick, and Long.MAX_VALUE
     * blocks launches until updateConfig resets it.
     */
    private long nextAttemptMillis;
    /**
     * Incremented on every effective config change and on close; a pass compares it with its
     * captured value to detect that it was superseded.
     */
    private long generation;
    /**
     * Generation under which ownedProcess was launched, or -1 when nothing is owned.
     */
    private long ownedGeneration = -1L;
    private boolean started;
    private boolean closed;
    private boolean unsupportedPlatformWarningShown;

    VoicevoxEngineManager(Path configDirectory, VoicevoxClient client) {
        this(
                configDirectory,
                new VoicevoxEndpointControl(client),
                new WindowsVoicevoxProcessLauncher(),
                new LoopbackPortFinder(),
                new SystemTimeSource(),
                newSupervisor()
        );
    }

    /**
     * Only stores the collaborators; no background work runs until start().
     */
    VoicevoxEngineManager(
            Path configDirectory,
            EndpointControl endpoints,
            EngineLauncher launcher,
            PortFinder portFinder,
            TimeSource timeSource,
            ScheduledExecutorService supervisor
    ) {
        this.configDirectory = configDirectory;
        this.endpoints = endpoints;
        this.launcher = launcher;
        this.portFinder = portFinder;
        this.timeSource = timeSource;
        this.supervisor = supervisor;
    }

    /**
     * Equal settings are ignored, so re-applying the same config does not restart anything.
     * Otherwise the generation bump makes the next pass restart an owned process. For example, a
     * process owned at generation 3 becomes stale at 4. Resetting nextAttemptMillis skips any
     * pending backoff.
     */
    void updateConfig(StationAnnouncerConfig.EngineManagement config) {
        Settings replacement = Settings.from(config);
        synchronized (stateLock) {
            if (closed || replacement.equals(settings)) {
                return;
            }
            settings = replacement;
            generation++;
            nextAttemptMillis = 0L;
        }
    }

    /**
     * The started flag is claimed under the lock, but scheduling happens outside it; if the
     * executor rejects the task, the flag is rolled back (unless closed) so a later start can
     * retry, and the exception is rethrown.
     */
    void start() {
        synchronized (stateLock) {
            if (started || closed) {
                return;
            }
            started = true;
        }
        try {
            supervisor.scheduleWithFixedDelay(
                    this::reconcileSafely,
                    0L,
                    SUPERVISOR_INTERVAL_MILLIS,
                    TimeUnit.MILLISECONDS
            );
        } catch (RejectedExecutionException exception) {
            synchronized (stateLock) {
                if (closed) {
                    return;
                }
                started = false;
            }
            throw exception;
        }
    }

    /**
     * Catching Throwable keeps the periodic task alive, because scheduleWithFixedDelay suppresses
     * all later runs once a run throws; the failed attempt is pushed back by retryMillis.
     */
    private void reconcileSafely() {
        try {
            reconcile();
        } catch (InterruptedException ignored) {
            // Shutdown interrupts only the background supervisor.
        } catch (Throwable throwable) {
            Settings snapshot = settingsSnapshot();
            deferRetry(snapshot);
            LOGGER.warn("Headless VOICEVOX engine supervision failed; retrying later", throwable);
        }
    }

    /**
     * Runs one pass on the caller's thread with exceptions propagated instead of logged.
     */
    void reconcileForVerification() throws Exception {
        reconcile();
    }

    /**
     * Settings, process and generations are captured in one locked snapshot, so every decision in
     * a pass works from a consistent view even if updateConfig runs concurrently.
     */
    private void reconcile() throws Exception {
        long now = timeSource.nowMillis();
        Settings snapshot;
        OwnedEngineProcess process;
        long cycleGeneration;
        long processGeneration;
        synchronized (stateLock) {
            if (closed) {
                return;
            }
            snapshot = settings;
            process = ownedProcess;
            cycleGeneration = generation;
            processGeneration = ownedGeneration;
        }
        // Runs on every tick while disabled; it sets nextAttemptMillis to Long.MAX_VALUE, so only
        // a config change can re-enable launching.
        if (!snapshot.autoStart) {
            terminateOwnedProcess("automatic engine startup is disabled");
            return;
        }
        // The info message is logged at most once per manager instance.
        if (!isWindows()) {
            synchronized (stateLock) {
                if (!unsupportedPlatformWarningShown) {
                    unsupportedPlatformWarningShown = true;
                    LOGGER.info("Headless VOICEVOX auto-start is currently available on Windows only");
                }
            }
            return;
        }
        // An owned process from an older generation is restarted, a live current one needs
        // nothing, and a dead one is forgotten with backoff.
        if (process != null) {
            if (processGeneration != cycleGeneration) {
                restartOwnedProcess(process);
                return;
            }
            if (process.isAlive()) {
                return;
            }
            forgetStoppedProcess(process, snapshot);
            return;
        }

        // The next attempt time is claimed before any slow work. As a result, every exit path
        // below waits retryMillis before trying again, even those that never call deferRetry. For
        // example, now 10000 and retryMillis 5000 allow no new attempt before 15000.
        synchronized (stateLock) {
            if (closed || now < nextAttemptMillis) {
                return;
            }
            nextAttemptMillis = now + snapshot.retryMillis;
        }

        // An external engine takes precedence and is never owned or stopped here; its endpoint is
        // logged only when it changes.
        Optional<String> externalEndpoint = endpoints.findHealthyCandidate();
        // A config change or close during discovery abandons this pass; updateConfig has already
        // reset the backoff for the next tick.
        if (!isCurrentGeneration(cycleGeneration)) {
            return;
        }
        if (externalEndpoint.isPresent()) {
            String endpoint = externalEndpoint.get();
            synchronized (stateLock) {
                if (!endpoint.equals(lastExternalEndpoint)) {
                    lastExternalEndpoint = endpoint;
                    LOGGER.info(
                            "Using an existing external VOICEVOX engine at {}; it remains user-owned",
                            endpoint
                    );
                }
            }
            return;
        }
        // Cleared so that the same external engine is logged again if it reappears after an
        // absence.
        synchronized (stateLock) {
            lastExternalEndpoint = null;
        }

        // A missing executable is reported on every attempt, spaced by retryMillis.
        Path executable = resolveExecutable(snapshot.executable);
        if (executable == null || !Files.isRegularFile(executable)) {
            LOGGER.warn(
                    "VOICEVOX engine executable was not found; expected {}",
                    executable == null ? "a configured path or the standard installation" : executable
            );
            return;
        }
        // The port is only known to be free when probed; if no port in the range binds, the
        // IOException reaches reconcileSafely, which defers the retry.
        int port = portFinder.findAvailable(snapshot.portStart, snapshot.portEnd);
        String endpoint = "http://127.0.0.1:" + port;
        Path logPath = configDirectory.resolve("voicevox-engine.log");
        Files.createDirectories(configDirectory);
        OwnedEngineProcess launched = launcher.launch(
                executable,
                port,
                logPath,
                snapshot.stopOnMinecraftExit
        );
        // The launch ran without the lock, so ownership is re-checked before recording it; a
        // launch superseded meanwhile is terminated and never recorded.
        boolean discardLaunch;
        synchronized (stateLock) {
            discardLaunch = closed || generation != cycleGeneration || !settings.autoStart;
            if (!discardLaunch) {
                ownedProcess = launched;
                ownedGeneration = cycleGeneration;
                managedEndpoint = endpoint;
            }
        }
        if (discardLaunch) {
            launched.terminate();
            return;
        }
        // Deadline is measured from after the launch returned.
        long deadline = timeSource.nowMillis() + snapshot.startupTimeoutMillis;
        while (true) {
            String supersededEndpoint = null;
            boolean superseded;
            boolean stillOwned;
            // Each iteration re-checks ownership. If the generation changed while the process is
            // still ours, restartOwnedProcessLocked clears state so the next tick relaunches. If
            // close took the process, stillOwned is false and nothing is terminated here.
            synchronized (stateLock) {
                stillOwned = ownedProcess == launched;
                superseded = closed || generation != cycleGeneration
                        || !stillOwned;
                if (superseded && stillOwned) {
                    supersededEndpoint = restartOwnedProcessLocked(launched);
                }
            }
            if (superseded) {
                if (supersededEndpoint != null) {
                    endpoints.clearManagedEndpoint(supersededEndpoint);
                }
                // Whoever took the process away (close()) already terminated or released it.
                if (stillOwned) {
                    launched.terminate();
                }
                return;
            }
            // Early exit is treated as a failed launch and retried after retryMillis.
            if (!launched.isAlive()) {
                failOwnedProcess(
                        launched,
                        endpoint,
                        "VOICEVOX engine exited before becoming ready",
                        snapshot
                );
                return;
            }
            if (endpoints.isHealthy(endpoint)) {
                // Publishing under the lock orders it against close: either close has already
                // marked closed and this returns, or close runs later and its clearManagedEndpoint
                // removes what was set here.
                synchronized (stateLock) {
                    if (closed || generation != cycleGeneration
                            || ownedProcess != launched) {
                        return;
                    }
                    endpoints.setManagedEndpoint(endpoint);
                    LOGGER.info(
                            "Headless VOICEVOX engine is ready at {} (pid {}, job object {})",
                            endpoint,
                            launched.pid(),
                            launched.isJobProtected() ? "enabled" : "fallback ownership"
                    );
                    return;
                }
            }
            // Example: deadline 10000 and now 9900 leave 100 ms, so the sleep is 100 rather than
            // 250; at 10000 or later the launch fails.
            long remaining = deadline - timeSource.nowMillis();
            if (remaining <= 0L) {
                failOwnedProcess(launched, endpoint, "VOICEVOX engine startup timed out", snapshot);
                return;
            }
            timeSource.sleep(Math.min(HEALTH_POLL_MILLIS, remaining));
        }
    }

    /**
     * Acts only if the process is still owned. It is released rather than terminated because it
     * has already exited.
     */
    private void forgetStoppedProcess(OwnedEngineProcess process, Settings snapshot) {
        String endpointToClear;
        synchronized (stateLock) {
            if (ownedProcess != process) {
                return;
            }
            ownedProcess = null;
            ownedGeneration = -1L;
            endpointToClear = managedEndpoint;
            managedEndpoint = null;
            nextAttemptMillis = timeSource.nowMillis() + snapshot.retryMillis;
        }
        if (endpointToClear != null) {
            endpoints.clearManagedEndpoint(endpointToClear);
        }
        process.release();
        LOGGER.warn(
                "Headless VOICEVOX engine stopped unexpectedly; retrying in {} ms",
                snapshot.retryMillis
        );
    }

    /**
     * The endpoint is cleared and the process terminated even when the state no longer points to
     * it, so a stray launch never lingers.
     */
    private void failOwnedProcess(
            OwnedEngineProcess process,
            String endpoint,
            String message,
            Settings snapshot
    ) {
        synchronized (stateLock) {
            if (ownedProcess == process) {
                ownedProcess = null;
                ownedGeneration = -1L;
                managedEndpoint = null;
                nextAttemptMillis = timeSource.nowMillis() + snapshot.retryMillis;
            }
        }
        endpoints.clearManagedEndpoint(endpoint);
        process.terminate();
        LOGGER.warn("{}; retrying in {} ms", message, snapshot.retryMillis);
    }

    /**
     * When nothing is owned this only resets state; the log line appears only if a process was
     * actually stopped.
     */
    private void terminateOwnedProcess(String reason) {
        OwnedEngineProcess process;
        String endpoint;
        synchronized (stateLock) {
            process = ownedProcess;
            endpoint = managedEndpoint;
            ownedProcess = null;
            ownedGeneration = -1L;
            managedEndpoint = null;
            nextAttemptMillis = Long.MAX_VALUE;
        }
        if (endpoint != null) {
            endpoints.clearManagedEndpoint(endpoint);
        }
        if (process != null) {
            process.terminate();
            LOGGER.info("Stopped the MOD-owned VOICEVOX engine because {}", reason);
        }
    }

    /**
     * After close, nextAttemptMillis is left untouched.
     */
    private void deferRetry(Settings snapshot) {
        synchronized (stateLock) {
            if (!closed) {
                nextAttemptMillis = timeSource.nowMillis() + snapshot.retryMillis;
            }
        }
    }

    private Settings settingsSnapshot() {
        synchronized (stateLock) {
            return settings;
        }
    }

    private boolean isClosed() {
        synchronized (stateLock) {
            return closed;
        }
    }

    private boolean isCurrentGeneration(long expectedGeneration) {
        synchronized (stateLock) {
            return !closed && generation == expectedGeneration;
        }
    }

    /**
     * The endpoint is cleared and the process terminated outside the lock; nothing happens if
     * another path already took the process.
     */
    private void restartOwnedProcess(OwnedEngineProcess process) {
        String endpoint;
        synchronized (stateLock) {
            if (ownedProcess != process) {
                return;
            }
            endpoint = restartOwnedProcessLocked(process);
        }
        if (endpoint != null) {
            endpoints.clearManagedEndpoint(endpoint);
        }
        process.terminate();
    }

    /**
     * Caller must hold stateLock. It returns the endpoint to clear, or null if the process is no
     * longer owned. nextAttemptMillis becomes 0 so the replacement launches on the next tick
     * without backoff.
     */
    private String restartOwnedProcessLocked(OwnedEngineProcess process) {
        if (ownedProcess != process) {
            return null;
        }
        String endpoint = managedEndpoint;
        ownedProcess = null;
        ownedGeneration = -1L;
        managedEndpoint = null;
        nextAttemptMillis = 0L;
        return endpoint;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT)
                .contains("win");
    }

    /**
     * A non-blank configured path wins, and if it cannot be parsed the result is null with no
     * fallback. Otherwise it falls back to LOCALAPPDATA, then to the user-home layout. Existence
     * is not checked here.
     */
    static Path resolveExecutable(String configuredExecutable) {
        if (configuredExecutable != null && !configuredExecutable.isBlank()) {
            try {
                return Path.of(configuredExecutable).toAbsolutePath().normalize();
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null && !localAppData.isBlank()) {
            try {
                return Path.of(
                                localAppData,
                                "Programs",
                                "VOICEVOX",
                                "vv-engine",
                                "run.exe"
                        )
                        .toAbsolutePath()
                        .normalize();
            } catch (RuntimeException ignored) {
                // Fall through to the user-home default.
            }
        }
        String userHome = System.getProperty("user.home", "");
        if (userHome.isBlank()) {
            return null;
        }
        try {
            return Path.of(
                            userHome,
                            "AppData",
                            "Local",
                            "Programs",
                            "VOICEVOX",
                            "vv-engine",
                            "run.exe"
                    )
                    .toAbsolutePath()
                    .normalize();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Idempotent. The generation bump makes any in-flight pass see itself as superseded, and
     * shutdownNow interrupts its sleep or health check. The owned process is then terminated or
     * released according to its stopOnOwnerExit flag.
     */
    @Override
    public void close() {
        OwnedEngineProcess process;
        String endpoint;
        synchronized (stateLock) {
            if (closed) {
                return;
            }
            closed = true;
            generation++;
            process = ownedProcess;
            endpoint = managedEndpoint;
            ownedProcess = null;
            ownedGeneration = -1L;
            managedEndpoint = null;
        }
        supervisor.shutdownNow();
        if (endpoint != null) {
            endpoints.clearManagedEndpoint(endpoint);
        }
        if (process != null) {
            if (process.stopOnOwnerExit()) {
                process.terminate();
            } else {
                process.release();
            }
        }
    }

    /**
     * Daemon thread, so the supervisor does not keep the JVM running on its own.
     */
    private static ScheduledExecutorService newSupervisor() {
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "GURIGRUI VOICEVOX Engine Manager");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Forwards each call unchanged to the VoicevoxClient.
     */
    private record VoicevoxEndpointControl(VoicevoxClient client) implements EndpointControl {
        @Override
        public Optional<String> findHealthyCandidate() throws InterruptedException {
            return client.findHealthyCandidate();
        }

        @Override
        public boolean isHealthy(String endpoint) throws InterruptedException {
            return client.isEndpointHealthy(endpoint);
        }

        @Override
        public void setManagedEndpoint(String endpoint) {
            client.setManagedEndpoint(endpoint);
        }

        @Override
        public void clearManagedEndpoint(String endpoint) {
            client.clearManagedEndpoint(endpoint);
        }
    }

    /** Finds a currently available loopback port. */
    static final class LoopbackPortFinder implements PortFinder {
        @Override
        public int findAvailable(int startPort, int endPort) throws IOException {
            IOException lastFailure = null;
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            for (int port = startPort; port <= endPort; port++) {
                try (ServerSocket socket = new ServerSocket()) {
                    socket.setReuseAddress(false);
                    socket.bind(new InetSocketAddress(loopback, port));
                    return port;
                } catch (IOException exception) {
                    lastFailure = exception;
                }
            }
            throw new IOException(
                    "No free VOICEVOX port in " + startPort + "-" + endPort,
                    lastFailure
            );
        }
    }

    private static final class SystemTimeSource implements TimeSource {
        @Override
        public long nowMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public void sleep(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    }

    /**
     * Record equality over all components is what lets updateConfig ignore unchanged configs.
     */
    private record Settings(
            boolean autoStart,
            String executable,
            int portStart,
            int portEnd,
            long startupTimeoutMillis,
            long retryMillis,
            boolean stopOnMinecraftExit
    ) {
        static Settings defaults() {
            return from(new StationAnnouncerConfig.EngineManagement());
        }

        /**
         * A null config yields the defaults, and a null executable becomes an empty string, which
         * resolveExecutable treats as "use the standard location".
         */
        static Settings from(StationAnnouncerConfig.EngineManagement config) {
            StationAnnouncerConfig.EngineManagement source = config == null
                    ? new StationAnnouncerConfig.EngineManagement()
                    : config;
            return new Settings(
                    source.autoStart,
                    source.executable == null ? "" : source.executable,
                    source.portStart,
                    source.portEnd,
                    source.startupTimeoutMillis,
                    source.retryMillis,
                    source.stopOnMinecraftExit
            );
        }
    }
}
