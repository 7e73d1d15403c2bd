package net.mcreator.bleachcraft.client.hotbar;

/**
 * Everything that moves on a filled circle, drawn onto a {@link CirclePixels}
 * buffer: the engraved frame, the cooldown clock, the sweeping shine, press
 * flare, idle glow, energy-ring frames, orbiting ember motes, the special aura,
 * and the lock chains with their padlock.
 *
 * <p>Every motion here runs off the clock alone ({@code now}, in ms), so the
 * same inputs always paint the same pixels.</p>
 */
public final class CirclePaint {

	private CirclePaint() {
	}

	/**
	 * One hotbar cell's geometry. The frame, face, energy ring, cooldown clock,
	 * shine and lock chain are all drawn on the <em>same</em> circle, so they
	 * share this.
	 */
	public record Slot(CirclePixels px, int cx, int cy, CircleArt.Geometry geometry, int x, int y, int w, int h) {

		public static Slot centred(CirclePixels px, int width, int height) {
			int c = px.centre();
			return new Slot(px, c, c, CircleArt.Geometry.forWidth(width), c - width / 2, c - height / 2, width, height);
		}

		/** The same slot, painting onto another buffer. */
		public Slot on(CirclePixels other) {
			return new Slot(other, cx, cy, geometry, x, y, w, h);
		}

		public int ro() {
			return geometry.ro();
		}

		public int ri() {
			return geometry.ri();
		}

		public int right() {
			return x + w;
		}

		public int bottom() {
			return y + h;
		}
	}

	private static final int[] WHITE = CircleArt.WHITE;

	public static final long AURA_STEP_MS = 150L;

	// =====================================================================
	// the frame
	// =====================================================================

	public static void frame(Slot s, CircleArt.Variant variant) {
		int ro = s.ro();
		s.px().stamp(CircleArt.circle(s.geometry(), variant), ro * 2, ro * 2, s.cx() - ro, s.cy() - ro, 1);
	}

	/** Fills the whole inside face; a fully transparent colour draws nothing. */
	public static void fillFace(Slot s, int color) {
		if ((color >>> 24) == 0)
			return;
		s.px().disc(s.cx(), s.cy(), 0, s.ri(), (ang, dx, dy, d) -> color);
	}

	// =====================================================================
	// idle states
	// =====================================================================

	/** The resting state's light: a band just inside the face's edge. */
	public static void glow(Slot s, int[] colour, double alpha, int[] inner, double innerAlpha) {
		int ri = s.ri();
		int outer = CirclePixels.argb(colour, alpha), in = inner != null ? CirclePixels.argb(inner, innerAlpha)
				: CirclePixels.argb(colour, alpha * 0.4);
		s.px().disc(s.cx(), s.cy(), ri - 2, ri, (ang, dx, dy, d) -> d > ri - 1 ? outer : in);
	}

	// =====================================================================
	// cooldown
	// =====================================================================

	public static void cooldown(Slot s, int remaining, int total) {
		if (remaining <= 0)
			return;
		// The denominator takes the larger of remaining and total, so f never exceeds 1 even if
		// total is stale or zero; with total 0 and remaining 40, f is 1.
		double f = CircleArt.clamp01(remaining / (double) Math.max(1, Math.max(remaining, total)));
		sweep(s, f, 0xAA000000, true);
	}

	/**
	 * The dark wedge the cooldown clock paints: one disc clipped to the face, so
	 * it never spills over the frame. {@code fraction} runs 0..1, a full turn;
	 * with {@code edge} a light line marks the wedge's leading side.
	 */
	public static void sweep(Slot s, double fraction, int color, boolean edge) {
		int edgeColor = CirclePixels.argb(new int[] { 200, 206, 222 }, 0.75);
		s.px().disc(s.cx(), s.cy(), 0, s.ri(),
				(ang, dx, dy, d) -> ang >= fraction ? 0
						: edge && fraction < 1 && (fraction - ang) * Math.PI * 2 * d < 1 && d > 2 ? edgeColor : color);
	}

	/** The clock's number scales with the face, and shrinks for three or more characters. */
	public static float cooldownScale(String text, CircleArt.Geometry geometry) {
		return (float) ((text.length() >= 3 ? 0.80 : 1.05) * (geometry.ri() / 15.0));
	}

	// =====================================================================
	// the shine
	// =====================================================================

