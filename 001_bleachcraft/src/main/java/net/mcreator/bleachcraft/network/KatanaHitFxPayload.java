/*
 * Sends a katana impact from the server to clients: the attacker and target entity ids, a slash
 * index and a humanoid flag. The compact constructor bounds the slash index so that it fits the
 * single byte the codec uses. `handle` runs on the main thread and invokes a static `hit` method,
 * not `accept`, on a client class looked up by name.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-authoritative katana impact cue, delivered to the client-side
 * katana melee effects handler.
 */
public record KatanaHitFxPayload(int attackerId, int targetId, int slash,
		boolean humanoid) implements CustomPacketPayload {

	public static final Type<KatanaHitFxPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "katana_hit_fx"));
	public static final StreamCodec<RegistryFriendlyByteBuf, KatanaHitFxPayload> STREAM_CODEC =
			CustomPacketPayload.codec(KatanaHitFxPayload::write, KatanaHitFxPayload::new);

	/**
	 * Clamps both freshly built and decoded values, so for example 7 becomes 4 and -2 becomes 0,
	 * and the byte written in `write` is always in 0..4.
	 */
	public KatanaHitFxPayload {
		slash = Math.clamp(slash, 0, 4);
	}

	private KatanaHitFxPayload(RegistryFriendlyByteBuf buffer) {
		// The slash index is read as a byte and then clamped again by the compact constructor.
		this(buffer.readVarInt(), buffer.readVarInt(), buffer.readByte(), buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(attackerId);
		buffer.writeVarInt(targetId);
		buffer.writeByte(slash);
		buffer.writeBoolean(humanoid);
	}

	public static void handle(KatanaHitFxPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// Looks up the method named `hit`, so renaming it in the client class breaks
				// delivery and only produces a logged warning.
				Class.forName("net.mcreator.bleachcraft.client.vfx.KatanaMeleeVfxClient")
						.getMethod("hit", KatanaHitFxPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver katana hit cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
