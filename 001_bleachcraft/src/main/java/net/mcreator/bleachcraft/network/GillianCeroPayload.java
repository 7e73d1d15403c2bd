/*
 * Describes one phase (charge, fire or cancel) of a cero for the entity with the given id: its
 * origin, direction and length. handle passes it by reflection to a client class's static accept
 * method as main-thread work. The compact constructor normalises every field, so a record built on
 * the server and one decoded by the private buffer constructor both hold finite, in-range values.
 * write and that constructor use the same field order.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GillianCeroPayload(int gillianId, GillianCeroPayload.Phase phase, long gameTime, Vec3 mouth,
		Vec3 direction, float length) implements CustomPacketPayload {
	public enum Phase {
		CHARGE,
		FIRE,
		CANCEL
	}

	/**
	 * Ceiling that the constructor clamps length to.
	 */
	public static final float MAX_LENGTH = 160.0F;

	public static final CustomPacketPayload.Type<GillianCeroPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "gillian_cero"));
	public static final StreamCodec<RegistryFriendlyByteBuf, GillianCeroPayload> STREAM_CODEC = CustomPacketPayload
			.codec(GillianCeroPayload::write, GillianCeroPayload::new);

	public GillianCeroPayload {
		gillianId = Math.max(0, gillianId);
		// A null phase is treated as CANCEL.
		phase = phase == null ? Phase.CANCEL : phase;
		mouth = mouth != null && mouth.isFinite() ? mouth : Vec3.ZERO;
		// Direction is scaled to unit length. A null, non-finite or near-zero vector (squared
		// length up to 1.0E-8) falls back to (0, 0, 1).
		direction = direction != null && direction.isFinite() && direction.lengthSqr() > 1.0E-8 ? direction.normalize() : new Vec3(0, 0, 1);
		// NaN or infinite lengths become 0, and finite lengths are clamped into 0..160. For
		// example, 200 becomes 160 and -3 becomes 0.
		length = Float.isFinite(length) ? Math.clamp(length, 0.0F, MAX_LENGTH) : 0.0F;
	}

	private GillianCeroPayload(RegistryFriendlyByteBuf input) {
		this(input.readVarInt(), phaseOf(input.readByte()), input.readVarLong(),
				new Vec3(input.readDouble(), input.readDouble(), input.readDouble()),
				new Vec3(input.readFloat(), input.readFloat(), input.readFloat()), input.readFloat());
	}

	/**
	 * The ordinal comes from a signed byte. Anything outside the enum, such as -1 or 3, maps to
	 * CANCEL.
	 */
	private static Phase phaseOf(int ordinal) {
		Phase[] values = Phase.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Phase.CANCEL;
	}

	public static void handle(GillianCeroPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.gillian.GillianCeroClient")
						.getMethod("accept", GillianCeroPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Gillian cero cue", exception);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(gillianId);
		output.writeByte(phase.ordinal());
		// gameTime is not clamped in the constructor, so a negative value is sent as 0 here.
		output.writeVarLong(Math.max(0, gameTime));
		output.writeDouble(mouth.x);
		output.writeDouble(mouth.y);
		output.writeDouble(mouth.z);
		output.writeFloat((float) direction.x);
		output.writeFloat((float) direction.y);
		output.writeFloat((float) direction.z);
		output.writeFloat(length);
	}
}
