package net.mcreator.bleachcraft.party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The party state: who is in which party, who leads it, and who has been
 * invited, with nothing about players or the world mixed in.
 *
 * Names travel with the party (captured when someone joins). Timestamps are
 * passed in rather than read from a clock, so the whole lifecycle can be
 * exercised with plain numbers.
 *
 * Rules, written down once:
 *  - One party per player. Accepting an invite while alone in a party leaves
 *    that party first.
 *  - Invites expire. Accepting one that has gone stale does nothing.
 *  - A party ends (and its invites go) when its last member leaves.
 *
 * Every mutation reports which players it touched.
 */
public final class PartyBook {

	/** How long an invitation stays answerable. */
	public static final int INVITE_TICKS = 20 * 60;
	/** Standing invitations per player. The newest wins; old ones quietly fall off. */
	public static final int MAX_INVITES_PER_TARGET = 5;

	public enum Result {
		OK,
		SELF,
		NOT_IN_PARTY,
		NOT_LEADER,
		FULL,
		TARGET_IN_PARTY,
		ALREADY_MEMBER,
		IN_A_PARTY,
		NO_INVITE,
		NOT_A_MEMBER;

		public boolean ok() {
			return this == OK;
		}
	}

	public record Invite(UUID party, UUID target, UUID inviter, String inviterName, long expiresAt) {
	}

	/**
	 * Every party listed here has each of its members mapped to it in byMember. Code that adds or
	 * drops a member has to update both maps.
	 */
	private final Map<UUID, Party> parties = new HashMap<>();
	private final Map<UUID, Party> byMember = new HashMap<>();
	private final Map<UUID, List<Invite>> invites = new HashMap<>();
	/**
	 * This one set is reused by every mutation and cleared at the start of each. A caller that
	 * wants to keep the players from one call must copy the set before the next call.
	 */
	private final Set<UUID> touched = new LinkedHashSet<>();

	private final Supplier<UUID> ids;

	public PartyBook() {
		this(UUID::randomUUID);
	}

	/**
	 * A fixed supplier gives predictable party ids.
	 */
	PartyBook(Supplier<UUID> ids) {
		this.ids = ids;
	}

	@Nullable
	public Party partyOf(UUID player) {
		return player == null ? null : byMember.get(player);
	}

	public boolean sameParty(UUID a, UUID b) {
		if (a == null || b == null)
			return false;
		Party pa = byMember.get(a);
		// The null check keeps two players with no party from counting as the same party.
		return pa != null && pa == byMember.get(b);
	}

	public Collection<Party> parties() {
		return Collections.unmodifiableCollection(parties.values());
	}

