/*
 * Runs a per-level coordinator that binds two nearby neutral hollows with different definitions
 * into a duo and drives their shared behaviour: walking in formation while calm, switching between
 * melee and ranged phases, running overlapping attack sequences, and lining up a synchronized
 * combined Cero. One instance per ServerLevel is kept in a weak map and dropped on level unload or
 * server stop. Each Pair is stored under both members' UUIDs, so either entity reaches the same
 * state. Callers use pair, partner and idle while calm, tick each game tick (the second member's
 * call in the same tick is ignored), the started/contact/finished callbacks around attacks, and
 * died or leave to tear the pair down. A sequence begins in started(), which sets a leader and
 * queues follow-up Branches; tick() then stages those branches against a DuoContactSchedule until
 * complete() or cancel() clears the sequence and releases breakout ownership held through
 * BreakoutCoordinator.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaEncounterFooting;
import net.mcreator.bleachcraft.entity.hollow.DuoTuning;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.NeutralDuoPose;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Registered on the mod event bus only to clear WORLDS, so coordinators never outlive their level
 * or the server.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class NeutralDuoCoordinator {
    /**
     * Duo-wide attack style, alternated by tick(); unpaired hollows report MELEE.
     */
    public enum Phase { MELEE, RANGED }
    /**
     * Weak keys let an unloaded level be collected even if the Unload event is missed; the
     * explicit removals below still clear entries promptly.
     */
    private static final Map<ServerLevel, NeutralDuoCoordinator> WORLDS = new WeakHashMap<>();
    private final ServerLevel level;
    /**
     * Both member UUIDs map to one shared Pair instance, so lookups from either side agree;
     * remove() must drop both keys.
     */
    private final Map<UUID, Pair> pairs = new HashMap<>();
    /**
     * Per-hollow game time before which pair() will not search again after a failed search;
     * recruit() clears it so help can be found at once.
     */
    private final Map<UUID, Long> nextPairSearch = new HashMap<>();

    /**
     * Mutable state for one duo. It covers encounter and phase timers, the active sequence
     * (leader, branch queue, contact schedule), assembly slots for the combined attack, waiting
     * spots, and the idle formation plan.
     */
    public static final class Pair {
        /**
         * The pesche role is the follower in idle formation and the Pair's "a" entity in tick();
         * dondochakka is the idle leader.
         */
        public final UUID pesche, dondochakka; public Phase phase = Phase.MELEE;
        /**
         * lastTick lets tick() run once per game tick even though both members call it.
         */
        public long phaseStart, phaseUntil, encounterStart, nextCombined; public long lastTick = Long.MIN_VALUE;
        /**
         * separation holds the game time when the members first got more than 48 blocks apart, or
         * 0 while they are together. leader is non-null exactly while a sequence is running, and
         * emergencyOwner is set when that sequence began with an armored action.
         */
        public long separation; private UUID target, leader, lastActor, emergencyOwner; private final ArrayDeque<Branch> branches = new ArrayDeque<>();
        private long branchUntil;
        private long assemblyUntil;
        private Vec3 peschePosition;
        private Vec3 dondochakkaPosition;
        private Vec3 waitingTarget;
        private final Map<UUID, Vec3> waitingPositions = new HashMap<>();
        private final Map<UUID, Long> assistUntil = new HashMap<>();
        /**
         * lastStarted feeds openingPriority. unfinished holds actors whose staged action has not
         * yet reported finished(). contacts schedules when each actor's hit may land.
         */
        private final Map<UUID, Long> lastStarted = new HashMap<>(); private boolean combined; private final Set<UUID> unfinished = new HashSet<>(); private final DuoContactSchedule contacts = new DuoContactSchedule();
        /**
         * Game time of the last idle planning pass, so the two members' idle() calls in one tick
         * share a single plan.
         */
        private long idleTick = Long.MIN_VALUE;
        private long nextIdleSearch, nextWander, nextFollowerPlan;
        /**
         * sharedLeader and sharedFollower remember the last spots where both stood grounded within
         * 6 blocks, as a regroup fallback. formationSide is the follower's offset from the leader,
         * fixed once per pair.
         */
        private Vec3 leaderDestination, followerDestination, sharedLeader, sharedFollower, formationSide;
        private boolean regrouping;
        private int sequence;
        /**
         * Role assignment depends only on a's definition: if a counts as pesche it takes that role
         * and b becomes dondochakka, otherwise the roles are swapped.
         */
        private Pair(NeutralHollowEntity a, NeutralHollowEntity b) { pesche = DuoTuning.pesche(a.getDefinition()) ? a.getUUID() : b.getUUID(); dondochakka = DuoTuning.pesche(a.getDefinition()) ? b.getUUID() : a.getUUID(); }
        /**
         * Returns pesche for any UUID that is not pesche, so callers pass only member UUIDs.
         */
        public UUID other(UUID id) { return id.equals(pesche) ? dondochakka : pesche; }
        public boolean sequenceActive() { return leader != null; }
        public boolean combined() { return combined; }
        public int sequence() { return sequence; }
    }
    /**
     * A queued follow-up for one actor; cero asks for a ranged attack when the actor's ordinary
     * Cero is ready.
     */
    private record Branch(UUID actor, boolean cero) {}

    /**
     * Drops the coordinator of an unloading server level; client levels never get one.
     */
    @SubscribeEvent public static void unloaded(LevelEvent.Unload event) { if (event.getLevel() instanceof ServerLevel level) WORLDS.remove(level); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { WORLDS.clear(); }

    private NeutralDuoCoordinator(ServerLevel level) { this.level = level; }
    /**
     * Lazily creates the coordinator for a level on first use.
     */
    public static NeutralDuoCoordinator in(ServerLevel level) { return WORLDS.computeIfAbsent(level, NeutralDuoCoordinator::new); }
    /**
     * Resolves a UUID to a living NeutralHollowEntity in this level, or null if it is missing,
     * dead, or of another type.
     */
    private NeutralHollowEntity entity(UUID id) { return level.getEntity(id) instanceof NeutralHollowEntity hollow && hollow.isAlive() ? hollow : null; }

    /**
     * Returns the hollow's existing pair, or tries to form a new one with the nearest eligible
     * hollow. The result may be null when the partner is gone, the hollow is enraged or has lost a
     * partner, or the search is throttled.
     */
    public Pair pair(NeutralHollowEntity hollow) {
        Pair pair = pairs.get(hollow.getUUID());
        // A pair whose partner is no longer a living hollow here is cancelled and unmapped, so the
        // caller sees the hollow as unpaired.
        if (pair != null && entity(pair.other(hollow.getUUID())) == null) { cancel(pair, "partner unavailable"); remove(pair); return null; }
        if (pair != null) return pair;
        if (hollow.enraged() || hollow.defeatedDuoPartner()) return null;
        long now = level.getGameTime();
        Long nextSearch = nextPairSearch.get(hollow.getUUID());
        // Throttles searches for a hollow that recently found nobody.
        if (nextSearch != null && now < nextSearch) return null;
        // Candidates must have a different definition, be within 32 blocks (1024 is 32 squared),
        // be unpaired, and either side must have no aggressor or both must share the same
        // aggressor.
        List<NeutralHollowEntity> nearby = level.getEntitiesOfClass(NeutralHollowEntity.class, hollow.getBoundingBox().inflate(32.0),
                other -> other != hollow && other.isAlive() && !other.enraged() && !other.defeatedDuoPartner() && other.getDefinition() != hollow.getDefinition()
                        && hollow.distanceToSqr(other) <= 1024 && !pairs.containsKey(other.getUUID())
                        && (hollow.aggressorId() == null || other.aggressorId() == null || hollow.aggressorId().equals(other.aggressorId())));
        // Sorting by distance, then UUID, makes the choice deterministic when two candidates are
        // equally close.
        nearby.sort(Comparator.<NeutralHollowEntity>comparingDouble(hollow::distanceToSqr).thenComparing(Entity::getUUID));
        if (nearby.isEmpty()) {
            // Keeps the throttle map bounded: past 256 entries, expired deadlines are purged.
            if (nextPairSearch.size() > 256) nextPairSearch.values().removeIf(deadline -> deadline <= now);
            // Waits 40 to 47 ticks; the low three bits of the entity id spread retries for many
            // hollows across ticks.
            nextPairSearch.put(hollow.getUUID(), now + 40 + (hollow.getId() & 7));
            return null;
        }
        nextPairSearch.remove(hollow.getUUID());
        // The pair is made with the nearest candidate; the constructor decides roles, so argument
        // order does not matter.
        pair = new Pair(hollow, nearby.getFirst());
        // Both members map to the same Pair instance.
        pairs.put(pair.pesche, pair); pairs.put(pair.dondochakka, pair);
        CombatTactics.audit(hollow, "pair", pair.other(hollow.getUUID()).toString()); return pair;
    }

    /**
     * Returns null when unpaired or when the partner is not a living hollow.
     */
    public NeutralHollowEntity partner(NeutralHollowEntity hollow) { Pair pair = pair(hollow); return pair == null ? null : entity(pair.other(hollow.getUUID())); }
    /**
     * Called when helper is engaged with target. It alerts the partner only if the partner is
     * within 48 blocks (2304 is 48 squared) and is idle or already on the same target, so it never
     * pulls the partner off a different fight.
     */
    public void recruit(NeutralHollowEntity helper, LivingEntity target) {
        nextPairSearch.remove(helper.getUUID());
        Pair pair = pair(helper); if (pair == null) return;
        NeutralHollowEntity actor = entity(pair.other(helper.getUUID()));
        if (actor != null && actor.distanceToSqr(helper) <= 2304 && (actor.getTarget() == null || actor.getTarget() == target)) actor.receiveThreat(target, target.position());
    }
    /**
     * Reacts to a pair member being hit by target. A partner already on the same target gets a
     * 120-tick assist window and may be pushed to the front of the branch queue to punish the
     * attacker.
     */
    public void teammateHit(NeutralHollowEntity victim, LivingEntity target) {
        recruit(victim, target); Pair pair = pairs.get(victim.getUUID()); if (pair == null) return;
        NeutralHollowEntity helper = entity(pair.other(victim.getUUID())); if (helper == null || helper.getTarget() != target) return;
        // Dropping the cached waiting spot and any planned assembly frees the helper to move in
        // now.
        pair.assistUntil.put(helper.getUUID(), level.getGameTime() + 120); pair.waitingPositions.remove(helper.getUUID());
        // Jumping into a running sequence needs it to be non-combined, the helper to be idle and
        // allowed by the contact schedule, and no branch already queued for the helper.
        pair.assemblyUntil = 0; if (pair.sequenceActive() && !pair.combined && helper.combatAction() == NeutralHollowEntity.Action.IDLE && pair.contacts.canJoin(helper.getUUID())
                && pair.branches.stream().noneMatch(branch -> branch.actor.equals(helper.getUUID()))) {
            // addFirst gives the assist priority over earlier follow-ups; branchUntil is kept at
            // least 40 ticks ahead so the branch is not dropped at once as unreachable.
            pair.branches.addFirst(new Branch(helper.getUUID(), false)); pair.branchUntil = Math.max(pair.branchUntil, level.getGameTime() + 40);
        }
        CombatTactics.audit(helper, "assist", "teammate hit; punish exposed aggressor");
    }
    /**
     * True only while game time is before this hollow's assistUntil; a missing entry counts as 0.
     */
    public boolean assisting(NeutralHollowEntity hollow) { Pair pair = pairs.get(hollow.getUUID()); return pair != null && level.getGameTime() < pair.assistUntil.getOrDefault(hollow.getUUID(), 0L); }
    /**
     * Calm-state movement. If the companion has a target, the hollow adopts it; if either member
     * is busy with a combat action, it holds; otherwise dondochakka leads and pesche follows at
     * formationSide.
     */
    public void idle(NeutralHollowEntity hollow) {
        Pair pair = pair(hollow); if (pair == null) return;
        NeutralHollowEntity pesche = entity(pair.pesche), dondochakka = entity(pair.dondochakka); if (pesche == null || dondochakka == null) return;
        NeutralHollowEntity companion = hollow == pesche ? dondochakka : pesche;
        // Uses the companion's last sighting of the target when one exists, else the target's live
        // position.
        if (companion.getTarget() != null) { hollow.receiveThreat(companion.getTarget(), companion.tactics().seen(companion) == null ? companion.getTarget().position() : companion.tactics().seen(companion).position()); return; }
        if (pesche.combatAction() != NeutralHollowEntity.Action.IDLE || dondochakka.combatAction() != NeutralHollowEntity.Action.IDLE) { hollow.companionHold(); return; }
        long now = level.getGameTime();
        double separation = dondochakka.distanceTo(pesche);
        // Planning runs once per tick even though both members call idle().
        if (pair.idleTick != now) {
            // A gap of more than 2 ticks since the last idle pass (for example after combat)
            // discards stale destinations and makes every timer fire now.
            if (pair.idleTick != Long.MIN_VALUE && now - pair.idleTick > 2) { pair.followerDestination = null; pair.leaderDestination = null; pair.nextIdleSearch = now; pair.nextFollowerPlan = now; pair.nextWander = now; }
            // DuoActionClock.regroup receives the previous flag, so whether the pair regroups can
            // depend on past state as well as current distance.
            pair.idleTick = now; pair.regrouping = DuoActionClock.regroup(separation, pair.regrouping);
            if (separation <= 6 && dondochakka.onGround() && pesche.onGround()) { pair.sharedLeader = dondochakka.position(); pair.sharedFollower = pesche.position(); }
            // Fixed on the first idle pass from the members' relative position and reused
            // afterwards, so the follower keeps a stable side.
            if (pair.formationSide == null) pair.formationSide = companionshipSide(dondochakka.position(), pesche.position(), pair.pesche);
            if (pair.regrouping) {
                if (now >= pair.nextIdleSearch) {
                    // Replans every 40 ticks. The leader stops wandering and the follower heads to
                    // a point 4.3 blocks from the leader along the line it already lies on.
                    pair.nextIdleSearch = now + 40; pair.leaderDestination = null; Vec3 side = pesche.position().subtract(dondochakka.position()).multiply(1, 0, 1).normalize();
                    pair.followerDestination = formationPosition(pesche, dondochakka.position(), side.scale(4.3));
                    // If no open follower slot exists, both fall back to the last spots where they
                    // stood grounded together, each only if reachable.
                    if (pair.followerDestination == null && pair.sharedLeader != null) {
                        if (dondochakka.reachable(pair.sharedLeader)) pair.leaderDestination = pair.sharedLeader;
                        if (pesche.reachable(pair.sharedFollower)) pair.followerDestination = pair.sharedFollower;
                    }
                    // If the follower is still stuck, the leader instead walks back to a slot 5
                    // blocks from the follower, on the leader's side.
                    if (pair.followerDestination == null) {
                        Vec3 leader = formationPosition(dondochakka, pesche.position(), side.scale(-5));
                        if (leader != null) pair.leaderDestination = leader;
                        CombatTactics.audit(hollow, "idle regroup", "blocked follower; returning leader toward a reachable opening");
                    }
                }
            } else {
                // A new wander goal is picked only after the timer fires and the leader has no
                // goal or is within 0.8 blocks of it (0.64 is 0.8 squared).
                if (now >= pair.nextWander && (pair.leaderDestination == null || dondochakka.position().distanceToSqr(pair.leaderDestination) < 0.64)) {
                    // Waits 80 to 160 ticks between wanders; nextInt(81) yields 0 to 80.
                    pair.nextWander = now + 80L + dondochakka.getRandom().nextInt(81); pair.leaderDestination = null;
                    // Up to four random headings 6 blocks away. A goal counts only if the
                    // follower's formation spot beside it is also grounded and both spots are
                    // reachable, so the pair never wanders somewhere the follower cannot keep up.
                    for (int i = 0; i < 4; i++) {
                        double angle = dondochakka.getRandom().nextDouble() * Math.PI * 2.0;
                        Vec3 leader = CombatGroundNavigation.groundPosition(dondochakka, dondochakka.position().add(Math.sin(angle) * 6.0, 0.0, Math.cos(angle) * 6.0));
                        if (leader == null) continue;
                        Vec3 follower = CombatGroundNavigation.groundPosition(pesche, leader.add(pair.formationSide));
                        if (follower != null && dondochakka.reachable(leader) && pesche.reachable(follower)) { pair.leaderDestination = leader; break; }
                    }
                }
                // Every 12 ticks the follower's slot is recomputed, but only if it has drifted
                // more than 1.5 blocks (2.25 is 1.5 squared) from the leader's current position
                // plus formationSide.
                if (now >= pair.nextFollowerPlan) {
                    pair.nextFollowerPlan = now + 12; Vec3 desired = dondochakka.position().add(pair.formationSide);
                    if (pair.followerDestination == null || pair.followerDestination.distanceToSqr(desired) > 2.25)
                        pair.followerDestination = formationPosition(pesche, dondochakka.position(), pair.formationSide);
                }
            }
        }
        // The leader uses leaderDestination and the follower uses followerDestination.
        Vec3 destination = hollow == dondochakka ? pair.leaderDestination : pair.followerDestination;
        // The leader waits for a lagging follower unless they are actively regrouping.
        if (hollow == dondochakka && !pair.regrouping && separation > 7 || destination == null || hollow.position().distanceToSqr(destination) < 0.36) hollow.companionHold();
        else hollow.companionPosition(destination);
    }

    /**
     * Returns a 5-block horizontal offset pointing from leader to follower. Example: leader at
     * (0,64,0) and follower at (3,65,4) gives (3,0,4), which normalizes to (0.6,0,0.8) and scales
     * back to (3,0,4). If the two stand within 0.1 blocks horizontally, the lowest UUID bit picks
     * +5 or -5 on the x axis.
     */
    public static Vec3 companionshipSide(Vec3 leader, Vec3 follower, UUID followerId) {
        Vec3 side = follower.subtract(leader).multiply(1, 0, 1);
        return side.lengthSqr() > 0.01 ? side.normalize().scale(5) : new Vec3((followerId.getLeastSignificantBits() & 1L) == 0L ? 5 : -5, 0, 0);
    }

    /**
     * Finds a grounded, reachable spot at companion plus side, trying the offset rotated 0, 45,
     * -45 and 90 degrees about the vertical axis; returns null if none qualifies.
     */
    private Vec3 formationPosition(NeutralHollowEntity hollow, Vec3 companion, Vec3 side) {
        // A near-zero offset would put every candidate on the companion, so 5 blocks along x is
        // used instead.
        if (side.lengthSqr() < 0.01) side = new Vec3(5, 0, 0);
        for (int angle : new int[]{0, 45, -45, 90}) {
            Vec3 grounded = CombatGroundNavigation.groundPosition(hollow, companion.add(side.yRot((float) Math.toRadians(angle))));
            if (grounded != null && hollow.reachable(grounded)) return grounded;
        }
        return null;
    }

    public Phase phase(NeutralHollowEntity hollow) { Pair pair = pair(hollow); return pair == null ? Phase.MELEE : pair.phase; }
    /**
     * True when the partner lives, the pair has not been split for 200 ticks or more, and both
     * members have the same non-null target.
     */
    public boolean cooperating(NeutralHollowEntity hollow) {
        Pair pair = pair(hollow); NeutralHollowEntity partner = pair == null ? null : entity(pair.other(hollow.getUUID()));
        return partner != null && (pair.separation == 0 || level.getGameTime() - pair.separation < 200) && partner.getTarget() == hollow.getTarget() && hollow.getTarget() != null;
    }
    /**
     * Decides whether this hollow must hold off its own opening. It holds while a sequence or
     * assembly is under way, or when the partner is ready and has priority to open.
     */
    public boolean waitTurn(NeutralHollowEntity hollow) {
        Pair pair = pair(hollow); if (pair == null || !cooperating(hollow)) return false;
        if (pair.sequenceActive() || pair.assemblyUntil > 0) return true;
        NeutralHollowEntity partner = entity(pair.other(hollow.getUUID()));
        return partner != null && partner.readyFor(false) && openingPriority(partner.getUUID(),
                pair.lastStarted.getOrDefault(partner.getUUID(), Long.MIN_VALUE), hollow.getUUID(),
                pair.lastStarted.getOrDefault(hollow.getUUID(), Long.MIN_VALUE));
    }
    /**
     * The member whose last start is older opens first, and equal times fall to the smaller UUID.
     * Example: partner last started at tick 100 and self at 150, so the partner goes first. Two
     * members that never started both use Long.MIN_VALUE and are ordered by UUID.
     */
    public static boolean openingPriority(UUID partner, long partnerLastStarted, UUID self, long selfLastStarted) {
        return partnerLastStarted < selfLastStarted || partnerLastStarted == selfLastStarted && partner.compareTo(self) < 0;
    }

    /**
     * Moves a member that is not currently acting to a side spot while its partner's sequence
     * runs. It returns false when the hollow should act instead (it has an active contact, is
     * assisting, or is queued) or when no sequence applies.
     */
    public boolean positionWaiting(NeutralHollowEntity hollow) {
        Pair pair = pairs.get(hollow.getUUID());
        if (pair == null || !pair.sequenceActive() || pair.combined || pair.contacts.active(hollow.getUUID())
                || hollow.getTarget() == null || assisting(hollow) || pair.branches.stream().anyMatch(branch -> branch.actor.equals(hollow.getUUID())))
            return false;
        CombatMemory.Observation observation = hollow.tactics().positionObservation(hollow);
        if (observation == null) return false;
        // Waiting spots are planned around where the target's feet are predicted to be now, not
        // its live position.
        Vec3 seen = DuoPunchMotion.predictedFeet(observation, level.getGameTime(), 0);
        // When the predicted target moves more than 1.5 blocks, every cached waiting spot is
        // dropped so both members replan around the new position.
        if (pair.waitingTarget == null || pair.waitingTarget.distanceToSqr(seen) > 2.25) {
            pair.waitingPositions.clear(); pair.waitingTarget = seen;
        }
        Vec3 destination = pair.waitingPositions.get(hollow.getUUID());
        if (destination == null) {
            // away points from the target to the hollow, flattened. The tangent is perpendicular
            // to it, and its sign depends on role so the two members orbit toward opposite sides.
            Vec3 away = hollow.position().subtract(seen).multiply(1, 0, 1).normalize();
            Vec3 tangent = new Vec3(-away.z, 0, away.x).scale(hollow.getUUID().equals(pair.pesche) ? 1 : -1);
            NeutralHollowEntity actor = pair.lastActor == null ? null : entity(pair.lastActor);
            List<Vec3> candidates = new ArrayList<>();
            // With a known last actor, the first candidates rotate this hollow's own approach
            // point around the target by 25 or 55 degrees, mirrored per role, so it stands ready
            // to engage without overlapping its partner.
            if (actor != null) {
                Vec3 actual = NeutralDuoPose.approach(hollow.getDefinition(), hollow.position(),
                        DuoPunchMotion.targetBox(hollow.getTarget().getBoundingBox(), hollow.getTarget().position(),
                        observation, level.getGameTime(), 0));
                Vec3 seenOffset = actual.subtract(seen).multiply(1, 0, 1);
                int side = hollow.getUUID().equals(pair.pesche) ? 1 : -1;
                for (int degrees : new int[]{25, -25, 55, -55}) candidates.add(new Vec3(seen.x, hollow.getY(), seen.z).add(seenOffset.yRot((float) Math.toRadians(degrees * side))));
            }
            // Fallback candidates are near its current spot: 3.5 blocks to either side along the
            // tangent plus one block outward, or 3 blocks straight back.
            for (Vec3 orbit : new Vec3[]{tangent.scale(3.5).add(away), tangent.scale(-3.5).add(away), away.scale(3.0)}) candidates.add(hollow.position().add(orbit));
            for (Vec3 candidate : candidates) {
                Vec3 grounded = CombatGroundNavigation.groundPosition(hollow, candidate);
                // The first candidate that is grounded, has a clear walk, and is free of allies
                // wins.
                if (grounded != null && CombatGroundNavigation.clearWalk(hollow, grounded) && CombatGroundNavigation.clearAllies(hollow, grounded)) { destination = grounded; break; }
            }
            // If nothing fits, the hollow stays where it is; this is cached so it is not
            // recomputed each tick.
            if (destination == null) destination = hollow.position();
            pair.waitingPositions.put(hollow.getUUID(), destination);
        }
        hollow.positionForCast(destination);
        return true;
    }
    /**
     * While a combined attack is being assembled, moves each member toward its reserved slot and
     * reports true.
     */
    public boolean assembling(NeutralHollowEntity hollow) { Pair pair = pair(hollow); if (pair == null || pair.assemblyUntil == 0) return false; hollow.positionForCast(hollow.getUUID().equals(pair.pesche) ? pair.peschePosition : pair.dondochakkaPosition); return true; }

    /**
     * Drives the pair's encounter state once per game tick. It validates the pair, shares
     * sightings, rotates phases, then runs exactly one of: a combined-attack check, an active
     * sequence, assembly, or planning a new combined attack.
     */
    public void tick(NeutralHollowEntity self) {
        // The second member's call in the same tick returns here.
        Pair pair = pair(self); long now = level.getGameTime(); if (pair == null || pair.lastTick == now) return; pair.lastTick = now;
        NeutralHollowEntity a = entity(pair.pesche), b = entity(pair.dondochakka); if (a == null || b == null) { cancel(pair, "unloaded"); remove(pair); return; }
        // Beyond 48 blocks apart a timer starts; after 200 ticks the sequence is cancelled, but
        // the pair stays mapped so it can resume once they come back together.
        if (a.distanceToSqr(b) > 2304) { if (pair.separation == 0) pair.separation = now; if (now - pair.separation >= 200) { cancel(pair, "separated"); return; } } else pair.separation = 0;
        // Any target mismatch ends the sequence, and clearing pair.target makes a later shared
        // target count as a new encounter.
        if (a.getTarget() == null || a.getTarget() != b.getTarget()) { cancel(pair, "target changed"); pair.target = null; return; }
        LivingEntity target = a.getTarget();
        // Every 4 ticks while together, a member that can see the target tells a partner that
        // cannot.
        if (pair.separation == 0 && now % 4 == 0) {
            CombatMemory.Observation first = a.tactics().seen(a), second = b.tactics().seen(b);
            if (first != null && first.visible() && (second == null || !second.visible())) b.tactics().communicateThreat(b, target, first.position());
            if (second != null && second.visible() && (first == null || !first.visible())) a.tactics().communicateThreat(a, target, second.position());
        }
        // A new target resets the encounter: melee for 240 to 320 ticks, and no combined attack
        // for the first 240 ticks.
        if (!target.getUUID().equals(pair.target)) { cancel(pair, "new encounter"); pair.lastStarted.clear(); pair.target = target.getUUID(); pair.phaseStart = pair.encounterStart = now; pair.phase = Phase.MELEE; pair.phaseUntil = now + 240 + a.getRandom().nextInt(81); pair.nextCombined = now + 240; }
        // Phases switch only between sequences and after at least 80 ticks. A switch happens when
        // the timer runs out, when pesche is more than 14 blocks away during melee, or when both
        // stand within 3 blocks during ranged.
        if (!pair.sequenceActive() && now - pair.phaseStart >= 80 && (now >= pair.phaseUntil || (pair.phase == Phase.MELEE && a.distanceTo(target) > 14) || (pair.phase == Phase.RANGED && a.distanceTo(target) < 3 && b.distanceTo(target) < 3))) {
            // Melee lasts 240 to 320 ticks and ranged 80 to 120.
            pair.phase = pair.phase == Phase.MELEE ? Phase.RANGED : Phase.MELEE; pair.phaseStart = now; pair.phaseUntil = now + (pair.phase == Phase.MELEE ? 240 + a.getRandom().nextInt(81) : 80 + a.getRandom().nextInt(41));
            CombatTactics.audit(a, "duo phase", pair.phase.name());
        }
        // While combined, the pair must stay in the combined action, free of hard control, and
        // within 6 blocks (36 is 6 squared), and must keep winning shared breakout ownership each
        // tick.
        if (pair.combined) {
            if (!a.combinedAction() || !b.combinedAction() || a.hardControlled() || b.hardControlled() || a.distanceToSqr(b) > 36) cancel(pair, "combined interrupted or separated");
            else if (!BreakoutCoordinator.in(level).requestShared(entity(pair.leader), entity(pair.other(pair.leader)), a.affectedTargets(32, 1.25))) cancel(pair, "combined ownership lost");
            return;
        }
        // During a sequence the emergency owner, if any, must keep shared breakout ownership or
        // the sequence is cancelled.
        if (pair.sequenceActive()) {
            if (pair.emergencyOwner != null) {
                NeutralHollowEntity owner = entity(pair.emergencyOwner);
                if (owner == null || !BreakoutCoordinator.in(level).requestShared(owner, entity(pair.other(pair.emergencyOwner)), owner.affectedTargets(DuoTuning.pesche(owner.getDefinition()) ? 28 : 8, DuoTuning.pesche(owner.getDefinition()) ? 0.65 : 2.0))) {
                    cancel(pair, "individual breakout ownership lost");
                    return;
                }
            }
            // Without contact capacity the queue is emptied. Branches whose actor is WAITING are
            // dropped.
            if (!pair.contacts.hasCapacity()) pair.branches.clear(); pair.branches.removeIf(branch -> { NeutralHollowEntity queued = entity(branch.actor); return queued != null && queued.combatAction() == NeutralHollowEntity.Action.WAITING; });
            if (!pair.branches.isEmpty()) {
                boolean started = false;
                // Iterates a copy because a started branch is removed and a follow-up may be
                // appended inside the loop.
                for (Branch branch : List.copyOf(pair.branches)) {
                    NeutralHollowEntity actor = entity(branch.actor);
                    // Without an emergency owner, an actor that begins an assist breakout ends
                    // this tick's processing.
                    if (pair.emergencyOwner == null && actor != null && actor.tryAssistBreakout()) return;
                    // An armored counter from a branch actor who is not the emergency owner
                    // requires an active assist and ready armor, and enough remaining actions (1
                    // for a pesche-role actor, 2 otherwise). A pesche-role actor also needs to be
                    // unready for an ordinary attack or under sustained pressure.
                    boolean breaker = actor != null && pair.emergencyOwner != null && !actor.getUUID().equals(pair.emergencyOwner)
                            && assisting(actor) && actor.assistArmorReady()
                            && (!DuoTuning.pesche(actor.getDefinition()) || !actor.readyFor(false) || actor.sustainedAssistPressure())
                            && pair.contacts.remainingActions() >= (DuoTuning.pesche(actor.getDefinition()) ? 1 : 2)
                            && actor.readyFor(DuoTuning.pesche(actor.getDefinition()));
                    // A breaker uses Cero only in the pesche role. Otherwise Cero is chosen when
                    // the branch asks for it or the actor is assisting, and only if its ordinary
                    // Cero is ready.
                    boolean branchCero = breaker ? DuoTuning.pesche(actor.getDefinition()) : actor != null && (branch.cero || assisting(actor)) && actor.ordinaryCeroReady();
                    // The anticipation window is checked against the schedule; a missing actor
                    // falls back to 8.
                    int contactWindow = actor == null ? 8 : breaker ? actor.armoredAnticipation() : actor.attackAnticipation(branchCero);
                    long nextDeadline = pair.contacts.nextContact();
                    // A branch that cannot fit the contact schedule, is not ready, or fails to
                    // stage stays queued for a later tick.
                    if (actor == null || !pair.contacts.canPrepare(actor.getUUID(), now, contactWindow) || !actor.readyFor(branchCero)
                            || (breaker ? !actor.stageArmoredCounter(pair.sequence, nextDeadline)
                            : !actor.stageDuoAttack(branchCero, pair.sequence, nextDeadline))) continue;
                    // Once staged, the actor becomes lastActor, its start time sets opening
                    // priority, and it must report finished() before the sequence can complete.
                    pair.branches.remove(branch); pair.lastActor = actor.getUUID(); pair.lastStarted.put(actor.getUUID(), now); pair.unfinished.add(actor.getUUID());
                    pair.contacts.started(actor.getUUID(), actor.coordinatedContactEnd());
                    // A non-pesche breaker reserves a continuation contact in the schedule.
                    if (breaker && !DuoTuning.pesche(actor.getDefinition())) pair.contacts.reserveContinuation(actor.getUUID());
                    // A plain melee start re-queues a melee follow-up for the same actor while
                    // capacity remains, so punches can chain.
                    if (!branchCero && !breaker && pair.contacts.hasCapacity() && pair.branches.stream().noneMatch(item -> item.actor.equals(actor.getUUID())))
                        pair.branches.add(new Branch(actor.getUUID(), false));
                    // The queue expires 32 ticks after the actor's contact window ends. Only one
                    // branch starts per tick, hence the break.
                    pair.branchUntil = actor.contactWindowEnd() + 32; started = true; if (breaker) CombatTactics.audit(actor, "assist armored counter", "shared breakout; observed pressure on teammate");
                    CombatTactics.audit(actor, "duo concurrent", "contact deadline=" + nextDeadline + " active actors=" + pair.unfinished.size()); break;
                }
                // If nothing could start, the deadline passed, and no queued actor still has an
                // active contact, the follow-ups are abandoned and the running actions are left to
                // finish.
                if (!started && now >= pair.branchUntil && pair.branches.stream().noneMatch(branch -> pair.contacts.active(branch.actor))) { pair.branches.clear(); CombatTactics.audit(self, "duo branch", "follow-up unreachable; finish active actions"); }
            }
            // Completion also happens here, because recovery can occur without a finished() call.
            if (pair.branches.isEmpty() && pair.contacts.recovered()) complete(pair, "all concurrent actions recovered");
            return;
        }
        // Assembly ends on hard control or after its 60 ticks, with the next attempt no sooner
        // than 80 ticks later.
        if (pair.assemblyUntil > 0) { if (a.hardControlled() || b.hardControlled() || now >= pair.assemblyUntil) { pair.assemblyUntil = 0; pair.nextCombined = now + 80; return; }
            // The combined attack begins only when both stand within 1 block of their slots, each
            // has a clear beam lane past the other, both can begin, and shared ownership is
            // granted. Otherwise assembly keeps waiting. Pesche leads, and the next combined
            // attack is held off for 400 ticks.
            if (a.position().distanceToSqr(pair.peschePosition) < 1 && b.position().distanceToSqr(pair.dondochakkaPosition) < 1 && a.clearBeamLane(target, b) && b.clearBeamLane(target, a) && a.canBeginCombined() && b.canBeginCombined()) { if (!BreakoutCoordinator.in(level).requestShared(a, b, a.affectedTargets(32, 1.25))) return; pair.assemblyUntil = 0; pair.combined = true; pair.leader = pair.pesche; pair.lastActor = pair.pesche; pair.sequence++; pair.nextCombined = now + 400; a.beginCombined(pair.sequence); b.beginCombined(pair.sequence); CombatTactics.audit(a, "duo combined", "synchronized armored Cero"); }
            return; }
        CombatMemory.Observation oa = a.tactics().positionObservation(a), ob = b.tactics().positionObservation(b);
        // A combined attack is considered only when both members are at least 18 blocks from where
        // they last observed the target.
        boolean separated = oa != null && ob != null && a.position().distanceTo(oa.position()) >= 18 && b.position().distanceTo(ob.position()) >= 18;
        if (pair.separation == 0 && separated && !assisting(a) && !assisting(b) && now >= pair.nextCombined && a.canBeginCombined() && b.canBeginCombined()) {
            CombatMemory.Observation observation = a.tactics().positionObservation(a);
            if (observation == null) { pair.nextCombined = now + 80; return; }
            // away points from the observed target to the pair's midpoint, flattened; (0,0,-1) is
            // used if they coincide.
            Vec3 away = a.position().add(b.position()).scale(0.5).subtract(observation.position()).multiply(1, 0, 1).normalize(); if (away.lengthSqr() < 0.01) away = new Vec3(0, 0, -1);
            Vec3 midpoint = a.position().add(b.position()).scale(0.5);
            // The formation centre is 6 to 12 blocks from the target, keeping the current distance
            // inside that range. Example: a midpoint 20 blocks away gives 12, and one 4 blocks
            // away gives 6.
            double radius = Math.clamp(midpoint.subtract(observation.position()).horizontalDistance(), 6, 12);
            Vec3 center = observation.position().add(away.scale(radius)), side = new Vec3(-away.z, 0, away.x).scale(2.5);
            // Slots sit 2.5 blocks either side of the centre. The side is flipped so each member
            // keeps the side it is already on and they do not cross paths.
            if (a.position().subtract(b.position()).dot(side) < 0) side = side.scale(-1);
            Vec3 pa = CombatGroundNavigation.groundPosition(a, center.add(side)), pb = CombatGroundNavigation.groundPosition(b, center.subtract(side));
            // If either slot is unreachable, planning is retried after 80 ticks.
            if (pa == null || pb == null || !a.reachable(pa) || !b.reachable(pb)) {
                pair.nextCombined = now + 80;
            } else {
                // Slots are reserved for 60 ticks; assembling() then walks the members to them.
                pair.peschePosition = pa; pair.dondochakkaPosition = pb; pair.assemblyUntil = now + 60;
                CombatTactics.audit(a, "duo assembly", "stable nearby formation " + pa + " / " + pb);
            }
        }
    }

    /**
     * Begins a sequence with hollow as leader. It resets waiting spots, unfinished actors and the
     * contact schedule, bumps the sequence number, and shares the leader's tactics with the
     * partner. The initial branch window runs until 32 ticks after the leader's contact window.
     * Calls from non-cooperating hollows are ignored.
     */
    public void started(NeutralHollowEntity hollow, boolean cero) { Pair pair = pair(hollow); if (pair == null || !cooperating(hollow)) return; NeutralHollowEntity partner = entity(pair.other(hollow.getUUID())); pair.waitingPositions.clear(); pair.waitingTarget = null; pair.leader = pair.lastActor = hollow.getUUID(); pair.sequence++; pair.lastStarted.put(hollow.getUUID(), level.getGameTime()); pair.unfinished.clear(); pair.unfinished.add(hollow.getUUID()); pair.contacts.clear(); pair.contacts.started(hollow.getUUID(), hollow.coordinatedContactEnd()); pair.branchUntil = hollow.contactWindowEnd() + 32L; hollow.joinDuoSequence(pair.sequence); hollow.tactics().share(hollow, partner);
        // An armored opening makes the leader the emergency owner, reserves a continuation for the
        // non-pesche role, requests shared breakout with Cero-dependent reach, and queues the
        // partner unless it is WAITING.
        if (hollow.armoredAction()) {
            pair.emergencyOwner = hollow.getUUID();
            if (!DuoTuning.pesche(hollow.getDefinition())) pair.contacts.reserveContinuation(hollow.getUUID());
            BreakoutCoordinator.in(level).requestShared(hollow, partner, hollow.affectedTargets(cero ? 28 : 8, cero ? 0.65 : 2.0));
            if (partner.combatAction() != NeutralHollowEntity.Action.WAITING) pair.branches.add(new Branch(partner.getUUID(), false));
        } else {
            // An ordinary opening queues the partner, as Cero when the leader used Cero or the
            // phase is ranged. A melee partner branch also queues a follow-up for the leader.
            boolean branchCero = cero || pair.phase == Phase.RANGED; pair.branches.add(new Branch(partner.getUUID(), branchCero));
            if (!branchCero) pair.branches.add(new Branch(hollow.getUUID(), false));
        } }
    /**
     * Allows a beam hit unless, in a non-combined active sequence, the partner is punching the
     * same target. In that case DuoActionClock compares the beam's contact tick with the punch's
     * contact timing.
     */
    public boolean beamContactAllowed(NeutralHollowEntity actor, LivingEntity running, long contactTick) { Pair pair = pairs.get(actor.getUUID()); if (pair == null || pair.combined || !pair.sequenceActive()) return true; NeutralHollowEntity partner = entity(pair.other(actor.getUUID())); return partner == null || partner.getTarget() != running || partner.combatAction() != NeutralHollowEntity.Action.PUNCH || DuoActionClock.beamCanContact(contactTick, partner.contactTick(), partner.contactWindowEnd()); }
    /**
     * Records each landed contact. Only a punch with no armored continuation pending also marks
     * the actor's contact resolved.
     */
    public void contactResolved(NeutralHollowEntity actor) { Pair pair=pairs.get(actor.getUUID()); if (pair==null||pair.combined||!pair.contacts.active(actor.getUUID())) return; pair.contacts.recordContact(actor.getUUID(), actor.lastResolvedContact()); if (actor.combatAction() == NeutralHollowEntity.Action.PUNCH && !actor.armoredContinuationPending()) pair.contacts.resolved(actor.getUUID(), actor.lastResolvedContact()); }
    /**
     * Settles an actor's contact once, because closeContact must succeed. A parry cancels the
     * whole sequence, a miss drops that actor's queued branches, and any other outcome resolves at
     * the later of its last contact or the previous tick.
     */
    public void contactFinished(NeutralHollowEntity actor, CombatMemory.Outcome outcome) {
        Pair pair = pairs.get(actor.getUUID()); if (pair == null || pair.combined || actor.armoredContinuationPending() || !pair.contacts.closeContact(actor.getUUID())) return;
        if (outcome == CombatMemory.Outcome.PARRY) { cancel(pair, "parried concurrent action"); }
        else if (outcome == CombatMemory.Outcome.MISS) pair.branches.removeIf(branch -> branch.actor.equals(actor.getUUID()));
        else { long tick=actor.lastResolvedContact(); pair.contacts.resolved(actor.getUUID(), Math.max(tick,level.getGameTime()-1L)); }
    }
    /**
     * Returns true when the finish belonged to the sequence. In a combined attack only the
     * leader's finish completes it. Otherwise only actors still in unfinished count, and the
     * sequence completes once no branches remain and all contacts have recovered.
     */
    public boolean finished(NeutralHollowEntity hollow, CombatMemory.Outcome outcome) { Pair pair = pairs.get(hollow.getUUID()); if (pair == null || !pair.sequenceActive()) return false; if (pair.combined) { if (hollow.getUUID().equals(pair.leader)) complete(pair, "combined recovered"); return true; } if (!pair.unfinished.contains(hollow.getUUID())) return false; contactFinished(hollow,outcome); pair.unfinished.remove(hollow.getUUID()); pair.contacts.finished(hollow.getUUID()); if (pair.branches.isEmpty() && pair.contacts.recovered()) complete(pair, "concurrent sequence recovered " + outcome); return true; }
    /**
     * Lets the partner carry on when one actor is interrupted. An interrupted leader hands tactics
     * ownership to the partner, or the sequence is cancelled. Returns true only if the shared
     * action continues; an interruption outside a sequence just drops any assembly plan.
     */
    public boolean interruptedActor(NeutralHollowEntity hollow) { Pair pair = pairs.get(hollow.getUUID()); if (pair == null) return false; if (!pair.sequenceActive()) { pair.assemblyUntil = 0; return false; } if (pair.combined) { cancel(pair, "combined participant interrupted"); return false; } NeutralHollowEntity partner = entity(pair.other(hollow.getUUID())); if (partner == null || hollow.getTarget() == null || partner.getTarget() != hollow.getTarget()) { cancel(pair, "interrupted encounter invalid"); return false; } if (hollow.getUUID().equals(pair.leader)) { if (!hollow.tactics().transfer(hollow, partner, hollow.getTarget())) { cancel(pair, "interrupted ownership lost"); return false; } pair.leader = partner.getUUID(); } pair.branches.removeIf(branch -> branch.actor.equals(hollow.getUUID())); pair.unfinished.remove(hollow.getUUID()); pair.contacts.interrupted(hollow.getUUID()); pair.waitingPositions.clear(); pair.waitingTarget = null; pair.lastActor = partner.getUUID(); if (pair.branches.isEmpty() && pair.contacts.recovered()) { complete(pair, "interrupted actors recovered"); return false; } CombatTactics.audit(partner, "assist retained", "partner interrupted; shared action continues"); return true; }
    public void interrupted(NeutralHollowEntity hollow) { Pair pair = pairs.get(hollow.getUUID()); if (pair != null) cancel(pair, "interrupted"); }
    /**
     * Cancels the sequence but leaves the breaker's ownership and action intact.
     */
    public void preempted(NeutralHollowEntity hollow, UUID breaker) { Pair pair = pairs.get(hollow.getUUID()); if (pair != null) cancel(pair, "breakout preemption", breaker); }
    /**
     * True for the member that opened the current sequence with an armored action.
     */
    public boolean finishingBreakout(NeutralHollowEntity hollow) { Pair pair = pairs.get(hollow.getUUID()); return pair != null && hollow.getUUID().equals(pair.emergencyOwner) && pair.sequenceActive(); }
    public boolean sharedBreakout(NeutralHollowEntity hollow) { Pair pair = pairs.get(hollow.getUUID()); return pair != null && pair.emergencyOwner != null && pair.sequenceActive(); }

    /**
     * Handles a member's death. A consumed duo victory summons a Bawa instead. Otherwise the pair
     * is cancelled and unmapped, and the survivor is marked as having lost its partner, which
     * blocks re-pairing.
     */
    public void died(NeutralHollowEntity hollow, DamageSource source) {
        // The Bawa path skips pair teardown entirely.
        if (hollow.consumeDuoVictory()) { spawnVictoryBawa(hollow, source); return; }
        Pair pair = pairs.get(hollow.getUUID()); if (pair == null) pair = pair(hollow); if (pair == null) return;
        // Individual engagement is read before cancel so the survivor enrages only when both
        // members had their own aggressor.
        NeutralHollowEntity partner = entity(pair.other(hollow.getUUID())); boolean individuallyEngaged = hollow.aggressorId() != null && partner != null && partner.aggressorId() != null; cancel(pair, "partner death"); remove(pair);
        if (partner != null) partner.markDuoPartnerDefeated(); if (individuallyEngaged) partner.beginEnrage();
    }

    /**
     * Spawns a Bawa at the last member's block position and engages a player when one is found:
     * the direct damage source first, then kill credit, then the recorded aggressor.
     */
    private void spawnVictoryBawa(NeutralHollowEntity last, DamageSource source) {
        Player target = source.getEntity() instanceof Player player ? player
                : last.getKillCredit() instanceof Player killer ? killer
                : last.aggressorId() == null ? null : level.getPlayerByUUID(last.aggressorId());
        // Before placement the spawn is moved to ground footing at its own position, or else at
        // the first offset from BawaEncounterFooting.OFFSETS that has ground; with no footing it
        // keeps its position.
        BawaBawaEntity bawa = BleachEntities.BAWA_BAWA.get().spawn(level, spawned -> {
            Vec3 footing = CombatGroundNavigation.groundPosition(spawned, spawned.position());
            if (footing == null) for (Vec3 offset : BawaEncounterFooting.OFFSETS) {
                footing = CombatGroundNavigation.groundPosition(spawned, spawned.position().add(offset));
                if (footing != null) break;
            }
            if (footing != null) spawned.setPos(footing);
        }, BlockPos.containing(last.position()), EntitySpawnReason.TRIGGERED, true, true);
        // A failed spawn ends quietly.
        if (bawa == null) return;
        if (target != null) bawa.engageEncounter(target);
        CombatTactics.audit(last, "duo defeated", "Bawa summoned at " + bawa.position() + " target=" + (target == null ? "unavailable" : target.getUUID()));
    }

    /**
     * Ends the encounter and unmaps both members.
     */
    public void leave(NeutralHollowEntity hollow) { Pair pair = pairs.get(hollow.getUUID()); if (pair != null) { cancel(pair, "encounter ended"); remove(pair); } }
    /**
     * Ends a sequence normally. It finishes the leader's tactics and releases breakout ownership
     * for the leader and a distinct emergency owner, without cancelling actions or assembly.
     */
    private void complete(Pair pair, String reason) {
        UUID id = pair.leader, breaker = pair.emergencyOwner;
        pair.emergencyOwner = null; pair.lastActor = null; pair.leader = null; pair.combined = false; pair.branches.clear(); pair.unfinished.clear(); pair.contacts.clear();
        NeutralHollowEntity owner = id == null ? null : entity(id);
        if (owner != null) { owner.tactics().finish(owner, 0); BreakoutCoordinator.in(level).release(owner); CombatTactics.audit(owner, "duo complete", reason); }
        if (breaker != null && !breaker.equals(id)) { NeutralHollowEntity individual = entity(breaker); if (individual != null) BreakoutCoordinator.in(level).release(individual); }
    }
    private void cancel(Pair pair, String reason) { cancel(pair, reason, null); }
    /**
     * Like complete(), but it also clears assembly and cancels in-progress actions. The preserved
     * UUID keeps its breakout ownership and its action.
     */
    private void cancel(Pair pair, String reason, UUID preserved) {
        UUID id = pair.leader, breaker = pair.emergencyOwner; boolean combined = pair.combined; pair.emergencyOwner = null; pair.lastActor = null; pair.leader = null; pair.combined = false; pair.branches.clear(); pair.unfinished.clear(); pair.contacts.clear(); pair.assemblyUntil = 0;
        // The emergency owner is released even when no leader is set.
        if (breaker != null && !breaker.equals(preserved)) { NeutralHollowEntity individual = entity(breaker); if (individual != null) BreakoutCoordinator.in(level).release(individual); }
        if (id == null) return;
        NeutralHollowEntity owner = entity(id);
        if (owner != null) { owner.tactics().finish(owner, 0); if (!owner.getUUID().equals(preserved)) BreakoutCoordinator.in(level).release(owner); CombatTactics.audit(owner, "duo end", reason); }
        // Both members' actions are cancelled when busy; in a combined attack this happens
        // regardless of their current state.
        for (UUID actorId : List.of(pair.pesche, pair.dondochakka)) { NeutralHollowEntity actor = entity(actorId); if (actor != null && !actorId.equals(preserved) && (actor.inCombatAction() || combined)) actor.cancelDuoAction(reason); }
    }
    /**
     * Unmaps both members; pair-search throttling is left untouched.
     */
    private void remove(Pair pair) { pairs.remove(pair.pesche); pairs.remove(pair.dondochakka); }
}
