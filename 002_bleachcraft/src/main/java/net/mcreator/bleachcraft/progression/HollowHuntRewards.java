package net.mcreator.bleachcraft.progression;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

/**
 * XP rewards for hunting Hollows, scaled by the threat of what was killed, and nothing for
 * anything that is not a Hollow. A weak Hollow pays little; a Vasto Lorde pays the most.
 */
public final class HollowHuntRewards {

	private HollowHuntRewards() {}

	/** The per-kill XP for a procedural Hollow's tier; none for a missing tier. */
	public static int xpForTier(ProceduralHollowEntity.HollowTier tier) {
		if (tier == null) {
			return 0;
		}
		return switch (tier) {
			case DEMI -> 100;
			case MENOS -> 250;
			case ADJUCHAS -> 400;
			case VASTO -> 550;
		};
	}

	/** The XP a victim pays for its death, or nothing for anything that is not a Hollow. */
	public static int xpFor(LivingEntity victim) {
		// Anything that is not a Monster pays 0 before any Hollow check, even if it is a Hollow
		// class.
		if (!(victim instanceof Monster)) {
			return 0;
		}
		// The first match wins: procedural, then authored, then classified.
		if (victim instanceof ProceduralHollowEntity.CustomEntity hollow) {
			return xpForTier(hollow.getTier());
		}
		if (victim instanceof AbstractStaticHollowEntity authored) {
			// No default, so every definition must be listed. A new constant stops compiling until
			// it is given a tier.
			return switch (authored.getDefinition()) {
				case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> 100;
				case ADJUCHA_TENTACLES, ADJUCHA_HORNED, ADJUCHA_MASKED, ADJUCHA_PANTHER -> 400;
				case VASTO_WATER, VASTO_WHITE, BOSS_DEMON -> 550;
			};
		}
		if (victim instanceof HollowClassified classified) {
			return switch (classified.hollowClassification().rank()) {
				case DEMI_HOLLOW, BEAST_HOLLOW -> 100;
				case GILLIAN_MENOS -> 250;
				case ADJUCHA -> 400;
				case VASTO_LORDE -> 550;
				// Arrancar pay no hunt XP.
				case ARRANCAR -> 0;
			};
		}
		return 0;
	}
}
