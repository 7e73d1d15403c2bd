/*
 * Plans combat for one Hollow mob, one instance per body, keyed to a single observed target whose
 * change wipes all per-target state through reset. update records each sighting in CombatMemory
 * and, at most every 4 ticks, rolls a style-specific Decision from the observation perceived after
 * the body's reaction delay. Attack turns are leased from one AttackReservations table per server
 * level, shared by every instance, through reserve, finish, transfer and the static turn helpers.
 * pursue turns the best known target position into an aim, then chooses between recovery, support,
 * contact and a scored scan of standing positions. It hands the chosen feet to approachContact,
 * which yields to allies, walks straight or builds paths, and remembers approaches that stalled.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.bawa.BawaCombatReach;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.NeutralDuoPose;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderPose;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combat planner for Hollow mobs: attack decisions, attack reservations and approach movement.
 */
public final class CombatTactics {
	/**
	 * Attack choices made by update; WAIT whenever there is no target or no visible perceived
	 * observation.
	 */
	public enum Decision {
		WAIT, GUARD, CLAW, RUSH, GRAB, DIVE
	}

	/**
	 * One reservation table per server level, shared by every instance; the weak keys let an entry
	 * go once its level is no longer referenced.
	 */
	private static final Map<ServerLevel, AttackReservations> RESERVATIONS = new WeakHashMap<>();
	/**
	 * Single-element array per level holding the last game tick on which that level's reservations
	 * were pruned, so pruning runs at most once per tick.
	 */
	private static final Map<ServerLevel, long[]> LAST_PRUNE = new WeakHashMap<>();
	private static final Logger LOG = LoggerFactory.getLogger("HollowCombat");

	/**
	 * Observation history of the current target; cleared by reset and read back through the
	 * reaction delay.
	 */
	public final CombatMemory memory = new CombatMemory();
	private final CombatMemory.Style style;
	/**
	 * Reaction delay in ticks used when reading memory; 0 means not yet rolled, and update rolls
	 * it on the first tick with a target.
	 */
	private int reaction;
	/**
	 * nextDecision throttles update to a 4-tick decision cadence; nextApproachSearch throttles the
	 * candidate scan in pursue.
	 */
	private long nextDecision, nextApproachSearch;
	/**
	 * pathDestination is the destination the current navigation path was built for; localApproach
	 * is a short direct step followed by continueLocalApproach instead of a path.
	 */
	private Vec3 pathDestination, localApproach;
	/**
	 * Marks the local step as a spider overlap escape, which is rechecked with overlapEscapeClear
	 * instead of clearWalk.
	 */
	private boolean localOverlapEscape;
	private long nextOverlapSearch;
	/**
	 * localApproachUntil ends a local step, nextLocalCheck spaces its rechecks 4 ticks apart,
	 * nextRoute throttles path building, and routeHoldUntil keeps a fresh path from being
	 * replaced.
	 */
	private long localApproachUntil, nextLocalCheck, nextRoute, routeHoldUntil;
	/**
	 * Last tick approachContact ran; a gap of more than 2 ticks resets stall tracking so an
	 * interrupted approach is not counted as stalled.
	 */
	private long lastApproachTick;
	/**
	 * Tracks remaining route distance over time to report when progress has stalled.
	 */
	private final GroundRouteProgress progress = new GroundRouteProgress();
	/**
	 * UUID of the target this state belongs to; any change triggers reset before new data is
	 * stored.
	 */
	private UUID observedTarget;
	/**
	 * Last visible target position, tick and per-tick velocity, used for finite-difference
	 * velocity and as a movement fallback for duos and spiders.
	 */
	private Vec3 lastObservedPosition;
	private Vec3 lastObservedVelocity = Vec3.ZERO;
	private long lastObservedTick;
	/**
	 * Position shared by communicateThreat and the window in which it counts; it never promotes
	 * the target to visible.
	 */
	private Vec3 communicatedPosition;
	private long communicatedUntil, communicatedAt;
	/** Bounded avoidance for alternate feet positions that already proved unroutable for this target/lane. */
	private record FailedApproach(Vec3 feet, long until) {
	}

	/**
	 * Feet positions whose approach stalled, each kept for 120 ticks and capped at 6 entries; scan
	 * candidates within 2 blocks of one cost 24 more.
	 */
	private final ArrayDeque<FailedApproach> failedApproaches = new ArrayDeque<>();

	/**
	 * Movement and attack state set by pursue, approachContact, reserve, finish and reset,
	 * readable together with waitingReason.
	 */
	public enum Engagement {
		OBSERVING, PURSUING, POSITIONING, ALIGNING, READY, RECOVERING, COMMITTED, BLOCKED
	}

	/**
	 * target is the aim when the plan was chosen, feet the standing position, selected its tick
	 * and contact whether those feet reach the victim; a contact plan lets approachContact skip
	 * the reverse walk check.
	 */
	public record ApproachPlan(Vec3 target, Vec3 feet, long selected, boolean contact) {
	}

	private Engagement engagement = Engagement.OBSERVING;

	public Engagement engagement() {
		return engagement;
	}

	/**
	 * Either a fixed phrase or the name of a reservation status explaining why the body is not
	 * attacking.
	 */
	private String waitingReason = "observation";

	public String waitingReason() {
		return waitingReason;
	}

	public ApproachPlan approachPlan() {
		return approach;
	}

	/**
	 * Current standing-position plan; null until pursue selects one, and dropped on yields,
	 * support changes and stalls so a fresh scan runs.
	 */
	private ApproachPlan approach;
	/**
	 * nextYield ends the current sidestep window; yieldRetryAfter blocks a new sidestep search
	 * until that tick.
	 */
	private long nextYield, yieldRetryAfter;
	private Vec3 yieldDestination, recoveryDestination;
	/**
	 * Set while a recovery phase is running so the recovery destination is chosen only once; it
	 * also makes approachContact require returnable paths.
	 */
	private boolean wasRecovering;
	/**
	 * Whether the reservation table assigned this body a support role on the last pursue call; a
	 * change clears the plan and stops navigation.
	 */
	private boolean supporting;
	/** Until this tick the body clears the strike lane for allies and may not reserve a new turn. */
	private long vacateUntil;
	/**
	 * +1 or -1; mirrors sidestep tangents and scan angles so bodies with different reaction parity
	 * tend to pick opposite sides.
	 */
	private int routeSide = 1;
	/**
	 * Rotates the start of the BAWA angle scan by one slot after each scan that found nothing;
	 * zeroed when one succeeds.
	 */
	private int bawaSearchHeading;
	private Decision decision = Decision.WAIT;

	public CombatTactics(CombatMemory.Style style) {
		this.style = style;
	}

