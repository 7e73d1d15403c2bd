/*
 * Blocks mobs at three points: the placement check, the pool of potential natural spawns, and the
 * moment an entity joins a level. The rules are vanilla bats barred in two dimensions unless
 * spawned by command, the Hueco Mundo natural-spawn fence, and, while the disable-vanilla-mobs
 * game rule is true, any minecraft-namespace mob not allowed as Soul Society wildlife. Placement
 * and the spawn pool apply the vanilla rule only to natural spawns, while the join check applies
 * it to any spawn reason that gets past its earlier stages.
 */
package net.mcreator.bleachcraft;

import java.util.List;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoWildlife;
import net.mcreator.bleachcraft.world.SoulSocietyWildlife;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class VanillaMobSpawnBlocker {

    private static final String MINECRAFT_NAMESPACE = "minecraft";

    private VanillaMobSpawnBlocker() {
    }

    /** Vanilla bats are barred in the Silbern and Soul Society dimensions. */
    static boolean batBarred(ResourceKey<Level> dimension, EntityType<?> type) {
        // The registry key is compared in its string form, so only the vanilla bat type matches.
        return "minecraft:bat".equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)))
                && (BleachDimensions.SILBERN.equals(dimension)
                || BleachDimensions.SOUL_SOCIETY.equals(dimension));
    }

    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        if (event == null) return;
        if (failsPlacement(event.getLevel().getLevel(), event.getEntityType(), event.getSpawnType())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    /**
     * Placement deny policy: barred bats unless spawned by command, the Hueco Mundo
     * natural-spawn fence, and the vanilla-mob rule for natural spawns.
     */
    static boolean failsPlacement(ServerLevel level, EntityType<?> type,
                                  EntitySpawnReason spawnType) {
        // Command spawns are exempt from the bat bar, here and in the join check.
        if (spawnType != EntitySpawnReason.COMMAND && batBarred(level.dimension(), type)) {
            return true;
        }
        if (HuecoMundoWildlife.blocksNaturalSpawn(level.dimension(), type.getCategory(), spawnType)) {
            return true;
        }
        // The vanilla-mob rule applies only to natural spawns here; other spawn reasons pass this
        // check.
        return spawnType == EntitySpawnReason.NATURAL
                && shouldDisable(level)
                && !allowSoulWildlife(level, type)
                && isBlockedVanillaMob(type);
    }

    public static void onPotentialSpawns(LevelEvent.PotentialSpawns event) {
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        List<Weighted<MobSpawnSettings.SpawnerData>> entries = event.getSpawnerDataList();
        if (entries.isEmpty()) return;
        // Keep the pool if any entry may still spawn.
        for (Weighted<MobSpawnSettings.SpawnerData> entry : entries) {
            // Each entry is judged as a natural spawn. A single entry that passes keeps the whole
            // list unchanged, so barred mobs in a mixed pool are left for the placement check.
            if (!failsPlacement(level, entry.value().type(), EntitySpawnReason.NATURAL)) return;
        }

        // Every entry is barred, so drop the whole spawn attempt.
        event.setCanceled(true);
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // The entity can be any Mob; batBarred decides whether it is actually a bat.
        if (event != null && event.getLevel() instanceof ServerLevel barred
                && event.getEntity() instanceof Mob bat
                && bat.getSpawnType() != EntitySpawnReason.COMMAND
                && batBarred(barred.dimension(), bat.getType())) {
            event.setCanceled(true);
            return;
        }
        if (event != null && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof Mob mob) {
            // Explicit spawns bypass the Hueco Mundo fence.
            if (HuecoMundoWildlife.explicitSpawn(level.dimension(), mob.getSpawnType())) return;
            if (HuecoMundoWildlife.blocksNaturalSpawn(level.dimension(), mob.getType().getCategory(), mob.getSpawnType())) {
                event.setCanceled(true);
                return;
            }
        }
        // This stage does not look at the spawn reason, so any vanilla mob reaching it is
        // cancelled while the game rule is on.
        if (event != null
                && event.getLevel() instanceof ServerLevel level
                && shouldDisable(level)
                && !allowSoulWildlife(level, event.getEntity().getType())
                && isBlockedVanillaMob(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static boolean shouldDisable(ServerLevel level) {
        return level != null
                && !level.isClientSide()
                && Boolean.TRUE.equals(level.getGameRules().get(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get()));
    }

    private static boolean allowSoulWildlife(ServerLevel level, EntityType<?> type) {
        return SoulSocietyWildlife.allowed(level.dimension(), BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    private static boolean isBlockedVanillaMob(Entity entity) {
        // Entities that are not Mobs, such as items, are never blocked by the vanilla rule.
        return entity instanceof Mob && isBlockedVanillaMob(entity.getType());
    }

    private static boolean isBlockedVanillaMob(EntityType<?> entityType) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        // A null key counts as not vanilla; any entity type in the minecraft namespace, hostile or
        // passive, is blocked.
        return id != null && MINECRAFT_NAMESPACE.equals(id.getNamespace());
    }
}
