package net.mcreator.bleachcraft.progression;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.HollowRankProgression;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.hollowform.HollowNameReveal;
import net.mcreator.bleachcraft.story.arrancar.ArrancarGates;
import net.mcreator.bleachcraft.story.hollow.HollowMaskTear;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Walks the Hollow/Arrancar rank ladder defined in {@link RankData}: decides which rank a player is
 * due next, applies it, fires the rank-reached transitions and unlocks Resurreccion.
 */
public final class HollowProgressionService {

    /** Minimum level for the Arrancar rank (mask tear). */
    public static final int MASK_TEAR_LEVEL = 35;
    /** Minimum level at which an Arrancar earns Resurreccion. */
    public static final int RESURRECCION_LEVEL = 45;

    /** Last level reconciled per player; a change triggers the reward pass. */
    private static final Map<UUID, Integer> LAST_LEVEL = new ConcurrentHashMap<>();

    private HollowProgressionService() {}

    /**
     * The three evolution tiers that are not decided by level alone. {@code true} means the gate is open.
     */
    public record EvolutionGates(boolean beastReadyForMenos, boolean menosReadyForAdjuchas,
                                 boolean adjuchasReadyForVasto) {
        /** Every gate open. */
        public static final EvolutionGates OPEN = new EvolutionGates(true, true, true);
        /** Every gate shut. */
        public static final EvolutionGates CLOSED = new EvolutionGates(false, false, false);
    }

    /**
     * The next Hollow/Arrancar rank {@code currentRank}/{@code level} is due, or {@code ""} when none.
     * One step at a time; the caller applies it and loops until this returns {@code ""}.
     * A {@code null} {@code gates} is treated as {@link EvolutionGates#CLOSED}.
     */
    public static String nextRank(String currentRank, int level, EvolutionGates gates) {
        // Migrate first so an old rank name still indexes.
        int current = RankData.getRankIndex("hollow", RankData.migrateRank("hollow", currentRank));
        // An unknown or unindexed rank is treated as the bottom of the ladder, so the first step
        // offered is ladder index 1.
        if (current < 0) {current = 0;}
        List<RankData.Rank> ladder = RankData.getLadder("hollow");
        // Already at the top rung: nothing further is due.
        if (current + 1 >= ladder.size()) {
            return "";
        }
        RankData.Rank next = ladder.get(current + 1);
        // Level is checked before the gates, so a closed gate never matters while the level is
        // still short.
        if (level < next.minLevel) {
            return "";
        }
        // Null gates shut Menos, Adjuchas and Vasto, but leave level-only ranks reachable.
        EvolutionGates open = gates == null ? EvolutionGates.CLOSED : gates;
        return switch (next.name) {
            case "Menos Grande" -> open.beastReadyForMenos() ? next.name : "";
            case "Adjuchas" -> open.menosReadyForAdjuchas() ? next.name : "";
            case "Vasto Lorde" -> open.adjuchasReadyForVasto() ? next.name : "";
            // Arrancar needs level 35 on top of its ladder minimum, whichever of the two is
            // higher.
            case "Arrancar" -> level >= MASK_TEAR_LEVEL ? next.name : "";
            // Ranks with no gate of their own are due on level alone.
            default -> next.name;
        };
    }

    /**
     * Resurreccion is earned on the resolved effective race, not on the stored tag.
     */
    public static boolean earnsResurreccion(String effectiveRace, int level) {
        // Only the resolved race "arrancar" counts; a stored Hollow tag with an Arrancar stage is
        // decided by the resolver.
        return "arrancar".equals(effectiveRace) && level >= RESURRECCION_LEVEL;
    }

