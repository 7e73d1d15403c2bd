/*
 * Pushes one player's Explode ammo and reload state to the client HUD state. The compact
 * constructor clamps values on both send and decode: max is at least 1, count lies within 0..max,
 * and both reload tick counts are at least 0. lastDelta stays signed. Fields go on the wire in
 * declaration order, the four counts as varints and lastDelta as a fixed four-byte int, and the
 * client applies them through a reflective call to ExplodeAmmoClientState.apply.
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

public record ExplodeAmmoPayload(int count, int max, int reloadTicksLeft, int reloadTotalTicks,
		boolean vollstandig, int lastDelta) implements CustomPacketPayload {

	public static final Type<ExplodeAmmoPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "explode_ammo"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ExplodeAmmoPayload> STREAM_CODEC = CustomPacketPayload
			.codec(ExplodeAmmoPayload::write, ExplodeAmmoPayload::new);

	public ExplodeAmmoPayload {
		// max is clamped before count so that count uses the corrected bound; for example, max 0
		// and count 5 give max 1 and count 1.
		max = Math.max(1, max);
		count = Math.max(0, Math.min(max, count));
		reloadTicksLeft = Math.max(0, reloadTicksLeft);
		reloadTotalTicks = Math.max(0, reloadTotalTicks);
	}

	private ExplodeAmmoPayload(RegistryFriendlyByteBuf buffer) {
		// Reads fields in the same order and with the same encodings as write. Changing one side
		// without the other shifts every later field.
		this(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
				buffer.readBoolean(), buffer.readInt());
	}

	public static void send(ServerPlayer player, int count, int max, int reloadTicksLeft, int reloadTotalTicks,
			boolean vollstandig, int lastDelta) {
		// A null player is ignored and nothing is sent.
		if (player == null)
			return;
		PacketDistributor.sendToPlayer(player, new ExplodeAmmoPayload(count, max, reloadTicksLeft,
				reloadTotalTicks, vollstandig, lastDelta));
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
		// lastDelta is the only field left unclamped and may be negative. It is written as a fixed
		// int and must be read with readInt.
		buffer.writeInt(lastDelta);
	}

	private static void applyOnClient(ExplodeAmmoPayload payload) {
		try {
			Class<?> state = Class.forName("net.mcreator.bleachcraft.client.hud.ExplodeAmmoClientState");
			// The parameter types must match apply's signature exactly, primitives included. A
			// lookup or invocation failure is logged as a warning.
			state.getMethod("apply", int.class, int.class, int.class, int.class, boolean.class, int.class)
					.invoke(null, payload.count(), payload.max(), payload.reloadTicksLeft(),
							payload.reloadTotalTicks(), payload.vollstandig(), payload.lastDelta());
		} catch (ReflectiveOperationException exception) {
			BleachcraftMod.LOGGER.warn("Failed to apply Explode ammo payload", exception);
		}
	}
}
