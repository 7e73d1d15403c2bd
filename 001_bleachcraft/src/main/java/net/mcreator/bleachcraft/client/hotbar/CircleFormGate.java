package net.mcreator.bleachcraft.client.hotbar;

/**
 * A domed metal lid drawn over a circle while it opens: a crack walks out along a zigzag seam,
 * glows briefly, then the two halves slide apart along the seam and fade out.
 */
public final class CircleFormGate {
	public static final long OPEN_MS = 900L;
	public static final long SETTLE_MS = 260L;

	/** Crack leads in over this much of the open. */
	static final double CRACK_END = 0.32;
	/** The halves start sliding apart here. */
	static final double SLIDE_START = 0.30;
	/** Fade-out starts here; opacity reaches zero at the end of the open. */
	static final double FADE_START = 0.78;
	/** Seam normal, a unit vector tilted off the horizontal. */
	static final double SEAM_NX = -0.28, SEAM_NY = 0.96;   // unit
	static final double ZIG_HALF = 3.0;   // px -- zig near centre, straight beyond
	static final double ZIG_AMP = 0.6;    // px -- zigzag offset of the seam
	/** Half-width of the crack line. */
	static final double CRACK_W = 0.75;

	/** The crack glows over this brief, early slice of the open, then is gone. */
	static final double GLOW_PEAK = 0.12;
	static final double GLOW_FADE = 0.22;
	static final double GLOW_ALPHA = 0.85;

	/** Outline is dark ink, with a lit bevel just inside it. */
	static final double INK_W = 1.0;
	static final double BEVEL_W = 2.2;

	// --- the lid ----------------------------------------------------------
	/** Dome strength. */
	static final double DOME_SPREAD = 1.6;
	/** Dome thresholds on the shade. Splits the face into bands rather than lit versus not. */
	static final double DOME_LIT = 0.28, DOME_MID = -0.05, DOME_SHADE = -0.32;

	/** The two engraved rings, as insets from the rim, and their half-widths. */
	static final double RING_IN = 5.0, RING_W = 0.55;
	static final double LIP_IN = 5.9, LIP_W = 0.45;
	static final double LIP_LIGHT = -0.2;   // lip is highlighted only where the shade is above this

	/** Four-pointed star groove across the centre. */
	static final double STAR_SLOPE = 3.2;
	static final double STAR_IN = 3.2, STAR_OUT = 4.4;

	/** Corner rivets: inset from the rim, and radius. */
	static final double RIVET_IN = 3.4, RIVET_R = 1.0;

	private static final int[] INK    = { 8, 9, 14 };
	private static final int[] GROOVE = { 62, 64, 74 };
	private static final int[] SHADE  = { 92, 94, 104 };
	private static final int[] MID    = { 150, 152, 162 };
	private static final int[] LIT    = { 206, 208, 216 };
	private static final int[] HI     = { 238, 240, 246 };
	private static final int[] WHITE  = { 255, 255, 255 };

	private CircleFormGate() {}

	/** Radius of the lid disc. */
	public static double radius(CircleArt.Geometry g) { return g.ri() + 0.6; }

	/** True while the gate has not been woken or is still opening. */
	public static boolean showing(long wakeAge) {
		// A negative wakeAge counts as showing, so the closed lid stays up until the gate is
		// woken.
		return wakeAge < 0 || wakeAge < OPEN_MS;
	}

