package net.mcreator.bleachcraft.client.menu;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectFog;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.mcreator.bleachcraft.client.hud.BleachHudPipelines;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * The menus' ground: a gradient field, fog that advances at
 * {@code panoramaSpeed}, and a vignette around the origin.
 */
final class MenuGround implements AutoCloseable {
	/** Window pixels per texel of the field and the vignette. */
	private static final int RAMP_PIXEL = 5;

	/** Dark corners, strengthening away from the origin. */
	private static final int[][] VIGNETTE = CharacterSelectRamps.ramp(new int[][] {{6, 7, 10, 0}, {6, 7, 10, 0}, {6, 7, 10, 70}, {6, 7, 10, 170}}, 10);

	private final MenuTextures textures;
	private final String name;
	private final float originX;
	private final float originY;
	/** Fog drawn additively over the field, private to this ground. */
	private CharacterSelectFog fog;
	private float fogTime;
	private long lastNanos;

	MenuGround(MenuTextures textures, String name, float originX, float originY) {
		this.textures = textures;
		this.name = name;
		this.originX = originX;
		this.originY = originY;
	}

	/** {@code true} while the panorama speed is zero or less. */
	static boolean still() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft != null && minecraft.options.panoramaSpeed().get() <= 0.0;
	}

	void draw(GuiGraphicsExtractor graphics, MenuMetrics m) {
		// One texel per five window pixels, never fewer than eight either way; the field and
		// vignette share this size key.
		int cols = Math.max(8, Math.round(m.width() / (float) RAMP_PIXEL));
		int rows = Math.max(8, Math.round(m.height() / (float) RAMP_PIXEL));
		String key = cols + "x" + rows;
		// Cached per size and stretched over the whole window.
		MenuTextures.Tex field = textures.get("field", key, () -> MenuPaint.gradient(cols, rows, CharacterSelectRamps.WING, 118.0f, 0.9f));
		if (field == null) {
			graphics.fill(0, 0, m.width(), m.height(), 0xFF0B0D14); // fallback when the texture could not be made
		} else {
			stretch(graphics, field, m);
		}

		long now = System.nanoTime();
		// Zero on the first frame, and capped at one second so a stalled frame cannot make the fog
		// jump.
		float seconds = lastNanos == 0L ? 0.0f : Math.min(1.0f, (now - lastNanos) / 1_000_000_000.0f);
		lastNanos = now;
		Minecraft minecraft = Minecraft.getInstance();
		// With no client the fog advances at normal speed; a negative speed is treated as zero.
		double speed = minecraft == null ? 1.0 : minecraft.options.panoramaSpeed().get();
		fogTime += seconds * (float) Math.max(0.0, speed);
		// Reopened to the window's size each frame; stays null if it could not be made.
		fog = CharacterSelectFog.ensureOpen(fog, m.width(), m.height(), "menu_fog_" + name);
		if (fog != null) {
			fog.advanceOpen(now, fogTime);
			// Scaled up so each fog texel covers a block of window pixels.
			float scale = 6.0f;
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			// The pop runs in finally so a failed blit cannot leave the pose scaled.
			try {
				pose.scale(scale, scale);
				graphics.blit(BleachHudPipelines.GUI_TEXTURED_ADDITIVE, fog.id(), 0, 0, 0.0f, 0.0f,
						fog.width(), fog.height(), fog.width(), fog.height());
			} finally {
				pose.popMatrix();
			}
		}

		// Drawn after the fog so the dark corners cover it too.
		MenuTextures.Tex vignette = textures.get("vignette", key, () -> MenuPaint.radial(cols, rows, VIGNETTE, originX, originY, 0.9f));
		if (vignette != null) {
			stretch(graphics, vignette, m);
		}
	}

	/** Stretches a texture over the whole window. */
	private static void stretch(GuiGraphicsExtractor graphics, MenuTextures.Tex tex, MenuMetrics m) {
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Scaling by the window-to-texture ratio makes a texel-sized texture fill the window.
			pose.scale(m.width() / (float) tex.width(), m.height() / (float) tex.height());
			MenuTextures.draw(graphics, tex, 0.0f, 0.0f, 1.0f, -1);
		} finally {
			pose.popMatrix();
		}
	}

	@Override
	public void close() {
		if (fog != null) {
			fog.close();
			fog = null;
		}
	}
}
