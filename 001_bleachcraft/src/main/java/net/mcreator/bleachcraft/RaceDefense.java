/*
 * Computes a player's defense percentage as a sum of bonuses clamped through StatCaps. The base
 * Defense stat is clamped to the hard cap, then race, clan and Vizard bonuses are added. The
 * player overloads also add gear and Hollow-evolution bonuses. The race bonus comes from a rank
 * index mapped to a tier and then to a fixed percentage. getLevelCapTotalPct gives the unclamped
 * total without the Vizard part.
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
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.world.entity.player.Player;

public final class RaceDefense {

    /**
     * The hard DEFENSE cap bounds the base stat, and getEffectiveMaxCapPct returns it whatever
     * arguments it gets.
     */
    public static final double BASE_CAP = StatCaps.Capped.DEFENSE.hard();
    /**
     * Indexed by tier 0 to 4. Higher tiers read the last entry.
     */
    private static final double[] DEFENSE_BY_TIER = {0.0, 4.0, 7.0, 9.0, 10.0};

    private RaceDefense() {
    }

    /**
     * Vars-only form: leaves out gear and evolution bonuses, then clamps the sum.
     */
    public static double getEffectiveDefensePct(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) {
            return 0.0D;
        }
        // clamp turns NaN or infinite values into 0 before bounding.
        double base = clamp(vars.Defense, 0.0D, BASE_CAP);
        double race = getRaceDefenseBonusPct(vars);
        double clan = getClanDefenseBonusPct(vars);
        double vizard = VizardSystem.activeDefenseBonusPct(vars);
        return StatCaps.clampTotal(StatCaps.Capped.DEFENSE, base + race + clan + vizard);
    }

    public static double getEffectiveDefensePct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        return StatCaps.clampTotal(StatCaps.Capped.DEFENSE, getUncappedDefensePct(player, vars));
    }

    /**
     * Not clamped, so the result can exceed the cap.
     */
    public static double getLevelCapTotalPct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) {
            return 0.0D;
        }
        return getUncappedDefensePct(player, vars) - VizardSystem.activeDefenseBonusPct(vars);
    }

    /**
     * The sum is returned unclamped. Evolution bonuses count only when a player is given, and the
     * gear service receives the player as passed.
     */
    public static double getUncappedDefensePct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) {
            return 0.0D;
        }
        double base = clamp(vars.Defense, 0.0D, BASE_CAP);
        double gear = GearStatBonusService.getEffectiveDefenseBonusPct(player, vars);
        double race = getRaceDefenseBonusPct(vars);
        double clan = getClanDefenseBonusPct(vars);
        double vizard = VizardSystem.activeDefenseBonusPct(vars);
        double evolution = player == null ? 0.0D
                : BeastEvolutionService.getDefenseBonusPct(player)
                + MenosEvolutionService.getDefenseBonusPct(player)
                + AdjuchasEvolutionService.getDefenseBonusPct(player)
                + VastoEvolutionService.getDefensePct(player);
        return base + gear + race + clan + vizard + evolution;
    }

    public static double getEffectiveMaxCapPct(BleachcraftModVariables.PlayerVariables vars) {
        return BASE_CAP;
    }

    public static double getEffectiveMaxCapPct(Player player, BleachcraftModVariables.PlayerVariables vars) {
        return getEffectiveMaxCapPct(vars);
    }

    /**
     * Race is matched by substring after trimming and lowercasing, with Quincy tested first. A
     * Quincy rank goes through RankData's defense tier. A Hollow or Arrancar rank goes through
     * hollowDefenseTier. Other races get 0. When the Arrancar stage is at least 1, Hierro caps the
     * value: rank index 3 gives tier 2, which is 7.0, and a cap of 5 lowers that to 5.0.
     */
    public static double getRaceDefenseBonusPct(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) {
            return 0.0D;
        }
        String race = normalize(vars.Race);
        String rank = vars.Rank == null ? "" : vars.Rank;
        if (race.contains("quincy")) {
            return defenseForRank("quincy", rank);
        }
        if (!race.contains("hollow") && !race.contains("arrancar")) {
            return 0.0D;
        }
        double defense = tierToDefense(hollowDefenseTier(RankData.getRankIndex("hollow", rank)));
        // Flooring means a stage of 0.9 counts as 0 and applies no Hierro cap. A non-finite stage
        // also counts as 0.
        int arrancarStage = (int) Math.floor(finite(vars.ArrancarStage));
        if (arrancarStage > 0) {
            // A negative or non-finite Hierro cap becomes 0, which drops the race bonus to 0.
            defense = Math.min(defense, Math.max(0.0D, finite(vars.ArrancarHierroCapPct)));
        }
        return clamp(defense, 0.0D, 10.0D);
    }

    public static double getClanDefenseBonusPct(BleachcraftModVariables.PlayerVariables vars) {
        return vars == null ? 0.0D : ClanSystem.getClanDefenseBonusPct(vars.Clan);
    }

    /**
     * A negative tier, meaning an unknown rank, gives 0. Tier 9 is read as tier 4, which is 10.0.
     */
    static double tierToDefense(int tier) {
        if (tier < 0) {
            return 0.0D;
        }
        return DEFENSE_BY_TIER[Math.min(tier, DEFENSE_BY_TIER.length - 1)];
    }

    /**
     * Maps rank index to tier: 0 gives 0, 1 to 2 give 1, 3 to 4 give 2, 5 to 7 give 3, and 8 or
     * more give 4. A negative index gives -1, which tierToDefense turns into 0.
     */
    static int hollowDefenseTier(int rankIndex) {
        if (rankIndex < 0) {
            return -1;
        }
        if (rankIndex <= 0) {
            return 0;
        }
        if (rankIndex <= 2) {
            return 1;
        }
        if (rankIndex <= 4) {
            return 2;
        }
        if (rankIndex <= 7) {
            return 3;
        }
        return 4;
    }

    /**
     * A rank not found on the race's ladder gives no bonus.
     */
    private static double defenseForRank(String race, String rank) {
        int rankIndex = RankData.getRankIndex(race, rank);
        if (rankIndex < 0) {
            return 0.0D;
        }
        return tierToDefense(RankData.getDefenseTier(rankIndex));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, finite(value)));
    }
}