	/** Standing invitations on this player, newest first, already expired ones left out. */
	public List<Invite> invitesFor(UUID target, long now) {
		List<Invite> list = invites.get(target);
		if (list == null)
			return List.of();
		List<Invite> out = new ArrayList<>(list.size());
		// Lists are kept oldest first because new invites are appended, so walking backwards gives
		// newest first.
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).expiresAt() > now)
				out.add(list.get(i));
		return out;
	}

	/** Open invitations a party has out there, soonest expiring first. */
	public List<Invite> invitesFrom(UUID party, long now) {
		List<Invite> out = new ArrayList<>();
		for (List<Invite> list : invites.values())
			for (Invite inv : list)
				if (inv.party().equals(party) && inv.expiresAt() > now)
					out.add(inv);
		out.sort((a, b) -> Long.compare(a.expiresAt(), b.expiresAt()));
		return out;
	}

	public boolean hasInvites() {
		return !invites.isEmpty();
	}

	/** Players whose state the last mutation changed. Empty after a failed one. */
	public Set<UUID> touched() {
		return touched;
	}

	// ---------------- invitations ----------------

	public Result invite(UUID inviter, String inviterName, UUID target, long now) {
		touched.clear();
		if (inviter.equals(target))
			return Result.SELF;
		Party party = byMember.get(inviter);
		if (party != null && !party.isLeader(inviter))
			return Result.NOT_LEADER;
		Party theirs = byMember.get(target);
		// Without the null check, two players with no party would count as already being together.
		if (theirs == party && party != null)
			return Result.ALREADY_MEMBER;
		// A target who is alone in a party can still be invited. Accepting makes them leave that
		// party first.
		if (theirs != null && theirs.size() > 1)
			return Result.TARGET_IN_PARTY;
		// Members plus open invites to other players must stay under 6. The target is left out so
		// that a re-invite is not counted twice. With 4 members and 2 open invites to others, this
		// returns FULL. Re-inviting one of those two counts as 4+1=5, which is allowed.
		if (party != null && party.size() + countOut(party.id(), target, now) >= 6)
			return Result.FULL;
		// The party is created only after every check has passed, so a refused invite leaves
		// nothing behind.
		if (party == null) {
			party = new Party(ids.get(), inviter, inviterName);
			parties.put(party.id(), party);
			byMember.put(inviter, party);
		}
		List<Invite> list = invites.computeIfAbsent(target, k -> new ArrayList<>());
		UUID pid = party.id();
		// Re-inviting has to reset the clock (a stale one is dead anyhow), and a
		// target should not collect a pile of rows for one party.
		list.removeIf(invite -> invite.party().equals(pid) || invite.expiresAt() <= now);
		list.add(new Invite(pid, target, inviter, inviterName, now + INVITE_TICKS));
		// Index 0 is the oldest, so a sixth invite pushes out the one that has stood longest.
		while (list.size() > MAX_INVITES_PER_TARGET)
			list.remove(0);
		touchParty(party);
		touched.add(target);
		return Result.OK;
	}

	public Result accept(UUID target, String name, @Nullable UUID from, long now) {
		touched.clear();
		Invite invite = findInvite(target, from, now);
		if (invite == null)
			return Result.NO_INVITE;
		Party party = parties.get(invite.party());
		// The party can be gone even though the invite is still here, so the stale invite is
		// dropped.
		if (party == null) {
			dropInvite(target, invite);
			return Result.NO_INVITE;
		}
		Party own = byMember.get(target);
		if (own != null && own.size() > 1)
			return Result.IN_A_PARTY;
		// Only members count here, not open invites, so the last free seat goes to whoever accepts
		// first.
		if (party.size() >= 6)
			return Result.FULL;
		// Leaving a party of one ends that party and removes its invites. That can take away the
		// list holding this invite, which dropInvite allows for.
		if (own != null)
			leaveQuietly(target);
		dropInvite(target, invite);
		party.add(target, name);
		byMember.put(target, party);
		touchParty(party);
		touched.add(target);
		return Result.OK;
	}

	public Result decline(UUID target, @Nullable UUID from, long now) {
		touched.clear();
		Invite invite = findInvite(target, from, now);
		if (invite == null)
			return Result.NO_INVITE;
		dropInvite(target, invite);
		Party party = parties.get(invite.party());
		if (party != null)
			touchParty(party);
		touched.add(target);
		return Result.OK;
	}

	// ---------------- membership ----------------

	public Result leave(UUID player) {
		touched.clear();
		Party party = byMember.get(player);
		if (party == null)
			return Result.NOT_IN_PARTY;
		// Members are collected before leaving so the leaver is also reported.
		touchParty(party);
		leaveQuietly(player);
		return Result.OK;
	}

	/** On logout: leave the party and drop their invitations, if they have any. */
	public void logout(UUID player) {
		touched.clear();
		Party party = byMember.get(player);
		if (party != null) {
			touchParty(party);
			leaveQuietly(player);
		}
		// Only invites addressed to the player are dropped. Invites the player's party sent stay
		// open while the party lives.
		invites.remove(player);
	}

	public Result kick(UUID leader, UUID member) {
		touched.clear();
		Party party = byMember.get(leader);
		if (party == null)
			return Result.NOT_IN_PARTY;
		if (!party.isLeader(leader))
			return Result.NOT_LEADER;
		if (leader.equals(member))
			return Result.SELF;
		if (!party.contains(member))
			return Result.NOT_A_MEMBER;
		touchParty(party);
		leaveQuietly(member);
		return Result.OK;
	}

	public Result promote(UUID leader, UUID member) {
		touched.clear();
		Party party = byMember.get(leader);
		if (party == null)
			return Result.NOT_IN_PARTY;
		if (!party.isLeader(leader))
			return Result.NOT_LEADER;
		if (leader.equals(member))
			return Result.SELF;
		if (!party.contains(member))
			return Result.NOT_A_MEMBER;
		party.promote(member);
		touchParty(party);
		return Result.OK;
	}

	public Result disband(UUID leader) {
		touched.clear();
		Party party = byMember.get(leader);
		if (party == null)
			return Result.NOT_IN_PARTY;
		if (!party.isLeader(leader))
			return Result.NOT_LEADER;
		touchParty(party);
		// The members are unmapped here because end() only removes the party and its invites.
		for (Party.Member member : party.members())
			byMember.remove(member.id());
		end(party);
		return Result.OK;
	}

	public Result setFriendlyFire(UUID leader, boolean on) {
		touched.clear();
		Party party = byMember.get(leader);
		if (party == null)
			return Result.NOT_IN_PARTY;
		if (!party.isLeader(leader))
			return Result.NOT_LEADER;
		party.setFriendlyFire(on);
		touchParty(party);
		return Result.OK;
	}

	/** Returns false when the player has no party or the name is unchanged. */
	public boolean rename(UUID player, String name) {
		touched.clear();
		Party party = byMember.get(player);
		if (party == null)
			return false;
		// An unchanged name returns false and leaves touched empty.
		for (Party.Member member : party.members())
			if (member.id().equals(player) && member.name().equals(name))
				return false;
		party.rename(player, name);
		touchParty(party);
		return true;
	}

	// ---------------- maintenance ----------------

	/** Drop invitations nobody will answer anymore. */
	public void prune(long now) {
		touched.clear();
		Iterator<Map.Entry<UUID, List<Invite>>> it = invites.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, List<Invite>> entry = it.next();
			// Expired invites report their party's members as touched, if that party still exists.
			boolean changed = entry.getValue().removeIf(invite -> {
				if (invite.expiresAt() > now)
					return false;
				Party party = parties.get(invite.party());
				if (party != null)
					touchParty(party);
				return true;
			});
			if (changed)
				touched.add(entry.getKey());
			// Empty lists are removed, so hasInvites only stays true while some list holds an
			// invite, even one that has expired but not yet been pruned.
			if (entry.getValue().isEmpty())
				it.remove();
		}
	}

	// ---------------- internals ----------------

	private int countOut(UUID party, UUID except, long now) {
		int n = 0;
		for (List<Invite> list : invites.values())
			for (Invite invite : list)
				if (invite.party().equals(party) && !invite.target().equals(except) && invite.expiresAt() > now)
					n++;
		return n;
	}

	@Nullable
	private Invite findInvite(UUID target, @Nullable UUID from, long now) {
		List<Invite> list = invites.get(target);
		if (list == null)
			return null;
		// Newest open one wins.
		for (int i = list.size() - 1; i >= 0; i--) {
			Invite invite = list.get(i);
			if (invite.expiresAt() <= now)
				continue;
			// from can match either the party id or the inviter's player id.
			if (from == null || invite.party().equals(from) || invite.inviter().equals(from))
				return invite;
		}
		return null;
	}

	private void dropInvite(UUID target, Invite invite) {
		List<Invite> list = invites.get(target);
		if (list == null)
			return;
		list.remove(invite);
		if (list.isEmpty())
			invites.remove(target);
	}

	private void leaveQuietly(UUID player) {
		Party party = byMember.remove(player);
		if (party == null)
			return;
		party.remove(player);
		// A party ends only when it has no members left.
		if (party.size() == 0)
			end(party);
	}

	private void end(Party party) {
		parties.remove(party.id());
		Iterator<Map.Entry<UUID, List<Invite>>> it = invites.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, List<Invite>> entry = it.next();
			// Every player who loses an invite from the ended party is reported.
			if (entry.getValue().removeIf(invite -> invite.party().equals(party.id())))
				touched.add(entry.getKey());
			if (entry.getValue().isEmpty())
				it.remove();
		}
	}

	private void touchParty(Party party) {
		for (Party.Member member : party.members())
			touched.add(member.id());
	}
}
