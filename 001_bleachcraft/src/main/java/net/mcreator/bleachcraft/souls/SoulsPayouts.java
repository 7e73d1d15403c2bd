package net.mcreator.bleachcraft.souls;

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
 * Souls payout by victim class: players by level, hollows by rank (with a boss multiplier),
 * other monsters by max health, then scaled by world difficulty ({@link SoulsTuning}).
 */
public final class SoulsPayouts {
	private SoulsPayouts() {
	}

	/** Base payout before difficulty scaling; 0 for anything that is neither a player nor a monster. */
	public static long baseFor(LivingEntity victim) {
		if (victim instanceof ServerPlayer sp) {
			var vars = BleachcraftModVariables.get(sp);
			// A player with no variables counts as level 0; the fractional level is floored to a
			// whole level.
			return SoulsTuning.playerKillSouls(vars == null ? 0 : (int) Math.floor(vars.Level));
		}
		// Non-monster victims pay nothing, and payoutFor returns 0 for them before difficulty is
		// applied.
		if (!(victim instanceof Monster))
			return 0;
		if (victim instanceof ProceduralHollowEntity.CustomEntity hollow)
			return SoulsTuning.hollowRankSouls(rankOf(hollow.getTier()));
		if (victim instanceof AbstractStaticHollowEntity staticHollow) {
			// The switch has no default, so a new definition constant must be given a rank here or
			// this stops compiling.
			return switch (staticHollow.getDefinition()) {
                case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> SoulsTuning.hollowRankSouls(HollowRank.DEMI_HOLLOW);
				case ADJUCHA_TENTACLES, ADJUCHA_HORNED -> SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA);
				// The boss demon pays Adjucha souls scaled by the hollow-boss multiplier.
				case BOSS_DEMON -> SoulsTuning.apply(SoulsTuning.hollowRankSouls(HollowRank.ADJUCHA),
						SoulsTuning.bossMultiplier(BossCategory.HOLLOW_BOSS));
            };
		}
		// A classified entity with no classification falls through to the max-health payout.
		if (victim instanceof HollowClassified cls && cls.hollowClassification() != null) {
			var c = cls.hollowClassification();
			return SoulsTuning.apply(SoulsTuning.hollowRankSouls(c.rank()),
					SoulsTuning.bossMultiplier(c.bossCategory()));
		}
		return SoulsTuning.genericMonsterSouls(victim.getMaxHealth());
	}

	/** Final payout: base scaled by the victim's world difficulty. */
	public static long payoutFor(LivingEntity victim) {
		long base = baseFor(victim);
		if (base <= 0)
			return 0;
		// Difficulty is taken from the victim's own level, not the killer's.
		return SoulsTuning.apply(base, SoulsTuning.difficultyMultiplier(victim.level().getDifficulty().getId()));
	}

	/** Procedural hollow tier -> hollow rank; null for a null tier. */
	static HollowRank rankOf(ProceduralHollowEntity.HollowTier tier) {
		// A null tier maps to a null rank, which is passed straight to hollowRankSouls.
		if (tier == null)
			return null;
		return switch (tier) {
			case DEMI -> HollowRank.DEMI_HOLLOW;
			case MENOS -> HollowRank.GILLIAN_MENOS;
			case ADJUCHAS -> HollowRank.ADJUCHA;
			case VASTO -> HollowRank.VASTO_LORDE;
        };
	}
}
