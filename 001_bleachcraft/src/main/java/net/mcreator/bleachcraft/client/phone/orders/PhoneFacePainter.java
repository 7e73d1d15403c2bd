package net.mcreator.bleachcraft.client.phone.orders;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The phone hardware painted around the 128x160 screen: chassis, bezel,
 * nav disc, call/end keys and the 1-9 keypad. The same key map serves both
 * hit-testing and painting, so the drawing and the click agree.
 */
public final class PhoneFacePainter {

	/** Pixel size of the face (screen included). */
	public static final int FACE_W = 148;
	public static final int FACE_H = 284;
	public static final int FACE_VISIBLE = 262;

	/** A hit-test rectangle in face-local pixels. */
	public record Rect(int x, int y, int w, int h) {
		public boolean contains(int px, int py) {
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}

	/** The screen window, in face-local pixels. */
	public static final Rect SCREEN = new Rect(10, 11, 128, 160);

	/** Key hit rectangles in face-local pixels. */
	public static final Map<String, Rect> KEYS;
	/** GUI key id → the symbolic key it presses. */
	private static final Map<String, String> ACT;

	static {
		Map<String, Rect> k = new LinkedHashMap<>();
		// Insertion order matters: keyAt returns the first rectangle that contains the point, so
		// earlier keys win where rectangles overlap.
		k.put("left", new Rect(12, 198, 34, 9));
		k.put("right", new Rect(102, 198, 34, 9));
		k.put("up", new Rect(66, 196, 16, 10));
		k.put("down", new Rect(66, 224, 16, 10));
		k.put("ok", new Rect(66, 207, 16, 16));
		k.put("call", new Rect(12, 214, 34, 12));
		k.put("end", new Rect(102, 214, 34, 12));
		String digits = "123456789"; //$NON-NLS-1$
		for (int i = 0; i < digits.length(); i++)
			k.put(String.valueOf(digits.charAt(i)), new Rect(14 + (i % 3) * 42, 242 + (i / 3) * 14, 36, 11));
		KEYS = Collections.unmodifiableMap(k);
		Map<String, String> act = new LinkedHashMap<>();
		act.put("left", "left"); //$NON-NLS-1$ //$NON-NLS-2$
		act.put("right", "right"); //$NON-NLS-1$ //$NON-NLS-2$
		act.put("up", "up"); //$NON-NLS-1$ //$NON-NLS-2$
		act.put("down", "down"); //$NON-NLS-1$ //$NON-NLS-2$
		act.put("ok", "ok"); //$NON-NLS-1$ //$NON-NLS-2$
		act.put("call", "call"); //$NON-NLS-1$ //$NON-NLS-2$
		act.put("end", "end"); //$NON-NLS-1$ //$NON-NLS-2$
		ACT = Collections.unmodifiableMap(act);
	}

	private PhoneFacePainter() {
	}

	/** The symbolic key a GUI key id presses, or {@code ""} for none. */
	public static String act(String keyId) {
		String v = ACT.get(keyId);
		return v == null ? "" : v; //$NON-NLS-1$
	}

	/** The key id whose rectangle contains a face-local point, or {@code ""}. */
	public static String keyAt(int x, int y) {
		for (Map.Entry<String, Rect> e : KEYS.entrySet())
			if (e.getValue().contains(x, y)) return e.getKey();
		return ""; //$NON-NLS-1$
	}

	// ---- rasterizer ----

	static final int BODY = 0x2A2D31;
	static final int EDGE = 0x3A3E44;
	static final int DARK = 0x15171A;
	static final int KEY = 0x3A3E44;
	static final int KEY_LIT = 0x525860;
	static final int KEY_DOWN = 0x1E2125;
	static final int GLYPH = 0xC8CCD2;
	static final int RING = 0x4A4F57;
	static final int CALL = 0x3C8F6A;
	static final int END = 0xA8484A;

