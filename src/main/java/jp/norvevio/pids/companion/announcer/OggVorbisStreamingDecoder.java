/*
 * Streaming Vorbis decoder that turns a cached OGG file into mono float frames. The constructor
 * leases the compressed bytes from the shared cache, opens an stb_vorbis decoder over that memory,
 * and reads the channel count and sample rate. If any of these steps fails, it closes what it
 * opened before throwing. readFrames decodes at most 4096 interleaved 16-bit frames per call and
 * averages the channels into the output. framePosition tracks the frames delivered or the frame
 * last sought to. close releases both the native decoder and the cache lease.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.file.Path;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;

final class OggVorbisStreamingDecoder implements StreamingAudioDecoder {
    private static final int DECODE_FRAMES = 4 * 1024;
    private final CompressedOggAssetCache.Lease compressedAsset;
    private final int channels, sampleRate;
    /**
     * Scratch buffer that holds DECODE_FRAMES frames for every channel and is reused by each
     * readFrames call.
     */
    private final long totalFrames; private final ShortBuffer interleavedBuffer;
    private long handle; private long framePosition;

    OggVorbisStreamingDecoder(Path path) throws IOException {
        this.compressedAsset = CompressedOggAssetCache.DEFAULT.acquire(path);
        int[] error = new int[1];
        handle = STBVorbis.stb_vorbis_open_memory(compressedAsset.data(), error, null);
        if (handle == 0L) {
            compressedAsset.close();
            throw new IOException("Could not open OGG/Vorbis stream (STB error " + error[0] + "): " + path);
        }
        try (STBVorbisInfo info = STBVorbisInfo.malloc()) {
            STBVorbis.stb_vorbis_get_info(handle, info); channels = info.channels(); sampleRate = info.sample_rate();
        } catch (Throwable exception) { close(); throw exception; }
        // Refuses streams with no channels, more than eight channels, or a non-positive sample
        // rate, after closing the decoder and the lease.
        if (channels <= 0 || channels > 8 || sampleRate <= 0) {
            close(); throw new IOException("Unsupported OGG/Vorbis format: channels=" + channels + ", rate=" + sampleRate);
        }
        // stb reports the length as an unsigned int, so it is widened as unsigned, which keeps
        // lengths above Integer.MAX_VALUE from turning negative.
        totalFrames = Integer.toUnsignedLong(STBVorbis.stb_vorbis_stream_length_in_samples(handle));
        interleavedBuffer = BufferUtils.createShortBuffer(DECODE_FRAMES * channels);
    }

    @Override public int sampleRate() { return sampleRate; }
    @Override public long totalFrames() { return totalFrames; }
    @Override public long framePosition() { return framePosition; }
    @Override public void seekFrame(long frame) throws IOException {
        ensureOpen();
        // The target is clamped to the range 0 to totalFrames. Because stb takes an int, a clamped
        // target above Integer.MAX_VALUE fails instead of wrapping.
        long clamped = Math.max(0L, Math.min(frame, totalFrames));
        if (clamped > Integer.MAX_VALUE || !STBVorbis.stb_vorbis_seek(handle, (int)clamped)) {
            throw new IOException("Could not seek OGG/Vorbis stream to frame " + clamped + " (STB error " + STBVorbis.stb_vorbis_get_error(handle) + ")");
        }
        framePosition = clamped;
    }

    /** Decodes up to {@code maximumFrames} frames, down-mixing all channels to mono. */
    @Override public int readFrames(float[] output, int offset, int maximumFrames) throws IOException {
        ensureOpen(); if (maximumFrames <= 0) return 0;
        // The limit tells stb how many shorts it may fill. For example, 2 channels and a request
        // for 10000 frames give 4096 frames, so the limit is 8192.
        int wanted = Math.min(maximumFrames, DECODE_FRAMES); interleavedBuffer.clear(); interleavedBuffer.limit(wanted * channels);
        int produced = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, interleavedBuffer);
        // Zero or less means nothing was decoded, for example at end of stream; in that case the
        // position is left unchanged.
        if (produced <= 0) return 0;
        for (int i = 0; i < produced; i++) {
            int sum = 0, base = i * channels;
            for (int channel = 0; channel < channels; channel++) sum += interleavedBuffer.get(base + channel);
            // The channel sum is divided by 32768 times the channel count, averaging the channels
            // into roughly -1 to 1, and then clamped. For example, stereo samples 16384 and 16384
            // give 32768 / 65536 = 0.5.
            output[offset + i] = Math.max(-1f, Math.min(1f, sum / (32768f * channels)));
        }
        framePosition += produced; return produced;
    }

    @Override public void close() {
        // The handle is zeroed before stb is closed, so a second close skips the native close and
        // later reads or seeks report the decoder as closed.
        long oldHandle = handle; handle = 0L;
        if (oldHandle != 0L) STBVorbis.stb_vorbis_close(oldHandle);
        compressedAsset.close();
    }

    private void ensureOpen() throws IOException { if (handle == 0L) throw new IOException("OGG/Vorbis decoder is closed"); }
}
