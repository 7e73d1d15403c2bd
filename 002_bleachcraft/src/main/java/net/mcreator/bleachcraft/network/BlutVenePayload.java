/*
 * A server-to-client payload for a hit on a Blut Vene wearer. It carries the entity id, a hit
 * point as three floats and a strength. Fields are written and read in that order, and the client
 * handler passes the payload to BlutVeneClient on the client thread. strengthFor gives the server
 * the strength to send.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: a hit on a Blut Vene wearer, at a point local to the wearer's body, with a
 * strength from 0 to 1 that sizes the ring it leaves.
 */
public record BlutVenePayload(int entityId, float localX, float localY, float localZ, float strength) implements CustomPacketPayload {
	public static final Type<BlutVenePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "blut_vene"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BlutVenePayload> STREAM_CODEC =
			CustomPacketPayload.codec(BlutVenePayload::write, BlutVenePayload::new);

	private BlutVenePayload(RegistryFriendlyByteBuf buffer) {
		// Read order matches write: id, then local x, y, z, then strength.
		this(buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	/** The share of the wearer's max health the hit took, from 0 to 1. */
	public static float strengthFor(float damage, float maxHealth) {
		// Max health below 1 counts as 1, so the result stays finite. Damage 30 against 20 max
		// health gives 1.5, clamped to 1. Damage 0.5 against 0 max health gives 0.5.
		return Math.clamp(damage / Math.max(1.0F, maxHealth), 0.0F, 1.0F);
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(entityId);
		buffer.writeFloat(localX);
		buffer.writeFloat(localY);
		buffer.writeFloat(localZ);
		buffer.writeFloat(strength);
	}

	public static void handle(BlutVenePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> BlutVeneClient.accept(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
