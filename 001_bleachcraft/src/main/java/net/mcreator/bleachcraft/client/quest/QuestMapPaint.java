package net.mcreator.bleachcraft.client.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** All the map's artwork, drawn pixel by pixel onto QuestMapCanvas. Colours
 *  are 0xRRGGBB; node positions come from QuestMapLayout. */
final class QuestMapPaint {
	private QuestMapPaint() {
	}

	// ---- One palette for the whole map.
	static final int INK = 0x06070A;
	static final int PAPER = 0xF6F8FB;
	static final int PAPER_MID = 0xE4E9F0;
	static final int SILVER = 0xB7BEC9;
	static final int SILVER_DIM = 0x8B93A0;
	static final int DIM = 0x5A616E;
	static final int OFF = 0xEEF1F5;
	static final int ACCENT = 0x2B52F0;
	static final int INK_ON_PAPER = 0x0A0C11;
	static final int DONE = 0x5CCE80;
	static final int ACTIVE = 0x5C9CFF;
	static final int READY = 0xFFB83C;
	static final int LOCKED = 0x606474;
	static final int LATER = 0x464C5C;

	static int status(String state) {
		return switch (state) {
			case "done" -> DONE;
			case "active" -> ACTIVE;
			case "ready" -> READY;
			case "later" -> LATER;
			default -> LOCKED;
		};
	}

	/** A race's look: sky, cloud, orb and cord colours, whether its cord is a
	 *  rope, its aura tints and its story device. */
	record Race(String id, int skyTop, int skyBottom, int cloud, int glow,
			int orb, int orbLight, int thread, int threadLight, int threadDark, int binding,
			boolean rope, int storyAura, int lineAura, String device) {
	}

	static final Race SHINI = new Race("shini",
			0x100D20, 0x05050C, 0x2C244E, 0xECDEFF,
			0x704AC4, 0xD2B6FF, 0xC42438, 0xFF747E, 0x5C0E1C, 0xE2C480,
			true, 0x9678E8, 0xE2B05C, "denreishinki");

	static final Race QUINCY = new Race("quincy",
			0x1E2C48, 0x080D1A, 0x425C88, 0xECF6FF,
			0x3C80D2, 0xD2ECFF, 0x78C4FF, 0xE8F6FF, 0x1E4680, 0xD6E8FA,
			false, 0x78BEFF, 0xD6DEEE, "daten");

	static final Race HOLLOW = new Race("hollow",
			0x220A14, 0x080408, 0x4E1C2C, 0xFFE2E8,
			0x96223E, 0xFFBAC6, 0xE64664, 0xFFC8D2, 0x600E22, 0xF0D2D6,
			false, 0xE65A78, 0xD6C8CE, "");

	static Race of(String race) {
		// A null race falls back to the shini look, as any unknown id does.
		if (race == null) race = "";
		return switch (race) {
			case "quincy" -> QUINCY;
			case "hollow" -> HOLLOW;
			default -> SHINI;
		};
	}

	/** The backdrop: a dithered sky gradient with value-noise cloud, faint
	 *  stars for the rope race, and a mist bank along the bottom. */
	static QuestMapCanvas ground(Race race, int screenCols, int screenRows, int margin) {
		int cols = screenCols + margin * 2, rows = screenRows + margin * 2;
		QuestMapCanvas c = new QuestMapCanvas(cols, rows);
		boolean rope = race.rope();
		for (int y = 0; y < rows; y++) {
			double v = (double) y / rows;
			for (int x = 0; x < cols; x++) {
				int sky = QuestMapCanvas.mix(race.skyTop(), race.skyBottom(),
						QuestMapCanvas.level(v, 8, x, y));
				// Three octaves of value noise, the coarse one holding the shape.
				double n = vnoise(x / 46.0, y / 22.0) * 0.55
						+ vnoise(x / 17.0, y / 9.0) * 0.3
						+ vnoise(x / 7.0, y / 4.0) * 0.15;
				// Denser toward the top for the rope race, toward the bottom otherwise.
				n *= rope ? 0.6 + 0.6 * (1.0 - v) : 0.5 + 0.7 * v;
				// Noise below 0.48 gives no cloud; from there it reaches full strength at about
				// 0.93.
				double cloud = QuestMapCanvas.level(
						QuestMapCanvas.clamp01((n - 0.48) * 2.2), 4, x, y);
				sky = QuestMapCanvas.mix(sky, race.cloud(), cloud * 0.5);
				c.argb[y * cols + x] = 0xFF000000 | sky;
			}
		}
		if (rope) {
			// Star positions come from fixed thresholds, so they stay put from frame to frame and
			// scale with the canvas; they fill the top 60% of the rows.
			for (int i = 0; i < 90; i++) { // faint stars, fixed for this size
				c.dot(Math.floor(QuestMapCanvas.threshold(i, 1.0) * cols + 0.5),
						Math.floor(QuestMapCanvas.threshold(i, 2.0) * rows * 0.6 + 0.5),
						race.glow(), 0.25 + 0.4 * QuestMapCanvas.threshold(i, 5.0));
			}
		}
		// A mist bank near the bottom, thickening downward.
		int mh = (int) Math.floor(screenRows * 0.26 + 0.5);
		// The mist bank's top sits 70% of its height above 86% down the screen, so its lower 30%
		// overlaps the solid fill placed after it.
		int base = margin + (int) Math.floor(screenRows * 0.86 + 0.5);
		QuestMapCanvas mist = QuestMapCanvas.ditherField(cols, mh, race.cloud(), 0xFF, 5,
				(x, y) -> 0.7 * ((double) y / mh));
		int mistTop = base - (int) Math.floor(mh * 0.7 + 0.5);
		c.draw(mist, 0, mistTop, 1.0);
		c.fill(0, mistTop + mh, cols, rows, race.cloud(), 0.7); // solid cloud below the mist
		return c;
	}