	/**
	 * Returns true only when a new decision was made on this call; false for no target or while
	 * the decision cadence has not elapsed.
	 */
	public boolean update(Mob mob, LivingEntity target) {
		long now = mob.level().getGameTime();
		UUID id = target == null ? null : target.getUUID();
		// A new or lost target discards all state of the previous one before anything is recorded.
		if (!Objects.equals(observedTarget, id)) {
			reset(mob);
			observedTarget = id;
		}
		if (target == null) {
			decision = Decision.WAIT;
			return false;
		}
		// Rolls reaction uniformly in minReaction..maxReaction inclusive; e.g. min 4 and max 8
		// give nextInt(5) in 0..4, so 4..8, and an even result picks routeSide +1.
		if (reaction == 0) {
			reaction = style.minReaction + mob.getRandom().nextInt(style.maxReaction - style.minReaction + 1);
			routeSide = (reaction & 1) == 0 ? 1 : -1;
		}
		boolean visible = sees(mob, target);
		var leases = reservations(mob);
		// Reports this body's distance to the shared table every call, visible or not.
		if (leases != null)
			leases.observe(target.getUUID(), mob.getUUID(), now, mob.distanceTo(target));
		// Finite-difference velocity is used only when the target was visible exactly one tick
		// ago; otherwise the engine's movement delta stands in.
		Vec3 velocity = visible && lastObservedPosition != null && now - lastObservedTick == 1L
				? target.position().subtract(lastObservedPosition)
				: target.getDeltaMovement();
		// A duo may query twice within the same tick. Reuse that tick's finite-difference
		// sample so one body displacement is not turned into two consecutive predictions.
		if (duoPursuit() && visible && lastObservedPosition != null && now == lastObservedTick) velocity = lastObservedVelocity;
		// Caps the velocity sample at one block per tick so teleports or knockback do not dominate
		// later predictions.
		if (velocity.lengthSqr() > 1) velocity = velocity.normalize();
		if (visible) {
			lastObservedPosition = target.position();
			lastObservedTick = now;
			lastObservedVelocity = velocity;
		}
		// The flags record a visible swing or started player attack, a visible guard, and movement
		// away from this mob (velocity dotted with the mob-to-target vector above .03).
		memory.observe(target.getUUID(), new CombatMemory.Observation(now, target.position(), velocity, visible,
				visible && (target.swinging || target instanceof ServerPlayer player && MeleeCombatService.hasStartedAttack(player)),
				visible && WeaponGuardService.isGuarding(target),
				visible && velocity.dot(target.position().subtract(mob.position())) > .03D));
		// Before the cadence elapses, only a waiting body with a visible perceived observation may
		// decide early, so it reacts as soon as the delayed view shows the target.
		if (now < nextDecision && (decision != Decision.WAIT || seen(mob) == null || !seen(mob).visible()))
			return false;
		nextDecision = now + 4;
		var seen = seen(mob);
		// Chosen from the delayed observation, not the live target; e.g. a FISHBONE seeing a swing
		// with attack habit .5 guards with probability .45 + .175 = .625.
		decision = seen == null || !seen.visible() ? Decision.WAIT : switch (style) {
			case FISHBONE ->
				seen.swinging() && mob.getRandom().nextFloat() < .45D + .35D * memory.attackHabit(now, reaction) ? Decision.GUARD : Decision.CLAW;
			// One roll feeds both thresholds, so RUSH only covers the band above the GRAB
			// threshold; with both habits 0, roll < .10 grabs and .10 to .45 rushes only if the
			// target is retreating.
			case ACIDWIRE, SPIDER -> {
				double roll = mob.getRandom().nextDouble();
				yield roll < .10D + .45D * memory.habit(now, reaction, true) ? Decision.GRAB
						: seen.retreating() && roll < .45D + .35D * memory.habit(now, reaction, false) ? Decision.RUSH : Decision.CLAW;
			}
			case PESCHE, DONDOCHAKKA ->
				Decision.CLAW;
			// BAWA dives on 18% of decisions and claws otherwise.
			case BAWA ->
				mob.getRandom().nextFloat() < .18F ? Decision.DIVE : Decision.CLAW;
		};
		return true;
	}

	public Decision decision() {
		return decision;
	}

	/**
	 * Server-side living bodies with active AI use the sensing component's line-of-sight; every
	 * other case falls back to a direct line-of-sight check.
	 */
	public static boolean sees(Mob mob, Entity target) {
		return !mob.level().isClientSide() && mob.isEffectiveAi() && !mob.isDeadOrDying() ? mob.getSensing().hasLineOfSight(target) : mob.hasLineOfSight(target);
	}

	/**
	 * Runs a normal update, then records an extra observation marking the attacker visible and
	 * swinging, with zero velocity except for duos, which keep their last sample.
	 */
	public void noticeContact(Mob mob, LivingEntity attacker) {
		update(mob, attacker);
		memory.observe(attacker.getUUID(),
				new CombatMemory.Observation(mob.level().getGameTime(), attacker.position(), duoPursuit() ? lastObservedVelocity : Vec3.ZERO, true, true, false, false));
	}

	/** Shares a remote hostile's latest position without promoting it to line-of-sight or changing the target. */
	public void communicateThreat(Mob mob, LivingEntity target, Vec3 position) {
		// Same target-change reset as update, so a communicated position is never mixed into
		// another target's history.
		if (!Objects.equals(observedTarget, target.getUUID())) {
			reset(mob);
			observedTarget = target.getUUID();
		}
		communicatedPosition = position;
		communicatedAt = mob.level().getGameTime();
		// Duo communications never expire; other styles keep a shared position for 120 ticks.
		communicatedUntil = duoPursuit() ? Long.MAX_VALUE : communicatedAt + 120L;
	}

	/** False while a completed exchange is still clearing the strike lane. */
	public boolean mayCommit(Mob mob) {
		return mob.level().getGameTime() >= vacateUntil;
	}

	/** Target state as perceived after this body's reaction delay; null when nothing is known. */
	public CombatMemory.Observation seen(Mob mob) {
		return memory.perceived(mob.level().getGameTime(), reaction);
	}

	/** Predicted target feet at the moment of a duo punch; does not modify the target history. */
	public Vec3 duoPredictedFeet(Mob mob, CombatMemory.Observation observation, int untilContact) {
		// Uses the entry one tick before the observation, read with no delay, as motion history
		// for the prediction.
		return DuoPunchMotion.beforeCrossing(mob.position(), observation.position(),
				DuoPunchMotion.predictedFeet(observation, memory.perceived(observation.tick() - 1L, 0), mob.level().getGameTime(), untilContact));
	}

	/** The best known target position for movement, falling back to the last sighting or a communicated position. */
	public CombatMemory.Observation positionObservation(Mob mob) {
		return movementObservation(mob);
	}

	/**
	 * Fallback order: visible delayed view, last visible entry in memory, then for duos and
	 * spiders the raw last sighting unless a communication is at least as new, then an unexpired
	 * communication, else null.
	 */
	private CombatMemory.Observation movementObservation(Mob mob) {
		var seen = seen(mob);
		if (seen != null && seen.visible()) return seen;
		var visible = memory.lastVisible(mob.level().getGameTime(), reaction);
		if (visible != null) return visible;
		if ((duoPursuit() || style == CombatMemory.Style.SPIDER) && lastObservedPosition != null
				&& (communicatedPosition == null || lastObservedTick > communicatedAt))
			return new CombatMemory.Observation(lastObservedTick, lastObservedPosition, Vec3.ZERO, false, false, false, false);
		return communicatedPosition != null && mob.level().getGameTime() < communicatedUntil
				? new CombatMemory.Observation(communicatedAt, communicatedPosition, Vec3.ZERO, false, false, false, false) : null;
	}

	private boolean duoPursuit() {
		return style == CombatMemory.Style.PESCHE || style == CombatMemory.Style.DONDOCHAKKA;
	}

	/**
	 * True when movement is locked or the control service forbids NPC abilities for this body.
	 */
	public boolean controlled(Mob mob) {
		return CombatControlService.isMovementLocked(mob) || !CombatControlService.canAct(mob, CombatAction.NPC_ABILITY);
	}

	/**
	 * Null on a client level, which every reservation helper treats as no coordination.
	 */
	private AttackReservations reservations(Mob mob) {
		return mob.level() instanceof ServerLevel level ? shared(level) : null;
	}

	/**
	 * Creates the level's table on first use and prunes it at most once per game tick, keeping
	 * only ids that resolve to living, alive, not-removed entities.
	 */
	private static AttackReservations shared(ServerLevel level) {
		var leases = RESERVATIONS.computeIfAbsent(level, key -> new AttackReservations());
		var pruned = LAST_PRUNE.computeIfAbsent(level, key -> new long[] { Long.MIN_VALUE });
		if (pruned[0] != level.getGameTime()) {
			pruned[0] = level.getGameTime();
			leases.prune(level.getGameTime(), id -> level.getEntity(id) instanceof LivingEntity living && living.isAlive() && !living.isRemoved());
		}
		return leases;
	}

	/** Tries to acquire the attack turn on the target; always allowed off the server or without a target. */
	public static boolean takeTurn(Mob mob, LivingEntity target) {
		return !(mob.level() instanceof ServerLevel level) || target == null || shared(level).acquire(target.getUUID(), mob.getUUID(), level.getGameTime());
	}

	/** Releases this mob's attack turn with the given recovery. */
	public static void endTurn(Mob mob, int recovery) {
		if (mob.level() instanceof ServerLevel level) {
			var leases = RESERVATIONS.get(level);
			if (leases != null)
				leases.release(mob.getUUID(), level.getGameTime(), recovery);
		}
	}

	/** Current reservation state of this mob on the target; HANDOFF off the server. */
	public AttackReservations.Status reservationStatus(Mob mob, LivingEntity target) {
		var leases = reservations(mob);
		return leases == null ? AttackReservations.Status.HANDOFF
				: leases.status(target.getUUID(), mob.getUUID(), mob.level().getGameTime(), null);
	}

	/**
	 * Default strike lane is the target's box grown by 3 blocks for BAWA and 1.5 otherwise.
	 */
	public boolean reserve(Mob mob, LivingEntity target) {
		return reserve(mob, target, target.getBoundingBox().inflate(style == CombatMemory.Style.BAWA ? 3.0D : 1.5D));
	}

