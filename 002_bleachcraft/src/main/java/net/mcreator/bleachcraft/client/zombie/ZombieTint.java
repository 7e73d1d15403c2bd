package net.mcreator.bleachcraft.client.zombie;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Util;

/**
 * Zombie skin tint: pulls colours toward {@link #ZOMBIE_SKIN}, fading in over {@link #FADE_MILLIS}
 * from the moment a tinted entity is first seen.
 */
public final class ZombieTint {
	/** Target colour of the tint, 0xRRGGBB. */
	public static final int ZOMBIE_SKIN = 0x5B2A1F;

	/** Fade-in length — wall-clock, not ticks: skins render every frame. */
	static final long FADE_MILLIS = 600L;

	/** entityId → time the tint was first observed (the fade anchor). */
	private static final Map<Integer, Long> SEEN = new HashMap<>();

	private ZombieTint() {
	}

	/**
	 * @param argb   base colour, 0xAARRGGBB
	 * @param amount fraction of the pull toward {@link #ZOMBIE_SKIN}: 0 = untouched, 1 = full zombie skin;
	 *               clamped to [0,1]
	 * @return the colour that fraction of the way toward {@link #ZOMBIE_SKIN}, channels rounded to the
	 * nearest byte; the alpha byte passes through unchanged
	 */
	public static int toward(int argb, double amount) {
		final double k = Math.clamp(amount, 0.0, 1.0);
		if (k <= 0.0)
			return argb;
		int r = argb >> 16 & 0xFF;
		int g = argb >> 8 & 0xFF;
		int b = argb & 0xFF;
		int zr = ZOMBIE_SKIN >> 16 & 0xFF;
		int zg = ZOMBIE_SKIN >> 8 & 0xFF;
		int zb = ZOMBIE_SKIN & 0xFF;
		// Each channel is interpolated linearly. For example, r = 255, zr = 0x5B = 91, k = 0.5
		// gives 255 + (91 - 255) * 0.5 = 173. Results stay between the two source bytes, so no
		// channel overflows its byte.
		r = (int) Math.round(r + (zr - r) * k);
		g = (int) Math.round(g + (zg - g) * k);
		b = (int) Math.round(b + (zb - b) * k);
		return argb & 0xFF000000 | r << 16 | g << 8 | b;
	}

	/**
	 * Maps elapsed time to the pull amount: linear progress through {@link #FADE_MILLIS}, clamped at
	 * both ends, fed through smoothstep {@code t*t*(3-2t)}.
	 */
	static double eased(long elapsedMillis) {
		// Example: 150 ms gives t = 0.25 and a pull of 0.0625 * 2.5 ≈ 0.156; 300 ms gives exactly
		// 0.5.
		final double t = Math.clamp(elapsedMillis / (double) FADE_MILLIS, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	/**
	 * Tints a skin colour toward {@link #ZOMBIE_SKIN} while the entity has a zombie tint.
	 *
	 * @param entityId the rendered entity's id
	 * @param skinArgb the skin's normal pixel, 0xAARRGGBB
	 * @return the skin eased toward ZOMBIE_SKIN over {@link #FADE_MILLIS}, or unchanged when untinted
	 */
	public static int skin(int entityId, int skinArgb) {

		boolean tinted;
		try {
			tinted = ZombieClient.tint(entityId) != null;
		} catch (RuntimeException e) {
			// must never throw through the skin lookup
			tinted = false;
		}
		final long now = Util.getMillis();
		// Every read and write of SEEN goes through this lock.
		synchronized (SEEN) {
			if (!tinted) {
				if (!SEEN.isEmpty())
					SEEN.remove(entityId);
				return skinArgb;
			}
			final long since = SEEN.computeIfAbsent(entityId, k -> now);
			if (SEEN.size() > 256)
				SEEN.clear(); // bounds the map against id churn
			return toward(skinArgb, eased(now - since));
		}
	}

}
