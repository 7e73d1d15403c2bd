package net.mcreator.bleachcraft.client.quest;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Paints the message card's background canvas and its buttons through the
 * {@link QuestMapCanvas} and {@link QuestMapPaint} primitives.
 */
public final class LetterCardPaint {

	public static final int COLS = 560;
	public static final int ROWS = 460;

	private static final int SPHERE_Y = 46;
	private static final int SPHERE_R = 17;
	private static final int SPHERE_SPACING = 72;
	private static final int EMBLEM = 26;
	private static final int RULE_Y = 88;

	private static final int GOLD = 0xFFC45C;
	private static final int OFF = 0xEEF1F5;
	private static final int DIM = 0x5A616E;
	private static final int ACCENT = 0x2B52F0;
	private static final int PAPER_FOOT = 0xDEE4EC;

	private static final QuestMapPaint.Race[] RACES = {QuestMapPaint.SHINI, QuestMapPaint.QUINCY, QuestMapPaint.HOLLOW};

	private LetterCardPaint() {
	}

	/**
	 * The letter card background at 1:1: the backdrop, the rewards frame,
	 * the gold rules, the three race spheres and the hairline rule below them.
	 * titleW is passed on to the rewards frame.
	 */
	public static QuestMapCanvas card(double titleW, Minecraft minecraft) {
		// One canvas cell per pixel, COLS x ROWS, at 1:1.
		QuestMapCanvas g = new QuestMapCanvas(COLS, ROWS);
		g.fill(2, 2, COLS - 4, ROWS - 4, 0x06070A, 0.72);
		QuestMapPaint.rewardsFrame(g, 0, 0, COLS, ROWS, titleW);

		// Twin gold rules flanking the emblem spheres; `span` is how far out
		// from the card midline each rule stops.
		int mid = (int) Math.floor(COLS / 2.0 + 0.5);
		int span = 99;
		// Rules run from 22 px in from each edge to 99 px either side of the midline, clear of the
		// outer spheres (radius 17 plus rim at ±72).
		goldRule(g, 22, mid - span, SPHERE_Y);
		goldRule(g, COLS - 23, mid + span, SPHERE_Y);
		// the three race spheres, evenly spaced about the centre
		for (int i = 0; i < RACES.length; i++) {
			// Spheres sit at mid-72, mid and mid+72 in RACES order.
			int cx = mid + (i - 1) * SPHERE_SPACING;
			QuestMapCanvas emblem = emblem(minecraft, RACES[i].id());
			sphere(g, cx, SPHERE_Y, SPHERE_R, RACES[i], emblem);
		}

		// the hairline rule under the emblems, fading out towards both ends
		for (int x = 22; x < COLS - 22; x++) {
			// u is 0 at the centre and 1 at either end; the rule is full strength in the middle
			// and fades to nothing over the outer 30% of each half.
			double u = Math.abs(((x - 22) / (double) (COLS - 44)) * 2.0 - 1.0);
			double fade = QuestMapCanvas.clamp01((1.0 - u) / 0.3);
			g.dot(x, RULE_Y, 0xB7BEC9, QuestMapCanvas.level(0.5 * fade, 4, x, RULE_Y));
		}
		return g;
	}

