package net.mcreator.bleachcraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.UUID;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Runs a player's connection tick inside the instance the player is in, so its callees see that
 * instance through {@link Instances#current()}.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class InstanceConnectionContextMixin {

    @Shadow
    public ServerPlayer player;

    // Players outside any instance tick unscoped.
    @WrapMethod(method = "tick")
    private void bleachcraft$tickInInstance(Operation<Void> original) {
        // A null instance means the player is in none, and the tick runs with whatever scope is
        // current.
        UUID instance = Instances.instanceOf(this.player);
        if (instance == null) {
            original.call();
            return;
        }
        // enter returns the previously current instance. The finally restores it even if the tick
        // throws, so nested scopes unwind in order.
        UUID prev = Instances.enter(instance);
        try {
            original.call();
        } finally {
            Instances.exit(prev);
        }
    }
}
