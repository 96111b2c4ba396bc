package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioStreamingTest {
    @TempDir
    Path directory;

    @Test
    void wavDecodingMixesToMonoAtEveryBitDepthAndSeeks() throws IOException {
        final float[] expected = {0.5f, -0.25f, 0.0f};
        final int[][] formats = {{1, 8}, {1, 16}, {1, 24}, {1, 32}, {3, 32}};
        for (int[] format : formats) {
            // Stereo frames whose two channels average to the expected mono value.
            final Path path = TestAudio.wav(directory.resolve(format[0] + "-" + format[1] + ".wav"), format[0], format[1], 2, 8000,
                    0.75f, 0.25f, -0.5f, 0.0f, 0.25f, -0.25f);
            try (WavStreamingDecoder decoder = new WavStreamingDecoder(path)) {
                assertEquals(3, decoder.totalFrames());
                final float[] decoded = new float[4];
                assertEquals(3, decoder.readFrames(decoded, 0, 4));
                for (int frame = 0; frame < 3; frame++) assertEquals(expected[frame], decoded[frame], 0.01, "format " + format[0] + "/" + format[1]);
                decoder.seekFrame(1);
                assertEquals(2, decoder.readFrames(decoded, 0, 4));
                assertEquals(-0.25f, decoded[0], 0.01);
            }
        }
        final Path pcm12 = TestAudio.wav(directory.resolve("12.wav"), 1, 16, 1, 8000, 0.1f);
        final byte[] bytes = Files.readAllBytes(pcm12);
        bytes[34] = 12;
        assertThrows(IOException.class, () -> new WavStreamingDecoder(Files.write(pcm12, bytes)));
    }

    @Test
    void resamplingInterpolatesLinearlyAndSeeksByTime() throws IOException {
        final Path path = TestAudio.wav(directory.resolve("ramp.wav"), 3, 32, 1, 1000, 0.0f, 0.2f, 0.4f, 0.6f, 0.8f);
        try (ResampledMonoStream stream = new ResampledMonoStream(new WavStreamingDecoder(path), 2000)) {
            final float[] output = new float[10];
            assertEquals(8, stream.read(output, 0, 10));
            assertArrayEquals(new float[] {0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.0f, 0.0f}, output, 1e-5f);
            stream.seekMillis(2);
            assertEquals(2, stream.positionMillis());
            assertEquals(4, stream.read(output, 0, 10));
            assertEquals(0.4f, output[0], 1e-5f);
        }
    }

    @Test
    void compressedAssetsStayWhileLeasedAndWithinTheByteBudgetAfterwards() throws IOException {
        final Path first = Files.write(directory.resolve("first.ogg"), new byte[100]);
        final Path second = Files.write(directory.resolve("second.ogg"), new byte[60]);
        final CompressedOggAssetCache cache = new CompressedOggAssetCache(120);
        final CompressedOggAssetCache.Lease firstLease = cache.acquire(first);
        final CompressedOggAssetCache.Lease againLease = cache.acquire(first);
        assertEquals(100, cache.retainedBytes());
        final CompressedOggAssetCache.Lease secondLease = cache.acquire(second);
        assertEquals(160, cache.retainedBytes(), "leased assets are kept over the budget");
        firstLease.close();
        againLease.close();
        assertEquals(60, cache.retainedBytes(), "the unreferenced asset is freed to fit the budget");
        secondLease.close();
        assertEquals(60, cache.retainedBytes());
        assertThrows(IllegalStateException.class, secondLease::data);
        Files.write(second, new byte[30]);
        cache.acquire(second).close();
        assertEquals(30, cache.retainedBytes(), "a changed file replaces its older generation");
        cache.setMaximumBytes(0);
        assertEquals(0, cache.retainedBytes());
    }
}
