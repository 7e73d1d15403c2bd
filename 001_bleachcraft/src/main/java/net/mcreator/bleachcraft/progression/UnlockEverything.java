/*
 * Pushes a player to the end of progression for their race group: shinigami and vizard share one
 * path, and quincy and hollow have their own. apply dispatches to the race-specific unlock, then
 * overwrites stats with maxStats. It then unlocks every dimension, normalizes and syncs variables,
 * and runs the Arc6, story, reconcile and HP steps. The hollow path returns a freshly fetched
 * variables object that apply must keep using. csv builds the comma-joined skill lists stored in
 * the unlock fields.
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
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Gates;
import net.mcreator.bleachcraft.story.arcs.hear.HearArc;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Complete progression grant for the player's current race group. */
public final class UnlockEverything {
	public static final String SHINIGAMI_TOP_RANK = "Squad 0";
	public static final String QUINCY_TOP_RANK = "Quincy Konig";
	public static final String HOLLOW_TOP_RANK = "King of Hueco Mundo";
	/**
	 * This is computed once when the class loads, from the level at which all soft caps are
	 * reached.
	 */
	public static final int LEVEL = StatCaps.levelForAllSoftCaps();
	private static final String OWNER_UUID = "bc_owner_uuid";
	private static final String OWNER_NAME = "bc_owner_name";

	private UnlockEverything() {}

