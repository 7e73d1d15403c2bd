package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The Voice's portrait: a posed player-model figure with a question decal,
 * rising motes, and a dithered glow behind it.
 */
final class VoicePortrait {
	/** Pose steps per second. */
	static final int FPS = 12;
	/** Seconds per half of the decal's colour pulse. */
	static final float PULSE_SECONDS = 1.2F;

	/** Where the camera looks, in model space. */
	static final double[] FOCUS = { 0.0, 20.0, 0.0 };
	/**
	 * Used with FOCUS to place the camera's anchor inside the frame.
	 */
	static final double TOP = 33.5; // model height mapped to the frame's top

	private static @Nullable PosedFigure figure;
	/**
	 * Set before the load, so a failed read is not retried each frame and figure stays null.
	 */
	private static boolean tried;

	static final float GLOW = 0.3F;

	private VoicePortrait() {}

	/** The figure, loaded once; null if it could not be read. */
	static @Nullable PosedFigure figure() {
		if (!tried) {
			tried = true;
			figure = PosedFigure.load(Minecraft.getInstance().getResourceManager(),
					Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/models/playermodel_male.geo.json"),
					Identifier.fromNamespaceAndPath("bleachcraft", "tutorial/lost_soul_pose.animation.json"));
			if (figure == null)
				BleachcraftMod.LOGGER.warn("The tutorial's Voice figure could not be read; the Voice has no portrait.");
		}
		return figure;
	}

	/** The pose step at {@code t}, at {@link #FPS}. */
	static int step(float t, boolean still) {
		// A still figure always shows its first pose step.
		return still ? 0 : (int) Math.floor(t * FPS);
	}

	/** The pulse's beat: 0 or 1, flipping every {@link #PULSE_SECONDS}. */
	static int pulse(float t, boolean still) {
		// At t = 1.3 the beat is floor(1.08) % 2 = 1; at t = 2.5 it is 2 % 2 = 0.
		return still ? 0 : (int) Math.floor(t / PULSE_SECONDS) % 2;
	}

	/** The motes' climb, in 6 fps ticks. */
	static int mote(float t, boolean still) {
		return still ? 0 : (int) Math.floor(t * 6.0F);
	}

	/** Paint the figure at {@code cols} x {@code rows} pixels with its decal and
	 *  the rising motes. */
	static NativeImage paint(PosedFigure fig, int cols, int rows, double scale, double[] anchor,
			int step, int pulse, int mote) {
		Map<String, double[]> pose = fig.poseAt("lost_soul_pose", step / (double) FPS);
		PosedFigure.Decal decal = new PosedFigure.Decal(PosedFigure.QUESTION,
				pulse == 1 ? 0xB9C6F2 : 0xEEF1F5, new double[] { 0.14, 0.12, 0.86, 0.88 });
		int[] data = fig.render(pose, cols, rows,
				new PosedFigure.Camera(0.4, 0.05, scale, FOCUS, anchor, 70.0), decal);
		NativeImage image = new NativeImage(cols, rows, true);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				int colour = data[y * cols + x];
				// Pixels with zero alpha are left unset.
				if (colour >>> 24 != 0) // only pixels the render covered
					image.setPixel(x, y, colour);
			}
		}
		// Motes climb from the bottom and fade as they rise.
		for (int k = 0; k < 12; k++) {
			// Each mote cycles through 48 ticks; the 7-tick offset per mote keeps the twelve out
			// of step.
			int life = (mote + k * 7) % 48;
			// Math.max(1, ...) keeps the modulus from being zero on a very narrow image.
			int mx = Math.round(cols * 0.12F + (k * 13) % Math.max(1, Math.round(cols * 0.7F))
					+ (float) Math.sin((mote + k * 5) * 0.4));
			// Starts at 92% of the height and climbs rows/56 per tick, so at tick 47 it is about
			// 8% of the height from the top.
			int my = Math.round(rows * 0.92F - life * (rows / 56.0F));
			// Motes outside the image, or on its top row, are skipped.
			if (my <= 0 || my >= rows || mx < 0 || mx >= cols)
				continue;
			// Alpha falls from 204 at birth to about 4 on the last tick.
			MenuPaint.over(image, mx, my, MenuPaint.argb(Math.round(204.0F * (1.0F - life / 48.0F)), 0xB0, 0xC0, 0xDC));
		}
		return image;
	}

	/** A dithered radial glow around ({@code cx}, {@code cy}). */
	static NativeImage glow(int cols, int rows, float cx, float cy, float r, float strength) {
		// Weighting y by 1.2 makes the glow fall off faster vertically, so it is wider than tall.
		return MenuPaint.ditherField(cols, rows, new int[] { 0x7D, 0x8F, 0xD6, 0xFF }, 5, (x, y) ->
				strength * MenuPaint.clamp01(1.0F - (float) Math.hypot(x - cx, (y - cy) * 1.2F) / r));
	}
}
