/*
 * Carries one presentation step of Heilig Geschoss: a phase for one orb, with caster, target,
 * point and flight shape. The constructor clamps every value so decoded data stays in range. The
 * handler queues the payload onto the main thread and passes it by reflection to a client class's
 * accept method.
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

/**
 * Heilig Geschoss presentation-only cue, forwarded to the client handler by reflection.
 */
public record HeiligGeschossPayload(int casterId, Phase phase, int orb, long gameTime, int targetId, Vec3 point,
        float flightSeconds, float apex, float side) implements CustomPacketPayload {
	/** Number of orbs; orb indices run from 0 to {@code ORBS - 1}. */
	public static final int ORBS = 4;
	public enum Phase { SUMMON, LAUNCH, IMPACT, FADE, CLEAR }
	public static final CustomPacketPayload.Type<HeiligGeschossPayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("bleachcraft", "heilig_geschoss"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HeiligGeschossPayload> STREAM_CODEC =
		CustomPacketPayload.codec(HeiligGeschossPayload::write, HeiligGeschossPayload::new);

	/**
	 * Non-finite floats become 0 and finite ones are clamped, so side -5 becomes -2 and a NaN apex
	 * becomes 0.
	 */
	public HeiligGeschossPayload {
		casterId = Math.max(0, casterId);
		phase = phase == null ? Phase.CLEAR : phase;
		// An orb of 7 becomes 3, the last valid index.
		orb = Math.clamp(orb, 0, ORBS - 1);
		targetId = Math.max(-1, targetId);
		point = point != null && point.isFinite() ? point : Vec3.ZERO;
		flightSeconds = Float.isFinite(flightSeconds) ? Math.clamp(flightSeconds, 0f, 2f) : 0f;
		apex = Float.isFinite(apex) ? Math.clamp(apex, 0f, 8f) : 0f;
		side = Float.isFinite(side) ? Math.clamp(side, -2f, 2f) : 0f;
	}

	private HeiligGeschossPayload(RegistryFriendlyByteBuf in) {
		// targetId is read back minus 1 to undo the shift in write; phase and orb arrive as signed
		// bytes and are range-checked afterward.
		this(in.readVarInt(), phaseOf(in.readByte()), in.readByte(), in.readVarLong(), in.readVarInt() - 1,
			new Vec3(in.readDouble(), in.readDouble(), in.readDouble()), in.readFloat(), in.readFloat(),
			in.readFloat());
	}

	private void write(RegistryFriendlyByteBuf out) {
		out.writeVarInt(casterId);
		out.writeByte(phase.ordinal());
		out.writeByte(orb);
		// The constructor does not clamp gameTime, so it is floored at 0 here before the varint is
		// written.
		out.writeVarLong(Math.max(0L, gameTime));
		out.writeVarInt(targetId + 1); // shift so the -1 sentinel costs varint 0
		out.writeDouble(point.x);
		out.writeDouble(point.y);
		out.writeDouble(point.z);
		out.writeFloat(flightSeconds);
		out.writeFloat(apex);
		out.writeFloat(side);
	}

	private static Phase phaseOf(int ordinal) {
		Phase[] all = Phase.values();
		// Any ordinal out of range, including a negative one from a signed byte, falls back to
		// CLEAR.
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : Phase.CLEAR;
	}

	public static void handle(HeiligGeschossPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.heilig.HeiligGeschossClient")
					.getMethod("accept", HeiligGeschossPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
				// A missing class or method, or an exception inside accept, is logged and the cue
				// is dropped.
				BleachcraftMod.LOGGER.warn("Failed to deliver Heilig Geschoss cue", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
