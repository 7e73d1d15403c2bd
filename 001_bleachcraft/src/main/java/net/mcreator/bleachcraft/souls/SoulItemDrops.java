package net.mcreator.bleachcraft.souls;

import java.util.List;

import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Hollow killed → bonus Soul item drops, added to the event's existing drops.
 *
 * <p>Whether anything drops is decided by {@link SoulDropTable#allowed}, given whether a player
 * gets the kill credit, the {@code mob_drops} game rule, the Tutorial Island dimension, tutorial
 * entities, managed encounters and tamed Bawa mounts. Pure tables/rolls live in
 * {@link SoulDropTable}.
 */
public final class SoulItemDrops {
	/** QA force toggle, passed through to {@link SoulDropTable#roll}. */
	public static volatile boolean forceAllForQa = false;

	private SoulItemDrops() {}

	public static void onLivingDrops(LivingDropsEvent event) {
		LivingEntity killed = event.getEntity();
		// Drops are only added on the server; a client-side level leaves the event untouched.
		if (!(killed.level() instanceof ServerLevel level)) return;
		SoulDropTable.Profile profile = profileFor(killed);
		// A null profile means this mob never drops Soul items, so kill credit and game rules are
		// not even consulted.
		if (profile == null) return;
		boolean playerKill = KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed) != null;
		if (!SoulDropTable.allowed(playerKill, level.getGameRules().get(GameRules.MOB_DROPS),
				BleachDimensions.TUTORIAL_ISLAND.equals(level.dimension()), TutorialDirector.isTutorialEntity(killed),
				LevelingSystem.isManagedEncounter(killed),
				killed instanceof BawaBawaEntity bawa && bawa.isTamedMount()))
			return;
		RandomSource random = killed.getRandom();
		// The same random source feeds both draw suppliers passed to roll; forceAllForQa is read
		// once per kill.
		List<SoulDropTable.Drop> drops = SoulDropTable.roll(profile, random::nextDouble, random::nextDouble, forceAllForQa);
		for (SoulDropTable.Drop drop : drops) {
			DeferredItem<Item> item = BleachItems.SOUL_ITEMS.get(drop.tier());
			// Tiers with no registered item are skipped silently rather than failing the whole
			// drop list.
			if (item == null) continue;
			// The drop spawns at half the mob's height, capped at one block above its feet, e.g. a
			// 3-block-tall mob drops at y+1.0 and a 0.6-block mob at y+0.3.
			ItemEntity dropped = new ItemEntity(level, killed.getX(),
					killed.getY() + Math.min(1.0, killed.getBbHeight() * 0.5), killed.getZ(),
					new ItemStack((ItemLike) item.get(), drop.count()));
			// Uses the standard pickup delay so the item is not grabbed on the very tick it
			// appears.
			dropped.setDefaultPickUpDelay();
			// Appended to the event's drop list, so vanilla and other handlers' drops are kept.
			event.getDrops().add(dropped);
		}
	}

	/** Which drop profile a killed mob uses, or {@code null} when it drops no Soul items. */
	public static SoulDropTable.Profile profileFor(LivingEntity killed) {
		// Target dummies are excluded first, even if they would match a later check.
		if (killed instanceof TargetDummyEntity) return null;
		// Bawa is checked before the Monster gate so it always gets its own profile.
		if (killed instanceof BawaBawaEntity) return SoulDropTable.Profile.BAWA;
		// Yume entities never drop Soul items, even when they are Monsters.
		if (killed instanceof YumeEntity) return null;
		if (!(killed instanceof Monster)) return null;
		if (killed instanceof ProceduralHollowEntity.CustomEntity procedural) {
			// A procedural Hollow with no tier yet drops nothing; the switch below would throw on
			// null.
			if (procedural.getTier() == null) return null;
			return switch (procedural.getTier()) {
				case DEMI -> SoulDropTable.Profile.DEMI;
				// The MENOS tier maps to the GILLIAN profile.
				case MENOS -> SoulDropTable.Profile.GILLIAN;
				case ADJUCHAS -> SoulDropTable.Profile.ADJUCHAS;
				case VASTO -> SoulDropTable.Profile.VASTO;
			};
		}
		if (killed instanceof AbstractStaticHollowEntity staticHollow) {
			// Scorpion/Mosquito/Cyclops drop the Demi table.
			return switch (staticHollow.getDefinition()) {
				case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> SoulDropTable.Profile.DEMI;
				case ADJUCHA_TENTACLES, ADJUCHA_HORNED, ADJUCHA_MASKED, ADJUCHA_PANTHER -> SoulDropTable.Profile.ADJUCHAS;
				case VASTO_WATER, VASTO_WHITE -> SoulDropTable.Profile.VASTO;
				case BOSS_DEMON -> SoulDropTable.Profile.HOLLOW_BOSS;
			};
		}
		// Generic classified Hollows come last, so the procedural and static mappings above take
		// precedence.
		if (killed instanceof HollowClassified classified && classified.hollowClassification() != null) {
			var classification = classified.hollowClassification();
			return SoulDropTable.forRank(classification.rank(), classification.bossCategory());
		}
		return null;
	}
}
