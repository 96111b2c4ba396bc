package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path directory;

    private StationAnnouncerConfig load(String json) throws IOException {
        final Path path = directory.resolve("station_announcer.json");
        Files.writeString(path, json);
        return StationAnnouncerConfig.loadOrCreate(path);
    }

    @Test
    void aMissingConfigIsCreatedWithTheDefaults() throws IOException {
        final Path path = directory.resolve("gurigrui_pids_companion").resolve("station_announcer.json");
        final StationAnnouncerConfig config = StationAnnouncerConfig.loadOrCreate(path);
        assertTrue(Files.isRegularFile(path));
        assertEquals(30, config.voicevox.oddPlatformSpeakerId);
        assertEquals("departure_default.ogg", config.routeNameMelodies.get("default").file);
        assertEquals(30, JsonParser.parseString(Files.readString(path)).getAsJsonObject()
                .getAsJsonObject("voicevox").get("oddPlatformSpeakerId").getAsInt());
        assertEquals(config.signature(), StationAnnouncerConfig.loadOrCreate(path).signature());
    }

    @Test
    void outOfRangeValuesAreNormalized() throws IOException {
        final StationAnnouncerConfig config = load("{\"volume\":3,\"maxSimultaneousAnnouncements\":0,\"maxReadyAnnouncements\":1000,"
                + "\"voicevox\":{\"endpoints\":[\" http://127.0.0.1:50021/ \",\"\"],\"connectTimeoutMillis\":1},"
                + "\"timings\":{\"arrivalFinalTargetMillis\":1000,\"arrivalFinalPrepareMillis\":5000},"
                + "\"audioMixer\":{\"audibleRadiusBlocks\":100,\"farFadeStartBlocks\":500,\"preferredSampleRate\":1},"
                + "\"globalTimeline\":{\"scanMillis\":4000,\"feedTimeoutMillis\":2000}}");
        assertEquals(1.0f, config.volume);
        assertEquals(24, config.maxSimultaneousAnnouncements);
        assertEquals(256, config.maxReadyAnnouncements);
        assertEquals(List.of("http://127.0.0.1:50021", "http://127.0.0.1:50022"), config.voicevox.endpoints);
        assertEquals(250, config.voicevox.connectTimeoutMillis);
        assertEquals(40_000L, config.timings.arrivalFinalTargetMillis);
        assertEquals(40_000L, config.timings.arrivalFinalPrepareMillis);
        assertEquals(80.0, config.audioMixer.farFadeStartBlocks);
        assertEquals(48_000, config.audioMixer.preferredSampleRate);
        assertEquals(8_000L, config.globalTimeline.feedTimeoutMillis);
        assertTrue(config.sounds.chime != null && config.performance != null && config.voiceParts != null);
    }

    @Test
    void aLegacySpatialAudioBlockMigratesIntoTheMixerOnlyWithoutOne() throws IOException {
        final String legacy = "\"spatialAudio\":{\"audibleRadiusBlocks\":100,\"referenceDistanceBlocks\":4,\"rolloffPerBlock\":0.5,"
                + "\"farFadeStartBlocks\":90,\"sourceFadeMillis\":300,\"sourceHeightOffsetBlocks\":1}";
        final StationAnnouncerConfig migrated = load("{" + legacy + "}");
        assertEquals(100.0, migrated.audioMixer.audibleRadiusBlocks);
        assertEquals(4.0, migrated.audioMixer.referenceDistanceBlocks);
        assertEquals(2.0, migrated.audioMixer.rolloffFactor);
        assertEquals(90.0, migrated.audioMixer.farFadeStartBlocks);
        assertEquals(300L, migrated.audioMixer.fadeOutMillis);
        assertEquals(1.0, migrated.audioMixer.sourceHeightOffsetBlocks);
        final StationAnnouncerConfig kept = load("{" + legacy + ",\"audioMixer\":{\"audibleRadiusBlocks\":200}}");
        assertEquals(200.0, kept.audioMixer.audibleRadiusBlocks);
        assertEquals(1.4, kept.audioMixer.rolloffFactor);
    }

    @Test
    void misDecodedJapaneseSpeakerNamesAreReset() throws IOException {
        final StationAnnouncerConfig config = load("{\"voicevox\":{\"oddPlatformSpeakerName\":\"螂ｳ諤ｧ5\\uFFFD\",\"evenPlatformSpeakerName\":\"縺\","
                + "\"oddPlatformFallbackSpeakerNames\":[\"四国めたん\",\"逕ｷ\"],\"evenPlatformFallbackSpeakerNames\":[\"玄野武宏\"]}}");
        assertEquals("女性5", config.voicevox.oddPlatformSpeakerName);
        assertEquals("男性3", config.voicevox.evenPlatformSpeakerName);
        assertEquals(List.of("四国めたん", "九州そら", "冥鳴ひまり"), config.voicevox.oddPlatformFallbackSpeakerNames);
        assertEquals(List.of("玄野武宏"), config.voicevox.evenPlatformFallbackSpeakerNames);
    }
}
