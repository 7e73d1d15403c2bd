/*
 * Draws the circular battle-slot widgets. Each slot key gets one cached canvas texture per layer:
 * the caller paints it between begin (or beginUnlessSame) and end, and end draws it centred on the
 * slot bounds. The number, cooldown and key-plate helpers draw text directly, with outline passes
 * and filled rectangles. The texture map is shared static state, and only close empties it; the
 * next begin then builds fresh textures.
 */
package net.mcreator.bleachcraft.client.hotbar;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.client.hud.BleachHudFont;
import net.mcreator.bleachcraft.client.hud.UpheavalInk;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class BattleCircleHud {

	/**
	 * Each ordinal indexes a slot's texture array, and the array length comes from LAYER_VALUES.
	 */
	enum Layer { AURA, UNDER, SWEEP, FINISH }

	private static final Map<Integer, CircleCanvasTexture[]> LAYERS = new HashMap<>();
	private static final Layer[] LAYER_VALUES = Layer.values();

	private BattleCircleHud() {}

	/**
	 * Looks up the texture for a slot and layer, and builds it when create is set, e.g. key 3 with
	 * SWEEP makes slot_3_sweep. With create false it never allocates and returns null for anything
	 * not yet begun, so end draws nothing then.
	 */
	private static CircleCanvasTexture texture(int slotKey, Layer layer, boolean create) {
		CircleCanvasTexture[] textures = LAYERS.get(slotKey);
		if (textures == null) {
			if (!create)
				return null;
			textures = new CircleCanvasTexture[LAYER_VALUES.length];
			LAYERS.put(slotKey, textures);
		}
		CircleCanvasTexture texture = textures[layer.ordinal()];
		if (texture == null && create) {
			texture = new CircleCanvasTexture("slot_" + slotKey + "_" + layer.name().toLowerCase(Locale.ROOT));
			textures[layer.ordinal()] = texture;
		}
		return texture;
	}

	static CirclePaint.Slot begin(int slotKey, Layer layer, BattleControlsLayout.Rect bounds) {
		CircleCanvasTexture texture = texture(slotKey, layer, true);
		return CirclePaint.Slot.centred(texture.begin(), bounds.width(), bounds.height());
	}

	/**
	 * Size and caller inputs are wrapped in a record so they compare by value. When the texture's
	 * begin yields no canvas, this returns null and the caller must skip painting.
	 */
	static CirclePaint.Slot beginUnlessSame(int slotKey, Layer layer, BattleControlsLayout.Rect bounds, Object inputs) {
		CircleCanvasTexture texture = texture(slotKey, layer, true);
		CirclePixels canvas = texture.begin(new PaintInputs(bounds.width(), bounds.height(), inputs));
		return canvas == null ? null : CirclePaint.Slot.centred(canvas, bounds.width(), bounds.height());
	}

	private record PaintInputs(int width, int height, Object inputs) {}

	static void end(GuiGraphicsExtractor graphics, int slotKey, Layer layer, BattleControlsLayout.Rect bounds) {
		CircleCanvasTexture texture = texture(slotKey, layer, false);
		if (texture != null)
			texture.draw(graphics, centerX(bounds), centerY(bounds));
	}


	static int centerX(BattleControlsLayout.Rect bounds) {
		return bounds.x() + bounds.width() / 2;
	}

	static int centerY(BattleControlsLayout.Rect bounds) {
		return bounds.y() + bounds.height() / 2;
	}

	/**
	 * Releases every texture before dropping the map, so later begins allocate new ones.
	 */
	static void close() {
		for (CircleCanvasTexture[] textures : LAYERS.values())
			for (CircleCanvasTexture texture : textures)
				if (texture != null)
					texture.close();
		LAYERS.clear();
	}


	/**
	 * Number coordinates are canvas pixels made relative to canvasCentre, e.g. n.x() 40 with
	 * canvasCentre 32 lands 8 px right of centerX.
	 */
	static void number(GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds, CircleNumber n, int canvasCentre) {
		double x = centerX(bounds) + (n.x() - canvasCentre);
		double y = centerY(bounds) + (n.y() - canvasCentre);
		numberAt(graphics, font, n.text(), x, y, n.scale(), n.color(), n.heavy());
	}


	static void numbers(GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds, java.util.List<CircleNumber> numbers, int canvasCentre) {
		for (CircleNumber n : numbers)
			number(graphics, font, bounds, n, canvasCentre);
	}

	static void cooldownSeconds(GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds, int remaining) {
		if (remaining <= 0)
			return;
		// Divides by 20 and rounds up, so 21 shows "2" and 20 shows "1"; zero or less shows
		// nothing.
		String text = String.valueOf((int) Math.ceil(remaining / 20.0));
		float scale = CirclePaint.cooldownScale(text, CircleArt.Geometry.forWidth(bounds.width()));
		numberAt(graphics, font, text, bounds.x() + bounds.width() / 2.0, bounds.y() + bounds.height() / 2.0, scale, 0xFFFFFFFF, false);
	}

	/**
	 * Heavy text gets a faint 2 px halo, then a black 1 px outline. Light text gets a thinner ring
	 * at 85% of the text alpha, e.g. 0xFF gives round(216.75) = 217. The fill is drawn last, on
	 * top.
	 */
	static void numberAt(GuiGraphicsExtractor graphics, Font font, String text, double cx, double cy, float scale, int color, boolean heavy) {
		if (heavy) {
			int soft = 0x8006030C;
			for (int[] o : new int[][] {{-2, 0}, {2, 0}, {0, -2}, {0, 2}})
				BleachHudFont.drawCentred(graphics, font, text, cx + o[0], cy + o[1], scale, soft);
			for (int[] o : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {1, 2}})
				BleachHudFont.drawCentred(graphics, font, text, cx + o[0], cy + o[1], scale, 0xFF000000);
		} else {
			int ring = (Math.round(0.85f * (color >>> 24)) << 24) | 0x006070A;
			for (int[] o : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {1, 1}})
				BleachHudFont.drawCentred(graphics, font, text, cx + o[0], cy + o[1], scale, ring);
		}
		BleachHudFont.drawCentred(graphics, font, text, cx, cy, scale, color);
	}


	static void keyPlate(GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds, String text, int plateTop) {
		if (text == null || text.isEmpty())
			return;
		final int h = 15;
		double[] box = inkBox(text, font);
		// Fits the ink height into 9 px, capped at 0.78, so the 10 px fallback height gives 0.9,
		// capped to 0.78. Width adds 10 px padding, minimum 15, e.g. ink width 10 gives ceil(7.8)
		// + 10 = 18.
		float k = (float) Math.min(0.78D, (h - 6) / Math.max(1.0D, box[3] - box[2]));
		int w = Math.max(15, (int) Math.ceil((box[1] - box[0]) * k) + 10);
		double cx = bounds.x() + bounds.width() / 2.0;
		int x = (int) Math.round(cx - w / 2.0);
		int y = plateTop;
		int shadow = 0xEB040508;
		// Border lines stop short of the corners, and single inner pixels fill them, rounding the
		// outline.
		fill(graphics, x + 2, y, w - 4, 1, shadow);
		fill(graphics, x + 2, y + h - 1, w - 4, 1, shadow);
		fill(graphics, x, y + 2, 1, h - 4, shadow);
		fill(graphics, x + w - 1, y + 2, 1, h - 4, shadow);
		fill(graphics, x + 1, y + 1, 1, 1, shadow);
		fill(graphics, x + w - 2, y + 1, 1, 1, shadow);
		fill(graphics, x + 1, y + h - 2, 1, 1, shadow);
		fill(graphics, x + w - 2, y + h - 2, 1, 1, shadow);
		fill(graphics, x + 2, y + 1, w - 4, 1, 0xFFD6D8E0);
		fill(graphics, x + 1, y + 2, 1, h - 4, 0xFF9698A2);
		fill(graphics, x + w - 2, y + 2, 1, h - 4, 0xFF585A64);
		fill(graphics, x + 2, y + h - 2, w - 4, 1, 0xFF585A64);
		// Rows 2 to 12 are filled; rows above 9.3 (10 to 12) use the darker shade.
		for (int yy = 2; yy < h - 2; yy++)
			fill(graphics, x + 2, y + yy, w - 4, 1, yy > h * 0.62 ? 0xF5101117 : 0xF51C1E27);
		BleachHudFont.drawCentred(graphics, font, text, x + w / 2.0, y + h / 2.0, k, 0xFFFFFFFF);
	}

	/**
	 * Returns {left, right, top, bottom} of the ink; callers take [1]-[0] as width and [3]-[2] as
	 * height. Without ink it uses the Font width and a fixed 10 px height.
	 */
	private static double[] inkBox(String text, Font font) {
		UpheavalInk ink = BleachHudFont.ink();
		if (ink != null)
			return ink.inkBox(text);
		return new double[] {0.0, Math.max(1, BleachHudFont.width(font, text) - 1), 5.0, 15.0};
	}

	private static void fill(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
		if (w <= 0 || h <= 0)
			return;
		graphics.fill(x, y, x + w, y + h, color);
	}


	static void railKeyPlate(GuiGraphicsExtractor graphics, Font font, BattleControlsLayout.Rect bounds, String key, int[] colour) {
		if (key == null || key.isEmpty())
			return;
		final int h = 9;
		double[] box = inkBox(key, font);
		// Text scale fits the ink height into 5 px, uncapped. The 9 px plate is centred 13 px
		// right of and below the slot centre.
		float k = (float) ((h - 4) / Math.max(1.0D, box[3] - box[2]));
		int w = Math.max(9, (int) Math.ceil((box[1] - box[0]) * k) + 5);
		int x = (int) Math.round(bounds.x() + bounds.width() / 2.0) + 13 - Math.floorDiv(w, 2);
		int y = (int) Math.round(bounds.y() + bounds.height() / 2.0) + 13 - Math.floorDiv(h, 2);
		int shadow = 0xEB040508;
		fill(graphics, x + 1, y, w - 2, 1, shadow);
		fill(graphics, x + 1, y + h - 1, w - 2, 1, shadow);
		fill(graphics, x, y + 1, 1, h - 2, shadow);
		fill(graphics, x + w - 1, y + 1, 1, h - 2, shadow);
		fill(graphics, x + 1, y + 1, w - 2, 1, 0xFFD6D8E0);
		fill(graphics, x + 1, y + 2, 1, h - 3, 0xFF9698A2);
		fill(graphics, x + w - 2, y + 2, 1, h - 3, 0xFF585A64);
		fill(graphics, x + 2, y + h - 2, w - 4, 1, 0xFF585A64);
		fill(graphics, x + 2, y + 2, w - 4, h - 4, 0xF716181F);
		// The given RGB is used only when red exceeds 0xC8; otherwise, or with null, the text is
		// white. A non-null colour needs three entries.
		int text = colour != null && colour[0] > 0xC8 ? 0xFF000000 | (colour[0] << 16) | (colour[1] << 8) | colour[2] : 0xFFFFFFFF;
		BleachHudFont.drawCentred(graphics, font, key, x + w / 2.0, y + h / 2.0, k, text);
	}
}
