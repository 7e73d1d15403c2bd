/*
 * Carries Tiburon move cues from server to client, one record shape for every kind. The factories
 * fill only the fields a kind uses and set the rest to fixed blanks (origin ZERO, yaw 0, target
 * NONE, targetId -1, value 0). The compact constructor repairs non-finite or null vectors and yaw,
 * write() serialises the fields in order, and handle() passes each cue to TiburonMovesClient on
 * the main thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.client.vfx.TiburonMovesClient;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The Tiburon move channel, demultiplexed by kind: a cast with its anchors (value is the cast's
 * scale, 0 meaning full size), a hit at a point on a target (-1 for a miss), the release that ends
 * the cast, and the anchor that fixes a riding cast in place.
 */
public record TiburonMovePayload(int kind, int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
		Vec3 target, int targetId, double value) implements CustomPacketPayload {
	/**
	 * Kind codes, written as one byte each; the reader must use the same numbers.
	 */
	public static final int CAST = 0;
	public static final int HIT = 1;
	public static final int RELEASE = 2;
	public static final int ANCHOR = 3;
	/** Stands in for an absent target point. */
	public static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	/**
	 * Channel id for this payload; server and client must register the same one.
	 */
	public static final Type<TiburonMovePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "tiburon_move"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TiburonMovePayload> STREAM_CODEC =
			CustomPacketPayload.codec(TiburonMovePayload::write, TiburonMovePayload::new);

	/**
	 * A null or non-finite origin becomes ZERO and a non-finite yaw becomes 0; target is only
	 * null-checked, so NaN components from NONE pass through unchanged.
	 */
	public TiburonMovePayload {
		origin = finite(origin) ? origin : Vec3.ZERO;
		target = target == null ? NONE : target;
		yaw = Float.isFinite(yaw) ? yaw : 0.0F;
	}

	private TiburonMovePayload(RegistryFriendlyByteBuf b) {
		// Reads follow write() field for field: kind and move as bytes, ids as varints, tick as a
		// varlong, two vectors as three doubles each.
		this(b.readByte(), b.readVarInt(), b.readVarInt(), b.readByte(), b.readVarLong(),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(),
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readDouble());
	}

	public static TiburonMovePayload cast(int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
			Vec3 target, int targetId) {
		// The short form sends scale 0, which the type comment defines as full size.
		return cast(casterId, castId, move, tick, origin, yaw, target, targetId, 0.0D);
	}

	public static TiburonMovePayload cast(int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
			Vec3 target, int targetId, double scale) {
		return new TiburonMovePayload(CAST, casterId, castId, move, tick, origin, yaw, target, targetId, scale);
	}

	public static TiburonMovePayload hit(int casterId, int castId, int move, long tick, Vec3 at, int targetId) {
		// The hit point travels in the target field; origin and yaw are blanked.
		return new TiburonMovePayload(HIT, casterId, castId, move, tick, Vec3.ZERO, 0.0F, at, targetId, 0.0D);
	}

	public static TiburonMovePayload end(int casterId, int castId, int move, long tick) {
		// Builds a RELEASE cue carrying identity only: caster, cast, move and tick.
		return new TiburonMovePayload(RELEASE, casterId, castId, move, tick, Vec3.ZERO, 0.0F, NONE, -1, 0.0D);
	}

	public static TiburonMovePayload aim(int casterId, int castId, int move, long tick, Vec3 origin, float yaw,
			Vec3 target, int targetId, double value) {
		// Builds an ANCHOR cue; value is passed through without change.
		return new TiburonMovePayload(ANCHOR, casterId, castId, move, tick, origin, yaw, target, targetId, value);
	}

	/** True for a non-null vector whose components are all finite. */
	public static boolean finite(Vec3 v) {
		// A NaN or infinite component fails the test, so NONE is never finite.
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	private void write(RegistryFriendlyByteBuf b) {
		// kind and move are written as single bytes, matching the reader's readByte calls.
		b.writeByte(kind);
		b.writeVarInt(casterId);
		b.writeVarInt(castId);
		b.writeByte(move);
		b.writeVarLong(tick);
		b.writeDouble(origin.x);
		b.writeDouble(origin.y);
		b.writeDouble(origin.z);
		b.writeFloat(yaw);
		b.writeDouble(target.x);
		b.writeDouble(target.y);
		b.writeDouble(target.z);
		b.writeVarInt(targetId);
		b.writeDouble(value);
	}

	public static void handle(TiburonMovePayload payload, IPayloadContext context) {
		// The client update runs on the main thread through enqueueWork.
		context.enqueueWork(() -> TiburonMovesClient.accept(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
