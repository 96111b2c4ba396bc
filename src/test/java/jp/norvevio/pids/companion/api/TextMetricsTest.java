/*
 * Tests text measurement as seen through NorvevioPidsBridge: a miss returns null and queues the
 * text, and a tick on the client thread measures it. Later calls are served from the cache until a
 * resource reload bumps the revision and empties it. A second test drives TextMetrics.measure with
 * a hand-made glyph provider to check how advances and ink bounds combine.
 */
package jp.norvevio.pids.companion.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.norvevio.pids.companion.TestClient;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import org.junit.jupiter.api.Test;

class TextMetricsTest {
    private static final String FONT = "minecraft:default";
    private static final String TEXT = "まもなく 1番線";

    @Test
    void aMeasurementIsQueuedMeasuredOnTheClientTickServedFromTheCacheAndDroppedOnReload() throws InterruptedException {
        TestClient.initialize();
        final class_310 client = new class_310();
        // Clears results from any earlier test so the first lookup misses.
        MinecraftTextMetrics.invalidate();
        assertNull(NorvevioPidsBridge.textMetricsJson(TEXT, FONT));
        // Asking twice for the same text and font queues it only once.
        assertNull(NorvevioPidsBridge.textMetricsJson(TEXT, FONT));
        assertEquals(1, MinecraftTextMetrics.pendingCountForTesting());

        final Thread otherThread = new Thread(() -> MinecraftTextMetrics.tick(client));
        otherThread.start();
        otherThread.join();
        assertEquals(1, MinecraftTextMetrics.pendingCountForTesting(), "only the client thread measures");

        MinecraftTextMetrics.tick(client);
        assertEquals(0, MinecraftTextMetrics.pendingCountForTesting());
        // Four wide glyphs of 8 pixels, a space, a digit of 5 and two wide glyphs, each advancing one more.
        final String json = "{\"advance\":64.0,\"inkLeft\":0,\"inkTop\":0,\"inkRight\":63.0,\"inkBottom\":8.0,\"ascent\":7.0,\"descent\":1.0}";
        assertEquals(json, NorvevioPidsBridge.textMetricsJson(TEXT, FONT));
        assertEquals(json, NorvevioPidsBridge.textMetricsJson(TEXT, FONT));
        // textWidth reports the 64.0 advance as an int; empty text gives 0.
        assertEquals(64, NorvevioPidsBridge.textWidth(TEXT, FONT));
        assertEquals(0, NorvevioPidsBridge.textWidth("", FONT));

        final long revision = NorvevioPidsBridge.textMetricsRevision();
        // An empty class_3300 is enough to trigger the reload listener, which raises the revision
        // and drops cached measurements.
        ResourceManagerHelper.get(class_3264.field_14188).reload(new class_3300() {
        });
        assertTrue(NorvevioPidsBridge.textMetricsRevision() > revision);
        assertNull(NorvevioPidsBridge.textMetricsJson(TEXT, FONT));
        assertNull(NorvevioPidsBridge.textMetricsJson("x".repeat(2049), FONT));
        // One client tick measures the text again after the reload.
        MinecraftTextMetrics.tick(client);
        assertNotNull(NorvevioPidsBridge.textMetricsJson(TEXT, FONT));
    }

    @Test
    void measureAddsAdvancesAndUnitesInkAroundTheBaseline() {
        final TextMetrics.GlyphMetricProvider provider = codePoint -> switch (codePoint) {
            // Judging by the expected results, the arguments are advance, then ink left, top,
            // right and bottom relative to the glyph's origin.
            case 'a' -> new TextMetrics.GlyphMetric(6, 1, 2, 5, 9, true);
            case ' ' -> new TextMetrics.GlyphMetric(4, 0, 0, 0, 0, false);
            case 0x1F600 -> new TextMetrics.GlyphMetric(10, 0, -1, 9, 8, true);
            default -> null;
        };
        // Traced: 'a' adds 6 with ink x 1–5 and y 2–9, the space adds 4, and '?' has no metric and
        // adds nothing. The surrogate pair is read as one code point starting at x 10, so its ink
        // spans 10–19 and y -1–8. That gives advance 20 with ink left 1, top -1, right 19 and
        // bottom 9.
        assertEquals(new TextMetrics(20, 1, -1, 19, 9, 8, 2), TextMetrics.measure("a ?\uD83D\uDE00", provider));
        // Spaces only advance, 4 each, and leave every ink and line value at 0.
        assertEquals(new TextMetrics(8, 0, 0, 0, 0, 0, 0), TextMetrics.measure("  ", provider));
        assertEquals(new TextMetrics(0, 0, 0, 0, 0, 0, 0), TextMetrics.measure("", provider));
        // In JSON the advance is written as a float, while zero ink and line values appear as
        // plain integers.
        assertEquals("{\"advance\":4.0,\"inkLeft\":0,\"inkTop\":0,\"inkRight\":0,\"inkBottom\":0,\"ascent\":0,\"descent\":0}",
                TextMetrics.measure(" ", provider).toJson());
    }
}
