package net.mcreator.bleachcraft.client.hotbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Slot-state effects of the circular hotbar.
 *
 * <p>A {@link State} holds the kind, the instant it started, and the numbers
 * the painters read (fill fraction, count of max, and an auxiliary value).
 * Everything time-varying is computed every frame from the state and the
 * current time.
 */
public final class CircleSlotStates {
	private static final double TAU = Math.PI * 2.0;

	private static final int[] WHITE = CircleArt.WHITE;
	private static final int[] INK = new int[]{8, 9, 14};
	private static final int[] RED = new int[]{235, 52, 64};
	private static final int[] RED_PALE = new int[]{255, 170, 170};
	private static final int[] GOLD = new int[]{255, 210, 110};
	private static final int[] CYAN = new int[]{150, 236, 255};
	private static final int[] YELLOW = new int[]{255, 214, 64};
	private static final int[] GREEN_CUT = new int[]{120, 255, 150};

	public enum Kind {
		CHARGING, CHARGED, RECAST, ACTIVE, CHANNEL, STACKS, COMBO, NO_RESOURCE, FORM_GATED, WEAPON, NO_TARGET, CC, REFUSED,
		RESET, READY, RUNNING, LINKED, BUSY, EMPTY,
		VARIANT,
		REDUCED,
		LOCKED,
		/** An epithet lock on a slot: drawn as the lock's chains. */
		EPITHET_LOCKED
	}

	/** A slot state: kind, start instant (millis), fraction, count of max, and an auxiliary value. */
	public record State(Kind kind, long at, double fraction, int count, int max, double aux) {
		/** A state that started long ago. */
		public static State of(Kind kind) {
			// Long.MIN_VALUE / 4 sits far in the past yet leaves room for now - at to be computed
			// without overflow. With Long.MIN_VALUE itself, any positive now would wrap to a
			// negative age.
			return new State(kind, Long.MIN_VALUE / 4, 1, 0, 0, -1);
		}

		/** A state that started at the given instant. */
		public static State at(Kind kind, long at) {
			return new State(kind, at, 1, 0, 0, -1);
		}

		/** Transitions run their animation once; everything else persists. */
		public long lifetime() {
			return switch (kind) {
				case REFUSED -> 380;
				case RESET -> 520;
				case READY -> 360;
				case REDUCED -> 600;
				default -> Long.MAX_VALUE;
			};
		}
	}

	private static final String[] RECAST_ARROW = {"...xxxx.x.", "..xx...xx.", ".xx...xxx.", ".x........", "xx........", "xx......xx", ".x......x.", ".xx....xx.", "..xxxxxx.."};

	private static final String[] DROP = {"..b..", "..b..", ".bbb.", "bbwbb", "bbbbb", "bbbbb", ".bbb."};
	private static final String[] CROSS = {"...x...", ".xxxxx.", ".x...x.", "xx.x.xx", ".x...x.", ".xxxxx.", "...x..."};
	private static final String[] BLADE = {".......m", "......mw", ".....mw.", "oo..mw..", ".oomw...", "..oo....", ".o.oo...", "o...o..."};
	private static final String[] HOURGLASS = {"xxxxx", ".x.x.", "..x..", ".x.x.", "xxxxx"};
	private static final String[] LINK = {".xx....", "x..x...", "x..xxx.", ".xxx..x", "...x..x", "....xx."};
	private static final String[] SWAP = {"..x....", ".xxxxx.", "..x...x", "x...x..", ".xxxxx.", "....x.."};
	private static final String[] MINUS = {"xxxxx"};

	/** Returns a copy of the recast arrow raster. */
	public static String[] recastArrow() {
		return RECAST_ARROW.clone();
	}

	private CircleSlotStates() {
	}

	/** Arc lit up to {@code frac} of a turn, with an optional bright head; the rest shows the track colour. */
	private static void arc(CirclePaint.Slot s, double r0, double r1, double frac, int lit, int track, int head) {
		s.px().disc(s.cx(), s.cy(), r0, r1, (a, dx, dy, d) -> {
			// The head colour covers the last .025 of a turn before the fill edge. A head of 0
			// means none, so the edge is drawn in the lit colour.
			if (a < frac) return head != 0 && (frac - a) < 0.025 ? head : lit;
			return track;
		});
	}

