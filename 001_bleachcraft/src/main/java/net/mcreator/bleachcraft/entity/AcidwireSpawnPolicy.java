package net.mcreator.bleachcraft.entity;

public final class AcidwireSpawnPolicy {
	public static final int OVERWORLD_WEIGHT = 1;

	public static final int MIN_GROUP = 1;

	public static final int MAX_GROUP = 1;

	/** Two of forty Hueco candidates may be Acidwires. */
	public static final int HUECO_WEIGHT = 2;

	public static final int HUECO_MINDLESS_WEIGHT = 38;

	public static final int SPECIES_CAP = 1;

	public static final int SPECIES_RADIUS = 128;

	private AcidwireSpawnPolicy() {
	}

	public static boolean naturalPopulationEnabled(boolean spawnMobs, boolean monstersSpawn, boolean peaceful) {
		return spawnMobs && monstersSpawn && !peaceful;
	}

	/** Only a roll of zero or one in the first hunt phase selects an Acidwire. */
	public static boolean acidwireRoll(int randomRoll, int consumedCalls) {
		// Later hunt phases never select an Acidwire, whatever the roll.
		return consumedCalls == 0 && randomRoll >= 0 && randomRoll < 2;
	}

	public static boolean overworldNight(long overworldClockTime) {
		// floorMod keeps the time of day in 0..23999 even for a negative clock.
		long dayTime = Math.floorMod(overworldClockTime, 24_000L);
		// Night covers 13000 up to but not including 23000, so 12999 and 23000 are both day.
		return dayTime >= 13_000L && dayTime < 23_000L;
	}

	public static boolean speciesHasRoom(int acidwiresNearby) {
		// A cap of one means any live Acidwire in range blocks another; a negative count also
		// refuses.
		return acidwiresNearby >= 0 && acidwiresNearby < SPECIES_CAP;
	}
}
