package jp.norvevio.pids.companion.announcer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Opens a streaming decoder for an OGG/Vorbis or WAV file, chosen by the file's header. */
@FunctionalInterface
interface StreamingAudioDecoderFactory {
    StreamingAudioDecoderFactory DEFAULT = path -> {
        final String header;
        try (InputStream inputStream = Files.newInputStream(path)) {
            header = new String(inputStream.readNBytes(12), StandardCharsets.ISO_8859_1);
        }
        if (header.startsWith("OggS")) return new OggVorbisStreamingDecoder(path);
        if (header.startsWith("RIFF") && header.startsWith("WAVE", 8)) return new WavStreamingDecoder(path);
        throw new IOException("Not an OGG/Vorbis or WAV file: " + path);
    };

    StreamingAudioDecoder open(Path path) throws IOException;
}
