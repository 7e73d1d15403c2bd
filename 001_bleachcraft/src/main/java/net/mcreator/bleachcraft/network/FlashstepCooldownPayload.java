/*
 * Carries a remaining/total tick pair from the server to one player and hands it to a client-side
 * hotbar state class. The server calls send. The codec writes both values as VarInts through write
 * and rebuilds them through the private buffer constructor. On the client, handle queues
 * applyOnClient as main-thread work, and applyOnClient reaches the hotbar class by reflection.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C mirror of {@link FlashstepUsePayload}: carries the Flashstep cooldown state to the
 * client hotbar.
 */
public record FlashstepCooldownPayload(int remainingTicks, int totalTicks) implements CustomPacketPayload {
	public static final Type<FlashstepCooldownPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "flashstep_cooldown"));

	public static final StreamCodec<RegistryFriendlyByteBuf, FlashstepCooldownPayload> STREAM_CODEC = CustomPacketPayload
			.codec(FlashstepCooldownPayload::write, FlashstepCooldownPayload::new);

	/**
	 * Negative tick counts become 0, so write never encodes a negative VarInt and both ends of the
	 * codec see the same values. For example, (-5, 40) becomes (0, 40).
	 */
	public FlashstepCooldownPayload {
		remainingTicks = Math.max(0, remainingTicks);
		totalTicks = Math.max(0, totalTicks);
	}

	private FlashstepCooldownPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readVarInt());
	}

	/**
	 * A null player is skipped and nothing is sent.
	 */
	public static void send(ServerPlayer player, int remainingTicks, int totalTicks) {
		if (player != null)
			PacketDistributor.sendToPlayer(player, new FlashstepCooldownPayload(remainingTicks, totalTicks));
	}

	public static void handle(final FlashstepCooldownPayload data, final IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(data));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(remainingTicks);
		buffer.writeVarInt(totalTicks);
	}

	/**
	 * The target class and its static (int, int) method are looked up by name on every call. A
	 * missing class or method, or an exception inside it, is logged as a warning instead of being
	 * thrown.
	 */
	private static void applyOnClient(FlashstepCooldownPayload data) {
		try {
			Class<?> state = Class.forName("net.mcreator.bleachcraft.client.hotbar.BattleHotbarClientState");
			state.getMethod("setFlashstepCooldown", int.class, int.class).invoke(null, data.remainingTicks(), data.totalTicks());
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to apply Flashstep cooldown payload", e);
		}
	}
}
