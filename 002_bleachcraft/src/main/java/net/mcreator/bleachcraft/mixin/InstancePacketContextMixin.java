package net.mcreator.bleachcraft.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.UUID;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.PacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Handles every serverbound packet inside the <b>sender's</b> instance, by wrapping
 * {@code PacketProcessor.ListenerAndPacket.handle}.
 *
 * <p>Only {@link ServerGamePacketListenerImpl} packets are scoped; other listeners, and players for
 * whom {@link Instances#instanceOf} returns null, run unscoped.
 */
@Mixin(targets = "net.minecraft.network.PacketProcessor$ListenerAndPacket")
public abstract class InstancePacketContextMixin {

    @Shadow
    public abstract PacketListener listener();

    @WrapMethod(method = "handle")
    private void bleachcraft$handleInInstance(Operation<Void> original) {
        // Only game-phase listeners carry a player. Every other listener type yields null and runs
        // unscoped.
        UUID instance = this.listener() instanceof ServerGamePacketListenerImpl game
                ? Instances.instanceOf(game.player)
                : null;
        if (instance == null) {
            original.call();
            return;
        }
        // The previous scope is restored even if the handler throws, so nested enters unwind
        // correctly.
        UUID prev = Instances.enter(instance);
        try {
            original.call();
        } finally {
            Instances.exit(prev);
        }
    }
}
