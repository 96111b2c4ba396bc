/*
 * Writes minimal RIFF WAV files: wav encodes float samples as PCM integers or IEEE floats behind a
 * 44-byte header, and sine produces the samples.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes small PCM or IEEE-float WAV files for the audio tests. */
final class TestAudio {
    private TestAudio() {
    }

    /** Interleaved samples in [-1, 1]; format 1 is PCM, 3 is IEEE float. */
    static Path wav(Path path, int format, int bits, int channels, int rate, float... samples) throws IOException {
        // Bytes per sample; 16 bits gives 2.
        final int bytes = bits / 8;
        // Little-endian, the byte order that RIFF fields and samples use.
        final ByteBuffer data = ByteBuffer.allocate(samples.length * bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (float sample : samples) {
            if (format == 3) data.putFloat(sample);
            else if (bits == 8) data.put((byte) (Math.round(sample * 127) + 128));
            else if (bits == 16) data.putShort((short) Math.round(sample * 32767));
            else if (bits == 24) {
                final int value = Math.round(sample * 8_388_607);
                // Writes the low three bytes of the int, low byte first.
                data.put((byte) value).put((byte) (value >> 8)).put((byte) (value >> 16));
            } else data.putInt(Math.round(sample * 2_147_483_647.0f));
        }
        final ByteBuffer wav = ByteBuffer.allocate(44 + data.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus the 8 bytes of "RIFF" and the size field itself:
        // 36 + data.
        wav.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * bytes).putShort((short) (channels * bytes)).putShort((short) bits)
                .put("data".getBytes()).putInt(data.capacity()).put(data.array());
        return Files.write(path, wav.array());
    }

    static float[] sine(int frames, int rate, double frequency) {
        final float[] samples = new float[frames];
        // Amplitude 0.5; for example sine(8000, 8000, 440) gives one second of 440 Hz.
        for (int frame = 0; frame < frames; frame++) samples[frame] = (float) (0.5 * Math.sin(2 * Math.PI * frequency * frame / rate));
        return samples;
    }
}
