package net.mcreator.bleachcraft.progression;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

/**
 * Level XP for hunting Hollows, keyed to their hierarchy tier via the four
 * {@link ProceduralHollowEntity.HollowTier}s.
 */
public final class HollowHuntRewards {
	private HollowHuntRewards() {
	}

	public static int xpForTier(ProceduralHollowEntity.HollowTier tier) {
		// A null tier gives no XP rather than throwing.
		if (tier == null) {
			return 0;
		}
		return switch (tier) {
			case DEMI -> 100;    // Demi-Hollow
			case MENOS -> 250;   // Gillian Menos
			case ADJUCHAS -> 400;
			case VASTO -> 550;
		};
	}

	public static int xpFor(LivingEntity target) {
		// A non-Monster earns nothing even when it would otherwise be classed as a Hollow.
		if (!(target instanceof Monster)) {
			return 0; // only monsters count as prey
		}
		// Checked in order: procedural tier, then static boss definition, then classification
		// rank; the first type that matches decides.
		if (target instanceof ProceduralHollowEntity.CustomEntity entity) {
			return xpForTier(entity.getTier());
		}
		// Static bosses map to their tier.
		if (target instanceof AbstractStaticHollowEntity boss) {
			return switch (boss.getDefinition()) {
				case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> 100;
				case ADJUCHA_TENTACLES, ADJUCHA_HORNED -> 400;
				case BOSS_DEMON -> 550;
			};
		}
		if (target instanceof HollowClassified hollow) {
			return switch (hollow.hollowClassification().rank()) {
				case DEMI_HOLLOW, BEAST_HOLLOW -> 100;
				case GILLIAN_MENOS -> 250;
				case ADJUCHA -> 400;
				case VASTO_LORDE -> 550;
				// Arrancar give no hunt XP.
				case ARRANCAR -> 0;
			};
		}
		return 0;
	}
}
