package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpatialMixerTest {
    private static final WindowsSpatialMixer.ListenerPosition LISTENER = new WindowsSpatialMixer.ListenerPosition(0, 0, 0, 1, 0, 0);

    @TempDir
    Path directory;

    /** Keeps what the mixer writes, at the pace of a real line. */
    private static final class CapturingOutput implements WindowsSpatialMixer.AudioOutput {
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        @Override
        public int sampleRate() {
            return 48_000;
        }

        @Override
        public synchronized void write(byte[] data, int offset, int length) {
            pcm.write(data, offset, length);
            try {
                Thread.sleep(length / 4 * 1000L / 48_000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close() {
        }

        synchronized double[] rms(double fromSeconds, double toSeconds) {
            final ByteBuffer buffer = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            double left = 0;
            double right = 0;
            final int from = (int) (fromSeconds * 48_000);
            final int to = Math.min(buffer.capacity() / 4, (int) (toSeconds * 48_000));
            for (int frame = from; frame < to; frame++) {
                left += Math.pow(buffer.getShort(frame * 4) / 32768.0, 2);
                right += Math.pow(buffer.getShort(frame * 4 + 2) / 32768.0, 2);
            }
            return new double[] {Math.sqrt(left / Math.max(1, to - from)), Math.sqrt(right / Math.max(1, to - from))};
        }

        synchronized double seconds() {
            return pcm.size() / 4 / 48_000.0;
        }
    }

    private static VirtualAnnouncementEvent event(String id, double x, Path... parts) {
        final List<VirtualAnnouncementEvent.AudioPart> audioParts = java.util.Arrays.stream(parts)
                .map(path -> new VirtualAnnouncementEvent.AudioPart(path, 500)).toList();
        return VirtualAnnouncementEvent.once(id, 1, 101, "preview", 2, 0, 10_000,
                new VirtualAnnouncementEvent.EmitterPosition(x, 0, 0), audioParts);
    }

    private CapturingOutput play(double seconds, VirtualAnnouncementEvent... events) throws InterruptedException {
        final CapturingOutput output = new CapturingOutput();
        final WindowsSpatialMixer mixer = new WindowsSpatialMixer(WindowsSpatialMixer.Settings.defaults(), StreamingAudioDecoderFactory.DEFAULT, settings -> output);
        final List<WindowsSpatialMixer.ChannelInput> channels = java.util.Arrays.stream(events).map(WindowsSpatialMixer.ChannelInput::normal).toList();
        mixer.update(WindowsSpatialMixer.MixSnapshot.capture(0, LISTENER, 1, 1, 1, false, channels));
        mixer.start();
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (output.seconds() < seconds && System.nanoTime() < deadline) {
            Thread.sleep(20);
            // A new snapshot of the same channels: a skipped event stays skipped.
            mixer.update(WindowsSpatialMixer.MixSnapshot.capture(0, LISTENER, 1, 1, 1, false, channels));
        }
        assertTrue(mixer.diagnostics().running());
        mixer.stop();
        return output;
    }

    private Path tone() throws IOException {
        try (InputStream ogg = SpatialMixerTest.class.getResourceAsStream("/tone.ogg")) {
            return Files.write(directory.resolve("tone.ogg"), ogg.readAllBytes());
        }
    }

    @Test
    void oggAndWavPartsPlayLouderOnTheEmittersSide() throws Exception {
        final Path wav = TestAudio.wav(directory.resolve("tone.wav"), 1, 16, 1, 22_050, TestAudio.sine(11_025, 22_050, 330));
        final CapturingOutput output = play(1.0, event("right", 8, tone(), wav));
        for (double[] window : new double[][] {output.rms(0.1, 0.4), output.rms(0.6, 0.9)}) {
            assertTrue(window[1] > 0.05, "the part is audible: " + window[1]);
            assertTrue(window[1] > 10 * window[0], "the right side is louder: " + window[0] + " / " + window[1]);
        }
    }

    @Test
    void aPartThatIsNotAudioIsSkippedWhileTheOtherChannelsPlayOn() throws Exception {
        final Path broken = Files.writeString(directory.resolve("broken.ogg"), "not audio at all");
        final CapturingOutput output = play(0.8, event("left-broken", -8, broken), event("right", 8, tone()));
        final double[] levels = output.rms(0.1, 0.45);
        assertTrue(levels[1] > 0.05, "the good channel plays: " + levels[1]);
        assertEquals(0.0, levels[0], 0.001, "the broken channel is silent");
    }

    @Test
    void gainFallsWithDistanceAndPansWithDirection() {
        assertEquals(1.0f, WindowsSpatialMixer.distanceGain(0, 0, 0, 3, 0, 0, 6, 144, 1.4, 112), 1e-6);
        assertEquals(6 / 25.6f, WindowsSpatialMixer.distanceGain(0, 0, 0, 0, 0, 20, 6, 144, 1.4, 112), 1e-6);
        assertEquals(6 / 176.8f * 0.5f, WindowsSpatialMixer.distanceGain(0, 0, 0, 128, 0, 0, 6, 144, 1.4, 112), 1e-6);
        assertEquals(0.0f, WindowsSpatialMixer.distanceGain(0, 0, 0, 144, 0, 0, 6, 144, 1.4, 112));

        final WindowsSpatialMixer.StereoGains right = WindowsSpatialMixer.equalPowerPan(LISTENER, new VirtualAnnouncementEvent.EmitterPosition(5, 0, 0));
        assertEquals(0.0f, right.left(), 1e-6);
        assertEquals(1.0f, right.right(), 1e-6);
        final WindowsSpatialMixer.StereoGains ahead = WindowsSpatialMixer.equalPowerPan(LISTENER, new VirtualAnnouncementEvent.EmitterPosition(0, 0, -5));
        assertEquals(ahead.left(), ahead.right(), 1e-6);
        assertEquals(Math.sqrt(0.5), WindowsSpatialMixer.equalPowerPan(LISTENER, new VirtualAnnouncementEvent.EmitterPosition(0, 0, 0)).left(), 1e-6);

        assertEquals(0.25f, WindowsSpatialMixer.channelGain(0.5f, 1, 1, 1, 0.5f), 1e-6);
        assertEquals(4.0f, WindowsSpatialMixer.channelGain(2, 2, 2, 1, 1), 1e-6);
        assertEquals(0.0f, WindowsSpatialMixer.channelGain(Float.NaN, 1, 1, 1, 1));
    }
}
