/*
 * Unlocks the player's current race progression in one admin step. apply picks a race group
 * through raceGroup and runs one race-specific unlock, which edits the shared PlayerVariables
 * instance. It then raises stats, opens dimensions, normalizes and syncs, and only then runs the
 * story gates, reconciles and skip-reward payouts. The hollow path re-reads the variables after
 * the rank change and returns that instance, so every later step writes to it. The csv helpers
 * turn skill lists into the comma-joined id strings stored in the unlock fields.
 */
package net.mcreator.bleachcraft.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.HollowRankProgression;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.kendo.KendoSkills;
import net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.portal.DimensionUnlocks;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.quincy.SchriftWeaponAssignment;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.mcreator.bleachcraft.story.arcs.SkipQuest;
import net.mcreator.bleachcraft.story.arcs.SkipRewards;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Gates;
import net.mcreator.bleachcraft.story.arcs.hear.HearArc;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Admin progression helper: unlocks the content of the player's current race. */
public final class UnlockEverything {
	/**
	 * Top rank names: written straight into v.Rank for shinigami and quincy, and passed to
	 * HollowRankProgression for hollows.
	 */
	public static final String SHINIGAMI_TOP_RANK = "Squad 0";
	public static final String QUINCY_TOP_RANK = "Quincy Konig";
	public static final String HOLLOW_TOP_RANK = "King of Hueco Mundo";
	/**
	 * Computed once at class load from the stat caps, then used as the level for every race.
	 */
	public static final int LEVEL = StatCaps.levelForAllSoftCaps();
	/**
	 * Custom-string keys that tag a newly granted zanpakuto with its owner's UUID and name.
	 */
	private static final String OWNER_UUID = "bc_owner_uuid";
	private static final String OWNER_NAME = "bc_owner_name";

	private UnlockEverything() {
	}

	/** Groups the player's race for the command; a Vizard race name is checked first. */
	public static String raceGroup(BleachcraftModVariables.PlayerVariables v) {
		if (v == null)
			return "";
		// A null race counts as empty. Lower-casing with Locale.ROOT keeps the "vizard" match
		// independent of the server's default locale.
		String race = v.Race == null ? "" : v.Race.toLowerCase(Locale.ROOT);
		// Checked before the resolver, so any race name containing "vizard" maps to vizard
		// whatever the resolver would return.
		if (race.contains("vizard"))
			return "vizard";
		return switch (RaceStateResolver.resolveEffectiveRace(v.Race, v.Rank, v.ArrancarStage)) {
			case "shinigami" -> "shinigami";
			case "quincy" -> "quincy";
			// Hollow and arrancar share one unlock path. Any other resolved race gives "", which
			// makes apply return false.
			case "hollow", "arrancar" -> "hollow";
			default -> "";
		};
	}

	/**
	 * Unlocks the current character's progression, maxes its stats and runs the
	 * progression reconciles and skip rewards. Returns false when the race has no group.
	 */
	public static boolean apply(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		String group = raceGroup(v);
		if (group.isEmpty())
			return false;

		// The vizard group has no case of its own and takes the default shinigami unlock.
		switch (group) {
			case "quincy" -> unlockQuincy(player, v);
			// The hollow unlock returns the re-read variables, so maxStats and the sync act on the
			// current instance.
			case "hollow" -> v = unlockArrancar(player);
			default -> unlockShinigami(player, v);
		}
		// Runs after the race unlock, so the soft-capped stats replace whatever the unlock left.
		maxStats(v);
		DimensionUnlocks.unlockAll(player);
		BleachStatService.syncDerivedSkillStats(v);
		BleachStatService.normalize(player);
		// Syncs only after derived stats are recomputed and normalized, so the client gets the
		// final values.
		v.syncPlayerVariables(player);

		Arc6Gates.adminUnlock(player, true);
		HearArc.onUnlockCommand(player);
		RaceProgression.reconcile(player);
		// The hollow mission skip line is paid only for the hollow group, before the general
		// skip-quest order.
		if ("hollow".equals(group))
			SkipRewards.pay(player, HollowMissions.skipLine(player, null));
		SkipRewards.pay(player, SkipQuest.order(player));
		// HP is recomputed last, from the reiryoku that maxStats just filled.
		ReiHealthHandler.applyHpFromRei(player, true);
		return true;
	}

