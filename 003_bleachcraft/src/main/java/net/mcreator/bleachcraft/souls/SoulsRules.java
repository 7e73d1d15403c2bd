package net.mcreator.bleachcraft.souls;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;

/**
 * Rules for the souls system that need no world, live player or event.
 */
public final class SoulsRules {

	private SoulsRules() {
	}

	// -------------------------------------------------------------------------
	// Corpse-harvest eligibility
	// -------------------------------------------------------------------------

	/**
	 * Whether a tagged mob may be collected by a player, or why not.
	 */
	public enum Claim {
		/** Owned by the collecting player, on the active character and live remnant. */
		COLLECTIBLE,
		/** Theirs, but recorded against a character that is not the active one. */
		DORMANT,
		/** Theirs and on the right character, but from a remnant other than the live one. */
		STALE,
		/** Owned by another player, or by nobody. */
		FOREIGN
	}

	/**
	 * Judge ownership of a tagged mob.
	 *
	 * <p>A different owner wins over every other result; then a character
	 * mismatch; then a remnant mismatch. A mob with no recorded remnant never
	 * counts as stale, and a missing live remnant compares as an empty id.</p>
	 *
	 * @return {@link Claim#COLLECTIBLE}, or why not.
	 */
	public static Claim claim(UUID ownerPlayer, UUID ownerCharacter, String remnantId, UUID player,
			UUID activeCharacter, String liveRemnantId) {
		// A null owner is foreign even when the player is also null, so an untagged mob never
		// matches anyone.
		if (ownerPlayer == null || !ownerPlayer.equals(player))
			return Claim.FOREIGN;
		// Objects.equals lets two null characters match, so a mob tagged with no character counts
		// for a player with no active character.
		if (!Objects.equals(ownerCharacter, activeCharacter))
			return Claim.DORMANT;
		// A live remnant of null becomes "" here, so a recorded remnant id of "" still matches
		// when no live remnant exists.
		if (remnantId != null && !remnantId.equals(liveRemnantId == null ? "" : liveRemnantId))
			return Claim.STALE;
		return Claim.COLLECTIBLE;
	}

	/**
	 * Pick the index of the newest sample that predates {@code nowTick} by at
	 * least {@code lookbackTicks}, else the oldest one kept.
	 *
	 * <p>Times run oldest to newest; -1 for a null or empty array.</p>
	 */
	public static int pickSafeSample(long[] sampleTimesOldestToNewest, long nowTick, long lookbackTicks) {
		if (sampleTimesOldestToNewest == null || sampleTimesOldestToNewest.length == 0)
			return -1;
		// Scans newest first, so the first hit is the newest sample at least lookbackTicks old;
		// with nowTick 100, lookback 20 and times {50, 75, 90}, index 1 is returned.
		for (int i = sampleTimesOldestToNewest.length - 1; i >= 0; i--) {
			if (sampleTimesOldestToNewest[i] <= nowTick - lookbackTicks)
				return i;
		}
		// No sample is old enough, so the oldest one kept is the fallback.
		return 0;
	}

	// -------------------------------------------------------------------------
	// Soul conversion -> stat levels
	// -------------------------------------------------------------------------

	/** Outcome of a requested stat level; {@link #OK} means the level applies. */
	public enum Purchase {
		OK("Level up."),
		NOT_AT_SOULWEAVER("Souls can only be converted by a Soulweaver"),
		UNKNOWN_STAT("That stat cannot be levelled."),
		NOT_READY("Finish your character first."),
		AT_CAP("That stat is at its limit."),
		LEVEL_CAP("You cannot level any further."),
		/** Levelling is held back until the Hollow mask is torn. */
		LOCKED("Your Hollow form holds you back: tear your mask first."),
		NOT_ENOUGH_SOULS("Not enough souls.");

		private final String message;

		Purchase(String message) {
			this.message = message;
		}

		public String message() {
			return message;
		}
	}