	public boolean reserve(Mob mob, LivingEntity target, AABB lane) {
		// Refuses while the vacate window is open or a breakout on this target blocks the body,
		// recording BREAKOUT as the reason.
		if (target == null || mob.level().getGameTime() < vacateUntil) return false;
		if (mob.level() instanceof ServerLevel level && BreakoutCoordinator.in(level).blocked(mob, target)) {
			waitingReason = "BREAKOUT";
			return false;
		}
		// A target switch resets first; reset ends the old turn through finish before the new
		// lease is requested.
		if (!Objects.equals(observedTarget, target.getUUID())) {
			reset(mob);
			observedTarget = target.getUUID();
		}
		var leases = reservations(mob);
		if (leases != null && target != null) {
			// On success the body is COMMITTED with an empty reason; on refusal the reason becomes
			// the table's status name for this lane.
			boolean accepted = leases.acquire(target.getUUID(), mob.getUUID(), mob.level().getGameTime(), lane);
			if (accepted) {
				engagement = Engagement.COMMITTED;
				waitingReason = "";
				audit(mob, "commit", decision.name());
			} else {
				waitingReason = leases.status(target.getUUID(), mob.getUUID(), mob.level().getGameTime(), lane).name();
			}
			return accepted;
		}
		return false;
	}

	/** Authorizes the partner to act under the leader's reservation. */
	public void share(Mob leader, Mob partner) {
		var leases = reservations(leader);
		if (leases != null)
			leases.authorize(leader.getUUID(), partner.getUUID());
	}

	/** Emergency reservation, only for the mob that owns the target's breakout. */
	public boolean reserveBreakout(Mob mob, LivingEntity target, AABB lane) {
		// Succeeds only on the server for the mob that owns the target's breakout, using the
		// table's emergency acquire.
		if (!(mob.level() instanceof ServerLevel level) || target == null || !BreakoutCoordinator.in(level).owns(mob, target))
			return false;
		var leases = reservations(mob);
		return leases != null && leases.acquireEmergency(target.getUUID(), mob.getUUID(), level.getGameTime(), lane);
	}

	/**
	 * Hands the previous body's lease on the target to the successor at the previous body's game
	 * time.
	 */
	public boolean transfer(Mob previous, Mob successor, LivingEntity target) {
		var leases = reservations(previous);
		return leases != null && leases.transfer(target.getUUID(), previous.getUUID(), successor.getUUID(), previous.level().getGameTime());
	}

	public boolean owns(Mob mob, LivingEntity target) {
		var leases = reservations(mob);
		return leases != null && leases.owns(target.getUUID(), mob.getUUID(), mob.level().getGameTime());
	}

	/**
	 * Always ends in RECOVERING and logs the outcome, even off the server or with no table.
	 */
	public void finish(Mob mob, int recovery) {
		if (mob.level() instanceof ServerLevel level) {
			var leases = RESERVATIONS.get(level);
			if (leases != null) {
				// When this body owned the turn and another living tactical mob within 12 blocks
				// shares the target, non-duo bodies clear the lane for 48 ticks; duos get no
				// window.
				if (mob.getTarget() != null && leases.owns(mob.getTarget().getUUID(), mob.getUUID(), level.getGameTime())
						&& !mob.level().getEntities(mob, mob.getBoundingBox().inflate(12.), e -> e instanceof Mob other
								&& (e instanceof TacticalCombatant && other.getTarget() == mob.getTarget() && other.isAlive())).isEmpty()) {
					vacateUntil = duoPursuit() ? 0L : level.getGameTime() + 48L;
					wasRecovering = false;
				}
				// Releases with the given recovery whether or not the turn was owned.
				leases.release(mob.getUUID(), level.getGameTime(), recovery);
			}
		}
		engagement = Engagement.RECOVERING;
		waitingReason = "recovery";
		audit(mob, "recover", recovery + " ticks, " + memory.outcome());
	}

	/**
	 * Preempts the given targets' turns for a breaking body, then asks each preempted tactical
	 * combatant outside the breaker's shared group to yield.
	 */
	static void preempt(ServerLevel level, UUID breaker, Set<UUID> targets) {
		var leases = RESERVATIONS.get(level);
		if (leases == null)
			return;
		for (UUID actor : leases.preempt(targets, breaker)) {
			if (!BreakoutCoordinator.in(level).shares(breaker, actor) && level.getEntity(actor) instanceof TacticalCombatant combatant)
				combatant.yieldToBreakout(breaker);
		}
	}

	/**
	 * Calls finish first, which releases any turn and logs a recovery, then clears every
	 * per-target field and leaves the shared table.
	 */
	public void reset(Mob mob) {
		finish(mob, 0);
		memory.clear();
		reaction = 0;
		nextApproachSearch = 0L;
		nextRoute = 0L;
		nextDecision = 0L;
		var leases = reservations(mob);
		if (leases != null)
			leases.leave(mob.getUUID());
		supporting = false;
		// Turns off reversible paths, which pursue re-enables for support, recovery or vacating.
		if (mob.getNavigation() instanceof CombatGroundNavigation navigation)
			navigation.reversiblePaths(false);
		recoveryDestination = null;
		yieldDestination = null;
		pathDestination = null;
		wasRecovering = false;
		vacateUntil = 0L;
		routeSide = 1;
		approach = null;
		bawaSearchHeading = 0;
		localApproach = null;
		localOverlapEscape = false;
		nextOverlapSearch = 0L;
		nextLocalCheck = 0L;
		localApproachUntil = 0L;
		failedApproaches.clear();
		yieldRetryAfter = 0L;
		nextYield = 0L;
		lastApproachTick = 0L;
		routeHoldUntil = 0L;
		// Stall tracking restarts at the current tick rather than zero so the next approach is not
		// judged stalled at once.
		progress.reset(mob.level().getGameTime());
		communicatedPosition = null;
		lastObservedPosition = null;
		lastObservedVelocity = Vec3.ZERO;
		communicatedAt = 0L;
		communicatedUntil = 0L;
		decision = Decision.WAIT;
		engagement = Engagement.OBSERVING;
		waitingReason = "observation";
	}

	/**
	 * Stores a parry or block outcome for follow-up checks and logs it.
	 */
	public void defended(Mob mob, boolean parried) {
		memory.contact(parried ? CombatMemory.Outcome.PARRY : CombatMemory.Outcome.BLOCK, mob.level().getGameTime());
		audit(mob, "contact", parried ? "parry" : "block");
	}

	/**
	 * Delegates to memory with this tick, the anticipation ticks and whether the attack is a grab.
	 */
	public boolean canStart(Mob mob, int anticipation, boolean grab) {
		return memory.readyForContact(mob.level().getGameTime(), anticipation, grab);
	}

	public boolean canFollow(Mob mob, int anticipation, boolean grab) {
		// A parried attack cannot be followed up.
		return memory.outcome() != CombatMemory.Outcome.PARRY && canStart(mob, anticipation, grab);
	}

	/**
	 * Delegates straight to pursue with the same speed and recovery flag.
	 */
	public void navigate(Mob mob, LivingEntity target, double reach, double speed, boolean recovering) {
		pursue(mob, target, speed, recovering);
	}

