/*
 * Carries one server-to-client cue for the Sankt Zwinger effect: caster id, phase, tick stamps, a
 * ground anchor with a yaw, a strike index, index-aligned target ids and points, and ally ids. The
 * compact constructor normalises every field, so records built by the factory methods and records
 * decoded from a buffer pass through the same clamps and caps. STREAM_CODEC pairs the private
 * write method with the buffer constructor, which read fields in the same order. handle queues the
 * record on the payload context and hands it to a client class found by name, logging a warning if
 * that lookup or call fails.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.SanktZwingerMath;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The single S&gt;C channel of the Sankt Zwinger VFX.
 *
 * <p>Wire field order, exactly:
 * {@code casterId} (VarInt) · {@code phase} (byte ordinal) ·
 * {@code startTick} (VarLong) · {@code gameTime} (VarLong) ·
 * anchor X/Y/Z (Double) · {@code yaw} (Float) · {@code strike} (byte) ·
 * target-id list (VarInt count, VarInt ids) · target XYZ list (VarInt count,
 * Doubles) · ally id list (VarInt count, VarInt ids).
 *
 * <p>Constructor invariants: target ids and points are kept index-aligned
 * (id[i] &lt;&gt; point[i]); a null id drops its pair, a non-finite point
 * falls back to the anchor, and the target lists are capped at
 * {@link #MAX_TARGETS}, the ally list at {@link #MAX_ALLIES}.
 */