	public static String raceGroup(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return "";
		String raw = variables.Race == null ? "" : variables.Race.toLowerCase(Locale.ROOT);
		// Any race string that contains "vizard" is grouped as vizard before the resolver is
		// asked, whatever rank or stage is stored.
		if (raw.contains("vizard"))
			return "vizard";
		return switch (RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage)) {
			case "shinigami" -> "shinigami";
			case "quincy" -> "quincy";
			case "hollow", "arrancar" -> "hollow";
			default -> "";
		};
	}

	public static boolean apply(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		String race = raceGroup(variables);
		if (race.isEmpty())
			return false;
		// Shinigami and vizard both take the shinigami path.
		switch (race) {
			case "quincy" -> unlockQuincy(player, variables);
			// The returned object replaces the local one, because the hollow rank step may leave
			// the earlier reference stale.
			case "hollow" -> variables = unlockArrancar(player);
			default -> unlockShinigami(player, variables);
		}
		// maxStats runs after the race unlock, so its level and stat values override anything set
		// there.
		maxStats(variables);
		DimensionUnlocks.unlockAll(player);
		BleachStatService.syncDerivedSkillStats(variables);
		BleachStatService.normalize(player);
		variables.syncPlayerVariables(player);
		Arc6Gates.adminUnlock(player, true);
		HearArc.onUnlockCommand(player);
		// Reconcile runs with the player already at LEVEL, so the unlocks gated by level 60, such
		// as the captain cloak and lesser vizard, are granted here.
		RaceProgression.reconcile(player);
		// HP is applied last so it reflects the final reiryoku values.
		ReiHealthHandler.applyHpFromRei(player, true);
		return true;
	}

	static void maxStats(BleachcraftModVariables.PlayerVariables variables) {
		variables.Level = LEVEL;
		variables.MaxReiryoku = StatCaps.Capped.REIRYOKU.soft();
		variables.CurrentReiryoku = variables.MaxReiryoku;
		variables.Defense = StatCaps.Capped.DEFENSE.soft();
		variables.Zanjutsu = StatCaps.Capped.ZANJUTSU.soft();
		variables.Kido = StatCaps.Capped.KIDO.soft();
		// Speed and Reikaku are set to fixed values and are not taken from StatCaps.
		// SpiritualPressure keeps its current value and is only clamped to zero or more.
		variables.Speed = 20;
		variables.SoulPoints = 0;
		variables.SpiritualPressure = Math.max(0, variables.SpiritualPressure);
		variables.Reikaku = 50;
		variables.EmpoweredWaza = true;
		variables.KidoMastery = true;
	}

	private static void unlockShinigami(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		variables.Level = LEVEL;
		variables.Schrift = false;
		// This is a two-character string of quotes, which isBlank and unlockQuincy both treat as
		// empty.
		variables.CurrentSchrift = "\"\"";
		variables.Resurreccion = false;
		variables.CurrentResurreccion = "\"\"";
		variables.Shikai = true;
		variables.ModeUnlocked = true;
		variables.KendoUnlocked = csv(KendoSkills.getSkillsForRace("shinigami"), skill -> skill.id);
		variables.KidoUnlocked = csv(ShinigamiKidoSkills.LIST, skill -> skill.id);
		// Because Shikai and ModeUnlocked are already true, reconcile here only repairs a missing
		// shikai element and grants the level-gated cloak and vizard. It skips the shikai and
		// bankai unlocks.
		ShinigamiProgressionService.reconcile(player);
		// Set after reconcile so the top rank replaces whatever rank it assigned.
		variables.Rank = SHINIGAMI_TOP_RANK;
		VizardSystem.setTier(player, 2, -1);
		// Only cero skills that CeroSkills accepts for this race are listed.
		variables.CeroUnlocked = eligibleCero(variables);
		keepOrGrantZanpakuto(player, variables);
		ShinigamiProgressionService.grantAdvancement(player, "shikai_unlocked");
		ShinigamiProgressionService.grantAdvancement(player, "bankai_unlocked");
	}

	private static void unlockQuincy(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		variables.Level = LEVEL;
		variables.Rank = QUINCY_TOP_RANK;
		variables.Shikai = false;
		variables.Resurreccion = false;
		variables.CurrentResurreccion = "\"\"";
		String schrift = variables.CurrentSchrift == null ? "" : variables.CurrentSchrift.replace("\"", "").trim();
		// An existing schrift is kept after stripping quotes. With none, a letter derived from the
		// player UUID is chosen, so a repeat gives the same letter.
		SchriftAssignment.applyAssignment(variables, schrift.isEmpty()
				? SchriftAssignment.selectDeterministicLetter(player.getUUID()) : schrift);
		variables.ModeUnlocked = true;
		variables.QuincyKendoUnlocked = csv(QuincyKendoSkills.LIST, skill -> skill.id);
		variables.QuincyKidoUnlocked = csv(QuincyKidoSkills.LIST, skill -> skill.id);
		variables.syncPlayerVariables(player);
		SchriftWeaponAssignment.assignWeaponForCurrentSchrift(player);
		ShinigamiProgressionService.grantAdvancement(player, "schrift_unlocked");
	}

	private static BleachcraftModVariables.PlayerVariables unlockArrancar(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		variables.Level = LEVEL;
		HollowRankProgression.applyUnlockedRank(player, HOLLOW_TOP_RANK);
		// Shared hollow state path may synchronize a fresh variable copy.
		variables = BleachcraftModVariables.get(player);
		variables.Resurreccion = true;
		variables.ModeUnlocked = true;
		// The stage rises to at least 3, and a higher stage is kept.
		variables.ArrancarStage = Math.max(variables.ArrancarStage, 3);
		// An invalid or missing release is replaced by "pantera", and a valid one is kept.
		if (!RandomZanpakutoGrant.isValidArrancarRelease(variables.CurrentResurreccion))
			variables.CurrentResurreccion = "pantera";
		variables.ArrancarKendoUnlocked = csv(ArrancarKendoSkills.LIST, skill -> skill.id);
		variables.ArrancarKidoUnlocked = csv(ArrancarKidoSkills.LIST, skill -> skill.id);
		variables.CeroUnlocked = eligibleCero(variables);
		// Move slots are filled only when blank, so moves the player has chosen stay in place.
		if (isBlank(variables.Move1))
			variables.Move1 = "cero";
		if (isBlank(variables.Move2))
			variables.Move2 = "wild_cut";
		RandomZanpakutoGrant.ensureArrancarWeapon(player);
		ShinigamiProgressionService.grantAdvancement(player, "resurreccion_unlocked");
		return variables;
	}

	private static void keepOrGrantZanpakuto(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		String element = ShinigamiProgressionService.normalizeAssignedElement(variables.CurrentShikai);
		// With an element stored and a weapon in the slot, the weapon is kept and only its element
		// tag is synced.
		if (!element.isEmpty() && !BleachInventoryService.getWeaponSlot(player).isEmpty()) {
			BleachInventoryService.syncCustomZanpakutoElementTag(player);
			return;
		}
		// The element is picked at random from three presets only when none is stored. With an
		// element but an empty slot, a new weapon gets the stored element.
		if (element.isEmpty())
			element = switch (ThreadLocalRandom.current().nextInt(3)) {
				case 0 -> "senbonzakura";
				case 1 -> "nozarashi";
				default -> "sakanade";
			};
		variables.CurrentShikai = element;
		ItemStack sealed = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		CustomZanpakutoData.initializeNew(sealed, element);
		CustomZanpakutoData.setElementId(sealed, element);
		CustomZanpakutoData.setTier(sealed, "sealed");
		// The new sealed blade records the player's UUID and name as owner strings.
		CustomZanpakutoData.putCustomString(sealed, OWNER_UUID, player.getUUID().toString());
		CustomZanpakutoData.putCustomString(sealed, OWNER_NAME, player.getName().getString());
		RandomZanpakutoGrant.grantWeaponToSlot(player, sealed);
	}

	static String eligibleCero(BleachcraftModVariables.PlayerVariables variables) {
		return csv(CeroSkills.ALL, skill -> skill.id,
				skill -> CeroSkills.isRaceEligible(variables, skill.id));
	}

	static <T> String csv(List<T> skills, Function<T, String> id) {
		return csv(skills, id, skill -> true);
	}

	/**
	 * For ids a, b and c where the filter rejects b, this yields "a,c". An empty or fully rejected
	 * list yields "".
	 */
	static <T> String csv(List<T> skills, Function<T, String> id,
			Predicate<T> include) {
		List<String> ids = new ArrayList<>();
		for (T skill : skills) {
			if (include.test(skill))
				ids.add(id.apply(skill));
		}
		return String.join(",", ids);
	}

	private static boolean isBlank(String value) {
		// This treats null, whitespace and strings made only of quote characters, such as the
		// two-quote value, as blank.
		return value == null || value.replace("\"", "").trim().isEmpty();
	}
}
