/*
 * Runs melee root motion on the server. The server moves the player itself, and incoming move
 * packets are then shifted by the motion the client has not yet confirmed. A ledger holds that
 * outstanding motion and is shared by every method here. canApplyRootMotion gates each push,
 * publishRootMotion records it and sends it to the client, and acknowledgeRootMotion retires it
 * once the client confirms. rebaseRootMotion adds what is still pending to each move packet, and
 * any real teleport clears the ledger. The ledger is also reset whenever the listener's player or
 * level differs from the one last seen.
 */
package net.mcreator.bleachcraft.mixin;

import java.util.Set;

import net.mcreator.bleachcraft.combat.melee.RootMotionConnection;
import net.mcreator.bleachcraft.combat.melee.RootMotionLedger;
import net.mcreator.bleachcraft.network.MeleeRootMotionPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerRootMotionMixin implements RootMotionConnection {
	@Shadow
	public ServerPlayer player;
	@Shadow
	private Vec3 awaitingPositionFromClient;

	@Unique
	private final RootMotionLedger bleachcraft$rootLedger = new RootMotionLedger();
	@Unique
	private ServerPlayer bleachcraft$rootOwner;
	@Unique
	private Object bleachcraft$rootLevel;

	@Unique
	private void bleachcraft$rootContext() {
		if (bleachcraft$rootOwner != player || bleachcraft$rootLevel != player.level()) {
			bleachcraft$rootLedger.resetForTeleport();
			bleachcraft$rootOwner = player;
			bleachcraft$rootLevel = player.level();
		}
	}

	@Override
	public boolean bleachcraft$canApplyRootMotion() {
		bleachcraft$rootContext();
		if (awaitingPositionFromClient != null)
			return false;
		if (bleachcraft$rootLedger.full()) {
			player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
			return false;
		}
		return true;
	}

	@Override
	public void bleachcraft$publishRootMotion(Vec3 delta, boolean vertical, boolean grounded) {
		long sequence = bleachcraft$rootLedger.issue(delta, vertical);
		player.connection.resetPosition();
		PacketDistributor.sendToPlayer(player, new MeleeRootMotionPayload(sequence, delta, vertical, grounded));
	}

	@Override
	public void bleachcraft$acknowledgeRootMotion(long sequence) {
		bleachcraft$rootContext();
		bleachcraft$rootLedger.acknowledge(sequence);
	}

	// Shifts client-reported positions by the root motion the client has not yet acknowledged.
	@ModifyVariable(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V", shift = At.Shift.AFTER), argsOnly = true, ordinal = 0)
	private ServerboundMovePlayerPacket bleachcraft$rebaseRootMotion(ServerboundMovePlayerPacket packet) {
		bleachcraft$rootContext();
		Vec3 offset = bleachcraft$rootLedger.offset();
		if (awaitingPositionFromClient != null)
			return packet;
		boolean vertical = bleachcraft$rootLedger.verticalPending();
		if (offset.lengthSqr() < 1.0E-18 && !vertical)
			return packet;
		// With vertical motion pending, the client's ground flag may predate the push, so the
		// server's own onGround is used instead.
		boolean grounded = vertical ? player.onGround() : packet.isOnGround();
		// A packet without a position is rebuilt only to carry the corrected ground flag, keeping
		// its rotation if it had one.
		if (!packet.hasPosition()) {
			if (!vertical)
				return packet;
			return packet.hasRotation() ? new ServerboundMovePlayerPacket.Rot(packet.getYRot(0.0F), packet.getXRot(0.0F), grounded, packet.horizontalCollision())
					: new ServerboundMovePlayerPacket.StatusOnly(grounded, packet.horizontalCollision());
		}
		// The client's reported position plus the unacknowledged offset. For example, a report of
		// (10, 64, 5) with a pending offset of (1.5, 0, 0) becomes (11.5, 64, 5).
		Vec3 position = new Vec3(packet.getX(0.0), packet.getY(0.0), packet.getZ(0.0)).add(offset);
		return packet.hasRotation() ? new ServerboundMovePlayerPacket.PosRot(position, packet.getYRot(0.0F), packet.getXRot(0.0F), grounded, packet.horizontalCollision())
				: new ServerboundMovePlayerPacket.Pos(position, grounded, packet.horizontalCollision());
	}

	@Inject(method = "teleport(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V", at = @At("HEAD"))
	private void bleachcraft$realTeleport(PositionMoveRotation destination, Set<Relative> relatives, CallbackInfo ci) {
		bleachcraft$rootLedger.resetForTeleport();
	}
}
