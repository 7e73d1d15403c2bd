/*
 * Runs an ink-cleaning minigame on a grid of CELL-pixel squares. Each square holds an ink level
 * from 0 to 1 in the row-major `ink` array, with a fixed random `grain` weight per square. Every
 * tick, ink grows in edge squares and in squares next to heavily inked ones; cursor movement
 * clears it in soft circles, more strongly while a button is held. Once mean coverage reaches
 * FULL, INK_FULL is sent a single time. Closing the screen sends CANCEL, and the countdown helper
 * in MeditationClient is drawn on top with a coverage bar.
 */
package net.mcreator.bleachcraft.client.story;

import java.util.Random;

import net.mcreator.bleachcraft.story.arcs.inner.MeditationPayloads;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Ink meditation: ink creeps in from the screen edges and the player wipes it away with the
 * cursor. Reaching full coverage is reported to the server once.
 */
public final class InkMeditationScreen extends Screen {
	/**
	 * Side length of a grid square in GUI pixels.
	 */
	static final int CELL = 6;
	/** Ink added per tick to a creeping cell, scaled by the cell's grain. */
	static final float CREEP = 0.085F;
	/** Coverage at which the sheet counts as full. */
	static final float FULL = 0.985F;

	private final MeditationPayloads.State state;
	private int cols;
	private int rows;
	/**
	 * Indexed `y * cols + x`, with values clamped to 0..1.
	 */
	private float[] ink = new float[0];
	private float[] grain = new float[0];
	/**
	 * Makes INK_FULL a one-shot report for this screen instance.
	 */
	private boolean fullSent;
	private boolean held;
	/**
	 * -1 marks "no previous cursor point", which `stroke` checks.
	 */
	private double lastX = -1;
	private double lastY = -1;

	InkMeditationScreen(MeditationPayloads.State state) {
		super(Component.translatableWithFallback("bleachcraft.meditation.ink.title", "Clean the ink"));
		this.state = state;
	}

	@Override
	protected void init() {
		// Keep the current sheet if the grid size is unchanged; grain is seeded from the start tick.
		int c = Math.max(8, (this.width + CELL - 1) / CELL);
		int r = Math.max(6, (this.height + CELL - 1) / CELL);
		// On a resize that keeps the same grid, the current ink is kept; a different grid size
		// starts a blank sheet.
		if (c == this.cols && r == this.rows)
			return;
		this.cols = c;
		this.rows = r;
		this.ink = new float[this.cols * this.rows];
		this.grain = new float[this.cols * this.rows];
		// Seeding from the start tick gives the same grain pattern each time the grid is rebuilt
		// for one session. Values fall in 0.45 to 1.55.
		Random random = new Random(this.state.startTick());
		for (int i = 0; i < this.grain.length; i++)
			this.grain[i] = 0.45F + random.nextFloat() * 1.1F;
	}

