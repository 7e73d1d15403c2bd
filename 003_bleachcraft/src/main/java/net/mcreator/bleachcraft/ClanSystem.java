/*
 * Gives each player a race-specific clan, picked by a weighted rarity roll or set by name, and
 * keeps the clan's flat stat bonuses in step with that choice. A static initializer fills the
 * rarity map and the bonus map from the name arrays before any method runs. Rerolling and setting
 * both take the old clan's bonus off, add the new clan's, store the name, then call
 * BleachStatService.normalize and sync the player variables. ensureConfirmationOrReady is a
 * separate check that rerolls nothing; it only keeps a deadline tick in the player's persistent
 * NBT.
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ClanSystem {

	/**
	 * Rarity weights out of 100; the three listed sum to 20, so COMMON takes the remaining 80.
	 */
	private static final int WT_MYTHICAL  = 1;
	private static final int WT_LEGEND    = 3;
	private static final int WT_RARE      = 16;

	// Rerolling while already holding LEGENDARY/MYTHICAL asks for confirmation first.
	static final long CONFIRM_WINDOW_TICKS = 20L * 6L;
	/**
	 * Holds the absolute game tick up to which a second right-click counts as confirmation;
	 * CONFIRM_WINDOW_TICKS is 120 ticks, 6 seconds at 20 ticks per second.
	 */
	static final String NBT_CONFIRM_UNTIL = "bc_clan_rr_confirm_until";

	/**
	 * Flat bonuses that applyClanBonus adds with sign +1 and removes with -1; defensePct is never
	 * added to the player there and is only read through getClanDefenseBonusPct.
	 */
	private record Stats(double defensePct, int reiryokuBonus, int swordBonus, int kidoBonus, int speedBonus) {}
	public enum Rarity { MYTHICAL, LEGENDARY, RARE, COMMON }

	/**
	 * Only mythical, legendary and rare names get an entry, so a common or unknown clan gets null
	 * here and every bonus getter returns zero.
	 */
	private static final Map<String, Stats> CLAN_MODS   = new HashMap<>();
	/**
	 * Keys are the canonical spellings used by all case-insensitive lookups; a name listed under
	 * two races would keep whichever registration ran last.
	 */
	private static final Map<String, Rarity> CLAN_RARITY= new HashMap<>();

	private static final String[] SHI_MYTHICAL = {"Kubo"};
	private static final String[] SHI_LEGENDARY= {"Yamamoto","Hyosube","Urahara","Ise","Shihouin"};
	private static final String[] SHI_RARE     = {"Kyoraku","Hirako","Kurotsuchi","Kuchiki","Azashiro","Fon"};
	private static final String[] SHI_COMMON   = {"Abarai","Hisagi","Ukitake","Hitsugaya","Iba","Kira","Shiba","Matsumoto","Kuna","Hinamori"};

	private static final String[] QUI_MYTHICAL = {"Bach"};
	private static final String[] QUI_LEGENDARY= {"Kurosaki","Ishida","Haschwalth","Valkyrie","Barro"};
	private static final String[] QUI_RARE     = {"Nodt","Catnipp","Le Vaar","Deslock","Masculine","Basterbine"};
	private static final String[] QUI_COMMON   = {"Guizbatt","Kleich","Katagiri","Opie","Weizol","Waccabrada","McAllon","Najahkoop","Lamperd","Domino"};

	private static final String[] HOL_MYTHICAL = {"Ikomikidomoe"};
	private static final String[] HOL_LEGENDARY= {"Starrk","Jaegerjaquez","Louisenbarn","Cifer","Odelschwanck"};
	private static final String[] HOL_RARE     = {"Paramia","Harribel","Rureaux","Granz","Gilga","Gingerbuck"};
	private static final String[] HOL_COMMON   = {"Ebern","Friegen","Liones","Aivirrne","Apacci","Rinker","Mila Rose","Calius","Antenor","Chelute"};

	static {
		registerShinigami();
		registerQuincy();
		registerHollow();
	}

	private ClanSystem() {}

	/**
	 * A player without variables counts as not legendary, and an unregistered clan name counts as
	 * COMMON.
	 */
	public static boolean isCurrentClanLegendOrMyth(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null) return false;
		Rarity rarity = CLAN_RARITY.getOrDefault(vars.Clan, Rarity.COMMON);
		return rarity == Rarity.LEGENDARY || rarity == Rarity.MYTHICAL;
	}

	// Handles confirm logic:
	// - common/rare clans reroll immediately
	// - legendary/mythical clans require second right-click in confirm window.
	public static boolean ensureConfirmationOrReady(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null) return false;

		Rarity rarity = CLAN_RARITY.getOrDefault(vars.Clan, Rarity.COMMON);
		long gameTime = player.level().getGameTime();
		// A missing key reads as 0, which is always earlier than the current tick, so no
		// confirmation is pending.
		long until = player.getPersistentData().getLongOr(NBT_CONFIRM_UNTIL, 0L);
		boolean legendOrMyth = rarity == Rarity.LEGENDARY || rarity == Rarity.MYTHICAL;
		// Common and rare clans return here before any write, so the stored deadline is neither
		// set nor cleared for them.
		if (!legendOrMyth) return true;

		// Example: a first click at tick 1000 sees 0 < 1000, stores 1120 and refuses; a click at
		// tick 1100 sees 1120 >= 1100 and passes; a click at tick 1121 finds the window expired
		// and arms a new one.
		if (until < gameTime) {
			player.getPersistentData().putLong(NBT_CONFIRM_UNTIL, gameTime + CONFIRM_WINDOW_TICKS);
			player.sendOverlayMessage(Component.literal("You currently have a " + rarity + " clan (" + vars.Clan + "). Right-click again within 6s to confirm reroll."));
			return false;
		}

		// Clearing the key makes the next reroll of a legendary clan ask for confirmation again.
		player.getPersistentData().remove(NBT_CONFIRM_UNTIL);
		return true;
	}

	public static void rerollClan(ServerPlayer player) {
		rerollClan(player, true);
	}

	public static void rerollClanSilent(ServerPlayer player) {
		rerollClan(player, false);
	}

	private static void rerollClan(ServerPlayer player, boolean feedback) {
		// The pattern binds sp for the calls that need a ServerPlayer; client-side levels are
		// skipped so stats are only changed on the server.
		if (!(player instanceof ServerPlayer sp) || player.level().isClientSide()) return;
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null) return;

		String oldClan = vars.Clan == null ? "" : vars.Clan;
		// The old bonus comes off before the new one goes on; a null or empty clan has nothing to
		// remove.
		if (!oldClan.isEmpty()) applyClanBonus(vars, oldClan, -1);

		// The roll may land on the clan the player already has, in which case its bonus is removed
		// and re-added.
		String newClan = pickClanForRace(normalize(vars.Race));
		applyClanBonus(vars, newClan, 1);
		vars.Clan = newClan;
		// Normalization runs after both bonus changes and before syncing, so the synced values are
		// the final ones.
		reconcileAfterClanChange(sp);
		vars.syncPlayerVariables(player);

		if (feedback) {
			Rarity rarity = CLAN_RARITY.getOrDefault(newClan, Rarity.COMMON);
			sp.sendOverlayMessage(Component.literal("Your clan is now: " + newClan + " (" + rarity + ")"));
		}
	}

	public static Set<String> getAllClanNames() {
		// A read-only view of the map's keys, so it reflects the map rather than a snapshot.
		return Collections.unmodifiableSet(CLAN_RARITY.keySet());
	}

	public static List<String> getClanNamesForRace(String race) {
		return getClanPoolForRace(race);
	}

	/**
	 * Trims the input and compares case-insensitively against every registered name; for example "
	 * kuchiki " returns "Kuchiki", and null, blank or unknown input returns null.
	 */
	public static String getCanonicalClanName(String anyCase) {
		if (anyCase == null) return null;
		String key = anyCase.trim();
		if (key.isEmpty()) return null;
		for (String name : CLAN_RARITY.keySet()) {
			if (name.equalsIgnoreCase(key)) return name;
		}
		return null;
	}

	public static String getCanonicalClanNameOrInput(String anyCase) {
		String canonical = getCanonicalClanName(anyCase);
		// Unknown names come back unchanged, so map lookups with them simply miss.
		return canonical != null ? canonical : anyCase;
	}

	public static boolean setClanByName(ServerPlayer player, String anyCaseClan) {
		return setClanByName(player, anyCaseClan, true);
	}

	public static boolean setClanByNameSilent(ServerPlayer player, String anyCaseClan) {
		return setClanByName(player, anyCaseClan, false);
	}

	private static boolean setClanByName(ServerPlayer player, String anyCaseClan, boolean feedback) {
		if (!(player instanceof ServerPlayer sp) || player.level().isClientSide()) return false;
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		if (vars == null) return false;

		String newClan = getCanonicalClanName(anyCaseClan);
		// Unregistered names are refused with no change to the player.
		if (newClan == null) return false;

		String oldClan = vars.Clan == null ? "" : vars.Clan;
		// Setting the clan the player already has skips the bonus swap so the bonus is not counted
		// twice, but still normalizes, syncs and returns true.
		if (!oldClan.equals(newClan)) {
			if (!oldClan.isEmpty()) applyClanBonus(vars, oldClan, -1);
			applyClanBonus(vars, newClan, 1);
			vars.Clan = newClan;
		}

		reconcileAfterClanChange(sp);
		vars.syncPlayerVariables(player);

		if (feedback) {
			Rarity rarity = CLAN_RARITY.getOrDefault(newClan, Rarity.COMMON);
			sp.sendOverlayMessage(Component.literal("Clan set to: " + newClan + " (" + rarity + ")"));
		}

		return true;
	}

	/**
	 * Accepts any casing through bonusFor; common or unknown clans give 0.0.
	 */
	public static double getClanDefenseBonusPct(String clanName) {
		Stats stats = bonusFor(clanName);
		return stats == null ? 0.0 : stats.defensePct;
	}

	public static int getClanFlatRei(String clanNameAnyCase) {
		Stats stats = bonusFor(clanNameAnyCase);
		return stats == null ? 0 : stats.reiryokuBonus;
	}

	public static int getClanFlatZan(String clanNameAnyCase) {
		Stats stats = bonusFor(clanNameAnyCase);
		return stats == null ? 0 : stats.swordBonus;
	}

	public static int getClanFlatKido(String clanNameAnyCase) {
		Stats stats = bonusFor(clanNameAnyCase);
		return stats == null ? 0 : stats.kidoBonus;
	}

	public static int getClanFlatSpeed(String clanNameAnyCase) {
		Stats stats = bonusFor(clanNameAnyCase);
		return stats == null ? 0 : stats.speedBonus;
	}

	public static String getClanRarityName(String clanName) {
		// Unknown names report COMMON.
		return CLAN_RARITY.getOrDefault(getCanonicalClanNameOrInput(clanName), Rarity.COMMON).name();
	}

	/**
	 * Only "quincy" exactly, "hollow" exactly, or any race containing "arrancar" select a
	 * non-shinigami pool; null, empty and every other race get shinigami. The list runs from
	 * mythical down to common.
	 */
	public static List<String> getClanPoolForRace(String raceRaw) {
		String race = normalize(raceRaw);
		List<String> result = new ArrayList<>();
		if ("quincy".equals(race)) {
			addAll(result, QUI_MYTHICAL, QUI_LEGENDARY, QUI_RARE, QUI_COMMON);
		} else if ("hollow".equals(race) || race.contains("arrancar")) {
			addAll(result, HOL_MYTHICAL, HOL_LEGENDARY, HOL_RARE, HOL_COMMON);
		} else {
			addAll(result, SHI_MYTHICAL, SHI_LEGENDARY, SHI_RARE, SHI_COMMON);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Builds both race lists on every call; a name in neither, registered or not, reports
	 * "shinigami".
	 */
	public static String getClanPoolIdForClan(String anyCaseClan) {
		String clan = getCanonicalClanNameOrInput(anyCaseClan);
		if (getClanPoolForRace("quincy").contains(clan)) return "quincy";
		if (getClanPoolForRace("hollow").contains(clan)) return "hollow";
		return "shinigami";
	}

	/**
	 * Chooses the race's arrays with the same race tests as getClanPoolForRace, then one name
	 * uniformly from the rolled rarity's array.
	 */
	private static String pickClanForRace(String race) {
		String[] mythical;
		String[] legendary;
		String[] rare;
		String[] common;

		if ("quincy".equals(race)) {
			mythical  = QUI_MYTHICAL;
			legendary = QUI_LEGENDARY;
			rare      = QUI_RARE;
			common    = QUI_COMMON;
		} else if ("hollow".equals(race) || race.contains("arrancar")) {
			mythical  = HOL_MYTHICAL;
			legendary = HOL_LEGENDARY;
			rare      = HOL_RARE;
			common    = HOL_COMMON;
		} else {
			mythical  = SHI_MYTHICAL;
			legendary = SHI_LEGENDARY;
			rare      = SHI_RARE;
			common    = SHI_COMMON;
		}

		String[] pool = switch (rollRarity()) {
			case MYTHICAL  -> mythical;
			case LEGENDARY -> legendary;
			case RARE      -> rare;
			case COMMON    -> common;
		};

		// "Common" is not a registered name, so a player given it would get no bonus and a COMMON
		// rarity.
		if (pool.length == 0) return "Common";
		return pool[ThreadLocalRandom.current().nextInt(pool.length)];
	}

	// Weighted roll out of 100 total (mythical 1 / legend 3 / rare 16 / common 80).
	private static Rarity rollRarity() {
		// r runs from 1 to 100: 1 gives MYTHICAL, 2 to 4 LEGENDARY, 5 to 20 RARE, and 21 to 100
		// COMMON.
		int r = ThreadLocalRandom.current().nextInt(100) + 1;
		if ((r -= WT_MYTHICAL) <= 0) return Rarity.MYTHICAL;
		if ((r -= WT_LEGEND)   <= 0) return Rarity.LEGENDARY;
		if ((r -= WT_RARE)     <= 0) return Rarity.RARE;
		return Rarity.COMMON;
	}

	/**
	 * sign is +1 to grant a clan's bonus and -1 to take it back; clans with no bonus entry change
	 * nothing, not even the defense clamp below.
	 */
	private static void applyClanBonus(BleachcraftModVariables.PlayerVariables vars, String clanName, int sign) {
		Stats stats = bonusFor(clanName);
		if (stats == null) return;

		if (stats.reiryokuBonus != 0) {
			double delta = sign * stats.reiryokuBonus;
			// Both values are floored at zero and current is capped at the new maximum, so removal
			// is not an exact inverse: with max 20 and current 18, removing a 25 bonus gives 0 and
			// 0, and adding it back gives 25 and 25.
			vars.MaxReiryoku = Math.max(0.0, vars.MaxReiryoku + delta);
			vars.CurrentReiryoku = Math.max(0.0, Math.min(vars.MaxReiryoku, vars.CurrentReiryoku + delta));
		}
		// Zanjutsu and Kido are changed without any clamp, unlike speed.
		if (stats.swordBonus != 0) vars.Zanjutsu += sign * stats.swordBonus;
		if (stats.kidoBonus != 0) vars.Kido += sign * stats.kidoBonus;
		if (stats.speedBonus != 0) vars.Speed = BleachStatService.clamp(vars.Speed + sign * stats.speedBonus, 0.0, 100.0);
		// Defense is clamped into its allowed range whenever a bonus entry exists, even though no
		// clan here changes Defense.
		vars.Defense = BleachStatService.clamp(vars.Defense, 0.0, BleachStatService.MAX_DEFENSE_ALLOCATION);
	}

	private static void reconcileAfterClanChange(ServerPlayer player) {
		BleachStatService.normalize(player);
	}

	private static Stats bonusFor(String clanName) {
		// Canonicalizing first lets callers pass any casing.
		return CLAN_MODS.get(getCanonicalClanNameOrInput(clanName));
	}

	private static void mapRarity(String[] names, Rarity r) {
		for (String name : names) CLAN_RARITY.put(name, r);
	}

	// Common clans get a rarity but no stat bonus entry.
	private static void registerShinigami() {
		mapRarity(SHI_MYTHICAL, Rarity.MYTHICAL);
		CLAN_MODS.put("Kubo", new Stats(5.0, 15, 15, 0, 0));

		mapRarity(SHI_LEGENDARY, Rarity.LEGENDARY);
		CLAN_MODS.put("Yamamoto", new Stats(2.0, 0, 15, 0, 0));
		CLAN_MODS.put("Hyosube",  new Stats(2.0, 15, 0, 0, 0));
		CLAN_MODS.put("Urahara",  new Stats(0.0, 25, 0, 0, 0));
		CLAN_MODS.put("Ise",      new Stats(0.0, 5, 0, 25, 0));
		CLAN_MODS.put("Shihouin", new Stats(2.0, 0, 0, 0, 15));

		mapRarity(SHI_RARE, Rarity.RARE);
		CLAN_MODS.put("Kyoraku",    new Stats(0.0, 5, 0, 0, 0));
		CLAN_MODS.put("Hirako",     new Stats(0.0, 0, 5, 0, 0));
		CLAN_MODS.put("Kurotsuchi", new Stats(0.0, 5, 0, 0, 0));
		CLAN_MODS.put("Kuchiki",    new Stats(0.0, 0, 5, 0, 0));
		CLAN_MODS.put("Azashiro",   new Stats(0.0, 5, 0, 0, 0));
		CLAN_MODS.put("Fon",        new Stats(0.0, 0, 0, 0, 5));

		mapRarity(SHI_COMMON, Rarity.COMMON);
	}

	private static void registerQuincy() {
		mapRarity(QUI_MYTHICAL, Rarity.MYTHICAL);
		CLAN_MODS.put("Bach", new Stats(5.0, 15, 15, 0, 0));

		mapRarity(QUI_LEGENDARY, Rarity.LEGENDARY);
		CLAN_MODS.put("Kurosaki",   new Stats(2.0, 15, 0, 0, 0));
		CLAN_MODS.put("Ishida",     new Stats(2.0, 15, 0, 0, 0));
		CLAN_MODS.put("Haschwalth", new Stats(2.0, 0, 15, 0, 0));
		CLAN_MODS.put("Valkyrie",   new Stats(2.0, 0, 5, 0, 10));
		CLAN_MODS.put("Barro",      new Stats(0.0, 10, 0, 15, 0));

		mapRarity(QUI_RARE, Rarity.RARE);
		CLAN_MODS.put("Nodt",       new Stats(0.0, 5, 0, 0, 0));
		CLAN_MODS.put("Catnipp",    new Stats(0.0, 0, 5, 0, 0));
		CLAN_MODS.put("Le Vaar",    new Stats(0.0, 5, 0, 0, 0));
		CLAN_MODS.put("Deslock",    new Stats(0.0, 0, 5, 0, 0));
		CLAN_MODS.put("Masculine",  new Stats(0.0, 0, 0, 0, 5));
		CLAN_MODS.put("Basterbine", new Stats(0.0, 5, 0, 0, 0));

		mapRarity(QUI_COMMON, Rarity.COMMON);
	}

	private static void registerHollow() {
		mapRarity(HOL_MYTHICAL, Rarity.MYTHICAL);
		CLAN_MODS.put("Ikomikidomoe", new Stats(5.0, 15, 15, 0, 0));

		mapRarity(HOL_LEGENDARY, Rarity.LEGENDARY);
		CLAN_MODS.put("Starrk",       new Stats(2.0, 0, 15, 0, 0));
		CLAN_MODS.put("Jaegerjaquez",    new Stats(2.0, 0, 0, 0, 15));
		CLAN_MODS.put("Louisenbarn",  new Stats(2.0, 15, 0, 0, 0));
		CLAN_MODS.put("Cifer",        new Stats(2.0, 0, 0, 15, 0));
		CLAN_MODS.put("Odelschwanck", new Stats(3.0, 5, 0, 0, 0));

		mapRarity(HOL_RARE, Rarity.RARE);
		CLAN_MODS.put("Paramia",     new Stats(0.0, 0, 5, 0, 0));
		CLAN_MODS.put("Harribel",    new Stats(0.0, 5, 0, 0, 0));
		CLAN_MODS.put("Rureaux",     new Stats(0.0, 0, 5, 0, 0));
		CLAN_MODS.put("Granz",       new Stats(0.0, 5, 0, 0, 0));
		CLAN_MODS.put("Gilga",       new Stats(0.0, 0, 0, 0, 5));
		CLAN_MODS.put("Gingerbuck",  new Stats(0.0, 5, 0, 0, 0));

		mapRarity(HOL_COMMON, Rarity.COMMON);
	}

	private static void addAll(List<String> out, String[]... arrays) {
		// Keeps the order of the arrays and of the names within each array.
		for (String[] a : arrays) Collections.addAll(out, a);
	}

	private static String normalize(String s) {
		// Locale.ROOT keeps the lowercasing independent of the server's locale; null becomes the
		// empty string, which falls to the shinigami pool.
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	private static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
		// A null player yields null variables, which every caller treats as nothing to do.
		return player == null ? null : BleachcraftModVariables.get(player);
	}
}
