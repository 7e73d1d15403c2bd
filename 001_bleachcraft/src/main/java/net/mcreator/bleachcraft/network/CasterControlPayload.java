/*
 * Carries a caster entity id, two tick counts and a yaw/pitch pair, and on receipt passes the
 * payload on the main thread to a client class looked up by name.
 */
package net.mcreator.bleachcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CasterControlPayload(int entityId, int inputTicks, int lookTicks, float yaw, float pitch) implements CustomPacketPayload {
	public static final Type<CasterControlPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "caster_control"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CasterControlPayload> STREAM_CODEC = CustomPacketPayload.codec(CasterControlPayload::write, CasterControlPayload::new);

	private CasterControlPayload(RegistryFriendlyByteBuf buf) {
		// Reads in the same order write uses: three varints, then yaw and pitch as floats.
		this(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(this.entityId);
		buf.writeVarInt(this.inputTicks);
		buf.writeVarInt(this.lookTicks);
		buf.writeFloat(this.yaw);
		buf.writeFloat(this.pitch);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(CasterControlPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.combat.CasterControlClient")
						.getMethod("accept", CasterControlPayload.class)
						.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				// Unlike the logging handlers of the debug and hold payloads, a failed lookup or
				// an exception from accept is rethrown, wrapped, inside the queued task.
				throw new IllegalStateException("Cannot apply caster control", exception);
			}
		});
	}
}
