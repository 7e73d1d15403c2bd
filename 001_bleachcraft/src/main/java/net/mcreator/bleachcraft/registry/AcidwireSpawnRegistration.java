/*
 * Replaces the spawn placement rule for the hollow acidwire entity type so it spawns on the
 * ground, placed by the motion-blocking-no-leaves heightmap. Spawns with a non-natural reason
 * always pass, while natural ones go through the checks below.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.entity.AcidwireSpawnRules;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public final class AcidwireSpawnRegistration {
	private AcidwireSpawnRegistration() {
	}

	public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
		event.register(BleachEntities.HOLLOW_ACIDWIRE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(type, world, reason, pos, random) -> {
					// Spawns that aren't natural (eggs, commands, ...) skip the placement checks
					if (!AcidwireSpawnRules.usesNaturalRules(reason))
						return true;
					// The && chain stops at the first failure, so the custom and vanilla monster
					// checks only run for positions inside the overworld.
					return Level.OVERWORLD.equals(world.getLevel().dimension())
							&& AcidwireSpawnRules.canSpawnNaturally(world.getLevel(), pos)
							&& Monster.checkMonsterSpawnRules(type, world, reason, pos, random);
				}, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
