/*
 * Carries the start or cancel of the Senbonzakura release overlay from server to client. start
 * fills every field, while cancel sends only the caster id with zeroed fields and an empty stack.
 * The compact constructor clamps kind and replaces a bad origin, a bad yaw or a null sword, so
 * write can encode any instance. handle passes the decoded record on the main thread to a client
 * class found by name.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: the Senbonzakura release overlay cue. `kind` START carries the caster's
 * origin, yaw and the held-sword stack; CANCEL cuts the overlay.
 */
public record SenbonzakuraReleasePayload(int kind, int casterId, int castId, long tick, Vec3 origin, float yaw,
		ItemStack sword) implements CustomPacketPayload {

	/**
	 * kind is clamped into START..CANCEL, so 5 becomes CANCEL.
	 */
	public static final int START = 0, CANCEL = 1;

	public static final CustomPacketPayload.Type<SenbonzakuraReleasePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_release"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SenbonzakuraReleasePayload> STREAM_CODEC = CustomPacketPayload
			.codec((v, buf) -> v.write(buf), SenbonzakuraReleasePayload::new);

	public SenbonzakuraReleasePayload {
		kind = Math.clamp(kind, START, CANCEL);
		origin = origin == null || !Double.isFinite(origin.x) || !Double.isFinite(origin.y)
				|| !Double.isFinite(origin.z) ? Vec3.ZERO : origin;
		yaw = Float.isFinite(yaw) ? yaw : 0f;
		// A null sword becomes ItemStack.EMPTY, so write hands the codec a stack, never null.
		sword = sword == null ? ItemStack.EMPTY : sword;
	}

	private SenbonzakuraReleasePayload(RegistryFriendlyByteBuf buf) {
		// Reads kind, ids, tick, the three origin doubles, yaw and the optional stack in write's
		// order, then runs the compact constructor.
		this(buf.readByte(), buf.readVarInt(), buf.readInt(), buf.readVarLong(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(),
				ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
	}

	public static SenbonzakuraReleasePayload start(int casterId, int castId, long tick, Vec3 origin, float yaw,
			ItemStack sword) {
		return new SenbonzakuraReleasePayload(START, casterId, castId, tick, origin, yaw, sword);
	}

	public static SenbonzakuraReleasePayload cancel(int casterId) {
		// Only kind and casterId take caller values; the other fields are zero or empty.
		return new SenbonzakuraReleasePayload(CANCEL, casterId, 0, 0L, Vec3.ZERO, 0f, ItemStack.EMPTY);
	}

	public static void handle(SenbonzakuraReleasePayload msg, IPayloadContext context) {
		// Delivered on the main thread. Failure to find the client class or its static accept
		// method, or an exception inside accept, is logged as a warning.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.vfx.SenbonzakuraReleaseClient")
						.getMethod("accept", SenbonzakuraReleasePayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException ex) {
				BleachcraftMod.LOGGER.warn("Failed to deliver the Senbonzakura release cue", ex);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(kind);
		buf.writeVarInt(casterId);
		buf.writeInt(castId);
		buf.writeVarLong(tick);
		buf.writeDouble(origin.x);
		buf.writeDouble(origin.y);
		buf.writeDouble(origin.z);
		buf.writeFloat(yaw);
		ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, sword);
	}
}