	// Smooth value noise: random heights on an integer lattice, blended with
	// a smoothstep.
	private static double lat(int x, int y) {
		return QuestMapCanvas.threshold(x * 7 + 3, y * 13 + 11);
	}

	private static double vnoise(double x, double y) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double fx = x - x0, fy = y - y0;
		double sx = fx * fx * (3 - 2 * fx), sy = fy * fy * (3 - 2 * fy);
		// Corner heights come from a fixed hash of the lattice point, so noise is the same on
		// every call.
		double a = lat(x0, y0), b = lat(x0 + 1, y0), c = lat(x0, y0 + 1), e = lat(x0 + 1, y0 + 1);
		return a + (b - a) * sx + (c - a) * sy + (a - b - c + e) * sx * sy;
	}

	// ---- The cord between two nodes, drawn offset by (ox, oy). ----

	/** "travelled" from a done node to a reachable one, "open" toward any
	 *  other reachable node, "ahead" toward a locked one. */
	static String cordKind(QuestMapLayout.Node a, QuestMapLayout.Node b) {
		// A done start leads to travelled unless the end is locked; a locked end always makes the
		// cord ahead.
		if (a.state.equals("done") && !b.state.equals("locked")) return "travelled";
		return b.state.equals("locked") ? "ahead" : "open";
	}

	/** The cord's centreline as [x, y, tx, ty, s, from start, to end]: an
	 *  S-curve sampled along its arc length, with the parts under the two
	 *  orbs left out. */
	static double[][] cordPath(QuestMapLayout.Node a, QuestMapLayout.Node b) {
		double x0 = a.x, y0 = a.y, x1 = b.x, y1 = b.y;
		// The control points sit half the horizontal gap inward at each end's own height, so the
		// curve leaves and arrives level; the y formula ignores h on purpose.
		double h = (x1 - x0) * 0.5;
		// Three samples per unit of straight-line distance between the centres, so a 40 px gap
		// gives 120 steps; coincident nodes give n = 0 and an empty path.
		int n = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) * 3);
		ArrayList<double[]> pts = new ArrayList<>();
		double[] prev = bez(0, x0, y0, x1, y1, h);
		double s = 0;
		for (int i = 1; i <= n; i++) {
			double[] p = bez((double) i / n, x0, y0, x1, y1, h);
			double dl = Math.hypot(p[0] - prev[0], p[1] - prev[1]);
			// A zero-length step would divide the tangent by zero; using 1 keeps the tangent
			// finite (it comes out 0, 0) at the cost of one extra unit of arc length.
			if (dl == 0) dl = 1;
			s += dl;
			double ra = Math.hypot(p[0] - x0, p[1] - y0);
			double rb = Math.hypot(p[0] - x1, p[1] - y1);
			// Samples within 3 px of either orb's radius are dropped so the cord starts and ends
			// just outside the orbs; the arc length s still counts them.
			if (ra > a.r + 3 && rb > b.r + 3)
				pts.add(new double[] { p[0], p[1], (p[0] - prev[0]) / dl, (p[1] - prev[1]) / dl, s, 0, 0 });
			prev = p;
		}
		if (!pts.isEmpty()) {
			// Distances from start and end are measured from the first and last kept sample, not
			// from the node centres, so bindings and dashes line up with the visible ends.
			double s0 = pts.get(0)[4], s1 = pts.get(pts.size() - 1)[4];
			for (double[] p : pts) {
				p[5] = p[4] - s0;
				p[6] = s1 - p[4];
			}
		}
		return pts.toArray(new double[0][]);
	}

	private static double[] bez(double t, double x0, double y0, double x1, double y1, double h) {
		double u = 1 - t;
		return new double[] {
				u * u * u * x0 + 3 * u * u * t * (x0 + h) + 3 * u * t * t * (x1 - h) + t * t * t * x1,
				u * u * u * y0 + 3 * u * u * t * y0 + 3 * u * t * t * y1 + t * t * t * y1 };
	}

	/** A twisted rope: ink edges, a twist pattern running along the path,
	 *  and a binding near each end unless the cord leads ahead. */
	static void rope(QuestMapCanvas g, double[][] pts, String kind, Race race, int ox, int oy) {
		boolean ahead = kind.equals("ahead");
		double w = ahead ? 2.0 : 3.2;
		int base = kind.equals("travelled") ? race.thread()
				: kind.equals("open") ? QuestMapCanvas.mix(race.thread(), race.threadDark(), 0.45)
				: 0x484C5C;
		double alpha = ahead ? 0.7 : 1.0;
		for (double[] p : pts) {
			double x = p[0], y = p[1], nx = -p[3], ny = p[2], a = p[5], b = p[6];
			for (double t = -w; t <= w; t += 0.45) {
				double u = t / w;
				long px = Math.round(x + nx * t + ox), py = Math.round(y + ny * t + oy);
				// The outer fifth of the half-width on each side is the ink edge and skips all
				// shading below.
				if (Math.abs(u) > 0.8) {
					// The ink edge of the rope.
					g.dot(px, py, QuestMapPaint.INK, alpha);
					continue;
				}
				// Strands alternate along the length and across the width;
				// each gets a dark groove and a highlight, then the whole
				// rope is shaded from one side.
				double twist = ((a * 0.62 + u * 1.6) % 2 + 2) % 2;
				double f = twist % 1;
				int c = twist < 1 ? base : QuestMapCanvas.mix(base, race.threadDark(), 0.5);
				c = f < 0.18 ? QuestMapCanvas.darken(c, 0.62)
						: f > 0.45 && f < 0.7 ? QuestMapCanvas.lighten(c, ahead ? 0.12 : 0.3) : c;
				double lit = QuestMapCanvas.clamp01(0.62 - u * 0.5);
				c = QuestMapCanvas.mix(QuestMapCanvas.darken(c, 0.35),
						QuestMapCanvas.lighten(c, ahead ? 0.08 : 0.2), lit);
				// The binding: wraps in the binding colour near either end.
				if (!ahead && (a < 7 || b < 7)) {
					double end = Math.min(a, b);
					if (end % 3.5 < 1.8)
						c = QuestMapCanvas.mix(race.binding(),
								QuestMapCanvas.lighten(race.binding(), 0.4),
								QuestMapCanvas.clamp01(0.5 - u * 0.5));
					else if (end % 3.5 < 2.3) c = QuestMapCanvas.darken(race.binding(), 0.6);
				}
				g.dot(px, py, c, alpha);
			}
		}
	}

	/** A reishi strand: a bright core fading out to the sides, dashed and
	 *  muted when it leads ahead, with a small diamond bead every 12 px. */
	static void reishi(QuestMapCanvas g, double[][] pts, String kind, Race race, int ox, int oy) {
		boolean ahead = kind.equals("ahead"), travelled = kind.equals("travelled");
		double w = ahead ? 1.6 : 3.4;
		for (double[] p : pts) {
			double x = p[0], y = p[1], nx = -p[3], ny = p[2], a = p[5];
			// Ahead strands draw 4 px of arc, skip 4 px, measured from the visible start.
			if (ahead && Math.floor(a / 4) % 2 != 0) continue;
			for (double t = -w; t <= w; t += 0.45) {
				double u = Math.abs(t / w);
				long px = Math.round(x + nx * t + ox), py = Math.round(y + ny * t + oy);
				if (ahead) {
					g.dot(px, py, 0x607896, 0.55 * (1 - u));
					continue;
				}
				// Core, rim, then a dithered fade at the sides.
				int core = travelled ? race.threadLight()
						: QuestMapCanvas.mix(race.thread(), race.threadLight(), 0.3);
				if (u < 0.22) g.dot(px, py, core);
				else if (u < 0.48) g.dot(px, py, travelled ? race.thread()
						: QuestMapCanvas.mix(race.thread(), race.threadDark(), 0.4));
				else g.dot(px, py, race.thread(), QuestMapCanvas.level(
						(1 - u) * (travelled ? 0.7 : 0.4), 4, px, py));
			}
			// With three samples per unit of straight distance the arc step is usually under 0.4
			// px, so this catches roughly one sample per 12 px; a sparse path can skip a bead.
			if (!ahead && a % 12 < 0.4) { // a bead
				for (int dy = -2; dy <= 2; dy++) for (int dxb = -2 + Math.abs(dy); dxb <= 2 - Math.abs(dy); dxb++)
					g.dot(Math.round(x + ox + dxb), Math.round(y + oy + dy),
							Math.abs(dxb) + Math.abs(dy) == 2 ? race.thread() : race.threadLight());
			}
		}
	}

	// ---- The group aura: a tinted band behind a group's nodes, with solid
	// ---- rails for story groups and dashed, ticked rails for the rest. ----

	record Aura(int x0, int x1, int cy, int hh) {
	}

	@FunctionalInterface
	private interface Line {
		void at(int x0, int y0, int x1, int y1, int c, double a);
	}

	static Aura aura(QuestMapCanvas g, QuestMapLayout.Group grp, List<QuestMapLayout.Chapter> chapters,
			int ox, int oy) {
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
		for (QuestMapLayout.Node n : grp.nodes) {
			minX = Math.min(minX, n.x);
			maxX = Math.max(maxX, n.x);
		}
		// The first node flagged onRow fixes the band's centre height; without one the group's
		// first node is used, and an empty group throws here.
		QuestMapLayout.Node row = grp.nodes.get(0);
		for (QuestMapLayout.Node n : grp.nodes) {
			if (n.onRow) {
				row = n;
				break;
			}
		}
		// The band reaches 67 px left of the leftmost node and 63 px right of the rightmost, and
		// 49 px above and below the centre.
		int cy = row.y, hh = 49, x0 = minX - 33 - 34, x1 = maxX + 33 + 30;
		int tint = grp.tint;
		boolean story = grp.story;
		// Interior wash, strongest along the centre and fading at both ends.
		for (int x = x0; x <= x1; x++) {
			// The wash ramps in over 40 px at each end; the rails below ramp over 50 px so they
			// fade in after the wash.
			double ends = QuestMapCanvas.clamp01((x - x0) / 40.0)
					* QuestMapCanvas.clamp01((x1 - x) / 40.0);
			for (int y = cy - hh; y <= cy + hh; y++) {
				double across = 1 - (double) Math.abs(y - cy) / hh;
				double a = (story ? 0.16 : 0.12) * ends * (0.35 + 0.65 * across * across);
				g.dot(x + ox, y + oy, tint, QuestMapCanvas.level(a, 6, x, y) * 0.9);
			}
		}
		for (int x = x0 + 6; x <= x1 - 6; x++) { // top and bottom rails
			double fade = QuestMapCanvas.clamp01((x - x0) / 50.0)
					* QuestMapCanvas.clamp01((x1 - x) / 50.0);
			for (int sy : new int[] { -1, 1 }) {
				if (story) {
					g.dot(x + ox, cy + sy * hh + oy, tint, 0.55 * fade);
					g.dot(x + ox, cy + sy * (hh - 3) + oy, tint, 0.25 * fade);
				} else {
					// Dashed rail with a tick every 14 px.
					if (Math.floorDiv(x, 3) % 3 != 2) g.dot(x + ox, cy + sy * hh + oy, tint, 0.5 * fade);
					if (x % 14 == 0)
						for (int i = 0; i < 5; i++) g.dot(x + ox, cy + sy * (hh - i) + oy, tint, 0.4 * fade);
				}
			}
		}
		if (story) { // a diamond on both rails where each chapter starts
			for (QuestMapLayout.Chapter c : chapters) {
				// Only chapters whose group is this same object get a marker; chapters with no
				// nodes are skipped.
				if (c.group != grp || c.nodes.isEmpty()) continue;
				int x = c.nodes.get(0).x;
				for (int sy : new int[] { -1, 1 }) {
					int y = cy + sy * hh;
					for (int dy = -3; dy <= 3; dy++)
						for (int dxs = -3 + Math.abs(dy); dxs <= 3 - Math.abs(dy); dxs++)
							g.dot(x + dxs + ox, y + dy + oy, tint,
									Math.abs(dxs) + Math.abs(dy) == 3 ? 0.85 : 0.45);
				}
			}
		}
		for (int i = 0; i <= hh; i++) { // slanted left end
			g.dot(x0 + 4 + Math.round(i * 0.35) + ox, cy - i + oy, tint, 0.45);
			g.dot(x0 + 4 + Math.round(i * 0.35) + ox, cy + i + oy, tint, 0.45);
		}
		return new Aura(x0, x1, cy, hh);
	}

	// ---- A pixel question mark for locked orbs, outlined in ink. ----
	private static final String[] ASK = { ".####.", "##..##", "....##", "...##.", "..##..", "..##..", "......", "..##.." };

	static void askMark(QuestMapCanvas g, double cx, double cy, int scale, int colour) {
		int w = ASK[0].length() * scale, h = ASK.length * scale;
		long x0 = Math.round(cx - w / 2.0), y0 = Math.round(cy - h / 2.0);
		// First pass draws the ink outline one pixel outside the glyph, including the ring at -1
		// and w or h; floorDiv keeps those negative pixels off the glyph.
		for (int y = -1; y <= h; y++)
			for (int x = -1; x <= w; x++)
				if (!askOn(Math.floorDiv(x, scale), Math.floorDiv(y, scale))) {
					boolean near = askOn(Math.floorDiv(x + 1, scale), Math.floorDiv(y, scale))
							|| askOn(Math.floorDiv(x - 1, scale), Math.floorDiv(y, scale))
							|| askOn(Math.floorDiv(x, scale), Math.floorDiv(y + 1, scale))
							|| askOn(Math.floorDiv(x, scale), Math.floorDiv(y - 1, scale));
					if (near) g.dot(x0 + x, y0 + y, INK, 0.9);
				}
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (askOn(x / scale, y / scale))
					g.dot(x0 + x, y0 + y, y < scale ? QuestMapCanvas.lighten(colour, 0.3) : colour);
	}

	private static boolean askOn(int c, int r) {
		return r >= 0 && r < ASK.length && c >= 0 && c < ASK[0].length() && ASK[r].charAt(c) == '#';
	}

	static double badgeR(int r) {
		return r >= 30 ? 12.0 : 8.5;
	}

	/** Tick glyphs for done badges, exclamation marks for ready ones. */
	private static final String[] TICK_BIG = { "......#", ".....##", "#...##.", "##.##..", ".###...", "..#...." };
	private static final String[] TICK_SMALL = { "....#", "...##", "#.##.", ".##.." };
	private static final String[] BANG_BIG = { "##", "##", "##", "..", "##" };
	private static final String[] BANG_SMALL = { "#", "#", ".", "#" };

	static void badge(QuestMapCanvas g, String kind, double share, double cx, double cy, double br) {
		int col = status(kind);
		// Ink outline, a lit/shaded rim, then a fill by state: dark for
		// "later", a clockwise progress pie for "active", a gradient otherwise.
		double inner = br - 1.5;
		int span = (int) Math.ceil(br + 1.5);
		for (int dy = -span; dy <= span; dy++) {
			for (int dxb = -span; dxb <= span; dxb++) {
				double d = Math.hypot(dxb, dy);
				if (d > br + 1.5) continue;
				double a = 1.0;
				int c;
				if (d > br) {
					c = INK;
				} else if (d > inner) {
					// The upper-left half of the rim (dx + dy < 0) is lightened and the rest
					// darkened, matching the upper-left light used on the orbs.
					c = dxb + dy < 0 ? QuestMapCanvas.lighten(col, 0.45) : QuestMapCanvas.darken(col, 0.35);
				} else if (kind.equals("later")) {
					c = INK;
					a = 0.75;
				} else if (kind.equals("active")) {
					// Angle measured clockwise from straight up as a fraction of a turn in [0, 1),
					// so share 0.25 lights the quarter from 12 to 3 o'clock.
					double turn = (Math.atan2(dxb, -dy) + 2 * Math.PI) % (2 * Math.PI) / (2 * Math.PI);
					// The centre pixel has no angle, so it is lit whenever any progress exists.
					c = dxb == 0 && dy == 0 && share > 0 || turn < share
							? QuestMapCanvas.lighten(col, 0.25 - 0.2 * (dy / inner))
							: QuestMapCanvas.mix(QuestMapCanvas.darken(col, 0.5), INK, 0.2);
				} else {
					c = QuestMapCanvas.mix(QuestMapCanvas.lighten(col, 0.35), col,
							(dy + inner) / (2 * inner));
				}
				g.dot(cx + dxb, cy + dy, c, a);
			}
		}
		// The state glyph, at double size on the largest badges.
		String[] glyph = kind.equals("done") ? br >= 7 ? TICK_BIG : TICK_SMALL
				: kind.equals("ready") ? br >= 7 ? BANG_BIG : BANG_SMALL : null;
		if (glyph != null) {
			int k = br >= 11 ? 2 : 1;
			int gw = glyph[0].length() * k, gh = glyph.length * k;
			// The extra 0.5 before rounding biases odd-width glyphs toward the right and down by a
			// pixel.
			long gx = Math.round(cx - gw / 2.0 + 0.5), gy = Math.round(cy - gh / 2.0 + 0.5);
			for (int y = 0; y < glyph.length; y++)
				for (int x = 0; x < glyph[y].length(); x++)
					if (glyph[y].charAt(x) == '#') g.fill((int) gx + x * k, (int) gy + y * k, k, k, INK, 1);
		}
	}

	/** One badge on its own canvas, centred. */
	static QuestMapCanvas badgeSprite(String state, double share, double br) {
		// Room for the 1.5 px ink outline plus half a pixel, made odd so there is a centre pixel;
		// br 8.5 gives 11 * 2 + 1 = 23.
		int size = (int) Math.ceil(br + 2) * 2 + 1;
		double c = (size - 1) / 2.0;
		QuestMapCanvas g = new QuestMapCanvas(size, size);
		badge(g, state, share, c, c, br);
		return g;
	}

	// ---- Orbs and their emblems ----
	static QuestMapCanvas orbSprite(String state, int r, double share, Race race, QuestMapCanvas emblem) {
		int pad = r + 14; // room for the ink halo
		QuestMapCanvas g = new QuestMapCanvas(pad * 2 + 1, pad * 2 + 1);
		int cx = pad, cy = pad;
		if (state.equals("locked")) {
			// Locked orbs show only the question mark, scaled to about r/5 and never under 2.
			askMark(g, cx, cy, Math.max(2, (int) Math.floor(r / 5.0 + 0.5)), 0x767C8E);
			return g;
		}
		int col = status(state);
		// Halo, then the status rim.
		g.disc(cx, cy, r + 4, INK, 0.92);
		for (int y = -r - 3; y <= r + 3; y++)
			for (int dxb = -r - 3; dxb <= r + 3; dxb++) {
				// Sampling at pixel centres (+0.5) makes the disc symmetric about the centre
				// pixel's corner, matching disc() and the ring's own offset.
				double rb = Math.hypot(dxb + 0.5, y + 0.5);
				if (rb > r + 3 || rb <= r) continue;
				int rc = col;
				if (state.equals("active")) { // progress: lit clockwise from the top
					double a = (Math.atan2(dxb + 0.5, -(y + 0.5)) + 2 * Math.PI) % (2 * Math.PI);
					rc = a / (2 * Math.PI) < share ? col : QuestMapCanvas.darken(col, 0.55);
				}
				// Darker on the outer edge, lighter on the inner edge.
				g.dot(cx + dxb, cy + y, rb > r + 2 ? QuestMapCanvas.darken(rc, 0.3)
						: rb < r + 1 ? QuestMapCanvas.lighten(rc, 0.25) : rc);
			}
		// The orb body in the race's colours, lit from the upper left.
		for (int y = -r; y <= r; y++)
			for (int dxb = -r; dxb <= r; dxb++) {
				if (Math.hypot(dxb + 0.5, y + 0.5) > r) continue;
				// The highlight centre sits 0.38r up and left of the orb centre and fades to
				// nothing at 1.7r from it.
				double lit = QuestMapCanvas.clamp01(1 - Math.hypot(dxb + r * 0.38, y + r * 0.38) / (r * 1.7));
				g.dot(cx + dxb, cy + y, QuestMapCanvas.mix(QuestMapCanvas.darken(race.orb(), 0.4),
						race.orbLight(), QuestMapCanvas.level(lit * 0.85, 5, dxb + 40, y + 40)));
			}
		if (emblem != null) g.draw(emblem, (int) Math.round(cx - emblem.width / 2.0),
				(int) Math.round(cy - emblem.height / 2.0), 1);
		return g;
	}

	/** An emblem's diameter: about 1.5r, always even. */
	static int emblemSize(int r) {
		// r = 20 gives 20 * 1.5 / 2 = 15, times 2 = 30; keeping the size even lets the emblem
		// centre on the orb.
		return (int) Math.floor(r * 1.5 / 2 + 0.5) * 2;
	}

	/** The selection marker: two dashed rings turning opposite ways, with
	 *  four glints on the outer one. */
	static QuestMapCanvas selection(int r, int step) {
		int pad = r + 16;
		QuestMapCanvas g = new QuestMapCanvas(pad * 2 + 1, pad * 2 + 1);
		double cx = pad, cy = pad;
		// The inner ring turns one full turn every 16 steps; the outer turns three quarters as
		// fast the other way.
		double a1 = (step % 16) / 16.0 * Math.PI * 2, a2 = -a1 * 0.75;
		g.ring(cx + 0.5, cy + 0.5, r + 7, PAPER, 0.95,
				t -> (t - a1 + Math.PI * 4) % (Math.PI / 2) < 1.208304866765305, 0.75);
		g.ring(cx + 0.5, cy + 0.5, r + 10, PAPER, 0.55,
				t -> (t - a2 + Math.PI * 4) % (Math.PI / 6) < Math.PI / 6 * 0.5, 0.6);
		for (int q = 0; q < 4; q++) { // the four glints
			double a = a2 + q * Math.PI / 2;
			g.disc(cx + Math.cos(a) * (r + 13), cy + Math.sin(a) * (r + 13), 1.4, ACCENT, 1);
		}
		return g;
	}

	/** A plain ring on its own canvas, centred. */
	static QuestMapCanvas ringSprite(double rr, int colour, double alpha, double width, int pad) {
		QuestMapCanvas g = new QuestMapCanvas(pad * 2 + 1, pad * 2 + 1);
		g.ring(pad + 0.5, pad + 0.5, rr, colour, alpha, null, width);
		return g;
	}

	// ---- A small downward chevron, 7×5. ----
	private static final String[] CHEVRON = {
			"#.....#", "##...##", ".##.##.", "..###..", "...#..." };

	static void chevron(QuestMapCanvas g, int cx, int cy, int col, double a) {
		for (int ry = 0; ry < CHEVRON.length; ry++)
			for (int rx = 0; rx < CHEVRON[ry].length(); rx++)
				if (CHEVRON[ry].charAt(rx) == '#')
					g.dot(cx - 3 + rx, cy - 2 + ry, col, a);
	}

	/** Whether the chevron glyph covers (rx, ry). */
	static boolean chevronAt(int rx, int ry) {
		return ry >= 0 && ry < CHEVRON.length && rx >= 0 && rx < 7
				&& CHEVRON[ry].charAt(rx) == '#';
	}

	// ---- The quests icon, 16×16: '#' solid, '+' faint. ----
	private static final String[] QUESTS_ICON = new String[] {
			"................", ".#............#.", ".##....##....##.", ".###...##...###.",
			".####..##..####.", ".#####.##.#####.", "..#####++#####..", "...####++####...",
			"....##+##+##....", "...###.##.###...", "...##+.##.+##...", "...#+..##..+#...",
			"...#...++...#...", "..#....++....#..", "..#..........#..", "................" };

	static void questsIcon(QuestMapCanvas g, int x, int y, int colour) {
		for (int row = 0; row < 16; row++)
			for (int col = 0; col < 16; col++) {
				char c = QUESTS_ICON[row].charAt(col);
				if (c != '.') g.set(x + col, y + row, colour, c == '#' ? 1 : 0.45);
			}
	}

	// ---- Reward glyphs, 15×15: '#' in the kind's colour, '+' a darker
	// ---- shade of it. ----
	private static final Map<String, String[]> REWARD_ICONS = Map.of(
			"souls", new String[] {
					".......#.......", "......##.......", "......###......", ".....####......",
					".....#####.....", "....###+###....", "....##+++##....", "...###+++###...",
					"...##+++++##...", "..###++#++###..", "..##++###++##..", "..##+++#+++##..",
					"...##+++++##...", "....##+++##....", ".....#####....."
			},
			"loyalty", new String[] {
					"..###########..", "..#+++++++++#..", "..#+#######+#..", "..#+++++++++#..",
					"..#+#######+#..", "..#+++++++++#..", "..#+#######+#..", "..#+++++++++#..",
					"..#+++++++++#..", "..#+++++++++#..", "..#++++#++++#..", "..#+++#.#+++#..",
					"..#++#...#++#..", "..#+#.....#+#..", "..##.......##.."
			},
			"unlock", new String[] {
					".......#.......", "......###......", "......###......", ".....##+##.....",
					"#######+#######", ".##+++++++++##.", "..##+++++++##..", "...##+++++##...",
					"....#+++++#....", "...##+++++##...", "...#++###++#...", "..##+#...#+##..",
					"..#+#.....#+#..", ".##.........##.", ".#...........#."
			},
			"item", new String[] {
					"....#######....", ".....#...#.....", ".....#####.....", "....##+++##....",
					"...#+++++++#...", "..#+++++++++#..", ".#+++#####+++#.", ".#++#+++++#++#.",
					".#+++#####+++#.", ".#+++++++++++#.", ".#+++++++++++#.", "..#+++++++++#..",
					"...##+++++##...", ".....#####.....", "..............."
			},
			"other", new String[] {
					".......#.......", "......###......", ".....##+##.....", "....##+++##....",
					"...##+++++##...", "..##+++++++##..", ".##+++++++++##.", "##+++++++++++##",
					".##+++++++++##.", "..##+++++++##..", "...##+++++##...", "....##+++##....",
					".....##+##.....", "......###......", ".......#......."
			});


	static int rewardColour(String kind) {
		return switch (kind) {
			case "souls" -> 0xFFC45C;
			case "loyalty" -> 0xC4ACFF;
			case "unlock" -> 0x78DCFF;
			case "item" -> 0xD6DCE8;
			default -> SILVER;
		};
	}

	static void rewardIcon(QuestMapCanvas g, String kind, int x, int y) {
		// Unknown kinds draw the "other" glyph in silver.
		String[] rows = REWARD_ICONS.getOrDefault(kind, REWARD_ICONS.get("other"));
		int col = rewardColour(kind);
		for (int ry = 0; ry < rows.length; ry++)
			for (int rx = 0; rx < rows[ry].length(); rx++) {
				char c = rows[ry].charAt(rx);
				if (c == '#') g.dot(x + rx, y + ry, col);
				else if (c == '+') g.dot(x + rx, y + ry, QuestMapCanvas.darken(col, 0.45));
			}
	}

	// ---- The rewards frame: a dark well, ink and silver rules, gold corner
	// ---- marks and diamonds; the top rules break for the title. ----
	static void rewardsFrame(QuestMapCanvas g, int x, int y, int w, int h, double titleW) {
		int gold = 0xFFC45C, goldDark = 0x966828;
		// A dark dithered well, a little darker toward the bottom.
		QuestMapCanvas shade = QuestMapCanvas.ditherField(w - 4, h - 4, INK, 0xFF, 6,
				(px, py) -> 0.55 + 0.25 * QuestMapCanvas.clamp01((double) py / h));
		g.draw(shade, x + 2, y + 2, 1.0);
		// Rules: an ink outer line and a faint silver inner line, both
		// gapped where the title sits.
		int mid = x + (int) Math.floor(w / 2.0 + 0.5);
		// The title gap is half the title width plus 8 px each side; the rule pixels strictly
		// between gapL and gapR are left out and diamonds cap both ends.
		int half = (int) Math.ceil(titleW / 2) + 8, gapL = mid - half, gapR = mid + half;
		Line line = (x0, y0, x1, y1, c, a) -> {
			// The top two rows skip the title's gap.
			for (int yy = y0; yy <= y1; yy++)
				for (int xx = x0; xx <= x1; xx++) {
					// Only the outer ink and inner silver top rows are gapped; side rules pass
					// through unchanged.
					if (yy <= y + 1 && xx > gapL && xx < gapR) continue;
					g.dot(xx, yy, c, a);
				}
		};
		line.at(x, y, x + w - 1, y, INK, 0.9);
		line.at(x, y + h - 1, x + w - 1, y + h - 1, INK, 0.9);
		line.at(x, y, x, y + h - 1, INK, 0.9);
		line.at(x + w - 1, y, x + w - 1, y + h - 1, INK, 0.9);
		line.at(x + 1, y + 1, x + w - 2, y + 1, SILVER, 0.55);
		line.at(x + 1, y + h - 2, x + w - 2, y + h - 2, SILVER, 0.55);
		line.at(x + 1, y + 1, x + 1, y + h - 2, SILVER, 0.55);
		line.at(x + w - 2, y + 1, x + w - 2, y + h - 2, SILVER, 0.55);
		// L-marks: 2px-thick gold arms, an inner bracket and a diamond at the corner.
		int[][] corners = { { x, y, 1, 1 }, { x + w - 1, y, -1, 1 }, { x, y + h - 1, 1, -1 },
				{ x + w - 1, y + h - 1, -1, -1 } };
		for (int[] k : corners) {
			int cx = k[0], cy = k[1], sx = k[2], sy = k[3];
			// Arms run 16 px along each edge, the last three in dark gold.
			for (int i = 0; i < 16; i++)
				for (int t = 0; t < 2; t++) {
					g.dot(cx + sx * i, cy + sy * t, i < 13 ? gold : goldDark);
					g.dot(cx + sx * t, cy + sy * i, i < 13 ? gold : goldDark);
				}
			for (int i = 4; i < 9; i++) {
				g.dot(cx + sx * i, cy + sy * 4, goldDark, 0.9);
				g.dot(cx + sx * 4, cy + sy * i, goldDark, 0.9);
			}
			diamond(g, cx, cy, 4, gold, INK);
		}
		// Diamonds at mid-height on both sides and either side of the title.
		diamond(g, x, y + (int) Math.floor(h / 2.0 + 0.5), 3, gold, INK);
		diamond(g, x + w - 1, y + (int) Math.floor(h / 2.0 + 0.5), 3, gold, INK);
		diamond(g, gapL, y, 3, gold, INK);
		diamond(g, gapR, y, 3, gold, INK);
	}

	static void diamond(QuestMapCanvas g, int cx, int cy, int r, int c, int edge) {
		for (int dy = -r; dy <= r; dy++)
			for (int dxb = -r + Math.abs(dy); dxb <= r - Math.abs(dy); dxb++)
				g.dot(cx + dxb, cy + dy, Math.abs(dxb) + Math.abs(dy) == r ? edge : c);
	}

	/**
	 * A header rule from x0 to x1 on row y: a small diamond at the end beside the text (x0, or x1
	 * when {@code reverse}), the line fading out toward the far end.
	 */
	static void flourish(QuestMapCanvas g, int x0, int x1, int y, int colour, boolean reverse) {
		int near = reverse ? x1 : x0;
		int span = Math.max(1, x1 - x0);
		for (int x = x0; x <= x1; x++) {
			double fade = 1.0 - Math.abs(x - near) / (double) span;
			g.dot(x, y, colour, QuestMapCanvas.level(0.7 * fade, 4, x, y));
		}
		diamond(g, near, y, 2, colour, INK);
	}
}