	/** Moves the body toward a contact position on the target, or away from it while recovering. */
	public void pursue(Mob mob, LivingEntity target, double speed, boolean recovering) {
		// With nothing known there is no aim; the body only reports OBSERVING and issues no
		// movement.
		var seen = movementObservation(mob);
		if (seen == null) {
			engagement = Engagement.OBSERVING;
			return;
		}
		long now = mob.level().getGameTime();
		// Expires failed approaches before the scan so an old failure stops adding cost.
		failedApproaches.removeIf(failed -> now >= failed.until);
		// A spider's unfinished local step takes priority over re-planning.
		if (style == CombatMemory.Style.SPIDER && continueLocalApproach(mob, seen, speed, now))
			return;
		// Every 20 ticks a spider whose body overlaps blocks or terrain first tries to back into
		// turning space.
		if (mob instanceof SpiderHollowEntity spider && now >= nextOverlapSearch) {
			nextOverlapSearch = now + 20;
			if ((!spider.routeBodyClear(mob.position(), mob.getYRot()) || !spider.terrainClear(mob.position()))
					&& recoverSpiderTurn(mob, seen.position(), seen, speed, now))
				return;
		}
		if (duoPursuit())
			recovering = false;
		// Duos never use the recovery retreat and aim at the predicted feet at punch contact.
		Vec3 aim = duoPursuit() ? duoPredictedFeet(mob, seen, style == CombatMemory.Style.PESCHE ? 8 : 10) : seen.position();
		if (mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control)
			control.approachAim(aim);
		// Looks at the target's eye height above the aim; the yaw turn limit per tick is 6 for
		// BAWA, 8 for FISHBONE and 10 for the rest, with pitch limited to 20.
		mob.getLookControl().setLookAt(aim.x, aim.y + target.getEyeHeight(), aim.z, style == CombatMemory.Style.BAWA ? 6 : style == CombatMemory.Style.FISHBONE ? 8 : 10, 20);
		// ACIDWIRE leads the victim box by 6 ticks of velocity, capped at 2 blocks; e.g. .5 blocks
		// per tick gives 3 blocks, scaled back to 2.
		Vec3 prediction = style == CombatMemory.Style.ACIDWIRE ? seen.velocity().scale(6) : Vec3.ZERO;
		if (prediction.lengthSqr() > 4)
			prediction = prediction.normalize().scale(2);
		// The target's box moved onto the aim plus any lead; all contact and ideal-position checks
		// use it.
		var victim = target.getBoundingBox().move(aim.subtract(target.position()).add(prediction));
		var leases = reservations(mob);
		// Support positioning applies within 10 blocks of the aim, 14 while already supporting.
		boolean support = !duoPursuit() && mob.position().distanceToSqr(aim) < (supporting ? 196D : 100D) && leases != null
				&& leases.support(target.getUUID(), mob.getUUID(), now);
		// Reversible paths stay on while supporting, recovering or vacating, so the body can back
		// off along routes it came by.
		if (mob.getNavigation() instanceof CombatGroundNavigation navigation)
			navigation.reversiblePaths(support || recovering || now < vacateUntil);
		// A change in support role discards the plan, any yield, the path and stall history, so
		// the next scan uses the new role.
		if (support != supporting) {
			approach = null;
			supporting = support;
			yieldDestination = null;
			pathDestination = null;
			nextRoute = 0L;
			mob.getNavigation().stop();
			progress.reset(now);
		}
		// Another body's active strike lane overlapping this body, grown by .3, marks it as
		// yielding for the state report.
		var lane = leases == null ? null : leases.activeLane(target.getUUID(), mob.getUUID(), now);
		boolean yielding = lane != null && lane.intersects(mob.getBoundingBox().inflate(.3D));
		boolean contact = contact(mob, mob.position(), victim);
		// For duos, contact counts only when a moving punch plan is available, otherwise the body
		// keeps approaching.
		if (duoPursuit() && contact && !((NeutralHollowEntity) mob).movingPunchPlanAvailable())
			contact = false;
		boolean rotating = now < vacateUntil;
		// Only support or vacating bodies step aside for allies crossing them.
		if ((support || rotating) && giveWayToIncoming(mob, aim, speed, now))
			return;
		// Recovery movement runs while vacating, or while recovering in contact or within 3 blocks
		// of the ideal striking position.
		if (rotating || recovering && (contact || mob.position().distanceTo(ideal(mob.position(), victim, mob.getBbWidth())) < 3.0D)) {
			// The recovery destination is chosen once per recovery phase and reused until the
			// phase ends.
			if (!wasRecovering) {
				Vec3 away = mob.position().subtract(aim).multiply(1, 0, 1).normalize();
				Vec3 tangent = new Vec3(-away.z, 0, away.x);
				// Vacating spiders move 6 blocks, other vacating bodies min(4, width + .6), e.g.
				// 2.0 for width 1.4; plain recovery backs off only .8.
				double distance = rotating ? style == CombatMemory.Style.SPIDER ? 6.0 : Math.min(4.0, mob.getBbWidth() + .6) : .8;
				// Stays in place when no candidate below passes.
				recoveryDestination = mob.position();
				// Tries straight back, 2 blocks back, then the preferred and opposite sides angled
				// .65 outward.
				for (Vec3 shift : new Vec3[] {
						away.scale(distance),
						away.scale(2.0),
						tangent.scale((double) routeSide * distance).add(away.scale(.65D)),
						tangent.scale((double) -routeSide * distance).add(away.scale(.65D))
				}) {
					Vec3 step = CombatGroundNavigation.groundPosition(mob, mob.position().add(shift));
					// A step must be ground, walkable both ways along the segment and free of
					// tactical combatants.
					if (step != null
							&& CombatGroundNavigation.clearWalk(mob, step)
							&& CombatGroundNavigation.clearWalk(mob, step, mob.position())
							&& !crowded(mob, step)) {
						recoveryDestination = step;
						break;
					}
				}
				// Without a directly walkable step, accept an angled step reachable by a returnable path.
				if (rotating && recoveryDestination.equals(mob.position())) {
					// Angles are mirrored by routeSide, so the preferred side is tried before the
					// other.
					for (int angle : new int[] { 0, 45, -45, 90, -90 }) {
						Vec3 step = CombatGroundNavigation.groundPosition(mob, mob.position().add(away.yRot((float) Math.toRadians(angle * routeSide)).scale(distance)));
						if (step != null && !crowded(mob, step)) {
							// Offsets the path goal so the block grid aligns with the body's
							// footprint; width 1.4 gives offset 1.0, shifting the goal by -.5,
							// while width .6 gives .5 and no shift.
							double offset = (int) (mob.getBbWidth() + 1) * .5;
							var route = mob.getNavigation()
									.createPath(BlockPos.containing(step.add(.5D - offset, 0, .5D - offset)), 0);
							// Accepted only when the path reaches the step and never drops further
							// than the body could climb back.
							if (route != null && route.canReach() && returnable(mob, route)) {
								recoveryDestination = step;
								break;
							}
						}
					}
				}
			}
			wasRecovering = true;
			engagement = Engagement.RECOVERING;
			waitingReason = "recovery";
			if (rotating && !CombatGroundNavigation.clearWalk(mob, recoveryDestination)) {
				// The recovery step is not directly walkable; route to it instead.
				approachContact(mob, recoveryDestination, speed);
			} else {
				// Vacating walks at full speed, plain recovery at 65%, facing the aim while
				// moving.
				mob.getNavigation().stop();
				if (mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control)
					control.combatStep(recoveryDestination, FishboneCombatReach.facing(mob.position(), aim), speed * (rotating ? 1.0 : .65));
			}
		} else {
			wasRecovering = false;
			// In contact and not recovering or supporting, the body stops routing and only aligns
			// or follows.
			if (contact && !recovering && !support) {
				// A duo follows a target moving faster than .05 blocks per tick with a 2-tick
				// timed step, if that step is walkable and clear of allies.
				if (duoPursuit() && seen.velocity().horizontalDistanceSqr() > .0025D) {
					Vec3 step = CombatGroundNavigation.groundPosition(mob, DuoPunchMotion.followStep(mob.position(), seen));
					if (step != null && CombatGroundNavigation.clearWalk(mob, step) && CombatGroundNavigation.clearAllies(mob, step)
							&& mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control) {
						mob.getNavigation().stop();
						control.timedCombatStep(step, FishboneCombatReach.facing(mob.position(), aim), speed, now + 2L, .44F);
						engagement = Engagement.PURSUING;
						waitingReason = "following moving melee target";
						return;
					}
				}
				mob.getNavigation().stop();
				if (mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control)
					// Zero speed: turn in place toward the aim.
					control.combatStep(mob.position(), FishboneCombatReach.facing(mob.position(), aim), 0);
				// READY once facing is within 10 degrees of the aim, otherwise ALIGNING; the
				// reason shows the reservation state.
				engagement = Math.abs(Mth.wrapDegrees(FishboneCombatReach.facing(mob.position(), aim) - mob.getYRot())) <= 10 ? Engagement.READY : Engagement.ALIGNING;
				waitingReason = reservationStatus(mob, target).name();
				return;
			}
			engagement = recovering ? Engagement.RECOVERING : yielding || support ? Engagement.POSITIONING : Engagement.PURSUING;
			waitingReason = support ? "support position" : "approach";
			// Duos take the direct ideal position when it is walkable, clear of allies and gives
			// contact, skipping the scan.
			if (duoPursuit()) {
				Vec3 direct = CombatGroundNavigation.groundPosition(mob, ideal(mob.position(), victim, mob.getBbWidth()));
				if (direct != null && CombatGroundNavigation.clearWalk(mob, direct) && CombatGroundNavigation.clearAllies(mob, direct) && contact(mob, direct, victim)) {
					approach = new ApproachPlan(aim, direct, now, true);
					approachContact(mob, direct, speed);
					return;
				}
			}
			// Re-scan when the aim moved more than 1.5 blocks, when the body reached its feet
			// within 1 block without contact, or after 20 ticks of wall collision on the same
			// plan.
			boolean changed = approach == null || approach.target.distanceToSqr(aim) > 2.25D;
			boolean exhausted = approach != null && !support && !contact && mob.position().distanceToSqr(approach.feet) < 1.0D;
			boolean searchGated = style == CombatMemory.Style.BAWA || style == CombatMemory.Style.SPIDER || approach != null;
			if ((changed || exhausted || mob.horizontalCollision && now - approach.selected >= 20L) && (!searchGated || now >= nextApproachSearch)) {
				// Scan throttle: 4 ticks for spiders, 8 for BAWA, and 4 to 7 for others by entity
				// id, staggering bodies with the same target.
				nextApproachSearch = now + (style == CombatMemory.Style.SPIDER ? 4 : style == CombatMemory.Style.BAWA ? 8 : 4 + (mob.getId() & 3));
				// Horizontal direction from aim to body; if the body stands on the aim, north is
				// assumed.
				Vec3 radial = mob.position().subtract(aim).multiply(1, 0, 1).normalize();
				if (radial.lengthSqr() < .01D)
					radial = new Vec3(0, 0, -1);
				Vec3 selected = null;
				boolean selectedContact = false;
				double selectedCost = Double.POSITIVE_INFINITY;
				Path selectedRoute = null;
				// Angles grow in deviation from the body's side of the target, mirrored by
				// routeSide and, for BAWA, rotated by the failed-scan heading.
				int[] angles = { 0, 30, -30, 60, -60, 90, -90, 120, -120, 150, -150, 180 };
				for (int index = 0; index < angles.length; index++) {
					int angle = angles[(index + (style == CombatMemory.Style.BAWA ? bawaSearchHeading : 0)) % angles.length];
					Vec3 direction = radial.yRot((float) Math.toRadians(angle * routeSide));
					// The ideal position is computed as if approaching from 16 blocks out in this
					// direction, giving a stance on that side of the victim.
					Vec3 trial = ideal(aim.add(direction.scale(16.0D)), victim, mob.getBbWidth());
					// Support bodies stand width + 1 further out and recovering bodies 1 block
					// further, so they keep off the contact ring.
					if (recovering || support)
						trial = trial.add(direction.scale(support ? mob.getBbWidth() + 1.0F : 1.0));
					Vec3 ground = null;
					// Non-BAWA bodies also try the trial nudged up to 1 block inward and outward
					// along the direction.
					for (double adjustment : style == CombatMemory.Style.BAWA ? new double[] { 0.0 } : new double[] { 0.0, -.5, .5, -1.0, 1.0 }) {
						Vec3 candidate = CombatGroundNavigation.groundPosition(mob, trial.add(direction.scale(adjustment)));
						if (style == CombatMemory.Style.BAWA) {
							if (candidate == null) {
								// Retry from a few fixed heights above when the goal has no ground.
								for (int up : new int[] { 3, 6, 9, 12 }) {
									candidate = CombatGroundNavigation.groundPosition(mob,
											trial.add(direction.scale(adjustment)).add(0, up, 0));
									if (candidate != null)
										break;
								}
							}
							if (candidate != null) {
								// Up to three passes snap the candidate onto the headbutt line and
								// back to ground, stopping once it moves under .1 block or losing
								// it if no ground is found.
								for (int refine = 0; refine < 3; refine++) {
									// Align the candidate with the headbutt approach line.
									Vec3 aligned = BawaCombatReach.approach(aim.add(direction.scale(40.0D)), victim, "headbutt", candidate.y);
									Vec3 projected = CombatGroundNavigation.groundPosition(mob, aligned);
									if (projected == null) {
										candidate = null;
										break;
									}
									double change = projected.distanceToSqr(candidate);
									candidate = projected;
									if (change < 0.01D)
										break;
								}
							}
						}
						// Outside recovery and support a candidate must give contact from its own
						// feet.
						if (candidate != null && (recovering || support || contact(mob, candidate, victim))) {
							ground = candidate;
							break;
						}
					}
					if (ground == null)
						continue;
					// Spiders also need a clear stance facing the victim's centre at the
					// candidate.
					if (style == CombatMemory.Style.SPIDER && !((SpiderHollowEntity) mob).stanceClear(ground,
							FishboneCombatReach.facing(ground, victim.getCenter())))
						continue;
					boolean recentlyFailed = false;
					for (var failed : failedApproaches)
						if (failed.feet.distanceToSqr(ground) < 4.0D) {
							recentlyFailed = true;
							break;
						}
					boolean feasible = contact(mob, ground, victim);
					Path candidateRoute = null;
					// Cost is straight distance when within 6 blocks and directly walkable and
					// ally-free; otherwise the candidate must be reachable by path and costs its
					// node count.
					double cost = mob.position().distanceTo(ground);
					if (!(cost > 6.0D) && CombatGroundNavigation.clearWalk(mob, ground)
							&& CombatGroundNavigation.clearAllies(mob, ground)) {
						// Support stances also need the walk back to the current position to be
						// clear.
						if (support && !CombatGroundNavigation.clearWalk(mob, ground, mob.position()))
							continue;
					} else {
						double offset = (int) (mob.getBbWidth() + 1) * .5D;
						var route = mob.getNavigation().createPath(
								BlockPos.containing(ground.add(.5D - offset, 0, .5D - offset)), 1);
						if (route == null || !route.canReach())
							continue;
						candidateRoute = route;
						// Support positions must be reachable without drops the body could not climb back.
						if (support && !returnable(mob, route))
							continue;
						// Far candidates are rejected unless the path's last node either gives
						// contact or walks clear to the candidate.
						Vec3 end = route.getEntityPosAtNode(mob, route.getNodeCount() - 1);
						if (!support && !contact(mob, end, victim)
								&& !CombatGroundNavigation.clearWalk(mob, end, ground))
							continue;
						// Contact is evaluated on the path-constrained feet, not the unreachable estimate.
						Vec3 projectedEnd = CombatGroundNavigation.groundPosition(mob, end);
						// The path end replaces the candidate only when it stands on ground within
						// .1 block, gives contact or support and, for spiders, a clear stance.
						if (projectedEnd != null && projectedEnd.distanceToSqr(end) < .01D
								&& (support || contact(mob, end, victim))
								&& (style != CombatMemory.Style.SPIDER || ((SpiderHollowEntity) mob)
										.stanceClear(end, FishboneCombatReach.facing(end, victim.getCenter())))) {
							ground = end;
							feasible = contact(mob, end, victim);
						}
						cost = route.getNodeCount();
					}
					// Penalties: .025 per degree of deviation, 24 for a recent failure, 8 inside
					// another's lane, 24 if crowded, 16 for an ally on the way; e.g. 5 nodes at 60
					// degrees and crowded costs 5 + 1.5 + 24 = 30.5.
					cost += Math.abs(angle) * .025D;
					if (recentlyFailed)
						cost += 24D;
					if (!outsideLane(mob, ground, lane))
						cost += 8D;
					if (crowded(mob, ground))
						cost += 24D;
					if (allyInSegment(mob, mob.position(), ground))
						cost += 16D;
					if (cost < selectedCost) {
						selected = ground;
						selectedContact = feasible;
						selectedCost = cost;
						selectedRoute = candidateRoute;
					}
					// A straight-on candidate costing at most 6 ends the scan early.
					if (angle == 0 && cost <= 6D)
						break;
				}
				// With no candidate, support holds position and other roles head for the ideal
				// position from their own side, on ground if one exists.
				if (selected == null) {
					if (style == CombatMemory.Style.BAWA)
						bawaSearchHeading = (bawaSearchHeading + 1) % angles.length;
					if (support)
						selected = mob.position();
					else {
						Vec3 raw = ideal(mob.position(), victim, mob.getBbWidth());
						Vec3 ground = CombatGroundNavigation.groundPosition(mob, raw);
						selected = ground == null ? raw : ground;
					}
				} else if (style == CombatMemory.Style.BAWA)
					bawaSearchHeading = 0;
				approach = new ApproachPlan(aim, selected, now, selectedContact);
				// BAWA starts the scanned path at once, holding it 20 ticks and blocking
				// re-routing for 10.
				if (style == CombatMemory.Style.BAWA && selectedRoute != null && mob.getNavigation().moveTo(selectedRoute, speed)) {
					pathDestination = selected;
					routeHoldUntil = now + 20L;
					nextRoute = now + 10L;
					progress.reset(now);
				}
			}
			if (approach != null)
				approachContact(mob, approach.feet, speed);
		}
	}

