/*
 * Converts a mono stream from the decoder's sample rate to outputRate by linear interpolation.
 * sourcePosition tracks where the next output sample falls in source frames, and the pair
 * leftSample and rightSample holds the source frames leftFrame and leftFrame+1. Decoded frames are
 * pulled into a fixed buffer in blocks and consumed one at a time. The read method primes the pair
 * on first use, and seekMillis resets and primes it again.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.util.Arrays;

/** Linear resampler for one already-open mono stream. */
final class ResampledMonoStream implements AutoCloseable {
    private static final int DECODE_BUFFER_FRAMES = 4096;

    private final StreamingAudioDecoder decoder;
    private final int outputRate;
    /**
     * Source frames advanced per output sample. For example, a 48000 Hz source read at 24000 Hz
     * gives 2.0.
     */
    private final double sourceStep;
    private final float[] decoded = new float[DECODE_BUFFER_FRAMES];

    private int decodedIndex;
    private int decodedCount;
    private double sourcePosition;
    private long leftFrame;
    private float leftSample;
    private float rightSample;
    private boolean primed;
    private boolean exhausted;

    ResampledMonoStream(StreamingAudioDecoder decoder, int outputRate) {
        this.decoder = decoder;
        this.outputRate = outputRate;
        sourceStep = (double) decoder.sampleRate() / outputRate;
    }

    void seekMillis(long offsetMillis) throws IOException {
        // Negative offsets clamp to zero. For example, 1500 ms at 44100 Hz gives source position
        // 66150.0. Buffered frames are dropped so that the next pair is read from the seek target.
        sourcePosition = Math.max(0L, offsetMillis) * decoder.sampleRate() / 1000.0;
        leftFrame = (long) Math.floor(sourcePosition);
        decoder.seekFrame(leftFrame);
        decodedIndex = decodedCount = 0;
        primed = exhausted = false;
        prime();
    }

    long positionMillis() { return Math.round(sourcePosition * 1000.0 / decoder.sampleRate()); }

    int read(float[] destination, int offset, int frames) throws IOException {
        if (!primed) prime();
        int written = 0;
        while (written < frames && !exhausted) {
            // Slides the sample pair forward until sourcePosition falls within [leftFrame,
            // leftFrame+1). With a step of 2.0 this advances two frames per output sample.
            while (sourcePosition >= leftFrame + 1.0 && !exhausted) {
                leftFrame++;
                leftSample = rightSample;
                rightSample = nextSourceSample();
            }
            if (exhausted) break;
            float fraction = (float) (sourcePosition - leftFrame);
            // The fraction lies in [0,1). For example, position 10.25 with samples 0.2 and 0.6
            // gives 0.2 + 0.4 × 0.25 = 0.3.
            destination[offset + written++] = leftSample + (rightSample - leftSample) * fraction;
            sourcePosition += sourceStep;
        }
        // The unfilled tail is set to silence so the whole requested range is defined. The return
        // value counts only the real samples.
        if (written < frames) Arrays.fill(destination, offset + written, offset + frames, 0.0f);
        return written;
    }

    @Override public void close() { decoder.close(); }

    private void prime() throws IOException {
        leftSample = nextSourceSample();
        rightSample = nextSourceSample();
        primed = true;
    }

    private float nextSourceSample() throws IOException {
        if (decodedIndex >= decodedCount) {
            decodedCount = decoder.readFrames(decoded, 0, decoded.length);
            decodedIndex = 0;
            // A non-positive read count marks the stream exhausted and yields silence, which stops
            // the read loop.
            if (decodedCount <= 0) {
                exhausted = true;
                return 0.0f;
            }
        }
        return decoded[decodedIndex++];
    }
}
