/*
 * Carries an ammo and reload snapshot from the server to one player's client, where it feeds a HUD
 * class. send builds a payload, which the constructor clamps, and sends it to a single player. The
 * codec writes the six fields in a fixed order, and the buffer constructor reads them back in the
 * same order. handle then queues applyOnClient on the client thread, which passes the values to a
 * client class looked up by name and only logs a warning if that fails.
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

public record ExplodeAmmoPayload(
	int count,
	int max,
	int reloadTicksLeft,
	int reloadTotalTicks,
	boolean vollstandig,
	int lastDelta
) implements CustomPacketPayload {

	public static final Type<ExplodeAmmoPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "explode_ammo"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ExplodeAmmoPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ExplodeAmmoPayload::write, ExplodeAmmoPayload::new);
 
	/**
	 * Decoding also goes through this constructor, so both sides get the same clamping. max is at
	 * least 1 and count is pushed into 0..max, so count 7 with max 5 becomes 5, and max 0 becomes
	 * 1. lastDelta is left as given, which is why write sends it as a fixed four-byte int so that
	 * negative values survive.
	 */
	public ExplodeAmmoPayload {
		max = Math.max(1, max);
		count = Math.max(0, Math.min(max, count));
		reloadTicksLeft = Math.max(0, reloadTicksLeft);
		reloadTotalTicks = Math.max(0, reloadTotalTicks);
	}

	private ExplodeAmmoPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readInt());
	}

	public static void send(
			ServerPlayer player,
			int count,
			int max,
			int reloadTicksLeft,
			int reloadTotalTicks,
			boolean vollstandig,
			int lastDelta
	) {
		if (player != null) {
			PacketDistributor.sendToPlayer(player,
					new ExplodeAmmoPayload(count, max, reloadTicksLeft, reloadTotalTicks, vollstandig, lastDelta));
		}
	}

	public static void handle(ExplodeAmmoPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(count);
		buffer.writeVarInt(max);
		buffer.writeVarInt(reloadTicksLeft);
		buffer.writeVarInt(reloadTotalTicks);
		buffer.writeBoolean(vollstandig);
		buffer.writeInt(lastDelta);
	}

	/** Reflective: the HUD state class must stay out of the dedicated-server class graph. */
	private static void applyOnClient(ExplodeAmmoPayload payload) {
		try {
			Class<?> state = Class.forName("net.mcreator.bleachcraft.client.hud.ExplodeAmmoClientState");
			state.getMethod("apply", int.class, int.class, int.class, int.class, boolean.class, int.class)
				.invoke(null, payload.count(), payload.max(), payload.reloadTicksLeft(),
					payload.reloadTotalTicks(), payload.vollstandig(), payload.lastDelta());
		} catch (ReflectiveOperationException exception) {
			BleachcraftMod.LOGGER.warn("Failed to apply Explode ammo payload", exception);
		}
	}
}
