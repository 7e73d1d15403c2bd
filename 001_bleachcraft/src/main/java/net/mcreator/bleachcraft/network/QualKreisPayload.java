/*
 * Sends one Qual Kreis cast cue from server to client: phase, caster, target, anchor, hitbox size,
 * two eight-slot height tables and up to eight recorded slabs of block snapshots. The compact
 * constructor clamps or replaces every field. The buffer constructor, simple and withAnchor all
 * pass through it, so decoded values obey the same limits as values built on the server. write and
 * the buffer constructor must keep the same field order.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.QualKreisMath;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Qual Kreis cue (server → client). Carries the hitbox geometry, the strike
 * heights and the recorded slab blocks for one cast in a single packet.
 */
public record QualKreisPayload(
		int casterId,
		Phase phase,
		long gameTime,
		int targetId,
		Vec3 anchor,
		float bearing0,
		float width,
		float depth,
		float height,
		boolean crush,
		float[] footY,
		float[] strikeY,
		List<SlabBlocks> slabs) implements CustomPacketPayload {

	public enum Phase {START, CANCEL, CLEAR}

	public static final CustomPacketPayload.Type<QualKreisPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "qual_kreis"));
	public static final StreamCodec<RegistryFriendlyByteBuf, QualKreisPayload> STREAM_CODEC =
			CustomPacketPayload.codec(QualKreisPayload::write, QualKreisPayload::new);

	/**
	 * Sizes outside [0.1, 64] are clamped, so width 100 becomes 64. A NaN or infinite size takes
	 * its fallback, and depth falls back to the already clamped width, so a NaN depth with width 2
	 * gives 2. A null or non-finite anchor becomes Vec3.ZERO, a null phase becomes CLEAR, and a
	 * targetId below -1 is raised to -1.
	 */
	public QualKreisPayload {
		casterId = Math.max(0, casterId);
		phase = phase == null ? Phase.CLEAR : phase;
		gameTime = Math.max(0L, gameTime);
		targetId = Math.max(-1, targetId);
		anchor = anchor == null || !anchor.isFinite() ? Vec3.ZERO : anchor;
		bearing0 = Float.isFinite(bearing0) ? bearing0 : 0f;
		width = clampSize(width, 0.6f);
		depth = clampSize(depth, width);
		height = clampSize(height, 1.8f);
		footY = heights(footY);
		strikeY = heights(strikeY);
		// Null slabs are dropped and only the first eight non-null ones are kept. List.copyOf
		// leaves the record holding an unmodifiable list.
		List<SlabBlocks> kept = new ArrayList<>();
		if (slabs != null) {
			for (SlabBlocks slab : slabs) {
				if (slab != null && kept.size() < 8) kept.add(slab);
			}
		}
		slabs = List.copyOf(kept);
	}

	private QualKreisPayload(RegistryFriendlyByteBuf buffer) {
		// Java evaluates arguments left to right, so the reads happen in exactly the order write
		// emitted the fields.
		this(
				buffer.readVarInt(),
				phaseOf(buffer.readByte()),
				buffer.readVarLong(),
				// no target = -1 → 0; a real entity id N → N + 1
				buffer.readVarInt() - 1,
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readFloat(),
				buffer.readBoolean(),
				readFloats(buffer),
				readFloats(buffer),
				readSlabs(buffer));
	}

	/** A cue without target, geometry or slabs. */
	public static QualKreisPayload simple(int casterId, Phase phase, long gameTime) {
		return new QualKreisPayload(casterId, phase, gameTime, -1, Vec3.ZERO,
				0f, 0.6f, 0.6f, 1.8f, false, null, null, List.of());
	}

	/**
	 * Returns a copy with a new anchor. The copy goes through the compact constructor, so a null
	 * or non-finite point is stored as Vec3.ZERO.
	 */
	public QualKreisPayload withAnchor(Vec3 point) {
		return new QualKreisPayload(casterId, phase, gameTime, targetId, point,
				bearing0, width, depth, height, crush, footY, strikeY, slabs);
	}

	private static float clampSize(float v, float fallback) {
		return Float.isFinite(v) ? Math.clamp(v, 0.1f, 64f) : fallback;
	}

	/** Always an 8-float array, each value clamped to [-32, 32]. */
	private static float[] heights(float[] values) {
		// Shorter input is zero-padded and longer input truncated. Three values give those three
		// plus five zeros, ten values keep the first eight, and a NaN entry becomes 0.
		float[] out = new float[8];
		if (values != null) {
			for (int i = 0; i < out.length && i < values.length; i++) {
				out[i] = Float.isFinite(values[i]) ? Math.clamp(values[i], -32f, 32f) : 0f;
			}
		}
		return out;
	}

	/** The declared hitbox. */
	public QualKreisMath.Hitbox hitbox() {
		return new QualKreisMath.Hitbox(width, depth, height);
	}

	/**
	 * Widens each value to double. The length is always eight because the constructor builds footY
	 * through heights.
	 */
	public double[] footYs() {
		double[] out = new double[footY.length];
		for (int i = 0; i < out.length; i++) out[i] = footY[i];
		return out;
	}

	public double[] strikeYs() {
		double[] out = new double[strikeY.length];
		for (int i = 0; i < out.length; i++) out[i] = strikeY[i];
		return out;
	}

	/** One slab's recorded snapshot: slab index (0–7), packed block positions, block-state ids. */
	public record SlabBlocks(int k, long[] positions, int[] states) {
		/**
		 * Both arrays are cut to the shorter of the two lengths, capped at 32, so positions and
		 * states pair up by index. For example, 40 positions and 35 states leave 32 of each. A
		 * null array becomes empty, and a k outside 0–7 is clamped.
		 */
		public SlabBlocks {
			k = Math.clamp(k, 0, 7);
			positions = positions == null ? new long[0] : positions;
			states = states == null ? new int[0] : states;
			int n = Math.min(Math.min(positions.length, states.length), 32);
			if (positions.length != n) positions = Arrays.copyOf(positions, n);
			if (states.length != n) states = Arrays.copyOf(states, n);
		}

		public List<BlockPos> blockPositions() {
			List<BlockPos> out = new ArrayList<>(positions.length);
			for (long packed : positions) out.add(BlockPos.of(packed));
			return out;
		}
	}

	/**
	 * The byte is read signed, so values 128 and above arrive negative and decode as CLEAR, as
	 * does any ordinal past the end of the enum.
	 */
	private static Phase phaseOf(int ordinal) {
		Phase[] all = Phase.values();
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : Phase.CLEAR;
	}

	private static float[] readFloats(RegistryFriendlyByteBuf buffer) {
		int n = Math.min(buffer.readVarInt(), 8);
		float[] out = new float[n];
		for (int i = 0; i < n; i++) out[i] = buffer.readFloat();
		return out;
	}

	/**
	 * Each slab is read as index, entry count capped at 32, then pairs of packed position and
	 * state id, matching the slab loop in write.
	 */
	private static List<SlabBlocks> readSlabs(RegistryFriendlyByteBuf buffer) {
		int n = Math.min(buffer.readVarInt(), 8);
		List<SlabBlocks> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			int k = buffer.readVarInt();
			int count = Math.min(buffer.readVarInt(), 32);
			long[] positions = new long[count];
			int[] states = new int[count];
			for (int j = 0; j < count; j++) {
				positions[j] = buffer.readLong();
				states[j] = buffer.readVarInt();
			}
			out.add(new SlabBlocks(k, positions, states));
		}
		return out;
	}

	public static void handle(QualKreisPayload payload, IPayloadContext context) {
		// Runs on the main thread. The client class is resolved by name at run time, and any
		// lookup or invocation failure is logged as a warning rather than thrown.
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.heilig.QualKreisClient")
						.getMethod("accept", QualKreisPayload.class)
						.invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException
					| IllegalAccessException | InvocationTargetException exception) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Qual Kreis cue", exception);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(casterId);
		buffer.writeByte(phase.ordinal());
		buffer.writeVarLong(gameTime);
		// Shifted by one so the no-target value -1 goes out as 0 and the VarInt stays
		// non-negative. The reader subtracts one again.
		buffer.writeVarInt(targetId + 1);
		buffer.writeDouble(anchor.x);
		buffer.writeDouble(anchor.y);
		buffer.writeDouble(anchor.z);
		buffer.writeFloat(bearing0);
		buffer.writeFloat(width);
		buffer.writeFloat(depth);
		buffer.writeFloat(height);
		buffer.writeBoolean(crush);
		writeFloats(buffer, footY);
		writeFloats(buffer, strikeY);
		buffer.writeVarInt(slabs.size());
		for (SlabBlocks slab : slabs) {
			buffer.writeVarInt(slab.k());
			buffer.writeVarInt(slab.positions().length);
			for (int j = 0; j < slab.positions().length; j++) {
				buffer.writeLong(slab.positions()[j]);
				buffer.writeVarInt(slab.states()[j]);
			}
		}
	}

	private static void writeFloats(RegistryFriendlyByteBuf buffer, float[] values) {
		buffer.writeVarInt(values.length);
		for (float value : values) buffer.writeFloat(value);
	}
}
