/*
 * Assigns each player a clan from a race-specific pool by a weighted rarity roll, or by name, and
 * keeps that clan's flat stat bonuses applied to the player's variables. The two static maps,
 * filled once in the static block, drive everything: CLAN_RARITY resolves names and rarity, and
 * BONUSES holds the stats. Every clan change removes the old clan's bonus, adds the new one,
 * stores the name, normalizes stats and then syncs, in that order. Legendary and mythical holders
 * must confirm a reroll by using it twice inside a short window.
 */
package net.mcreator.bleachcraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ClanSystem {
	private ClanSystem() {
	}

	/**
	 * Unknown, null or empty clan names fall back to COMMON, so this returns false for them.
	 */
	public static boolean isCurrentClanLegendOrMyth(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null)
			return false;
		Rarity rarity = CLAN_RARITY.getOrDefault(vars.Clan, Rarity.COMMON);
		return rarity == Rarity.LEGENDARY || rarity == Rarity.MYTHICAL;
	}

	/**
	 * Returns true when a reroll may go ahead. The deadline lives in the player's persistent data
	 * as an absolute game time, so it needs no ticking.
	 */
	public static boolean ensureConfirmationOrReady(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null)
			return false;

		Rarity rarity = CLAN_RARITY.getOrDefault(vars.Clan, Rarity.COMMON);
		long now = player.level().getGameTime();
		long until = player.getPersistentData().getLongOr(NBT_CONFIRM_UNTIL, 0L);

		// High-rarity clans need a second use within the confirm window before rerolling
		if (rarity == Rarity.LEGENDARY || rarity == Rarity.MYTHICAL) {
			// The first use, or a use after the window has expired, arms the window and refuses.
			// For example, at game time 1000 it stores 1120, and a second use at 1100 passes
			// because 1120 is not less than 1100.
			if (until < now) {
				player.getPersistentData().putLong(NBT_CONFIRM_UNTIL, now + CONFIRM_WINDOW_TICKS);
				player.sendOverlayMessage(Component.literal("You currently have a " + rarity + " clan (" + vars.Clan
						+ "). Right-click again within 6s to confirm reroll."));
				return false;
			}
			// Clearing the deadline makes the next reroll ask for confirmation again instead of
			// reusing the old window.
			player.getPersistentData().remove(NBT_CONFIRM_UNTIL);
		}
		return true;
	}

	public static void rerollClan(ServerPlayer player) {
		rerollClan(player, true);
	}

	public static void rerollClanSilent(ServerPlayer player) {
		rerollClan(player, false);
	}

	public static Set<String> getAllClanNames() {
		return Collections.unmodifiableSet(CLAN_RARITY.keySet());
	}

	public static List<String> getClanNamesForRace(String race) {
		return getClanPoolForRace(race);
	}

	/**
	 * Does a case-insensitive linear scan over the known names and returns the stored spelling, so
	 * "kUbO" gives "Kubo". Null or blank input gives null.
	 */
	public static String getCanonicalClanName(String anyCase) {
		if (anyCase == null)
			return null;
		String input = anyCase.trim();
		if (input.isEmpty())
			return null;
		for (String key : CLAN_RARITY.keySet()) {
			if (key.equalsIgnoreCase(input))
				return key;
		}
		return null;
	}

	/**
	 * Unknown names pass through unchanged, so later map lookups simply miss and callers get their
	 * zero or COMMON defaults.
	 */
	public static String getCanonicalClanNameOrInput(String anyCase) {
		String resolved = getCanonicalClanName(anyCase);
		return resolved != null ? resolved : anyCase;
	}

	public static boolean setClanByName(ServerPlayer player, String anyCaseClan) {
		return setClanByName(player, anyCaseClan, true);
	}

	public static boolean setClanByNameSilent(ServerPlayer player, String anyCaseClan) {
		return setClanByName(player, anyCaseClan, false);
	}

	public static double getClanDefenseBonusPct(String clanName) {
		Bonus bonus = bonusFor(clanName);
		return bonus == null ? 0.0 : bonus.defensePct;
	}

	public static String getClanRarityName(String clanName) {
		return CLAN_RARITY.getOrDefault(getCanonicalClanNameOrInput(clanName), Rarity.COMMON).name();
	}

	/**
	 * Any race other than quincy, hollow or one containing "arrancar" gets the shinigami pool,
	 * including a null or blank race. The list runs from mythical down to common.
	 */
	public static List<String> getClanPoolForRace(String raceRaw) {
		String race = normalize(raceRaw);
		List<String> out = new ArrayList<>();
		if ("quincy".equals(race)) {
			addAll(out, QUI_MYTHICAL, QUI_LEGENDARY, QUI_RARE, QUI_COMMON);
		} else if ("hollow".equals(race) || race.contains("arrancar")) {
			addAll(out, HOL_MYTHICAL, HOL_LEGENDARY, HOL_RARE, HOL_COMMON);
		} else {
			addAll(out, SHI_MYTHICAL, SHI_LEGENDARY, SHI_RARE, SHI_COMMON);
		}
		return Collections.unmodifiableList(out);
	}

	/**
	 * Quincy is checked before hollow, and anything found in neither, including unknown names, is
	 * reported as shinigami.
	 */
	public static String getClanPoolIdForClan(String anyCaseClan) {
		String clan = getCanonicalClanNameOrInput(anyCaseClan);
		if (getClanPoolForRace("quincy").contains(clan))
			return "quincy";
		if (getClanPoolForRace("hollow").contains(clan))
			return "hollow";
		return "shinigami";
	}

	public static int getClanFlatRei(String anyCaseClan) {
		Bonus bonus = bonusFor(anyCaseClan);
		return bonus == null ? 0 : bonus.rei;
	}

	public static int getClanFlatZan(String anyCaseClan) {
		Bonus bonus = bonusFor(anyCaseClan);
		return bonus == null ? 0 : bonus.zanjutsu;
	}

	public static int getClanFlatKido(String anyCaseClan) {
		Bonus bonus = bonusFor(anyCaseClan);
		return bonus == null ? 0 : bonus.kido;
	}

	public static int getClanFlatSpeed(String anyCaseClan) {
		Bonus bonus = bonusFor(anyCaseClan);
		return bonus == null ? 0 : bonus.speed;
	}

	/**
	 * The reroll can land on the same clan it replaces. The old bonus is removed before the new
	 * one is added, so in that case the net change is zero rather than a doubled bonus.
	 */
	private static void rerollClan(ServerPlayer player, boolean sendChatFeedback) {
		if (player == null || player.level().isClientSide())
			return;
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null)
			return;

		String oldClan = vars.Clan == null ? "" : vars.Clan;
		if (!oldClan.isEmpty())
			applyClanBonus(vars, oldClan, -1);

		String newClan = pickClanForRace(normalize(vars.Race));
		applyClanBonus(vars, newClan, 1);
		vars.Clan = newClan;
		reconcileAfterClanChange(player);
		vars.syncPlayerVariables(player);

		if (sendChatFeedback) {
			Rarity rarity = CLAN_RARITY.getOrDefault(newClan, Rarity.COMMON);
			player.sendOverlayMessage(Component.literal("Your clan is now: " + newClan + " (" + rarity + ")"));
		}
	}

	/**
	 * Returns false and changes nothing for an unrecognized name. Setting the clan the player
	 * already has skips the bonus swap but still normalizes and syncs, and it returns true.
	 */
	private static boolean setClanByName(ServerPlayer player, String anyCaseClan, boolean sendChatFeedback) {
		if (player == null || player.level().isClientSide())
			return false;
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null)
			return false;

		String newClan = getCanonicalClanName(anyCaseClan);
		if (newClan == null)
			return false;

		String oldClan = vars.Clan == null ? "" : vars.Clan;
		if (!oldClan.equals(newClan)) {
			if (!oldClan.isEmpty())
				applyClanBonus(vars, oldClan, -1);
			applyClanBonus(vars, newClan, 1);
			vars.Clan = newClan;
		}

		reconcileAfterClanChange(player);
		vars.syncPlayerVariables(player);
		if (sendChatFeedback) {
			Rarity rarity = CLAN_RARITY.getOrDefault(newClan, Rarity.COMMON);
			player.sendOverlayMessage(Component.literal("Clan set to: " + newClan + " (" + rarity + ")"));
		}
		return true;
	}

	private static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	/**
	 * The race branches mirror getClanPoolForRace so that a roll only yields names from the pool
	 * that the race would list.
	 */
	private static String pickClanForRace(String race) {
		String[] myth;
		String[] legendary;
		String[] rare;
		String[] common;

		if ("quincy".equals(race)) {
			myth = QUI_MYTHICAL;
			legendary = QUI_LEGENDARY;
			rare = QUI_RARE;
			common = QUI_COMMON;
		} else if ("hollow".equals(race) || race.contains("arrancar")) {
			myth = HOL_MYTHICAL;
			legendary = HOL_LEGENDARY;
			rare = HOL_RARE;
			common = HOL_COMMON;
		} else {
			myth = SHI_MYTHICAL;
			legendary = SHI_LEGENDARY;
			rare = SHI_RARE;
			common = SHI_COMMON;
		}

		String[] pool = switch (rollRarity()) {
			case MYTHICAL -> myth;
			case LEGENDARY -> legendary;
			case RARE -> rare;
			case COMMON -> common;
		};
		return pool.length == 0 ? "Common" : pool[ThreadLocalRandom.current().nextInt(pool.length)];
	}

	// Weighted roll out of 100; whatever is left after the rarer tiers is common
	private static Rarity rollRarity() {
		// The roll runs from 1 to 100, which gives mythical 1%, legendary 3%, rare 16% and common
		// 80%. For example, a roll of 10 becomes 9 after the mythical step and then 6 after the
		// legendary step, and 6 is at most 16, so the result is RARE.
		int roll = ThreadLocalRandom.current().nextInt(100) + 1;
		if (roll <= WT_MYTHICAL)
			return Rarity.MYTHICAL;
		roll -= WT_MYTHICAL;
		if (roll <= WT_LEGEND)
			return Rarity.LEGENDARY;
		roll -= WT_LEGEND;
		if (roll <= WT_RARE)
			return Rarity.RARE;
		return Rarity.COMMON;
	}

	/**
	 * Sign is +1 to grant and -1 to revoke. Clans without a BONUSES entry, such as every common
	 * clan, change nothing at all.
	 */
	private static void applyClanBonus(BleachcraftModVariables.PlayerVariables vars, String clanName, int sign) {
		Bonus bonus = bonusFor(clanName);
		if (bonus == null)
			return;

		if (bonus.rei != 0) {
			double delta = sign * (double) bonus.rei;
			// Maximum reiryoku moves by the bonus and current reiryoku follows, kept within 0 and
			// the new maximum. For example, with both at 100, adding Urahara's 25 gives 125 and
			// 125, and removing it gives 100 and 100.
			vars.MaxReiryoku = Math.max(0.0, vars.MaxReiryoku + delta);
			vars.CurrentReiryoku = Math.max(0.0, Math.min(vars.MaxReiryoku, vars.CurrentReiryoku + delta));
		}
		if (bonus.zanjutsu != 0) {
			// Bonus values are in legacy units, so they are multiplied by the stat's
			// legacy-to-stored factor before they are added.
			vars.Zanjutsu += sign * bonus.zanjutsu * StatCaps.Capped.ZANJUTSU.legacyToStored();
		}
		if (bonus.kido != 0) {
			vars.Kido += sign * bonus.kido * StatCaps.Capped.KIDO.legacyToStored();
		}
		if (bonus.speed != 0) {
			vars.Speed = BleachStatService.clamp(vars.Speed + sign * bonus.speed, 0.0, 100.0);
		}
		// The defense percentage in the bonus is never added here, since it is read through
		// getClanDefenseBonusPct instead. This line only keeps the existing allocation inside its
		// allowed range.
		vars.Defense = BleachStatService.clamp(vars.Defense, 0.0, BleachStatService.MAX_DEFENSE_ALLOCATION);
	}

	private static void reconcileAfterClanChange(ServerPlayer player) {
		BleachStatService.normalize(player);
	}

	private static Bonus bonusFor(String clanName) {
		return BONUSES.get(getCanonicalClanNameOrInput(clanName));
	}

	public enum Rarity {
		MYTHICAL, LEGENDARY, RARE, COMMON
	}

	/**
	 * 120 ticks at the game's 20 ticks per second is the 6 seconds promised in the confirmation
	 * message.
	 */
	static final long CONFIRM_WINDOW_TICKS = 120L;
	static final String NBT_CONFIRM_UNTIL = "bc_clan_rr_confirm_until";

	private static final int WT_MYTHICAL = 1;
	private static final int WT_LEGEND = 3;
	private static final int WT_RARE = 16;

	private static final String[] SHI_MYTHICAL = { "Kubo" };
	private static final String[] SHI_LEGENDARY = { "Yamamoto", "Hyosube", "Urahara", "Ise", "Shihouin" };
	private static final String[] SHI_RARE = { "Kyoraku", "Hirako", "Kurotsuchi", "Kuchiki", "Azashiro", "Fon" };
	private static final String[] SHI_COMMON = { "Abarai", "Hisagi", "Ukitake", "Hitsugaya", "Iba", "Kira", "Shiba",
			"Matsumoto", "Kuna", "Hinamori" };

	private static final String[] QUI_MYTHICAL = { "Bach" };
	private static final String[] QUI_LEGENDARY = { "Kurosaki", "Ishida", "Haschwalth", "Valkyrie", "Barro" };
	private static final String[] QUI_RARE = { "Nodt", "Catnipp", "Le Vaar", "Deslock", "Masculine", "Basterbine" };
	private static final String[] QUI_COMMON = { "Guizbatt", "Kleich", "Katagiri", "Opie", "Weizol", "Waccabrada",
			"McAllon", "Najahkoop", "Lamperd", "Domino" };

	private static final String[] HOL_MYTHICAL = { "Ikomikidomoe" };
	private static final String[] HOL_LEGENDARY = { "Starrk", "Jaegerjaquez", "Louisenbarn", "Cifer", "Odelschwanck" };
	private static final String[] HOL_RARE = { "Paramia", "Harribel", "Rureaux", "Granz", "Gilga", "Gingerbuck" };
	private static final String[] HOL_COMMON = { "Ebern", "Friegen", "Liones", "Aivirrne", "Apacci", "Rinker",
			"Mila Rose", "Calius", "Antenor", "Chelute" };

	/**
	 * These maps are declared above the static block so that they, and the arrays, are initialized
	 * before the block fills them.
	 */
	private static final Map<String, Bonus> BONUSES = new HashMap<>();
	private static final Map<String, Rarity> CLAN_RARITY = new HashMap<>();

	static {
		mapRarity(SHI_MYTHICAL, Rarity.MYTHICAL);
		// Bonus arguments are in record order: defense percent, rei, zanjutsu, kido, speed. Kubo
		// therefore gives 5% defense, 15 rei and 15 zanjutsu.
		BONUSES.put("Kubo", new Bonus(5, 15, 15, 0, 0));
		mapRarity(SHI_LEGENDARY, Rarity.LEGENDARY);
		BONUSES.put("Yamamoto", new Bonus(2, 0, 15, 0, 0));
		BONUSES.put("Hyosube", new Bonus(2, 15, 0, 0, 0));
		BONUSES.put("Urahara", new Bonus(0, 25, 0, 0, 0));
		BONUSES.put("Ise", new Bonus(0, 5, 0, 25, 0));
		BONUSES.put("Shihouin", new Bonus(2, 0, 0, 0, 15));
		mapRarity(SHI_RARE, Rarity.RARE);
		BONUSES.put("Kyoraku", new Bonus(0, 5, 0, 0, 0));
		BONUSES.put("Hirako", new Bonus(0, 0, 5, 0, 0));
		BONUSES.put("Kurotsuchi", new Bonus(0, 5, 0, 0, 0));
		BONUSES.put("Kuchiki", new Bonus(0, 0, 5, 0, 0));
		BONUSES.put("Azashiro", new Bonus(0, 5, 0, 0, 0));
		BONUSES.put("Fon", new Bonus(0, 0, 0, 0, 5));
		mapRarity(SHI_COMMON, Rarity.COMMON);
		mapRarity(QUI_MYTHICAL, Rarity.MYTHICAL);
		BONUSES.put("Bach", new Bonus(5, 15, 15, 0, 0));
		mapRarity(QUI_LEGENDARY, Rarity.LEGENDARY);
		BONUSES.put("Kurosaki", new Bonus(2, 15, 0, 0, 0));
		BONUSES.put("Ishida", new Bonus(2, 15, 0, 0, 0));
		BONUSES.put("Haschwalth", new Bonus(2, 0, 15, 0, 0));
		BONUSES.put("Valkyrie", new Bonus(2, 0, 5, 0, 10));
		BONUSES.put("Barro", new Bonus(0, 10, 0, 15, 0));
		mapRarity(QUI_RARE, Rarity.RARE);
		BONUSES.put("Nodt", new Bonus(0, 5, 0, 0, 0));
		BONUSES.put("Catnipp", new Bonus(0, 0, 5, 0, 0));
		BONUSES.put("Le Vaar", new Bonus(0, 5, 0, 0, 0));
		BONUSES.put("Deslock", new Bonus(0, 0, 5, 0, 0));
		BONUSES.put("Masculine", new Bonus(0, 0, 0, 0, 5));
		BONUSES.put("Basterbine", new Bonus(0, 5, 0, 0, 0));
		mapRarity(QUI_COMMON, Rarity.COMMON);
		mapRarity(HOL_MYTHICAL, Rarity.MYTHICAL);
		BONUSES.put("Ikomikidomoe", new Bonus(5, 15, 15, 0, 0));
		mapRarity(HOL_LEGENDARY, Rarity.LEGENDARY);
		BONUSES.put("Starrk", new Bonus(2, 0, 15, 0, 0));
		BONUSES.put("Jaegerjaquez", new Bonus(2, 0, 0, 0, 15));
		BONUSES.put("Louisenbarn", new Bonus(2, 15, 0, 0, 0));
		BONUSES.put("Cifer", new Bonus(2, 0, 0, 15, 0));
		BONUSES.put("Odelschwanck", new Bonus(3, 5, 0, 0, 0));
		mapRarity(HOL_RARE, Rarity.RARE);
		BONUSES.put("Paramia", new Bonus(0, 0, 5, 0, 0));
		BONUSES.put("Harribel", new Bonus(0, 5, 0, 0, 0));
		BONUSES.put("Rureaux", new Bonus(0, 0, 5, 0, 0));
		BONUSES.put("Granz", new Bonus(0, 5, 0, 0, 0));
		BONUSES.put("Gilga", new Bonus(0, 0, 0, 0, 5));
		BONUSES.put("Gingerbuck", new Bonus(0, 5, 0, 0, 0));
		mapRarity(HOL_COMMON, Rarity.COMMON);
	}

	private static void mapRarity(String[] names, Rarity rarity) {
		for (String name : names) {
			CLAN_RARITY.put(name, rarity);
		}
	}

	private static void addAll(List<String> out, String[]... groups) {
		for (String[] group : groups) {
			Collections.addAll(out, group);
		}
	}

	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Flat per-clan bonuses; each zero field is skipped when the bonus is applied.
	 */
	private record Bonus(double defensePct, int rei, int zanjutsu, int kido, int speed) {
	}
}
