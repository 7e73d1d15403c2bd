/*
 * Keeps a player's stored Bleach stats inside their bounds and applies changes to them from
 * commands (setStat), level-up raises (raiseStatBy), level events and Shunpo uses. Every path ends
 * in normalizeAllocatedStats, which clamps each stat and then recomputes KendoStat and KidoStat
 * from Zanjutsu and Kido. The ServerPlayer paths clamp CurrentReiryoku against the gear-aware max
 * Reiryoku, while the variables-only overload uses the stored MaxReiryoku. normalize(ServerPlayer)
 * and setStat also sync variables to the client and reapply HP. raiseStatBy, onLevelSet and
 * onLevelGained leave syncing to their caller.
 */
package net.mcreator.bleachcraft.stats;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.RaceDefense;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class BleachStatService {

	/**
	 * Each constant pairs the lookup id accepted by from() with the name shown to players.
	 */
	public enum Stat {
		REIRYOKU("reiryoku", "Reiryoku"),
		CURRENT_REIRYOKU("currentreiryoku", "Current Reiryoku"),
		DEFENSE("defense", "Defense"),
		ZANJUTSU("zanjutsu", "Zanjutsu"),
		SPEED("speed", "Speed"),
		KIDO("kido", "Kido"),
		KENDO_STAT("kendostat", "Kendo Stat"),
		KIDO_STAT("kidostat", "Kido Stat"),
		SPIRITUAL_PRESSURE("spiritualpressure", "Spiritual Pressure"),
		REIKAKU("reikaku", "Reikaku");

		private final String id;
		private final String displayName;

		Stat(String id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		public String id() {
			return id;
		}

		public String displayName() {
			return displayName;
		}

		/**
		 * Trims, lowercases with the ROOT locale and strips underscores and hyphens, so
		 * "Kendo_Stat" and " kendo-stat " both become "kendostat" and resolve to KENDO_STAT. Inner
		 * spaces are kept, so "kendo stat" matches nothing. Returns null for null or unknown
		 * input.
		 */
		public static Stat from(String raw) {
			if (raw == null)
				return null;
			String key = raw.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
			for (Stat stat : values()) {
				if (stat.id.equals(key))
					return stat;
			}
			return null;
		}
	}

	public static final double BASE_REIRYOKU = StatCaps.Capped.REIRYOKU.base();

	public static final double MAX_BASE_REIRYOKU = StatCaps.Capped.REIRYOKU.hard();

	/**
	 * Headroom between the base and hard Reiryoku caps that can be added on top of BASE_REIRYOKU.
	 */
	public static final double MAX_REIRYOKU_ALLOCATION = MAX_BASE_REIRYOKU - BASE_REIRYOKU;

	public static final double MAX_DEFENSE_ALLOCATION = StatCaps.Capped.DEFENSE.hard();

	public static final double MAX_KIDO_ALLOCATION = StatCaps.Capped.KIDO.hard();

	public static final double MAX_ZANJUTSU_ALLOCATION = StatCaps.Capped.ZANJUTSU.hard();

	/**
	 * Speed ceiling before clan bonuses. Normalize and setStat raise it by the clan's flat speed,
	 * with a negative clan value counted as zero.
	 */
	public static final double MAX_SPEED_POINTS = 20.0D;

	/**
	 * At 0.25 per use, 80 Shunpo uses take Speed from 0 to the 20-point cap.
	 */
	public static final double SHUNPO_SPEED_PER_USE = 0.25D;

	/**
	 * At 20 points this gives the top multiplier, 1 + 20 × 0.005 = 1.10.
	 */
	public static final double SHUNPO_SPEED_BONUS_PER_POINT = 0.005D;

	public static final double MAX_REIKAKU = 50.0D;

	/**
	 * Players at or above this Reikaku leave newcomer protection in ReikakuProtectionService.
	 */
	public static final int REIKAKU_PLAYER_PROTECTION_THRESHOLD = 26;

	public static final int REIKAKU_ADJUCHA_GATE = 26;

	public static final int REIKAKU_VASTO_GATE = 40;

	private BleachStatService() {}

	/**
	 * Syncs and reapplies HP only when normalization changed something, so a call on an already
	 * valid player sends nothing.
	 */
	public static void normalize(ServerPlayer player) {
		if (player == null)
			return;

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (normalizeForPlayer(player, variables)) {
			variables.syncPlayerVariables(player);
			ReiHealthHandler.applyHpFromRei(player, false);
		}
	}

	/**
	 * Clamps CurrentReiryoku to the stored MaxReiryoku without gear, whereas the ServerPlayer
	 * overload uses the gear-aware limit from GearStatBonusService.
	 */
	public static boolean normalize(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return false;

		boolean changed = normalizeAllocatedStats(variables);
		changed |= clampCurrentReiryoku(variables, variables.MaxReiryoku);
		return changed;
	}

	private static boolean normalizeForPlayer(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		if (player == null || variables == null)
			return false;

		boolean changed = normalizeAllocatedStats(variables);
		changed |= clampCurrentReiryoku(variables, GearStatBonusService.getEffectiveMaxReiryoku(player, variables));
		return changed;
	}

	/**
	 * Returns true if any field moved. A NaN stored value also compares unequal to its clamped
	 * result, so it counts as a change too.
	 */
	private static boolean normalizeAllocatedStats(BleachcraftModVariables.PlayerVariables variables) {
		boolean changed = false;

		double oldMax = variables.MaxReiryoku;
		// NaN or infinite becomes 0 through safe and is then raised to BASE_REIRYOKU.
		variables.MaxReiryoku = clamp(safe(variables.MaxReiryoku), BASE_REIRYOKU, MAX_BASE_REIRYOKU);
		if (variables.MaxReiryoku != oldMax)
			changed = true;

		double value = clamp(variables.Defense, 0.0D, MAX_DEFENSE_ALLOCATION);
		if (variables.Defense != value) {
			variables.Defense = value;
			changed = true;
		}

		value = clamp(variables.Zanjutsu, 0.0D, maxZanjutsu(variables));
		if (variables.Zanjutsu != value) {
			variables.Zanjutsu = value;
			changed = true;
		}

		value = clamp(variables.Kido, 0.0D, maxKido(variables));
		if (variables.Kido != value) {
			variables.Kido = value;
			changed = true;
		}

		// Clan-aware ceiling: with a clan flat speed of 5 the limit is 25; with a negative one it
		// stays 20.
		value = clamp(variables.Speed, 0.0D, MAX_SPEED_POINTS + Math.max(0, ClanSystem.getClanFlatSpeed(variables.Clan)));
		if (variables.Speed != value) {
			variables.Speed = value;
			changed = true;
		}

		// Spiritual Pressure and Soul Points have only a lower bound of 0.
		value = Math.max(0.0D, safe(variables.SpiritualPressure));
		if (variables.SpiritualPressure != value) {
			variables.SpiritualPressure = value;
			changed = true;
		}

		value = clamp(safe(variables.Reikaku), 0.0D, MAX_REIKAKU);
		if (variables.Reikaku != value) {
			variables.Reikaku = value;
			changed = true;
		}

		value = Math.max(0.0D, safe(variables.SoulPoints));
		if (variables.SoulPoints != value) {
			variables.SoulPoints = value;
			changed = true;
		}

		// Runs last so KendoStat and KidoStat reflect the already clamped Zanjutsu and Kido.
		changed |= syncDerivedSkillStats(variables);
		return changed;
	}

	static boolean clampCurrentReiryoku(BleachcraftModVariables.PlayerVariables variables, double effectiveMaxReiryoku) {
		if (variables == null)
			return false;
		double oldCurrent = variables.CurrentReiryoku;
		// A NaN or negative effective max is treated as 0, which drops CurrentReiryoku to 0.
		variables.CurrentReiryoku = clamp(safe(oldCurrent), 0.0D, Math.max(0.0D, safe(effectiveMaxReiryoku)));
		return variables.CurrentReiryoku != oldCurrent;
	}

	/**
	 * Each derived value is StatCaps.output of the stored skill times 5. setStat's KENDO_STAT and
	 * KIDO_STAT cases convert the other way through skillStatToStored.
	 */
	public static boolean syncDerivedSkillStats(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return false;

		boolean changed = false;

		double kendoStat = StatCaps.output(StatCaps.Capped.ZANJUTSU, safe(variables.Zanjutsu)) * 5.0D;
		double kidoStat = StatCaps.output(StatCaps.Capped.KIDO, safe(variables.Kido)) * 5.0D;

		if (variables.KendoStat != kendoStat) {
			variables.KendoStat = kendoStat;
			changed = true;
		}
		if (variables.KidoStat != kidoStat) {
			variables.KidoStat = kidoStat;
			changed = true;
		}

		return changed;
	}

	/**
	 * CURRENT_REIRYOKU is written unclamped here, but normalizeForPlayer then limits it to the
	 * range 0 to effective max. Variables are always synced, and HP is reapplied only for the two
	 * Reiryoku stats.
	 */
	public static void setStat(ServerPlayer player, Stat stat, double value) {
		if (player == null || stat == null)
			return;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return;

		switch (stat) {
			case REIRYOKU -> variables.MaxReiryoku = clamp(value, BASE_REIRYOKU, MAX_BASE_REIRYOKU);
			case CURRENT_REIRYOKU -> variables.CurrentReiryoku = value;
			case DEFENSE -> variables.Defense = clamp(value, 0.0D, MAX_DEFENSE_ALLOCATION);
			case ZANJUTSU -> variables.Zanjutsu = clamp(value, 0.0D, maxZanjutsu(variables));
			case SPEED ->
				variables.Speed = clamp(value, 0.0D, MAX_SPEED_POINTS + Math.max(0, ClanSystem.getClanFlatSpeed(variables.Clan)));
			case KIDO -> variables.Kido = clamp(value, 0.0D, maxKido(variables));
			// Derived stats are not stored directly. The value is converted to stored Zanjutsu or
			// Kido, and normalizeForPlayer then recomputes KendoStat or KidoStat from it.
			case KENDO_STAT -> variables.Zanjutsu = clamp(skillStatToStored(StatCaps.Capped.ZANJUTSU, value), 0.0D, maxZanjutsu(variables));
			case KIDO_STAT -> variables.Kido = clamp(skillStatToStored(StatCaps.Capped.KIDO, value), 0.0D, maxKido(variables));
			case SPIRITUAL_PRESSURE -> variables.SpiritualPressure = Math.max(0.0D, value);
			case REIKAKU -> variables.Reikaku = clamp(value, 0.0D, MAX_REIKAKU);
		}

		normalizeForPlayer(player, variables);
		variables.syncPlayerVariables(player);
		if (stat == Stat.REIRYOKU || stat == Stat.CURRENT_REIRYOKU) {
			ReiHealthHandler.applyHpFromRei(player, false);
		}
	}

	/**
	 * Returns 0 for stats without a Capped mapping, such as SPEED or REIKAKU.
	 */
	public static double levelGain(Player player,
			BleachcraftModVariables.PlayerVariables variables, Stat stat) {
		StatCaps.Capped capped = capped(stat);
		if (variables == null || capped == null)
			return 0.0D;
		return StatCaps.gain(capped, levelCapTotal(player, variables, stat));
	}

	public static double levelCapTotal(Player player,
			BleachcraftModVariables.PlayerVariables variables, Stat stat) {
		if (variables == null || stat == null)
			return 0.0D;
		// Level-up caps count both the allocated stat and the bonus from equipped gear.
		return switch (stat) {
			// Gear bonuses are added only when a player is given.
			case REIRYOKU -> safe(variables.MaxReiryoku) + (player == null ? 0.0D : GearStatBonusService.getBonus(player, variables).rei());
			case DEFENSE -> RaceDefense.getLevelCapTotalPct(player, variables);
			case ZANJUTSU -> safe(variables.Zanjutsu) + (player == null ? 0.0D : GearStatBonusService.gearZanjutsu(player, variables));
			case KIDO -> safe(variables.Kido) + (player == null ? 0.0D : GearStatBonusService.gearKido(player, variables));
			default -> 0.0D;
		};
	}

	public static StatCaps.Capped capped(Stat stat) {
		if (stat == null)
			return null;
		return switch (stat) {
			case REIRYOKU -> StatCaps.Capped.REIRYOKU;
			case DEFENSE -> StatCaps.Capped.DEFENSE;
			case ZANJUTSU -> StatCaps.Capped.ZANJUTSU;
			case KIDO -> StatCaps.Capped.KIDO;
			default -> null;
		};
	}

	/**
	 * Same value as levelGain under another name.
	 */
	public static double roomFor(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, Stat stat) {
		return levelGain(player, variables, stat);
	}

	/**
	 * Adds up to the stat's hard cap, rounds through StatCaps.round and returns the gain actually
	 * applied. It returns 0 for a non-positive amount, for stats other than the four capped ones,
	 * and when already at the cap. No client sync happens here.
	 */
	public static double raiseStatBy(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, Stat stat,
			double amount) {
		if (variables == null || stat == null || amount <= 0.0D)
			return 0.0D;
		double delta;
		switch (stat) {
			case REIRYOKU -> {
				double before = variables.MaxReiryoku;
				variables.MaxReiryoku = StatCaps.round(Math.min(MAX_BASE_REIRYOKU, variables.MaxReiryoku + amount));
				delta = variables.MaxReiryoku - before;
				// Raising max Reiryoku also refills current by the same delta. For example, max
				// 100 to 110 with current 50 gives 60, capped at the gear-aware max (or the stored
				// max without a player).
				variables.CurrentReiryoku = Math.min(
						player == null ? variables.MaxReiryoku : GearStatBonusService.getEffectiveMaxReiryoku(player, variables),
						variables.CurrentReiryoku + Math.max(0.0, delta));
			}
			case DEFENSE -> {
				double before = variables.Defense;
				variables.Defense = StatCaps.round(Math.min(MAX_DEFENSE_ALLOCATION, variables.Defense + amount));
				delta = variables.Defense - before;
			}
			case ZANJUTSU -> {
				double before = variables.Zanjutsu;
				variables.Zanjutsu = StatCaps.round(Math.min(maxZanjutsu(variables), variables.Zanjutsu + amount));
				delta = variables.Zanjutsu - before;
			}
			case KIDO -> {
				double before = variables.Kido;
				variables.Kido = StatCaps.round(Math.min(maxKido(variables), variables.Kido + amount));
				delta = variables.Kido - before;
			}
			default -> {
				return 0.0D;
			}
		}

		// With a player, everything is renormalized against gear; without one, only the derived
		// skill stats are refreshed.
		if (delta > 0.0D && player != null) {
			normalizeForPlayer(player, variables);
			if (stat == Stat.REIRYOKU) {
				ReiHealthHandler.applyHpFromRei(player, false);
			}
		} else if (delta > 0.0D) {
			syncDerivedSkillStats(variables);
		}
		// A value already above its cap is pulled down by the min above, making delta negative;
		// the reported gain is still 0.
		return Math.max(0.0, delta);
	}

	public static void onLevelSet(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return;
		// Reikaku is floor(Level) − 1. Level 27 gives 26, the protection threshold; level 1 or
		// lower gives 0; level 51 and up gives 50.
		variables.Reikaku = clamp(Math.floor(variables.Level) - 1.0D, 0.0D, MAX_REIKAKU);
		normalizeAllocatedStats(variables);
	}

	public static void onLevelGained(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return;
		variables.Reikaku = clamp(variables.Reikaku + 1.0D, 0.0D, MAX_REIKAKU);
		normalizeAllocatedStats(variables);
	}

	public static void recordShunpoUse(ServerPlayer player) {
		if (player == null)
			return;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return;
		// Once at the cap, further uses are not counted and Speed keeps any clan bonus above it, up
		// to the clan-aware limit.
		if (variables.Speed >= MAX_SPEED_POINTS) {
			variables.Speed = clamp(variables.Speed, 0.0D, MAX_SPEED_POINTS + Math.max(0, ClanSystem.getClanFlatSpeed(variables.Clan)));
			variables.syncPlayerVariables(player);
			return;
		}
		variables.ShunpoUses += 1.0D;
		variables.Speed = Math.min(MAX_SPEED_POINTS, variables.Speed + SHUNPO_SPEED_PER_USE);
		variables.syncPlayerVariables(player);
	}

	public static double getShunpoSpeedMultiplier(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return 1.0D;
		// Clan speed above 20 does not raise the multiplier.
		double speed = clamp(safe(variables.Speed), 0.0D, MAX_SPEED_POINTS);
		return 1.0D + speed * SHUNPO_SPEED_BONUS_PER_POINT;
	}

	/**
	 * Returns the fixed allocation cap; the variables argument is not read.
	 */
	public static double maxZanjutsu(BleachcraftModVariables.PlayerVariables variables) {
		return MAX_ZANJUTSU_ALLOCATION;
	}

	public static double maxKido(BleachcraftModVariables.PlayerVariables variables) {
		return MAX_KIDO_ALLOCATION;
	}

	public static double getExternalReiryokuBonus(BleachcraftModVariables.PlayerVariables variables) {
		return 0.0D;
	}

	static double skillStatToStored(StatCaps.Capped stat, double skillStat) {
		return safe(skillStat) / 5.0D * stat.legacyToStored();
	}

	public static String format(double value) {
		// Values within 0.000001 of a whole number print without decimals, so 3.0000001 gives "3"
		// and 2.5 gives "2.50".
		if (Math.abs(value - Math.rint(value)) < 0.000001D)
			return String.valueOf((long) Math.rint(value));
		return String.format(Locale.ROOT, "%.2f", value);
	}

	public static double clamp(double value, double low, double high) {
		// NaN and both infinities return the low bound, so +∞ does not become the high one.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return low;
		return value < low ? low : Math.min(value, high);
	}

	private static double safe(double value) {
		// Unlike clamp, maps NaN and infinite values to 0 rather than to a lower bound.
		return Double.isNaN(value) || Double.isInfinite(value) ? 0.0D : value;
	}
}
