/*
 * Carries one stomp cue for an entity id to the client: its kind, position, radius, duration in
 * ticks and seed. handle passes it by reflection to a client class's static accept method as
 * main-thread work. The compact constructor clamps fields on both the sending and the receiving
 * side. write and the buffer constructor share one field order.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.gillian.GillianStompMath;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GillianStompPayload(int gillianId, GillianStompMath.Kind kind, long gameTime, Vec3 at,
		float radius, int ticks, int seed) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<GillianStompPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "gillian_stomp"));
	public static final StreamCodec<RegistryFriendlyByteBuf, GillianStompPayload> STREAM_CODEC = CustomPacketPayload
			.codec(GillianStompPayload::write, GillianStompPayload::new);

	public GillianStompPayload {
		gillianId = Math.max(0, gillianId);
		// A null kind is treated as STOMP.
		kind = kind == null ? GillianStompMath.Kind.STOMP : kind;
		// Clamped here because write encodes gameTime as a VarLong with no further check.
		gameTime = Math.max(0, gameTime);
		at = at != null && at.isFinite() ? at : Vec3.ZERO;
		// A non-finite radius falls back to 9. A finite one is clamped into 0.5..64, so 100
		// becomes 64 and 0.1 becomes 0.5.
		radius = Float.isFinite(radius) ? Math.clamp(radius, 0.5F, 64.0F) : 9.0F;
		// Ticks are kept within 0..200, so write always sends a non-negative VarInt.
		ticks = Math.clamp(ticks, 0, 200);
	}

	/**
	 * The seed is not clamped and travels as a fixed-width int, so any value, including a negative
	 * one, arrives unchanged.
	 */
	private GillianStompPayload(RegistryFriendlyByteBuf input) {
		this(input.readVarInt(), kindOf(input.readByte()), input.readVarLong(),
				new Vec3(input.readDouble(), input.readDouble(), input.readDouble()),
				input.readFloat(), input.readVarInt(), input.readInt());
	}

	/**
	 * A byte outside the enum's ordinal range maps to STOMP.
	 */
	private static GillianStompMath.Kind kindOf(int ordinal) {
		GillianStompMath.Kind[] values = GillianStompMath.Kind.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : GillianStompMath.Kind.STOMP;
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(gillianId);
		output.writeByte(kind.ordinal());
		output.writeVarLong(gameTime);
		output.writeDouble(at.x);
		output.writeDouble(at.y);
		output.writeDouble(at.z);
		output.writeFloat(radius);
		output.writeVarInt(ticks);
		output.writeInt(seed);
	}

	/**
	 * A missing client class or method, or an exception thrown by accept, is logged, and the cue
	 * is dropped.
	 */
	public static void handle(GillianStompPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.gillian.GillianStompClient")
						.getMethod("accept", GillianStompPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Gillian stomp cue", exception);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
