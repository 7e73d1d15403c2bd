/*
 * Declares the six drawing calls used by cero effects. HollowCeroPixelLog records these calls and
 * replays them, and in doing so it expects three-value positions and four-value tints.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

public interface HollowCeroPixels {

	void billboard(String sheet, double[] c, double w, double frame, double[] tint, double spin, boolean flip);

	void soft(String sheet, double[] c, double w, double[] tint);

	void streak(double[] c, double[] dir, double len, double w, double[] tint);

	void flat(String sheet, double[] c, double[] n, double w, double frame, double[] tint);

	void beamImpact(double[] at, double ip, double span, double size, double[] tint, double seed, String sheet);

	void granRey(double[] at, double ip, double span, double b, double[] tint, double[] hot);
}
