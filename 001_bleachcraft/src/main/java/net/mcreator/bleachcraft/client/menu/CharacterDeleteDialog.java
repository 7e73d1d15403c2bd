/*
 * Paints a modal delete confirmation each frame from state the caller passes in: hold progress,
 * whether the button is held, whether the request is sending, and the mouse position. Layout is
 * worked out in whole cells of size t1 and multiplied by t1 only when drawing. Art is painted into
 * Texels, copied into a NativeImage and cached by key in the MenuTextures instance until close
 * releases it. The plate bounds stored by draw are what overPlate tests, so hit-tests only mean
 * anything after a draw; before one, the all-zero bounds make every test false.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.clanroll.HeaderSlab;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.racepick.RacePieces;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Warning-coloured confirmation painted over the character screen: a slab carrying the character's
 * name, then a hold-to-fill plate, crimson washing left to right while the button is held. Sending
 * freezes the plate full and lets it shake.
 *
 * <p>Geometry is emitted in real pixels: a {@code pose.scale(1 / gui.scale())} at entry makes one
 * logical pixel one drawn pixel. The plate limits are recorded for the mouse hit-test.
 */
public final class CharacterDeleteDialog implements AutoCloseable {
	private static final int MARGIN = 2;
	private static final int PLATE_COLS = 156;
	private static final int PLATE_ROWS = 14;

	private static final int[] INK = {6, 7, 10};
	private static final int[] OFFWHITE = {238, 241, 245};
	private static final int[] SILVER = {183, 190, 201};
	private static final int[] DANGER = {255, 110, 110};

	/** Two alternating shades of the hold fill. */
	private static final int[] CRIMSON = {138, 12, 32};
	private static final int[] CRIMSON_LIT = {172, 20, 44};

	/** Dark veil laid over the whole screen behind the dialog. */
	private static final int VEIL = 0xDC05060A;

	private final MenuTextures textures = new MenuTextures("character_delete");

	/** Plate limits in real pixels, refreshed each {@link #draw}, for {@link #overPlate}'s hit-test. */
	private int[] plate = {0, 0, 0, 0};

	public void draw(GuiGraphicsExtractor graphics, Font font, String name, String subtitle, float progress, boolean holding,
			boolean sending, double mouseX, double mouseY) {
		Minecraft minecraft = Minecraft.getInstance();
		MenuMetrics m = MenuMetrics.of(minecraft);
		int t1 = m.t1();
		int t2 = m.t2();
		// Size for the keycap letters, at least 1; for example t1 = 4 gives round(1.6) = 2.
		int small = Math.max(1, Math.round(t1 / 2.5f));
		int cols = Math.ceilDiv(m.width(), t1);
		int rows = Math.ceilDiv(m.height(), t1);
		// Screen centre in cells; for example a width of 1920 with t1 = 4 gives 480 columns and
		// mid = 240.
		int mid = Math.round(cols / 2.0f);
		int cy = Math.round(rows / 2.0f);

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());

			graphics.fill(0, 0, m.width(), m.height(), VEIL);

			String title = "Delete Character";
			// Slab width in cells is the title's pixel width plus 44 cells of padding, divided by
			// t1 and rounded up.
			int slabCols = (int) Math.ceil((width(font, title, t1, 2) + 44.0 * t1) / t1);
			int slabY = cy - 54;
			put(graphics, tex("slab|" + slabCols, () -> HeaderSlab.paint(slabCols, 16, true, "both")),
					mid - slabCols / 2.0f, slabY, t1);
			text(graphics, font, title, mid * t1, (slabY + 4) * t1, t1, INK, 2);

			text(graphics, font, name, mid * t1, (cy - 28) * t1, t1, OFFWHITE, 2);
			if (subtitle != null && !subtitle.isBlank()) {
				text(graphics, font, subtitle, mid * t1, (cy - 15) * t1, t2, SILVER, 1);
			}
			text(graphics, font, "This cannot be undone.", mid * t1, (cy - 5) * t1, t2, DANGER, 1);

			int px = mid - (PLATE_COLS + 2 * MARGIN) / 2;
			int py = cy + MARGIN + 3 + 2;
			// Recorded before the shake offset below is added, so the hit box stays at the resting
			// position while the art jitters.
			plate = new int[] {px * t1, py * t1, (PLATE_COLS + 2 * MARGIN) * t1, (PLATE_ROWS + 2 * MARGIN) * t1};

