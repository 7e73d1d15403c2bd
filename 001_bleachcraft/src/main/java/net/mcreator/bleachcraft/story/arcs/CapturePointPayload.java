/*
 * Carries the capture-point state from server to client and keeps the latest one as a client-side
 * view. write and read must list the fields in the same order, since the stream codec is built
 * from that pair. handle stores each received payload on the game thread and bumps a revision
 * counter so readers can tell a new view arrived. clearClient puts the view back to the NONE
 * payload.
 */
package net.mcreator.bleachcraft.story.arcs;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client capture-point packet: the phase, where the point
 * stands, what to read at it (place name, point count, seconds left,
 * hollows) and the garganta id.
 */
public record CapturePointPayload(Phase phase, int point, int total,
		String place, long startTick, int seconds, int hollows,
		int x, int y, int z, float radius, int gargantaId)
		implements CustomPacketPayload {

	public enum Phase { NONE, HOLDING, RESET, CAPTURED, GARGANTA }

	public static final Type<CapturePointPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "capture_point"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CapturePointPayload> STREAM_CODEC =
			CustomPacketPayload.codec(CapturePointPayload::write,
					CapturePointPayload::read);

	/** The empty view: nothing standing, nothing to read. */
	public static final CapturePointPayload NONE = new CapturePointPayload(
			Phase.NONE, 0, 0, "", 0L, 0, 0, 0, 0, 0, 0F, -1);

	/**
	 * A null phase or place becomes NONE or the empty string, so write never fails on
	 * phase.ordinal() or writeUtf.
	 */
	public CapturePointPayload {
		phase = phase == null ? Phase.NONE : phase;
		place = place == null ? "" : place;
	}

	private static CapturePointPayload read(RegistryFriendlyByteBuf b) {
		// floorMod maps any received ordinal into range instead of throwing: with five phases, 7
		// reads as RESET and -1 as GARGANTA.
		Phase phase = Phase.values()[Math.floorMod(b.readVarInt(),
				Phase.values().length)];
		return new CapturePointPayload(phase, b.readVarInt(), b.readVarInt(),
				b.readUtf(), b.readVarLong(), b.readVarInt(), b.readVarInt(),
				b.readVarInt(), b.readVarInt(), b.readVarInt(),
				b.readFloat(), b.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf b) {
		b.writeVarInt(phase.ordinal());
		b.writeVarInt(point);
		b.writeVarInt(total);
		b.writeUtf(place);
		b.writeVarLong(startTick);
		b.writeVarInt(seconds);
		b.writeVarInt(hollows);
		b.writeVarInt(x);
		b.writeVarInt(y);
		b.writeVarInt(z);
		b.writeFloat(radius);
		b.writeVarInt(gargantaId);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	// --- client view -------------------------------------------------

	private static volatile CapturePointPayload clientView = NONE;
	/**
	 * Callers compare a saved value with this one. It rises on each handled payload or clear, even
	 * when the new view equals the old one.
	 */
	private static volatile int clientRevision;

	public static CapturePointPayload clientView() {
		return clientView;
	}

	/** Bumps whenever the view changes. */
	public static int clientRevision() {
		return clientRevision;
	}

	public static void clearClient() {
		clientView = NONE;
		clientRevision++;
	}

	public static void handle(CapturePointPayload payload, IPayloadContext context) {
		// The assignment runs in work queued for the main thread rather than on the network thread
		// that calls handle.
		context.enqueueWork(() -> {
			clientView = payload;
			clientRevision++;
		});
	}
}