	/** -1 while a slot idles between sweeps, 0..1 while one is running. */
	public static double shineProgress(int id, long now) {
		// The period and phase both come from the slot id, so different slots shine at different
		// times yet each repeats exactly.
		double period = 6000 + 2500 * CircleArt.hash(id, 1);
		double age = (now + CircleArt.hash(id, 2) * period) % period;
		// The second modulo folds a negative age (negative now) back into 0..period, since Java's
		// % keeps the sign of the dividend.
		age = (age % period + period) % period;
		// Only the first 620 ms of each 6000..8500 ms period is a sweep; for example age 310 gives
		// progress 0.5, and anything later returns -1.
		return age < 620 ? age / 620 : -1;
	}

	/**
	 * A narrow white band across the face's diagonal, with a faint fringe beside
	 * it and a small four-point star flaring as it passes. Clipped to the face,
	 * so it's a clean light crossing rather than a streak over the frame.
	 */
	public static void shine(Slot s, int id, long now) {
		double p = shineProgress(id, now);
		if (p < 0)
			return;
		int ri = s.ri();
		// The band starts 4px beyond one side of the face and ends 4px beyond the other, so it
		// enters and leaves fully off the face: for ri 15 it runs from -19 to +19.
		double sweep = -ri - 4 + (2 * ri + 8) * CircleArt.easeOut(p);
		int strong = CirclePixels.argb(WHITE, 0.55), soft = CirclePixels.argb(WHITE, 0.22),
				faint = CirclePixels.argb(WHITE, 0.08);
		s.px().disc(s.cx(), s.cy(), 0, ri, (ang, dx, dy, d) -> {
			// Projecting onto the (1,1) diagonal makes u constant along lines at 45 degrees, so
			// the band crosses the face diagonally.
			double u = (dx + dy) / Math.sqrt(2) - sweep;
			if (Math.abs(u) < 0.8)
				return strong;
			if (Math.abs(u) < 2.2)
				return soft;
			// The faint fringe lies only on the positive side of u, one side of the band.
			return u > 2.2 && u < 3.4 ? faint : 0;
		});
		if (p > 0.25 && p < 0.7) {
			// the star flares mid-sweep
			double t = (p - 0.25) / 0.45;
			// The star's arms grow from 1 to 3 pixels over the first half of the flare and shrink
			// back over the second half.
			long arm = t < 0.5 ? 1 + Math.round(t * 4) : 3 - Math.round((t - 0.5) * 4);
			int sx = (int) Math.round(s.cx() - ri * 0.62), sy = (int) Math.round(s.cy() - ri * 0.62);
			s.px().over(sx, sy, -1);
			for (int k = 1; k <= arm; k++) {
				// The outermost arm pixel is drawn dimmer than the inner ones, which tapers the
				// star.
				int c = CirclePixels.argb(WHITE, k == arm ? 0.5 : 0.9);
				s.px().over(sx + k, sy, c);
				s.px().over(sx - k, sy, c);
				s.px().over(sx, sy + k, c);
				s.px().over(sx, sy - k, c);
			}
		}
	}

	// =====================================================================
	// press flare
	// =====================================================================

	/** A bright rim flash that fades across the face over 220 ms. */
	public static void press(Slot s, long age) {
		// Ages outside 0..220 ms draw nothing, so a negative age means no recent press.
		if (age < 0 || age >= 220)
			return;
		double t = age / 220.0;
		int ri = s.ri();
		int rim = CirclePixels.argb(WHITE, 0.75 * (1 - t));
		int face = CirclePixels.argb(WHITE, 0.16 * (1 - t));
		s.px().disc(s.cx(), s.cy(), 0, ri, (ang, dx, dy, d) -> d > ri - 2.2 ? rim : face);
	}

	// =====================================================================
	// edge energies
	// =====================================================================