	/**
	 * Same lead times as pursue, so facing during movement matches the pursuit aim.
	 */
	private Vec3 movementAim(Mob mob, CombatMemory.Observation observation) {
		return duoPursuit() ? duoPredictedFeet(mob, observation, style == CombatMemory.Style.PESCHE ? 8 : 10)
				: observation.position();
	}

	/**
	 * Each style's reach helper gives the feet position from which it would strike a victim
	 * approached from origin.
	 */
	private Vec3 ideal(Vec3 origin, AABB victim, double width) {
		return switch (style) {
			case FISHBONE ->
				FishboneCombatReach.approach(origin, victim, width);
			case ACIDWIRE ->
				AcidwireCombatReach.approach(origin, victim, width);
			case SPIDER ->
				SpiderPose.approach(origin, victim);
			case PESCHE, DONDOCHAKKA ->
				NeutralDuoPose.approach(style == CombatMemory.Style.PESCHE ? NeutralHollowDefinition.PESCHE : NeutralHollowDefinition.DONDOCHAKKA, origin, victim);
			case BAWA ->
				BawaCombatReach.approach(origin, victim);
		};
	}

	/**
	 * Faces the victim's centre from origin; FISHBONE and ACIDWIRE count contact if either variant
	 * of their reach check succeeds.
	 */
	private boolean contact(Mob mob, Vec3 origin, AABB victim) {
		float yaw = FishboneCombatReach.facing(origin, victim.getCenter());
		return switch (style) {
			case FISHBONE ->
				FishboneCombatReach.canContact(mob, origin, yaw, victim, true) || FishboneCombatReach.canContact(mob, origin, yaw, victim, false);
			case ACIDWIRE ->
				AcidwireCombatReach.canContact(mob, origin, yaw, victim, true) || AcidwireCombatReach.canContact(mob, origin, yaw, victim, false);
			case SPIDER -> {
				SpiderHollowEntity spider = (SpiderHollowEntity) mob;
				yield SpiderPose.canStab(origin, yaw, victim, spider.missingMask()) && spider.stanceClear(origin, yaw);
			}
			case PESCHE, DONDOCHAKKA -> {
				NeutralHollowEntity duo = (NeutralHollowEntity) mob;
				yield NeutralDuoPose.canContact(duo.getDefinition(), origin, yaw, victim, duo::punchLaneClear);
			}
			case BAWA ->
				BawaCombatReach.canContact(origin, yaw, victim);
		};
	}