	/** Raises the core stats to their soft caps. */
	static void maxStats(BleachcraftModVariables.PlayerVariables v) {
		v.Level = LEVEL;
		v.MaxReiryoku = StatCaps.Capped.REIRYOKU.soft();
		v.CurrentReiryoku = v.MaxReiryoku;
		v.Defense = StatCaps.Capped.DEFENSE.soft();
		v.Zanjutsu = StatCaps.Capped.ZANJUTSU.soft();
		v.Kido = StatCaps.Capped.KIDO.soft();
		v.Speed = 20;
		// Soul points are reset to zero, and a negative spiritual pressure is clamped (e.g. -5
		// becomes 0).
		v.SoulPoints = 0;
		v.SpiritualPressure = Math.max(0, v.SpiritualPressure);
		v.Reikaku = 50;
		v.EmpoweredWaza = true;
		v.KidoMastery = true;
	}

	private static void unlockShinigami(ServerPlayer player, BleachcraftModVariables.PlayerVariables v) {
		v.Level = LEVEL;
		v.Schrift = false;
		// A string of two quote marks; the quote-stripping checks in unlockQuincy and isBlank read
		// it as empty.
		v.CurrentSchrift = "\"\"";
		v.Resurreccion = false;
		v.CurrentResurreccion = "\"\"";
		v.Shikai = true;
		v.ModeUnlocked = true;
		v.KendoUnlocked = csv(KendoSkills.getSkillsForRace("shinigami"), s -> s.id);
		v.KidoUnlocked = csv(ShinigamiKidoSkills.LIST, s -> s.id);
		// Reconciles before the rank is forced to the top rank.
		ShinigamiProgressionService.reconcile(player);
		v.Rank = SHINIGAMI_TOP_RANK;
		VizardSystem.setTier(player, 2, -1);
		v.CeroUnlocked = eligibleCero(v);
		keepOrGrantZanpakuto(player, v);

		ShinigamiProgressionService.grantAdvancement(player, "shikai_unlocked");
		ShinigamiProgressionService.grantAdvancement(player, "bankai_unlocked");
	}

	private static void unlockQuincy(ServerPlayer player, BleachcraftModVariables.PlayerVariables v) {
		v.Level = LEVEL;
		v.Rank = QUINCY_TOP_RANK;
		v.Shikai = false;
		v.Resurreccion = false;
		v.CurrentResurreccion = "\"\"";
		// Strips quotes, so the value "\"\"" becomes "" and a letter is then chosen
		// deterministically from the player's UUID.
		String held = v.CurrentSchrift == null ? "" : v.CurrentSchrift.replace("\"", "").trim();
		SchriftAssignment.applyAssignment(v, held.isEmpty() ? SchriftAssignment.selectDeterministicLetter(player.getUUID()) : held);
		v.ModeUnlocked = true;
		v.QuincyKendoUnlocked = csv(QuincyKendoSkills.LIST, s -> s.id);
		v.QuincyKidoUnlocked = csv(QuincyKidoSkills.LIST, s -> s.id);
		// Syncs before the weapon assignment, so the weapon step sees the schrift just applied.
		v.syncPlayerVariables(player);
		SchriftWeaponAssignment.assignWeaponForCurrentSchrift(player);
		ShinigamiProgressionService.grantAdvancement(player, "schrift_unlocked");
	}

