/*
 * Frame-based decoder contract: reports sample rate, total length and current position, seeks by
 * frame, and fills float buffers through readFrames.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;

interface StreamingAudioDecoder extends AutoCloseable {
    int sampleRate();

    long totalFrames();

    long framePosition();

    void seekFrame(long frame) throws IOException;

    int readFrames(float[] buffer, int offset, int frameCount) throws IOException;

    @Override
    void close();
}
