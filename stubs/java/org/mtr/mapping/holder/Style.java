package org.mtr.mapping.holder;

/** Stand-in for MTR's mapped Style: a font (null for the default) and bold and italic flags. */
public record Style(Identifier font, boolean bold, boolean italic) {
	private static final Style EMPTY = new Style(null, false, false);

	public static Style getEmptyMapped() {
		return EMPTY;
	}

	public Style withFont(Identifier font) {
		return new Style(font, bold, italic);
	}

	public Style withBold(boolean bold) {
		return new Style(font, bold, italic);
	}

	public Style withItalic(boolean italic) {
		return new Style(font, bold, italic);
	}
}