public record SanktZwingerPayload(int casterId, Phase phase, long startTick, long gameTime, Vec3 anchor, float yaw,
		int strike, List<Integer> targetIds, List<Vec3> targets, List<Integer> allyIds) implements CustomPacketPayload {
	/**
	 * The constructor quietly truncates lists longer than these caps, but the decoders in ids and
	 * vecs throw on any count above them.
	 */
	public static final int MAX_TARGETS = 48;
	public static final int MAX_ALLIES = 32;

	/**
	 * Each phase travels as its ordinal in one byte, so reordering or inserting constants changes
	 * what existing byte values mean; an unknown ordinal decodes as CLEAR.
	 */
	public enum Phase {START, STRIKE, CANCEL, CLEAR, END}

	public static final CustomPacketPayload.Type<SanktZwingerPayload> TYPE = new CustomPacketPayload.Type(
			Identifier.fromNamespaceAndPath("bleachcraft", "sankt_zwinger"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SanktZwingerPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(msg, buf) -> msg.write(buf), buf -> new SanktZwingerPayload(buf));

	/**
	 * Negative ids and ticks are raised to zero, and a null phase becomes CLEAR.
	 */
	public SanktZwingerPayload {
		casterId = Math.max(0, casterId);
		phase = phase == null ? Phase.CLEAR : phase;
		startTick = Math.max(0L, startTick);
		gameTime = Math.max(0L, gameTime);
		anchor = finite(anchor, Vec3.ZERO);
		// A NaN or infinite yaw becomes 0; any finite yaw is passed through
		// SanktZwingerMath.wrapDeg before storing.
		yaw = Float.isFinite(yaw) ? (float) SanktZwingerMath.wrapDeg(yaw) : 0f;
		// Keeps the strike index in 0..4, so 7 becomes 4 and -1 becomes 0, which also guarantees
		// it fits the single byte write uses.
		strike = Math.clamp(strike, 0, 4);
		List<Integer> ids = new java.util.ArrayList<>();
		List<Vec3> points = new java.util.ArrayList<>();
		if (targetIds != null && targets != null) {
			// Only pairs up to the shorter list are read, then capped at MAX_TARGETS: 50 ids with
			// 49 points gives 48 pairs. A null id skips both the id and its point, so the two
			// lists stay index-aligned.
			int n = Math.min(Math.min(targetIds.size(), targets.size()), MAX_TARGETS);
			for (int i = 0; i < n; i++) {
				Integer id = targetIds.get(i);
				if (id != null) {
					ids.add(id);
					// The anchor has already been sanitised, so a null or non-finite point falls
					// back to a finite position.
					points.add(finite(targets.get(i), anchor));
				}
			}
		}
		// List.copyOf yields unmodifiable lists; no nulls can reach it because null ids were
		// skipped above.
		targetIds = List.copyOf(ids);
		targets = List.copyOf(points);
		List<Integer> allies = new java.util.ArrayList<>();
		if (allyIds != null) {
			for (Integer id : allyIds) {
				// The cap counts kept ids only, so null entries do not use up any of the 32 slots.
				if (allies.size() >= MAX_ALLIES)
					break;
				if (id != null)
					allies.add(id);
			}
		}
		allyIds = List.copyOf(allies);
	}

	private SanktZwingerPayload(RegistryFriendlyByteBuf buf) {
		// Arguments are evaluated left to right, so this read order must mirror write exactly. The
		// strike byte is read signed, and any negative value is clamped back to 0 by the
		// constructor.
		this(buf.readVarInt(), phaseOf(buf.readByte()), buf.readVarLong(), buf.readVarLong(), vec(buf), buf.readFloat(), buf.readByte(),
				ids(buf, MAX_TARGETS), vecs(buf), ids(buf, MAX_ALLIES));
	}

	private static Vec3 finite(Vec3 v, Vec3 fallback) {
		return v != null && v.isFinite() ? v : fallback;
	}

	/**
	 * Both startTick and gameTime are set to the same tick, with strike 0 and no targets or
	 * allies.
	 */
	public static SanktZwingerPayload start(int caster, long game, Vec3 anchor, float yaw) {
		return new SanktZwingerPayload(caster, Phase.START, game, game, anchor, yaw, 0, List.of(), List.of(), List.of());
	}

	public static SanktZwingerPayload strike(int caster, long started, long game, Vec3 anchor, float yaw, int strike,
			List<Integer> targetIds, List<Vec3> targets, List<Integer> allies) {
		return new SanktZwingerPayload(caster, Phase.STRIKE, started, game, anchor, yaw, strike, targetIds, targets, allies);
	}

	/**
	 * Builds a cue for any phase with strike 0 and empty lists, for phases that carry no target
	 * data.
	 */
	public static SanktZwingerPayload simple(int caster, Phase phase, long started, long game, Vec3 anchor, float yaw) {
		return new SanktZwingerPayload(caster, phase, started, game, anchor, yaw, 0, List.of(), List.of(), List.of());
	}

	/** The ward frame, rebuilt from the anchor + yaw. */
	public SanktZwingerMath.Frame frame() {
		return SanktZwingerMath.wardFrame(anchor, yaw);
	}

	/**
	 * Out-of-range values, including the negatives a signed byte can give, map to CLEAR: ordinal 9
	 * decodes as CLEAR.
	 */
	private static Phase phaseOf(int ordinal) {
		Phase[] p = Phase.values();
		return ordinal >= 0 && ordinal < p.length ? p[ordinal] : Phase.CLEAR;
	}

	private static Vec3 vec(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	/**
	 * The count is checked before any allocation; a negative or oversized count throws
	 * IllegalArgumentException and aborts decoding of the whole packet.
	 */
	private static List<Integer> ids(RegistryFriendlyByteBuf buf, int max) {
		int n = buf.readVarInt();
		if (n < 0 || n > max)
			throw new IllegalArgumentException("Sankt Zwinger cue: " + n + " ids (max " + max + ")");
		List<Integer> out = new java.util.ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(buf.readVarInt());
		return out;
	}

	/**
	 * The point count is checked against MAX_TARGETS independently of the id count; the
	 * constructor then pairs only up to the shorter list.
	 */
	private static List<Vec3> vecs(RegistryFriendlyByteBuf buf) {
		int n = buf.readVarInt();
		if (n < 0 || n > MAX_TARGETS)
			throw new IllegalArgumentException("Sankt Zwinger cue: " + n + " points (max " + MAX_TARGETS + ")");
		List<Vec3> out = new java.util.ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(vec(buf));
		return out;
	}

	private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
		buf.writeDouble(v.x);
		buf.writeDouble(v.y);
		buf.writeDouble(v.z);
	}

	/**
	 * The receiver is resolved by name at run time, so this class holds no compile-time reference
	 * to it. An exception thrown inside accept arrives wrapped in InvocationTargetException and is
	 * logged, not rethrown.
	 */
	public static void handle(SanktZwingerPayload msg, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class<?> c = Class.forName("net.mcreator.bleachcraft.client.heilig.SanktZwingerClient");
				c.getMethod("accept", SanktZwingerPayload.class).invoke(null, msg);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to deliver Sankt Zwinger cue", e);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Field order here is the wire contract read back by the buffer constructor; each list is
	 * preceded by its own VarInt count.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(casterId);
		buf.writeByte(phase.ordinal());
		buf.writeVarLong(startTick);
		buf.writeVarLong(gameTime);
		writeVec(buf, anchor);
		buf.writeFloat(yaw);
		buf.writeByte(strike);
		buf.writeVarInt(targetIds.size());
		for (var id : targetIds)
			buf.writeVarInt(id);
		buf.writeVarInt(targets.size());
		for (var v : targets)
			writeVec(buf, v);
		buf.writeVarInt(allyIds.size());
		for (var id : allyIds)
			buf.writeVarInt(id);
	}
}
