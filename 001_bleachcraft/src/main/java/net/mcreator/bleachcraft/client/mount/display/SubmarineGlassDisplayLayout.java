package net.mcreator.bleachcraft.client.mount.display;

import java.util.Locale;

/**
 * The fixed map between the atlas the {@link SubmarineGlassDisplayPainter paints} and the panels
 * of the {@link SubmarineGlassDisplayRenderer display model}.
 */
public final class SubmarineGlassDisplayLayout {
	private SubmarineGlassDisplayLayout() {}

	/** The layers each panel is drawn in. */
	public enum Layer {
		BACK,
		GLOW,
		FACE;

		/**
		 * Used as the last part of bone names, e.g. BACK gives "status_back".
		 */
		public String suffix() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Public constants; the painter and texture code share them with this map.
	 */
	public static final int TEXELS_PER_PIXEL = 16;

	public static final int ATLAS_WIDTH = 512;
	public static final int ATLAS_HEIGHT = 256;

	/**
	 * The four readouts, in the order the {@link SubmarineGlassDisplayRenderer.Frame#flicker()
	 * flicker} array lists them.
	 */
	public enum Panel {
		/**
		 * Each panel's three atlas origins must be listed in Layer order BACK, GLOW, FACE, and
		 * each width-by-height block must stay within the 512 by 256 atlas.
		 */
		STATUS("status", -16.4, 40.2, -10.4, 43.0, 96, 45, new int[][] {{366, 0}, {366, 45}, {366, 90}}),
		SONAR("sonar", 8.9, 36.8, 16.5, 43.0, 122, 99, new int[][] {{0, 0}, {122, 0}, {244, 0}}),
		HEADING("heading", -5.5, 42.0, 5.5, 42.9, 176, 14, new int[][] {{0, 99}, {176, 99}, {0, 113}}),
		ALERT("alert", -6.0, 39.8, 6.0, 41.2, 192, 22, new int[][] {{0, 149}, {192, 149}, {0, 171}});

		/** Prefix of this panel's bone names in the model. */
		public final String id;
		public final double x0;
		public final double y0;
		public final double x1;
		public final double y1;
		public final int width;
		public final int height;

		/** {@code u, v} for {@link Layer#BACK}, {@link Layer#GLOW}, {@link Layer#FACE}. */
		private final int[][] atlas;

		Panel(String id, double x0, double y0, double x1, double y1, int width, int height, int[][] atlas) {
			this.id = id;
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
			this.width = width;
			this.height = height;
			this.atlas = atlas;
		}

		public int u(Layer layer) {
			return atlas[layer.ordinal()][0];
		}

		public int v(Layer layer) {
			return atlas[layer.ordinal()][1];
		}

		/** The model bone for one of this panel's layers. */
		public String bone(Layer layer) {
			// Must match bone names in the model; a missing bone is skipped without error when
			// rendering.
			return id + "_" + layer.suffix();
		}
	}
}
