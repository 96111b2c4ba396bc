/*
 * Opens a WAV file, walks its RIFF chunks to find the format and sample data, then streams frames
 * from the data chunk as mono floats clamped to [-1, 1]. The constructor parses the header through
 * readHeader and puts the channel at the start of the samples. readFrames decodes from a direct
 * little-endian buffer that refill tops up from the channel. seekFrame moves the channel and
 * discards buffered bytes. framePosition counts frames delivered, and totalFrames caps it.
 */
package jp.norvevio.pids.companion.announcer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Minimal streaming WAV decoder for 8/16/24/32-bit PCM and IEEE-float WAV.
 * It mixes all channels equally to mono output.
 */
final class WavStreamingDecoder implements StreamingAudioDecoder {
	private static final int FORMAT_PCM = 1;
	private static final int FORMAT_IEEE_FLOAT = 3;
	private static final int FORMAT_EXTENSIBLE = 0xFFFE;
	/**
	 * Each refill reads at most this many bytes from the channel.
	 */
	private static final int READ_BUFFER_BYTES = 32768;

	private final FileChannel channel;
	private final int format;
	private final int channels;
	private final int sampleRate;
	private final int bitsPerSample;
	private final int blockAlign;
	private final long dataOffset;
	private final long dataLength;
	private final long totalFrames;
	/**
	 * Kept in read mode between calls; a limit of 0 means nothing is buffered.
	 */
	private final ByteBuffer input = ByteBuffer.allocateDirect(READ_BUFFER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
	private long framePosition;

	WavStreamingDecoder(Path path) throws IOException {
		channel = FileChannel.open(path, StandardOpenOption.READ);
		try {
			Header header = readHeader(channel);
			format = header.format();
			channels = header.channels();
			sampleRate = header.sampleRate();
			bitsPerSample = header.bitsPerSample();
			blockAlign = header.blockAlign();
			dataOffset = header.dataOffset();
			dataLength = header.dataLength();
			// Integer division drops a partial trailing frame, e.g. 10 data bytes with blockAlign
			// 4 give 2 frames.
			totalFrames = dataLength / blockAlign;
			channel.position(dataOffset);
			// Starts empty so the first readFrames call triggers a refill.
			input.limit(0);
		} catch (Throwable throwable) {
			channel.close();
			throw throwable;
		}
	}

	@Override
	public int sampleRate() {
		return sampleRate;
	}

	@Override
	public long totalFrames() {
		return totalFrames;
	}

	@Override
	public long framePosition() {
		return framePosition;
	}

	@Override
	public void seekFrame(long frame) throws IOException {
		// Clamps to [0, totalFrames], so seekFrame(-5) lands on frame 0 and any frame past the end
		// lands on totalFrames.
		framePosition = Math.max(0L, Math.min(frame, totalFrames));
		channel.position(dataOffset + framePosition * blockAlign);
		// Buffered bytes came from the old position and would decode as the wrong frames.
		input.limit(0);
	}

	@Override
	public int readFrames(float[] destination, int offset, int frameCount) throws IOException {
		// Never reads past the data chunk, so at the end this is 0 and the call returns 0.
		int available = (int) Math.min(frameCount, totalFrames - framePosition);
		int produced = 0;
		// Decodes whole frames from the buffer and refills only when less than one frame remains;
		// the loop stops early if refill cannot supply a full frame.
		while (produced < available && (input.remaining() >= blockAlign || refill())) {
			int frames = Math.min(available - produced, input.remaining() / blockAlign);
			for (int i = 0; i < frames; i++) {
				float sum = 0F;
				for (int ch = 0; ch < channels; ch++) sum += readSample(input, format, bitsPerSample);
				// Skips bytes in a frame beyond the channel samples, e.g. blockAlign 8 with 2
				// channels of 24-bit samples skips 8 - 6 = 2 bytes.
				int padding = blockAlign - channels * bytesPerSample(bitsPerSample);
				if (padding > 0) input.position(input.position() + padding);
				// Averages the channels, so left 0.8 and right 0.6 give 0.7, then clamps the
				// result to [-1, 1].
				destination[offset + produced + i] = Math.max(-1F, Math.min(1F, sum / channels));
			}
			produced += frames;
		}
		framePosition += produced;
		return produced;
	}

	@Override
	public void close() {
		try {
			channel.close();
		} catch (IOException ignored) {
		}
	}

	private boolean refill() throws IOException {
		// compact moves the leftover bytes of an incomplete frame to the front, so a frame split
		// across two reads is decoded whole; flip returns the buffer to read mode.
		input.compact();
		int read = channel.read(input);
		input.flip();
		return read > 0 && input.remaining() >= blockAlign;
	}

	private static Header readHeader(FileChannel channel) throws IOException {
		ByteBuffer riff = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		readFully(channel, riff);
		riff.flip();
		// fourCc packs the tag little-endian so it matches getInt on this little-endian buffer.
		if (riff.getInt() != fourCc("RIFF")) throw new IOException("Not a RIFF file");
		// The RIFF size field is not used; the chunk walk relies on the channel size instead.
		riff.getInt();
		if (riff.getInt() != fourCc("WAVE")) throw new IOException("Not a WAVE file");

		Integer format = null, channels = null, sampleRate = null, bits = null, blockAlign = null;
		long dataOffset = -1L, dataLength = -1L;
		ByteBuffer chunkHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		// Continues while a full 8-byte chunk header still fits in the file.
		while (channel.position() + 8L <= channel.size()) {
			chunkHeader.clear();
			readFully(channel, chunkHeader);
			chunkHeader.flip();
			int id = chunkHeader.getInt();
			// Chunk sizes are unsigned 32-bit, so they are widened rather than read as a negative
			// int.
			long size = Integer.toUnsignedLong(chunkHeader.getInt());
			long start = channel.position();
			// Clamped to the file size, so a truncated data chunk reports only the bytes that are
			// actually present.
			long end = Math.min(channel.size(), start + size);
			if (id == fourCc("fmt ")) {
				// At most 64 bytes of fmt are read; anything under the 16-byte basic layout is
				// rejected.
				int read = (int) Math.min(size, 64L);
				if (read < 16) throw new IOException("Invalid WAV fmt chunk");
				ByteBuffer fmt = ByteBuffer.allocate(read).order(ByteOrder.LITTLE_ENDIAN);
				readFully(channel, fmt);
				fmt.flip();
				int localFormat = Short.toUnsignedInt(fmt.getShort());
				channels = Short.toUnsignedInt(fmt.getShort());
				sampleRate = fmt.getInt();
				// Skips the byte-rate field, which nothing here uses.
				fmt.getInt();
				blockAlign = Short.toUnsignedInt(fmt.getShort());
				bits = Short.toUnsignedInt(fmt.getShort());
				// For extensible format, the first two bytes of the sub-format GUID at offset 24
				// hold the real format code (PCM or float).
				if (localFormat == FORMAT_EXTENSIBLE && fmt.limit() >= 26) {
					localFormat = Short.toUnsignedInt(fmt.getShort(24));
				}
				format = localFormat;
			} else if (id == fourCc("data")) {
				dataOffset = start;
				dataLength = end - start;
			}
			// RIFF chunks with an odd size are followed by one pad byte, which is skipped.
			long aligned = end + (size & 1L);
			channel.position(Math.min(channel.size(), aligned));
			// Stops once both fmt and data are known; if data comes first, the walk continues to
			// find fmt.
			if (format != null && dataOffset >= 0L) break;
		}
		if (format == null || channels == null || sampleRate == null || bits == null || blockAlign == null || dataOffset < 0L) {
			throw new IOException("Incomplete WAV header");
		}
		if (format != FORMAT_PCM && format != FORMAT_IEEE_FLOAT) throw new IOException("Unsupported WAV encoding " + format);
		if (channels <= 0 || channels > 8 || sampleRate <= 0 || blockAlign <= 0) {
			throw new IOException("Invalid WAV channel/rate/alignment values");
		}
		if (format == FORMAT_IEEE_FLOAT && bits != 32) {
			throw new IOException("Only 32-bit IEEE-float WAV is supported");
		}
		if (format == FORMAT_PCM && bits != 8 && bits != 16 && bits != 24 && bits != 32) {
			throw new IOException("Unsupported PCM WAV bit depth " + bits);
		}
		// A frame must hold one full sample per channel; extra bytes are treated as padding in
		// readFrames.
		if (blockAlign < channels * bytesPerSample(bits)) throw new IOException("Invalid WAV block alignment");
		return new Header(format, channels, sampleRate, bits, blockAlign, dataOffset, dataLength);
	}

	private static float readSample(ByteBuffer buffer, int format, int bits) {
		if (format == FORMAT_IEEE_FLOAT) return buffer.getFloat();
		return switch (bits) {
			// 8-bit PCM is unsigned around 128: byte 0 gives -1.0 and byte 255 gives 127/128.
			case 8 -> ((buffer.get() & 0xFF) - 128) / 128F;
			case 16 -> buffer.getShort() / 32768F;
			case 24 -> {
				// Little-endian 24-bit; the top byte is not masked, so its sign extends, e.g.
				// bytes 00 00 80 give -8388608 and therefore -1.0.
				int value = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8) | (buffer.get() << 16);
				yield value / 8_388_608F;
			}
			case 32 -> buffer.getInt() / 2_147_483_648F;
			default -> 0F;
		};
	}

	private static int bytesPerSample(int bits) {
		// Rounds up to whole bytes, e.g. 24 bits give 3 and 12 bits give 2.
		return (bits + 7) / 8;
	}

	/**
	 * The first character becomes the lowest byte, matching a little-endian int read of the same
	 * four bytes.
	 */
	private static int fourCc(String value) {
		return value.charAt(0) & 0xFF | (value.charAt(1) & 0xFF) << 8 | (value.charAt(2) & 0xFF) << 16 | (value.charAt(3) & 0xFF) << 24;
	}

	/**
	 * One read may fill the buffer only partly, so it loops; end of stream before the buffer is
	 * full is an error.
	 */
	private static void readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) throw new EOFException("Unexpected end of WAV file");
		}
	}

	private record Header(int format, int channels, int sampleRate, int bitsPerSample, int blockAlign, long dataOffset, long dataLength) {
	}
}
