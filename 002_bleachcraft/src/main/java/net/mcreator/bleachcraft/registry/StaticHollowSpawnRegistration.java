/*
 * Installs spawn placement rules for eleven static hollow entity types when the spawn-placement
 * event fires: each gets on-ground placement, the motion-blocking-no-leaves heightmap and one
 * shared predicate. That predicate passes only demi-mindless and scorpion hollows, only in the
 * caverns biome of Soul Society or the frost caverns biome of Silbern, and then applies the
 * standard monster spawn checks; the other nine types always get false from it. Because the rule
 * is added with OR, it is merged with any predicate already registered for the same type instead
 * of replacing it.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class StaticHollowSpawnRegistration {

	/**
	 * Only keys are stored; Biome holders are matched against them with is(), so no registry
	 * lookup is needed here.
	 */
	private static final ResourceKey<Biome> HOLLOW_CAVERNS =
			ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "caverns"));

	private static final ResourceKey<Biome> FROST_CAVERNS =
			ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "silbern/frost_caverns"));

	private StaticHollowSpawnRegistration() {}

	public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
		register(event, BleachEntities.HOLLOW_DEMI_MINDLESS);
		register(event, BleachEntities.HOLLOW_SCORPION);
		register(event, BleachEntities.HOLLOW_MOSQUITO);
		register(event, BleachEntities.HOLLOW_ADJUCHA_TENTACLES);
		register(event, BleachEntities.HOLLOW_ADJUCHA_HORNED);
		register(event, BleachEntities.HOLLOW_ADJUCHA_MASKED);
		register(event, BleachEntities.HOLLOW_ADJUCHA_PANTHER);
		register(event, BleachEntities.HOLLOW_VASTO_WATER);
		register(event, BleachEntities.HOLLOW_VASTO_WHITE);
		register(event, BleachEntities.HOLLOW_CYCLOPS);
		register(event, BleachEntities.HOLLOW_BOSS_DEMON);
	}

	private static <T extends AbstractStaticHollowEntity> void register(
			RegisterSpawnPlacementsEvent event,
			DeferredHolder<EntityType<?>, EntityType<T>> entityType
	) {
		// Operation.OR merges this predicate with any existing one, so a type is allowed if either
		// predicate returns true.
		event.register(
				entityType.get(),
				SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				StaticHollowSpawnRegistration::canStaticHollowSpawn,
				RegisterSpawnPlacementsEvent.Operation.OR
		);
	}

	private static <T extends AbstractStaticHollowEntity> boolean canStaticHollowSpawn(
			EntityType<T> entityType,
			ServerLevelAccessor level,
			EntitySpawnReason spawnReason,
			BlockPos pos,
			RandomSource random
	) {

		// Each biome key is tied to its own dimension: a scorpion in Silbern inside frost_caverns
		// passes, but the same scorpion in a Soul Society position whose biome were frost_caverns
		// fails, as would any type other than the two listed.
		boolean localBiomeGate =
				(
						entityType == BleachEntities.HOLLOW_DEMI_MINDLESS.get()
								|| entityType == BleachEntities.HOLLOW_SCORPION.get()
				)
						&& (
						(BleachDimensions.SOUL_SOCIETY.equals(level.getLevel().dimension())
								&& level.getBiome(pos).is(HOLLOW_CAVERNS))
								|| (BleachDimensions.SILBERN.equals(level.getLevel().dimension())
								&& level.getBiome(pos).is(FROST_CAVERNS))
				);

		if (!localBiomeGate) {
			return false;
		}

		// Once past the gate, vanilla monster rules such as difficulty and light level still
		// decide the spawn.
		return Monster.checkMonsterSpawnRules(entityType, level, spawnReason, pos, random);
	}
}