	private static BleachcraftModVariables.PlayerVariables unlockArrancar(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		v.Level = LEVEL;
		HollowRankProgression.applyUnlockedRank(player, HOLLOW_TOP_RANK);
		v = BleachcraftModVariables.get(player);
		v.Resurreccion = true;
		v.ModeUnlocked = true;
		// The stage is only ever raised: 1 becomes 3, and 5 stays 5.
		v.ArrancarStage = Math.max(v.ArrancarStage, 3);
		// A missing or unrecognised release falls back to "pantera".
		if (!RandomZanpakutoGrant.isValidArrancarRelease(v.CurrentResurreccion))
			v.CurrentResurreccion = "pantera";
		v.ArrancarKendoUnlocked = csv(ArrancarKendoSkills.LIST, s -> s.id);
		v.ArrancarKidoUnlocked = csv(ArrancarKidoSkills.LIST, s -> s.id);
		v.CeroUnlocked = eligibleCero(v);
		// Default moves fill only blank slots, including quote-only values, so moves the player
		// chose are kept.
		if (isBlank(v.Move1))
			v.Move1 = "cero";
		if (isBlank(v.Move2))
			v.Move2 = "wild_cut";
		RandomZanpakutoGrant.ensureArrancarWeapon(player);
		ShinigamiProgressionService.grantAdvancement(player, "resurreccion_unlocked");
		return v; // the instance re-read after the rank change, for apply() to keep using
	}

	/**
	 * Keeps the existing zanpakuto when an element is assigned and the weapon slot is
	 * filled; otherwise grants a sealed one, picking a random system element if none is assigned.
	 */
	private static void keepOrGrantZanpakuto(ServerPlayer player, BleachcraftModVariables.PlayerVariables v) {
		String assigned = ShinigamiProgressionService.normalizeAssignedElement(v.CurrentShikai);
		// Keeps the sword only when an element is assigned and the weapon slot is filled; it then
		// just resyncs the element tag.
		if (!assigned.isEmpty() && !BleachInventoryService.getWeaponSlot(player).isEmpty()) {
			BleachInventoryService.syncCustomZanpakutoElementTag(player);
			return;
		}
		if (assigned.isEmpty())
			assigned = switch (ThreadLocalRandom.current().nextInt(3)) {
				case 0 -> "senbonzakura";
				case 1 -> "zangetsu";
				default -> "hyorinmaru";
			};
		v.CurrentShikai = assigned;
		ItemStack sword = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		// The new sword is set up as sealed, with its element and owner tags, before it goes to
		// the weapon slot.
		CustomZanpakutoData.initializeNew(sword, assigned);
		CustomZanpakutoData.setElementId(sword, assigned);
		CustomZanpakutoData.setTier(sword, "sealed");
		CustomZanpakutoData.putCustomString(sword, OWNER_UUID, player.getUUID().toString());
		CustomZanpakutoData.putCustomString(sword, OWNER_NAME, player.getName().getString());
		RandomZanpakutoGrant.grantWeaponToSlot(player, sword);
	}

	static String eligibleCero(BleachcraftModVariables.PlayerVariables v) {
		// Only the cero skills that CeroSkills reports as eligible for this player's race end up
		// in the list.
		return csv(CeroSkills.ALL, s -> s.id, s -> CeroSkills.isRaceEligible(v, s.id));
	}

	static <T> String csv(List<T> skills, Function<T, String> id) {
		return csv(skills, id, skill -> true);
	}

	/**
	 * Keeps list order and duplicates. An empty or fully filtered list joins to "", and three ids
	 * a, b, c give "a,b,c".
	 */
	static <T> String csv(List<T> skills, Function<T, String> id, Predicate<T> include) {
		List<String> ids = new ArrayList<>();
		for (T skill : skills)
			if (include.test(skill))
				ids.add(id.apply(skill));
		return String.join(",", ids);
	}

	private static boolean isBlank(String value) {
		// Treats null, empty, whitespace and quote-only strings such as "\"\"" as blank.
		return value == null || value.replace("\"", "").trim().isEmpty();
	}

}
