package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.party.Ownership;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Target selection for zombies.
 * <p>Selection follows a strict priority:</p>
 * <ol>
 *   <li><b>Grudge</b> — a harmable foe the master fought within {@link #MEMORY} ticks; the
 *       freshest exchange wins, nearest as the tie-break.</li>
 *   <li><b>Threat</b> — otherwise the nearest harmable candidate within {@link #RANGE} of the
 *       master whose target is the master or one of his zombies.</li>
 * </ol>
 * Only candidates {@link Allies#canHarm} allows are ever chosen. {@link #choose} works on plain
 * {@link Candidate} descriptors; {@link #target} gathers them from the world.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieTargeting {

	/** How long a fight is remembered, in ticks. */
	public static final int MEMORY = ZombieKitMath.ticks(10.0);

	/** Selection range around the master. */
	public static final double RANGE = 24.0;

	/** Follow hysteresis (blocks): start repositioning past the far edge, stop inside the near one
	 *  — a single radius jitters at the boundary. */
	public static final double FOLLOW_NEAR = 4.0;

	/**
	 * Must stay above FOLLOW_NEAR, or the hysteresis band in follow() vanishes.
	 */
	public static final double FOLLOW_FAR = 8.0;

	/**
	 * @param distanceToMaster live distance to the master
	 * @param lastFought       game time of the last master↔foe exchange ({@link Long#MIN_VALUE}
	 *                         when none on record)
	 * @param targetsMasterOrZombie the candidate's live target is the master or one of his zombies
	 * @param harmable         the party rule's verdict ({@link Allies#canHarm zombie → candidate})
	 */
	public record Candidate(UUID id, double distanceToMaster, long lastFought,
			boolean targetsMasterOrZombie, boolean harmable) {
	}

	/**
	 * Grudge memory lives only in memory, keyed by master UUID, and is empty after a restart.
	 */
	private static final Map<UUID, Map<UUID, Long>> FOUGHT = new ConcurrentHashMap<>();

	private ZombieTargeting() {
	}

	/** The single deterministic selection over the given candidates. */
	@Nullable
	public static UUID choose(List<Candidate> candidates, long now) {
		// 1. grudge: the freshest exchange inside the memory window, nearest as the tie-break
		Candidate best = null;
		for (Candidate c : candidates) {
			// The Long.MIN_VALUE check must come first. For example, now = 1000 minus
			// Long.MIN_VALUE overflows to a negative number, which would pass the window test.
			if (!c.harmable() || c.lastFought() == Long.MIN_VALUE || now - c.lastFought() > MEMORY)
				continue;
			// Equal time and equal distance keep the earlier candidate in list order.
			if (best == null || c.lastFought() > best.lastFought()
					|| c.lastFought() == best.lastFought() && c.distanceToMaster() < best.distanceToMaster()) {
				best = c;
			}
		}
		if (best != null) {
			return best.id();
		}
		// 2. otherwise threat: the nearest harmable candidate within range that targets the
		// master or one of his zombies
		for (Candidate c : candidates) {
			// Written as !(d > RANGE) so a distance of exactly RANGE still qualifies. A grudge has
			// no such range limit.
			if (c.harmable() && c.targetsMasterOrZombie() && !(c.distanceToMaster() > RANGE)
					&& (best == null || c.distanceToMaster() < best.distanceToMaster())) {
				best = c;
			}
		}
		return best == null ? null : best.id();
	}

	/** The follow loop's hysteresis: reposition past {@link #FOLLOW_FAR}, stand inside
	 *  {@link #FOLLOW_NEAR}; in the band keep the previous state (no per-tick flapping). */
	public static boolean follow(double distanceToMaster, boolean wasFollowing) {
		// For example, at distance 6 a follower keeps following until it is under 4, and a
		// non-follower stays put until it is over 8.
		if (distanceToMaster > FOLLOW_FAR) {
			return true;
		}
		if (distanceToMaster < FOLLOW_NEAR) {
			return false;
		}
		return wasFollowing;
	}

	// --- the grudge memory: master -> foe -> game time of the last exchange ---

	public static void remember(UUID master, UUID foe, long now) {
		// A master never holds a grudge against himself.
		if (master == null || foe == null || master.equals(foe)) {
			return;
		}
		// A newer exchange overwrites the stored time, which restarts the MEMORY window.
		FOUGHT.computeIfAbsent(master, k -> new ConcurrentHashMap<>()).put(foe, now);
	}

	public static long lastFought(UUID master, UUID foe) {
		Map<UUID, Long> m = master == null ? null : FOUGHT.get(master);
		Long t = m == null || foe == null ? null : m.get(foe);
		return t == null ? Long.MIN_VALUE : t;
	}

	/** Sweep expired memories. */
	static void expire(long now) {
		// An entry not yet swept is still ignored by choose and hostile, since both recheck the
		// window.
		FOUGHT.values().forEach(m -> m.values().removeIf(t -> now - t > MEMORY));
		FOUGHT.values().removeIf(Map::isEmpty);
	}

	static void forget(UUID master) {
		if (master != null) {
			FOUGHT.remove(master);
		}
	}

	@SubscribeEvent
	public static void onDamagePost(LivingDamageEvent.Post event) {
		LivingEntity victim = event.getEntity();
		// Zero damage, such as a fully blocked hit, creates no grudge.
		if (victim == null || victim.level().isClientSide() || event.getInflictedDamage() <= 0.0F) {
			return;
		}
		// grudge capture both ways, with owned entities folded to their principal: a zombie
		// master dealing or taking damage remembers the other side
		Entity attacker = Ownership.principal(event.getSource().getEntity());
		Entity hurt = Ownership.principal(victim);
		long now = victim.level().getGameTime();
		// hurt != master skips damage the master deals to his own owned entities. The grudge is
		// stored against the victim's own UUID, not its principal.
		if (attacker instanceof ServerPlayer master && ZombieUtils.hasZombie(master) && hurt != master) {
			remember(master.getUUID(), victim.getUUID(), now);
		}
		if (hurt instanceof ServerPlayer hurtPlayer && ZombieUtils.hasZombie(hurtPlayer)
				&& event.getSource().getEntity() != null && attacker != hurtPlayer) {
			// The raw source entity is remembered, not its folded principal.
			remember(hurtPlayer.getUUID(), event.getSource().getEntity().getUUID(), now);
		}
	}

	// --- the live resolution ---

	/** Whether a live zombie may keep fighting {@code candidate}. */
	public static boolean hostile(LivingEntity zombie, LivingEntity candidate) {
		// The order matters: the party rule first, then retaliation, then a live grudge, then
		// threat. There is no distance check here; the goal's DROP_PAST covers that.
		if (zombie == null || candidate == null || candidate == zombie || !candidate.isAlive()) {
			return false;
		}
		UUID masterId = ZombieRoster.masterIdOf(zombie);
		if (masterId == null || !Allies.canHarm(zombie, candidate)) {
			return false; // the party rule gates everything
		}
		if (zombie.getLastHurtByMob() == candidate) {
			return true;
		}
		long fought = lastFought(masterId, candidate.getUUID());
		if (fought != Long.MIN_VALUE && now(zombie) - fought <= MEMORY) {
			return true;
		}
		return targetsSide(candidate, masterId);
	}

	/** Selection for a live zombie: gather the master's neighbourhood and run {@link #choose}.
	 *  {@code null} = no target. */
	@Nullable
	public static LivingEntity target(LivingEntity zombie) {
		UUID masterId = ZombieRoster.masterIdOf(zombie);
		if (masterId == null || !(zombie.level() instanceof ServerLevel level)) {
			return null;
		}
		// An offline master, or one in another level, yields no target.
		Entity master = level.getServer().getPlayerList().getPlayer(masterId);
		if (master == null || master.level() != level) {
			return null;
		}
		long now = level.getGameTime();
		// The box is centred on the master, not the zombie. Its cube corners reach past RANGE,
		// which only the threat branch trims.
		AABB box = master.getBoundingBox().inflate(RANGE);
		List<LivingEntity> found = CombatGeometry.livingEntities(level, zombie, box,
				living -> living != master && living != zombie && living.isAlive());
		List<Candidate> candidates = new ArrayList<>(found.size());
		for (LivingEntity e : found) {
			candidates.add(new Candidate(e.getUUID(), e.distanceTo(master),
					lastFought(masterId, e.getUUID()), targetsSide(e, masterId), Allies.canHarm(zombie, e)));
		}
		UUID pick = choose(candidates, now);
		if (pick == null)
			return null;
		for (LivingEntity e : found) {
			if (e.getUUID().equals(pick))
				return e;
		}
		return null;
	}

	/** A candidate already targeting the master or one of his zombies. */
	static boolean targetsSide(LivingEntity e, UUID masterId) {
		if (e instanceof Mob mob && mob.getTarget() != null) {
			LivingEntity t = mob.getTarget();
			// Matches a mob targeting the master directly, or targeting any entity whose master is
			// this master.
			return masterId.equals(t.getUUID()) || masterId.equals(ZombieRoster.masterIdOf(t));
		}
		return false;
	}

	private static long now(Entity e) {
		return e.level().getGameTime();
	}
}
