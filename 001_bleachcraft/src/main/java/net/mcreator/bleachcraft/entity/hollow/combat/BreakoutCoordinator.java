/*
 * Keeps one breakout state per server level, pairing a BreakoutQueue that grants exclusive claims
 * on sets of targets with a per-victim cooldown on contact. Mobs ask through request or
 * requestShared, and later checks resolve a mob to the leader it shares with, so partners act on
 * the leader's claim. Calling in(level) is the entry point and prunes dead entities, stale
 * requests and expired cooldowns each time it runs. Damage events from tactical combatants on
 * players start the same 14-tick cooldown that recordContact sets.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class BreakoutCoordinator {
	/**
	 * Weak keys let an unloaded level and its state be collected without explicit cleanup.
	 */
	private static final Map<ServerLevel, BreakoutCoordinator> WORLDS = new WeakHashMap<>();
	/**
	 * Maps a partner's UUID to the mob whose claim it shares.
	 */
	private final Map<UUID, UUID> members = new HashMap<>();

	private UUID leader(Mob mob) {
		return members.getOrDefault(mob.getUUID(), mob.getUUID());
	}

	public boolean requestShared(Mob mob, Mob partner, Set<UUID> targets) {
		// The partner is linked before requesting; if the claim fails, the previous link is
		// restored or removed, so a failed request leaves sharing unchanged.
		var previous = members.put(partner.getUUID(), mob.getUUID());
		var owned = request(mob, targets);
		if (!owned) {
			if (previous == null)
				members.remove(partner.getUUID());
			else
				members.put(partner.getUUID(), previous);
		}
		return owned;
	}

	public boolean owns(Mob mob, LivingEntity target) {
		return queue.owns(leader(mob), target.getUUID());
	}

	public boolean shares(UUID owner, UUID actor) {
		return owner.equals(members.get(actor));
	}

	private final BreakoutQueue queue = new BreakoutQueue();
	/**
	 * Per victim, the game tick before which no new contact is allowed.
	 */
	private final Map<UUID, Long> nextContact = new HashMap<>();

	private BreakoutCoordinator() {
	}

	public static BreakoutCoordinator in(ServerLevel level) {
		var state = WORLDS.computeIfAbsent(level, ignored -> new BreakoutCoordinator());
		long now = level.getGameTime();
		state.queue.prune(now, id -> level.getEntity(id) instanceof LivingEntity entity
				&& entity.isAlive() && !entity.isRemoved());
		state.members.entrySet().removeIf(entry -> !(level.getEntity(entry.getKey()) instanceof LivingEntity actor) || !actor.isAlive()
				|| !(level.getEntity(entry.getValue()) instanceof LivingEntity owner) || !owner.isAlive());
		state.nextContact.entrySet().removeIf(entry -> entry.getValue() <= now || level.getEntity(entry.getKey()) == null);
		return state;
	}

	public boolean request(Mob mob, Set<UUID> targets) {
		var level = (ServerLevel) mob.level();
		long now = level.getGameTime();
		queue.request(mob.getUUID(), targets, now);
		// The queue is keyed by the mob's own UUID, while owns and canContact look up leader(mob),
		// which is how a linked partner sees the leader's claim.
		boolean acquired = queue.acquire(mob.getUUID(), now);
		if (acquired)
			CombatTactics.preempt(level, mob.getUUID(), targets);
		return acquired;
	}

	public boolean blocked(Mob mob, LivingEntity target) {
		return queue.blocked(target.getUUID(), leader(mob), mob.level().getGameTime());
	}

	public boolean canContact(Mob mob, LivingEntity target) {
		return queue.owns(leader(mob), target.getUUID())
				&& mob.level().getGameTime() >= nextContact.getOrDefault(target.getUUID(), 0L);
	}

	/**
	 * The default of -4 makes the threshold 0 when no cooldown is stored. Example: contact at tick
	 * 100 stores 114, so canContact passes from 114 and canCapture from 118.
	 */
	public boolean canCapture(Mob mob, LivingEntity target) {
		return queue.owns(leader(mob), target.getUUID())
				&& mob.level().getGameTime() >= nextContact.getOrDefault(target.getUUID(), -4L) + 4L;
	}

	public void release(Mob mob) {
		var owner = leader(mob);
		queue.release(owner, mob.level().getGameTime());
		members.entrySet().removeIf(entry -> entry.getKey().equals(owner) || entry.getValue().equals(owner));
	}

	public boolean safeContact(LivingEntity victim, long now) {
		return now >= nextContact.getOrDefault(victim.getUUID(), 0L);
	}

	public long nextContactTick(LivingEntity victim) {
		return nextContact.getOrDefault(victim.getUUID(), 0L);
	}

	public void recordContact(LivingEntity victim, long now) {
		nextContact.put(victim.getUUID(), now + 14);
	}

	@SubscribeEvent
	public static void damaged(LivingDamageEvent.Post event) {
		// The negated comparison also rejects NaN damage; only players hit by a TacticalCombatant
		// source on a server level start a cooldown.
		if (!(event.getOriginalDamage() > 0) || !(event.getEntity() instanceof ServerPlayer victim)
				|| !(victim.level() instanceof ServerLevel level)
				|| !(event.getSource().getEntity() instanceof TacticalCombatant))
			return;
		in(level).nextContact.put(victim.getUUID(), level.getGameTime() + 14);
	}
}
