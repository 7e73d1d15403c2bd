/*
 * Carries a seat bracket snapshot from server to client and keeps the last one received in static
 * fields there. The handler stores it, bumps a revision counter, then opens the screen through a
 * reflective call; clearClient drops it, and roundWinners slices the flat winners list by round.
 */
package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Bracket data sent to the client, and the client's held copy of it.
 */
public record BracketPayload(State state, boolean quincy, int division,
		List<TournamentBracket.Entrant> entrants, List<Integer> winners, int seen, int round)
		implements CustomPacketPayload {

	public enum State { OPENING, AFTER_WIN, FINAL }

	public static final Type<BracketPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "seat_bracket"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BracketPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(m, b) -> m.write(b), b -> read(b));

	public BracketPayload {
		state = state == null ? State.OPENING : state;
		// Both lists become immutable copies; List.copyOf throws if either list or any element is
		// null.
		entrants = List.copyOf(entrants);
		winners = List.copyOf(winners);
	}

	private static BracketPayload read(RegistryFriendlyByteBuf buf) {
		State state = State.values()[Math.floorMod(buf.readVarInt(), State.values().length)];
		boolean quincy = buf.readBoolean();
		int division = buf.readVarInt();
		// Reading stops at 16 entrants and 15 winners, which is 8+4+2+1, one per match of a
		// 16-slot bracket.
		int entrants = Math.min(buf.readVarInt(), 16);
		var list = new ArrayList<TournamentBracket.Entrant>();
		for (int i = 0; i < entrants; i++)
			list.add(new TournamentBracket.Entrant(buf.readUtf(64), buf.readUtf(64), buf.readBoolean(), buf.readBoolean()));
		int winners = Math.min(buf.readVarInt(), 15);
		var won = new ArrayList<Integer>();
		for (int i = 0; i < winners; i++)
			won.add(buf.readVarInt());
		return new BracketPayload(state, quincy, division, list, won, buf.readVarInt(), buf.readVarInt());
	}

	/**
	 * Fields go out in exactly the order read takes them back; changing one side alone misaligns
	 * every later field.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(state.ordinal());
		buf.writeBoolean(quincy);
		buf.writeVarInt(division);
		buf.writeVarInt(entrants.size());
		for (var entrant : entrants) {
			buf.writeUtf(entrant.name(), 64);
			buf.writeUtf(entrant.weakness(), 64);
			buf.writeBoolean(entrant.cameo());
			buf.writeBoolean(entrant.player());
		}
		buf.writeVarInt(winners.size());
		for (int slot : winners)
			buf.writeVarInt(slot);
		buf.writeVarInt(seen);
		buf.writeVarInt(round);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static volatile BracketPayload clientView;
	/**
	 * Callers compare a saved revision to this to spot any change, a clear included.
	 */
	private static volatile int clientRevision;

	public static BracketPayload clientView() {
		return clientView;
	}

	/** Bumped whenever the held bracket changes or is cleared. */
	public static int clientRevision() {
		return clientRevision;
	}

	/** Forget the held bracket and bump the revision. */
	public static void clearClient() {
		clientView = null;
		clientRevision++;
	}

	/** @return a round's winners out of the flat winners list, empty when not yet decided */
	public static int[] roundWinners(List<Integer> winners, int round) {
		// Rounds sit back to back in the flat list, halving each time: round 0 is slots 0-7, round
		// 1 is 8-11, round 2 is 12-13, round 3 is 14. With 11 winners, round 1 needs 12 and comes
		// back empty.
		int offset = 0;
		int count = 8;
		for (int r = 0; r < round; r++) {
			offset += count;
			count /= 2;
		}
		if (winners.size() < offset + count)
			return new int[0];
		int[] out = new int[count];
		for (int i = 0; i < count; i++)
			out[i] = winners.get(offset + i);
		return out;
	}

	public static void handle(BracketPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// The view and revision change before the reflective call, so they stay updated even
			// when opening the screen fails and only a warning is logged.
			clientView = payload;
			clientRevision++;
			try {
				Class.forName("net.mcreator.bleachcraft.client.seat.TournamentClient")
						.getMethod("openBracket", BracketPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException e) {
				BleachcraftMod.LOGGER.warn("Failed to open the tournament bracket", e);
			}
		});
	}
}
