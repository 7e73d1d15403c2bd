// Stand-in for the host (net.neoforged.neoforge.network.handling): the members the mods call; not the real library.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.PacketListener;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload's arrival: the player, the connection, and the main thread. */
public interface IPayloadContext {
    /** The player on the receiving side: the sender on the server, the local player on a client. */
    Player player();

    /** The receiving side's listener of the connection. */
    PacketListener listener();

    /** Runs the task on the receiving side's main thread, at its next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
