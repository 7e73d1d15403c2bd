/*
 * Computes a player's Defense percentage. It starts from the Defense stat, clamped to BASE_CAP,
 * and adds bonuses from race, clan, active Vizard and Arrancar adaptations. The Player-aware
 * methods also add gear and evolution bonuses. getEffectiveDefensePct clamps the sum through
 * StatCaps.clampTotal, while getUncappedDefensePct returns it raw. The race bonus looks up a rank
 * index, turns it into a tier and reads the percentage for that tier from DEFENSE_BY_TIER.
 */
package net.mcreator.bleachcraft;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptations;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.world.entity.player.Player;

public final class RaceDefense {

    /**
     * Defense % granted per defense tier.
     */
    private static final double[] DEFENSE_BY_TIER = { 0.0, 4.0, 7.0, 9.0, 10.0 };

    /**
     * The base cap of the Defense stat; the authoritative value lives in StatCaps.
     */
    public static final double BASE_CAP = net.mcreator.bleachcraft.stats.StatCaps.Capped.DEFENSE.hard();

    private RaceDefense() {
    }

    /**
     * The effective Defense% from stats, race, clan, Vizard and Arrancar adaptations,
     * clamped to the Defense total cap.
     */
    public static double getEffectiveDefensePct(BleachcraftModVariables.PlayerVariables vars) {
        // With null vars the result is 0. This overload has no Player, so gear and evolution
        // bonuses are never part of its sum.
        if (vars == null) return 0.0;
        double raw = clamp(vars.Defense, 0.0, BASE_CAP);
        raw += getRaceDefenseBonusPct(vars);
        raw += getClanDefenseBonusPct(vars);
        raw += VizardSystem.activeDefenseBonusPct(vars);
        // Arrancar adaptations: passive flat Defense bonus.
        raw += ArrancarAdaptations.defenseBonusPct(vars);
        // The bonuses can push raw past BASE_CAP, so the total cap is applied only here, at the
        // end.
        return StatCaps.clampTotal(StatCaps.Capped.DEFENSE, raw);
    }

    public static double getEffectiveDefensePct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        // This includes gear and evolution bonuses. With null vars the uncapped value is 0 and
        // that is then passed through the same total clamp.
        return StatCaps.clampTotal(StatCaps.Capped.DEFENSE, getUncappedDefensePct(player, vars));
    }

    /**
     * The uncapped Defense% without the active Vizard bonus.
     */
    public static double getLevelCapTotalPct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) return 0.0;
        // The active Vizard bonus added inside getUncappedDefensePct is subtracted again. The
        // result has no total clamp.
        return getUncappedDefensePct(player, vars) - VizardSystem.activeDefenseBonusPct(vars);
    }

    /**
     * The Defense% from all sources, including gear and evolutions, without the total cap.
     */
    public static double getUncappedDefensePct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) return 0.0;
        // A NaN or infinite stored stat counts as 0 before clamping.
        double raw = clamp(vars.Defense, 0.0, BASE_CAP);
        raw += GearStatBonusService.getEffectiveDefenseBonusPct(player, vars);
        raw += getRaceDefenseBonusPct(vars);
        raw += getClanDefenseBonusPct(vars);
        raw += VizardSystem.activeDefenseBonusPct(vars);
        double transform = 0.0;
        // The evolution bonuses need a Player. With a null player they are skipped, but the
        // bonuses that come from vars still count.
        if (player != null) {
            transform += BeastEvolutionService.getDefenseBonusPct(player);
            transform += MenosEvolutionService.getDefenseBonusPct(player);
            transform += AdjuchasEvolutionService.getDefenseBonusPct(player);
            transform += VastoEvolutionService.getDefensePct(player);
        }
        raw += transform;
        // Arrancar adaptations: flat bonus.
        raw += ArrancarAdaptations.defenseBonusPct(vars);
        // The value is returned without the total cap, so it can exceed the Defense cap.
        return raw;
    }

    public static double getEffectiveMaxCapPct(BleachcraftModVariables.PlayerVariables vars) {
        // Both overloads ignore their arguments and always return BASE_CAP.
        return BASE_CAP;
    }

    public static double getEffectiveMaxCapPct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        return getEffectiveMaxCapPct(vars);
    }

    public static double getRaceDefenseBonusPct(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null)
            return 0.0;
        // The race is matched by substring after trimming and lowercasing, so " Quincy " also
        // matches. The Quincy check comes before the hollow one.
        String race = normalize(vars.Race);
        String rank = vars.Rank == null ? "" : vars.Rank;
        if (race.contains("quincy")) {
            return defenseForRank("quincy", rank);
        }
        if (race.contains("hollow") || race.contains("arrancar")) {
            // Example: hollow rank index 3 gives tier 2, which is 7.0%. An unknown rank gives tier
            // -1, which is 0%.
            double raw = tierToDefense(hollowDefenseTier(RankData.getRankIndex("hollow", rank)));
            // From Arrancar stage 1 on, the hollow defense is capped at the stage's Hierro cap.
            int stage = (int) Math.floor(finite(vars.ArrancarStage));
            // Stage 0 or less, NaN included, leaves the rank bonus uncapped. From stage 1, a
            // negative or non-finite Hierro cap brings the bonus down to 0.
            if (stage > 0) {
                double stageCap = Math.max(0.0, finite(vars.ArrancarHierroCapPct));
                if (raw > stageCap) raw = stageCap;
            }
            // The result is kept within 0 to 10, where 10 is the top entry of DEFENSE_BY_TIER.
            return clamp(raw, 0.0, 10.0);
        }
        return 0.0;
    }

    public static double getClanDefenseBonusPct(BleachcraftModVariables.PlayerVariables vars) {
        return vars == null ? 0.0 : ClanSystem.getClanDefenseBonusPct(vars.Clan);
    }

    static double tierToDefense(int tier) {
        // A negative tier gives 0, and tiers above 4 read the last entry, 10.0.
        if (tier < 0)
            return 0.0;
        return DEFENSE_BY_TIER[Math.min(tier, DEFENSE_BY_TIER.length - 1)];
    }

    /**
     * Hollow rank index → defense tier (5 steps, see DEFENSE_BY_TIER).
     */
    static int hollowDefenseTier(int r) {
        // Boundaries: index 0 gives tier 0, indexes 1 and 2 give tier 1, 3 and 4 give tier 2, 5 to
        // 7 give tier 3, and 8 or more give tier 4.
        if (r < 0)  return -1; // unknown rank
        if (r <= 0) return 0;
        if (r <= 2) return 1;
        if (r <= 4) return 2;
        if (r <= 7) return 3;
        return 4;
    }

    private static double defenseForRank(String race, String rank) {
        int ri = RankData.getRankIndex(race, rank);
        // Quincy tiers come from RankData rather than from hollowDefenseTier, and an unknown rank
        // gives 0.
        return ri < 0 ? 0.0 : tierToDefense(RankData.getDefenseTier(ri));
    }

    private static String normalize(String s) {
        if (s == null)
            return "";
        // Locale.ROOT keeps the lowercasing the same whatever the server's default locale is.
        return s.trim().toLowerCase(Locale.ROOT);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double min, double max) {
        // finite runs before the bounds, so clamp(NaN, 0, cap) returns 0 instead of NaN.
        return Math.max(min, Math.min(max, finite(value)));
    }
}