			// Shake while held, unless motion is stilled
			boolean held = holding || sending;
			// Sending pins the fill at full whatever progress says; otherwise progress is clamped
			// to the range 0 to 1.
			float k = sending ? 1.0f : Math.clamp(progress, 0.0f, 1.0f);
			if (held && !MenuGround.still()) {
				double time = System.nanoTime() / 1.0e9;
				// Amplitude grows from 0.6 cells when empty to 2.2 when full. Vertical motion is
				// half as wide and uses a different frequency, so the path never settles into a
				// line.
				double amp = 0.6 + 1.6 * k;
				px += (int) Math.round(Math.sin(time * 91.0) * amp);
				py += (int) Math.round(Math.cos(time * 67.0) * amp * 0.5);
			}

			// Tested against the bounds set a few lines up, so hover follows this frame's layout.
			boolean hover = overPlate(mouseX, mouseY, m);
			String state = held ? "pressed" : hover ? "hover" : "idle";
			put(graphics, textures.get("plate|" + state, "k", () -> CharacterArt.button(PLATE_COLS, PLATE_ROWS, state, "primary")),
					px, py, t1);

			// The fill sizes off the art's fixed 154-cell interior.
			int fillCols = Math.round((PLATE_COLS - MARGIN) * k);
			// Right edge of the fill in real pixels; for example k = 0.5 gives fillCols =
			// round(154 × 0.5) = 77 and fillRight = (px + 3 + 77) × t1.
			int fillRight = (px + MARGIN + 1 + fillCols) * t1;
			if (k > 0.0f) {
				MenuTextures.Tex fill = tex("fill", () -> crimsonFill(PLATE_COLS, PLATE_ROWS));
				if (fill != null && fillCols > 0) {
					// Draws only the leftmost MARGIN + 1 + fillCols columns of the full-width fill
					// texture at full height, which gives the left-to-right wash.
					MenuTextures.drawRegion(graphics, fill, px * t1, py * t1, t1,
							0, 0, MARGIN + 1 + fillCols, PLATE_ROWS + 2 * MARGIN, -1);
				}
			}

			// Centres an 8 × t2 tall glyph row inside the plate's PLATE_ROWS × t1 interior.
			float labelTop = (py + MARGIN) * t1 + Math.round((PLATE_ROWS * t1 - 8 * t2) / 2.0f);
			if (held) {
				String deleting = "Deleting...";
				float centre = (px + (PLATE_COLS + 2 * MARGIN) / 2.0f) * t1;
				int plateLeft = px * t1;
				int plateRight = (px + PLATE_COLS + 4) * t1;
				int plateBottom = (py + PLATE_ROWS + 4) * t1;
				// The label is drawn twice under complementary scissors: off-white over the
				// crimson fill and ink over the rest, so its colour changes exactly at the fill
				// edge.
				if (fillRight > plateLeft) {
					graphics.enableScissor(plateLeft, py * t1, Math.min(fillRight, plateRight), plateBottom);
					text(graphics, font, deleting, centre, labelTop, t2, OFFWHITE, 2);
					graphics.disableScissor();
				}
				if (fillRight < plateRight) {
					graphics.enableScissor(Math.max(fillRight, plateLeft), py * t1, plateRight, plateBottom);
					text(graphics, font, deleting, centre, labelTop, t2, INK, 2);
					graphics.disableScissor();
				}
			} else {
				// Idle shows a Del keycap beside the label
				String label = "Hold to delete";
				int capCols = (int) Math.ceil(width(font, "Del", small, 1) / (double) t1) + 6;
				int labelCols = (int) Math.ceil(width(font, label, t2, 2) / (double) t1);
				// Centres the keycap, a 5-cell gap and the label together inside the plate
				// interior.
				int capLeft = px + MARGIN + Math.round((PLATE_COLS - capCols - 5 - labelCols) / 2.0f);
				int capTop = py + MARGIN + Math.round(2.5f);
				put(graphics, tex("cap|" + capCols + "|paper", () -> RacePieces.keyCap(capCols, 9, true)),
						capLeft, capTop, t1);
				text(graphics, font, "Del", (capLeft + capCols / 2.0f) * t1, capTop * t1 + Math.round((9 * t1 - 8 * small) / 2.0f),
						small, INK, 1);
				textLeft(graphics, font, label, (capLeft + capCols + 5) * t1, labelTop, t2, INK, 2);
			}

