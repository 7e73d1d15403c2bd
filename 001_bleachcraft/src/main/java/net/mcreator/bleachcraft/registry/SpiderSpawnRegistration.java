/*
 * Replaces the ground spawn placement of the hollow spider. Reasons that AcidwireSpawnRules says
 * skip the natural rules are allowed outright; natural ones need the Overworld, a position
 * SpiderSpawnRules accepts and the standard monster checks, tested in that order.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.entity.AcidwireSpawnRules;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderSpawnRules;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public final class SpiderSpawnRegistration {
	private SpiderSpawnRegistration() {
	}

	public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
		// REPLACE discards any predicate already registered for this type, so this lambda alone
		// decides.
		event.register(BleachEntities.HOLLOW_SPIDER.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos,
						random) -> !AcidwireSpawnRules.usesNaturalRules(reason) || Level.OVERWORLD
								.equals(world.getLevel().dimension())
								&& SpiderSpawnRules.canSpawnNaturally(world.getLevel(), pos)
								&& Monster.checkMonsterSpawnRules(entityType, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
}
