package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraSenkeiMotion;
import net.mcreator.bleachcraft.combat.BossMoveEvents;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.SenbonzakuraSenkeiPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Senbon Senkei server side: the blade dome, its called blades, its wall and
 * Ikka Senjinka, all run on the server's clock from the cast tick.
 */
public final class SenbonzakuraSenkei {

    // ── Animation clips ───────────────────────────────────────────────────────

    public static final String CLIP_SENKEI = "senbon_senkei";
    public static final String CLIP_IKKA = "senbon_ikka_senjinka";
    public static final int CLIP_SENKEI_TICKS = 24;
    public static final int CLIP_IKKA_TICKS = 28;

    // ── Calls ─────────────────────────────────────────────────────────────────

    /** Tick of the first called blade. */
    public static final int CALL_FIRST = 34;
    public static final float CALL_DAMAGE = 1.5F;

    // ── Geometry ──────────────────────────────────────────────────────────────

    /** Hit radius around a called blade's mark. */
    public static final double CALL_HIT = 1.3;
    /** Cap on the scaled call hit radius. */
    public static final double CALL_HIT_MAX = 2.0;

    public static double callHit(double size) {
        // The cap is max(1.3, 2.0) = 2.0, so the radius is min(1.3 * size, 2.0). Size 1 gives 1.3,
        // size 1.5 gives 1.95, and size 2 is capped at 2.0.
        return Math.min(CALL_HIT * size, Math.max(CALL_HIT, CALL_HIT_MAX));
    }

    /** How far inside / outside the rim the wall places held / kept-out entities. */
    public static final double WALL_IN = 1.2;
    public static final double WALL_OUT = 1.2;
    /** A target this far inside the rim is on the wall: the blades cut. */
    public static final double WALL_REACH = 0.6;
    public static final float WALL_DAMAGE = 2f;
    public static final int WALL_EVERY = 10;

    /** Ikka Senjinka: damage budget, hit ticks and point hit radius. */
    public static final float IKKA_DAMAGE = 50f;
    public static final int IKKA_HITS = 5;
    public static final double IKKA_HIT = 1.8;

    // ── Targeting ─────────────────────────────────────────────────────────────

    public static final double LOOK_RANGE = 32.0;
    public static final double LOOK_RADIUS = 3.0;
    /** Range of the nearest-target fallback. */
    public static final double CONE_RANGE = 24.0;
    public static final double CONE_COS = 0.5;

    // ── Status ────────────────────────────────────────────────────────────────

    public static final String BLEED_SOURCE = "senbonzakura_senkei";
    public static final int BLEED_EVERY = 8;

    /** Radius around the origin to which an orphaned dome's end is sent. */
    private static final double END_NEAR = 160.0;

    // ── State ─────────────────────────────────────────────────────────────────

    private record Strike(UUID target, double[] mark, int at) {}

    /**
     * One live cast. Every tick count in it is relative to startTick. Every mark is a world offset
     * from origin divided by size().
     */
    private static final class Run {
        final UUID caster;
        final boolean player;
        final ResourceKey<Level> dimension;
        final int castId;
        final Vec3 origin;
        final long startTick;
        final SenbonzakuraSenkeiMotion.Formation formation;
        /** Every unit the wall holds. */
        final Set<UUID> inside = new HashSet<>();
        /** The tick each unit on the wall was last cut. */
        final Map<UUID, Integer> wallCut = new HashMap<>();
        final List<Strike> strikes = new ArrayList<>();
        UUID ikkaTarget;
        Vec3 ikkaPoint;
        /** Null until the launch; the per-tick sword counts thereafter. */
        int[] ikkaStrikes;
        /** Set once the formation was condensed onto a point. */
        boolean condensed;
        boolean spent;
        float ikkaPerSword;
        int ticked;
        int nextCall = CALL_FIRST;
        int callCount;

        Run(LivingEntity caster, int castId, Vec3 origin, SenbonzakuraSenkeiMotion.Formation formation) {
            this.caster = caster.getUUID();
            this.player = caster instanceof ServerPlayer;
            this.dimension = caster.level().dimension();
            this.castId = castId;
            this.origin = origin;
            this.startTick = caster.level().getGameTime();
            this.formation = formation;
        }

