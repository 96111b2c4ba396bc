package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Starts the headless VOICEVOX engine on a loopback port with its output appended to a log file.
 * No job object is made, so ownership falls back to terminating the process and its children.
 */
final class WindowsVoicevoxProcessLauncher implements VoicevoxEngineManager.EngineLauncher {
    private static final long TERMINATE_WAIT_MILLIS = 5_000L;

    @Override
    public VoicevoxEngineManager.OwnedEngineProcess launch(
            Path executable,
            int port,
            Path logPath,
            boolean stopOnExit
    ) throws IOException {
        final ProcessBuilder builder = new ProcessBuilder(
                executable.toString(),
                "--host",
                "127.0.0.1",
                "--port",
                Integer.toString(port)
        );
        final Path workingDirectory = executable.getParent();
        if (workingDirectory != null) builder.directory(workingDirectory.toFile());
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(logPath.toFile()));
        return new LaunchedEngine(builder.start(), stopOnExit);
    }

    private record LaunchedEngine(Process process, boolean stopOnOwnerExit) implements VoicevoxEngineManager.OwnedEngineProcess {
        @Override
        public boolean isAlive() {
            return process.isAlive();
        }

        @Override
        public long pid() {
            return process.pid();
        }

        @Override
        public boolean isJobProtected() {
            return false;
        }

        @Override
        public void terminate() {
            // The engine's workers are children of run.exe; end them with it.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            try {
                if (!process.waitFor(TERMINATE_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
            } catch (InterruptedException exception) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void release() {
            // The engine keeps running as the user's own process.
        }
    }
}
