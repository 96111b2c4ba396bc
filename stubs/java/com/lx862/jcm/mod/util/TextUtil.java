package com.lx862.jcm.mod.util;

import org.mtr.mapping.holder.Identifier;
import org.mtr.mapping.holder.Style;

/** Stand-in for JCM's TextUtil: a style in the given font. */
public final class TextUtil {
	private TextUtil() {
	}

	public static Style withFontStyle(Identifier fontId) {
		return Style.getEmptyMapped().withFont(fontId);
	}
}
