/*
 * Rewrites the task argument of both enqueueWork overloads at method entry. The wrapped task
 * enters the sending player's instance when it runs, and restores the previous instance afterward.
 * The Runnable and Supplier versions behave alike, and the Supplier's result is passed through
 * unchanged.
 */
package net.mcreator.bleachcraft.mixin;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.server.network.ServerPlayerConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Runs work that custom-payload handlers queue through NeoForge's {@code enqueueWork} inside the
 * instance of the sending player, while any instance is active.
 */
@Mixin(targets = "net.neoforged.neoforge.network.handling.ServerPayloadContext")
public abstract class InstancePayloadContextMixin {

    @Shadow
    public abstract ServerCommonPacketListener listener();

    @ModifyVariable(method = "enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), argsOnly = true)
    private Runnable bleachcraft$runInInstance(Runnable task) {
        // Non-player listeners, or no active instance at the moment the work is queued, leave the
        // task untouched; this check is made when the work is queued, not when it runs.
        if (!(this.listener() instanceof ServerPlayerConnection conn) || !Instances.anyActive()) return task;
        return () -> {
            // The player's instance is looked up only when the task runs; a null result is passed
            // to enter as is.
            UUID prev = Instances.enter(Instances.instanceOf(conn.getPlayer()));
            try {
                task.run();
            } finally {
                Instances.exit(prev);
            }
        };
    }

    @ModifyVariable(method = "enqueueWork(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), argsOnly = true)
    private Supplier<?> bleachcraft$supplyInInstance(Supplier<?> task) {
        if (!(this.listener() instanceof ServerPlayerConnection conn) || !Instances.anyActive()) return task;
        return () -> {
            UUID prev = Instances.enter(Instances.instanceOf(conn.getPlayer()));
            try {
                return task.get();
            } finally {
                Instances.exit(prev);
            }
        };
    }
}