	/** The shared status chip: ink shadow, tinted rim, dark well. */
	static void badge(CirclePixels px, int x, int y, double r, int[] ring, double alpha) {
		int shadow = CirclePixels.argb(INK, .95 * alpha);
		int rim = CirclePixels.argb(ring, alpha);
		int well = CirclePixels.argb(new int[]{14, 12, 22}, .94 * alpha);
		px.disc(x, y, 0, r, (a, dx, dy, d) -> d > r - 1 ? shadow : d > r - 2.2 ? rim : well);
	}

	/** Bezel pips centred on a0 (in turns, clockwise from 12); the first {@code lit} are on, {@code pulse} glows. */
	private static void bezelPips(CirclePaint.Slot s, int n, int lit, double a0, int[] colour, double spread, int pulse, long now) {
		double r = s.ro() - 2.5;
		for (int k = 0; k < n; k++) {
			// The pips are centred on a0: k runs from -(n-1)/2 to +(n-1)/2 steps of spread. With n
			// = 3 and spread .05 the pips sit at a0 - .05, a0 and a0 + .05 turns.
			double a = TAU * (a0 + (k - (n - 1) / 2.0) * spread);
			// sin gives x and -cos gives y, so angle 0 points to 12 o'clock and angles grow
			// clockwise in screen coordinates. The 1.5 offset centres the 3x3 pip on the point.
			int x = (int) Math.round(s.cx() + Math.sin(a) * r - 1.5);
			int y = (int) Math.round(s.cy() - Math.cos(a) * r - 1.5);
			boolean on = k < lit;
			// Only the pip whose index equals pulse glows. Passing -1 turns the glow off.
			double glow = k == pulse ? .5 + .5 * Math.sin(now / 90.0) : 0;
			s.px().fill(x - 1, y - 1, 5, 5, CirclePixels.argb(INK, .95));
			s.px().fill(x, y, 3, 3, on ? CirclePixels.argb(CirclePixels.mix(colour, WHITE, .25 + .5 * glow)) : CirclePixels.argb(new int[]{40, 42, 54}));
			if (on) s.px().over(x, y, CirclePixels.argb(WHITE, .9));
		}
	}

	private static int[] lowerRight(CirclePaint.Slot s) {
		return new int[]{(int) Math.round(s.cx() + s.ro() * .68), (int) Math.round(s.cy() + s.ro() * .68)};
	}

	private static int[] lowerLeft(CirclePaint.Slot s) {
		return new int[]{(int) Math.round(s.cx() - s.ro() * .68), (int) Math.round(s.cy() + s.ro() * .68)};
	}

	private static int[] topCentre(CirclePaint.Slot s) {
		return new int[]{s.cx(), (int) Math.round(s.cy() - s.ro() + 3.0)};
	}

