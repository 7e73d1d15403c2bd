/*
 * Grants an actor all of the targets it requests at once, or none. Seniority comes from the tick
 * of the first request, so an earlier requester blocks later ones on any shared target. After a
 * release, each freed target gets a 12-tick gap before anyone can claim it. Requesters must
 * refresh every tick or prune drops them.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class BreakoutQueue {
	private record Request(long since, long refreshed, Set<UUID> targets) {
	}

	private final Map<UUID, Request> requests = new HashMap<>();
	private final Map<UUID, UUID> owners = new HashMap<>();
	/**
	 * Per target, the tick until which it cannot be acquired after its owner released it.
	 */
	private final Map<UUID, Long> gaps = new HashMap<>();

	public void request(UUID actor, Set<UUID> targets, long now) {
		var previous = requests.get(actor);
		requests.put(actor, new Request(previous == null ? now : previous.since, now, Set.copyOf(targets)));
	}

	public boolean acquire(UUID actor, long now) {
		var request = requests.get(actor);
		if (request == null)
			return false;
		// Any target that is in a gap, owned by someone else, or requested by another actor with
		// an earlier since fails the whole claim; ties go to the smaller UUID. Example: A since 50
		// and B since 60 both want T, so B fails while A's request stands.
		for (var target : request.targets) {
			if (gaps.getOrDefault(target, 0L) > now)
				return false;
			var owner = owners.get(target);
			if (owner != null && !actor.equals(owner))
				return false;
			if (actor.equals(owner))
				continue;
			for (var entry : requests.entrySet())
				if (!entry.getKey().equals(actor) && entry.getValue().targets.contains(target)
						&& (entry.getValue().since < request.since
								|| entry.getValue().since == request.since && entry.getKey().compareTo(actor) < 0))
					return false;
		}
		// The request stays in requests after a claim, so it keeps blocking others until released.
		request.targets.forEach(claimed -> owners.put(claimed, actor));
		return true;
	}

	public boolean owns(UUID actor, UUID target) {
		return actor.equals(owners.get(target));
	}

	public boolean blocked(UUID target, UUID actor, long now) {
		return gaps.getOrDefault(target, 0L) > now || owners.containsKey(target) && !owns(actor, target)
				|| requests.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(actor) && entry.getValue().targets.contains(target));
	}

	public void release(UUID actor, long now) {
		requests.remove(actor);
		owners.entrySet().removeIf(entry -> {
			if (!actor.equals(entry.getValue()))
				return false;
			gaps.put(entry.getKey(), now + 12);
			return true;
		});
	}

	public void prune(long now, Predicate<UUID> alive) {
		// The entries are copied because release removes from requests during the loop.
		for (var entry : List.copyOf(requests.entrySet()))
			if (!alive.test(entry.getKey()) || now - entry.getValue().refreshed > 2)
				release(entry.getKey(), now);
		owners.keySet().removeIf(target -> !alive.test(target));
		gaps.entrySet().removeIf(entry -> entry.getValue() <= now || !alive.test(entry.getKey()));
	}
}
