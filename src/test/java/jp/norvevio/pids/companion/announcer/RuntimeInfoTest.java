package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeInfoTest {
    @TempDir
    Path directory;

    @Test
    void onlyLoopbackEngineEndpointsAreDiscovered() throws IOException {
        final Path first = Files.writeString(directory.resolve("first.json"), "{\"engineInfos\":["
                + "{\"url\":\"http://127.0.0.1:50021/\"},{\"url\":\"HTTP://LOCALHOST:50121/engine//\"},{\"url\":\"https://[::1]:50300\"},"
                + "{\"url\":\"http://192.168.1.20:50021\"},{\"url\":\"http://user@127.0.0.1:50021\"},{\"url\":\"http://127.0.0.1:1?x=1\"},"
                + "{\"url\":\"ftp://127.0.0.1:21\"},{\"url\":42},{\"path\":\"C:/engine\"}]}");
        final Path broken = Files.writeString(directory.resolve("broken.json"), "{not json");
        assertEquals(List.of("http://127.0.0.1:50021", "http://localhost:50121/engine", "https://[::1]:50300"),
                VoicevoxRuntimeInfo.discoverEndpoints(List.of(first, broken, directory.resolve("missing.json"), first)));
    }
}
