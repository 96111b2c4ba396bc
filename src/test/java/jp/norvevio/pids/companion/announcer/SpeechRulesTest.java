package jp.norvevio.pids.companion.announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class SpeechRulesTest {
    @Test
    void numbersAndTimesAreReadInJapanese() {
        assertEquals("零", JapaneseSpeechFormatter.number(0));
        assertEquals("十一", JapaneseSpeechFormatter.number(11));
        assertEquals("二十", JapaneseSpeechFormatter.number(20));
        assertEquals("千二百三十四", JapaneseSpeechFormatter.number(1234));
        assertEquals("一万", JapaneseSpeechFormatter.number(10_000));
        assertEquals("一億一", JapaneseSpeechFormatter.number(100_000_001));
        assertEquals("マイナス五", JapaneseSpeechFormatter.number(-5));
        final long nineOClock = ZonedDateTime.of(2026, 12, 10, 9, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals("九時", JapaneseSpeechFormatter.time(nineOClock, ZoneOffset.UTC));
        assertEquals("二十一時三十四分", JapaneseSpeechFormatter.time(nineOClock + (12 * 60 + 34) * 60_000L, ZoneOffset.UTC));
    }

    @Test
    void routeNamesSplitIntoDirectionAndServiceType() {
        final RouteSpeechMetadata metadata = RouteSpeechMetadata.parse("東西線|Tozai Line||東京行き|Tokyo|||快速|Rapid");
        assertEquals("東西線|Tozai Line", metadata.baseName());
        assertEquals("東京行き", metadata.direction());
        assertEquals("快速", metadata.serviceType());
        assertEquals("東京方面", metadata.directionAnnouncement());
        assertEquals("東京方面　快速", metadata.qualifierText());
        assertEquals("新宿方面", RouteSpeechMetadata.parse("線||新宿行").directionAnnouncement());
        assertEquals("新宿方面", RouteSpeechMetadata.parse("線||新宿方面").directionAnnouncement());
        assertEquals("", RouteSpeechMetadata.parse("線||行き").directionAnnouncement());
        final RouteSpeechMetadata plain = RouteSpeechMetadata.parse("山手線");
        assertFalse(plain.hasSpeechQualifier());
        assertEquals("", plain.qualifierText());
        assertEquals("各停", RouteSpeechMetadata.parse("線|||各停").qualifierText());
    }

    @Test
    void platformNamesAreSpokenAsNoriba() {
        assertEquals("一番のりば", StationAnnouncer.normalizePlatformForSpeech("1番線"));
        assertEquals("一番のりば", StationAnnouncer.normalizePlatformForSpeech("１番線"));
        assertEquals("十二A番のりば", StationAnnouncer.normalizePlatformForSpeech("12A"));
        assertEquals("三番のりば", StationAnnouncer.normalizePlatformForSpeech("Platform 3"));
        assertEquals("三番のりば", StationAnnouncer.normalizePlatformForSpeech("三番のりば"));
        assertEquals("北口のりば", StationAnnouncer.normalizePlatformForSpeech("北口"));
        assertEquals("こののりば", StationAnnouncer.normalizePlatformForSpeech("番線"));
    }

    @Test
    void onlyAVehicleAtRestOnARouteAndPlatformIsDocked() {
        assertTrue(StationAnnouncer.isDockedVehicleSnapshot(true, 0.0, 201, 101));
        assertTrue(StationAnnouncer.isDockedVehicleSnapshot(true, -0.000001, 201, 101));
        assertFalse(StationAnnouncer.isDockedVehicleSnapshot(true, 0.02, 201, 101));
        assertFalse(StationAnnouncer.isDockedVehicleSnapshot(false, 0.0, 201, 101));
        assertFalse(StationAnnouncer.isDockedVehicleSnapshot(true, Double.NaN, 201, 101));
        assertFalse(StationAnnouncer.isDockedVehicleSnapshot(true, 0.0, 0, 101));
        assertFalse(StationAnnouncer.isDockedVehicleSnapshot(true, 0.0, 201, 0));
    }
}
