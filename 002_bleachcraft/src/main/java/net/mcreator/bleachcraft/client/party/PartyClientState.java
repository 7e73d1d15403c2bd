package net.mcreator.bleachcraft.client.party;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.party.PartySnapshotPayload;

/**
 * The local client's view of the party, fed by the server's snapshots. It also backs the
 * client-side teammate check in {@link Allies}.
 */
public final class PartyClientState {
	/** Latest snapshot we were sent; {@code null} means we have never heard about a party. */
	private static volatile PartySnapshotPayload last = null;

	/** Ids of the members in the latest snapshot; empty when not in a party. */
	private static volatile Set<UUID> members = Set.of();

	/** Wall-clock time the latest snapshot was received. */
	private static volatile long receivedAt = 0L;

	/** Fired after every snapshot apply. */
	private static volatile java.lang.Runnable listener = null;

	static {
		// Feed the shared teammate predicate from this client's party view.
		Allies.setClientTeammates(PartyClientState::teammates);
	}

	private PartyClientState() {
	}

	/**
	 * Replaces the snapshot and member set, then notifies the listener. A snapshot that is not in
	 * a party yields an empty member set.
	 */
	public static void apply(PartySnapshotPayload payload) {
		last = payload;
		receivedAt = System.currentTimeMillis();
		Set<UUID> ids = new HashSet<>();
		if (payload.inParty()) {
			for (PartySnapshotPayload.Member member : payload.members())
				ids.add(member.id());
		}
		// Published as a finished immutable set, so readers on other threads never see it
		// half-filled.
		members = Set.copyOf(ids);
		java.lang.Runnable l = listener;
		if (l != null)
			l.run();
	}

	/**
	 * Leaves receivedAt and the listener unchanged, and does not notify the listener.
	 */
	public static void clear() {
		last = null;
		members = Set.of();
	}

	/**
	 * Holds one listener only. A later call replaces the earlier one, and null stops
	 * notifications.
	 */
	public static void listen(java.lang.Runnable onChange) {
		listener = onChange;
	}

	public static PartySnapshotPayload snapshot() {
		return last;
	}

	/** When the latest snapshot was received, in wall-clock milliseconds. */
	public static long receivedAt() {
		return receivedAt;
	}

	/** Whether {@code player} is a member of this client's party. */
	public static boolean isTeammate(UUID player) {
		return player != null && members.contains(player);
	}

	/**
	 * Whether {@code a} and {@code b} are on the same side: the same player, or both members of
	 * this client's party.
	 */
	public static boolean teammates(UUID a, UUID b) {
		// The same non-null id always counts as a teammate, even when this client is in no party.
		return (a != null && a.equals(b)) || (a != null && b != null && members.contains(a) && members.contains(b));
	}

	public static List<PartySnapshotPayload.Member> members() {
		// Reads the volatile once so the check and the return use the same snapshot.
		PartySnapshotPayload s = last;
		return (s == null || !s.inParty()) ? List.of() : s.members();
	}
}
