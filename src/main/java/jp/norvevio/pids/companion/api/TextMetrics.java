/*
 * Combines per-code-point glyph metrics into a line's total advance and ink bounding box, and
 * derives ascent and descent from the box against a baseline at 7. measure walks the code points
 * and shifts each glyph's horizontal ink by the pen position so far. deterministicFallback feeds
 * measure a fixed-width provider, and toJson writes zero for values that are zero or not finite.
 */
package jp.norvevio.pids.companion.api;

import java.util.Locale;

/**
 * Advance and ink measurement for a line of Minecraft text. Ascent and
 * descent are relative to a nominal baseline at pixel 7.
 */
public record TextMetrics(
		double advance,
		double inkLeft,
		double inkTop,
		double inkRight,
		double inkBottom,
		double ascent,
		double descent
) {
	static final double NOMINAL_BASELINE = 7.0;

	private static final TextMetrics EMPTY = new TextMetrics(0, 0, 0, 0, 0, 0, 0);

	static TextMetrics measure(String text, GlyphMetricProvider provider) {
		// Null or empty text gives all zeros.
		if (text == null || text.isEmpty()) return EMPTY;
		double advance = 0;
		// Infinite starting bounds stay infinite when no glyph has ink, which the check after the
		// loop detects.
		double inkLeft = Double.POSITIVE_INFINITY;
		double inkTop = Double.POSITIVE_INFINITY;
		double inkRight = Double.NEGATIVE_INFINITY;
		double inkBottom = Double.NEGATIVE_INFINITY;

		for (int index = 0; index < text.length();) {
			final int codePoint = text.codePointAt(index);
			// Steps past both halves of a surrogate pair, so each code point is measured once.
			index += Character.charCount(codePoint);
			final GlyphMetric metric = provider.metric(codePoint);
			// A null metric adds neither ink nor advance.
			if (metric == null) continue;
			if (metric.hasInk()) {
				// Horizontal ink is offset by the pen position, e.g. fallback "ab" puts a at 0–6
				// and b at 6–12, giving inkRight 12; vertical bounds need no offset.
				inkLeft = Math.min(inkLeft, advance + metric.inkLeft());
				inkTop = Math.min(inkTop, metric.inkTop());
				inkRight = Math.max(inkRight, advance + metric.inkRight());
				inkBottom = Math.max(inkBottom, metric.inkBottom());
			}
			advance += metric.advance();
		}

		// With no inked glyph, only the advance is reported.
		if (!Double.isFinite(inkLeft)) {
			return new TextMetrics(advance, 0, 0, 0, 0, 0, 0);
		}
		// Ascent is 7 - inkTop and descent is inkBottom - 7, both floored at 0; fallback ink from
		// 0 to 8 gives ascent 7 and descent 1.
		return new TextMetrics(
				advance,
				inkLeft,
				inkTop,
				inkRight,
				inkBottom,
				Math.max(0, NOMINAL_BASELINE - inkTop),
				Math.max(0, inkBottom - NOMINAL_BASELINE)
		);
	}

	/**
	 * Approximate metrics that need no Minecraft font data: whitespace advances
	 * 4 units, wide CJK glyphs 9 and all other glyphs 6.
	 */
	static TextMetrics deterministicFallback(String text) {
		// Example: "あ a" gives 9 + 4 + 6 = 19 advance.
		return measure(text, codePoint -> {
			if (Character.isWhitespace(codePoint)) return new GlyphMetric(4, 0, 0, 0, 0, false);
			final double width = isWide(codePoint) ? 9 : 6;
			return new GlyphMetric(width, 0, 0, width, 8, true);
		});
	}

	/**
	 * Wide means the Han, Hiragana, Katakana or Hangul scripts, or the fullwidth form ranges.
	 */
	private static boolean isWide(int codePoint) {
		final Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
		return script == Character.UnicodeScript.HAN
				|| script == Character.UnicodeScript.HIRAGANA
				|| script == Character.UnicodeScript.KATAKANA
				|| script == Character.UnicodeScript.HANGUL
				|| codePoint >= 0xFF01 && codePoint <= 0xFF60
				|| codePoint >= 0xFFE0 && codePoint <= 0xFFE6;
	}

	public String toJson() {
		return String.format(
				Locale.ROOT,
				"{\"advance\":%s,\"inkLeft\":%s,\"inkTop\":%s,\"inkRight\":%s,\"inkBottom\":%s,\"ascent\":%s,\"descent\":%s}",
				number(advance), number(inkLeft), number(inkTop), number(inkRight), number(inkBottom), number(ascent), number(descent)
		);
	}

	private static String number(double value) {
		// Zero and non-finite values become "0", so output never contains -0.0, NaN or Infinity,
		// which JSON cannot represent.
		return Double.isFinite(value) && value != 0 ? Double.toString(value) : "0";
	}

	@FunctionalInterface
	interface GlyphMetricProvider {
		GlyphMetric metric(int codePoint);
	}

	record GlyphMetric(double advance, double inkLeft, double inkTop, double inkRight, double inkBottom, boolean hasInk) {
	}
}
