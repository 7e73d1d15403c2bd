package net.mcreator.bleachcraft.story.npc.human;

import java.util.Map;

/**
 * Each generated NPC's katana, by id: its own sword where one is listed, otherwise the plain
 * guard and handle in colours picked from the id.
 */
public final class CanonNpcSwords {
	private CanonNpcSwords() {}

	/**
	 * Own swords per NPC id. Anyone not here gets {@link #PLAIN_GUARD} and {@link #PLAIN_HANDLE}
	 * with guard and hilt colours picked by id.
	 */
	static final Map<String, RaceNpcGenerator.Katana> OWN = Map.of(
			// Toshiro: Hyorinmaru's guard and handle.
			"toshiro", new RaceNpcGenerator.Katana("hyorinmaru_guard", "hyorinmaru_handle", 0xC9A13B, 0x2A7A78, 0xD6D8DD));
	/** The plain guard for anyone with no crossguard of their own. */
	static final String PLAIN_GUARD = "loslobos_guard";
	/** The plain handle for anyone with no grip of their own. */
	static final String PLAIN_HANDLE = "loslobos_handle";

	/** The katana for this NPC, named by id. */
	public static RaceNpcGenerator.Katana katana(String npcId) {
		// A null id is treated as the empty id and gets a plain sword.
		String id = npcId == null ? "" : npcId;
		RaceNpcGenerator.Katana own = OWN.get(id);
		if (own != null) return own;
		// The multiply and mix spread similar ids to unrelated colours, and the same id always
		// yields the same colours.
		long z = mix(id.hashCode() * 0x9E3779B97F4A7C15L ^ 0x5357524FL); // "SWRO"
		// floorMod keeps the index within [0, size) even when z is negative.
		int guard = RaceNpcGenerator.GUARD_COLOURS.get((int) Math.floorMod(z, (long) RaceNpcGenerator.GUARD_COLOURS.size()));
		// The hilt uses a further mix of z so its colour varies independently of the guard.
		int hilt = RaceNpcGenerator.HILT_COLOURS.get((int) Math.floorMod(mix(z), (long) RaceNpcGenerator.HILT_COLOURS.size()));
		return new RaceNpcGenerator.Katana(PLAIN_GUARD, PLAIN_HANDLE, guard, hilt, 0xD6D8DD);
	}

	/**
	 * Bit scrambler made of three xor-shift rounds, two of them followed by a multiply.
	 */
	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
