package jp.norvevio.pids.companion.api;

import com.lx862.jcm.mod.util.TextUtil;

import jp.norvevio.pids.companion.NorvevioPidsCompanionClient;

import org.mtr.mapping.holder.Identifier;
import org.mtr.mapping.holder.MutableText;
import org.mtr.mapping.mapper.GraphicsHolder;
import org.mtr.mapping.mapper.TextHelper;

/**
 * Static entry points that expose companion data and text measurement to
 * extension modules.
 */
public final class NorvevioPidsBridge {
	private NorvevioPidsBridge() {
	}

	/**
	 * Delegates to the companion monitor.
	 */
	public static long revision() {
		return NorvevioPidsCompanionClient.MONITOR.revision();
	}

	public static long currentMillis() {
		return NorvevioPidsCompanionClient.MONITOR.currentMillis();
	}

	/**
	 * Measures the text in the given font with {@link GraphicsHolder#getTextWidth}.
	 * Returns 0 for empty input and -1 if measuring fails.
	 */
	public static int textWidth(String text, String fontId) {
		// Null or empty input returns 0. Only failures return -1.
		if (text == null || text.isEmpty() || fontId == null || fontId.isEmpty()) return 0;
		try {
			final MutableText styledText = TextHelper.setStyle(
					TextHelper.literal(text),
					TextUtil.withFontStyle(new Identifier(fontId)).withBold(false).withItalic(false)
			);
			return GraphicsHolder.getTextWidth(styledText);
		} catch (Exception | LinkageError exception) {
			return -1;
		}
	}

	/**
	 * Thread-safe exact text measurement. Returns the cached metrics as JSON, or
	 * null while the request is queued or cannot be made.
	 */
	public static String textMetricsJson(String text, String fontId) {
		// Callers poll again while this returns null. A change in textMetricsRevision means
		// earlier results were discarded.
		return MinecraftTextMetrics.requestJson(text, fontId);
	}

	public static long textMetricsRevision() {
		return MinecraftTextMetrics.revision();
	}

	public static void registerPlatforms(String boardKey, String platformIdsCsv) {
		NorvevioPidsCompanionClient.MONITOR.registerBoardCsv(boardKey, platformIdsCsv);
	}

	public static void unregisterBoard(String boardKey) {
		NorvevioPidsCompanionClient.MONITOR.unregisterBoard(boardKey);
	}

	public static String nearestCancellationForBoardJson(String boardKey) {
		return NorvevioPidsCompanionClient.MONITOR.nearestCancellationForBoardJson(boardKey);
	}

	public static String cancellationsForBoardJson(String boardKey) {
		return NorvevioPidsCompanionClient.MONITOR.cancellationsForBoardJson(boardKey);
	}

	public static String nearestCancellationJson(String platformIdsCsv) {
		return NorvevioPidsCompanionClient.MONITOR.nearestCancellationJson(platformIdsCsv);
	}
}
