package net.mcreator.bleachcraft.story.arcs.seat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The match scene as the client sees it: title, round, the arena centre and barrier size, a tint and the
 * tick the bout started at. START and RETRY open the scene; END closes it. A zero {@code radius} means no
 * barrier. The client keeps only the latest sync. */
public record TournamentBoutPayload(Phase phase, int round, String title,
		int x, int z, int floorY, int radius, int height, int tint, long startTick)
		implements CustomPacketPayload {

	public enum Phase { START, RETRY, END, COUNT }

	public static final Type<TournamentBoutPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "seat_bout"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TournamentBoutPayload> STREAM_CODEC =
			CustomPacketPayload.codec(TournamentBoutPayload::write, TournamentBoutPayload::read);

	// The client's view of the current bout; NONE when no bout is running.
	public static final TournamentBoutPayload NONE = new TournamentBoutPayload(Phase.END, 0, "", 0, 0, 0, 0, 0, 0, 0L);
	/**
	 * The field is volatile because it is written on the main thread by the queued work and may be
	 * read from other client threads.
	 */
	private static volatile TournamentBoutPayload clientView = NONE;

	/**
	 * A null phase becomes END and a null title becomes "", so a malformed sync closes the scene
	 * instead of failing.
	 */
	public TournamentBoutPayload {
		phase = phase == null ? Phase.END : phase;
		title = title == null ? "" : title;
	}

	private static TournamentBoutPayload read(RegistryFriendlyByteBuf buf) {
		// floorMod wraps any stray ordinal into range, so a value like 5 reads as RETRY instead of
		// throwing. Reads must stay in exactly the same order and widths as write().
		Phase phase = Phase.values()[Math.floorMod(buf.readVarInt(), Phase.values().length)];
		// The 64-character limit matches the one in write(), so a title that writes will also
		// read.
		return new TournamentBoutPayload(phase, buf.readVarInt(), buf.readUtf(64),
				buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readInt(), buf.readVarLong());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(phase.ordinal());
		buf.writeVarInt(round);
		buf.writeUtf(title, 64);
		buf.writeVarInt(x);
		buf.writeVarInt(z);
		buf.writeVarInt(floorY);
		buf.writeVarInt(radius);
		buf.writeVarInt(height);
		// The tint is a fixed-width int rather than a VarInt, since colour values are large and a
		// VarInt would save nothing.
		buf.writeInt(tint);
		buf.writeVarLong(startTick);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Does this sync raise the barrier? Only an open scene with a positive radius does. */
	public boolean barrierUp() {
		// The END phase hides the barrier even when a stale radius is still set.
		return phase != Phase.END && radius > 0;
	}

	/**
	 * The countdown digit shown {@code elapsedTicks} into a COUNT: 3, 2 and 1 a second each over
	 * {@link Tournament#COUNTDOWN_TICKS}, then 0 (no digit).
	 */
	public static int countdownDigit(long elapsedTicks) {
		if (elapsedTicks >= Tournament.COUNTDOWN_TICKS)
			return 0;
		return (int) ((Tournament.COUNTDOWN_TICKS - Math.max(0L, elapsedTicks) + 19) / 20);
	}

	public static TournamentBoutPayload clientView() {
		return clientView;
	}

	public static void clearClient() {
		clientView = NONE;
	}

	public static void handle(TournamentBoutPayload payload, IPayloadContext context) {
		// The view is set on the main thread, not the network thread. The latest sync simply
		// replaces the earlier one, with no merging.
		context.enqueueWork(() -> clientView = payload);
	}
}
