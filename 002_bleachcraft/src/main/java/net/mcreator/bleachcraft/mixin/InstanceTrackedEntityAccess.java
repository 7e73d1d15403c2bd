package net.mcreator.bleachcraft.mixin;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code ChunkMap.TrackedEntity#updatePlayers}, which updates the entity's viewers against
 * an explicit player list.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface InstanceTrackedEntityAccess {
    /**
     * Only the players in the given list are re-checked. Viewers not in the list keep their
     * current state.
     */
    @Invoker("updatePlayers")
    void bleachcraft$updatePlayers(List<ServerPlayer> players);
}
