/*
 * Turns an effect name into a duration, a colour and a per-frame burst. length gives the play's
 * span, and frame turns elapsed seconds into a 0..1 progress. From that progress it places 24
 * pieces on a spreading, arcing ring, queues them as cubes or halos through TrialFxVoxels, and
 * adds a ground flash. Matching ignores case because both entry points lower-case the name first.
 */
package net.mcreator.bleachcraft.client.trialfx;

import java.util.Locale;
import java.util.Map;

/**
 * The ported trial effects, by name. Every effect plays as a burst of its family: the
 * {@code voxel} effects throw a ring of glowing cubes out from the firing point, the
 * others ({@code shader} effects and the curated cues) spread light cards over a flat
 * flash. The colour comes from the technique the name carries.
 */
final class TrialFxPorted {
	private TrialFxPorted() {
	}

	/** Colours by name keyword, first match wins; reiatsu blue otherwise. */
	private static final String[] KEYS = {"getsuga_blue", "getsuga_gold", "getsuga", "oscuras", "cero", "menos",
			"hado88", "shakkaho", "sokatsui", "byakurai", "raikoho", "hyorinmaru", "hitsugaya", "shirayuki",
			"ryujin", "tobiume", "zabimaru", "renji", "kenpachi", "quincy", "danku", "negacion", "garganta"};
	/**
	 * Map.ofEntries keeps no iteration order, so the KEYS array fixes the order of matching;
	 * longer keys such as getsuga_blue sit before their prefix getsuga so that they win.
	 */
	private static final Map<String, Integer> COLOURS = Map.ofEntries(
			Map.entry("getsuga_blue", 0x4FA8FF), Map.entry("getsuga_gold", 0xFFC640), Map.entry("getsuga", 0x202030),
			Map.entry("oscuras", 0x301040), Map.entry("cero", 0xFF2A3A), Map.entry("menos", 0xFF2A3A),
			Map.entry("hado88", 0x8FD0FF), Map.entry("shakkaho", 0xFF5020), Map.entry("sokatsui", 0x4080FF),
			Map.entry("byakurai", 0xE0F0FF), Map.entry("raikoho", 0xFFF070), Map.entry("hyorinmaru", 0x9FE8FF),
			Map.entry("hitsugaya", 0x9FE8FF), Map.entry("shirayuki", 0xF0F8FF), Map.entry("ryujin", 0xFF7020),
			Map.entry("tobiume", 0xFF9040), Map.entry("zabimaru", 0xC03030), Map.entry("renji", 0xC03030),
			Map.entry("kenpachi", 0xFFE040), Map.entry("quincy", 0x7FD0FF), Map.entry("danku", 0xD0E0FF),
			Map.entry("negacion", 0xFFE890), Map.entry("garganta", 0x200818));

	/** Seconds the effect runs: the bankai, gate and boss effects hold longer. */
	static float length(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		// Returns 3.0 seconds for the long families and 1.6 seconds for every other name.
		return n.startsWith("bankai") || n.contains("garganta") || n.contains("senkaimon") || n.startsWith("bosses")
				? 3.0f : 1.6f;
	}

	/** Queues the effect's geometry at {@code t} seconds into the play. */
	static void frame(String name, TrialFxKit k, float t) {
		String n = name.toLowerCase(Locale.ROOT);
		// Progress runs from 0 to 1: for a 1.6-second effect, t = 0.8 gives p = 0.5, and any time
		// past the end stays at 1.
		float p = Math.clamp(t / length(name), 0f, 1f);
		float[] rgb = rgb(colour(n));
		float fade = p * p;
		int pieces = 24;
		// A per-name turn, so different effects do not stack identically.
		float turn = (n.hashCode() & 0xFFFF) / 65536f * 6.2831855f;
		for (int i = 0; i < pieces; i++) {
			float a = turn + i * 6.2831855f / pieces;
			// The radius eases out, so the ring spreads fast and then slows: it is 0.4 at p = 0,
			// 2.8 at p = 0.5 and 3.6 at p = 1.
			float r = 0.4f + 3.2f * (1f - (1f - p) * (1f - p));
			float x = (float) Math.cos(a) * r, z = (float) Math.sin(a) * r;
			// Height arcs up and peaks mid-play, and every third piece rises higher: at p = 0.5
			// the three heights are 0.5, 0.605 and 0.71.
			float y = 0.15f + 1.4f * p * (1f - p) * (1.0f + (i % 3) * 0.3f);
			if (n.contains("voxel")) {
				// Cubes shrink from 0.16 down to 0.064 by the end of the play.
				float size = 0.16f * (1f - 0.6f * p);
				TrialFxVoxels.add(k, x, y, z, size, size, size, rgb, 1.5f, 0, fade);
			} else {
				// Halos widen from 0.5 to 1.1 while their strength falls with fade = p squared,
				// reaching 0 at the end.
				TrialFxVoxels.halo(k, x, y, z, 0.5f + 0.6f * p, rgb, 1.2f * (1f - fade));
			}
		}
		// The flash on the ground at the firing point, gone by mid-play.
		TrialFxVoxels.light(k, 0f, 0.05f, 0f, 1.5f + 3f * p, 0.02f, 1.5f + 3f * p, rgb, 2f * Math.max(0f, 1f - 2f * p));
	}

	/**
	 * Callers pass an already lower-cased name; every key has a map entry, so the lookup never
	 * unboxes null.
	 */
	private static int colour(String name) {
		for (String key : KEYS)
			if (name.contains(key)) return COLOURS.get(key);
		return 0x8FC8FF;
	}

	private static float[] rgb(int colour) {
		// Unpacks 0xRRGGBB into channels from 0 to 1; for example, 0xFF9040 gives 1.0, 0.565 and
		// 0.251.
		return new float[] {(colour >> 16 & 0xFF) / 255f, (colour >> 8 & 0xFF) / 255f, (colour & 0xFF) / 255f};
	}
}