	/**
	 * Paint the phone face (no screen pixels) into a FACE_W x FACE_H buffer,
	 * with held and hovered keys lit.
	 */
	public static void paint(int[] argb, Set<String> keysDown, @Nullable String hover) {
		// Only the first FACE_W*FACE_H entries are cleared and painted; a larger buffer keeps its
		// tail.
		if (argb.length < FACE_W * FACE_H) throw new IllegalArgumentException("need " + FACE_W * FACE_H + " pixels"); //$NON-NLS-1$ //$NON-NLS-2$
		Set<String> down = keysDown == null ? Set.of() : keysDown;
		String hovered = hover == null ? "" : hover; //$NON-NLS-1$
		Arrays.fill(argb, 0, FACE_W * FACE_H, 0);
		// Two overlapping rectangles give the chassis 2 px cut corners.
		rect(argb, 2, 0, FACE_W - 4, 186, BODY);
		rect(argb, 0, 2, FACE_W, 182, BODY);
		rect(argb, 2, 0, FACE_W - 4, 1, EDGE);
		rect(argb, 0, 2, 1, 182, EDGE);
		rect(argb, FACE_W - 1, 2, 1, 182, DARK);
		for (int i = 0; i < 5; i++) rect(argb, 64 + i * 4, 3, 2, 2, DARK);
		rect(argb, 7, 8, 134, 166, DARK);
		rect(argb, 10, 186, 128, 6, DARK);
		rect(argb, 10, 186, 128, 1, EDGE);
		rect(argb, 0, 192, FACE_W, FACE_H - 192, BODY);
		rect(argb, 0, 192, FACE_W, 1, EDGE);
		for (String id : new String[]{"left", "right", "call", "end"}) {
			Rect r = KEYS.get(id);
			rect(argb, r.x(), r.y(), r.w(), r.h(), keyColour(id, KEY, down, hovered));
			rect(argb, r.x(), r.y(), r.w(), 1, KEY_LIT);
		}
		rect(argb, 22, 202, 14, 1, GLYPH);
		rect(argb, 112, 202, 14, 1, GLYPH);
		handset(argb, 23, 218, CALL, false);
		handset(argb, 113, 219, END, true);
		// The outer disc is overpainted by the inner one, leaving a 4 px ring; the ok disc is
		// painted last, above the carets.
		disc(argb, 74, 215, 19, RING);
		disc(argb, 74, 215, 15, BODY);
		// Up/down carets on the nav disc, lit while held or hovered.
		int up = keyColour("up", GLYPH, down, hovered); //$NON-NLS-1$
		int dn = keyColour("down", GLYPH, down, hovered); //$NON-NLS-1$
		rect(argb, 73, 198, 2, 1, up);
		rect(argb, 72, 199, 4, 1, up);
		rect(argb, 71, 200, 6, 1, up);
		rect(argb, 71, 230, 6, 1, dn);
		rect(argb, 72, 231, 4, 1, dn);
		rect(argb, 73, 232, 2, 1, dn);
		disc(argb, 74, 215, 8, keyColour("ok", KEY, down, hovered)); //$NON-NLS-1$
		for (int i = 0; i < 9; i++) {
			String id = String.valueOf((char) ('1' + i));
			Rect r = KEYS.get(id);
			rect(argb, r.x(), r.y(), r.w(), r.h(), keyColour(id, KEY, down, hovered));
			rect(argb, r.x(), r.y(), r.w(), 1, KEY_LIT);
			final int[] ref = argb;
			// The lambda captures a final alias of the buffer so each glyph pixel goes through the
			// same clipped rect.
			PhoneLcdFont.drawText((x, y, c) -> rect(ref, x, y, 1, 1, c), id, r.x() + 16, r.y() + 2, GLYPH, 1);
		}
	}

	private static int keyColour(String id, int base, Set<String> down, String hover) {
		if (down.contains(id)) return KEY_DOWN;
		if (hover.equals(id)) return KEY_LIT;
		return base;
	}

	/** A tiny handset glyph: a speaker-end nub and a mouthpiece nub. */
	private static void handset(int[] argb, int x, int y, int c, boolean flip) {
		rect(argb, x, y + (flip ? 2 : 0), 3, 2, c);
		rect(argb, x + 3, y + 1, 6, 2, c);
		rect(argb, x + 9, y + (flip ? 2 : 0), 3, 2, c);
	}

	private static void rect(int[] argb, int x, int y, int w, int h, int rgb) {
		for (int j = Math.max(0, y); j < Math.min(FACE_H, y + h); j++)
			for (int i = Math.max(0, x); i < Math.min(FACE_W, x + w); i++)
				argb[j * FACE_W + i] = 0xFF000000 | rgb;
	}

	/** 4x4 coverage-sampled disc. */
	private static void disc(int[] argb, double cx, double cy, double r, int rgb) {
		// The bounds pad one pixel beyond the radius so partly covered edge pixels are sampled
		// too.
		for (int y = (int) Math.floor(cy - r) - 1; y <= (int) Math.ceil(cy + r); y++)
			for (int x = (int) Math.floor(cx - r) - 1; x <= (int) Math.ceil(cx + r); x++) {
				if (x < 0 || y < 0 || x >= FACE_W || y >= FACE_H) continue;
				int cov = 0;
				for (int sy = 0; sy < 4; sy++)
					for (int sx = 0; sx < 4; sx++) {
						double px = x + (sx + 0.5) / 4 - cx;
						double py = y + (sy + 0.5) / 4 - cy;
						// Sixteen subsamples per pixel: a count of 8 gives 50% coverage.
						if (px * px + py * py <= r * r) cov++;
					}
				if (cov == 0) continue;
				argb[y * FACE_W + x] = over(argb[y * FACE_W + x], rgb, cov / 16.0);
			}
	}

