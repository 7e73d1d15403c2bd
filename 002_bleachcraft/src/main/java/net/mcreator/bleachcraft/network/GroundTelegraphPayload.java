/*
 * Carries one ground-attack telegraph from server to clients, either a SHOW with tier, shape and
 * timing or a CANCEL by id. The compact constructor normalizes every field, so factory-built and
 * decoded payloads obey the same ranges, and write and the decoding constructor must list fields
 * in the same order. On receipt the payload is queued onto the main thread and passed by
 * reflection to a client class's accept method.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → tracking clients: show, or cancel, one ground attack's telegraphed {@link TelegraphShape}.
 *
 * <p>Two actions over one stream: {@link #SHOW} carries the tier + shape + window timing; {@link #CANCEL}
 * carries only the id.</p>
 */
public record GroundTelegraphPayload(
		int action,
		long id,
		int sourceId,
		int tier,
		TelegraphShape shape,
		long startTick,
		int windupTicks,
		int activeTicks) implements CustomPacketPayload {

	/** Render the shape. */
	public static final int SHOW = 0;
	/** Remove the shape by id. */
	public static final int CANCEL = 1;

	/** Our id: {@code bleachcraft:ground_telegraph}. */
	public static final CustomPacketPayload.Type<GroundTelegraphPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "ground_telegraph"));

	public static final StreamCodec<RegistryFriendlyByteBuf, GroundTelegraphPayload> STREAM_CODEC = CustomPacketPayload
			.codec(GroundTelegraphPayload::write, GroundTelegraphPayload::new);

	/**
	 * Runs for the factories and for the wire constructor alike, so a received packet with
	 * out-of-range values is pulled back into range rather than rejected.
	 */
	public GroundTelegraphPayload {
		action = Math.clamp(action, SHOW, CANCEL);
		sourceId = Math.max(-1, sourceId);
		// Keeps tier a valid ordinal so tierValue cannot index past the enum; with N tiers, a
		// received 9 that is too large becomes N - 1.
		tier = Math.clamp(tier, 0, GroundTelegraph.Tier.values().length - 1);
		// A SHOW without a shape has nothing to draw, so it is turned into a CANCEL of the same
		// id.
		if (action == SHOW && shape == null)
			action = CANCEL;
		startTick = Math.max(0L, startTick);
		// Negative durations become 0, and windup and active are capped at 600 and 1200 ticks.
		windupTicks = Math.clamp(windupTicks, 0, 600);
		activeTicks = Math.clamp(activeTicks, 0, 1200);
	}

	private GroundTelegraphPayload(RegistryFriendlyByteBuf in) {
		// Subtracting 1 undoes the shift in write: a wire 0 decodes to the -1 no-source sentinel
		// and 42 decodes to entity 41.
		this(in.readByte(), in.readVarLong(), in.readVarInt() - 1, in.readByte(), readShape(in),
				in.readVarLong(), in.readVarInt(), in.readVarInt());
	}

	/** SHOW: telegraph {@code id} from {@code sourceId} over {@code shape}; windup/active in ticks. */
	public static GroundTelegraphPayload show(long id, int sourceId, GroundTelegraph.Tier tier, TelegraphShape shape,
			long startTick, int windupTicks, int activeTicks) {
		return new GroundTelegraphPayload(SHOW, id, sourceId, tier.ordinal(), shape, startTick, windupTicks, activeTicks);
	}

	/** CANCEL: drop telegraph {@code id}. */
	public static GroundTelegraphPayload cancel(long id) {
		// Only the id matters for a cancel; the other fields are placeholders the constructor
		// leaves unchanged.
		return new GroundTelegraphPayload(CANCEL, id, -1, 0, null, 0L, 0, 0);
	}

	public GroundTelegraph.Tier tierValue() {
		return GroundTelegraph.Tier.values()[tier];
	}

	// --- serde ---

	private static TelegraphShape readShape(RegistryFriendlyByteBuf in) {
		// A false presence flag means no shape was written, which is what write sends for cancels.
		if (!in.readBoolean()) return null;
		TelegraphShape.Kind[] kinds = TelegraphShape.Kind.values();
		// readByte is signed, so a byte above 127 or an unknown ordinal is clamped into the enum
		// instead of throwing.
		TelegraphShape.Kind kind = kinds[Math.clamp(in.readByte(), 0, kinds.length - 1)];
		Vec3 origin = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
		return new TelegraphShape(kind, origin, in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
				in.readFloat(), in.readFloat(), in.readFloat(), in.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf out) {
		out.writeByte(action);
		out.writeVarLong(id);
		out.writeVarInt(sourceId + 1); // shift so the -1 sentinel costs varint 0
		out.writeByte(tier);
		out.writeBoolean(shape != null);
		if (shape != null) {
			out.writeByte(shape.kind().ordinal());
			out.writeDouble(shape.origin().x);
			out.writeDouble(shape.origin().y);
			out.writeDouble(shape.origin().z);
			out.writeFloat(shape.yaw());
			// Extents are narrowed to float on the wire, so the client sees them at float
			// precision.
			out.writeFloat((float) shape.radius());
			out.writeFloat((float) shape.inner());
			out.writeFloat((float) shape.halfWidth());
			out.writeFloat((float) shape.start());
			out.writeFloat((float) shape.length());
			out.writeFloat((float) shape.halfAngleDeg());
			out.writeBoolean(shape.air());
		}
		out.writeVarLong(startTick);
		out.writeVarInt(windupTicks);
		out.writeVarInt(activeTicks);
	}

	// --- handler: reflective delivery to the client class ---

	public static void handle(GroundTelegraphPayload payload, final IPayloadContext context) {
		// With reflection this class holds no direct reference to the client class; the lookup
		// repeats for every packet.
		context.enqueueWork(() -> {
			try {
				// Any reflective failure, including an exception thrown inside accept, is logged
				// at debug level only.
				Class.forName("net.mcreator.bleachcraft.client.telegraph.GroundTelegraphClient")
						.getMethod("accept", GroundTelegraphPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				// Outside a client the telegraph is simply not drawn.
				BleachcraftMod.LOGGER.debug("Ground telegraph ignored outside a client", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
