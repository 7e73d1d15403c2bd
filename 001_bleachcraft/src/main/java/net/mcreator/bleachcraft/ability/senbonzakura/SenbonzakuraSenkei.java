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
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.SenbonzakuraSenkeiPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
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

// Senkei (`senbon_senkei`): a dome of blades around the caster.
//
//   * Everyone alive within the dome when it forms is a resident. Residents are kept inside the
//     wall and cut when they press against it; outsiders are pushed back out.
//   * While the wall stands, swords are called one at a time at resident enemies, leading their motion.
//   * Ikka Senjinka (`senbon_ikka_senjinka`) launches every sword at one resident target or at a
//     point within reach of the dome, then strikes IKKA_HITS times.
public final class SenbonzakuraSenkei {
    public static final String CLIP_SENKEI = "senbon_senkei";
    public static final String CLIP_IKKA = "senbon_ikka_senjinka";
    public static final int CLIP_SENKEI_TICKS = 24;
    public static final int CLIP_IKKA_TICKS = 28;

    // Called swords: tick of the first call, damage per strike and hit reach.
    public static final int CALL_FIRST = 34;
    public static final float CALL_DAMAGE = 1.5F;
    public static final double CALL_HIT = 1.3;

    // Wall band around the run origin: residents farther than radius - WALL_REACH are put back at
    // radius - WALL_IN; outsiders closer than radius + WALL_REACH are put out at radius + WALL_OUT.
    public static final double WALL_IN = 1.2;
    public static final double WALL_OUT = 1.2;
    // XZ reach of the band, in blocks.
    public static final double WALL_REACH = 0.6;
    public static final float WALL_DAMAGE = 2.0F;
    public static final int WALL_EVERY = 10;

    // Ikka Senjinka: total damage, number of strikes and hit reach in point mode.
    public static final float IKKA_DAMAGE = 50.0F;
    public static final int IKKA_HITS = 5;
    public static final double IKKA_HIT = 1.8;

    // Target selection: gazed entity first, else the nearest valid resident in range.
    public static final double LOOK_RANGE = 32.0;
    public static final double LOOK_RADIUS = 3.0;
    public static final double CONE_RANGE = 24.0;
    public static final double CONE_COS = 0.5;

    // Bleed source and interval.
    public static final String BLEED_SOURCE = "senbonzakura_senkei";
    public static final int BLEED_EVERY = 8;

    // Radius of the end notice sent around the origin when the caster is gone.
    private static final double END_NEAR = 160.0;

    private static final List<Run> RUNS = new ArrayList<>();
    private static int nextCast = 1;