	/**
	 * Returning false keeps the game running while this screen is open.
	 */
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		MeditationClient.send(MeditationPayloads.Request.Action.CANCEL);
		super.onClose();
	}

	// --- creep -----------------------------------------------------------------

	@Override
	public void tick() {
		if (this.ink.length == 0)
			return;
		// Writes go to a copy so each tick reads the old sheet; ink therefore spreads at most one
		// square per tick.
		float[] next = this.ink.clone();
		for (int y = 0; y < this.rows; y++) {
			for (int x = 0; x < this.cols; x++) {
				int i = y * this.cols + x;
				if (this.ink[i] >= 1F)
					continue;
				boolean edge = x == 0 || y == 0 || x == this.cols - 1 || y == this.rows - 1;
				// Out-of-grid neighbours read as 0 through `at`, so edges rely on the `edge` test
				// to grow.
				float near = Math.max(Math.max(at(x - 1, y), at(x + 1, y)), Math.max(at(x, y - 1), at(x, y + 1)));
				if (edge || near > 0.55F)
					next[i] = Math.min(1F, this.ink[i] + CREEP * this.grain[i] * (edge ? 0.6F : 1F));
			}
		}
		this.ink = next;
		if (!this.fullSent && coverage() >= FULL) {
			// Announced once.
			this.fullSent = true;
			MeditationClient.send(MeditationPayloads.Request.Action.INK_FULL);
		}
	}

	private float at(int x, int y) {
		return x < 0 || y < 0 || x >= this.cols || y >= this.rows ? 0F : this.ink[y * this.cols + x];
	}

	/**
	 * Mean ink over all squares, summed in double; an empty grid reports 0.
	 */
	float coverage() {
		if (this.ink.length == 0)
			return 0F;
		double sum = 0D;
		for (float v : this.ink)
			sum += v;
		return (float) (sum / this.ink.length);
	}

	// --- wiping ----------------------------------------------------------------

	/** Clears ink in a soft-edged circle around a screen position. */
	private void wipe(double gx, double gy, double radiusCells, float strength) {
		// Integer division maps the pixel position to its square; the loop scans a square box of
		// side 2r + 1 and keeps only squares within `radiusCells`.
		int cx = (int) (gx / CELL);
		int cy = (int) (gy / CELL);
		int r = (int) Math.ceil(radiusCells);
		for (int y = cy - r; y <= cy + r; y++) {
			for (int x = cx - r; x <= cx + r; x++) {
				if (x < 0 || y < 0 || x >= this.cols || y >= this.rows)
					continue;
				double d = Math.hypot(x - cx, y - cy);
				if (d > radiusCells)
					continue;
				int i = y * this.cols + x;
				// Falloff is linear with distance. With a held radius of 4.2 and strength 0.9, the
				// centre loses 0.9 and a square at distance 4 loses 0.9 × (1 − 4/4.7) ≈ 0.13; the
				// result never drops below 0.
				this.ink[i] = Math.max(0F, this.ink[i] - strength * (float) (1D - d / (radiusCells + 0.5D)));
			}
		}
	}

	private void stroke(double x, double y) {
		// With no previous point, the stroke starts where it ends, so it wipes once at the cursor.
		if (this.lastX < 0) {
			this.lastX = x;
			this.lastY = y;
		}
		double length = Math.hypot(x - this.lastX, y - this.lastY);
		// Wipe along the drag in small steps; a held button wipes wider and harder.
		int steps = Math.max(1, (int) (length / (CELL * 0.75D)));
		for (int s = 1; s <= steps; s++) {
			double t = (double) s / steps;
			wipe(this.lastX + (x - this.lastX) * t, this.lastY + (y - this.lastY) * t,
					this.held ? 4.2D : 2.2D, this.held ? 0.9F : 0.3F);
		}
		this.lastX = x;
		this.lastY = y;
	}

	@Override
	public void mouseMoved(double x, double y) {
		stroke(x, y);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		this.held = true;
		// Resets the anchor to the click point so the first held wipe does not streak from the
		// last hover position.
		this.lastX = event.x();
		this.lastY = event.y();
		stroke(event.x(), event.y());
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		this.held = false;
		return true;
	}

	// --- picture ---------------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		// No background dim.
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		for (int y = 0; y < this.rows; y++) {
			for (int x = 0; x < this.cols; x++) {
				float v = this.ink[y * this.cols + x];
				// Squares at 0.02 or below are left undrawn.
				if (v <= 0.02F)
					continue;
				float body = Math.min(1F, v * 1.25F);
				// Alpha saturates early: ink at 0.8 or more already draws at alpha 250, and 0.4
				// draws at 125.
				int alpha = Math.round(body * 250F);
				// Coarser grain (above 1.2) gets a slightly lighter tone, giving the sheet
				// texture.
				int tone = this.grain[y * this.cols + x] > 1.2F ? 0x0B0B12 : 0x050508;
				graphics.fill(x * CELL, y * CELL, x * CELL + CELL, y * CELL + CELL, alpha << 24 | tone);
			}
		}
		Minecraft mc = Minecraft.getInstance();
		MeditationClient.drawCountdown(graphics, mc.font, this.state, partial, this.width / 2, 10, coverage());
	}
}