	/**
	 * Straight-alpha source-over compositing. Alpha 0 onto a fully transparent pixel gives oa 0,
	 * and the function returns 0 rather than divide by zero.
	 */
	static int over(int dst, int rgb, double alpha) {
		double da = (dst >>> 24) / 255.0;
		double oa = alpha + da * (1 - alpha);
		if (oa <= 0) return 0;
		int r = (int) Math.round(((rgb >> 16 & 255) * alpha + (dst >> 16 & 255) * da * (1 - alpha)) / oa);
		int g = (int) Math.round(((rgb >> 8 & 255) * alpha + (dst >> 8 & 255) * da * (1 - alpha)) / oa);
		int b = (int) Math.round(((rgb & 255) * alpha + (dst & 255) * da * (1 - alpha)) / oa);
		// The result alpha is oa, so a disc edge painted onto a cleared face stays partly
		// transparent.
		return (int) Math.round(oa * 255) << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * LCD overlay over the composited image: a grid of pixel lines at
	 * {@code scale >= 3}, a diagonal gloss from the upper-left, and a darker
	 * seam along the top and left edges of the glass.
	 */
	public static void paintScreenOverlay(int[] argb, int width, int height, int screenX, int screenY, int scale) {
		int sw = 128 * scale, sh = 160 * scale;
		// Grid lines appear only at scale 3 or more, where a 1 px line still leaves at least 2 px
		// of each LCD pixel visible.
		if (scale >= 3)
			for (int i = 1; i < 128; i++) shade(argb, width, height, screenX + i * scale, screenY, 1, sh, 0x000000, 0.2);
		if (scale >= 3)
			for (int j = 1; j < 160; j++) shade(argb, width, height, screenX, screenY + j * scale, sw, 1, 0x000000, 0.2);
		// gloss: brightest at the top-left corner, fading out along the diagonal
		double gx = sw * 0.70, gy = sh * 0.55, len2 = gx * gx + gy * gy;
		for (int y = 0; y < sh; y++) {
			int py = screenY + y;
			if (py < 0 || py >= height) continue;
			for (int x = 0; x < sw; x++) {
				int px = screenX + x;
				if (px < 0 || px >= width) continue;
				// t projects the pixel onto the vector (gx, gy): 0 at the top-left corner and 1 at
				// that vector's tip.
				double t = ((x + 0.5) * gx + (y + 0.5) * gy) / len2;
				t = Math.max(0, Math.min(1, t));
				// The gloss falls from 7.5% to 2.5% up to t=0.44, then ramps to 0 by t=0.45, so it
				// ends in a soft edge instead of a hard line.
				double gloss = t <= 0.44 ? 0.075 + (0.025 - 0.075) * (t / 0.44)
						: t < 0.45 ? 0.025 * (0.45 - t) / 0.01 : 0;
				if (gloss > 0) argb[py * width + px] = blend(argb[py * width + px], 0xFFFFFF, gloss);
			}
		}
		// seam: darken the top and left edges of the glass
		shade(argb, width, height, screenX, screenY, sw, 2 * scale, 0x000000, 0.35);
		shade(argb, width, height, screenX, screenY, 2 * scale, sh, 0x000000, 0.35);
	}

	private static void shade(int[] argb, int width, int height, int x, int y, int w, int h, int rgb, double alpha) {
		for (int j = Math.max(0, y); j < Math.min(height, y + h); j++)
			for (int i = Math.max(0, x); i < Math.min(width, x + w); i++)
				argb[j * width + i] = blend(argb[j * width + i], rgb, alpha);
	}

	private static int blend(int dst, int rgb, double alpha) {
		int r = (int) Math.round((dst >> 16 & 255) + ((rgb >> 16 & 255) - (dst >> 16 & 255)) * alpha);
		int g = (int) Math.round((dst >> 8 & 255) + ((rgb >> 8 & 255) - (dst >> 8 & 255)) * alpha);
		int b = (int) Math.round((dst & 255) + ((rgb & 255) - (dst & 255)) * alpha);
		// blend keeps the destination alpha and mixes only RGB, unlike over.
		return dst & ~0xFFFFFF | r << 16 | g << 8 | b;
	}

	/**
	 * The complete phone GUI at integer {@code scale}: face, screen blit
	 * (nearest-neighbor), and the overlay, as pixels.
	 */
	public static int[] composite(int[] screen, Set<String> keysDown, @Nullable String hover, int scale) {
		int s = Math.max(1, scale);
		int[] face = new int[FACE_W * FACE_H];
		paint(face, keysDown, hover);
		for (int y = 0; y < SCREEN.h(); y++)
			System.arraycopy(screen, y * 128, face, (SCREEN.y() + y) * FACE_W + SCREEN.x(), SCREEN.w());
		int w = FACE_W * s, h = FACE_H * s;
		int[] out = new int[w * h];
		// Nearest-neighbour upscale: each face pixel becomes an s x s block.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out[y * w + x] = face[(y / s) * FACE_W + (x / s)];
		// The overlay is painted after scaling so its grid lines fall between the scaled LCD
		// pixels.
		paintScreenOverlay(out, w, h, SCREEN.x() * s, SCREEN.y() * s, s);
		return out;
	}
}
