/*
 * Tests VoicevoxClient and VoicevoxEngineManager against a local engine from
 * VoicevoxEngineStandIn, a closed port and a shell script. The client synthesizes text with a
 * speaker id and a name plus fallback names, caches each result as a file and reports its
 * duration. The manager launches an engine through WindowsVoicevoxProcessLauncher when no endpoint
 * answers, registers its endpoint and stops it on close. The script stands in for an executable
 * that spawns a child process, so termination is checked for the whole process tree.
 */
package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VoicevoxEngineStandIn;

class VoicevoxTest {
    @TempDir
    Path directory;

    private VoicevoxClient client(String... endpoints) {
        final StationAnnouncerConfig.Voicevox config = new StationAnnouncerConfig.Voicevox();
        config.endpoints = List.of(endpoints);
        // The cache lives under the test's temporary directory, so each test starts empty.
        final VoicevoxClient client = new VoicevoxClient(directory.resolve("voice_cache"));
        client.updateConfig(config);
        return client;
    }

    @Test
    void synthesizedPartsAreCachedWithTheirDurationAndSpeakersResolveByIdThenName() throws Exception {
        try (VoicevoxEngineStandIn engine = VoicevoxEngineStandIn.start(0)) {
            final VoicevoxClient client = client(engine.endpoint());
            final Path part = client.synthesize("まもなく", 30, "女性5", List.of("四国めたん"));
            assertTrue(part.startsWith(directory.resolve("voice_cache")));
            // The stand-in speaks 120 ms per character.
            assertEquals(480, client.durationMillis(part));
            // The same text and speaker give back the same cached path without a second engine
            // request.
            assertEquals(part, client.synthesize("まもなく", 30, "女性5", List.of("四国めたん")));
            assertEquals(List.of("30:まもなく"), engine.syntheses(), "the second call is served from the cache");

            // Id 99 does not resolve, so the name 四国めたん selects style 2.
            client.synthesize("到着です", 99, "四国めたん", List.of());
            // With id -1, neither 男性3 nor 青山龍星 resolves (the IOException below shows this), so
            // 玄野武宏 selects style 11.
            client.synthesize("到着です", -1, "男性3", List.of("青山龍星", "玄野武宏"));
            assertEquals(List.of("30:まもなく", "2:到着です", "11:到着です"), engine.syntheses());
            assertThrows(IOException.class, () -> client.synthesize("発車します", -1, "男性3", List.of("青山龍星")));
        }
    }

    @Test
    void noAnsweringEngineIsAnEndpointFailureThatIsSafeToRetry() throws Exception {
        final int closedPort;
        // Bound, then freed on close, to obtain a port that is normally unanswered.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final VoicevoxClient client = client("http://127.0.0.1:" + closedPort);
        final VoicevoxClient.EndpointFailureException failure = assertThrows(VoicevoxClient.EndpointFailureException.class,
                () -> client.synthesize("まもなく", 30, "女性5", List.of()));
        assertTrue(failure.safeToRetry());
        // With its only endpoint unanswered, the client has no healthy candidate to offer.
        assertEquals(Optional.empty(), client.findHealthyCandidate());
    }

    private Path engineScript() throws IOException {
        final Path script = directory.resolve("run.sh");
        // The script echoes its arguments, starts a background sleep as a child and waits, giving
        // the launched process a descendant to track.
        Files.writeString(script, "#!/bin/sh\necho \"engine $*\"\nsleep 60 &\nwait\n");
        assertTrue(script.toFile().setExecutable(true));
        return script;
    }

    @Test
    void theLauncherStartsTheEngineOnItsPortAndTerminatesItWithItsChildren() throws Exception {
        final Path log = directory.resolve("engine.log");
        final VoicevoxEngineManager.OwnedEngineProcess process = new WindowsVoicevoxProcessLauncher().launch(engineScript(), 50123, log, true);
        assertTrue(process.isAlive());
        final long deadline = System.currentTimeMillis() + 5_000;
        List<ProcessHandle> children = List.of();
        // The child may appear slightly after launch, so this polls for up to 5 s.
        while (children.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            children = ProcessHandle.of(process.pid()).orElseThrow().descendants().toList();
        }
        assertFalse(children.isEmpty());
        // The launcher passes host and port as arguments and sends the script's output to the log
        // file.
        assertTrue(Files.readString(log).contains("engine --host 127.0.0.1 --port 50123"));
        process.terminate();
        assertFalse(process.isAlive());
        // Each child must also exit within 5 s, showing that terminate reached the process's
        // descendants.
        for (ProcessHandle child : children) child.onExit().get(5, TimeUnit.SECONDS);
    }

    @Test
    void theManagerStartsAnOwnedEngineWhenNoneAnswersAndStopsItOnClose() throws Exception {
        // Copy-on-write lists, because the manager may call back from its own executor thread.
        final List<String> managedEndpoints = new CopyOnWriteArrayList<>();
        // Reports no engine already running but treats any endpoint as healthy once asked, so the
        // manager must launch one and then accept it.
        final VoicevoxEngineManager.EndpointControl endpoints = new VoicevoxEngineManager.EndpointControl() {
            @Override
            public Optional<String> findHealthyCandidate() {
                return Optional.empty();
            }

            @Override
            public boolean isHealthy(String endpoint) {
                return true;
            }

            @Override
            public void setManagedEndpoint(String endpoint) {
                managedEndpoints.add(endpoint);
            }

            @Override
            public void clearManagedEndpoint(String endpoint) {
                managedEndpoints.remove(endpoint);
            }
        };
        final List<VoicevoxEngineManager.OwnedEngineProcess> launched = new CopyOnWriteArrayList<>();
        final WindowsVoicevoxProcessLauncher launcher = new WindowsVoicevoxProcessLauncher();
        final VoicevoxEngineManager manager = new VoicevoxEngineManager(directory, endpoints,
                (executable, port, logPath, stopOnExit) -> {
                    final VoicevoxEngineManager.OwnedEngineProcess process = launcher.launch(executable, port, logPath, stopOnExit);
                    launched.add(process);
                    return process;
                },
                new VoicevoxEngineManager.LoopbackPortFinder(),
                new VoicevoxEngineManager.TimeSource() {
                    @Override
                    public long nowMillis() {
                        return System.currentTimeMillis();
                    }

                    @Override
                    public void sleep(long millis) throws InterruptedException {
                        Thread.sleep(millis);
                    }
                },
                Executors.newSingleThreadScheduledExecutor());
        final StationAnnouncerConfig.EngineManagement config = new StationAnnouncerConfig.EngineManagement();
        config.executable = engineScript().toString();
        manager.updateConfig(config);
        // Auto-start runs on Windows only; the rest of the path is the same here. The JDK reads
        // os.name once when it first starts a process, so that happens before it is changed.
        new ProcessBuilder("true").start().waitFor();
        final String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 11");
        try {
            manager.reconcileForVerification();
        } finally {
            System.setProperty("os.name", osName);
        }
        assertEquals(1, launched.size());
        assertEquals(1, managedEndpoints.size());
        // A loopback endpoint on a port from 50021 to 50030.
        assertTrue(managedEndpoints.get(0).matches("http://127\\.0\\.0\\.1:500(2[1-9]|30)"));
        assertTrue(launched.get(0).isAlive());
        manager.close();
        // close clears the managed endpoint and ends the launched process.
        assertTrue(managedEndpoints.isEmpty());
        assertFalse(launched.get(0).isAlive());
    }
}
