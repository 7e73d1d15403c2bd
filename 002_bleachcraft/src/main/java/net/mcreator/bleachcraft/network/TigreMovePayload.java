/*
 * Builds, serialises and receives Tigre move cues, one record shape for five kinds. Factories set
 * the fields each kind uses; the compact constructor clamps kind, repairs origin and yaw, and caps
 * the id and float arrays. On the client, handle() first updates TigreClientCasts by kind and then
 * calls an optional accept method found once by reflection and cached in two volatile fields.
 * write() and the reading constructor define the wire format together and must stay in step.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreClientCasts;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The single Tigre move channel, demultiplexed by {@code kind}; event codes are the Tigre move
 * server's own. Every cue is applied to
 * {@link TigreClientCasts} on the main thread, then forwarded to the optional client move handler
 * found by reflection.
 */
public record TigreMovePayload(int kind, int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
		Vec3 target, int targetId, int event, int[] ids, float[] data) implements CustomPacketPayload {
	/** {@code Cast} declares which move + its anchors. */
	public static final int CAST = 0;
	/** {@code End} stops the move. */
	public static final int END = 1;
	/** {@code Aim} carries a live anchor + yaw. */
	public static final int AIM = 2;
	/** {@code Cut} cuts the move short. */
	public static final int CUT = 3;
	/** {@code Event} lands a one-shot on a live move. */
	public static final int EVENT = 4;

	/**
	 * Channel id for this payload; server and client must register the same one.
	 */
	public static final CustomPacketPayload.Type<TigreMovePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "tigre_move"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TigreMovePayload> STREAM_CODEC = CustomPacketPayload
			.codec(TigreMovePayload::write, TigreMovePayload::new);

	/**
	 * The same caps bound the constructor and the wire readers, so no side holds more than 64 ids
	 * or 32 floats.
	 */
	private static final int MAX_IDS = 64;
	/**
	 * Bound for the float array, applied in the constructor and in readData.
	 */
	private static final int MAX_DATA = 32;
	/** Stands in for an absent target; a receiver must still treat {@code target} as possibly absent. */
	public static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);
	/**
	 * Shared empty arrays stand in for absent ids and data, so null never reaches write().
	 */
	private static final int[] NO_IDS = new int[0];
	private static final float[] NO_DATA = new float[0];

	/**
	 * Clamps kind into CAST..EVENT, so an out-of-range kind from the wire becomes CAST (below) or
	 * EVENT (above), e.g. -1 → CAST and 7 → EVENT. A non-finite origin becomes ZERO. Target is
	 * only null-checked, so a receiver must still test it with finite().
	 */
	public TigreMovePayload {
		kind = Math.clamp(kind, CAST, EVENT);
		origin = finite(origin) ? origin : Vec3.ZERO;
		target = target == null ? NONE : target;
		// A NaN or infinite yaw becomes 0.
		yaw = Float.isFinite(yaw) ? yaw : 0f;
		// Arrays over the cap are truncated copies. Arrays at or under it are stored as given, so
		// a caller should not change them after building the payload.
		ids = ids == null ? NO_IDS : ids.length > MAX_IDS ? Arrays.copyOf(ids, MAX_IDS) : ids;
		// For example, a 40-float array keeps its first 32 values and the rest are dropped.
		data = data == null ? NO_DATA : data.length > MAX_DATA ? Arrays.copyOf(data, MAX_DATA) : data;
	}

	/** True for a non-null vector whose components are all finite. */
	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/**
	 * Reads must follow write() field for field. kind, move and event travel as signed bytes.
	 */
	private TigreMovePayload(RegistryFriendlyByteBuf b) {
		// Java evaluates these arguments left to right, so the read order is exactly the order
		// write() uses; readIds and readData come last, matching the length-prefixed arrays at the
		// end of write().
		this(b.readByte(), b.readVarInt(), b.readVarInt(), b.readByte(), b.readVarLong(),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readByte(),
				readIds(b), readData(b));
	}

	/** Cast — declare {@code move} with anchors, direction, and the optional initial aim point. */
	public static TigreMovePayload cast(int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
			Vec3 target, int targetId) {
		// event is 0 here, which equals HIT, so receivers read event only for EVENT.
		return new TigreMovePayload(CAST, casterId, castId, move, tick, origin, yaw, target, targetId, 0, NO_IDS,
				NO_DATA);
	}

	/** End — stop the move (no payload beyond identity). */
	public static TigreMovePayload end(int casterId, int castId, int move, long tick) {
		// END and CUT carry identity only: origin ZERO, target NONE, targetId -1.
		return new TigreMovePayload(END, casterId, castId, move, tick, Vec3.ZERO, 0f, NONE, -1, 0, NO_IDS, NO_DATA);
	}

	/** Cut — cut the move short (identity only). */
	public static TigreMovePayload cut(int casterId, int castId, int move, long tick) {
		// Identical to end() except for kind, so the receiver tells them apart only by CUT versus
		// END.
		return new TigreMovePayload(CUT, casterId, castId, move, tick, Vec3.ZERO, 0f, NONE, -1, 0, NO_IDS, NO_DATA);
	}

	/** Aim — a live anchor + yaw and aim point. */
	public static TigreMovePayload aim(int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
			Vec3 target, int targetId) {
		// Same fields as a cast apart from kind; event, ids and data are left empty.
		return new TigreMovePayload(AIM, casterId, castId, move, tick, origin, yaw, target, targetId, 0, NO_IDS, NO_DATA);
	}

	/** Event — a one-shot on live move {@code move}: code + point + ids + floats. */
	public static TigreMovePayload event(int casterId, int castId, int move, long tick, int event, Vec3 point,
			int[] ids, float... data) {
		// The event point travels in the target field. handle() passes target() as the event's
		// point.
		return new TigreMovePayload(EVENT, casterId, castId, move, tick, Vec3.ZERO, 0f, point, -1, event, ids, data);
	}

	/** Server side only: send to every player tracking the caster, and to the caster. */
	public static void broadcast(Entity caster, TigreMovePayload payload) {
		// Does nothing for a null caster or when called on the client.
		if (caster != null && !caster.level().isClientSide())
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	/**
	 * Since the constructor never stores more than MAX_IDS ids, a peer's write() never sends a
	 * prefix above the cap.
	 */
	private static int[] readIds(RegistryFriendlyByteBuf b) {
		// The length prefix is capped, so the allocation never exceeds MAX_IDS entries.
		int n = Math.min(MAX_IDS, b.readVarInt());
		// A prefix of 0 yields an empty array.
		int[] out = new int[n];
		for (int i = 0; i < n; i++)
			out[i] = b.readVarInt();
		return out;
	}

	private static float[] readData(RegistryFriendlyByteBuf b) {
		// Same cap rule as readIds, applied to the float array.
		int n = Math.min(MAX_DATA, b.readVarInt());
		float[] out = new float[n];
		for (int i = 0; i < n; i++)
			out[i] = b.readFloat();
		return out;
	}

	/**
	 * Runs on the main thread. Client cast state is updated before the optional handler runs, so
	 * the handler sees the cast already applied.
	 */
	public static void handle(TigreMovePayload payload, final IPayloadContext context) {
		// Everything in this block runs on the client's main thread, so TigreClientCasts is only
		// touched there.
		context.enqueueWork(() -> {
			switch (payload.kind()) {
				// A cast passes every anchor field, including the possibly-NONE target.
				case CAST -> TigreClientCasts.start(payload.casterId(), payload.castId(), payload.move(),
						payload.tick(), payload.origin(), payload.yaw(), payload.target(), payload.targetId());
				// END and CUT identify the cast only by caster and cast id; move and tick are not
				// passed on.
				case END -> TigreClientCasts.end(payload.casterId(), payload.castId());
				case AIM -> TigreClientCasts.aim(payload.casterId(), payload.castId(), payload.origin(), payload.yaw(),
						payload.target(), payload.targetId());
				case CUT -> TigreClientCasts.cut(payload.casterId(), payload.castId());
				// The event carries its own tick and uses target() as its point, as packed by
				// event().
				case EVENT -> TigreClientCasts.event(payload.casterId(), payload.castId(),
						new TigreClientCasts.Event(payload.event(), payload.tick(), payload.target(), payload.ids(),
								payload.data()));
				// Never reached, because the constructor limits kind to the five cases above.
				default -> {
				}
			}
			// With no handler class, only TigreClientCasts is updated.
			Method accept = clientAccept();
			if (accept == null) return;
			try {
				// The method is invoked with a null receiver, which calls it as a static method.
				accept.invoke(null, payload);
			} catch (IllegalAccessException | InvocationTargetException e) {
				// A failure is logged and not rethrown, so the client cast state updated above
				// stays applied.
				BleachcraftMod.LOGGER.warn("Failed to deliver the Tigre move cue", e);
			}
		});
	}

	/**
	 * Written in the order clientAccept, then clientLooked. A thread that sees clientLooked true
	 * also sees the looked-up method, or null.
	 */
	private static volatile Method clientAccept;
	/**
	 * Both fields are volatile so a lookup written on one thread is visible to the next reader.
	 */
	private static volatile boolean clientLooked;

	// Looked up once; absent outside a client.
	private static Method clientAccept() {
		// After the first lookup, every later call returns the cached result, found or null.
		if (clientLooked) return clientAccept;
		try {
			// The class is named as a string, so this class never links against it directly and
			// still loads where it is absent.
			clientAccept = Class.forName("net.mcreator.bleachcraft.client.vfx.TigreMovesClient").getMethod(
					"accept", TigreMovePayload.class);
		} catch (ClassNotFoundException | NoSuchMethodException ignored) {
			// A missing class or method leaves the handler absent rather than failing the cue.
			clientAccept = null;
		}
		// Also set after a failed lookup, so a missing class is not searched for again.
		clientLooked = true;
		return clientAccept;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		// Returns the shared channel id declared above.
		return TYPE;
	}

	/**
	 * Field order here is the wire format and must match the reading constructor.
	 */
	private void write(RegistryFriendlyByteBuf b) {
		// kind, move and event go out as single bytes; castId, casterId and targetId as varints;
		// tick as a varlong.
		b.writeByte(kind);
		b.writeVarInt(casterId);
		b.writeVarInt(castId);
		b.writeByte(move);
		b.writeVarLong(tick);
		b.writeDouble(origin.x);
		b.writeDouble(origin.y);
		b.writeDouble(origin.z);
		b.writeFloat(yaw);
		// A NONE target is written as NaN doubles and arrives as NaN.
		b.writeDouble(target.x);
		b.writeDouble(target.y);
		b.writeDouble(target.z);
		b.writeVarInt(targetId);
		b.writeByte(event);
		// Each array is length-prefixed so readIds and readData know how many values follow.
		b.writeVarInt(ids.length);
		for (int id : ids) b.writeVarInt(id);
		b.writeVarInt(data.length);
		for (float f : data) b.writeFloat(f);
	}
}
