/*
 * Holds a positioned, scaled, coloured piece of text as an immutable value.
 */
package net.mcreator.bleachcraft.client.hotbar;

public record CircleNumber(String text, double x, double y, float scale, int color, boolean heavy) {

	/**
	 * Shorter form that always sets heavy to false.
	 */
	public CircleNumber(String text, double x, double y, float scale, int color) {
		this(text, x, y, scale, color, false);
	}
}
