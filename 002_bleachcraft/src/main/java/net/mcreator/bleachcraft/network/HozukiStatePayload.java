/*
 * Syncs an entity's Hozukimaru form and crest from the server to clients by turning a
 * HozukimaruState.Snapshot into wire fields and back. of flattens a snapshot into the form's
 * ordinal and the crest, snapshot rebuilds one from them, and handle applies it through
 * HozukimaruState.applyClient on the main thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: the Hozukimaru form and crest of an entity, with the crest
 * kept within [0, 1].
 */
public record HozukiStatePayload(int entityId, int form, float crest) implements CustomPacketPayload {

	public static final Type<HozukiStatePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hozuki_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HozukiStatePayload> STREAM_CODEC = CustomPacketPayload.codec(
			(message, buffer) -> message.write(buffer), buffer -> new HozukiStatePayload(buffer));

	public HozukiStatePayload {
		// Clamping the ordinal to the Form range keeps the array lookup in snapshot in bounds,
		// even for a byte decoded from the network.
		form = Math.clamp(form, 0, HozukimaruState.Form.values().length - 1);
		// A NaN or infinite crest becomes 0, and finite values are clamped, e.g. 1.4 becomes 1.
		crest = Float.isFinite(crest) ? Math.max(0F, Math.min(1F, crest)) : 0F;
	}

	private HozukiStatePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readByte(), buffer.readFloat());
	}

	public static HozukiStatePayload of(int entityId, HozukimaruState.Snapshot snapshot) {
		// A null snapshot is sent as Snapshot.NONE, so callers need not check for null.
		HozukimaruState.Snapshot s = snapshot == null ? HozukimaruState.Snapshot.NONE : snapshot;
		return new HozukiStatePayload(entityId, s.form().ordinal(), s.crest());
	}

	public HozukimaruState.Snapshot snapshot() {
		return new HozukimaruState.Snapshot(HozukimaruState.Form.values()[form], crest);
	}

	public static void handle(HozukiStatePayload message, IPayloadContext context) {
		context.enqueueWork(() -> HozukimaruState.applyClient(message.entityId(), message.snapshot()));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeByte(form);
		buffer.writeFloat(crest);
	}
}