	/** Paints one state into the slot and returns the numbers to draw over it. */
	public static List<CircleNumber> draw(CirclePaint.Slot s, State st, long now, int[] light, int[] pale) {
		List<CircleNumber> numbers = new ArrayList<>(1);
		if (st == null) return numbers;
		int ro = s.ro(), ri = s.ri(), cx = s.cx(), cy = s.cy();
		CirclePixels px = s.px();
		long age = now - st.at();

		switch (st.kind()) {
			case CHARGING, CHARGED -> {
				// max and count are clamped so that a zero or negative max still draws one pip and
				// count never exceeds the level count.
				int levels = Math.max(1, st.max());
				boolean charged = st.kind() == Kind.CHARGED;
				double p = charged ? 1 : CircleArt.clamp01(st.fraction());
				int lvl = charged ? levels : Math.min(levels, st.count());
				boolean full = p >= 1;
				// An aux value of 0 or more while still charging means release: aux is the
				// milliseconds since release. The flash ends at 450ms, after which nothing is
				// drawn.
				if (!charged && st.aux() >= 0) {
					// Release: an expanding ring and a fading face flash.
					double t = st.aux() / 450.0;
					if (t >= 1) return numbers;
					double e = CircleArt.easeOut(t);
					int ring = CirclePixels.argb(CirclePixels.mix(WHITE, light, t), .9 * (1 - t));
					px.disc(cx, cy, ri - 3 + 14 * e, ri - 1 + 14 * e, (a, dx, dy, d) -> ring);
					CirclePaint.fillFace(s, CirclePixels.argb(WHITE, .4 * (1 - t)));
					return numbers;
				}
				double breath = full ? .5 + .5 * Math.sin(now / 110.0) : 0;
				if (full) CirclePaint.fillFace(s, CirclePixels.argb(CirclePixels.mix(light, WHITE, .5), .12 + .12 * breath));
				arc(s, ri - 3, ri, p, CirclePixels.argb(full ? CirclePixels.mix(pale, WHITE, breath) : light), CirclePixels.argb(INK, .55), CirclePixels.argb(WHITE));
				// Charge level as pips; at full charge a pulse runs along them.
				bezelPips(s, levels, lvl, .5, light, .06, full ? (int) (now / 120 % levels) : -1, now);
			}
			case RECAST -> {
				double left = CircleArt.clamp01(st.fraction());
				// An expired recast draws nothing. Below 20% remaining the arc blinks every 125ms.
				if (left <= 0) return numbers;
				boolean blink = left < .2 && (now / 125) % 2 == 1;
				int[] col = blink ? new int[]{255, 120, 140} : CYAN;
				arc(s, ro + .5, ro + 2.5, left, CirclePixels.argb(col), CirclePixels.argb(INK, .6), CirclePixels.argb(WHITE));
				if (st.max() > 0) bezelPips(s, st.max(), Math.max(0, st.count()), 0, CYAN, .05, -1, now);
				int bx = s.right() - 8, by = s.y() + 8;
				badge(px, bx, by, 8.5, CirclePixels.mix(CYAN, WHITE, .5 + .5 * Math.sin(now / 160.0)), 1);
				px.grid(RECAST_ARROW, bx - 5, by - 4, 'x', CirclePixels.argb(WHITE));
			}
			case ACTIVE -> {
				double head = (now / 1800.0) % 1;
				px.disc(cx, cy, ro + .5, ro + 2.5, (a, dx, dy, d) -> {
					// Adding 1 before % 1 keeps behind in [0, 1) when a is ahead of the head. For
					// example, head .1 and a .9 give behind .2, not -.8.
					double behind = (head - a + 1) % 1; // trail behind the moving head
					if (behind < .03) return CirclePixels.argb(WHITE);
					if (behind < .2) return CirclePixels.argb(CirclePixels.mix(RED_PALE, RED, behind / .2), 1 - behind * 2);
					return CirclePixels.argb(RED, .6);
				});
				CirclePaint.fillFace(s, CirclePixels.argb(RED, .1));
				int lx = cx - 1, ly = (int) Math.round(cy + ro - 3.5);
				px.fill(lx - 1, ly - 1, 4, 4, CirclePixels.argb(INK));
				px.fill(lx, ly, 2, 2, CirclePixels.argb(CirclePixels.mix(RED, RED_PALE, .5 + .5 * Math.sin(now / 200.0))));
			}
			case CHANNEL -> {
				// Draining ring plus motes drifting inward.
				double left = CircleArt.clamp01(st.fraction());
				int on = CirclePixels.argb(light), off = CirclePixels.argb(INK, .55);
				// The ring stays lit for angles with 1 - a below left, so the lit part is the last
				// left fraction of the turn. It drains from the counter-clockwise end, unlike
				// arc(), which fills clockwise from 12.
				px.disc(cx, cy, ri - 3, ri, (a, dx, dy, d) -> (1 - a) < left ? on : off);
				for (int k = 0; k < 8; k++) {
					double t = ((now / 700.0) + CircleArt.hash(k, 1)) % 1; // eight motes, each cycling every 700ms
					double a = CircleArt.hash(k, 2) * TAU;
					double r = (ri - 3) * (1 - t);
					px.over((int) Math.round(cx + Math.sin(a) * r), (int) Math.round(cy - Math.cos(a) * r), CirclePixels.argb(CirclePixels.mix(pale, WHITE, t), .9));
				}
				double pulse = .5 + .5 * Math.sin(now / 140.0);
				int core = CirclePixels.argb(CirclePixels.mix(light, WHITE, pulse), .85);
				px.disc(cx, cy, 0, 2.2 + pulse, (a, dx, dy, d) -> core);
			}
			case STACKS -> {
				int max = Math.max(1, st.max());
				int n = Math.max(0, Math.min(max, st.count()));
				bezelPips(s, max, n, .5, GOLD, .05, -1, now);
				// Stack count badge with a recharge ring around it.
				int[] at = lowerRight(s);
				// The recharge ring is shown only while below max stacks. At full stacks it is
				// empty.
				double recharge = n < max ? CircleArt.clamp01(st.fraction()) : 0;
				int on = CirclePixels.argb(GOLD), off = CirclePixels.argb(INK, .7);
				px.disc(at[0], at[1], 7.4, 9, (a, dx, dy, d) -> a < recharge ? on : off);
				badge(px, at[0], at[1], 7.2, GOLD, 1);
				numbers.add(new CircleNumber(String.valueOf(n), at[0], at[1], 0.5F, -1));
			}
			case COMBO -> {
				int steps = Math.max(1, st.max());
				// The combo step is clamped to at least 1, so one pip is always lit, and the
				// current step pulses.
				int step = Math.max(1, Math.min(steps, st.count()));
				bezelPips(s, steps, step, 0, RED, .055, step - 1, now);
				arc(s, ri - 2, ri, CircleArt.clamp01(st.fraction()), CirclePixels.argb(RED), 0, CirclePixels.argb(WHITE));
			}
			case NO_RESOURCE -> {
				CirclePaint.fillFace(s, CirclePixels.argb(new int[]{70, 72, 82}, .62));
				int[] at = lowerRight(s);
				// Negative ages, meaning a future start, get no flash. Otherwise the red tint
				// fades linearly over 260ms.
				double flash = age >= 0 && age < 260 ? 1 - age / 260.0 : 0;
				badge(px, at[0], at[1], 7, CirclePixels.mix(new int[]{90, 150, 230}, new int[]{255, 80, 90}, flash), 1);
				px.grid(DROP, at[0] - 2, at[1] - 4, 'b', CirclePixels.argb(CirclePixels.mix(new int[]{80, 160, 255}, new int[]{255, 120, 120}, flash)));
				px.grid(DROP, at[0] - 2, at[1] - 4, 'w', CirclePixels.argb(WHITE));
				for (int k = -3; k <= 3; k++) px.over(at[0] + k, at[1] - k, CirclePixels.argb(new int[]{255, 70, 80}));
			}
			// An aux value of 0 or more is passed on as a long. Anything below 0 becomes -1.
			case FORM_GATED -> CircleFormGate.draw(s, age, st.aux() >= 0 ? (long) st.aux() : -1);
			case WEAPON -> {
				CirclePaint.fillFace(s, CirclePixels.argb(new int[]{30, 30, 40}, .4));
				int[] at = lowerLeft(s);
				badge(px, at[0], at[1], 7, CircleArt.MID, 1);
				px.grid(BLADE, at[0] - 4, at[1] - 4, 'o', CirclePixels.argb(new int[]{150, 100, 60}));
				px.grid(BLADE, at[0] - 4, at[1] - 4, 'm', CirclePixels.argb(CircleArt.LIT));
				px.grid(BLADE, at[0] - 4, at[1] - 4, 'w', CirclePixels.argb(WHITE));
			}
			case NO_TARGET -> {
				int[] at = topCentre(s);
				double flash = age >= 0 && age < 400 ? 1 - age / 400.0 : 0;
				if (flash > 0) CirclePaint.fillFace(s, CirclePixels.argb(new int[]{255, 60, 70}, .25 * flash));
				badge(px, at[0], at[1], 7, CirclePixels.mix(CircleArt.MID, new int[]{255, 80, 90}, flash), 1);
				px.grid(CROSS, at[0] - 3, at[1] - 3, 'x', CirclePixels.argb(CirclePixels.mix(new int[]{200, 204, 214}, new int[]{255, 110, 110}, flash)));
			}
			case CC -> {
				// Scrolling diagonal stripes, a chain ring, and the remaining duration on the bezel.
				double left = CircleArt.clamp01(st.fraction());
				long scroll = now / 90;
				int dark = CirclePixels.argb(new int[]{10, 8, 18}, .55);
				int light2 = CirclePixels.argb(new int[]{40, 30, 50}, .3);
				// The stripe index (floor(dx + dy) + scroll) mod 4 is normalised with +4 and % 4
				// again, because dx + dy is negative on the upper-left half. Without that the
				// stripes would break across the diagonal through the centre.
				px.disc(cx, cy, 0, ri, (a, dx, dy, d) -> ((((long) Math.floor(dx + dy) + scroll) % 4 + 4) % 4) < 2 ? dark : light2);
				CirclePaint.chainRing(s, now, 1);
				if (left > 0) arc(s, ro + .5, ro + 2.5, left, CirclePixels.argb(YELLOW), CirclePixels.argb(INK, .6), CirclePixels.argb(WHITE));
			}
			case REFUSED -> {
				double t = age / 380.0;
				// A negative age or a finished animation draws nothing, so a stale transition
				// state costs nothing.
				if (age < 0 || t > 1) return numbers;
				CirclePaint.fillFace(s, CirclePixels.argb(new int[]{255, 50, 70}, .32 * (1 - t)));
				// A ring shrinking inward from just outside the rim.
				double r = ro + 3 - 3 * CircleArt.easeOut(t);
				int ring = CirclePixels.argb(new int[]{255, 90, 100}, .9 * (1 - t));
				px.disc(cx, cy, r - 1.5, r, (a, dx, dy, d) -> ring);
			}
			case RESET -> {
				double t = age / 520.0;
				if (age < 0 || t > 1) return numbers;
				// Face flash and a ring expanding from half the inner radius outward.
				CirclePaint.fillFace(s, CirclePixels.argb(WHITE, .45 * (1 - t)));
				// The ring radius eases from ri/2 out to four pixels past the outer radius.
				double r = ri * .5 + (ro + 4 - ri * .5) * CircleArt.easeOut(t);
				int ring = CirclePixels.argb(CirclePixels.mix(WHITE, pale, t), .95 * (1 - t));
				px.disc(cx, cy, r - 2, r, (a, dx, dy, d) -> ring);
				// Two rotating dashes inside the rim.
				double spin = t;
				int arrow = CirclePixels.argb(WHITE, 1 - t);
				px.disc(cx, cy, ri - 3, ri - 1, (a, dx, dy, d) -> {
					// The double modulo folds a negative (a - spin) into [0, .5), because Java's %
					// keeps the dividend's sign. The result is two dashes half a turn apart, each
					// .18 of a turn long, rotating as t goes from 0 to 1.
					double u = (((a - spin) % .5) + .5) % .5;
					return u < .18 ? arrow : 0;
				});
			}
			case READY -> {
				double t = age / 360.0;
				if (age < 0 || t > 1) return numbers;
				// A bright ring at the rim plus a diagonal sweep across the face.
				int ring = CirclePixels.argb(CirclePixels.mix(WHITE, light, t), .9 * (1 - t));
				px.disc(cx, cy, ro - 1, ro + 2, (a, dx, dy, d) -> ring);
				// The sweep band moves along the diagonal from -ri - 4 to ri + 4, so it starts and
				// ends just off the face.
				double sweep = -ri - 4 + (2 * ri + 8) * CircleArt.easeOut(t);
				int band = CirclePixels.argb(WHITE, .5 * (1 - t));
				// Dividing by sqrt 2 turns dx + dy into a distance along the diagonal, giving a
				// band about 3.2 pixels wide.
				px.disc(cx, cy, 0, ri, (a, dx, dy, d) -> Math.abs((dx + dy) / Math.sqrt(2) - sweep) < 1.6 ? band : 0);
			}
			case RUNNING -> {
				// Marching dash ring.
				double march = now / 260.0;
				int on = CirclePixels.argb(light), off = CirclePixels.argb(INK, .5);
				// The ring is divided into 18 dashes, which march one dash period every 260ms.
				px.disc(cx, cy, ro + .5, ro + 2.5, (a, dx, dy, d) -> (a * 18 + march) % 1 < .5 ? on : off);
				CirclePaint.fillFace(s, CirclePixels.argb(light, .08));
				if (st.count() > 0) {
					int[] at = lowerRight(s);
					badge(px, at[0], at[1], 7.2, light, 1);
					numbers.add(new CircleNumber(String.valueOf(st.count()), at[0], at[1], 0.5F, -1));
				}
				int[] ll = lowerLeft(s);
				badge(px, ll[0], ll[1], 7, CircleArt.MID, 1);
				// Hourglass badge alternating colour every 700ms.
				boolean flip = (now / 700) % 2 == 1;
				px.grid(HOURGLASS, ll[0] - 2, ll[1] - 2, 'x', CirclePixels.argb(flip ? new int[]{230, 210, 150} : new int[]{200, 204, 214}));
			}
			case LINKED -> {
				// Dark blue sweep over the face with the remaining seconds in the centre.
				double f = CircleArt.clamp01(st.fraction());
				CirclePaint.sweep(s, f, CirclePixels.argb(new int[]{24, 34, 60}, .72), false);
				if (st.count() > 0) {
					String secs = String.valueOf(st.count());
					// Smaller digits for three-digit values, scaled with the slot size.
					float k = (float) ((secs.length() >= 3 ? 0.8 : 1.05) * (ri / 15.0));
					numbers.add(new CircleNumber(secs, cx, cy, k, 0xFFC8D8FF));
				}
				int[] at = lowerLeft(s);
				badge(px, at[0], at[1], 7, new int[]{120, 150, 220}, 1);
				px.grid(LINK, at[0] - 3, at[1] - 3, 'x', CirclePixels.argb(new int[]{210, 224, 255}));
			}
			case BUSY -> {
				CirclePaint.fillFace(s, CirclePixels.argb(new int[]{20, 20, 28}, .25));
				double spin = (now / 600.0) % 1;
				int dash = CirclePixels.argb(new int[]{220, 224, 236}, .9);
				// Adding 1 keeps the angle difference positive before taking it modulo a third of
				// a turn. This gives three evenly spaced dashes, each .1 of a turn, completing one
				// revolution every 600ms.
				px.disc(cx, cy, ri - 2.5, ri - .5, (a, dx, dy, d) -> ((a - spin + 1) % (1.0 / 3)) < .1 ? dash : 0);
			}
			case EMPTY -> {
				CirclePaint.fillFace(s, CirclePixels.argb(new int[]{16, 17, 24}, .88));
				int dash = CirclePixels.argb(new int[]{90, 94, 110});
				px.disc(cx, cy, ri - 4, ri - 3, (a, dx, dy, d) -> (a * 16) % 1 < .5 ? dash : 0);
				px.fill(cx - 3, cy, 6, 1, CirclePixels.argb(new int[]{110, 114, 130}));
			}
			case VARIANT -> {
				// For the first 360ms the face flips around its vertical axis; the gold rim glows throughout.
				if (age >= 0 && age < 360) {
					// The cos curve narrows the face to zero width at 180ms and widens it again by
					// 360ms. Pixels outside the visible width show the dark back.
					double sq = Math.abs(Math.cos(age / 360.0 * Math.PI));
					int back = CirclePixels.argb(new int[]{20, 18, 26}, .95);
					px.disc(cx, cy, 0, ri, (a, dx, dy, d) -> Math.abs(dx) > ri * sq ? back : 0);
				}
				int glow = CirclePixels.argb(GOLD, .45 + .25 * Math.sin(now / 240.0));
				px.disc(cx, cy, ri - 2, ri, (a, dx, dy, d) -> glow);
				int bx = s.x() + 8, by = s.y() + 8;
				badge(px, bx, by, 7.2, GOLD, 1);
				px.grid(SWAP, bx - 3, by - 3, 'x', CirclePixels.argb(WHITE));
			}
			case REDUCED -> {
				// Only the first 600ms is drawn. The streak stops after 400ms, and only when the
				// fraction is positive.
				if (age < 0 || age >= 600) return numbers;
				double t = age / 600.0;
				// The cut: one green streak across the face, the minus rises and fades.
				if (age < 400 && st.fraction() > 0) {
					double f = st.fraction();
					int streak = CirclePixels.argb(GREEN_CUT, .95);
					// (f - a) * TAU * d is the arc length in pixels between this pixel and the
					// radial line at angle f. Keeping it under 1.4 draws a streak about one pixel
					// wide at every radius. d > 2 leaves the centre clear.
					px.disc(cx, cy, 0, ri, (a, dx, dy, d) -> a < f && (f - a) * TAU * d < 1.4 && d > 2 ? streak : 0);
				}
				px.grid(MINUS, cx - 2, (int) Math.round(cy - 2 - 8 * CircleArt.easeOut(t)), 'x', CirclePixels.argb(GREEN_CUT, 1 - t));
				int rim = CirclePixels.argb(GREEN_CUT, .6 * (1 - t));
				px.disc(cx, cy, ri - 1.5, ri, (a, dx, dy, d) -> rim);
			}
			// As with FORM_GATED, a negative aux value becomes -1.
			case LOCKED, EPITHET_LOCKED -> CirclePaint.chains(s, now, age, st.aux() >= 0 ? (long) st.aux() : -1, true);
		}
		return numbers;
	}
}
