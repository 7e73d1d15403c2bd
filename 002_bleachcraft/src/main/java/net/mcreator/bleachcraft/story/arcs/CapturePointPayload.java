package net.mcreator.bleachcraft.story.arcs;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The wire format of the capture-point HUD. The client keeps the last received payload as its view,
 * together with a revision counter that changes on every packet.
 *
 * Wire frame:
 *   - phase (varint position in {@link Phase}, read back modulo the number of phases)
 *   - point, total, place, start tick, seconds, hollows, the centre x/y/z, radius and the Garganta id
 */
public record CapturePointPayload(CapturePointPayload.Phase phase, int point, int total, String place, long startTick,
		int seconds, int hollows, int x, int y, int z, float radius, int gargantaId)
		implements
			CustomPacketPayload {
	/** What one line of the strip draws. */
	public enum Phase {
		/** Nothing in play. */
		NONE,
		/** The point is being held; {@link #point}/{@link #total} carry the fill. */
		HOLDING,
		/** The point was reset. */
		RESET,
		/** The point is captured. */
		CAPTURED,
		/** A Garganta is shown. */
		GARGANTA
	}

	public static final CustomPacketPayload.Type<CapturePointPayload> TYPE = new CustomPacketPayload.Type<>(Identifier
			.fromNamespaceAndPath("bleachcraft", "capture_point"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CapturePointPayload> STREAM_CODEC = CustomPacketPayload
			.codec((p, b) -> p.write(b), CapturePointPayload::read);

	/** The idle value: a no-phase payload with neutral zone fields, nothing to draw. */
	public static final CapturePointPayload NONE = new CapturePointPayload(Phase.NONE, 0, 0, "", 0L, 0, 0, 0, 0, 0,
			0F, -1);

	/**
	 * A null phase or place would make write() fail at phase.ordinal() or writeUtf, so both are
	 * replaced with their idle values here.
	 */
	public CapturePointPayload {
		if (phase == null) {
			phase = Phase.NONE;
		}
		if (place == null) {
			place = "";
		}
	}

	private static CapturePointPayload read(RegistryFriendlyByteBuf buf) {
		// floorMod keeps any ordinal in range instead of throwing. With five phases, 7 reads as
		// RESET (7 mod 5 = 2) and -1 reads as GARGANTA (floorMod(-1, 5) = 4).
		Phase phase = Phase.values()[Math.floorMod(buf.readVarInt(), Phase.values().length)];
		// Java evaluates arguments left to right, so the argument order here is the read order and
		// must match write() field for field.
		return new CapturePointPayload(phase, buf.readVarInt(), buf.readVarInt(), buf.readUtf(), buf.readVarLong(),
				buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readFloat(), buf.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		// The phase travels as its ordinal, so reordering or inserting Phase constants changes
		// what older peers decode.
		buf.writeVarInt(phase.ordinal());
		buf.writeVarInt(point);
		buf.writeVarInt(total);
		buf.writeUtf(place);
		buf.writeVarLong(startTick);
		buf.writeVarInt(seconds);
		buf.writeVarInt(hollows);
		buf.writeVarInt(x);
		buf.writeVarInt(y);
		buf.writeVarInt(z);
		buf.writeFloat(radius);
		buf.writeVarInt(gargantaId);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Client-side view of the latest payload. */
	private static volatile CapturePointPayload clientView = NONE;
	/** Bumps on every received packet and on every clear. */
	private static volatile int clientRevision;

	/** The most recent capture-point view on this client; {@link #NONE} when nothing is in play. */
	public static CapturePointPayload clientView() {
		return clientView;
	}

	/** Increases with every received packet and clear, so readers can detect that the view changed. */
	public static int clientRevision() {
		return clientRevision;
	}

	/** Resets the client view to {@link #NONE}. */
	public static void clearClient() {
		clientView = NONE;
		// The revision moves even when the view was already NONE, so readers still notice the
		// clear.
		clientRevision++;
	}

	public static void handle(CapturePointPayload data, IPayloadContext context) {
		// The view and revision are swapped together inside the queued work, not on the network
		// thread.
		context.enqueueWork(() -> {
			clientView = data;
			clientRevision++;
		});
	}
}
