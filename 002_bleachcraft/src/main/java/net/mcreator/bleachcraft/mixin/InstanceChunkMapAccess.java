/*
 * Accessor mixin: casting a ChunkMap to this interface lets other code read its private entity map
 * directly.
 */
package net.mcreator.bleachcraft.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link ChunkMap}'s per-entity tracker map.
 */
@Mixin(ChunkMap.class)
public interface InstanceChunkMapAccess {
    @Accessor("entityMap")
    Int2ObjectMap<?> bleachcraft$entityMap();
}