	/**
	 * True with no lane, or when the body's box moved onto the feet misses the lane.
	 */
	private boolean outsideLane(Mob mob, Vec3 feet, AABB lane) {
		return lane == null || !lane.intersects(mob.getBoundingBox().move(feet.subtract(mob.position())));
	}

	/**
	 * Moves this body's box onto the feet, grows it by .2 and looks for any other living tactical
	 * combatant.
	 */
	private boolean crowded(Mob mob, Vec3 feet) {
		return !mob.level().getEntities(mob, mob.getBoundingBox().move(feet.subtract(mob.position())).inflate(.2D),
				e -> e instanceof TacticalCombatant && e.isAlive()).isEmpty();
	}

	// Samples the walk segment about once per block (at most 12 samples) for allied bodies.
	private boolean allyInSegment(Mob mob, Vec3 from, Vec3 to) {
		// Sample count is the segment length rounded up, 1 to 12; e.g. 3.4 blocks gives 4 samples
		// at quarter steps, skipping the start point itself.
		Vec3 delta = to.subtract(from);
		int samples = Math.min(12, Math.max(1, (int) Math.ceil(delta.length())));
		for (int i = 1; i <= samples; i++)
			if (crowded(mob, from.add(delta.scale(i / (double) samples))))
				return true;
		return false;
	}

	/**
	 * False once any step down between consecutive points, starting at the body, exceeds
	 * max(1.125, step height); e.g. a 2-block drop fails for a body with a step height of 1.
	 */
	private boolean returnable(Mob mob, Path route) {
		Vec3 previous = mob.position();
		for (int i = 0; i < route.getNodeCount(); i++) {
			Vec3 point = route.getEntityPosAtNode(mob, i);
			if (previous.y - point.y > Math.max(1.125, (double) mob.maxUpStep()))
				return false;
			previous = point;
		}
		return true;
	}

	/**
	 * Steps aside when an allied combatant on the same target is moving through this body's position.
	 */
	private boolean giveWayToIncoming(Mob mob, Vec3 aim, double speed, long now) {
		// Sidesteps need the smooth move control; other bodies never give way.
		if (!(mob.getMoveControl() instanceof SmoothGroundMoveControl<?> movement))
			return false;
		// An active sidestep continues until its 40-tick window ends or the body is within .6
		// block of it.
		if (yieldDestination != null && now < nextYield && mob.position().distanceToSqr(yieldDestination) > .36D) {
			mob.getNavigation().stop();
			movement.combatStep(yieldDestination, FishboneCombatReach.facing(mob.position(), aim), speed);
			engagement = Engagement.POSITIONING;
			waitingReason = "clearing ally route";
			return true;
		}
		// A finished sidestep blocks new searches for 20 ticks.
		if (yieldDestination != null) {
			yieldDestination = null;
			yieldRetryAfter = now + 20L;
		}
		if (now < yieldRetryAfter)
			return false;
		// Allies within 5 blocks are sorted by entity id so every body checks them in the same
		// order.
		var nearby = mob.level().getEntities(mob, mob.getBoundingBox().inflate(5.0),
				e -> e instanceof Mob && e instanceof TacticalCombatant && e.isAlive());
		nearby.sort(Comparator.comparingInt(Entity::getId));
		for (var entity : nearby) {
			Mob other = (Mob) entity;
			if (other.getTarget() != mob.getTarget())
				continue;
			if (!(other.getMoveControl() instanceof SmoothGroundMoveControl<?> control))
				continue;
			Vec3 destination = control.movementDestination();
			// Allies without a destination at least .8 block away are not moving and are skipped.
			if (destination == null || destination.distanceToSqr(other.position()) < .64D)
				continue;
			Vec3 direction = destination.subtract(other.position()).multiply(1, 0, 1).normalize();
			Vec3 toward = mob.position().subtract(other.position()).multiply(1, 0, 1);
			double along = toward.dot(direction);
			// Clearance is half the summed widths plus .4; e.g. widths 1.0 and 1.0 give 1.4, so a
			// body 0 to 3.4 blocks ahead and within 1.4 sideways of the ally's heading gives way.
			double clearance = (mob.getBbWidth() + other.getBbWidth()) * .5 + .4;
			if (along <= 0.0 || along > clearance + 2.0 || toward.subtract(direction.scale(along)).lengthSqr() > clearance * clearance)
				continue;

			// Tries the preferred side, the other side, then 2 blocks back or forward along the
			// ally's heading.
			Vec3 tangent = new Vec3(-direction.z, 0, direction.x).scale(routeSide * Math.min(4.0, clearance));
			for (Vec3 shift : new Vec3[] { tangent, tangent.scale(-1.0), direction.scale(-2.0), direction.scale(2.0) }) {
				Vec3 candidate = CombatGroundNavigation.groundPosition(mob, mob.position().add(shift));
				if (candidate == null || crowded(mob, candidate) || !CombatGroundNavigation.clearWalk(mob, candidate)
						|| !CombatGroundNavigation.clearWalk(mob, candidate, mob.position()))
					continue;
				yieldDestination = candidate;
				nextYield = now + 40L;
				approach = null;
				mob.getNavigation().stop();
				movement.combatStep(candidate, FishboneCombatReach.facing(mob.position(), aim), speed);
				engagement = Engagement.POSITIONING;
				waitingReason = "clearing ally route";
				return true;
			}
		}
		// With no sidestep needed or possible, searching pauses for 8 ticks.
		yieldRetryAfter = now + 8L;
		return false;
	}

