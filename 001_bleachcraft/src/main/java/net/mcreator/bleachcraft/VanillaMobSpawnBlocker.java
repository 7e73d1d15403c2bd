/*
 * Blocks mob spawns through two event hooks. At spawn placement it fails the check, and when an
 * entity joins a level it cancels it. Both hooks first apply the Hueco Mundo wildlife rules. When
 * the disable-vanilla-mobs game rule is on, they then reject entity types in the "minecraft"
 * namespace, unless the Soul Society wildlife rules allow that type in the current dimension.
 */
package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.world.HuecoMundoWildlife;
import net.mcreator.bleachcraft.world.SoulSocietyWildlife;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class VanillaMobSpawnBlocker {
    private static final String MINECRAFT_NAMESPACE = "minecraft";

    private VanillaMobSpawnBlocker() {
    }

    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        if (event == null) return;
        // The Hueco Mundo rule applies to every spawn reason, so it runs before the NATURAL filter
        // below.
        if (HuecoMundoWildlife.blocksNaturalSpawn(event.getLevel().getLevel().dimension(), event.getEntityType().getCategory(), event.getSpawnType())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
            return;
        }
        // At placement, only natural spawns are tested against the vanilla-mob rule.
        if (event.getSpawnType() != EntitySpawnReason.NATURAL) return;

        if (!shouldDisable(event.getLevel().getLevel()) || allowSoulWildlife(event.getLevel().getLevel(), event.getEntityType())) return;
        if (isBlockedVanillaMob(event.getEntityType())) event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event == null) return;
        if (event.getLevel() instanceof ServerLevel serverLevel && event.getEntity() instanceof Mob mob) {
            // An explicit spawn in Hueco Mundo returns early, which also skips the vanilla-mob
            // rule below.
            if (HuecoMundoWildlife.explicitSpawn(serverLevel.dimension(), mob.getSpawnType())) return;
            if (HuecoMundoWildlife.blocksNaturalSpawn(serverLevel.dimension(), mob.getType().getCategory(), mob.getSpawnType())) {
                event.setCanceled(true);
                return;
            }
        }
        // Non-mob entities also reach this point, but they pass because
        // isBlockedVanillaMob(Entity) requires a Mob. The spawn reason is not checked here, so
        // while the rule is on, a vanilla mob is cancelled whatever its source.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (!shouldDisable(serverLevel) || allowSoulWildlife(serverLevel, event.getEntity().getType())) return;
        if (isBlockedVanillaMob(event.getEntity())) event.setCanceled(true);
    }

    private static boolean shouldDisable(ServerLevel serverLevel) {
        return serverLevel != null
                && !serverLevel.isClientSide()
                && Boolean.TRUE.equals(serverLevel.getGameRules().get((GameRule) BleachcraftGameRules.DISABLE_VANILLA_MOBS.get()));
    }

    private static boolean allowSoulWildlife(ServerLevel serverLevel, EntityType<?> entityType) {
        return SoulSocietyWildlife.allowed(serverLevel.dimension(), BuiltInRegistries.ENTITY_TYPE.getKey(entityType));
    }

    private static boolean isBlockedVanillaMob(Entity entity) {
        return entity instanceof Mob && isBlockedVanillaMob(entity.getType());
    }

    private static boolean isBlockedVanillaMob(EntityType<?> entityType) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        // Blocking goes by namespace alone: "minecraft:zombie" is blocked, types from other
        // namespaces are not, and a null key passes.
        return id != null && MINECRAFT_NAMESPACE.equals(id.getNamespace());
    }
}