			String cancel = "Cancel";
			int escCols = (int) Math.ceil(width(font, "Esc", small, 1) / (double) t1) + 6;
			int cancelCols = (int) Math.ceil(width(font, cancel, t2, 1) / (double) t1);
			// Centres the Esc cap, a 4-cell gap and the Cancel text under the screen midline.
			int hintLeft = mid - (escCols + 4 + cancelCols) / 2;
			int hintTop = py + PLATE_ROWS + 2 * MARGIN + 7;
			put(graphics, tex("cap|" + escCols + "|dark", () -> RacePieces.keyCap(escCols, 9, false)), hintLeft, hintTop, t1);
			text(graphics, font, "Esc", (hintLeft + escCols / 2.0f) * t1,
					hintTop * t1 + Math.round((9 * t1 - 8 * small) / 2.0f), small, OFFWHITE, 1);
			textLeft(graphics, font, cancel, (hintLeft + escCols + 4) * t1,
					hintTop * t1 + Math.round((9 * t1 - 8 * t2) / 2.0f), t2, SILVER, 1);
		} finally {
			// Popping in finally keeps the shared pose from staying scaled when a draw call
			// throws.
			pose.popMatrix();
		}
	}

	/** The hold-button's hit-box, in real pixels. True from any frame {@link #draw} has run. */
	public boolean overPlate(double mouseX, double mouseY) {
		return overPlate(mouseX, mouseY, MenuMetrics.of(Minecraft.getInstance()));
	}

	private boolean overPlate(double mouseX, double mouseY, MenuMetrics m) {
		double x = m.real(mouseX);
		double y = m.real(mouseY);
		// Half-open bounds, so a pixel on the right or bottom edge counts as outside.
		return x >= plate[0] && x < plate[0] + plate[2] && y >= plate[1] && y < plate[1] + plate[3];
	}

	@Override
	public void close() {
		// Releases every cached texture this dialog created.
		textures.close();
	}

	/**
	 * The crimson hold fill: the plate's chamfered interior inside a margin ring, checkered in two
	 * shades.
	 */
	private static Texels crimsonFill(int cols, int rows) {
		int m = MARGIN;
		int plateRows = Math.max(12, rows);
		// Chamfer size; the default 14 rows give round(3.5) = 4, so the cut is 6.
		int c = Math.max(3, (int) Math.round(plateRows / 4.0));
		int w = Math.max(24, cols) + 2 * m;
		int h = plateRows + 2 * m;
		int cut = c + m;
		Texels t = new Texels(w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int r = w - 1 - x;
				int b = h - 1 - y;
				// Distance inward from the top and left edges, including the diagonal top-left
				// chamfer (x + y − cut). down covers the right and bottom edges and the
				// bottom-right chamfer. Pixels stay transparent unless both distances are at least
				// m + 1.
				int up = Math.min(Math.min(Math.min(x, y), Math.min(x + y - cut, r + y)), x + b);
				int down = Math.min(Math.min(r, b), r + b - cut);
				if (Math.min(up, down) >= m + 1) {
					// The parity of x + y alternates the two shades into a checkerboard.
					int[] colour = ((x + y) & 1) == 0 ? CRIMSON : CRIMSON_LIT;
					t.argb[y * w + x] = 0xFF000000 | colour[0] << 16 | colour[1] << 8 | colour[2];
				}
			}
		}
		return t;
	}

	private MenuTextures.@Nullable Tex tex(String key, Supplier<Texels> paint) {
		// The painter runs through the image supplier handed to MenuTextures. The result may be
		// null, and put skips null.
		return textures.get(key, "k", () -> image(paint.get()));
	}

	private static NativeImage image(Texels texels) {
		NativeImage image = new NativeImage(texels.cols, texels.rows, true);
		for (int y = 0; y < texels.rows; y++) {
			for (int x = 0; x < texels.cols; x++) {
				// Texels are row-major ARGB, so pixel (x, y) sits at index y × cols + x.
				image.setPixel(x, y, texels.argb[y * texels.cols + x]);
			}
		}
		return image;
	}

	private static void put(GuiGraphicsExtractor graphics, MenuTextures.@Nullable Tex tex, float x, float y, int t1) {
		if (tex != null) {
			MenuTextures.draw(graphics, tex, Math.round(x * t1), Math.round(y * t1), t1, -1);
		}
	}

	private static int argb(int[] rgb) {
		return 0xFF000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	/** Rendered width in real pixels, with the tracking scaled by the size. */
	private static int width(Font font, String text, int size, double tracking) {
		return CharacterSelectType.width(font, text, size, (float) (tracking * size));
	}

	private static void text(GuiGraphicsExtractor graphics, Font font, String value, float x, float top, int size, int[] colour,
			double tracking) {
		// Centres on x by moving left by half the measured width, tracking included.
		textLeft(graphics, font, value, x - width(font, value, size, tracking) / 2.0f, top, size, colour, tracking);
	}

	private static void textLeft(GuiGraphicsExtractor graphics, Font font, String value, float x, float top, int size, int[] colour,
			double tracking) {
		if (value == null || value.isEmpty()) {
			return;
		}
		// Shift from the requested top to the cell origin the stencil draws from
		float cell = Math.round(top + 8 * size) - 12 * size;
		// Worked example: top = 100 and size = 2 give round(116) − 24 = 92 as the stencil's cell
		// origin.
		CharacterSelectType.draw(graphics, font, value, Math.round(x), cell, size, (float) (tracking * size), argb(colour));
	}
}
