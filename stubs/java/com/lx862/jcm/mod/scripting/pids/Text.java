package com.lx862.jcm.mod.scripting.pids;

/** Stand-in for JCM's script Text builder: what to draw where; drawing records it in the context. */
public final class Text {
	private String text = "";
	private double x;
	private double y;
	private double scale = 1;
	private int color;
	private String align = "left";

	private Text() {
	}

	public static Text create(String comment) {
		return new Text();
	}

	public Text text(String text) {
		this.text = text;
		return this;
	}

	public Text pos(double x, double y) {
		this.x = x;
		this.y = y;
		return this;
	}

	/**
	 * This stub ignores the width and height, unlike JCM, where size sets the area the text is
	 * laid out in.
	 */
	public Text size(double width, double height) {
		return this;
	}

	public Text scale(double scale) {
		this.scale = scale;
		return this;
	}

	public Text color(int color) {
		this.color = color;
		return this;
	}

	public Text leftAlign() {
		align = "left";
		return this;
	}

	public Text centerAlign() {
		align = "center";
		return this;
	}

	public Text rightAlign() {
		align = "right";
		return this;
	}

	public void draw(PIDSScriptContext context) {
		context.drawn.add(this);
	}

	public String text() {
		return text;
	}

	public double y() {
		return y;
	}

	@Override
	public String toString() {
		return String.format("(%.0f,%.0f %s x%.1f #%06X) %s", x, y, align, scale, color, text);
	}
}
