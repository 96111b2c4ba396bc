package org.mtr.mapping.mapper;

import org.mtr.mapping.holder.MutableText;
import org.mtr.mapping.holder.Style;

/** Stand-in for MTR's TextHelper. */
public final class TextHelper {
	private TextHelper() {
	}

	public static MutableText literal(String text) {
		return new MutableText(text, Style.getEmptyMapped());
	}

	public static MutableText setStyle(MutableText text, Style style) {
		return new MutableText(text.text(), style);
	}
}
