package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.minecraft.resources.Identifier;

/**
 * Panel artwork: fixed sizes for the baked PNG strips plus the images painted at runtime.
 */
final class InventoryArt {
    private static final String PANELS = "textures/gui/inventory/panels/";

  
    static final int SLAB_COLS = 400;
    static final int SLAB_ROWS = 16;
    
    /**
     * Caps are the slab's end pieces, and the span between them can stretch.
     */
    static final int SLAB_CAP = 28;

    // Rule strip: an upper run on RULE_TOP and a lower run on RULE_BOTTOM,
    // each starting with a 5x5 bullet at x=0..4.
    static final int RULE_GAP = 15;
    static final int RULE_TOP = 2;
    static final int RULE_BOTTOM = 17;
    /**
     * 23 rows give 3 rows below the lower bullet (rows 15..19) after RULE_BOTTOM at 17.
     */
    static final int RULE_ROWS = 23;
    //after bullet
    static final int RULE_TEXT_LEFT = 8;
    // Flourish width, and how far left of flourishAt() it starts.
    static final int FLOURISH_COLS = 22;
    /**
     * With a 22-pixel flourish anchored 15 pixels in, the flourish spans flourishAt()-15 up to
     * flourishAt()+7.
     */
    static final int FLOURISH_ANCHOR = 15;

    // Base strip: glow above BASE_LINE, then a white line with an ink shadow,
    // inset BASE_END from each side.
    static final int BASE_ROWS = 36;
    static final int BASE_LINE = 17;
    /**
     * BASE_END is also the inset where the base line stops in baseMiddle().
     */
    static final int BASE_END = 100;

    // marker.png: MARKER_STEPS frames of MARKER px, centre at MARKER_CENTRE.
    static final int MARKER = 15;
    static final int MARKER_STEPS = 8;
    /**
     * A 15-pixel frame centred at 7 leaves 7 pixels on each side.
     */
    static final int MARKER_CENTRE = 7;
    static final int RING = 48;
    static final int RING_STEPS = 24;
    // ring_<kind>_<race>.png: RING_STEPS frames of RING px across.
    static final int RING_ICON = 16;

    private static final int[] REI_BRIGHT = {185, 198, 242};// base glow top

    private InventoryArt() {
    }

    // ── Texture handles ────────────────────────────────────────────────

    private static MenuTextures.Tex baked(String name, int cols, int rows) {
        return new MenuTextures.Tex(Identifier.fromNamespaceAndPath
        ("bleachcraft", PANELS + name + ".png"), cols, rows);
    }

    /** The slab art for the lit state and the given flare variant. */
    static MenuTextures.Tex slab(boolean lit, String flare) {
        return baked("slab_" + (lit ? "lit" : "dim") + "_" + flare, SLAB_COLS, SLAB_ROWS);
    }

    static MenuTextures.Tex flourish() {
        return baked("rule_flourish", FLOURISH_COLS, RULE_ROWS);
    }

    static MenuTextures.Tex baseEnd(boolean left) {
        // The end caps are 19 rows tall, the same as baseMiddle().
        return baked("base_end_" + (left ? "left" : "right"), BASE_END, 19);
    }

    static MenuTextures.Tex marker() {
        // 8 frames of 15 pixels make the 120-pixel width.
        return baked("marker", 120, 15);
    }

    static MenuTextures.Tex ring(String kind, String race) {
        // 24 frames of 48 pixels make a strip 1152 pixels wide.
        return baked("ring_" + kind + "_" + race, RING * RING_STEPS, 144);
    }

    // ── Baked art ──────────────────────────────────────────────────────

    private static float smooth(float t) {
        float c = MenuPaint.clamp01(t);
        // Smoothstep: eases 0..1 with a flat start and end. For example, t=0.5 gives 0.5, and
        // t=0.25 gives about 0.156.
        return c * c * (3 - 2 * c);
    }