    /**
     * Reconciles a Hollow/Arrancar player: walks the rank ladder up to the level the player is due
     * (via {@link #nextRank}), installing each step through
     * {@link HollowRankProgression#applyUnlockedRank} and firing {@link #onRankReached}, unlocks
     * Resurreccion when earned, and runs the reward pass when anything changed or the level moved.
     *
     * @return {@code true} when anything changed
     */
    public static boolean reconcile(ServerPlayer player) {
        // Progression runs only on the logical server; client-side players never change state
        // here.
        if (player == null || player.level().isClientSide()) {
            return false;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) {
            return false;
        }
        String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
        // Dropping the memo means a return to the Hollow tree later counts as a level change and
        // reruns the rewards.
        if (!"hollow".equals(race) && !"arrancar".equals(race)) {
            // Not on the Hollow tree; forget the remembered level.
            LAST_LEVEL.remove(player.getUUID());
            return false;
        }
        // Migration can rewrite the variables, so they are fetched again before the level is read.
        boolean changed = HollowRankProgression.migrate(player);
        vars = BleachcraftModVariables.get(player);
        // Fractional levels round down and negatives clamp to 0, e.g. 34.9 becomes 34 and stays
        // below the mask tear.
        int level = Math.max(0, (int) Math.floor(vars.Level));
        // At most 10 steps per call bounds the loop if applyUnlockedRank keeps succeeding without
        // the rank advancing; a longer climb finishes on a later call.
        for (int guard = 0; guard < 10; guard++) {
            // Gates are re-read each step because an onRankReached handler may have changed the
            // evolution capabilities.
            String next = nextRank(vars.Rank, level, gatesFor(player));
            // A refused apply stops the walk so the same step is not retried in this call.
            if (next.isEmpty() || !HollowRankProgression.applyUnlockedRank(player, next)) {
                break;
            }
            changed = true;
            onRankReached(player, next);
            // Re-read the variables after the rank was applied.
            vars = BleachcraftModVariables.get(player);
        }
        // Earned on the resolved race.
        race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
        // The unlock fires once: an already-set flag skips the advancement, message and sync.
        if (!vars.Resurreccion && earnsResurreccion(race, level) && ArrancarGates.resurreccionEarned(player)) {
            vars.Resurreccion = true;
            ShinigamiProgressionService.grantAdvancement(player, "resurreccion_unlocked");
            player.sendSystemMessage(Component.literal("Resurreccion unlocked. Press J to release."), true);
            vars.syncPlayerVariables(player);
            changed = true;
        }
        // put returns the previous value; null means the first reconcile since the memo was
        // dropped.
        Integer lastLevel = LAST_LEVEL.put(player.getUUID(), level);
        // Runs whenever something changed or the level moved, not only on a rank step.
        if (changed || lastLevel == null || lastLevel != level) {
            LostSoulProgressionRewards.onLevelChanged(player);
            DemiHollowProgressionRewards.onLevelChanged(player);
        }
        return changed;
    }

    /** Drop the per-player level memo. */
    public static void forget(UUID playerId) {
        // Call on logout so the map does not keep entries for departed players.
        if (playerId != null) {LAST_LEVEL.remove(playerId);}
    }

    /**
     * Rank-reached transitions that {@code applyUnlockedRank} alone doesn't carry, followed by the
     * Arrancar mask tear and the mission hook.
     */
    private static void onRankReached(ServerPlayer player, String rank) {
        switch (rank) {
            case "Demi-Hollow" -> {
                WeaponDrawStateManager.setSheathed(player.getUUID());
                DemiHollowProgressionRewards.sanitizeHotbar(player);
            }
            case "Beast Hollow" -> BeastHollowFormService.onBeastUnlocked(player);
            case "Menos Grande" -> MenosEvolutionService.onMenosUnlocked(player);
            case "Adjuchas" -> {
                AdjuchasEvolutionService.onAdjuchasUnlocked(player);
                HollowNameReveal.onAdjuchas(player);
            }
            case "Vasto Lorde" -> VastoEvolutionService.onVastoUnlocked(player);
            default -> { /* Arrancar, Fraccion, Espada, Primero and King carry no rank-specific call here */ }
        }
        // Runs after the switch, so the mask tear fires only for Arrancar and after any
        // rank-specific call.
        if ("Arrancar".equals(rank)) {
            HollowMaskTear.onTorn(player);
        }
        // The mission hook fires for every rank, including those with no switch case.
        HollowMissions.onRankReached(player, rank);
    }

    /** Reads the evolution capabilities into the gate tuple. */
    private static EvolutionGates gatesFor(ServerPlayer player) {
        BeastEvolutionProgress beast = BeastEvolutionCapability.get(player);
        MenosEvolutionProgress menos = MenosEvolutionCapability.get(player);
        AdjuchasEvolutionProgress adjuchas = AdjuchasEvolutionCapability.get(player);
        AppearanceVariables appearance = AppearanceVariables.get(player);
        // The Vasto gate only applies to form variants the Adjuchas evolution tree supports;
        // every other player passes it.
        boolean adjuchasTree = appearance != null
                && AdjuchasEvolutionRegistry.isSupportedVariant(appearance.HollowFormType);
        return new EvolutionGates(
                beast != null && beast.readyForMenos,
                menos != null && menos.readyForAdjuchas,
                !adjuchasTree || adjuchas != null && adjuchas.readyForChapter6);
    }
}