	/**
	 * A thin ring of kit energy hugging the frame, drawn at the slot's size
	 * (see {@link CircleArt#energy(CircleArt.Geometry, CircleArt.EnergyPalette, double)}).
	 * It pulses on a 24-frame loop, ~2s calm / ~1.5s fast, with a per-slot
	 * phase offset so the bar never pulses in unison. Embers rise off the
	 * perimeter and fade as they go.
	 */
	public static void energy(Slot s, int index, CircleArt.EnergyPalette p, long now, double strength, boolean fast,
			double reach, boolean embers) {
		if (strength <= 0)
			return;
		int[][] frames = CircleArt.energy(s.geometry(), p, reach);
		int size = CircleArt.energySize(s.geometry());
		// Adding index * 5 offsets each slot by five frames of the 24-frame loop; with the fast
		// step of 60 ms a full loop takes 1.44 s, the calm one 2.04 s.
		int f = (int) ((now / (fast ? 60 : 85) + index * 5L) % 24);
		int half = size / 2;
		s.px().stamp(frames[f], size, size, s.cx() - half, s.cy() - half, strength);
		if (!embers)
			return;
		// motes, born on the upper perimeter arc and carried upward
		int ro = s.ro();
		for (int k = 0; k < 4; k++) {
			double life = 900 + 500 * CircleArt.hash(k, index + 3);
			// Each mote's phase is its own hashed fraction of its 900..1400 ms life, so the four
			// motes are born at different times.
			double t0 = (now + CircleArt.hash(k, index + 5) * life) / life;
			double cyc = Math.floor(t0), t = t0 - cyc;
			// The birth angle is rehashed on every cycle, so each new mote rises from a fresh spot
			// within about 0.8 radians of the top.
			double a = (CircleArt.hash(cyc, k + index) - 0.5) * 1.6;
			double ex = s.cx() + Math.sin(a) * (ro + 2) + Math.sin(t * 5 + k) * 1.2;
			double ey = s.cy() - Math.cos(a) * (ro + 2) - CircleArt.easeOut(t) * (8 + 8 * CircleArt.hash(k, cyc));
			s.px().dot(ex, ey, CirclePixels.argb(CirclePixels.mix(p.tip(), p.core(), t), (1 - t) * strength));
		}
	}

	// =====================================================================
	// special aura
	// =====================================================================

	private static final int[] AURA_PULSE = { 0, 1, 2, 3, 3, 2, 1, 0 };
	private static final int[] AURA_BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

	private static double auraBayer(int x, int y) {
		// Adding 0.5 before dividing by 16 keeps thresholds strictly inside 0..1; masking x and y
		// with 3 tiles the 4x4 matrix across the buffer.
		return (AURA_BAYER[(y & 3) * 4 + (x & 3)] + 0.5) / 16.0;
	}

	/**
	 * A special slot's aura: a band just outside the frame that crests in
	 * irregular flaming tongues. An eight-stop pulse envelope, stepped every
	 * 150 ms, sets the overall height, while a per-sector flicker raises long
	 * tongues over only some sectors, so the ring never flashes as a whole. The
	 * slot id offsets both, so neighbouring slots stay out of step.
	 */
	public static void specialAura(Slot s, int[] rgb, long now, int id) {
		if (rgb == null)
			return;
		int ro = s.ro();
		// The 150 ms step matches AURA_STEP_MS; floorDiv and floorMod keep the index in 0..7 even
		// for negative times.
		long step = Math.floorDiv(now, AURA_STEP_MS) + id * 3L;
		double pulse = AURA_PULSE[Math.floorMod(step, 8)] / 3.0;
		long flick = Math.floorDiv(now, 300) + id * 7L;
		// darkened tones of the colour for the outer dither, lighter ones for the
		// inner crest
		int[] deep = { (int) Math.round(rgb[0] * 0.34 + 6), (int) Math.round(rgb[1] * 0.34 + 6),
				(int) Math.round(rgb[2] * 0.34 + 6) };
		int[] dark = { (int) Math.round(rgb[0] * 0.62), (int) Math.round(rgb[1] * 0.62), (int) Math.round(rgb[2] * 0.62) };
		int[] light = CirclePixels.mix(rgb, WHITE, 0.45);
		int[] pale = CirclePixels.mix(rgb, WHITE, 0.78);
		int litBand = CirclePixels.argb(pulse > 0.6 ? pale : light);
		int rayBody = CirclePixels.argb(light, 0.95), body = CirclePixels.argb(rgb, 0.95),
				darkTone = CirclePixels.argb(dark, 0.9), deepTone = CirclePixels.argb(deep, 0.85);
		s.px().disc(s.cx(), s.cy(), ro, ro + 6, (ang, dx, dy, d) -> {
			double o = d - ro;
			// The ring is split into 20 sectors by angle fraction, and each sector gets its own
			// flicker hash, redrawn every 300 ms.
			int sector = (int) Math.floor(ang * 20);
			double ray = CircleArt.hash(sector + id * 31, flick);
			// tongues reach further on the upper side of the ring
			double up = CircleArt.clamp01(-dy / d);
			// Only sectors whose hash exceeds 0.74, about a quarter of them, grow long tongues of
			// up to 2.8 extra pixels.
			double reach = 1.4 + 0.9 * pulse + 0.8 * up + (ray > 0.74 ? 1.2 + 1.6 * (ray - 0.74) / 0.26 : 0);
			if (o > reach)
				return 0;
			// The +64 offset keeps the dither coordinates non-negative before they are masked.
			int x = (int) Math.floor(dx + 0.5 + 64), y = (int) Math.floor(dy + 0.5 + 64);
			if (o < 1)
				// innermost crest: brighter as the pulse rises
				return litBand;
			// Max(0.5, ...) guards against a zero or negative span when reach is close to 1.
			double f = (o - 1) / Math.max(0.5, reach - 1);
			// solid body near the frame, then ordered-dithered darker tones
			// thinning out towards the tip
			if (f < 0.4)
				return ray > 0.74 && pulse > 0.3 ? rayBody : body;
			if (f < 0.75)
				return auraBayer(x, y) < 0.70 ? darkTone : 0;
			return auraBayer(x, y) < 0.35 ? deepTone : 0;
		});
		// a few near-white motes circling just outside the frame
		int spark = CirclePixels.argb(light, 0.9);
		for (int k = 0; k < 3; k++) {
			double a = (k / 3.0 + step * 0.021) * Math.PI * 2;
			double r = ro + 2.5 + (k == 1 ? 1 : 0);
			int sx = (int) Math.round(s.cx() + Math.sin(a) * r), sy = (int) Math.round(s.cy() - Math.cos(a) * r);
			// About one mote in five is skipped on each step, which makes the circling sparks
			// flicker.
			if (CircleArt.hash(k + id, step) < 0.2)
				continue;
			s.px().over(sx, sy, -1);
			s.px().over(sx - 1, sy, spark);
			s.px().over(sx, sy + 1, spark);
		}
	}