	/** Moves toward the given feet position: yields to allies, walks directly when clear, otherwise paths. */
	public void approachContact(Mob mob, Vec3 destination, double speed) {
		long now = mob.level().getGameTime();
		// A contact plan allows walking to feet whose return walk is not clear; support plans
		// never do.
		boolean contactRoute = approach != null && approach.contact && !supporting;
		// A support body within .8 block of its stance stops there and turns toward the aim.
		if (supporting && mob.position().distanceToSqr(destination) < .64D && mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control) {
			var observed = movementObservation(mob);
			mob.getNavigation().stop();
			control.combatStep(mob.position(), observed == null ? mob.getYRot() : FishboneCombatReach.facing(mob.position(), movementAim(mob, observed)), 0);
			engagement = Engagement.POSITIONING;
			waitingReason = "support position";
			return;
		}
		if (now - lastApproachTick > 2L)
			progress.reset(now);
		lastApproachTick = now;
		// Uses the custom navigation's remaining route length while a path is active, else the
		// straight distance.
		double routeRemaining = mob.getNavigation() instanceof CombatGroundNavigation route && !route.isDone()
				? route.remainingDistance() : mob.position().distanceTo(destination);
		var movementObservation = movementObservation(mob);
		if (style == CombatMemory.Style.SPIDER && continueLocalApproach(mob, movementObservation, speed, now))
			return;
		if (routeRemaining <= 6.0D && movementObservation != null && mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control)
			// Within the last 6 blocks, face the target's movement aim.
			control.finalApproachAim(movementAim(mob, movementObservation));
		// Stall is judged from the remaining distance, so a body making no headway is re-routed
		// even while following a path.
		boolean stalled = progress.stalled(routeRemaining, now);
		Vec3 forward = destination.subtract(mob.position()).multiply(1, 0, 1).normalize();
		Vec3 ahead = mob.position().add(forward);
		// Blocked when an ally touches the box one block ahead and stepping forward would bring
		// this body more than a little closer to it.
		boolean blockedByAlly = !mob.level().getEntities(mob, mob.getBoundingBox().move(forward).inflate(.15),
				e -> e instanceof TacticalCombatant && e.isAlive() && ahead.distanceToSqr(e.position()) + .05 < mob.position().distanceToSqr(e.position()))
				.isEmpty();
		// A sidestep still counts as running until its window ends or the body is within .4 block
		// of it.
		boolean finishingYield = yieldDestination != null && now < nextYield && mob.position().distanceToSqr(yieldDestination) > .16D;
		if (!blockedByAlly && !finishingYield && yieldDestination != null) {
			yieldDestination = null;
			progress.reset(now);
		}
		// An ended sidestep drops the plan and blocks the next for 40 ticks.
		if (yieldDestination != null && (now >= nextYield || mob.position().distanceToSqr(yieldDestination) <= .16D)) {
			yieldDestination = null;
			approach = null;
			yieldRetryAfter = now + 40L;
			finishingYield = false;
		}
		// New sidesteps need an idle, stalled navigation, except for duos, which sidestep whenever
		// blocked; each sidestep opens a 40-tick window.
		if (blockedByAlly && (mob.getNavigation().isDone() || duoPursuit()) && (stalled || duoPursuit()) && now >= nextYield
				&& now >= yieldRetryAfter) {
			nextYield = now + 40L;
			yieldDestination = null;
			approach = null;
			progress.reset(now);
			// Sidestep distance is at least 2 blocks; it tries both sides, then both sides pulled
			// one block back.
			Vec3 tangent = new Vec3(-forward.z, 0, forward.x).scale(routeSide * Math.max(2, mob.getBbWidth()));
			for (Vec3 shift : new Vec3[] { tangent, tangent.scale(-1), tangent.subtract(forward), tangent.scale(-1).subtract(forward) }) {
				Vec3 candidate = CombatGroundNavigation.groundPosition(mob, mob.position().add(shift));
				if (candidate == null
						|| crowded(mob, candidate)
						|| !CombatGroundNavigation.clearWalk(mob, candidate)
						|| !CombatGroundNavigation.clearWalk(mob, candidate, mob.position()))
					continue;
				yieldDestination = candidate;
				break;
			}
		}
		// While sidestepping, the body still faces the target's movement aim or, without one, the
		// destination.
		if ((yieldDestination != null || finishingYield) && mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control) {
			var observed = movementObservation(mob);
			float facing = FishboneCombatReach.facing(mob.position(), observed == null ? destination : movementAim(mob, observed));
			mob.getNavigation().stop();
			control.combatStep(yieldDestination, facing, speed);
			engagement = Engagement.POSITIONING;
			waitingReason = "yielding to ally";
			return;
		}
		// Walk straight to a close, clear destination unless progress has stalled.
		if (!stalled && mob.onGround() && mob.position().distanceToSqr(destination) < 36.0D
				&& CombatGroundNavigation.clearWalk(mob, destination)
				&& (contactRoute || CombatGroundNavigation.clearWalk(mob, destination, mob.position()))
				&& CombatGroundNavigation.clearAllies(mob, destination)) {
			mob.getNavigation().stop();
			var observed = movementObservation(mob);
			if (observed != null && mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control)
				control.combatStep(destination, FishboneCombatReach.facing(mob.position(), movementAim(mob, observed)), speed);
			else
				mob.getMoveControl().setWantedPosition(destination.x, destination.y, destination.z, speed);
			return;
		}
		// Between route rebuilds only a local step or BAWA facing is maintained.
		if (now < nextRoute) {
			if (continueLocalApproach(mob, movementObservation, speed, now))
				return;
			holdBawaFacing(mob, movementObservation);
			return;
		}
		nextRoute = now + 10L;
		// A path still in progress is kept while its hold window lasts or while it was built for a
		// destination within 2.5 blocks of this one.
		boolean following = !mob.getNavigation().isDone() && !mob.getNavigation().isStuck();
		// Keep following a live path while it progresses and still leads near the destination.
		if (following && !stalled && (!blockedByAlly || now < routeHoldUntil)
				&& (now < routeHoldUntil || pathDestination != null && pathDestination.distanceToSqr(destination) < 6.25D))
			return;
		if (stalled) {
			// Mark the blocked waypoint before searching for a new route.
			if (mob.getNavigation() instanceof CombatGroundNavigation navigation)
				navigation.avoidBlockedWaypoint();
			// The stalled plan's feet are remembered for 120 ticks, keeping only the 6 newest.
			if (approach != null)
				failedApproaches.addLast(new FailedApproach(approach.feet, now + 120L));
			while (failedApproaches.size() > 6)
				failedApproaches.removeFirst();
			approach = null;
			progress.reset(now);
			audit(mob, "path", "no route progress for 40 ticks at " + mob.position()
					+ " destination=" + destination + " onGround=" + mob.onGround()
					+ " collision=" + mob.horizontalCollision
					+ " path=" + (mob.getNavigation().getPath() == null ? "null" : mob.getNavigation().getPath().getNextNodeIndex()
							+ "/" + mob.getNavigation().getPath().getNodeCount() + " next=" + (mob.getNavigation().getPath().isDone() ? "done" : mob.getNavigation().getPath().getNextEntityPos(mob))));
			var leases = reservations(mob);
			// Reports the blocked approach to the table unless the body is only supporting.
			if (leases != null && mob.getTarget() != null && !supporting)
				leases.blockedApproach(mob.getTarget().getUUID(), mob.getUUID(), now);
			// A stalled spider may back into turning space before any new path is tried.
			if (recoverSpiderTurn(mob, destination, movementObservation, speed, now))
				return;
		}
		double offset = (int) (mob.getBbWidth() + 1) * .5;
		Vec3 direction = destination.subtract(mob.position()).multiply(1, 0, 1).normalize();
		Vec3 tangent = new Vec3(-direction.z, 0, direction.x).scale(Math.max(2, mob.getBbWidth()));
		Path best = null;
		var bestScore = Double.POSITIVE_INFINITY;
		// Tries the destination itself, then points beside it on the preferred side and then the
		// other side.
		for (int attempt = 0; attempt < 3; attempt++) {
			Vec3 candidate = attempt == 0 ? destination
					: destination.add(tangent.scale(attempt == 1 ? (double) routeSide : -routeSide));
			// Resolve the candidate to standing feet before converting it to a path node.
			var grounded = CombatGroundNavigation.groundPosition(mob, candidate);
			if (grounded != null)
				candidate = grounded;
			var node = BlockPos.containing(candidate.add(.5D - offset, 0, .5D - offset));
			// Skips goals in unloaded chunks or outside the world border.
			if (!mob.level().hasChunkAt(node) || !mob.level().getWorldBorder().isWithinBounds(node))
				continue;
			// Tries an exact path first, then one allowed to end within 1 block.
			Path path = mob.getNavigation().createPath(node, 0);
			if (path == null || !path.canReach())
				path = mob.getNavigation().createPath(node, 1);
			if (path == null || path.getNodeCount() < 1)
				continue;
			// Paths must be returnable unless they reach a contact destination outside recovery.
			if ((!contactRoute || !path.canReach() || wasRecovering) && !returnable(mob, path))
				continue;
			Vec3 end = path.getEntityPosAtNode(mob, path.getNodeCount() - 1);
			double remaining = end.distanceToSqr(destination);
			// Skips one-node paths that neither move the body .6 block nor end within .8 block of
			// the destination.
			if (path.getNodeCount() == 1 && end.distanceToSqr(mob.position()) < .36D && remaining > .64D)
				continue;
			// A reaching path to the destination itself wins at once.
			if (path.canReach() && attempt == 0) {
				best = path;
				break;
			}
			// A partial path must end at least 1 block closer than the body is now.
			if (!path.canReach() && Math.sqrt(remaining) + 1 >= mob.position().distanceTo(destination))
				continue;
			// Scores penalise partial paths by 20 and add remaining distance, node count and twice
			// the initial turn in 90-degree units; e.g. 8 nodes ending 3 blocks short after a
			// 45-degree turn scores 20 + 3 + 8 + 1 = 32.
			Vec3 first = path.getEntityPosAtNode(mob, Math.min(path.getNodeCount() - 1, path.getNextNodeIndex() + 1)).subtract(mob.position());
			float yaw = (float) Math.toDegrees(Math.atan2(first.z, first.x)) - 90;
			double turn = Math.abs(Mth.wrapDegrees(yaw - mob.getYRot())) / 90;
			double score = (path.canReach() ? 0 : 20) + Math.sqrt(remaining) + path.getNodeCount() + turn * 2;
			if (score < bestScore) {
				best = path;
				bestScore = score;
			}
		}
		// Stall history restarts only when the destination moved more than 2.5 blocks from the
		// previous path's.
		if (best != null && mob.getNavigation().moveTo(best, speed)) {
			if (pathDestination == null || pathDestination.distanceToSqr(destination) > 6.25D)
				progress.reset(now);
			pathDestination = destination;
			routeHoldUntil = now + 20L;
			return;
		}

		// Without a path, take a short grounded step straight toward the destination when it is clear.
		if (mob.getNavigation().isDone() || stalled) {
			// The step goes at most 4 blocks toward the destination and must be ground, walkable
			// both ways and uncrowded.
			Vec3 step = mob.position().add(direction.scale(Math.min(4, mob.position().distanceTo(destination))));
			var local = CombatGroundNavigation.groundPosition(mob, step);
			if (local != null && CombatGroundNavigation.clearWalk(mob, local) && CombatGroundNavigation.clearWalk(mob, local, mob.position())
					&& !crowded(mob, local)) {
				mob.getNavigation().stop();
				// BAWA follows such a step as a 32-tick local approach so its facing stays on the
				// aim.
				if (style == CombatMemory.Style.BAWA) {
					localApproach = local;
					localApproachUntil = now + 32L;
					nextLocalCheck = now + 4L;
					continueLocalApproach(mob, movementObservation, speed, now);
				} else
					mob.getMoveControl().setWantedPosition(local.x, local.y, local.z, speed);
				return;
			}
		}
		// A stalled body with nowhere to go stops all movement input.
		if (stalled) {
			// Stop in place after a stall.
			mob.getNavigation().stop();
			mob.getMoveControl().setWait();
			mob.setSpeed(0);
			mob.setZza(0);
		}
		// With no path running the body reports BLOCKED and waits 20 ticks before routing again.
		if (mob.getNavigation().isDone()) {
			engagement = Engagement.BLOCKED;
			waitingReason = "no traversable route";
			nextRoute = now + 20L;
		}
		holdBawaFacing(mob, movementObservation);
		audit(mob, "path", "no new route; retaining existing progress");
	}

