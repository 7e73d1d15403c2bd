package net.mcreator.bleachcraft.souls;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

/**
 * What a kill is worth in Souls.
 *
 * <p>Players pay by their level, the mod's hollows by rank and boss category,
 * and any other {@code Monster} by its maximum health. Anything that is not a
 * monster pays nothing. Payouts scale by vanilla difficulty and the server's
 * kill setting.
 */
public final class SoulsPayouts {
	private SoulsPayouts() {
	}

	/** The unscaled kill value. */
	public static long baseFor(LivingEntity victim) {
		if (victim instanceof ServerPlayer player) {
			PlayerVariables vars = BleachcraftModVariables.get(player);
			return SoulsTuning.playerKillSouls(vars == null ? 0 : (int) Math.floor(vars.Level));
		}
		// Non-monsters pay nothing unless they are players.
		if (!(victim instanceof Monster))
			return 0L;
		if (victim instanceof ProceduralHollowEntity.CustomEntity procedural)
			return SoulsTuning.hollowRankSouls(rankOf(procedural.getTier()));
		if (victim instanceof AbstractStaticHollowEntity staticHollow)
			return switch (staticHollow.getDefinition()) {
				// Every static hollow definition needs a case, because the switch has no default.
				case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> SoulsTuning.hollowRankSouls(HollowRank.DEMI_HOLLOW);
				case ADJUCHA_TENTACLES, ADJUCHA_HORNED -> SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA);
				// Adjucha rank, scaled as a hollow boss.
				case BOSS_DEMON -> SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA),
						SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS));
			};
		if (victim instanceof HollowClassified classified && classified.hollowClassification() != null) {
			return SoulsTuning.apply(SoulsTuning.hollowRankSouls(classified.hollowClassification().rank()),
					SoulsTuning.bossMultiplier(classified.hollowClassification().bossCategory()));
		}
		// Any other monster pays by its maximum health, not by its current health.
		return SoulsTuning.genericMonsterSouls(victim.getMaxHealth());
	}

	/** The value scaled by difficulty and the server setting; 0 for none. */
	public static long payoutFor(LivingEntity victim) {
		long base = baseFor(victim);
		// A zero or negative base is returned as 0 before any scaling is applied.
		if (base <= 0L)
			return 0L;
		// Difficulty scaling is applied first, then the server's kill setting.
		return BleachServerConfig.scaleKillSouls(SoulsTuning.apply(base,
				SoulsTuning.difficultyMultiplier(victim.level().getDifficulty().getId())));
	}

	/** The hollow rank for a procedural hollow's tier; null for no tier. */
	static HollowRank rankOf(ProceduralHollowEntity.HollowTier tier) {
		return tier == null ? null : switch (tier) {
			case DEMI -> HollowRank.DEMI_HOLLOW;
			case MENOS -> HollowRank.GILLIAN_MENOS;
			case ADJUCHAS -> HollowRank.ADJUCHA;
			case VASTO -> HollowRank.VASTO_LORDE;
		};
	}
}
