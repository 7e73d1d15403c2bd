/*
 * Raises a player to the top of their race's progression in one call. raceGroup sorts the player
 * into shinigami, quincy, hollow or vizard. apply runs the matching unlock routine; vizard falls
 * to the default branch and gets the shinigami unlock. apply then caps stats, opens dimensions,
 * syncs the variables to the client, opens story gates and pays skip rewards. Every step works on
 * one PlayerVariables instance. The hollow path swaps that instance mid-way, so everything after
 * the switch must use the returned one.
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

public final class UnlockEverything {
    public static final String SHINIGAMI_TOP_RANK = "Squad 0";
    public static final String QUINCY_TOP_RANK = "Quincy Konig";
    public static final String HOLLOW_TOP_RANK = "King of Hueco Mundo";
    /**
     * Worked out once, when the class loads, from the stat caps; it is the level every unlock path
     * writes.
     */
    public static final int LEVEL = StatCaps.levelForAllSoftCaps();

    private static final String OWNER_UUID = "bc_owner_uuid";
    private static final String OWNER_NAME = "bc_owner_name";

    private UnlockEverything() {}

    /**
     * The raw race string is checked for "vizard" before the resolver runs, so a vizard keeps that
     * group whatever rank or Arrancar stage it has. A null pv or a race the resolver does not map
     * gives "", and apply then returns false without changing anything.
     */
    public static String raceGroup(BleachcraftModVariables.PlayerVariables pv) {
        if (pv == null) return "";
        String rawRace = pv.Race == null ? "" : pv.Race.toLowerCase(Locale.ROOT);
        if (rawRace.contains("vizard")) return "vizard";

        return switch (RaceStateResolver.resolveEffectiveRace(pv.Race, pv.Rank, pv.ArrancarStage)) {
            case "shinigami" -> "shinigami";
            case "quincy" -> "quincy";
            case "hollow", "arrancar" -> "hollow";
            default -> "";
        };
    }

    public static boolean apply(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables pv = BleachcraftModVariables.get(player);
        String group = raceGroup(pv);
        if (group.isEmpty()) return false;

        switch (group) {
            case "quincy" -> unlockQuincy(player, pv);
            // the hollow rank change replaces the player's variables, so take the fresh instance
            case "hollow" -> pv = unlockArrancar(player);
            default -> unlockShinigami(player, pv);
        }
        // Stats are capped only after the race unlock, so maxStats has the final word on Level.
        // Derived stats are synced and normalized before syncPlayerVariables sends the result to
        // the client.
        maxStats(pv);
        DimensionUnlocks.unlockAll(player);
        BleachStatService.syncDerivedSkillStats(pv);
        BleachStatService.normalize(player);
        pv.syncPlayerVariables(player);
        Arc6Gates.adminUnlock(player, true);
        HearArc.onUnlockCommand(player);
        RaceProgression.reconcile(player);
        // The hollow mission line is paid only for the hollow group, and before the shared
        // skip-quest rewards.
        if ("hollow".equals(group)) SkipRewards.pay(player, HollowMissions.skipLine(player, null));
        SkipRewards.pay(player, SkipQuest.order(player));
        // HP is recomputed last, from the Reiryoku values capped above.
        ReiHealthHandler.applyHpFromRei(player, true);
        return true;
    }

    /**
     * Reiryoku, Defense, Zanjutsu and Kido go to their soft caps, and current Reiryoku is refilled
     * to the new maximum. Speed and Reikaku get fixed values and SoulPoints is reset to zero.
     * SpiritualPressure keeps its current value and is only clamped so it is not negative.
     */
    static void maxStats(BleachcraftModVariables.PlayerVariables pv) {
        pv.Level = LEVEL;
        pv.MaxReiryoku = StatCaps.Capped.REIRYOKU.soft();
        pv.CurrentReiryoku = pv.MaxReiryoku;
        pv.Defense = StatCaps.Capped.DEFENSE.soft();
        pv.Zanjutsu = StatCaps.Capped.ZANJUTSU.soft();
        pv.Kido = StatCaps.Capped.KIDO.soft();
        pv.Speed = 20.0;
        pv.SoulPoints = 0.0;
        pv.SpiritualPressure = Math.max(0.0, pv.SpiritualPressure);
        pv.Reikaku = 50.0;
        pv.EmpoweredWaza = true;
        pv.KidoMastery = true;
    }

    /**
     * Schrift and Resurreccion are cleared so a shinigami does not keep another race's form. The
     * cleared value is the two-quote-character string, which isBlank and unlockQuincy both treat
     * as empty.
     */
    private static void unlockShinigami(ServerPlayer player, BleachcraftModVariables.PlayerVariables pv) {
        pv.Level = LEVEL;
        pv.Schrift = false;
        pv.CurrentSchrift = "\"\"";
        pv.Resurreccion = false;
        pv.CurrentResurreccion = "\"\"";
        pv.Shikai = true;
        pv.ModeUnlocked = true;
        pv.KendoUnlocked = csv(KendoSkills.getSkillsForRace("shinigami"), s -> s.id);
        pv.KidoUnlocked = csv(ShinigamiKidoSkills.LIST, s -> s.id);
        // Reconcile runs after the Kendo and Kido lists are written but before Rank is raised to
        // the top rank.
        ShinigamiProgressionService.reconcile(player);
        pv.Rank = SHINIGAMI_TOP_RANK;
        SpecialRanks.grantThrough(player, "shinigami", SHINIGAMI_TOP_RANK);
        VizardSystem.setTier(player, 2, -1);
        // Only Cero skills that CeroSkills allows for this player's race are listed.
        pv.CeroUnlocked = eligibleCero(pv);
        keepOrGrantZanpakuto(player, pv);
        ShinigamiProgressionService.grantAdvancement(player, "shikai_unlocked");
        ShinigamiProgressionService.grantAdvancement(player, "bankai_unlocked");
    }

    private static void unlockQuincy(ServerPlayer player, BleachcraftModVariables.PlayerVariables pv) {
        pv.Level = LEVEL;
        pv.Rank = QUINCY_TOP_RANK;
        SpecialRanks.grantThrough(player, "quincy", QUINCY_TOP_RANK);
        pv.Shikai = false;
        pv.Resurreccion = false;
        pv.CurrentResurreccion = "\"\"";
        // An existing Schrift letter is kept once its quotes and whitespace are stripped. Only
        // when none is left is a letter chosen from the player's UUID.
        String current = pv.CurrentSchrift == null ? "" : pv.CurrentSchrift.replace("\"", "").trim();
        SchriftAssignment.applyAssignment(pv, current.isEmpty()
                ? SchriftAssignment.selectDeterministicLetter(player.getUUID())
                : current);
        pv.ModeUnlocked = true;
        pv.QuincyKendoUnlocked = csv(QuincyKendoSkills.LIST, s -> s.id);
        pv.QuincyKidoUnlocked = csv(QuincyKidoSkills.LIST, s -> s.id);
        // The variables are synced to the player before the weapon for the current Schrift is
        // assigned.
        pv.syncPlayerVariables(player);
        SchriftWeaponAssignment.assignWeaponForCurrentSchrift(player);
        ShinigamiProgressionService.grantAdvancement(player, "schrift_unlocked");
    }

    private static BleachcraftModVariables.PlayerVariables unlockArrancar(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables pv = BleachcraftModVariables.get(player);
        pv.Level = LEVEL;
        HollowRankProgression.applyUnlockedRank(player, HOLLOW_TOP_RANK);
        // The existing comment above explains the swap; Level set on the earlier instance is
        // covered because apply's maxStats writes Level again on this one.
        pv = BleachcraftModVariables.get(player);
        pv.Resurreccion = true;
        pv.ModeUnlocked = true;
        // Math.max only raises the stage; a stage of 4 stays 4, while 1 becomes 3.
        pv.ArrancarStage = Math.max(pv.ArrancarStage, 3.0);
        // A release that fails the validity check, including an empty one, is replaced with
        // "pantera".
        if (!RandomZanpakutoGrant.isValidArrancarRelease(pv.CurrentResurreccion))
            pv.CurrentResurreccion = "pantera";
        pv.ArrancarKendoUnlocked = csv(ArrancarKendoSkills.LIST, s -> s.id);
        pv.ArrancarKidoUnlocked = csv(ArrancarKidoSkills.LIST, s -> s.id);
        pv.CeroUnlocked = eligibleCero(pv);
        // Move slots are filled only when blank, so moves the player already chose are kept.
        if (isBlank(pv.Move1)) pv.Move1 = "cero";
        if (isBlank(pv.Move2)) pv.Move2 = "wild_cut";
        RandomZanpakutoGrant.ensureArrancarWeapon(player);
        ShinigamiProgressionService.grantAdvancement(player, "resurreccion_unlocked");
        return pv;
    }

    /**
     * A player who has both an assigned element and a filled weapon slot only has the element tag
     * resynced. Otherwise a new sealed custom zanpakuto is built and placed in the weapon slot. It
     * keeps the assigned element, or, when none is assigned, one of five picked at random; for
     * example, nextInt(5) returning 4 gives "hyorinmaru". The blade also stores the owner's UUID
     * and name.
     */
    private static void keepOrGrantZanpakuto(ServerPlayer player, BleachcraftModVariables.PlayerVariables pv) {
        String assigned = ShinigamiProgressionService.normalizeAssignedElement(pv.CurrentShikai);
        if (!assigned.isEmpty() && !BleachInventoryService.getWeaponSlot(player).isEmpty()) {
            BleachInventoryService.syncCustomZanpakutoElementTag(player);
            return;
        }
        String element = assigned.isEmpty() ? switch (ThreadLocalRandom.current().nextInt(5)) {
            case 0 -> "senbonzakura";
            case 1 -> "zangetsu";
            case 2 -> "hozukimaru";
            case 3 -> "shinso";
            default -> "hyorinmaru";
        } : assigned;
        pv.CurrentShikai = element;
        ItemStack zanpakuto = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
        CustomZanpakutoData.initializeNew(zanpakuto, element);
        CustomZanpakutoData.setElementId(zanpakuto, element);
        CustomZanpakutoData.setTier(zanpakuto, "sealed");
        CustomZanpakutoData.putCustomString(zanpakuto, OWNER_UUID, player.getUUID().toString());
        CustomZanpakutoData.putCustomString(zanpakuto, OWNER_NAME, player.getName().getString());
        RandomZanpakutoGrant.grantWeaponToSlot(player, zanpakuto);
    }

    static String eligibleCero(BleachcraftModVariables.PlayerVariables pv) {
        return csv(CeroSkills.ALL, s -> s.id, s -> CeroSkills.isRaceEligible(pv, s.id));
    }

    static <T> String csv(List<T> skills, Function<T, String> id) {
        return csv(skills, id, skill -> true);
    }

    /**
     * Ids are joined in list order with commas and no spaces. Duplicates are kept, and an empty or
     * fully filtered list gives "".
     */
    static <T> String csv(List<T> skills, Function<T, String> id, Predicate<T> include) {
        List<String> ids = new ArrayList<>();
        for (T skill : skills)
            if (include.test(skill)) ids.add(id.apply(skill));
        return String.join(",", ids);
    }

    /**
     * A value counts as blank when it is null, or when only whitespace is left after every
     * double-quote character is removed, as in the cleared form marker.
     */
    private static boolean isBlank(String value) {
        return value == null || value.replace("\"", "").trim().isEmpty();
    }
}
