package net.mcreator.bleachcraft.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.UUID;

import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scopes server-level entity ticks to the instance of the ticked entity, and keeps particle and
 * explosion packets from reaching players they are not allowed to reach across instances.
 */
@Mixin(ServerLevel.class)
public abstract class InstanceServerLevelMixin {

    /**
     * Each entity's tick runs in that entity's own instance. Entities in none tick with the
     * current scope.
     */
    @WrapMethod(method = "tickNonPassenger")
    private void bleachcraft$tickInInstance(Entity entity, Operation<Void> original) {
        UUID instance = Instances.instanceOf(entity);
        if (instance == null) {
            original.call(entity);
            return;
        }
        UUID prev = Instances.enter(instance);
        try {
            original.call(entity);
        } finally {
            Instances.exit(prev);
        }
    }

    /**
     * Scopes a <b>passenger</b>'s tick to the passenger's own instance, not the vehicle's: passengers
     * are ticked through {@code tickPassenger} and so miss the wrap above.
     */
    @WrapMethod(method = "tickPassenger")
    private void bleachcraft$tickPassengerInInstance(Entity vehicle, Entity passenger, Operation<Void> original) {
        // Uses the passenger's instance, not the vehicle's. A vehicle and its rider in different
        // instances each tick in their own.
        UUID instance = Instances.instanceOf(passenger);
        if (instance == null) {
            original.call(vehicle, passenger);
            return;
        }
        UUID prev = Instances.enter(instance);
        try {
            original.call(vehicle, passenger);
        } finally {
            Instances.exit(prev);
        }
    }

    /**
     * While an instance is current, skips sending a particle packet to a player the current instance
     * may not send to.
     */
    @WrapOperation(method = "sendParticles(Lnet/minecraft/core/particles/ParticleOptions;ZZDDDIDDDD)I",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;sendParticles(Lnet/minecraft/server/level/ServerPlayer;ZDDDLnet/minecraft/network/protocol/Packet;)Z"))
    private boolean bleachcraft$instanceParticles(ServerLevel level, ServerPlayer player, boolean override,
            double x, double y, double z, Packet<?> packet,
            Operation<Boolean> original) {
        // Outside any instance, particles go out as vanilla sends them. Returning false reports
        // the packet as not sent to that player.
        if (Instances.current() != null && !Instances.sendAllowed(player)) return false;
        return original.call(level, player, override, x, y, z, packet);
    }

    /**
     * While an instance area is active in the receiver's level, sends an explosion packet only if
     * {@link Instances#sendAllowed(ServerPlayer, Entity)} allows it for the explosion's source.
     */
    @WrapWithCondition(method = "explode", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;send(Lnet/minecraft/network/protocol/Packet;)V"))
    private boolean bleachcraft$instanceExplosion(ServerGamePacketListenerImpl conn,
            Packet<?> packet, @Local(argsOnly = true) Entity source) {
        // The check uses the receiver's level. Where no area is active there, every player gets
        // the packet.
        if (!Instances.areaActive(conn.player.level())) return true;
        // source may be null for an explosion without a causing entity, and it is passed on as is.
        return Instances.sendAllowed(conn.player, source);
    }
}
