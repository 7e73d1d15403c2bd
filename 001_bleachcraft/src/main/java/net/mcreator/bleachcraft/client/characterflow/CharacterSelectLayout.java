package net.mcreator.bleachcraft.client.characterflow;

/**
 * Where the character selector's chrome stands for a given screen size.
 *
 * <p>Pure geometry, computed from the GUI size alone, so it cannot be stale.</p>
 *
 * <p>Fractions are of the GUI size and everything is rounded to whole pixels.</p>
 *
 * @param wingEdge x of the dividing line at the top, as a fraction of the width
 * @param wingFoot x of the dividing line at the bottom, as a fraction of the width
 * @param mastheadScale text scale for the masthead title
 */
public record CharacterSelectLayout(
		int width,
		int height,
		float wingEdge,
		float wingFoot,
		CharacterFlowLayout.Rect masthead,
		CharacterFlowLayout.Rect faction,
		CharacterFlowLayout.Rect rosterBand,
		CharacterFlowLayout.Rect dossier,
		CharacterFlowLayout.Rect footer,
		int rowHeight,
		int rowGap,
		int rowWidth,
		// Every scale is set from a real-pixel target, then forced to a WHOLE number of art texels
		// per texel, so each glyph is a crisp nearest-neighbour block rather than a blur.
		float factionScale,
		float mastheadScale,
		float nameScale,
		float asideScale,
		float caretScale,
		float ledeScale,
		float lineScale,
		float noteScale,
		float instructionScale,
		float controlScale) {

	/** Glyph height, in art texels, that text scales are measured against. */
	public static final int GLYPH = 16;
	/** Size of the faction glyph texture, in art texels. */
	public static final int FACTION_SOURCE = 64;

	/** Art pixels per ramp block, so the chunky look stays visible. */
	public static final int RAMP_PIXEL = 5;

	/** The reiatsu fog is a blur — rendered small, it costs little and still reads smooth. */
	public static final int FOG_PIXEL = 6;

	/**
	 * Where the dividing line cuts, as fractions of the width. Windows narrower than
	 * {@link #NARROW_ASPECT} get their own cut.
	 */
	private static final float WIDE_EDGE = 0.26f;
	private static final float WIDE_FOOT = 0.50f;
	private static final float NARROW_ASPECT = 1.25f;
	private static final float NARROW_EDGE = 0.62f;
	private static final float NARROW_FOOT = 0.36f;

	public static CharacterSelectLayout of(int screenWidth, int screenHeight, float guiScale) {
		int width = Math.max(1, screenWidth);
		int height = Math.max(1, screenHeight);
		float scale = guiScale > 0f ? guiScale : 1f;
		float realWidth = width * scale;

		// The aspect is width over GUI height; below 1.25, such as 4:3 or portrait, the line leans
		// the other way.
		boolean narrow = width / (float) height < NARROW_ASPECT;
		float edge = narrow ? NARROW_EDGE : WIDE_EDGE;
		float foot = narrow ? NARROW_FOOT : WIDE_FOOT;

		// Chrome heights are a fraction of the GUI height, floored at a fixed real-pixel size
		// (converted to GUI units) so they stay present on small windows.
		int blade = Math.max(Math.round(height * 0.054f), units(38f, scale));
		CharacterFlowLayout.Rect masthead = new CharacterFlowLayout.Rect(
				Math.round(width * 0.024f), Math.round(height * 0.042f),
				Math.round(width * 0.42f), blade);
		// The faction badge is sized in real pixels: a whole number of texels per source texel,
		// chosen from the real width, then expressed in GUI units.
		int factionTexels = Math.max(1, Math.round(realWidth / 960f));
		float factionScale = factionTexels / scale;
		int emblem = Math.max(1, Math.round(FACTION_SOURCE * factionScale));
		CharacterFlowLayout.Rect faction = new CharacterFlowLayout.Rect(
				width - Math.round(width * 0.024f) - emblem, Math.round(height * 0.042f), emblem, emblem);
		CharacterFlowLayout.Rect rosterBand = new CharacterFlowLayout.Rect(
				0, Math.round(height * 0.36f), Math.round(width * 0.58f), Math.round(height * 0.50f));
		// Footer likewise, floored at a fixed real-pixel band.
		int footer = Math.max(Math.round(height * 0.084f), units(52f, scale));
		CharacterFlowLayout.Rect footerBand = new CharacterFlowLayout.Rect(
				0, height - footer, width, footer);

		// Row height fits the name at its scale plus padding above and below.
		float nameScale = type(realWidth * 0.024f, 22f, 40f, scale, true);
		// The row is the padding twice plus the glyph height. At nameScale 1 and a height of 270,
		// that gives 2 * 5 + 16 = 26.
		int rowHeight = 2 * Math.round(height * 0.019f) + Math.round(GLYPH * nameScale);
		CharacterFlowLayout.Rect dossier = new CharacterFlowLayout.Rect(
				narrow ? Math.round(width * 0.34f) : Math.round(width * 0.50f),
				narrow ? Math.round(height * 0.62f) : Math.round(height * 0.52f), 0, 0);
		// The dossier is rebuilt so it stretches from its x to the right edge of the screen.
		dossier = new CharacterFlowLayout.Rect(dossier.x(), dossier.y(),
				width - dossier.x(), Math.round(height * 0.24f));

		return new CharacterSelectLayout(width, height, edge, foot, masthead, faction,
				rosterBand, dossier, footerBand, rowHeight,
				Math.max(1, Math.round(height * 0.004f)),
				// Rows are wider on narrow windows.
				Math.round(width * (narrow ? 0.66f : 0.54f)), factionScale, type(realWidth * 0.0185f, 16f, 30f, scale),
				nameScale, type(realWidth * 0.0115f, 13f, 21f, scale), type(realWidth * 0.013f, 14f, 22f, scale),
				type(realWidth * 0.023f, 22f, 38f, scale), type(realWidth * 0.0145f, 15f, 25f, scale),
				type(realWidth * 0.012f, 13f, 21f, scale), type(realWidth * 0.0105f, 12f, 19f, scale),
				type(realWidth * 0.0082f, 10f, 15f, scale));
	}

	/** The dividing line's x at height {@code y}, in pixels. */
	public float cutX(float y) {
		// The line is interpolated linearly from the edge fraction at y = 0 to the foot fraction
		// at y = height.
		return wingEdge * width + (wingFoot - wingEdge) * width * (y / height);
	}

	/** Where every row's text begins. */
	public int rowTextX() {
		return Math.round(width * 0.046f);
	}

	/** Where the selection caret is drawn, left of the row text. */
	public int caretX() {
		return Math.round(width * 0.028f);
	}

	/** Where the right-hand column of each row begins. */
	public int asideX() {
		return Math.round(width * 0.30f);
	}

	/**
	 * The widest a name may grow, in px, so it never overruns the aside column.
	 */
	public int nameMaxWidth() {
		return Math.min(Math.round(width * 0.25f), asideX() - rowTextX());
	}

	public int stripX() {
		return Math.round(width * 0.022f);
	}

	public int ruleX() {
		return Math.round(width * 0.03f);
	}

	public int ruleInset() {
		return Math.round(width * 0.012f);
	}

	/** Row {@code index}, stacked down from the top of the roster band at the left edge. */
	public CharacterFlowLayout.Rect row(int index) {
		return new CharacterFlowLayout.Rect(0, rosterBand.y() + index * (rowHeight + rowGap), rowWidth, rowHeight);
	}

	/** Total height of rows stacked with the gap between them. */
	public int rosterHeight(int rows) {
		if (rows <= 0)
			return 0;
		return rows * rowHeight + (rows - 1) * rowGap;
	}

	/**
	 * The offset a roster draws at while not scrolling: a roster that fits the band is centred
	 * in it; one that does not starts at the top.
	 */
	public int restingOffset(int rows) {
		int content = rosterHeight(rows);
		// Integer division centres the roster to within half a pixel and biases it upward.
		return content <= rosterBand.height() ? (rosterBand.height() - content) / 2 : 0;
	}

	/** Largest value the vertical offset may take (0 when the roster fits the band). */
	public int maxScroll(int rows) {
		return Math.max(0, rosterHeight(rows) - rosterBand.height());
	}

	public int dossierTextX() {
		return dossier.x() + Math.round(width * 0.024f);
	}

	public int dossierTextY() {
		return dossier.y() + Math.round(height * 0.026f);
	}

	public int footerTextX() {
		return Math.round(width * 0.080f);
	}

	public int footerRightInset() {
		return Math.round(width * 0.026f);
	}

	/** Whole number of layout pixels for a wanted real pixel size at {@code guiScale}; at least 1. */
	static int units(float realPixels, float guiScale) {
		// This divides real pixels by the GUI scale; a non-positive scale is not guarded here.
		return Math.max(1, Math.round(realPixels / guiScale));
	}

	/**
	 * Whole art-texel text scale for a wanted real-pixel size, rounded to the nearest texel
	 * (halves round down), never under one texel, then expressed in layout pixels.
	 */
	public static float type(float wantedRealPixels, float minimumPixels, float maximumPixels, float guiScale) {
		return type(wantedRealPixels, minimumPixels, maximumPixels, guiScale, false);
	}

	/**
	 * Whole art-texel text scale; with {@code preferLarger} halves round up instead of down.
	 */
	public static float type(float wantedRealPixels, float minimumPixels, float maximumPixels, float guiScale,
			boolean preferLarger) {
		float wanted = clamp(wantedRealPixels, minimumPixels, maximumPixels);
		float texels = wanted / GLYPH;
		// For a wanted 24 px, texels = 1.5. With preferLarger it becomes floor(2.0) = 2; otherwise
		// it is ceil(1.0) = 1. The minimum of 1 keeps text visible.
		int texelPixels = Math.max(1, preferLarger ? (int) Math.floor(texels + 0.5f)
				: (int) Math.ceil(texels - 0.5f));
		return texelPixels / (guiScale > 0f ? guiScale : 1f);
	}

	static float clamp(float value, float minimum, float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
