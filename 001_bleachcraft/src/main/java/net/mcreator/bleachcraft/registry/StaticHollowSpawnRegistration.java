/*
 * Adds a spawn predicate to seven static hollow types, joined with OR to any predicate they
 * already have. The predicate allows spawning only for the demi mindless and scorpion hollows
 * inside cavern biomes of two dimensions, and only when the standard monster checks also pass.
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
	 * Biome keys compared against the biome at the spawn position, one for each dimension.
	 */
	private static final ResourceKey<Biome> HOLLOW_CAVERNS = ResourceKey.create(Registries.BIOME,
			Identifier.fromNamespaceAndPath("bleachcraft", "caverns"));
	private static final ResourceKey<Biome> FROST_CAVERNS = ResourceKey.create(Registries.BIOME,
			Identifier.fromNamespaceAndPath("bleachcraft", "silbern/frost_caverns"));

	private StaticHollowSpawnRegistration() {
	}

	public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
		register(event, BleachEntities.HOLLOW_DEMI_MINDLESS);
		register(event, BleachEntities.HOLLOW_SCORPION);
		register(event, BleachEntities.HOLLOW_MOSQUITO);
		register(event, BleachEntities.HOLLOW_ADJUCHA_TENTACLES);
		register(event, BleachEntities.HOLLOW_ADJUCHA_HORNED);
		register(event, BleachEntities.HOLLOW_CYCLOPS);
		register(event, BleachEntities.HOLLOW_BOSS_DEMON);
	}

	private static <T extends AbstractStaticHollowEntity> void register(RegisterSpawnPlacementsEvent event,
			DeferredHolder<EntityType<?>, EntityType<T>> entityType) {
		// OR means this can only widen where a type spawns: a false here leaves the decision to
		// any other registered predicate.
		event.register(entityType.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				StaticHollowSpawnRegistration::canStaticHollowSpawn,
				RegisterSpawnPlacementsEvent.Operation.OR);
	}

	private static <T extends AbstractStaticHollowEntity> boolean canStaticHollowSpawn(EntityType<T> entityType,
			ServerLevelAccessor level,
			EntitySpawnReason spawnReason, BlockPos pos, RandomSource random) {
		// The other five types always get false here. For example, a scorpion at a frost_caverns
		// position in Silbern passes, but the same biome in Soul Society does not, since each
		// dimension is paired with its own biome.
		boolean allowedHabitat = (entityType == BleachEntities.HOLLOW_DEMI_MINDLESS.get()
				|| entityType == BleachEntities.HOLLOW_SCORPION.get()) && (BleachDimensions.SOUL_SOCIETY
						.equals(level.getLevel().dimension()) && level.getBiome(pos).is(HOLLOW_CAVERNS)
						|| BleachDimensions.SILBERN.equals(level.getLevel().dimension())
								&& level.getBiome(pos).is(FROST_CAVERNS));
		// The monster checks run only after the habitat test passes, because && short-circuits.
		return allowedHabitat && Monster.checkMonsterSpawnRules(entityType, level, spawnReason, pos, random);
	}
}
