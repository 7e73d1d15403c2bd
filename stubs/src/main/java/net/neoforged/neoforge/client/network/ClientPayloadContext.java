// Stand-in for the host (net.neoforged.neoforge.client.network): the members the mods call; not the real library.
// (stand-in helper) The context the client's connection hands a payload handler.
package net.neoforged.neoforge.client.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A payload that reached the client: the local player, the client's connection, work run on the client thread. */
public record ClientPayloadContext(Minecraft minecraft) implements IPayloadContext {
    @Override
    public Player player() {
        return minecraft.player;
    }

    @Override
    public PacketListener listener() {
        return minecraft.getConnection();
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return enqueueWork(() -> {
            task.run();
            return null;
        });
    }

    /** Runs the task on the client thread; what it throws is reported, as the game logs a failed task. */
    @Override
    public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, minecraft).whenComplete((result, failure) -> {
            if (failure != null) System.err.println("[client] a payload's work failed: " + failure);
        });
    }
}