	/**
	 * Whether one level may be bought; souls can only be converted at a Soulweaver.
	 *
	 * @param currentLevel character level before the gain
	 * @param gain         the increment about to be applied
	 * @param souls        souls carried <b>in hand</b>
	 */
	public static Purchase checkPurchase(boolean atSoulweaver, String stat, boolean characterComplete,
			int currentLevel, boolean statLocked, double gain, long souls) {
		// The Soulweaver check comes before every other rule, so away from one no other reason is
		// reported.
		if (!atSoulweaver)
			return Purchase.NOT_AT_SOULWEAVER;
		return checkPurchase(stat, characterComplete, currentLevel, statLocked, gain, souls);
	}

	/**
	 * The same rule without the Soulweaver check.
	 */
	public static Purchase checkPurchase(String stat, boolean characterComplete, int currentLevel,
			boolean statLocked, double gain, long souls) {
		// The order of checks sets which reason the player sees when several apply: unknown stat,
		// then unfinished character, level cap, lock, stat cap, and souls last.
		if (!SoulsTuning.isPurchasable(stat))
			return Purchase.UNKNOWN_STAT;
		if (!characterComplete)
			return Purchase.NOT_READY;
		// The cap is held below Integer.MAX_VALUE, which keeps currentLevel + 1 from overflowing.
		if (currentLevel >= Math.min(Integer.MAX_VALUE - 1, BleachServerConfig.levelCap()))
			return Purchase.LEVEL_CAP;
		if (statLocked)
			return Purchase.LOCKED;
		// The negated test also turns a NaN gain into AT_CAP.
		if (!(gain > 0))
			return Purchase.AT_CAP;
		if (souls < SoulsCurve.levelCost(currentLevel))
			return Purchase.NOT_ENOUGH_SOULS;
		return Purchase.OK;
	}

	/**
	 * The whole-valued part of a stored level; zero for non-positive or NaN levels.
	 */
	public static int levelOf(double level) {
		// The negated test sends NaN to zero as well as non-positive values.
		if (!(level > 0))
			return 0;
		// Held at Integer.MAX_VALUE - 1 so a later +1 cannot overflow; 3.9 gives 3.
		return (int) Math.min(Integer.MAX_VALUE - 1, Math.floor(level));
	}

	// -------------------------------------------------------------------------
	// Player-facing stat units
	// -------------------------------------------------------------------------

	/**
	 * Convert persisted Zanjutsu/Kido into the current stored unit, then normalize.
	 */
	public static void migrateStatUnits(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return;
		vars.Zanjutsu = StatCaps.migrateStored(StatCaps.Capped.ZANJUTSU, vars.Zanjutsu);
		vars.Kido = StatCaps.migrateStored(StatCaps.Capped.KIDO, vars.Kido);
		BleachStatService.normalize(vars);
	}

	/**
	 * Remove the extra stored Zanjutsu/Kido that clan training points gained
	 * from the unit conversion, then normalize.
	 */
	public static void migrateClanUnits(BleachcraftModVariables.PlayerVariables vars,
			int zanjutsuDiamonds, int kidoDiamonds) {
		if (vars == null)
			return;
		// Each diamond is worth legacyToStored() - 1 in excess stored units; with a factor of 4, 2
		// diamonds take off 6. The result never goes below zero.
		vars.Zanjutsu = Math.max(0, vars.Zanjutsu
				- zanjutsuDiamonds * (StatCaps.Capped.ZANJUTSU.legacyToStored() - 1));
		vars.Kido = Math.max(0, vars.Kido - kidoDiamonds * (StatCaps.Capped.KIDO.legacyToStored() - 1));
		BleachStatService.normalize(vars);
	}

	// -------------------------------------------------------------------------
	// Migration for characters that predate Soul Points
	// -------------------------------------------------------------------------

	/**
	 * What to credit an existing character with: its banked rank XP converted
	 * to souls at the character's level.
	 */
	public static long migratedSouls(double storedKillXp, int characterLevel) {
		return SoulsCurve.rankXpToSouls(storedKillXp, characterLevel);
	}

	// -------------------------------------------------------------------------
	// Small shared helpers
	// -------------------------------------------------------------------------

	/** Saturating add; negative inputs count as zero. */
	public static long addSouls(long carried, long gained) {
		// Negative inputs become zero before the add.
		long a = Math.max(0L, carried);
		long b = Math.max(0L, gained);
		// The test runs before adding, so a sum past Long.MAX_VALUE stops at Long.MAX_VALUE and
		// never wraps.
		return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
	}

}