	// =====================================================================
	// chains and the padlock
	// =====================================================================

	private static final String[] PADLOCK = {
			"..ooooo..", ".oMmmmMo.", ".om...mo.", ".om...mo.", "ooooooooo", "oLlllllDo", "oLlkkklDo", "oLllkllDo",
			"oLllkllDo", "oDDDDDDDo", "ooooooooo" };
	private static final String[] PADLOCK_OPEN = {
			"..ooooo..", ".oMmmmMo.", ".om...mo.", ".om......", ".om......", "ooooooooo", "oLlllllDo", "oLlkkklDo",
			"oLllkllDo", "oLllkllDo", "oDDDDDDDo", "ooooooooo" };
	private static final char[] IRON_KEYS = { 'o', 'M', 'm', 'L', 'l', 'D', 'k' };
	private static final int[][] IRON = {
			CircleArt.INK, { 222, 210, 160 }, { 176, 160, 112 }, { 214, 186, 92 }, { 184, 150, 64 }, { 120, 92, 40 },
			{ 24, 18, 10 } };

	private record ChainPoint(double x, double y, boolean back) {
	}

	/**
	 * One of the two chains crossing the face diagonally, as equal-spaced link
	 * centres along a straight line from rim to rim, plus one link at each end
	 * tucked just past the line's ends and marked as lying behind.
	 */
	private static ChainPoint[] chainPath(Slot s, int which) {
		// the two chains cross each other, one on each diagonal
		double theta = which == 0 ? -Math.PI / 4 : Math.PI / 4;
		double r = s.ro() + 1;
		// about one link every 4px along the diameter
		int steps = (int) Math.round(2 * r / 4);
		ChainPoint[] pts = new ChainPoint[steps + 3];
		// The end links sit 0.22 radians round the rim from the line's ends and are marked as
		// behind, so each chain looks wrapped around the rim.
		pts[0] = at(s, theta - 0.22, r, true);
		ChainPoint a0 = at(s, theta, r, false), a1 = at(s, theta + Math.PI, r, false);
		for (int k = 0; k <= steps; k++) {
			// steps is at least 1 whenever r is at least 2; a smaller radius would divide by zero
			// here.
			double t = (double) k / steps;
			pts[k + 1] = new ChainPoint(a0.x() + (a1.x() - a0.x()) * t, a0.y() + (a1.y() - a0.y()) * t, false);
		}
		pts[steps + 2] = at(s, theta + Math.PI + 0.22, r, true);
		return pts;
	}