        /** The formation's scale; every world quantity scales by it. */
        double size() {
            return formation.scale;
        }

        /** The wall stands while the formation lives and until shortly after
         *  an Ikka begins. */
        boolean walled() {
            // The 14 must stay equal to the launch delay in ikka(). The wall drops on the tick the
            // Ikka formation launches.
            return ticked <= formation.duration
                    && (formation.ikka < 0 || ticked < formation.ikka + 14);
        }
    }

    /**
     * A caster can own several runs. Once an Ikka starts, domainOf() no longer sees that run, so a
     * new Senkei may be cast while the old one plays out.
     */
    private static final List<Run> RUNS = new ArrayList<>();

    /** Counter mixed into each cast id. */
    private static int nextCast = 1;

    private SenbonzakuraSenkei() {}

    static boolean castSenkei(LivingEntity caster) {
        if (domainOf(caster) != null) {
            KendoCaster.notify(caster, "Senkei already stands.");
            return false;
        }
        ServerLevel level = (ServerLevel) caster.level();
        // Mixes the cast counter with the entity id so repeated casts get distinct ids. Counter 1
        // with entity id 42 gives 7961.
        int castId = nextCast++ * 7919 + caster.getId();
        double yaw = Math.toRadians(caster.getYRot());
        // The dome scales with its caster.
        double k = SenbonzakuraSenkeiMotion.size(MoveScale.of(caster));
        Run run = new Run(caster, castId, caster.position(),
                SenbonzakuraSenkeiMotion.senkei(castId, yaw, k));
        // The caster stands inside their own wall.
        run.inside.add(caster.getUUID());
        // Exact comparison: only a size of exactly 1.0 counts as the flat dome.
        boolean sized = k != 1.0;
        double r = 12.0 * k;
        // With k = 2 the rim is 24, the search reaches 36 horizontally and 48 vertically. The flat
        // dome searches only to the rim, 12 by 12.
        double out = sized ? r + 6.0 * k : r;
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
                new AABB(run.origin, run.origin).inflate(out, (sized ? 24 : 12) * k, out),
                x -> x.isAlive())) {
            double d = horizontal(e.position(), run.origin);
            // The flat dome holds everyone already inside the rim, valid target or not, and moves
            // no one.
            if (!sized) {
                // The flat dome holds whatever already stands inside the rim.
                if (d < r) {
                    run.inside.add(e.getUUID());
                }
                continue;
            }
            // A scaled dome pulls valid targets in to its wall.
            if (!SenbonzakuraMovesServer.isValidTarget(caster, e)) {
                continue;
            }
            // A target beyond the inner wall line is placed on it: with k = 2, anyone past 21.6 is
            // put at 21.6.
            if (d > r - WALL_IN * k) {
                putAt(level, e, run.origin, r - WALL_IN * k, -1, k);
            }
            run.inside.add(e.getUUID());
        }
        RUNS.add(run);
        send(caster, new SenbonzakuraSenkeiPayload(0,
                castId, run.startTick, caster.getId(),
                new double[] {run.origin.x, run.origin.y, run.origin.z,
                        Math.toRadians(caster.getYRot())}));
        SenbonzakuraMovesServer.playClip(caster, CLIP_SENKEI, CLIP_SENKEI_TICKS);
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SENKEI,
                1f, 1f, SoundEvents.BEACON_ACTIVATE);
        return true;
    }

    /** The caster's standing, walled Senkei without an Ikka, or null. */
    private static Run domainOf(LivingEntity caster) {
        for (Run run : RUNS) {
            // A run whose Ikka has begun is excluded, so a second Ikka cannot start on the same
            // dome.
            if (run.caster.equals(caster.getUUID()) && run.walled() && run.formation.ikka < 0) {
                return run;
            }
        }
        return null;
    }

    static boolean castIkka(ServerPlayer caster) {
        ServerLevel level = caster.level();
        Run run = domainOf(caster);
        if (run == null) {
            SenbonzakuraMovesServer.sendActionBar(caster, "Ikka Senjinka needs Senkei standing.");
            return false;
        }
        LivingEntity target = pickTarget(caster, run);
        if (target == null) {
            SenbonzakuraMovesServer.sendActionBar(caster, "No one inside Senkei to strike.");
            return false;
        }
        startIkka(level, caster, run, target, null);
        return true;
    }

    /** Starts Ikka Senjinka on a valid target inside the dome, or on a point
     *  within its rim. */
    static boolean castIkkaAt(LivingEntity caster, @Nullable LivingEntity target, @Nullable Vec3 point) {
        Run run = domainOf(caster);
        if (run == null) {
            return false;
        }
        if (target != null) {
            if (!run.inside.contains(target.getUUID())
                    || !SenbonzakuraMovesServer.isValidTarget(caster, target)) {
                return false;
            }
            startIkka((ServerLevel) caster.level(), caster, run, target, null);
            return true;
        }
        // The point must lie horizontally within the inner wall line, 10.8 at size 1.
        if (point == null || horizontal(point, run.origin) > 12.0 * run.size() - WALL_IN * run.size()) {
            return false;
        }
        startIkka((ServerLevel) caster.level(), caster, run, null, point);
        return true;
    }

    private static void startIkka(ServerLevel level, LivingEntity caster, Run run,
            @Nullable LivingEntity target, @Nullable Vec3 point) {
        int t = (int) (level.getGameTime() - run.startTick);
        SenbonzakuraSenkeiMotion.ikka(run.formation, t);
        send(caster, new SenbonzakuraSenkeiPayload(3,
                run.castId, t, target != null ? target.getId() : -1, null));
        run.ikkaTarget = target != null ? target.getUUID() : null;
        run.ikkaPoint = point;
        // Only the clients are told of this launch here. The server still takes its strike counts
        // on the launch tick in ikka().
        if (point != null) {
            // A point is known now, so the formation launches at once.
            double[] mark = mark(run, point);
            SenbonzakuraSenkeiMotion.launch(run.formation, mark);
            send(caster, new SenbonzakuraSenkeiPayload(4,
                    run.castId, t, 0, mark));
        }
        SenbonzakuraMovesServer.playClip(caster, CLIP_IKKA, CLIP_IKKA_TICKS);
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_IKKA_SENJINKA,
                1f, 1f, SoundEvents.ENDER_DRAGON_FLAP);
    }

    // ── Condensing ────────────────────────────────────────────────────────────

    /** Whether {@code caster}'s Senkei stands. */
    static boolean stands(LivingEntity caster) {
        return domainOf(caster) != null;
    }

    /**
     * Condenses the standing Senkei onto {@code blade}: the formation launches
     * from the current tick toward this mark. Returns the number of ticks until
     * its last strike has passed, or -1 if nothing stands.
     */
    static int condense(LivingEntity caster, Vec3 blade) {
        Run run = domainOf(caster);
        if (run == null) {
            return -1;
        }
        int t = (int) (caster.level().getGameTime() - run.startTick);
        double[] mark = mark(run, blade);
        SenbonzakuraSenkeiMotion.ikka(run.formation, t);
        SenbonzakuraSenkeiMotion.launch(run.formation, mark);
        // A condensed run has no Ikka target or point, so ikka() deals no damage and "ikka_spent"
        // never fires. end() also leaves it running until done().
        run.condensed = true;
        run.ikkaTarget = null;
        run.ikkaPoint = null;
        run.ikkaStrikes = SenbonzakuraSenkeiMotion.strikes(run.formation);
        send(caster, new SenbonzakuraSenkeiPayload(6,
                run.castId, t, caster.getId(), mark));
        // Strike counts [0, 0, 3, 2, 0] give last index 3, so this returns 4.
        return lastStrike(run.ikkaStrikes) + 1;
    }

    /**
     * Returns 0 both for an all-zero or empty array and for one whose only strike is at index 0.
     */
    static int lastStrike(int[] strikes) {
        for (int k = strikes.length - 1; k >= 0; k--) {
            if (strikes[k] > 0) {
                return k;
            }
        }
        return 0;
    }

    private static LivingEntity pickTarget(ServerPlayer caster, Run domain) {
        // The looked-at unit if it is inside the wall, else the nearest valid one inside.
        LivingEntity looked = SenbonzakuraMovesServer.findLookTargetEntity(caster, LOOK_RANGE, LOOK_RADIUS);
        if (looked != null && domain.inside.contains(looked.getUUID())) {
            return looked;
        }
        Vec3 eye = caster.getEyePosition(1f);
        caster.getLookAngle().normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : CombatGeometry.livingEntities(caster.level(), caster,
                caster.getBoundingBox().inflate(CONE_RANGE),
                x -> SenbonzakuraMovesServer.isValidTarget(caster, x))) {
            if (!domain.inside.contains(e.getUUID())) {
                continue;
            }
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            if (d > CONE_RANGE || d < 0.001) {
                continue;
            }
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    // ── The clock ─────────────────────────────────────────────────────────────

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) {
            return;
        }
        // Iterates a copy because runs are removed during the pass. The contains check skips a run
        // removed earlier in the same pass.
        for (Run run : List.copyOf(RUNS)) {
            if (!RUNS.contains(run)) {
                continue; // closed this pass
            }
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster = SenbonzakuraMovesServer.liveCaster(
                    event.getServer(), level, run.caster, run.player);
            // A caster that is dead, missing or in another dimension ends the run. A found
            // caster's trackers get the end message. A non-player caster that can't be found gets
            // it broadcast around the origin. A missing player run ends with no message.
            if (level == null || caster == null || !caster.isAlive()
                    || caster.level() != level) {
                if (caster != null) {
                    send(caster, new SenbonzakuraSenkeiPayload(
                            5, run.castId, 0, 0, null));
                } else if (!run.player && level != null) {
                    endNear(level, run);
                }
                RUNS.remove(run);
                continue;
            }
            // Run every tick owed since the last pass, inside the caster's instance.
            int t = (int) (level.getGameTime() - run.startTick);
            UUID previous = Instances.enter(Instances.instanceOf(caster));
            try {
                while (run.ticked < t && RUNS.contains(run)) {
                    tick(level, caster, run, ++run.ticked);
                }
            } finally {
                // Restores the previous instance even if a tick throws.
                Instances.exit(previous);
            }
            if (done(run)) {
                RUNS.remove(run);
            }
        }
    }

    /**
     * The formation is finished after the last Ikka strike tick, or shortly
     * after its duration when no Ikka launched.
     */
    private static boolean done(Run run) {
        // An Ikka that has launched ends one tick after its strike array runs out, counted from
        // the Ikka tick. Before launch, the duration + 12 rule applies.
        if (run.formation.ikka >= 0 && run.ikkaStrikes != null) {
            return run.ticked > run.formation.ikka + run.ikkaStrikes.length;
        }
        return run.ticked > run.formation.duration + 12;
    }

    private static void tick(ServerLevel level, LivingEntity caster, Run run, int t) {
        if (run.walled()) {
            wall(level, caster, run, t);
            // Blades are called only while the wall stands and no Ikka has begun.
            if (run.formation.ikka < 0 && t >= run.nextCall) {
                call(level, caster, run, t);
            }
        }
        // A called blade strikes its target at its mark on its strike tick.
        var it = run.strikes.iterator();
        while (it.hasNext()) {
            Strike s = it.next();
            // A strike fires only on exactly its tick and is removed when it does, so it hits at
            // most once.
            if (s.at != t) {
                continue;
            }
            it.remove();
            Entity e = level.getEntity(s.target);
            if (e instanceof LivingEntity target && target.isAlive()
                    && near(target, run.origin, s.mark, run.size(), callHit(run.size()))) {
                SenbonzakuraMovesServer.damageAndBleed(caster, target,
                        CALL_DAMAGE, "senkei",
                        BLEED_SOURCE, BLEED_EVERY);
            }
        }
        ikka(level, caster, run, t);
        // Fires once, for a target or point Ikka only, when the Ikka-relative tick reaches the
        // last strike index.
        if (!run.spent && !run.condensed && run.ikkaStrikes != null
                && (run.ikkaTarget != null || run.ikkaPoint != null)
                && t - run.formation.ikka >= lastStrike(run.ikkaStrikes)) {
            run.spent = true;
            // Signalled once, when the Ikka's last strike tick has passed.
            BossMoveEvents.fire(caster, "ikka_spent");
        }
    }

    // ── The wall ──────────────────────────────────────────────────────────────

    private static void wall(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Units held by the wall stay inside the rim and are cut on it; the
        // flat dome keeps everyone else out, the scaled dome admits valid
        // targets that come inside.
        double k = run.size();
        double r = 12.0 * k;
        double reach = r + 6.0 * k;
        boolean sized = k != 1.0;
        AABB box = new AABB(run.origin, run.origin).inflate(reach, 24.0 * k, reach);
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box,
                x -> x.isAlive() && !x.isSpectator())) {
            double d = horizontal(e.position(), run.origin);
            // Outsiders: the caster is always treated as held, never as an outsider.
            if (!run.inside.contains(e.getUUID()) && e != caster) {
                if (sized) {
                    // The scaled dome admits a valid target only once it is deeper than 0.6 * k
                    // inside the rim. Invalid units may pass freely.
                    if (d < r - WALL_REACH * k && SenbonzakuraMovesServer.isValidTarget(caster, e)) {
                        run.inside.add(e.getUUID());
                    }
                    continue;
                }
                // The flat dome pushes anyone within 12.6 out to 13.2 with outward motion,
                // whatever their validity.
                if (d < r + WALL_REACH) {
                    putAt(level, e, run.origin, r + WALL_IN, 1, 1.0);
                }
                continue;
            }
            // A held unit past r - 0.6k is put back at r - 1.2k (11.4 and 10.8 at k = 1). Each
            // valid target other than the caster is cut at most once every WALL_EVERY ticks.
            if (d > r - WALL_REACH * k) {
                putAt(level, e, run.origin, r - WALL_IN * k, -1, k);
                Integer last = run.wallCut.get(e.getUUID());
                if (e != caster
                        && SenbonzakuraMovesServer.isValidTarget(caster, e)
                        && (last == null || t - last >= WALL_EVERY)) {
                    run.wallCut.put(e.getUUID(), t);
                    SenbonzakuraMovesServer.damageAndBleed(caster, e, WALL_DAMAGE,
                            "senkei", BLEED_SOURCE, BLEED_EVERY);
                }
            }
        }
        // The scan box misses held units beyond reach, such as ones moved far off. The flat dome
        // drags them back; the scaled dome releases them, except the caster. Units not in this
        // level resolve to nothing and are skipped.
        Iterator<UUID> it = run.inside.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity stray = level.getEntity(id);
            if (!(stray instanceof LivingEntity s) || !s.isAlive()) {
                continue;
            }
            if (horizontal(s.position(), run.origin) > reach) {
                if (sized && stray != caster) {
                    // The scaled dome lets a unit that got out go.
                    it.remove();
                    run.wallCut.remove(id);
                    continue;
                }
                putAt(level, s, run.origin, r - WALL_IN * k, -1, k);
            }
        }
    }

    /**
     * Places {@code e} at {@code radius} from {@code center} and sets its
     * horizontal motion along {@code way} (1 outward, -1 inward).
     */
    private static void putAt(ServerLevel level, LivingEntity e, Vec3 center,
                              double radius, int way, double scale) {
        Vec3 flat = new Vec3(e.getX() - center.x, 0, e.getZ() - center.z);
        // An entity exactly on the centre gets the +x direction so normalize() has a nonzero
        // vector.
        if (flat.lengthSqr() < 1.0e-6) {
            flat = new Vec3(1, 0, 0);
        }
        Vec3 dir = flat.normalize();
        double x = center.x + dir.x * radius;
        double z = center.z + dir.z * radius;
        // Players move through the ServerPlayer overload with absolute coordinates, keeping their
        // facing.
        if (e instanceof ServerPlayer player) {
            player.teleportTo(level, x, e.getY(), z, Set.of(),
                    player.getYRot(), player.getXRot(), false);
        } else {
            e.teleportTo(x, e.getY(), z);
        }
        // Horizontal speed 0.3 * scale, outward or inward. Downward speed is cleared but an upward
        // one kept.
        e.setDeltaMovement(dir.x * 0.3 * scale * way,
                Math.max(0, e.getDeltaMovement().y),
                dir.z * 0.3 * scale * way);
        // Marks the motion to be sent to the client. The fall-distance reset keeps the snap from
        // causing fall damage.
        e.hurtMarked = true;
        e.resetFallDistance();
    }

    // ── A call's flight ───────────────────────────────────────────────────────

    private static void call(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Blades are called at the enemies inside the wall in turn.
        List<LivingEntity> enemies = new ArrayList<>();
        for (UUID id : run.inside) {
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity target && target != caster
                    && target.isAlive()
                    && SenbonzakuraMovesServer.isValidTarget(caster, target)) {
                enemies.add(target);
            }
        }
        if (enemies.isEmpty()) {
            return;
        }
        // Sorting by UUID makes the rotation independent of HashSet order. With 3 enemies and
        // callCount 4 the second in order is chosen.
        enemies.sort(Comparator.comparing(Entity::getUUID)); // stable order
        int n = run.callCount;
        LivingEntity target = enemies.get(n % enemies.size());
        int i = SenbonzakuraSenkeiMotion.pick(run.formation, t, n);
        // With no blade picked, neither callCount nor nextCall changes, so the call is retried
        // next tick.
        if (i < 0) {
            return;
        }
        // Lead the target's motion by part of the blade's flight time.
        Vec3 at = target.getBoundingBox().getCenter();
        double[] now = mark(run, at);
        // Lead in ticks is half of 5 plus the flight time to the target's present spot. A flight
        // of 7 gives a lead of 6 ticks times its motion.
        double lead = (5 + SenbonzakuraSenkeiMotion.callFly(run.formation, i, t, now)) * 0.5;
        Vec3 c = at.add(target.getDeltaMovement().scale(lead));
        double[] mark = mark(run, c);
        int strike = SenbonzakuraSenkeiMotion.call(run.formation, i, t, mark);
        run.strikes.add(new Strike(target.getUUID(), mark, strike));
        send(caster, new SenbonzakuraSenkeiPayload(2,
                run.castId, t, i, mark));
        run.callCount++;
        // The gap is looked up by the call's index before the increment.
        run.nextCall = t + SenbonzakuraSenkeiMotion.callGap(run.formation, n);
    }

    // ── Ikka Senjinka ─────────────────────────────────────────────────────────

    private static void ikka(ServerLevel level, LivingEntity caster, Run run, int t) {
        // Launches 14 ticks into the Ikka, then strikes over IKKA_HITS ticks
        // from the first tick that has swords.
        SenbonzakuraSenkeiMotion.Formation f = run.formation;
        if (f.ikka < 0 || (run.ikkaTarget == null && run.ikkaPoint == null)) {
            return;
        }
        Entity e = run.ikkaTarget == null ? null : level.getEntity(run.ikkaTarget);
        LivingEntity target = e instanceof LivingEntity living && living.isAlive() ? living : null;
        // Must match the 14 in Run.walled().
        int launchTick = f.ikka + 14;
        if (t == launchTick) {
            // Aim priority: the point, else the living target's centre, else one size above the
            // origin.
            Vec3 c = run.ikkaPoint != null ? run.ikkaPoint
                    : target != null ? target.getBoundingBox().getCenter()
                    : run.origin.add(0, run.size(), 0);
            double[] mark = mark(run, c);
            SenbonzakuraSenkeiMotion.launch(f, mark);
            run.ikkaStrikes = SenbonzakuraSenkeiMotion.strikes(f);
            int swords = 0;
            for (int n : run.ikkaStrikes) {
                swords += n;
            }
            run.ikkaPerSword = IKKA_DAMAGE / Math.max(1, swords);
            send(caster, new SenbonzakuraSenkeiPayload(4,
                    run.castId, t, 0, mark));
        }
        // With a point Ikka or a live target, the launch happens but no hits follow.
        if (run.ikkaStrikes == null || target == null && run.ikkaPoint == null) {
            return;
        }
        int k = t - f.ikka;
        int first = 0;
        while (first < run.ikkaStrikes.length && run.ikkaStrikes[first] == 0) {
            first++;
        }
        // Hits land on IKKA_HITS consecutive ticks from the first index with swords. If that index
        // is 16, hits land at 16 through 20 and the crater at 20.
        if (k < first || k >= first + IKKA_HITS) {
            return;
        }
        if (run.ikkaPoint != null) {
            ikkaAtPoint(level, caster, run, k == first + IKKA_HITS - 1);
            return;
        }
        if (!SenbonzakuraMovesServer.isValidTarget(caster, target)) {
            return;
        }
        // Five hits of 10 make 50 on a target hit throughout.
        SenbonzakuraMovesServer.damageAndBleed(caster, target,
                10f,
                "ikka_senjinka", BLEED_SOURCE, 4);
        if (k == first + IKKA_HITS - 1) {
            // Crater on the final hit.
            double s = MoveScale.of(caster);
            MoveDestruction.impact(level, caster,
                    "senbon_ikka", run.startTick * 64L, target.getBoundingBox().getCenter(),
                    2.5 * s, craterDepth(s));
        }
    }

    /** An Ikka on a point: hits every valid target near the point. */
    private static void ikkaAtPoint(ServerLevel level, LivingEntity caster, Run run, boolean last) {
        Vec3 p = run.ikkaPoint;
        double s = MoveScale.of(caster);
        // Uses the caster's current scale, not the formation's. The mark below is unscaled, hence
        // scale 1.0 in near().
        double hit = IKKA_HIT * s;
        // Unscaled offset of the point from the origin.
        double[] mark = {p.x - run.origin.x, p.y - run.origin.y, p.z - run.origin.z};
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
                new AABB(p, p).inflate(3.8 * s),
                x -> SenbonzakuraMovesServer.isValidTarget(caster, x)
                        && near(x, run.origin, mark, 1.0, hit))) {
            SenbonzakuraMovesServer.damageAndBleed(caster, e,
                    10f, "ikka_senjinka", BLEED_SOURCE, 4);
        }
        if (last) {
            MoveDestruction.impact(level, caster,
                    "senbon_ikka", run.startTick * 64L, p, 2.5 * s, craterDepth(s));
        }
    }

    /** Crater depth for the caster's scale, at most 5. */
    private static int craterDepth(double s) {
        // Scale 1 gives depth 2, scale 2 gives 4, and scale 3 is capped at 5.
        return Math.min(5, (int) Math.round(2.0 * s));
    }

    // ── Geometry ──────────────────────────────────────────────────────────────

    /** A world point as its offset from the origin, divided by the formation scale. */
    private static double[] mark(Run run, Vec3 world) {
        double k = run.size();
        return new double[] {(world.x - run.origin.x) / k, (world.y - run.origin.y) / k,
                (world.z - run.origin.z) / k};
    }

    private static boolean near(LivingEntity target, Vec3 origin, double[] mark, double scale, double hit) {
        double mx = origin.x + mark[0] * scale;
        double my = origin.y + mark[1] * scale;
        double mz = origin.z + mark[2] * scale;
        // Clamps the mark's height into the target's vertical span, measuring to the nearest point
        // on its vertical axis. Half the target's width is then added to the radius.
        double y = Math.max(target.getY(), Math.min(target.getY() + target.getBbHeight(), my));
        double dx = target.getX() - mx;
        double dy = y - my;
        double dz = target.getZ() - mz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= hit + target.getBbWidth() * 0.5;
    }

    /**
     * Walls and rims test horizontal distance only, so the dome acts as an upright cylinder.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ── Networking ────────────────────────────────────────────────────────────

    private static void send(LivingEntity caster, SenbonzakuraSenkeiPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    // ── Ending ────────────────────────────────────────────────────────────────

    /** Drops every run of the caster. */
    public static void clear(UUID caster) {
        // Drops runs without telling any client.
        RUNS.removeIf(r -> r.caster.equals(caster));
    }

    /** Ends the caster's uncondensed runs and tells the clients. */
    static void end(LivingEntity caster) {
        for (Run run : List.copyOf(RUNS)) {
            // Condensed runs are left to finish their strike.
            if (run.caster.equals(caster.getUUID()) && !run.condensed) {
                RUNS.remove(run);
                send(caster, new SenbonzakuraSenkeiPayload(5,
                        run.castId, 0, 0, null));
            }
        }
    }

    private static void endNear(ServerLevel level, Run run) {
        // Clients within 160 of the origin are told the dome ended.
        PacketDistributor.sendToPlayersNear(level, null, run.origin.x, run.origin.y, run.origin.z,
                END_NEAR, new SenbonzakuraSenkeiPayload(5,
                        run.castId, 0, 0, null));
    }
}
