package net.mcreator.bleachcraft.souls;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

/**
 * The Souls reward table: who drops how many Souls for the player's killing blow.
 *
 * <p>Players pay by level, procedural hollows by tier, static hollows by their definition and
 * classified hollows by rank and boss category. Other monsters fall back to a value derived from
 * max health, and anything that isn't a monster returns 0 and drops nothing.
 */
public final class SoulsPayouts {

    private SoulsPayouts() {
    }

    /** The pre-tuning base for a victim, 0 when the victim yields no Souls. */
    public static long baseFor(LivingEntity victim) {
        // A player's level is floored to an int, and a player without variables is priced as level
        // 0.
        if (victim instanceof ServerPlayer other) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(other);
            return SoulsTuning.playerKillSouls(vars == null ? 0 : (int) Math.floor(vars.Level));
        }
        // This check comes before the hollow checks, so a hollow type that isn't a Monster yields
        // 0.
        if (!(victim instanceof Monster))
            return 0L; // passive mobs drop no Souls
        if (victim instanceof ProceduralHollowEntity.CustomEntity hollow)
            return SoulsTuning.hollowRankSouls(rankOf(hollow.getTier()));
        if (victim instanceof AbstractStaticHollowEntity stat)
            return switch (stat.getDefinition()) {
                case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> SoulsTuning.hollowRankSouls(HollowRank.DEMI_HOLLOW);
                case ADJUCHA_TENTACLES, ADJUCHA_HORNED, ADJUCHA_MASKED, ADJUCHA_PANTHER ->
                        SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA);
                case VASTO_WATER, VASTO_WHITE -> SoulsTuning.hollowRankSouls(HollowRank.VASTO_LORDE);
                // BOSS_DEMON pays the ADJUCHA base scaled by the hollow-boss multiplier.
                case BOSS_DEMON -> SoulsTuning.apply(
                        SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA),
                        SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS));
            };
        // A classified hollow with a null classification falls through to the max-health value.
        if (victim instanceof HollowClassified classified && classified.hollowClassification() != null) {
            var cls = classified.hollowClassification();
            return SoulsTuning.apply(SoulsTuning.hollowRankSouls(cls.rank()), SoulsTuning.bossMultiplier(cls.bossCategory()));
        }
        return SoulsTuning.genericMonsterSouls(victim.getMaxHealth());
    }

    /** The final, config-scaled payout the killing blow actually banks. */
    public static long payoutFor(LivingEntity victim) {
        long base = baseFor(victim);
        // Zero or negative bases stop here, so later scaling can never turn no payout into one.
        if (base <= 0L)
            return 0L;
        // The difficulty multiplier is applied first, then the server config scale.
        return BleachServerConfig.scaleKillSouls(SoulsTuning.apply(base,
                SoulsTuning.difficultyMultiplier(victim.level().getDifficulty().getId())));
    }

    /** Maps a procedural tier to its rank; null for a null tier. */
    static HollowRank rankOf(ProceduralHollowEntity.HollowTier tier) {
        if (tier == null)
            return null;
        // This is exhaustive with no default, so every tier needs a rank here.
        return switch (tier) {
            case DEMI -> HollowRank.DEMI_HOLLOW;
            case MENOS -> HollowRank.GILLIAN_MENOS;
            case ADJUCHAS -> HollowRank.ADJUCHA;
            case VASTO -> HollowRank.VASTO_LORDE;
        };
    }
}
