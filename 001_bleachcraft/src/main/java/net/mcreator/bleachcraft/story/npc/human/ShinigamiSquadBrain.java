/*
 * Drives per-tick combat and following for squad human NPCs. Each `fight` call first checks three
 * short-circuits in order: an active guard, a busy window (or a running kendo move), and an active
 * katana chain. Otherwise it packs health, leader-slot status, cooldowns and ready kendo moves
 * into a Situation and Ready snapshot, asks `ShinigamiSquadPlanner.decide` for one action, and
 * dispatches it to one private handler. Leader and followers coordinate through the leader's
 * brain: followers request or release its MeleeSlots and post intercept requests, and leaders pull
 * idle followers in via `takeUp`. All timing is stored as absolute game-tick deadlines compared
 * against `now`.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.entity.yume.YumeKendoPlanner;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class ShinigamiSquadBrain extends FighterBrain {

    /**
     * Horizontal distance from the target at which fleeing ends and the NPC disengages.
     */
    static final double FLEE_SAFE = 20.0;
    /**
     * After a successful flee, `maySearch` returns false for this many ticks.
     */
    static final int FLEE_QUIET_TICKS = 600;
    /**
     * How long a follower's intercept request stays valid on the leader's brain.
     */
    static final int INTERCEPT_TICKS = 60;
    static final int RALLY_SPEED_TICKS = 160;
    /**
     * Fraction of each nearby follower's max health restored by a rally.
     */
    static final float RALLY_HEAL = 0.2F;
    /**
     * Distance in blocks of the single flash used by `retreat`.
     */
    static final double RETREAT_FLASH = 8.0;

    /**
     * Used only when this NPC leads: followers call `request` and `release` on their leader's copy
     * to share melee slots.
     */
    final ShinigamiSquadPlanner.MeleeSlots slots = new ShinigamiSquadPlanner.MeleeSlots();

    final ShinigamiSquadPlanner.Tuning t;
    private final NpcKatanaChain chain;
    /**
     * Per-move game tick at which a kendo move may be used again; a missing key means the move is
     * ready.
     */
    private final Map<String, Long> kendoReadyAt = new HashMap<>();

    /**
     * The long fields below are absolute game-tick deadlines, compared against `now` rather than
     * counted down.
     */
    private long chainReadyAt;
    private long guardReadyAt;
    private long flashReadyAt;
    private long busyUntil;
    private long guardEndAt;
    private long quietUntil;
    private long strafeSwitchAt;
    private boolean squadCalled;
    private boolean rallied;
    /**
     * Set by `panic` and `retreat`; it keeps panic active until health reaches `recoverAt`, and it
     * is cleared once the planner reports recovery or on disengage.
     */
    private boolean recovering;
    /**
     * Limits `retreat` to one successful flash per recovery episode.
     */
    private boolean fledOnce;
    private boolean calledForHelp;
    /**
     * Either 1 or -1; it picks the strafe direction in `approach`.
     */
    private int strafeSide = 1;

    /**
     * Written on the leader's brain by a follower's `callForHelp`, and consumed by `intercept`.
     */
    private @Nullable UUID interceptFor;
    private long interceptUntil;

    ShinigamiSquadBrain(HumanNpcEntity npc, ShinigamiSquadPlanner.Tuning t) {
        super(npc, t.sight(), 10.0);
        this.t = t;
        this.chain = new NpcKatanaChain(npc);
    }

    @Override
    void engaged(ServerLevel level, LivingEntity target, long now) {
        state = "engage";
        npc.setDrawn(true);
        npc.face(target);
        npc.sound(level, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7F, 1.3F);
        HumanNpcEntity leader = npc.leader();
        // An idle squad leader joins the fight its follower started.
        if (leader != null && leader.target() == null && leader.brain() instanceof ShinigamiSquadBrain sb) {
            leader.remember(target);
            sb.takeUp(level, target);
        }
    }

    @Override
    void onDisengage() {
        // Resets the per-fight flags so the next engagement starts fresh, and frees this
        // follower's slot on its leader so another follower can take it.
        squadCalled = false;
        recovering = false;
        fledOnce = false;
        calledForHelp = false;
        chain.cancel();
        releaseSlot();
        state = "patrol";
    }

    @Override
    boolean maySearch(long now) {
        // Blocks target searching during the quiet period set by `flee`.
        return now >= quietUntil;
    }

    @Override
    public void onKendoClip(int ticks) {
        // Uses `Math.max` so a clip can only extend the busy window, never shorten one that is
        // already longer.
        busyUntil = Math.max(busyUntil, npc.level().getGameTime() + ticks);
    }

    @Override
    public void onDeath(ServerLevel level) {
        releaseSlot();
        if (!t.leads()) {
            return;
        }
        // Iterates a copy, so the loop is unaffected if `leaveLeader` changes the follower list;
        // each follower then treats its current spot as home.
        for (HumanNpcEntity follower : new ArrayList<>(npc.liveFollowers())) {
            follower.leaveLeader(true);
            follower.setHome(follower.position());
            follower.count("leader_fell");
        }
    }

    @Override
    void fight(ServerLevel level, LivingEntity target, long now) {
        npc.setDrawn(true);
        double distance = npc.horizontalDistance(target);

        // While guarding, the NPC only stands and faces the target until `guardEndAt`, which is 24
        // ticks after the guard started.
        if (npc.guarding) {
            npc.stationary();
            npc.face(target);
            if (now >= guardEndAt) {
                npc.stopGuard();
            }
            return;
        }
        if (now < busyUntil || KendoCaster.moveActive(npc)) {
            // Busy: keep a held facing, otherwise track the target.
            if (now < npc.facingHoldUntil) {
                npc.setFacing(npc.facingHoldYaw);
            } else {
                npc.turnToward(target, 15.0F);
            }
            return;
        }
        // Reached only after the busy window has passed, so the kendo flag set in `kendo` is
        // cleared here.
        npc.kendoLive = false;

        if (chain.active()) {
            // `tick` returns false when the chain ends; the next chain waits for a rest period
            // drawn from the planner.
            if (!chain.tick(level, target, now, t.cutDamage())) {
                chainReadyAt = now + ShinigamiSquadPlanner.restTicks(t, level.getRandom().nextDouble());
            }
            return;
        }

        HumanNpcEntity leader = npc.leader();
        // The ratio is guarded against division by zero via max(1, maxHealth); for example 6 of 20
        // health gives 0.3.
        double hp = npc.getHealth() / Math.max(1.0F, npc.getMaxHealth());
        if (recovering && ShinigamiSquadPlanner.recovered(t, hp)) {
            recovering = false;
            calledForHelp = false;
            fledOnce = false;
        }
        // A negative `panicAt` disables panic entirely. With panicAt 0.3 and recoverAt 0.6, a
        // recovering NPC at 0.45 still panics, which gives hysteresis between the two thresholds.
        boolean panic = t.panicAt() >= 0 && (hp <= t.panicAt() || (recovering && hp < t.recoverAt()));
        // With no squad leader, the slot check always passes; a panicking follower gives up its
        // slot instead of requesting one.
        boolean slot = true;
        if (leader != null && leader.brain() instanceof ShinigamiSquadBrain sb) {
            if (panic) {
                sb.slots.release(npc.getUUID());
            } else {
                slot = sb.slots.request(npc.getUUID(), now);
            }
        }

        List<String> ready = new ArrayList<>();
        for (String move : t.kit()) {
            // `Long.MIN_VALUE` as the default makes a never-used move ready at once.
            long at = kendoReadyAt.getOrDefault(move, Long.MIN_VALUE);
            if (now >= at) {
                ready.add(move);
            }
        }

        RandomSource random = level.getRandom();
        // Two independent random draws go to the planner; the fixed true argument is passed as-is.
        ShinigamiSquadPlanner.Decision d = ShinigamiSquadPlanner.decide(t,
                true,
                new ShinigamiSquadPlanner.Situation(
                        distance,
                        npc.hasLineOfSight(target),
                        hp,
                        recovering,
                        target.swinging,
                        leader != null,
                        npc.leaderFell,
                        slot,
                        squadCalled,
                        rallied,
                        interceptFor != null && now < interceptUntil,
                        KendoCaster.thrustLinkOpen(npc)
                ),
                new ShinigamiSquadPlanner.Ready(
                        now >= chainReadyAt,
                        now >= guardReadyAt,
                        now >= flashReadyAt,
                        ready
                ),
                random.nextDouble(),
                random.nextDouble()
        );

        // The state label is the action name in lower case, for example FLASH_IN becomes
        // "flash_in".
        state = d.action().name().toLowerCase(Locale.ROOT);
        switch (d.action()) {
            case FLEE -> flee(target, now);
            case PANIC -> panic(level, target, leader, now);
            case RETREAT -> retreat(level, target, leader, now);
            case CALL_SQUAD -> callSquad(level, target);
            case RALLY -> rally(level);
            case INTERCEPT -> intercept(level, now);
            case GUARD -> guard(level, target, now);
            case FLASH_IN -> flashIn(level, target, now);
            case FLASH_BEHIND -> flashBehind(level, target, now);
            case KENDO -> kendo(target, now, d.move());
            case HOLD -> hold(target, leader, distance, now);
            case CHAIN -> startChain(level, target, now);
            case APPROACH -> approach(target, distance, now);
            // Any other action does nothing this tick.
            default -> {
            }
        }
    }

    private void guard(ServerLevel level, LivingEntity target, long now) {
        npc.stationary();
        npc.face(target);
        npc.startGuard();
        // Failed roll: the guard holds but without a parry window.
        if (npc.guarding && level.getRandom().nextDouble() >= t.parryChance()) {
            WeaponGuardService.consumeParryWindow(npc);
        }
        npc.count("guard");
        // A guard lasts 24 ticks, and the next one may start 60 ticks after this one began, which
        // leaves a gap of at least 36 ticks.
        guardEndAt = now + 24L;
        guardReadyAt = now + 60L;
    }

    private void flashIn(ServerLevel level, LivingEntity target, long now) {
        // The unit vector points from the target toward the NPC, falling back to +z when they
        // overlap. For an NPC at (10,0,0) and a target at the origin, the landing spot is
        // (2.2,0,0), on the NPC's side of the target.
        Vec3 side = flat(npc.position().subtract(target.position()), new Vec3(0, 0, 1));
        Vec3 next = target.position().add(side.scale(2.2));
        if (npc.flash(level, next, target, false)) {
            busyUntil = now + 3L + 4L;
            npc.count("flash");
        }
        // The cooldown starts even when the flash fails.
        flashReadyAt = now + t.flashCooldown();
    }

    private void flashBehind(ServerLevel level, LivingEntity target, long now) {
        // Lands 2 blocks behind the target according to its yaw.
        Vec3 behind = YumeKendoPlanner.behind(target.position(), target.getYRot(), 2.0);
        if (npc.flash(level, behind, target, false)) {
            busyUntil = now + 3L + 2L;
            // Lets a chain start as soon as the short post-flash busy window ends; `Math.min` only
            // ever pulls the ready time earlier.
            chainReadyAt = Math.min(chainReadyAt, busyUntil);
            npc.count("flash_behind");
        }
        flashReadyAt = now + t.flashCooldown();
    }

    private void kendo(LivingEntity target, long now, String move) {
        npc.stationary();
        npc.face(target);
        npc.kendoLive = true;
        // The busy window is set before the cast; `onKendoClip` can only lengthen it, so a
        // successful cast keeps the NPC busy for at least 16 ticks.
        busyUntil = now + 16;
        // On a failed cast the NPC is freed at once and the same move is retried after 20 ticks.
        if (!KendoCaster.use(npc, move)) {
            npc.kendoLive = false;
            busyUntil = now;
            kendoReadyAt.put(move, now + 20);
            return;
        }
        // On success the move's own cooldown plus the tuning gap applies, and no chain may start
        // within 20 ticks.
        kendoReadyAt.put(move, now + KendoCaster.cooldownTicks(move) + t.kendoExtraGap());
        chainReadyAt = Math.max(chainReadyAt, now + 20);
        npc.count("kendo_" + move);
    }

    private void approach(LivingEntity target, double distance, long now) {
        npc.turnToward(target, 20.0F);
        // Within 3 blocks the NPC stops pathing and either stands still (when it
        // `breaksWithoutLeader`) or circles the target.
        if (distance <= 3.0) {
            npc.getNavigation().stop();
            npc.setSprinting(false);
            if (t.breaksWithoutLeader()) {
                npc.stationary();
                return;
            }
            // The strafe direction flips every 40 to 59 ticks.
            if (now >= strafeSwitchAt) {
                strafeSide = -strafeSide;
                strafeSwitchAt = now + 40 + npc.getRandom().nextInt(20);
            }
            npc.face(target);
            // The NPC backs off while closer than 1.6 blocks, and otherwise only moves sideways.
            npc.getMoveControl().strafe(distance < 1.6 ? -0.4F : 0.0F, 0.55F * strafeSide);
            return;
        }
        boolean sprint = distance > 5.0;
        npc.setSprinting(sprint);
        // Re-paths when navigation finishes or every 5 ticks; adding the entity id staggers which
        // tick each NPC re-paths on.
        if (npc.getNavigation().isDone() || ((now + npc.getId()) % 5) == 0) {
            npc.runTo(target, sprint ? 1.35 : 1.0);
        }
    }

    private void hold(LivingEntity target, @Nullable HumanNpcEntity leader, double distance, long now) {
        // The standoff spot lies on a 6-block ring around the target, on the side facing the
        // leader (or the NPC itself when it has no leader), spread out by follower index.
        Vec3 c = target.position();
        Vec3 anchor = leader != null ? leader.position() : npc.position();
        double direction = Math.atan2(anchor.z - c.z, anchor.x - c.x);
        // Sways the angle by up to ±0.35 radians over a period of about 377 ticks (2π × 60), so
        // waiting followers keep moving slightly.
        double depth = Math.sin(now / 60.0) * 0.35;
        double angle = ShinigamiSquadPlanner.holdAngle(direction, npc.followerIndex(), depth);
        Vec3 spot = c.add(Math.cos(angle) * 6.0, 0.0, Math.sin(angle) * 6.0);
        // 2.25 is 1.5 squared, so the NPC stands and faces the target once within 1.5 blocks of
        // its spot.
        if (npc.position().distanceToSqr(spot) > 2.25) {
            boolean sprint = distance > 10.0;
            npc.setSprinting(sprint);
            if (npc.getNavigation().isDone() || ((now + npc.getId()) % 10) == 0) {
                npc.runTo(spot.x, spot.y, spot.z, sprint ? 1.25 : 0.95);
            }
        } else {
            npc.stationary();
            npc.face(target);
        }
    }

    private void startChain(ServerLevel level, LivingEntity target, long now) {
        RandomSource random = level.getRandom();
        int length = ShinigamiSquadPlanner.chainLength(t, random.nextDouble());
        // The chain starts on a random entry of `KatanaMelee.SLASHES`.
        chain.start(target, now, length, random.nextInt(KatanaMelee.SLASHES.size()));
    }

    private void flee(LivingEntity target, long now) {
        releaseSlot();
        // Once 20 blocks away, the NPC makes its current spot home, blocks searching for 600 ticks
        // and drops the fight.
        if (npc.horizontalDistance(target) >= FLEE_SAFE) {
            quietUntil = now + FLEE_QUIET_TICKS;
            npc.setHome(npc.position());
            npc.count("fled");
            disengage();
            return;
        }
        // Runs toward a point 8 blocks straight away from the target, using +x when the two
        // positions overlap.
        Vec3 outward = flat(npc.position().subtract(target.position()), new Vec3(1, 0, 0));
        Vec3 goal = npc.position().add(outward.scale(8.0));
        npc.setSprinting(true);
        if (npc.getNavigation().isDone() || ((now + npc.getId()) % 10) == 0) {
            npc.runTo(goal.x, goal.y, goal.z, 1.35);
        }
    }

    private void panic(ServerLevel level, LivingEntity target, @Nullable HumanNpcEntity leader, long now) {
        // Without a leader, panicking is the same as fleeing.
        if (leader == null) {
            flee(target, now);
            return;
        }
        recovering = true;
        callForHelp(level, leader, now);
        Vec3 at = leader.position();
        // Hide behind the leader, on the side away from the target.
        Vec3 outward = flat(
                at.subtract(target.position()),
                flat(npc.position().subtract(target.position()), new Vec3(1, 0, 0))
        );
        Vec3 goal = at.add(outward.scale(3.0));
        // 4.0 is 2 squared: the NPC keeps running until within 2 blocks of the hiding spot.
        if (npc.position().distanceToSqr(goal) > 4.0) {
            npc.setSprinting(true);
            if (npc.getNavigation().isDone() || ((now + npc.getId()) % 10) == 0) {
                npc.runTo(goal.x, goal.y, goal.z, 1.3);
            }
        } else {
            npc.stationary();
            npc.face(target);
        }
        heal(level, now);
    }

    private void retreat(ServerLevel level, LivingEntity target, @Nullable HumanNpcEntity leader, long now) {
        recovering = true;
        if (leader != null) {
            callForHelp(level, leader, now);
        }
        Vec3 outward = flat(npc.position().subtract(target.position()), new Vec3(1, 0, 0));
        // Flashes once per recovery: toward the leader when the leader is more than 4 blocks away,
        // otherwise straight away from the target.
        if (!fledOnce && now >= flashReadyAt) {
            Vec3 dir = leader != null && npc.distanceTo(leader) > 4.0F
                    ? flat(leader.position().subtract(npc.position()), outward)
                    : outward;
            fledOnce = npc.flash(level, npc.position().add(dir.scale(RETREAT_FLASH)), target, false);
            if (fledOnce) {
                npc.count("retreat_flash");
            }
            // The cooldown is at least 40 ticks and applies even when the flash fails; `fledOnce`
            // then stays false, so the flash is retried after the cooldown.
            flashReadyAt = now + Math.max(40, t.flashCooldown());
            busyUntil = now + 3L + 2L;
            return;
        }
        Vec3 home = npc.home();
        // Heads home when more than 3 blocks from it, otherwise 6 blocks away from the target.
        Vec3 goal = npc.position().distanceTo(home) > 3.0
                ? home
                : npc.position().add(outward.scale(6.0));
        if (npc.getNavigation().isDone() || ((now + npc.getId()) % 10) == 0) {
            npc.runTo(goal.x, goal.y, goal.z, 1.2);
        }
        npc.setSprinting(true);
        heal(level, now);
    }

    private void heal(ServerLevel level, long now) {
        // Heals only on ticks divisible by 20, so `healPerSecond` is applied once per 20 game
        // ticks.
        if (now % 20 != 0 || t.healPerSecond() <= 0) {
            return;
        }
        npc.heal(t.healPerSecond());
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                npc.getX(), npc.getY() + 1.2, npc.getZ(), 2, 0.3, 0.4, 0.3, 0.0
        );
    }

    private void callForHelp(ServerLevel level, HumanNpcEntity leader, long now) {
        // Fires at most once until `calledForHelp` is cleared on recovery or disengage.
        if (calledForHelp) {
            return;
        }
        calledForHelp = true;
        if (leader.brain() instanceof ShinigamiSquadBrain sb) {
            sb.requestIntercept(npc, now);
        }
        level.sendParticles(ParticleTypes.NOTE, npc.getX(), npc.getY() + 2.2, npc.getZ(), 1, 0, 0, 0, 0);
        npc.count("help");
    }

    private void releaseSlot() {
        HumanNpcEntity leader = npc.leader();
        if (leader == null) {
            return;
        }
        if (leader.brain() instanceof ShinigamiSquadBrain sb) {
            sb.slots.release(npc.getUUID());
        }
    }

    /**
     * Overwrites any earlier request, so the most recent follower to ask is the one served.
     */
    void requestIntercept(HumanNpcEntity follower, long now) {
        interceptFor = follower.getUUID();
        interceptUntil = now + INTERCEPT_TICKS;
    }

    private void callSquad(ServerLevel level, LivingEntity target) {
        squadCalled = true;
        int n = 0;
        // Only followers within 24 blocks that have no target are recruited; `n` counts only those
        // running this brain type.
        for (HumanNpcEntity follower : npc.liveFollowers()) {
            if (follower.distanceTo(npc) > 24.0) {
                continue;
            }
            if (follower.target() != null) {
                continue;
            }
            follower.remember(target);
            if (follower.brain() instanceof ShinigamiSquadBrain fs) {
                fs.takeUp(level, target);
                n++;
            }
        }
        npc.sound(level, SoundEvents.BELL_BLOCK, 0.6F, 1.25F);
        level.sendParticles(ParticleTypes.NOTE, npc.getX(), npc.getY() + 2.2, npc.getZ(), 1, 0, 0, 0, 0);
        npc.alliesCalled = n;
        npc.count("call");
    }

    private void rally(ServerLevel level) {
        rallied = true;
        npc.sound(level, SoundEvents.BELL_RESONATE, 0.8F, 1.1F);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT,
                npc.getX(), npc.getY() + 1.2, npc.getZ(), 12, 0.5, 0.6, 0.5, 0.1
        );
        for (HumanNpcEntity follower : npc.liveFollowers()) {
            if (follower.distanceTo(npc) > 24.0) {
                continue;
            }
            // For example, a follower with 30 max health regains 6, and gets Speed at amplifier 0
            // for 160 ticks.
            follower.heal(follower.getMaxHealth() * RALLY_HEAL);
            follower.addEffect(new MobEffectInstance(MobEffects.SPEED, RALLY_SPEED_TICKS, 0, false, true));
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    follower.getX(), follower.getY() + 1.2, follower.getZ(), 4, 0.3, 0.4, 0.3, 0.0
            );
        }
        npc.count("rally");
    }

    private void intercept(ServerLevel level, long now) {
        UUID wanted = interceptFor;
        // The request is cleared before any check, so it is consumed once even if the intercept
        // cannot happen.
        interceptFor = null;
        HumanNpcEntity follower = null;
        for (HumanNpcEntity candidate : npc.liveFollowers()) {
            if (candidate.getUUID().equals(wanted)) {
                follower = candidate;
            }
        }
        LivingEntity attacker = follower == null ? null : follower.target();
        // Gives up when the follower is gone, idle, or fighting something this NPC is not hostile
        // to.
        if (follower == null || attacker == null || !npc.hostileTo(attacker)) {
            return;
        }
        // Flash in between the follower and its attacker, then draw the attacker's aggro.
        Vec3 outward = flat(follower.position().subtract(attacker.position()), new Vec3(1, 0, 0));
        // Lands 2.2 blocks from the attacker, on the follower's side, between the two.
        Vec3 next = attacker.position().add(outward.scale(2.2));
        if (npc.flash(level, next, attacker, false)) {
            busyUntil = now + 3L + 2L;
            chainReadyAt = Math.min(chainReadyAt, busyUntil);
            npc.remember(attacker);
            npc.setTargetEntity(attacker);
            // Plain mobs are retargeted onto this NPC; other `HumanNpcEntity` attackers are only
            // targeted by this NPC, not redirected.
            if (attacker instanceof Mob mob && !(attacker instanceof HumanNpcEntity)) {
                mob.setTarget(npc);
            }
            npc.count("intercept");
        }
        // The flash cooldown applies whether or not the flash landed.
        flashReadyAt = now + t.flashCooldown();
    }

    @Override
    void patrol(ServerLevel level, long now) {
        HumanNpcEntity leader = npc.leader();
        if (leader == null) {
            super.patrol(level, now);
            return;
        }
        state = "follow";
        npc.setDrawn(false);
        // The formation slot comes from follower index and leader yaw, so it rotates with the
        // leader.
        double[] offset = ShinigamiSquadPlanner.wedgeOffset(npc.followerIndex(), leader.getYRot());
        Vec3 place = leader.position().add(offset[0], 0.0, offset[1]);
        double far = npc.position().distanceTo(place);
        if (far > 1.5) {
            // Sprints and moves faster when more than 8 blocks from the slot.
            npc.setSprinting(far > 8.0);
            if (npc.getNavigation().isDone() || ((now + npc.getId()) % 10) == 0) {
                npc.runTo(place.x, place.y, place.z, far > 8.0 ? 1.2 : 0.85);
            }
        } else if (!npc.getNavigation().isDone() && leader.getNavigation().isDone()) {
            npc.stationary();
            npc.setFacing(leader.getYRot());
        }
    }

    // Horizontal unit vector of the given one, or the fallback when it has no horizontal length.
    static Vec3 flat(Vec3 value, Vec3 fallback) {
        Vec3 flat = new Vec3(value.x, 0.0, value.z);
        // The squared threshold 1.0E-4 equals a horizontal length of 0.01 blocks.
        return flat.lengthSqr() < 1.0E-4 ? fallback : flat.normalize();
    }
}