	/**
	 * Draws the lid: it cracks along the seam, slides apart in two halves and fades out.
	 * Returns false once the open is complete.
	 */
	public static boolean draw(CirclePaint.Slot s, long settleAge, long wakeAge) {
		// wakeAge < 0 means the gate has not been woken yet: draw it closed.
		double t = wakeAge >= 0 ? CircleArt.clamp01(wakeAge / (double) OPEN_MS) : 0;
		// Once the open has run its full OPEN_MS, nothing is drawn and the caller is told the gate
		// is done.
		if (t >= 1) return false;
		double settle = CircleArt.clamp01(settleAge / (double) SETTLE_MS);
		double R = radius(s.geometry());

		double crack  = t > 0 ? CircleArt.clamp01(t / CRACK_END) : 0;
		// The slide starts at t = 0.30 and is eased over the remaining 70% of the open. It is
		// still 0 before SLIDE_START because the clamp floors it.
		double p      = t > 0 ? easeInOut(CircleArt.clamp01((t - SLIDE_START) / (1 - SLIDE_START))) : 0;
		// Example: with R = 10.6 each half ends 12.6 px from where it started.
		double travel = p * (R + 2.0);              // far enough for each half to clear the disc
		// Opacity rises with settle over SETTLE_MS. It then holds until t = 0.78 and falls
		// linearly to zero at t = 1.
		double alpha  = settle * (1 - CircleArt.clamp01((t - FADE_START) / (1 - FADE_START)));

		// This half-size covers every pixel of the disc. For example, R = 10.6 gives rr = 12.
		int rr = (int) Math.ceil(R) + 1;
		double reach = crack * (R - 2.2);

		for (int side = -1; side <= 1; side += 2) {
			for (int py = -rr; py < rr; py++) {
				for (int px = -rr; px < rr; px++) {
					double x = px + 0.5, y = py + 0.5;
					double seam = seamAt(x, y);
					// Pixels exactly on the seam belong to both halves, so no gap opens between
					// them.
					boolean sliding = Math.signum(seam) == side || seam == 0;
					if (!sliding) continue;

					int[] col = lidAt(x, y, R);
					if (col == null) continue;

					// the crack: only once it has opened, only near the seam, and only within
					// reach of its leading end, which walks out.
					double along = Math.abs(x * SEAM_NY - y * SEAM_NX);
					if (crack > 0 && Math.abs(seam) < CRACK_W && along < reach
							&& Math.hypot(x, y) < R - 1.0) col = INK;

					// then each half slides away along the seam normal, in opposite directions.
					double fx = x + side * SEAM_NX * travel;
					double fy = y + side * SEAM_NY * travel;
					// Shifted pixels that land outside the original disc are dropped, so each half
					// is clipped by the lid's outline as it slides.
					if (Math.hypot(fx, fy) > R) continue;

					s.px().over(s.cx() + (int) Math.floor(fx), s.cy() + (int) Math.floor(fy),
							CirclePixels.argb(col, alpha));
				}
			}
		}

		// A brief white flash along the crack as it opens, rising then fading out.
		double glow = crack > 0 ? (1 - CircleArt.clamp01((t - GLOW_PEAK) / (GLOW_FADE))) * Math.min(1, t / GLOW_PEAK) : 0;
		// The glow stays off once the halves have moved apart, because it is drawn at the
		// unshifted seam.
		if (glow > 0 && p < 0.35) {
			int g = CirclePixels.argb(WHITE, GLOW_ALPHA * glow);
			for (int py = -rr; py < rr; py++) {
				for (int px = -rr; px < rr; px++) {
					double x = px + 0.5, y = py + 0.5;
					if (Math.abs(seamAt(x, y)) < CRACK_W * 0.6 && Math.abs(x * SEAM_NY - y * SEAM_NX) < reach * 0.85) {
						s.px().over(s.cx() + px, s.cy() + py, g);
					}
				}
			}
		}
		return true;
	}

	// === the seam =========================================================
	/**
	 * Signed distance to the seam, with a zigzag offset near the centre that alternates per
	 * pixel column.
	 */
	static double seamAt(double x, double y) {
		double k = 0;
		if (Math.abs(x) < ZIG_HALF) {
			// The even offset keeps the parity of floor(x) while flooring a positive number.
			// Adjacent columns therefore alternate ±ZIG_AMP.
			k = (long) Math.floor(x + 10.0) % 2L != 0 ? ZIG_AMP : -ZIG_AMP;
		}
		return x * SEAM_NX + y * SEAM_NY + k;
	}

	// === the lid ----------------------------------------------------------
	/** null outside the disc. */
	static int[] lidAt(double x, double y, double R) {
		double d = Math.hypot(x, y);
		if (d > R) return null;
		// Rim bands are tested outermost first, so ink always wins over the bevel.
		if (d > R - INK_W) return INK;
		if (d > R - BEVEL_W) return LIT;

		// DOMED: shade across the face, lit towards the top-left.
		double s = -(x + y) / (R * DOME_SPREAD);
		int[] col = s > DOME_LIT ? LIT : s > DOME_MID ? MID : s > DOME_SHADE ? SHADE : GROOVE;

		// two engraved concentric rings -- a groove, and a highlighted lip on the lit side.
		if (Math.abs(d - (R - RING_IN)) < RING_W) col = GROOVE;
		if (Math.abs(d - (R - LIP_IN)) < LIP_W && s > LIP_LIGHT) col = HI;

		// four-pointed star cut from the centre
		double ax = Math.abs(x), ay = Math.abs(y);
		double diamond = ax + ay * STAR_SLOPE, slender = ay + ax * STAR_SLOPE;
		if ((diamond < STAR_OUT && diamond > STAR_IN) || (slender < STAR_OUT && slender > STAR_IN)) col = GROOVE;

		// four corner rivets, still inside the plate
		double ci = (R - RIVET_IN) * 0.7071;   // centre at radius R-RIVET_IN, on the diagonal
		for (int[] c : new int[][] { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } }) {
			double dx = x - c[0] * ci, dy = y - c[1] * ci;
			// Only the top-left rivet (-1, -1) is highlighted. The other three are shaded.
			if (Math.hypot(dx, dy) < RIVET_R) col = c[0] + c[1] < 0 ? HI : SHADE;
		}
		return col;
	}

	private static double easeInOut(double t) {
		// This is a cubic ease that maps 0, 0.5 and 1 to themselves.
		return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
	}
}