    private static void put(NativeImage img, int x, int y, int[] rgb, float alpha) {
        // Drawing off the image or with zero alpha is skipped, so callers can paint past the
        // edges.
        if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight() || alpha <= 0) return;
        img.setPixel(x, y, MenuPaint.argb(Math.round(MenuPaint.clamp01(alpha) * 255), rgb[0], rgb[1], rgb[2]));
    }

    // Panel tones: dark ink, slate field and the lighter lift flecks.
    private static final int[] INK = {6, 7, 10};

  
    private static final int[] FIELD = {11, 13, 20};
    private static final int[] OFFWHITE = {238, 241, 245};


    private static final int[] PANEL_LIFT = {20, 23, 34};



	static NativeImage panelBody
	(int cols, int rows, boolean braceOnRight) {
		NativeImage img = new NativeImage(Math.max(1, cols), Math.max(1, rows), true);
		// For 100 rows, the fade band is 16 rows.
		int foot = Math.max(1, Math.round(rows * 0.16f)); // the bottom fade band
		float alpha = 0.84f; // translucent; the world reads through
		int[][] brace = {
				{88, 95, 112 },// lit
				{32, 37, 51},// cast shadow
				};
		for (int y = 0; y < rows; y++) {
			
			float v = (y + 0.5f) / rows;
		
			// Rows are treated in pairs so the dither pattern works in 2x2 pixel blocks.
			int cy = y / 2;
		
			float centreV = (cy * 2 + 1) / (float) rows;
			float light = smooth(centreV / 0.10f) * (1 - smooth((centreV - 0.30f) / 0.55f));
			
			// footV is 0 at the bottom pair and rises upward, so the panel fades in over the last
			// foot rows.
			float footV = (rows - 1 - (cy * 2 + 1)) / (float) foot;
			for (int x = 0; x < cols; x++) {
				
				float footBlend = MenuPaint.dithered(footV, 3, x / 2, cy);
				float a = alpha * footBlend; // faded to the panel's true corner
				if (a <= 0) continue; // the world shows straight through here
				// Ink grows denser further down; lighter flecks gather near the top.
			
				int[] base = (CharacterSelectRamps.threshold(x, y) < 0.30f + 0.45f * v) ? INK : FIELD;
				
				float liftSeed = CharacterSelectRamps.threshold(x + 7, y + 3); // offset so flecks don't follow the ink pattern
				float liftMax = 0.45f * (1 - v) * (1 - v);
				
				int[] colour = (liftSeed < liftMax) ? PANEL_LIFT : base;
				// The brace: its lit edge on the outer column, its cast
				// shadow on the one next to it.
		
				int e = braceOnRight ? (cols - 1 - x) : x;
				
				if (e < brace.length) {
					float strength = light * (e == 0 ? 1.0f : 0.6f); // the shadow column is weaker
					if (MenuPaint.dithered(strength, 2, e + 3, cy) >= 0.5f) colour = brace[e];
				}
				put(img, x, y, colour, a);
			}
		}
		return img;
	}
   
    private static final String[] BULLET = {
        ".###.", "#...#", "#...#", "#...#", ".###.",
    };
 
    static NativeImage ruleLines(int cols) {
        NativeImage img = new NativeImage(Math.max(1, cols), RULE_ROWS, true);
        // One bullet stamped twice, centred on y=RULE_TOP and y=RULE_BOTTOM,
        // x=0..4.
        for (int row = 0; row < BULLET.length; row++) {
            for (int col = 0; col < BULLET[row].length(); col++) {
                if (BULLET[row].charAt(col) == '#') {
                    put(img, col, RULE_TOP - 2 + row, OFFWHITE, 1f);
                    put(img, col, RULE_BOTTOM - 2 + row, OFFWHITE, 1f);
                }
            }
        }
 
        // For cols=200, the upper run stops at x=156.
        int upperEnd = Math.round(cols * 0.78f); // upper run fades out before the end
        for (int x = 5; x < upperEnd; x++) {
            float f = (x - 5) / (float) Math.max(1, upperEnd - 5);
            put(img, x, RULE_TOP, OFFWHITE, MenuPaint.dithered(1f - smooth((f - 0.45f) / 0.55f), 4, x, RULE_TOP));
        }
        // Lower run, skipping the span the flourish covers.
        int fly = flourishAt(cols);
        for (int x = 5; x < cols; x++) {
            // Leaves a gap for the flourish art drawn on top.
            if (x >= fly - FLOURISH_ANCHOR && x < fly - FLOURISH_ANCHOR + FLOURISH_COLS) continue;
            // Dims slightly toward the flourish, then fades out after it.
            float fade = x < fly - 5
                    ? 1f - 0.4f * smooth((x - cols * 0.55f) / (fly - 5 - cols * 0.55f))
                    : 0.75f * (1f - smooth((x - fly) / (float) Math.max(1, cols - fly)));
            put(img, x, RULE_BOTTOM, OFFWHITE, MenuPaint.dithered(fade, 4, x, RULE_BOTTOM));
        }
        return img;
    }

    /** The x where every flourish is anchored. */
    static int flourishAt(int cols) {
        // For cols=200, the anchor is at x=176.
        return Math.round(cols * 0.88f);
    }

    /** The middle span of the base: glow above the line, the line and its shadow. */
    static NativeImage baseMiddle(int cols) {
        NativeImage img = new NativeImage(Math.max(1, cols), 19, true);
       
        for (int y = 0; y < BASE_LINE; y++) {
            float above = (BASE_LINE - y) / (float) BASE_LINE;
            // With above=1 at the top row, the glow is 0 there and grows toward the line.
            float fade = (float) Math.pow(1 - above, 2.2);// strongest next to the line
            for (int x = 0; x < cols; x++) {
             
                // horiz is 1 at the centre and 0 at the edges, so the glow is widest in the
                // middle.
                float horiz = 1f - Math.abs((x + 0.5f) / cols * 2f - 1f);
                float alpha = 0.36f * MenuPaint.dithered(fade * smooth(horiz / 0.8f), 4, x, y);
                put(img, x, y, REI_BRIGHT, alpha);
            }
        }
     
        // With cols below 200 this loop draws no line.
        for (int x = BASE_END; x < cols - BASE_END; x++) {
            put(img, x, BASE_LINE, OFFWHITE, 1f);
            put(img, x, BASE_LINE + 1, INK, 0.8f);
        }
        return img;
    }
       
    static NativeImage floor(int cols, int rows) {
        return MenuPaint.ditherField(cols, rows, new int[]{125, 143, 214, 255}, 6, (x, y) -> {
            float fx = (((x + 0.5f) / cols) - 0.5f) * 2f;   // centred
            // fy is 0 at 72% of the height, so the pool centres low in the image.
            float fy = ((y + 0.5f) / rows - 0.72f) / 0.28f; // pooled at the feet
            return 0.42f * MenuPaint.clamp01(1f - (fx * fx) / 0.30f - fy * fy);
        });
    }

    /** Four corner ticks for the selection rectangle of the active tab. */
    static NativeImage brackets(int w, int h) {
        NativeImage img = new NativeImage(Math.max(1, w), Math.max(1, h), true);
        int chalk = MenuPaint.argb(255, 246, 248, 251);
        // Ticks are at most 8 pixels long and no more than a third of the shorter side. For
        // example, 12x30 gives ticks 4 pixels long.
        int r = Math.min(8, Math.min(w, h) / 3);
        for (int i = 0; i < r; i++) {
            img.setPixel(i, 0, chalk);
            img.setPixel(0, i, chalk);
            img.setPixel(w - 1 - i, 0, chalk);
            img.setPixel(w - 1, i, chalk);
            img.setPixel(i, h - 1, chalk);
            img.setPixel(0, h - 1 - i, chalk);
            img.setPixel(w - 1 - i, h - 1, chalk);
            img.setPixel(w - 1, h - 1 - i, chalk);
        }
        return img;
    }
}
