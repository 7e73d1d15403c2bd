/*
 * Registers the ground spawn placement for the fishbone hollow, replacing whatever placement that
 * type already had. Spawns whose reason skips the natural rules always pass; natural ones need the
 * Overworld, a position FishboneSpawnRules accepts and the standard monster checks.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.entity.FishboneSpawnRules;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public final class FishboneSpawnRegistration {
	private FishboneSpawnRegistration() {
	}

	public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
		// The && chain short-circuits, so the monster checks run only after the dimension and
		// position tests pass.
		event.register(BleachEntities.HOLLOW_FISHBONE_D.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> !FishboneSpawnRules.usesNaturalRules(reason)
						|| Level.OVERWORLD.equals(world.getLevel().dimension())
								&& FishboneSpawnRules.canSpawnNaturally(world.getLevel(), pos)
								&& Monster.checkMonsterSpawnRules(entityType, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