	/**
	 * One button: a vertical gradient face when on, a dark translucent one
	 * when off, a two-layer rim and, when on, an accent underline.
	 */
	public static QuestMapCanvas button(int w, int h, boolean on) {
		// Two extra rows below the face leave room for the accent underline at row h+1.
		QuestMapCanvas g = new QuestMapCanvas(w, h + 2);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double vg = (double) y / h;
				int c = on ? QuestMapCanvas.mix(0xF6F8FB, PAPER_FOOT, vg) : 0x06070A;
				g.dot(x, y, c, on ? 1.0 : 0.8);
			}
		}
		int rim = on ? OFF : DIM;
		// darker outer rim with cut corners, then the inner rim
		frame(g, 0, 0, w, h, QuestMapCanvas.darken(rim, 0.45), 1);
		frame(g, 1, 1, w - 2, h - 2, rim, 0);
		if (on) {
			for (int i = 2; i < w - 2; i++) {
				g.dot(i, h + 1, ACCENT);
			}
		}
		return g;
	}

	/** A one-pixel rectangular outline; {@code cut} trims the corners. */
	private static void frame(QuestMapCanvas g, int x, int y, int w, int h, int c, int cut) {
		for (int i = cut; i < w - cut; i++) {
			g.dot(x + i, y, c);
			g.dot(x + i, y + h - 1, c);
		}
		for (int i = cut; i < h - cut; i++) {
			g.dot(x, y + i, c);
			g.dot(x + w - 1, y + i, c);
		}
	}

	/** A thin rule brightening towards {@code to}, with a gold diamond near {@code from}. */
	private static void goldRule(QuestMapCanvas g, int from, int to, int y) {
		int step = Integer.signum(to - from);
		int len = Math.abs(to - from);
		for (int i = 0; i <= len; i++) {
			int x = from + i * step;
			// Brightness rises from 0 at from to 0.85 at to; the 0.8 exponent makes it brighten
			// quickly at first.
			double f = Math.pow(i / (double) len, 0.8);
			g.dot(x, y, GOLD, QuestMapCanvas.level(0.85 * f, 5, x, y));
		}
		QuestMapPaint.diamond(g, from + step * 3, y, 2, GOLD, 0x06070A);
	}

	/** A race sphere: dark backing disc, gold rim, shaded orb and the emblem on top. */
	private static void sphere(QuestMapCanvas g, int cx, int cy, int r,
			QuestMapPaint.Race race, QuestMapCanvas emblem) {
		g.disc(cx, cy, r + 4, 0x06070A, 0.92);
		// gold rim, darker outside and lighter inside
		for (int y = -r - 3; y <= r + 3; y++) {
			for (int x = -r - 3; x <= r + 3; x++) {
				double dist = Math.hypot(x + 0.5, y + 0.5);
				// Only the three-pixel ring just outside the orb radius is painted: darker
				// outermost, lighter innermost.
				if (dist > r + 3 || dist <= r) continue;
				int c = dist > r + 2 ? QuestMapCanvas.darken(GOLD, 0.3)
						: dist < r + 1 ? QuestMapCanvas.lighten(GOLD, 0.25) : GOLD;
				g.dot(cx + x, cy + y, c);
			}
		}
		// the orb: dark to light ramp, lit from the top-left
		for (int y = -r; y <= r; y++) {
			for (int x = -r; x <= r; x++) {
				if (Math.hypot(x + 0.5, y + 0.5) > r) continue;
				// The highlight centre is offset up-left by 0.38r and the ramp falls to zero 1.7r
				// from it.
				double k = 1.0 - Math.hypot(x + r * 0.38, y + r * 0.38) / (r * 1.7);
				k = QuestMapCanvas.clamp01(k);
				int c = QuestMapCanvas.mix(QuestMapCanvas.darken(race.orb(), 0.4),
						race.orbLight(), QuestMapCanvas.level(k * 0.85, 5, x + 40, y + 40));
				g.dot(cx + x, cy + y, c);
			}
		}
		if (emblem != null) {
			// A missing emblem leaves the sphere without one; the card still draws.
			g.draw(emblem, (int) Math.round(cx - emblem.width / 2.0),
					(int) Math.round(cy - emblem.height / 2.0), 1.0);
		}
	}

	private static QuestMapCanvas emblem(Minecraft minecraft, String race) {
		// Emblem texture read straight off the resource manager; the file
		// name carries the emblem size.
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft",
				"textures/gui/quest_map/emblem_" + race + "_26.png");
		try {
			Optional<Resource> res = minecraft.getResourceManager().getResource(id);
			if (res.isEmpty()) return null;
			try (InputStream in = res.get().open();
					NativeImage nativeImage = NativeImage.read(in)) {
				QuestMapCanvas c = new QuestMapCanvas(nativeImage.getWidth(), nativeImage.getHeight());
				for (int y = 0; y < c.height; y++) {
					for (int x = 0; x < c.width; x++) {
						int px = nativeImage.getPixel(x, y);
						// Pixels are copied as raw ints straight from NativeImage into the canvas
						// buffer.
						c.argb[y * c.width + x] = px;
					}
				}
				return c;
			}
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the message card emblem {}.", id, exception);
			return null;
		}
	}
}
