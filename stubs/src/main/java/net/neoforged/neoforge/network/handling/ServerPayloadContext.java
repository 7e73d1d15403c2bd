// Stand-in for the host (net.neoforged.neoforge.network.handling): the members the mods call; not the real library.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.server.level.ServerPlayer;

/** The context of a payload that reached the server from a player. */
public record ServerPayloadContext(ServerPlayer player) implements IPayloadContext {
    @Override
    public ServerCommonPacketListener listener() {
        return player.connection;
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return enqueueWork(() -> {
            task.run();
            return null;
        });
    }

    /** Runs the task on the server thread; what it throws is reported, as the game logs a failed task. */
    @Override
    public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, player.level().getServer()).whenComplete((result, failure) -> {
            if (failure != null) {
                System.err.println("[server] a payload's work failed:");
                failure.printStackTrace();
            }
        });
    }
}