    /** Start Senkei; false when the caster's Senkei already stands. */
    static boolean castSenkei(LivingEntity caster) {
        if (domainOf(caster) != null) {
            KendoCaster.notify(caster, "Senkei already stands.");
            return false;
        }
        ServerLevel level = (ServerLevel) caster.level();
        // The counter is multiplied by the prime 7919 and the entity id is added. Two casts by the
        // same entity therefore differ by at least 7919.
        int castId = nextCast++ * 7919 + caster.getId();
        double yaw = Math.toRadians(caster.getYRot());
        Run run = new Run(caster, castId, caster.position(), SenbonzakuraSenkeiMotion.senkei(castId, yaw));
        run.inside.add(caster.getUUID());
        // Everyone alive within the dome radius starts inside.
        double r = 12.0;
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
                new AABB(run.origin, run.origin).inflate(r, 12.0, r), LivingEntity::isAlive)) {
            if (horizontal(e.position(), run.origin) < r) {
                run.inside.add(e.getUUID());
            }
        }
        RUNS.add(run);
        send(caster, new SenbonzakuraSenkeiPayload(0, castId,
                run.startTick, caster.getId(),
                new double[] {run.origin.x, run.origin.y, run.origin.z, yaw}));
        SenbonzakuraMovesServer.playClip(caster, CLIP_SENKEI, CLIP_SENKEI_TICKS);
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SENKEI, 1.0F, 1.0F, SoundEvents.BEACON_ACTIVATE);
        return true;
    }

    /** The caster's standing Senkei with no Ikka started, or null. */
    private static Run domainOf(LivingEntity caster) {
        for (Run run : RUNS) {
            if (run.caster.equals(caster.getUUID())
                    && run.walled()
                    && run.formation.ikka < 0) {
                return run;
            }
        }
        return null;
    }

    /** Ikka Senjinka on the resident the player picks. */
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

    /**
     * Ikka Senjinka aimed at a valid resident target, or, without a target, at a point no farther
     * from the origin than the inner wall line. True when it started.
     */
    static boolean castIkkaAt(LivingEntity caster, @Nullable LivingEntity target, @Nullable Vec3 point) {
        Run run = domainOf(caster);
        if (run == null) {
            return false;
        }
        if (target != null
                ? run.inside.contains(target.getUUID()) && SenbonzakuraMovesServer.isValidTarget(caster, target)
                : point != null && !(horizontal(point, run.origin) > 10.8)) {
            // A point is passed on only when there is no target, so target mode and point mode
            // never overlap.
            startIkka((ServerLevel) caster.level(), caster, run, target, target == null ? point : null);
            return true;
        }
        return false;
    }

    /** Shared Ikka start; a point is launched at once, a target at the launch tick. */
    private static void startIkka(ServerLevel level, LivingEntity caster, Run run,
            @Nullable LivingEntity target, @Nullable Vec3 point) {
        int t = (int) (level.getGameTime() - run.startTick);
        // Switch the formation to Ikka, then tell clients about the target.
        SenbonzakuraSenkeiMotion.ikka(run.formation, t);
        send(caster, new SenbonzakuraSenkeiPayload(3, run.castId, t,
                target != null ? target.getId() : -1, null));
        run.ikkaTarget = target != null ? target.getUUID() : null;
        run.ikkaPoint = point;
        if (point != null) {
            double[] mark = {point.x - run.origin.x, point.y - run.origin.y, point.z - run.origin.z};
            SenbonzakuraSenkeiMotion.launch(run.formation, mark);
            send(caster, new SenbonzakuraSenkeiPayload(4, run.castId, t, 0, mark));
        }
        SenbonzakuraMovesServer.playClip(caster, CLIP_IKKA, CLIP_IKKA_TICKS);
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_IKKA_SENJINKA, 1.0F, 1.0F, SoundEvents.ENDER_DRAGON_FLAP);
    }

    /** Whether the caster's Senkei stands. */
    static boolean stands(LivingEntity caster) {
        return domainOf(caster) != null;
    }

    /**
     * Launches every sword at the blade position at once. Returns the ticks until the last
     * strike, or -1 when no dome stands.
     */
    static int condense(LivingEntity caster, Vec3 blade) {
        Run run = domainOf(caster);
        if (run == null) {
            return -1;
        }
        int t = (int) (caster.level().getGameTime() - run.startTick);
        double[] mark = {blade.x - run.origin.x, blade.y - run.origin.y, blade.z - run.origin.z};
        SenbonzakuraSenkeiMotion.ikka(run.formation, t);
        SenbonzakuraSenkeiMotion.launch(run.formation, mark);
        // Clearing ikkaTarget and ikkaPoint makes ikka() return at once, so a condensed run deals
        // no Ikka damage from here. Only the strike table is kept, and done() uses it to time the
        // end.
        run.condensed = true; // end() leaves condensed runs alone
        run.ikkaTarget = null;
        run.ikkaPoint = null;
        run.ikkaStrikes = SenbonzakuraSenkeiMotion.strikes(run.formation);
        send(caster, new SenbonzakuraSenkeiPayload(6, run.castId, t, caster.getId(), mark));
        // Adds one so the caller waits through the last strike tick. For strikes {0,0,3,0,2} this
        // returns 5.
        return lastStrike(run.ikkaStrikes) + 1;
    }

    /** Index of the last non-zero entry, or 0. */
    static int lastStrike(int[] strikes) {
        for (int k = strikes.length - 1; k >= 0; k--) {
            if (strikes[k] > 0) {
                return k;
            }
        }
        return 0;
    }

    /** The gazed entity if it is a resident, else the nearest valid resident in range. */
    private static LivingEntity pickTarget(ServerPlayer caster, Run domain) {
        LivingEntity looked = SenbonzakuraMovesServer.findLookTargetEntity(caster, LOOK_RANGE, LOOK_RADIUS);
        if (looked != null && domain.inside.contains(looked.getUUID())) {
            return looked;
        }
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 look = caster.getLookAngle().normalize();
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
            // Distances under 1e-3 are skipped, and equal distances keep the first entity found.
            // The cone constants are not used in this check, so no cone is applied.
            if ((d > CONE_RANGE) || d < 1e-3 || d >= bestDist) {
                continue;
            }
            bestDist = d;
            best = e;
        }
        return best;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) {
            return;
        }
        // Iterates over a copy because runs are removed inside the loop. The contains check skips
        // a run that an earlier step in this pass has already removed.
        for (Run run : List.copyOf(RUNS)) {
            if (!RUNS.contains(run)) {
                continue;
            }
            ServerLevel level = event.getServer().getLevel(run.dimension);
            LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(), level, run.caster, run.player);
            // The run ends when its dimension or caster cannot be resolved, the caster is dead, or
            // the caster has changed dimension. The end notice goes through the caster when one
            // exists.
            if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
                if (caster != null) {
                    send(caster, new SenbonzakuraSenkeiPayload(5, run.castId, 0, 0, null));
                } else if (!run.player && level != null) {
                    // No caster to send through: notify players near the origin instead.
                    endNear(level, run);
                }
                RUNS.remove(run);
                continue;
            }
            int t = (int) (level.getGameTime() - run.startTick);
            // Catches up one tick at a time from the last processed tick to the current game tick,
            // so skipped server ticks still run every wall, call and strike step. It stops as soon
            // as the run leaves RUNS during a tick.
            while (run.ticked < t && RUNS.contains(run)) {
                tick(level, caster, run, ++run.ticked);
            }
            if (done(run)) {
                RUNS.remove(run);
            }
        }
    }

    /** Over after the last Ikka strike tick, or 12 ticks past the formation's duration. */
    private static boolean done(Run run) {
        if (run.formation.ikka >= 0 && run.ikkaStrikes != null) {
            // With Ikka launched, the run ends one tick past the last slot of the strike table,
            // counted from the Ikka start tick.
            return run.ticked > run.formation.ikka + run.ikkaStrikes.length;
        }
        return run.ticked > run.formation.duration + 12;
    }

    private static void tick(ServerLevel level, LivingEntity caster, Run run, int t) {
        if (run.walled()) {
            wall(level, caster, run, t);
            if (run.formation.ikka < 0 && t >= run.nextCall) {
                call(level, caster, run, t);
            }
        }
        // Resolve called swords due this tick.
        Iterator<Strike> it = run.strikes.iterator();
        while (it.hasNext()) {
            Strike s = it.next();
            if (s.at != t) {
                continue;
            }
            it.remove();
            Entity e = level.getEntity(s.target);
            if (e instanceof LivingEntity target && target.isAlive()
                    && near(target, run.origin, s.mark, CALL_HIT)) {
                SenbonzakuraMovesServer.damageAndBleed(caster, target, CALL_DAMAGE, BLEED_SOURCE, BLEED_EVERY);
            }
        }
        ikka(level, caster, run, t);
    }

    /**
     * The blade wall: outsiders near the wall are pushed out; residents reaching the wall are put
     * back inside and cut, at most once every WALL_EVERY ticks each.
     */
    private static void wall(ServerLevel level, LivingEntity caster, Run run, int t) {
        double r = 12.0;
        double reach = r + 6.0;
        AABB box = new AABB(run.origin, run.origin).inflate(reach, 24.0, reach);
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> x.isAlive() && !x.isSpectator())) {
            double d = horizontal(e.position(), run.origin);
            // The caster always counts as a resident, even if it is not in the inside set. The
            // caster is also never cut.
            if (!run.inside.contains(e.getUUID()) && e != caster) {
                if (d < r + WALL_REACH) {
                    // Outsiders within r + WALL_REACH, that is 12.6 blocks, are placed at 13.2
                    // blocks and given outward speed.
                    putAt(level, e, run.origin, r + WALL_OUT, 1);
                }
                continue;
            }
            // Residents beyond r - WALL_REACH, that is 11.4 blocks, are put back at 10.8 blocks.
            // Being placed back never needs a valid target, but the cut does.
            if (d > r - WALL_REACH) {
                putAt(level, e, run.origin, r - WALL_IN, -1);
                Integer last = run.wallCut.get(e.getUUID());
                if (e != caster && SenbonzakuraMovesServer.isValidTarget(caster, e)
                        && (last == null || t - last >= WALL_EVERY)) {
                    run.wallCut.put(e.getUUID(), t);
                    SenbonzakuraMovesServer.damageAndBleed(caster, e, WALL_DAMAGE, BLEED_SOURCE, BLEED_EVERY);
                }
            }
        }
        // Residents that got beyond the scanned box are brought back inside.
        for (UUID id : run.inside) {
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity living && living.isAlive() && horizontal(living.position(), run.origin) > reach) {
                putAt(level, living, run.origin, r - WALL_IN, -1);
            }
        }
    }

    /** Place a body at the given radius from center, nudged outward (way = 1) or inward (way = -1), keeping feet height. */
    private static void putAt(ServerLevel level, LivingEntity e, Vec3 center, double radius, int way) {
        Vec3 flat = new Vec3(e.getX() - center.x, 0.0, e.getZ() - center.z);
        // A body standing on the center has no direction, so it is pushed along +X to avoid
        // normalizing a zero vector.
        if (flat.lengthSqr() < 1e-6) {
            flat = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 dir = flat.normalize();
        double x = center.x + dir.x * radius;
        double z = center.z + dir.z * radius;
        if (e instanceof ServerPlayer player) {
            player.teleportTo(level, x, e.getY(), z, Set.of(), player.getYRot(), player.getXRot(), false);
        } else {
            e.teleportTo(x, e.getY(), z);
        }
        // Upward speed is kept and downward speed is dropped. hurtMarked makes the new speed reach
        // the client.
        e.setDeltaMovement(dir.x * 0.3 * way, Math.max(0.0, e.getDeltaMovement().y), dir.z * 0.3 * way);
        e.hurtMarked = true;
        e.resetFallDistance();
    }

    /** Calls one sword at the next resident enemy in turn, aimed where its motion leads. */
    private static void call(ServerLevel level, LivingEntity caster, Run run, int t) {
        List<LivingEntity> enemies = new ArrayList<>();
        for (UUID id : run.inside) {
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity target && target != caster && target.isAlive()
                    && SenbonzakuraMovesServer.isValidTarget(caster, target)) {
                enemies.add(target);
            }
        }
        if (enemies.isEmpty()) {
            return;
        }
        // Sorting by UUID gives a stable order, so callCount cycles evenly through the enemies
        // even when the inside set changes order.
        enemies.sort(Comparator.comparing(Entity::getUUID));
        int n = run.callCount;
        LivingEntity target = enemies.get(n % enemies.size());
        // No sword available to call.
        int i = SenbonzakuraSenkeiMotion.pick(run.formation, t, n);
        if (i < 0) {
            return;
        }
        Vec3 at = target.getBoundingBox().getCenter();
        double[] now = {at.x - run.origin.x, at.y - run.origin.y, at.z - run.origin.z};
        // Lead the target by half of the sword's expected travel time.
        double lead = 5 + SenbonzakuraSenkeiMotion.callFly(run.formation, i, t, now);
        lead *= 0.5;
        Vec3 c = at.add(target.getDeltaMovement().scale(lead));
        double[] mark = {c.x - run.origin.x, c.y - run.origin.y, c.z - run.origin.z};
        int strike = SenbonzakuraSenkeiMotion.call(run.formation, i, t, mark);
        run.strikes.add(new Strike(target.getUUID(), mark, strike));
        send(caster, new SenbonzakuraSenkeiPayload(2, run.castId, t, i, mark));
        run.callCount++;
        // The gap is based on the call index from before the increment.
        run.nextCall = t + SenbonzakuraSenkeiMotion.callGap(run.formation, n);
    }

    /**
     * Ikka Senjinka: launches 14 ticks after it starts, then strikes IKKA_HITS times from the
     * first occupied strike tick, on the target or at the point.
     */
    private static void ikka(ServerLevel level, LivingEntity caster, Run run, int t) {
        SenbonzakuraSenkeiMotion.Formation f = run.formation;
        if (f.ikka < 0 || (run.ikkaTarget == null && run.ikkaPoint == null)) {
            return;
        }
        Entity e = run.ikkaTarget == null ? null : level.getEntity(run.ikkaTarget);
        LivingEntity target = e instanceof LivingEntity living && living.isAlive() ? living : null;
        // Aim for target mode is fixed only on this tick. Point mode has already launched in
        // startIkka and launches again here with the same point.
        int launchTick = f.ikka + 14;
        if (t == launchTick) {
            // Fix the aim once at launch: the point, else the target's center, else above the origin.
            Vec3 c = run.ikkaPoint != null ? run.ikkaPoint
                    : target != null ? target.getBoundingBox().getCenter()
                    : run.origin.add(0.0, 1.0, 0.0);
            double[] mark = {c.x - run.origin.x, c.y - run.origin.y, c.z - run.origin.z};
            SenbonzakuraSenkeiMotion.launch(f, mark);
            run.ikkaStrikes = SenbonzakuraSenkeiMotion.strikes(f);
            int swords = 0;
            for (int n : run.ikkaStrikes) {
                swords += n;
            }
            // ikkaPerSword is computed from the sword count, with a minimum of one to avoid
            // division by zero. The strikes below still use a fixed 10 damage per hit.
            run.ikkaPerSword = IKKA_DAMAGE / Math.max(1, swords);
            send(caster, new SenbonzakuraSenkeiPayload(4, run.castId, t, 0, mark));
        }
        if (run.ikkaStrikes == null || (target == null && run.ikkaPoint == null)) {
            return;
        }
        int k = t - f.ikka;
        int first = 0;
        // Hits start at the first non-zero slot of the strike table and last IKKA_HITS ticks. With
        // first = 16, hits land at k = 16 through 20, and the impact comes at 20.
        while (first < run.ikkaStrikes.length && run.ikkaStrikes[first] == 0) {
            first++;
        }
        // An all-zero table makes first equal its length, so hits run past the table. done() may
        // then end the run before they land.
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
        SenbonzakuraMovesServer.damageAndBleed(caster, target, 10.0F, BLEED_SOURCE, 4);
        if (k == first + IKKA_HITS - 1) {
            // The seed comes from the start tick, so both modes of one run produce the same
            // destruction pattern.
            MoveDestruction.impact(level, caster, "senbon_ikka", run.startTick * 64L,
                    target.getBoundingBox().getCenter(), 2.5, 2);
        }
    }

    /** Point mode of {@link #ikka}: hits every valid body near the point. */
    private static void ikkaAtPoint(ServerLevel level, LivingEntity caster, Run run, boolean last) {
        Vec3 p = run.ikkaPoint;
        double[] mark = {p.x - run.origin.x, p.y - run.origin.y, p.z - run.origin.z};
        // The 3.8 box is only a coarse prefilter. near() with IKKA_HIT does the exact test.
        for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(p, p).inflate(3.8),
                x -> SenbonzakuraMovesServer.isValidTarget(caster, x) && near(x, run.origin, mark, IKKA_HIT))) {
            SenbonzakuraMovesServer.damageAndBleed(caster, e, 10.0F, BLEED_SOURCE, 4);
        }
        if (last) {
            MoveDestruction.impact(level, caster, "senbon_ikka", run.startTick * 64L, p, 2.5, 2);
        }
    }

    /** Whether the target is within hit reach of the mark (height clamped to the body, plus half its width). */
    private static boolean near(LivingEntity target, Vec3 origin, double[] mark, double hit) {
        double mx = origin.x + mark[0];
        double my = origin.y + mark[1];
        double mz = origin.z + mark[2];
        // The mark's height is clamped to the body's vertical span, so a mark above the head or
        // below the feet measures from the nearest point of the body.
        double y = Math.max(target.getY(), Math.min(target.getY() + target.getBbHeight(), my));
        double dx = target.getX() - mx;
        double dy = y - my;
        double dz = target.getZ() - mz;
        // Reach is widened by half the body width. With CALL_HIT 1.3 and width 0.6, a hit lands
        // within 1.6 blocks.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= hit + target.getBbWidth() * 0.5;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void send(LivingEntity caster, SenbonzakuraSenkeiPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    /** Drop all of a caster's runs without notifying clients. */
    public static void clear(UUID caster) {
        // Clients are not notified, so any client-side effects of these runs are not told to end.
        RUNS.removeIf(r -> r.caster.equals(caster));
    }

    /** End a caster's runs that are not condensed and tell clients. */
    static void end(LivingEntity caster) {
        for (Run run : List.copyOf(RUNS)) {
            // Condensed runs keep going until their strikes finish, even after end().
            if (run.caster.equals(caster.getUUID()) && !run.condensed) {
                RUNS.remove(run);
                send(caster, new SenbonzakuraSenkeiPayload(5, run.castId, 0, 0, null));
            }
        }
    }

    /** Tell players near the run's origin that it ended. */
    private static void endNear(ServerLevel level, Run run) {
        // A null exclusion means every player within END_NEAR blocks of the origin gets the end
        // notice.
        PacketDistributor.sendToPlayersNear(level, null, run.origin.x, run.origin.y, run.origin.z,
                END_NEAR, new SenbonzakuraSenkeiPayload(5, run.castId, 0, 0, null));
    }

    private record Strike(UUID target, double[] mark, int at) {}

    private static final class Run {
        final UUID caster;
        final boolean player;
        final ResourceKey<Level> dimension;
        final int castId;
        final Vec3 origin;
        final long startTick;
        final SenbonzakuraSenkeiMotion.Formation formation;
        final Set<UUID> inside = new HashSet<>();
        final Map<UUID, Integer> wallCut = new HashMap<>();
        final List<Strike> strikes = new ArrayList<>();
        UUID ikkaTarget;
        Vec3 ikkaPoint;                 // point mode aim (set through castIkkaAt only)
        int[] ikkaStrikes;
        boolean condensed;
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

        /** The wall stands through the formation's duration and until the Ikka launch tick. */
        boolean walled() {
            // The wall falls on the Ikka launch tick, 14 ticks after Ikka starts, or after the
            // formation's duration, whichever comes first. With ikka < 0, only the duration
            // applies.
            return ticked <= formation.duration
                    && (formation.ikka < 0 || ticked < formation.ikka + 14);
        }
    }
}