	private static ChainPoint at(Slot s, double a, double r, boolean back) {
		return new ChainPoint(s.cx() + Math.sin(a) * r, s.cy() - Math.cos(a) * r, back);
	}

	private static void linkShadow(CirclePixels px, double x, double y, double tx, double ty, boolean faceOn,
			double alpha) {
		double bAxis = faceOn ? 2.4 : 1.3;
		int c = CirclePixels.argb(new int[] { 0, 0, 0 }, alpha);
		int rx = (int) Math.round(x), ry = (int) Math.round(y);
		for (int oy = -4; oy <= 4; oy++)
			for (int ox = -4; ox <= 4; ox++)
				if (Math.hypot((ox * tx + oy * ty) / 3.3, (ox * -ty + oy * tx) / bAxis) <= 1)
					px.over(rx + ox, ry + oy, c);
	}

	/**
	 * One chain link at sub-pixel centre {@code (x,y)}. The link's major axis
	 * follows {@code (tx,ty)}, so neighbouring links line up along the chain.
	 * Bevel: lit top-left → mid → dim bottom-right, with a hard near-black rim;
	 * a face-on link is wider and hollow so its loop shows.
	 */
	private static void link(CirclePixels px, double x, double y, double tx, double ty, boolean faceOn, boolean back,
			double glint, double alpha) {
		double nx = -ty, ny = tx;
		double bAxis = faceOn ? 2.4 : 1.3;
		int rx = (int) Math.round(x), ry = (int) Math.round(y);
		for (int oy = -4; oy <= 4; oy++)
			for (int ox = -4; ox <= 4; ox++) {
				double u = (ox * tx + oy * ty) / 3.3;
				double v = (ox * nx + oy * ny) / bAxis;
				double e = Math.hypot(u, v);
				if (e > 1)
					continue;
				double lit = -(ox + oy) / 6.0;
				int[] c = lit > 0.2 ? CircleArt.HI
						: lit > -0.05 ? CircleArt.LIT : lit > -0.3 ? CircleArt.MID : CircleArt.SHADE;
				// The outer rim of every link is ink, and a face-on link also gets an ink hole in
				// the centre so its loop shows.
				if (e > 0.8 || (faceOn && e < 0.32))
					c = CircleArt.INK;
				if (back)
					c = CirclePixels.mix(c, CircleArt.INK, 0.55);
				if (glint > 0 && e <= 0.85)
					c = CirclePixels.mix(c, WHITE, glint);
				px.over(rx + ox, ry + oy, CirclePixels.argb(c, alpha));
			}
	}

	/**
	 * The chain ring — a continuous ring of links just inside the frame, each
	 * link following the ring's tangent and alternating face-on and edge-on. A
	 * soft shadow grounds the links, a glint glides around, and the ring slowly
	 * spins.
	 */
	public static void chainRing(Slot s, long now, double alpha) {
		double r = s.ro() - 2.5;
		// Links are about 4.2px apart round the ring, with at least twelve of them on small slots.
		int n = Math.max(12, (int) Math.round(2 * Math.PI * r / 4.2));
		double turn = (now / 4000.0) % 1.0;
		double glintAt = (now / 1800.0) % 1.0 * n;
		for (int k = 0; k < n; k++) {
			double a = (k + turn * n) / n * Math.PI * 2;
			double x = s.cx() + Math.sin(a) * r, y = s.cy() - Math.cos(a) * r;
			double tx = Math.cos(a), ty = Math.sin(a);
			double glint = Math.abs(k - glintAt) < 1.2 ? 0.6 * (1 - Math.abs(k - glintAt) / 1.2) : 0;
			linkShadow(s.px(), x + 1, y + 1, tx, ty, k % 2 == 0, 0.5 * alpha);
			link(s.px(), x, y, tx, ty, k % 2 == 0, false, glint, alpha);
		}
	}

