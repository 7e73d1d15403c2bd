/*
 * Decides which attacker group may strike each target: a target holds at most one lease naming a
 * group leader, an expiry tick and an optional lane box, while other actors wait in a per-target
 * queue ordered by when they first asked. Actors resolve to a leader through the members table, so
 * ownership and lane checks compare leaders, not individual actors. Callers must keep calling
 * acquire while they want a target, because queue entries not refreshed for more than two ticks
 * stop counting. Releasing a lease turns it into an ownerless window that keeps the target
 * reserved until it expires.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;

public final class AttackReservations {
	/**
	 * OWNED means the caller's group holds a live lease, ATTACKING means another group does,
	 * HANDOFF means a live lease with no owner left by release or prune, LANE_BLOCKED means the
	 * caller's lane crosses another group's live lane, and QUEUED means another fresh waiter is
	 * ahead.
	 */
	public enum Status {
		AVAILABLE, OWNED, ATTACKING, HANDOFF, QUEUED, LANE_BLOCKED
	}

	private record Lease(UUID owner, long until, AABB lane) {
	}

	private record Ready(long since, long refreshed, AABB lane) {
	}

	/**
	 * Maps a member to its leader; an actor with no entry leads itself.
	 */
	private final Map<UUID, UUID> members = new HashMap<>();

	public void authorize(UUID leader, UUID member) {
		members.put(member, leader);
	}

	private UUID leader(UUID actor) {
		return members.getOrDefault(actor, actor);
	}

	private final Map<UUID, Lease> leases = new HashMap<>();
	/**
	 * Per target, each waiting actor's first request tick, last refresh tick and wanted lane;
	 * since is kept across refreshes so waiting order survives.
	 */
	private final Map<UUID, Map<UUID, Ready>> queues = new HashMap<>();
	private final Map<UUID, EngagementPositions> positions = new HashMap<>();

	public void observe(UUID target, UUID actor, long now, double distance) {
		positions.computeIfAbsent(target, ignored -> new EngagementPositions()).observe(actor, now, distance);
	}

	/**
	 * True only when the caller does not own the target and the position tracker names a different
	 * actor as approaching, with the current live owner passed in as the attacker.
	 */
	public boolean support(UUID target, UUID actor, long now) {
		var position = positions.get(target);
		if (position == null)
			return false;
		var lease = leases.get(target);
		var attacker = lease != null && lease.until > now ? lease.owner : null;
		if (owns(target, actor, now))
			return false;
		var approach = position.approaching(now, attacker);
		return approach != null && !actor.equals(approach);
	}

	public void blockedApproach(UUID target, UUID actor, long now) {
		var position = positions.get(target);
		if (position != null)
			position.blocked(actor, now);
	}

	public boolean acquire(UUID target, UUID owner, long now) {
		return acquire(target, owner, now, null);
	}

	/**
	 * Skips the queue and lane checks and fails only when another group holds a live lease, so an
	 * ownerless handoff lease is overwritten and a lease the same group already holds gets a fresh
	 * 240-tick expiry.
	 */
	public boolean acquireEmergency(UUID target, UUID owner, long now, AABB lane) {
		var previous = leases.get(target);
		if (previous != null && previous.until > now && previous.owner != null
				&& !leader(owner).equals(previous.owner))
			return false;
		leases.put(target, new Lease(leader(owner), now + 240, lane));
		withdraw(owner);
		return true;
	}

	public boolean acquire(UUID target, UUID owner, long now, AABB lane) {
		// An owner only swaps its lane and keeps the old expiry, so repeated calls never extend
		// the 240-tick lease.
		if (owns(target, owner, now)) {
			if (blocked(owner, now, lane))
				return false;
			var existing = leases.get(target);
			leases.put(target, new Lease(existing.owner, existing.until, lane));
			var position = positions.get(target);
			if (position != null)
				position.served(owner, now);
			return true;
		}
		var queue = queues.computeIfAbsent(target, ignored -> new HashMap<>());
		var previous = queue.get(owner);
		// The entry is written before the status check, so a failed call still joins or refreshes
		// the queue.
		queue.put(owner, new Ready(previous == null ? now : previous.since, now, lane));
		if (status(target, owner, now, lane) != Status.AVAILABLE)
			return false;
		leases.put(target, new Lease(leader(owner), now + 240, lane));
		var position = positions.get(target);
		if (position != null)
			position.served(owner, now);
		queue.remove(owner);
		return true;
	}

	public Status status(UUID target, UUID owner, long now, AABB lane) {
		var lease = leases.get(target);
		if (lease != null && lease.until > now)
			return leader(owner).equals(lease.owner) ? Status.OWNED
					: lease.owner == null ? Status.HANDOFF : Status.ATTACKING;
		if (blocked(owner, now, lane))
			return Status.LANE_BLOCKED;
		var queue = queues.get(target);
		// Example: A waits since tick 100 and B since 105, and both refreshed at 110; B asking at
		// 110 gets QUEUED. If A last refreshed at 107, then 110 - 107 = 3 > 2, A is ignored and B
		// is first. Ties on since go to the smaller UUID, and an empty fresh set falls back to the
		// caller.
		if (queue != null) {
			var first = queue.entrySet().stream().filter(
					entry -> now - entry.getValue().refreshed <= 2 && !blocked(entry.getKey(), now, entry.getValue().lane))
					.min(Comparator.<Map.Entry<UUID, Ready>>comparingLong(entry -> entry.getValue().since)
							.thenComparing(Map.Entry::getKey))
					.map(Map.Entry::getKey).orElse(owner);
			if (!owner.equals(first))
				return Status.QUEUED;
		}
		return Status.AVAILABLE;
	}

	private boolean blocked(UUID owner, long now, AABB lane) {
		// Scans live leases on every target, not only the one asked about, so a lane reserved
		// against any target can block.
		return lane != null && leases.values().stream().anyMatch(current -> current.until > now
				&& current.owner != null && !leader(owner).equals(current.owner) && current.lane != null && current.lane.intersects(lane));
	}

	public AABB activeLane(UUID target, UUID observer, long now) {
		var lease = leases.get(target);
		return lease != null && lease.until > now && lease.owner != null && !leader(observer).equals(lease.owner) ? lease.lane
				: null;
	}

	public boolean owns(UUID target, UUID owner, long now) {
		var lease = leases.get(target);
		return lease != null && leader(owner).equals(lease.owner) && now < lease.until;
	}

	public boolean transfer(UUID target, UUID previous, UUID successor, long now) {
		var lease = leases.get(target);
		var owner = leader(previous);
		if (lease == null || lease.until <= now || !owner.equals(lease.owner) || !leader(successor).equals(owner))
			return false;
		leases.put(target, new Lease(successor, lease.until, lease.lane));
		// The successor must already belong to the owner's group; every member is then re-pointed
		// to it, its own entry is dropped so it leads itself, and the old leader becomes its
		// member.
		members.replaceAll((member, head) -> head.equals(owner) ? successor : head);
		members.remove(successor);
		members.put(owner, successor);
		return true;
	}

	public void withdraw(UUID owner) {
		queues.values().forEach(queue -> queue.remove(owner));
		queues.values().removeIf(Map::isEmpty);
	}

	public void release(UUID owner, long now, int recovery) {
		var sequenceOwner = leader(owner);
		withdraw(owner);
		withdraw(sequenceOwner);
		members.entrySet().removeIf(entry -> entry.getKey().equals(sequenceOwner) || entry.getValue().equals(sequenceOwner));
		// Example: recovery 20 at tick 100 leaves an ownerless lease until 132; a negative
		// recovery counts as 0, giving 112.
		leases.replaceAll((target, lease) -> sequenceOwner.equals(lease.owner)
				? new Lease(null, now + Math.max(0, recovery) + 12, null) : lease);
	}

	public void prune(long now, Predicate<UUID> alive) {
		members.entrySet().removeIf(entry -> !alive.test(entry.getKey()) || !alive.test(entry.getValue()));
		positions.entrySet().removeIf(entry -> !alive.test(entry.getKey()));
		positions.values().forEach(position -> position.prune(alive));
		leases.entrySet().removeIf(entry -> entry.getValue().until <= now || !alive.test(entry.getKey()));
		// Leases whose owner died become ownerless for 12 ticks instead of being removed, so the
		// target is not grabbed at once.
		leases.replaceAll((target, lease) -> lease.owner != null && !alive.test(lease.owner)
				? new Lease(null, now + 12, null) : lease);
		queues.entrySet().removeIf(entry -> !alive.test(entry.getKey()));
		queues.values().forEach(queue -> queue.entrySet().removeIf(entry -> !alive.test(entry.getKey())));
		queues.values().removeIf(Map::isEmpty);
	}

	/**
	 * Only reports the owners of leases on these targets other than the breaker, compared by raw
	 * UUID; no lease is changed.
	 */
	public Set<UUID> preempt(Set<UUID> targets, UUID breaker) {
		var displaced = new HashSet<UUID>();
		for (var target : targets) {
			var lease = leases.get(target);
			if (lease != null && lease.owner != null && !breaker.equals(lease.owner))
				displaced.add(lease.owner);
		}
		return displaced;
	}

	public void leave(UUID actor) {
		members.remove(actor);
		withdraw(actor);
		positions.values().forEach(position -> position.remove(actor));
	}
}
