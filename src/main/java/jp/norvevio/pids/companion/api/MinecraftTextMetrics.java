/*
 * Lets any thread ask for text metrics, while measuring happens in batches during client ticks and
 * results are cached. requestJson returns cached JSON, or records the key as pending under the
 * current revision and queues it. tick drains up to 64 queued requests per call and measures them
 * outside the lock. invalidate bumps the revision and clears all state, so results measured for
 * older requests are discarded. CACHE, PENDING, REQUESTS and revision are shared and are accessed
 * only while holding LOCK.
 */
package jp.norvevio.pids.companion.api;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BiFunction;

import jp.norvevio.pids.companion.mixin.GlyphRendererAccessor;
import jp.norvevio.pids.companion.mixin.TextRendererAccessor;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_377;
import net.minecraft.class_379;
import net.minecraft.class_382;
import net.minecraft.class_384;

/**
 * Builds exact Minecraft text metrics on the client thread from glyph data.
 * Other threads only queue a request and read cached results.
 */
public final class MinecraftTextMetrics {
	private static final int MAX_REQUESTS_PER_TICK = 64;
	/**
	 * Once this many keys are pending, new keys are refused until the queue drains.
	 */
	private static final int MAX_PENDING_REQUESTS = 2048;
	private static final int MAX_CACHED_METRICS = 8192;
	private static final int MAX_TEXT_LENGTH = 2048;

	private static final Object LOCK = new Object();
	private static final Map<Key, TextMetrics> CACHE = new HashMap<>();
	/**
	 * Maps each queued key to the revision it was queued under; this prevents duplicate queueing
	 * and lets a stale removal be told apart.
	 */
	private static final Map<Key, Long> PENDING = new HashMap<>();
	private static final Queue<Request> REQUESTS = new ArrayDeque<>();
	private static long revision = 0L;

	private MinecraftTextMetrics() {
	}

	static String requestJson(String text, String fontId) {
		// Invalid or overlong input returns null, the same result as a request that is still
		// queued.
		if (text == null || fontId == null || fontId.isEmpty() || text.length() > MAX_TEXT_LENGTH) return null;
		final Key key = new Key(text, fontId);
		synchronized (LOCK) {
			final TextMetrics cached = CACHE.get(key);
			if (cached != null) return cached.toJson();
			// Already queued, or the pending table is full: returns null without queueing, and the
			// caller can ask again later.
			if (PENDING.containsKey(key) || PENDING.size() >= MAX_PENDING_REQUESTS) return null;
			PENDING.put(key, revision);
			REQUESTS.add(new Request(key, revision));
			return null;
		}
	}

	public static void tick(class_310 client) {
		// Leaves the queue untouched unless the client, its field_1772 and the method_18854 check
		// are all present.
		if (client == null || client.field_1772 == null || !client.method_18854()) return;
		drain(MAX_REQUESTS_PER_TICK, (text, fontId) -> measureExact(client, text, fontId));
	}

	public static void invalidate() {
		synchronized (LOCK) {
			// Requests already polled by drain keep the old revision, so their results fail the
			// revision check and are not cached.
			revision++;
			CACHE.clear();
			PENDING.clear();
			REQUESTS.clear();
		}
	}

	public static long revision() {
		synchronized (LOCK) {
			return revision;
		}
	}

	private static TextMetrics measureExact(class_310 client, String text, String fontId) {
		// Returning null drops the request without caching it, so a later requestJson for the same
		// key queues it again.
		if (!client.method_18854()) return null;
		try {
			final class_327 textRenderer = client.field_1772;
			final TextRendererAccessor accessor = (TextRendererAccessor)textRenderer;
			final class_377 storage = accessor.gurigrui$getFontStorage(new class_2960(fontId));
			final boolean validateAdvance = accessor.gurigrui$getValidateAdvance();
			return TextMetrics.measure(text, codePoint -> metric(storage, codePoint, validateAdvance));
		} catch (Exception | LinkageError ignored) {
			return null;
		}
	}

	static int drainForTesting(int limit, BiFunction<String, String, TextMetrics> measurer) {
		return drain(limit, measurer);
	}

	private static int drain(int limit, BiFunction<String, String, TextMetrics> measurer) {
		int processed = 0;
		// A negative limit is treated as 0, so nothing is drained.
		while (processed < Math.max(0, limit)) {
			final Request request;
			synchronized (LOCK) {
				// Only the poll is done under the lock; measuring outside it keeps requesting
				// threads from blocking on glyph lookups.
				request = REQUESTS.poll();
			}
			if (request == null) break;
			TextMetrics measured;
			try {
				measured = measurer.apply(request.key().text(), request.key().fontId());
			} catch (RuntimeException | LinkageError ignored) {
				measured = null;
			}
			synchronized (LOCK) {
				if (request.revision() == revision && measured != null) {
					// When the cache is full it is emptied entirely rather than evicting single
					// entries.
					if (CACHE.size() >= MAX_CACHED_METRICS) CACHE.clear();
					CACHE.put(request.key(), measured);
				}
				// Removes the entry only if it still holds this request's revision, so a key
				// queued again after invalidate stays pending.
				PENDING.remove(request.key(), request.revision());
				processed++;
			}
		}
		return processed;
	}

	static int pendingCountForTesting() {
		synchronized (LOCK) {
			return PENDING.size();
		}
	}

	private static TextMetrics.GlyphMetric metric(class_377 storage, int codePoint, boolean validateAdvance) {
		final class_379 glyph = storage.method_2011(codePoint, validateAdvance);
		final class_382 glyphRenderer = storage.method_2014(codePoint);
		final double advance = glyph.method_16798(false);
		// A glyph whose renderer is a class_384 adds only its advance and no ink box.
		if (glyphRenderer instanceof class_384) return new TextMetrics.GlyphMetric(advance, 0, 0, 0, 0, false);

		final GlyphRendererAccessor bounds = (GlyphRendererAccessor)glyphRenderer;

		// Shift the glyph bounds by the three-unit render offset so they are
		// comparable with the nominal baseline at y=7.
		final float verticalRenderShift = 3.0F;
		return new TextMetrics.GlyphMetric(
				advance,
				bounds.gurigrui$getMinX(),
				bounds.gurigrui$getMinY() - verticalRenderShift,
				bounds.gurigrui$getMaxX(),
				bounds.gurigrui$getMaxY() - verticalRenderShift,
				true
		);
	}

	private record Key(String text, String fontId) {
	}

	private record Request(Key key, long revision) {
	}
}