	/**
	 * The lock overlay — a dim sheet over the face, two crossing chains whose
	 * links slide in one after another, and the padlock dropping in at their
	 * middle (easeOutBack). On unlock the links fly apart and fall, the padlock
	 * opens and drops, and everything fades over 750 ms.
	 */
	public static void chains(Slot s, long now, long lockedAge, long unlockAge, boolean motion) {
		boolean breaking = unlockAge >= 0;
		// Once the unlock has run past 750 ms nothing is drawn, and the chains and padlock are
		// gone.
		if (breaking && unlockAge > 750)
			return;
		// The dim sheet fades in over 300 ms of lock and fades out over the first 400 ms of
		// unlock.
		double dim = breaking ? 1 - CircleArt.clamp01(unlockAge / 400.0) : CircleArt.clamp01(lockedAge / 300.0);
		if (dim > 0)
			fillFace(s, CirclePixels.argb(new int[] { 8, 9, 14 }, 0.42 * dim));

		for (int which = 0; which < 2; which++) {
			ChainPoint[] pts = chainPath(s, which);
			int start = which == 0 ? 0 : 200;
			int n = pts.length;
			double glintAt = ((now / 2600.0 + which * 0.37) % 1.0) * (n + 6) - 3;
			for (int k = 0; k < n; k++) {
				// The tangent is taken from the two neighbours, clamped at the ends, so end links
				// follow the direction toward the rim.
				ChainPoint prev = pts[Math.max(0, k - 1)], next = pts[Math.min(n - 1, k + 1)];
				double len = Math.hypot(next.x() - prev.x(), next.y() - prev.y());
				if (len == 0)
					len = 1;
				double tx = (next.x() - prev.x()) / len, ty = (next.y() - prev.y()) / len;
				double x = pts[k].x(), y = pts[k].y(), alpha = 1;
				if (breaking) {
					double u = unlockAge / 750.0;
					double ax = x - s.cx(), ay = y - s.cy(), al = Math.hypot(ax, ay);
					if (al == 0)
						al = 1;
					double speed = 10 + 8 * CircleArt.hash(k, which);
					x += ax / al * speed * CircleArt.easeOut(u);
					// Each link flies outward from the centre at its own hashed speed, while the u
					// squared term adds a fall.
					y += ay / al * speed * CircleArt.easeOut(u) + 26 * u * u;
					alpha = 1 - u;
				} else {
					// The second chain starts 200 ms later, and each link follows the previous one
					// by 22 ms, sliding in over 120 ms.
					double appear = (lockedAge - start - k * 22.0) / 120.0;
					if (appear <= 0)
						continue;
					double slide = (1 - CircleArt.easeOutBack(Math.min(1, appear))) * 5;
					x -= tx * slide;
					y -= ty * slide;
					// a faint sway across the chain, in whole pixels
					if (motion) {
						// Rounding the sway to whole pixels keeps links from shimmering at
						// sub-pixel offsets.
						double sway = Math.round(Math.sin(now / 700.0 + k * 0.6 + which * 2) * 0.62);
						x += -ty * sway;
						y += tx * sway;
					}
				}
				double glint = motion && !breaking && Math.abs(k - glintAt) < 1.5
						? 0.6 * (1 - Math.abs(k - glintAt) / 1.5)
						: 0;
				linkShadow(s.px(), x + 1, y + 1, tx, ty, k % 2 == 0, alpha * 0.55);
				link(s.px(), x, y, tx, ty, k % 2 == 0, pts[k].back(), glint, alpha);
			}
		}

		// The padlock begins dropping 520 ms into the lock, after the chains, and settles over 260
		// ms.
		double lockIn = breaking ? 1 : CircleArt.clamp01((lockedAge - 520) / 260.0);
		if (lockIn <= 0)
			return;
		// The open shackle replaces the closed one 60 ms into the unlock.
		String[] rows = breaking && unlockAge > 60 ? PADLOCK_OPEN : PADLOCK;
		int px = s.cx() - 4, py = s.cy() - 5 - (int) Math.round((1 - CircleArt.easeOutBack(lockIn)) * 7);
		double alpha = 1;
		if (breaking) {
			double u = unlockAge / 750.0;
			px += (int) Math.round(6 * u);
			py += (int) Math.round(-4 * u + 30 * u * u);
			alpha = 1 - u;
		}
		// The padlock reaches full opacity halfway through its drop-in.
		double a = alpha * Math.min(1, lockIn * 2);
		// IRON_KEYS and IRON are parallel arrays, so each key character in the rows is painted
		// with the colour at the same index.
		for (int i = 0; i < IRON_KEYS.length; i++)
			s.px().grid(rows, px, py, IRON_KEYS[i], CirclePixels.argb(IRON[i], a));
	}
}
