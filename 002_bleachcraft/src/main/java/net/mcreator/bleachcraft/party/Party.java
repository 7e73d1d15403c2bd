package net.mcreator.bleachcraft.party;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Up to 6 members, one leader, optional friendly fire which defaults to off.
 *
 * Owned by {@link PartyService}. Membership is keyed by UUID.
 */
public final class Party {

	// Size cap.
	public static final int MAX_MEMBERS = 6;

	/** One member: id and display name. */
	public record Member(UUID id, String name) {}

	private final UUID id;
	private UUID leader;
	private final List<Member> members = new ArrayList<>(MAX_MEMBERS);
	private boolean friendlyFire;

	Party(UUID id, UUID leader, String leaderName) {
		this.id = id;
		this.leader = leader;
		// A new party always starts with its leader as the only member, at index 0.
		this.members.add(new Member(leader, leaderName));
	}

	public UUID id() {
		return id;
	}

	public UUID leader() {
		return leader;
	}

	public boolean isLeader(UUID player) {
		return leader.equals(player);
	}

	/** Read-only view of the members in their stored order. */
	public List<Member> members() {
		// The view tracks later changes to the list.
		return Collections.unmodifiableList(members);
	}

	public int size() {
		return members.size();
	}

	public boolean contains(UUID player) {
		for(Member m : members) if(m.id().equals(player)) return true;
		return false;
	}

	public boolean friendlyFire() {
		return friendlyFire;
	}

	void setFriendlyFire(boolean on) {
		this.friendlyFire = on;
	}

	void add(UUID player, String name) {
		// There is no cap or duplicate check here; callers must keep MAX_MEMBERS and unique ids.
		members.add(new Member(player, name));
	}

	/** Removes by UUID; if the leader leaves, the first remaining member leads. */
	void remove(UUID player) {
		members.removeIf(m -> m.id().equals(player));
		// The lead passes to index 0. An emptied party keeps the departed leader's id.
		if(leader.equals(player) && !members.isEmpty()) leader = members.get(0).id();
	}

	/** Hands the lead to a member already in the party; does nothing otherwise. */
	void promote(UUID player) {
		for(int i = 0; i < members.size(); i++) {
			if(members.get(i).id().equals(player)) {
				// Moving the leader to the front keeps the others' order, so remove() hands the
				// lead to the next member in order.
				members.add(0, members.remove(i)); // the leader moves to the front
				leader = player;
				return;
			}
		}
	}

	/** Updates a member's display name. */
	void rename(UUID player, String name) {
		for(int i = 0; i < members.size(); i++) {
			if(members.get(i).id().equals(player)) {
				// Records are immutable, so the entry is replaced in place and keeps its position.
				members.set(i, new Member(player, name));
				return;
			}
		}
	}
}
