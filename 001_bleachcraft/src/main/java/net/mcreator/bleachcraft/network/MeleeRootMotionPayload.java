/*
 * Delivers one numbered movement step, a delta vector plus vertical and grounded flags, to
 * MeleeRootMotionClient.accept. That method is found by reflection and run on the main thread.
 * Unlike the logging handlers of the other payloads here, a failure is rethrown as an
 * IllegalStateException.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.Method;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MeleeRootMotionPayload(long sequence, Vec3 delta, boolean vertical, boolean grounded) implements CustomPacketPayload {
	public static final Type<MeleeRootMotionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "melee_root_motion"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MeleeRootMotionPayload> STREAM_CODEC = CustomPacketPayload.codec(
			MeleeRootMotionPayload::write, MeleeRootMotionPayload::new
	);

	private MeleeRootMotionPayload(RegistryFriendlyByteBuf buffer) {
		// Read order matches write: a varlong sequence, three doubles, then vertical before
		// grounded. Swapping the two boolean reads would silently swap the flags.
		this(buffer.readVarLong(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readBoolean(), buffer.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarLong(sequence); buffer.writeDouble(delta.x); buffer.writeDouble(delta.y); buffer.writeDouble(delta.z);
		buffer.writeBoolean(vertical); buffer.writeBoolean(grounded);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(MeleeRootMotionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class<?> client = Class.forName("net.mcreator.bleachcraft.client.MeleeRootMotionClient");
				Method method = client.getMethod("accept", MeleeRootMotionPayload.class);
				method.invoke(null, payload);
			} catch (ReflectiveOperationException exception) {
				// Any reflective failure, including an exception thrown inside accept, is wrapped
				// and rethrown from the queued task instead of being swallowed.
				throw new IllegalStateException("Cannot apply authoritative melee movement", exception);
			}
		});
	}
}