	/**
	 * BAWA bodies without a path turn in place toward the aim instead of drifting.
	 */
	private void holdBawaFacing(Mob mob, CombatMemory.Observation observed) {
		if (style == CombatMemory.Style.BAWA && observed != null && mob.getNavigation().isDone() && mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control)
			control.combatStep(mob.position(), FishboneCombatReach.facing(mob.position(), movementAim(mob, observed)), 0);
	}

	/**
	 * Returns true only when a local backing step has started; returns false when the turn toward
	 * the destination fits or no step passes.
	 */
	private boolean recoverSpiderTurn(Mob mob, Vec3 destination, CombatMemory.Observation observed, double speed, long now) {
		if (!(mob instanceof SpiderHollowEntity spider) || observed == null)
			return false;
		float heading = mob.getYRot();
		float wanted = FishboneCombatReach.facing(mob.position(), destination);
		float turn = Mth.wrapDegrees(wanted - heading);
		boolean overlapping = !spider.routeBodyClear(mob.position(), heading) || !spider.terrainClear(mob.position());
		// No manoeuvre is needed when the body is clear and either almost facing the destination
		// or able to turn 7 degrees toward it with a path set.
		if (!overlapping && (Math.abs(turn) < 1.0F
				|| spider.routeBodyClear(mob.position(), heading + Math.clamp(turn, -7.0F, 7.0F)) && mob.getNavigation().getPath() != null))
			return false;
		double angle = Math.toRadians(heading);
		Vec3 forward = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
		Vec3 side = new Vec3(-forward.z, 0, forward.x).scale(routeSide);
		// Overlapping bodies try short escapes of .75 to 3 blocks; clear bodies back off 3 or 6
		// blocks.
		for (double distance : overlapping ? new double[] { 0.75, 1.5, 3.0 } : new double[] { 3.0, 6.0 }) {
			// Try backward, sideways, forward and diagonal steps that leave room for the pending turn.
			for (Vec3 direction : new Vec3[] { forward.scale(-1), side, side.scale(-1), forward,
					forward.scale(-1).add(side).normalize(), forward.scale(-1).subtract(side).normalize() }) {
				Vec3 candidate = CombatGroundNavigation.groundPosition(mob, mob.position().add(direction.scale(distance)));
				// Overlap escapes are checked with overlapEscapeClear; other steps need a clear
				// walk both ways, and all need to be free of allies.
				if (candidate == null
						|| (overlapping ? !spider.overlapEscapeClear(candidate)
								: !CombatGroundNavigation.clearWalk(mob, candidate) || !CombatGroundNavigation.clearWalk(mob, candidate, mob.position()))
						|| !CombatGroundNavigation.clearAllies(mob, candidate))
					continue;
				boolean clear = true;
				// The body must fit at the candidate at each quarter of the pending turn.
				if (!overlapping)
					for (int slice = 1; slice <= 4; slice++)
						if (!spider.routeBodyClear(candidate, heading + turn * slice / 4.0F)) {
							clear = false;
							break;
						}
				if (!clear)
					continue;
				// Time allowed is distance over a tenth of speed plus 12, clamped to 32..80; e.g.
				// 3 blocks at speed .5 gives 60 + 12 = 72 ticks.
				int travelTicks = (int) Math.clamp(Math.ceil(distance / Math.max(.025, speed * .1)) + 12.0, 32.0, 80.0);
				mob.getNavigation().stop();
				localApproach = candidate;
				localOverlapEscape = overlapping;
				localApproachUntil = now + travelTicks;
				nextLocalCheck = now + 4;
				nextRoute = now + travelTicks;
				progress.reset(now);
				audit(mob, "path", "backing into turning space " + candidate);
				return continueLocalApproach(mob, observed, speed, now);
			}
		}
		return false;
	}

	/**
	 * Returns true only when a local step was issued this tick; a spider keeps its current yaw
	 * while stepping, others face the aim.
	 */
	private boolean continueLocalApproach(Mob mob, CombatMemory.Observation observed, double speed, long now) {
		if (localApproach == null || observed == null)
			return false;
		// Ends the step when its time is up, the body is within .5 block of it, or a navigation
		// path has taken over.
		if (now >= localApproachUntil || mob.position().distanceToSqr(localApproach) < .25D || !mob.getNavigation().isDone()) {
			localApproach = null;
			return false;
		}
		// Every 4 ticks the step is rechecked; overlap escapes stay valid while overlapEscapeClear
		// holds, others need a clear, ally-free walk.
		if (now >= nextLocalCheck) {
			nextLocalCheck = now + 4;
			boolean escape = localOverlapEscape && mob instanceof SpiderHollowEntity spider
					&& spider.overlapEscapeClear(localApproach);
			if (!escape && (!CombatGroundNavigation.clearWalk(mob, localApproach)
					|| !CombatGroundNavigation.clearAllies(mob, localApproach))) {
				localApproach = null;
				return false;
			}
		}
		if (mob.getMoveControl() instanceof SmoothGroundMoveControl<?> control) {
			control.combatStep(localApproach, style == CombatMemory.Style.SPIDER ? mob.getYRot()
					: FishboneCombatReach.facing(mob.position(), movementAim(mob, observed)), speed);
			return true;
		}
		return false;
	}

	/**
	 * Logs only when the system property bleachcraft.combatAudit is set to true.
	 */
	public static void audit(Mob mob, String event, String detail) {
		if (Boolean.getBoolean("bleachcraft.combatAudit"))
			LOG.info("[HollowCombat] tick={} entity={} event={} {}", mob.level().getGameTime(), mob.getId(), event, detail);
	}
}
