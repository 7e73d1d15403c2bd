package net.mcreator.bleachcraft.spiritore;

import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.mcreator.bleachcraft.loot.HostileLootService;
import net.mcreator.bleachcraft.souls.SoulDropTable;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.jspecify.annotations.Nullable;

/**
 * Raw spirit ore drops off hollows. A drop needs the usual soul drop rules to
 * allow it (player kill, mob drops game rule, not a tutorial or managed
 * encounter) and then passes a small per-rank chance.
 */
public final class SpiritOreHollowDrops {

	/** Forces a drop on every eligible kill when the system property is set. */
	public static volatile boolean forceForQa =
			java.lang.Boolean.getBoolean("bleachcraft.qa.spiritOreDrops");

	private SpiritOreHollowDrops() {
	}

	/**
	 * Per-rank drop chance, percent; 0 for no rank.
	 */
	public static double chancePercent(@Nullable HollowRank rank) {
		// The switch has no default, so adding a HollowRank constant fails compilation until a
		// chance is given for it.
		return rank == null ? 0.0 : switch (rank) {
			case DEMI_HOLLOW -> 3.0;
			case BEAST_HOLLOW -> 4.0;
			case GILLIAN_MENOS -> 5.0;
			case ADJUCHA -> 6.0;
			case ARRANCAR -> 7.0;
			case VASTO_LORDE -> 8.0;
		};
	}

	public static void onLivingDrops(LivingDropsEvent event) {
		LivingEntity entity = event.getEntity();
		if (!(entity.level() instanceof ServerLevel level)) {
			return;
		}
		// The checks run in this order: excluded entities, then non-hollows, then the soul drop
		// rules, then the chance roll.
		if (HostileLootService.excludesProgressionRewards(entity)) {
			return;
		}
		HollowRank rank = rankOf(entity);
		if (rank == null) {
			return; // not a hollow
		}
		boolean playerKill = KillCreditResolver.resolveResponsiblePlayer(
				event.getSource(), entity) != null;
		if (!SoulDropTable.allowed(
				playerKill,
				level.getGameRules().get(GameRules.MOB_DROPS),
				BleachDimensions.TUTORIAL_ISLAND.equals(level.dimension()),
				TutorialDirector.isTutorialEntity(entity),
				LevelingSystem.isManagedEncounter(entity),
				false)) {
			return;
		}
		// The roll lies in 0 up to 100, and only values below the chance pass. ADJUCHA at 6.0
		// drops about 6% of the time. forceForQa skips only this roll; the eligibility checks
		// above still apply.
		if (!forceForQa && entity.getRandom().nextDouble() * 100.0 >= chancePercent(rank)) {
			return;
		}
		ItemEntity drop = new ItemEntity(level, entity.getX(),
				entity.getY() + Math.min(1.0, entity.getBbHeight() * 0.5), entity.getZ(),
				new ItemStack(SpiritOre.RAW_SPIRIT_ORE.get()));
		drop.setDefaultPickUpDelay();
		// The drop is added to the event's list instead of being spawned directly. Other drop
		// listeners can still see or change it.
		event.getDrops().add(drop);
	}

	/**
	 * Hollow rank of the killed entity, whether procedural, a static hollow or
	 * a classified hollow; null = not a hollow.
	 */
	static @Nullable HollowRank rankOf(LivingEntity entity) {
		// Entities that are not Monsters never count, even if they carry a hollow classification.
		if (!(entity instanceof Monster)) {
			return null;
		}
		// Checked first. A procedural hollow with a null tier returns null and is never tried as a
		// classified hollow. Procedural tiers never map to BEAST_HOLLOW or ARRANCAR.
		if (entity instanceof ProceduralHollowEntity.CustomEntity custom) {
			HollowRank rank = custom.getTier() == null ? null : switch (custom.getTier()) {
				case DEMI -> HollowRank.DEMI_HOLLOW;
				case MENOS -> HollowRank.GILLIAN_MENOS;
				case ADJUCHAS -> HollowRank.ADJUCHA;
				case VASTO -> HollowRank.VASTO_LORDE;
			};
			return rank;
		}
		if (entity instanceof AbstractStaticHollowEntity staticHollow) {
			return switch (staticHollow.getDefinition()) {
				case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> HollowRank.DEMI_HOLLOW;
				case ADJUCHA_TENTACLES, ADJUCHA_HORNED, ADJUCHA_MASKED, ADJUCHA_PANTHER,
						BOSS_DEMON -> HollowRank.ADJUCHA;
				case VASTO_WATER, VASTO_WHITE -> HollowRank.VASTO_LORDE;
			};
		}
		// A classified entity with no classification counts as not a hollow.
		if (entity instanceof HollowClassified hollow && hollow.hollowClassification() != null) {
			return hollow.hollowClassification().rank();
		}
		return null;
	}
}
