package net.mcreator.bleachcraft.story.boss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsNpc;
import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A boss's mind and choreography: it picks a move from the current phase's pool, lays the
 * move's ground telegraphs, plays its clips and cues, resolves its hits, and advances phases as
 * the boss's health share falls.
 *
 * <p>Moves are authored in LOCAL space: z− is the boss's facing. The runner turns every point
 * through a frame fixed when the move begins, so a lunge travels and a dash lands where it was
 * drawn. Every decision bumps the {@linkplain #tally behavioural count}.
 */
public final class BossRunner {
    /** Rest after a move: at least REST_MIN ticks plus a random share of REST_SPREAD. */
    public static final int REST_MIN = 10, REST_SPREAD = 12;

    static final double KEEP_DISTANCE = 3.0;

    private final BossBody body;
    private final BossData.Stage stage;
    private final Listener listener;
    private @Nullable LivingEntity target;

    private int phase;
    private BossData.@Nullable Move move;
    private @Nullable String last; // no back to back repeats
    private long start;
    private long restUntil;
    private long stunUntil;
    // the frame for the current move: where it started and the yaw every local direction turns
    // through while it runs
    private BossFrame frame = new BossFrame(Vec3.ZERO, 0.0F, 1.0, 1.0, 0.0);
    /**
     * Move id to the game tick it may next be drawn. An absent id is ready.
     */
    private final Map<String, Long> readyAt = new HashMap<>();
    /**
     * Tell index to the shape laid for it during the current move.
     */
    private final Map<Integer, TelegraphShape> shapes = new HashMap<>();
    private final List<Long> tellIds = new ArrayList<>();
    private @Nullable String forced; // the next move, by id
    private final List<String> tellVfx = new ArrayList<>();
    private @Nullable LivingEntity carried;
    private @Nullable LivingEntity pinned;
    /**
     * Where the pinned foe is held. Captured when the pin lands.
     */
    private net.minecraft.world.phys.Vec3 pinnedAt = net.minecraft.world.phys.Vec3.ZERO;
    private boolean armoured;
    private boolean defeated;
    private boolean locked; // set by lockPhase: phases stay where they were put
    private int side = 1; // sidestep direction, picked at random after each move

    /** Damage scale: each hit deals its damage share times this times the foe's max health. */
    public float power = 1f;
    /** Optional clamp applied to every point the boss slides to; null when unbounded. */
    public @Nullable UnaryOperator<Vec3> bounds;

    /** Behavioural tally, counter name to count, accumulated over the whole run. */
    public final Map<String, Integer> tally = new LinkedHashMap<>();

    /** Full width of the reach cone ahead of the boss, in degrees. */
    static final double REACH_CONE_DEGREES = 120;

    void count(String leaf) {
        tally.merge(leaf, 1, Integer::sum);
    }

    public interface Listener {
        /** Called when the phase index advances. */
        default void onPhase(int index, BossData.Phase phase) {
        }

        /** Called when a move carrying an event begins, before its first tick runs. */
        default void onEvent(String event, BossData.Move move) {
        }

        /** Called when absorbLethal caught the final blow. */
        default void onDefeated() {
        }
    }

    public BossRunner(BossBody body, BossData.Stage stage, Listener listener) {
        this.body = body;
        this.stage = stage;
        this.listener = listener;
    }

    public BossData.Stage stage() {
        return stage;
    }

    public int phaseIndex() {
        return phase;
    }

    public BossData.@Nullable Move current() {
        return move;
    }

    public boolean defeated() {
        return defeated;
    }

    public boolean armoured() {
        return armoured;
    }

    public void target(@Nullable LivingEntity target) {
        this.target = target;
        if (target == null)
            breakMove();
    }

    public @Nullable LivingEntity target() {
        return target;
    }

    /** Force the phase cursor and FREEZE it there, so the next choose reads THIS phase's pool
     * regardless of health. Clamped to the authored phases; moves in flight are left to finish. */
    public void lockPhase(int index) {
        // With no authored phases the cursor clamps to 0.
        phase = Math.clamp(index, 0, Math.max(0, stage.phases().size() - 1));
        locked = true;
    }

    /** Play ONE named finale move, marking the boss defeated. No-op on unknown ids or a
     * clientside body; returns the move's authored length in ticks (0 when it did not start). */
    public int finale(String moveId) {
        BossData.Move m = stage.move(moveId);
        if (m == null || !(body.mob().level() instanceof ServerLevel level))
            return 0;
        breakMove(); // cut whatever was mid-flight: a finale owns the stage
        // Set even when there is no target. In that case nothing plays and 0 is returned.
        defeated = true; // no new choices behind the finale
        LivingEntity foe = target;
        if (foe == null)
            return 0;
        begin(level, m, level.getGameTime());
        return m.ticks();
    }

    /** Make the NEXT choice take this move (id) instead of the weighted draw. */
    public void force(String moveId) {
        forced = moveId;
    }

    public void tick(ServerLevel level, long now) {
        Mob self = body.mob();
        if (defeated) {
            if (move != null)
                step(level, now); // a finale or the kneel plays out
            return;
        }
        LivingEntity foe = target;
        // A dead foe, a missing foe or a foe in another level ends the move and stands the boss
        // down.
        if (foe == null || !foe.isAlive() || foe.level() != self.level()) {
            if (move != null)
                breakMove();
            body.stand();
            return;
        }
        // Phases advance even while the boss is stunned.
        checkPhase();
        if (now < stunUntil)
            return;
        if (move != null)
            step(level, now);
        else
            decide(level, foe, now);
    }

    private void decide(ServerLevel level, LivingEntity foe, long now) {
        Mob self = body.mob();
        double distance = horizontal(self.position(), foe.position());
        if (forced != null) {
            BossData.Move m = stage.move(forced);
            // The forced id is spent even when unknown. In that case the normal rest and draw
            // follow, and a known forced move skips the rest.
            forced = null;
            if (m != null) {
                begin(level, m, now);
                return;
            }
        }
        if (now < restUntil) {
            body.circle(foe, side, 4.5);
            return;
        }
        BossData.Move next = choose(distance, now, self.getRandom().nextDouble());
        if (next == null) {
            // nothing in the pool is in reach and off cooldown: hold the measured distance
            if (distance < 2.0)
                body.circle(foe, side, 4.0);
            else
                body.approach(foe, distance > 8.0);
            return;
        }
        begin(level, next, now);
    }

    /** Weighted pick over the phase pool: off cooldown, inside its authored range band, and not
     * the move just used when anything else qualifies. Event moves never self-select. Null when
     * nothing qualifies. */
    BossData.@Nullable Move choose(double distance, long now, double roll) {
        List<BossData.Move> pool = new ArrayList<>();
        for (String id : pool()) {
            BossData.Move m = stage.move(id);
            if (m == null || m.event() != null)
                continue;
            if (now < readyAt.getOrDefault(id, 0L) || distance < m.min() || distance > m.max())
                continue;
            pool.add(m);
        }
        // The move just used is dropped only when something else also qualifies, so a lone
        // qualifier may repeat.
        if (pool.size() > 1)
            pool.removeIf(m -> m.id().equals(last));
        int total = 0;
        for (BossData.Move m : pool)
            total += m.weight();
        if (pool.isEmpty())
            return null;
        // roll is in [0,1), so pick runs from 0 to total-1 and walks the pool by weight. With
        // weights 3 and 1 (total 4), a roll of 0.8 gives pick 3: after the first move it is 0,
        // after the second it is -1, so the second move is taken.
        int pick = (int) (roll * total);
        for (BossData.Move m : pool) {
            pick -= m.weight();
            if (pick < 0)
                return m;
        }
        // Reached only when the weights don't add up past pick, such as when every weight is zero.
        return pool.getLast();
    }

    List<String> pool() {
        List<BossData.Phase> phases = stage.phases();
        if (phases.isEmpty())
            return List.copyOf(stage.moves().keySet());
        // The phase cursor is clamped to the last phase. With no phases, every move in the stage
        // is eligible.
        return phases.get(Math.min(phase, phases.size() - 1)).moves();
    }

    private void checkPhase() {
        List<BossData.Phase> phases = stage.phases();
        Mob self = body.mob();
        // A zero max health reads as full health, so no phase advances.
        float share = self.getMaxHealth() > 0 ? self.getHealth() / self.getMaxHealth() : 1f;
        // Advances only while the next phase's threshold is lower than the current one, and can
        // cross several phases in one tick. The 0.0001 lets a share sitting right on a threshold
        // count, so 50/100 at a 0.5 threshold advances.
        while (!locked && phase + 1 < phases.size() && phases.get(phase + 1).at() < phases.get(phase).at()
                && share <= phases.get(phase + 1).at() + 0.0001) {
            phase++;
            BossData.Phase p = phases.get(phase);
            count("phase_" + phase);
            listener.onPhase(phase, p);
            if (p.opens() != null && stage.move(p.opens()) != null) {
                if (move != null && !move.signature()) {
                    breakMove(); // a signature move survives; ordinary ones yield to the opener
                }
                // The opener waits for the next decision. A surviving signature move finishes
                // first.
                forced = p.opens(); // queued: plays at the next choice point
            }
        }
    }

    void begin(ServerLevel level, BossData.Move m, long now) {
        LivingEntity foe = target;
        Mob self = body.mob();
        if (foe == null)
            return;
        move = m;
        start = now;
        last = m.id();
        shapes.clear();
        tellIds.clear();
        tellVfx.clear();
        carried = null;
        pinned = null;
        // resolve the whole move's frame ONCE: where the boss stands, turned toward the foe
        frame = BossFrame.of(self.position(), foe.position(), m.range());
        self.getNavigation().stop();
        body.stand();
        face(frame.yaw());
        count("move");
        count("move:" + m.id());
        if (m.vfx() != null && (m.kido() == null || HollowArtsNpc.IDS.contains(m.kido()))) {
            // the move's cue plays on windup, unless it casts a kido other than a hollow art
            KidoCues.cast(self, m.vfx(), frame.origin(), frame.yaw(), 0, foe.position(), foe, 0);
            count("vfx");
        }
        if (m.event() != null) {
            count("event:" + m.event());
            listener.onEvent(m.event(), m);
        }
        // Cooldowns count from the move's start, not its end.
        if (m.cooldown() > 0)
            readyAt.put(m.id(), now + m.cooldown());
        // Tick zero runs in the same tick the move begins.
        step(level, now); // tick zero runs right away
    }

    void step(ServerLevel level, long now) {
        BossData.Move m = move;
        if (m == null)
            return;
        int t = (int) (now - start);
        if (t > m.ticks()) {
            finish(now);
            return;
        }
        Mob self = body.mob();
        setArmour(m.armoured(t));
        for (BossData.Clip c : m.clips())
            if (c.at() == t)
                body.playClip(c.clip(), c.ticks(), c.speed());
        // move to the authored path point whenever it changes
        BossData.PathPoint p = m.at(t);
        BossData.PathPoint before = m.at(t - 1);
        // Only a change of path point teleports. At tick 0 the boss already stands at the frame
        // origin.
        if (t > 0 && (p.x() != before.x() || p.y() != before.y() || p.z() != before.z()))
            slide(level, frame.point(p.x(), p.y(), p.z()));
        face(frame.facing(p.yaw()));
        // hide for the whole hidden run; afterimages on their authored ticks
        if (p.hidden() && !before.hidden())
            body.hide(hiddenRun(m, t));
        for (int i = 0; i < m.afterimages().size(); i++)
            if (m.afterimages().get(i) == t) {
                float[] fx = m.afterimageFx(i);
                if (fx != null)
                    body.afterimage(0, fx[0], fx[1]);
                else
                    body.afterimage(0);
            }
        LivingEntity foe = target;
        List<BossData.Tell> tells = m.tells();
        for (int i = 0; i < tells.size(); i++) {
            BossData.Tell tell = tells.get(i);
            if (tell.t0() == t) {
                // a tracked tell is laid where the foe stands when it appears
                TelegraphShape shape = tell.track() && foe != null
                        ? TelegraphShape.circle(foe.position(), tell.radius()) : shape(tell);
                if (tell.track() && tell.vfx() != null && foe != null) {
                    // its named cue is cancelled with the move in breakMove
                    KidoCues.cast(self, tell.vfx(), frame.origin(), frame.yaw(), 0, foe.position(), null, 0);
                    tellVfx.add(tell.vfx());
                    count("vfx");
                }
                shapes.put(i, shape);
                count("tell");
                // A kido move's warning runs until the kido lands. With t0 10, hit 20 and
                // kidoLands 30, the telegraph shows for 20 ticks. Both lengths are at least 1
                // tick.
                int hitAt = m.kido() != null ? Math.max(tell.hit(), m.kidoLands()) : tell.hit();
                tellIds.add(GroundTelegraph.show(level, self, shape, Math.max(1, hitAt - tell.t0()),
                        Math.max(1, tell.activeTo() - tell.activeFrom() + 1)));
            }
        }
        // Kido moves only cast. Their authored hits are never resolved here.
        if (foe != null && !defeated && m.kido() != null && t == m.kidoAt()) {
            if (body.castKido(m.kido(), foe)) {
                count("kido:" + m.kido());
            }
        } else if (foe != null && !defeated && m.kido() == null)
            for (BossData.Hit h : m.hits())
                if (h.tick() == t)
                    hit(level, m, h, foe);
        hold(level, m, t);
        // The last tick runs its clips, tells and hits before the move finishes. The guard at the
        // top catches a step that arrives late.
        if (t >= m.ticks())
            finish(now);
    }

    /** An invisibility window's true length: consecutive hidden frames starting at `t`. */
    private int hiddenRun(BossData.Move m, int t) {
        int n = 0;
        // Counts from t inclusive until a visible frame or the move's end, never less than 1 tick.
        while (t + n <= m.ticks() && m.at(t + n).hidden())
            n++;
        return Math.max(1, n);
    }

    TelegraphShape shape(BossData.Tell tell) {
        Vec3 at = frame.point(tell.x(), 0.0, tell.z());
        float yaw = frame.headingYaw(tell.heading());
        return switch (tell.kind()) {
            case "ring" -> TelegraphShape.ring(at, tell.inner(), tell.radius());
            case "lane" -> TelegraphShape.lane(at, yaw, tell.halfWidth(), 0.0, tell.length());
            // Cones are never drawn narrower than a 5 degree half-angle.
            case "cone" -> TelegraphShape.cone(at, yaw, tell.radius(), Math.max(5.0, tell.halfAngle()));
            // "circle" and every unknown kind default to a full disc
            default -> TelegraphShape.circle(at, tell.radius());
        };
    }

    /** Whether the foe stands within reach of the strike point inside the cone ahead of the boss. */
    boolean inReachCone(Mob self, Vec3 at, double radius, LivingEntity foe) {
        double reach = horizontal(self.position(), at) + radius;
        double dx = foe.getX() - self.getX();
        double dz = foe.getZ() - self.getZ();
        // Distance is measured to the near edge of the foe's box. Within 0.5 of that, the foe is
        // hit from any angle.
        double distance = Math.sqrt(dx * dx + dz * dz) - foe.getBbWidth() * 0.5;
        if (distance > reach)
            return false;
        if (distance <= 0.5)
            return true;
        // Forward comes from the move's frame, not the boss's current facing.
        Vec3 forward = frame.turn(0.0, 0.0, -1.0);
        double cos = (forward.x * dx + forward.z * dz) / Math.max(1e-06,
                Math.sqrt(forward.x * forward.x + forward.z * forward.z) * Math.sqrt(dx * dx + dz * dz));
        // A 60 degree half-angle is half of the 120 degree reach cone. The 1e-06 floor above
        // avoids dividing by zero.
        return cos >= Math.cos(Math.toRadians(60.0));
    }

    void hit(ServerLevel level, BossData.Move m, BossData.Hit h, LivingEntity foe) {
        Mob self = body.mob();
        boolean lands;
        // A slam lands only on the foe this move is carrying.
        if ("slam".equals(h.effect()))
            lands = carried == foe;
        else if (h.melee()) {
            Vec3 at = frame.point(h.x(), h.y(), h.z());
            var box = foe.getBoundingBox().inflate(h.radius());
            boolean level3 = Math.abs(foe.getY() - self.getY()) < 3.0;
            // three reads, one answer: the strike point inside the foe's inflated box, the foe's
            // figure within the strike radius horizontally, or the foe inside the reach cone
            // ahead of the boss. The last two only count within three blocks vertically
            lands = box.contains(at) || horizontal(at, foe.position()) <= h.radius() + foe.getBbWidth() * 0.5 && level3
                    || inReachCone(self, at, h.radius(), foe) && level3;
        } else {
            // a strike lands on the shape its tell laid; untagged strikes read the active tell
            TelegraphShape shape = h.tell() >= 0 ? shapes.get(h.tell()) : activeShape(m, h.tick());
            if (shape != null)
                lands = shape.hits(foe); // the warning and the rule are one shape object
            else
                lands = horizontal(frame.point(h.x(), h.y(), h.z()), foe.position()) <= h.radius()
                        + foe.getBbWidth() * 0.5;
        }
        if (!lands)
            return;
        // With damage 0.1, power 1.5 and a 20-health foe, the blow deals 3.
        float damage = h.damage() * power * foe.getMaxHealth();
        boolean hurt = AbilityHurtSound.muted(() -> foe.hurtServer(level,
                h.melee() ? self.damageSources().mobAttack(self) : self.damageSources().indirectMagic(self, self),
                damage));
        if (!hurt)
            return; // a blocked blow loses its effect too
        count(h.melee() ? "hit_melee" : "hit_energy");
        // An empty hit effect falls back to the move's target effect.
        String effect = !h.effect().isEmpty() ? h.effect() : m.targetEffect();
        if ("carry".equals(effect)) {
            carried = foe;
            count("carried");
        } else if ("sansen_pin".equals(effect)) {
            // held in place for the move's pin window; breakMove lets go
            pinned = foe;
            pinnedAt = foe.position();
            count("pinned");
        } else if (effect != null)
            effect(level, foe, effect);
    }

    /** Keeps a carried foe on the move's carry path and a pinned foe in place, and plays the
     * move's target clips on the pinned foe. */
    void hold(ServerLevel level, BossData.Move m, int t) {
        if (carried != null) {
            BossData.CarryPoint step = m.carryAt(t);
            if (step != null && carried.isAlive()) {
                // The carry path keeps local x at 0, so the foe rides the frame's centre line.
                Vec3 to = frame.point(0, step.y(), step.z());
                // never carry through walls: skip this tick when the new box collides
                if (level.noCollision(carried, carried.getDimensions(carried.getPose()).makeBoundingBox(to))) {
                    carried.teleportTo(to.x, to.y, to.z);
                    carried.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                    carried.resetFallDistance(); // a carry must not land as fall damage
                    carried.hurtMarked = true;
                }
            }
        }
        if (pinned != null && pinned.isAlive()) {
            // inside the pin window: no upward motion, and snap back home once it drifts
            if (t > m.pinFrom() && t <= m.pinTo()) {
                pinned.setDeltaMovement(0, Math.min(0, pinned.getDeltaMovement().y), 0);
                if (pinned.position().distanceToSqr(pinnedAt) > 0.04) {
                    pinned.teleportTo(pinnedAt.x, pinnedAt.y, pinnedAt.z);
                }
                pinned.hurtMarked = true;
            }
            // Target clips play while a foe is pinned, inside the pin window or not.
            for (BossData.TargetClip clip : m.targetClips())
                if (clip.at() == t)
                    BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(pinned, clip.clip(), clip.ticks(), clip.loop(), 1f);
        }
    }

    /** Let the pinned body go. Called from breakMove. */
    private void releasePin() {
        LivingEntity p = pinned;
        pinned = null;
        carried = null;
        BossData.Move m = move;
        // Reads move, so breakMove must call this before clearing it.
        if (p != null && p.isAlive() && m != null && !m.targetClips().isEmpty()) {
            // one send of the last target clip, not looped
            BossData.TargetClip last = m.targetClips().getLast();
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                    p, last.clip(), last.ticks(), false, 1f);
        }
    }

    /** The shape a strike answers: the last laid tell whose active window (give or take a tick)
     * holds its tick. */
    private @Nullable TelegraphShape activeShape(BossData.Move m, int tick) {
        for (int i = m.tells().size() - 1; i >= 0; i--) {
            BossData.Tell t = m.tells().get(i);
            // The search runs backwards, so the latest laid tell wins. The window is widened by
            // one tick on each side, and only tells already laid count.
            if (tick >= t.activeFrom() - 1 && tick <= t.activeTo() + 1 && shapes.containsKey(i))
                return shapes.get(i);
        }
        return null;
    }

    /** Applies a hit's named effect to the foe. */
    void effect(ServerLevel level, LivingEntity foe, String effect) {
        switch (effect) {
            case "push" -> {
                Vec3 away = foe.position().subtract(body.mob().position()).multiply(1, 0, 1);
                if (away.lengthSqr() < 1.0E-4)
                    away = frame.turn(0, 0, -1);
                // push sends the foe 0.54 horizontally and push_far sends it 0.9, each with 0.15
                // up. A foe standing on the boss is pushed along the frame's forward.
                away = away.normalize().scale(0.6 * 0.9);
                foe.push(away.x, 0.15, away.z);
                // Marks the motion change so it is sent to the client.
                foe.hurtMarked = true;
            }
            case "push_far" -> {
                Vec3 away = foe.position().subtract(body.mob().position()).multiply(1, 0, 1);
                if (away.lengthSqr() < 1.0E-4)
                    away = frame.turn(0, 0, -1);
                away = away.normalize().scale(1.0 * 0.9);
                foe.push(away.x, 0.15, away.z);
                foe.hurtMarked = true;
            }
            case "pin" -> foe.addEffect(new MobEffectInstance(
                    MobEffects.SLOWNESS, 30, 6, false, false, true));
            case "poison" -> foe.addEffect(new MobEffectInstance(
                    MobEffects.WITHER, 60, 1, false, false, true));
            case "knockup" -> {
                foe.push(0, 0.7, 0);
                foe.hurtMarked = true;
            }
            default -> {
            }
        }
    }

    void finish(long now) {
        BossData.Move m = move;
        carried = null;
        pinned = null;
        move = null;
        setArmour(false);
        body.stopClip();
        // A kneel ends holding its last clip for 12000 ticks. No rest is set and the side is not
        // rerolled.
        if (m != null && "kneel".equals(m.event())) {
            if (!m.clips().isEmpty())
                body.playClip(m.clips().getLast().clip(), 12000); // hold the kneeling frame
            return;
        }
        side = body.mob().getRandom().nextBoolean() ? 1 : -1;
        BossData.Phase p = stage.phases().isEmpty() ? null
                : stage.phases().get(Math.min(phase, stage.phases().size() - 1));
        // Rest is 10 to 21 ticks. In phase 2 it is 6 shorter, and the floor of 4 catches the rest,
        // so phase 3 with a roll of 10 rests 4.
        int rest = REST_MIN + body.mob().getRandom().nextInt(REST_SPREAD);
        // later phases rest shorter, never below 4 ticks
        if (p != null && phase > 0)
            rest = Math.max(4, rest - 3 * phase);
        restUntil = now + rest;
    }

    /** Cut the move where it stands: telegraphs and cues are cancelled and any held foe released. */
    public void breakMove() {
        Mob self = body.mob();
        if (self.level() instanceof ServerLevel level)
            for (long id : tellIds)
                GroundTelegraph.cancel(level, self, id);
        tellIds.clear();
        shapes.clear();
        if (move != null && move.vfx() != null)
            KidoCues.cancel(self, move.vfx());
        for (String id : tellVfx)
            KidoCues.cancel(self, id);
        tellVfx.clear();
        // Must run before move is cleared, because releasePin reads the move's target clips.
        releasePin(); // the hold breaks with the move
        move = null;
        setArmour(false);
    }

    /** Called when the boss's attack was defended; a parry breaks the move and stuns it briefly. */
    public void onAttackDefended(boolean parried, long now) {
        if (!parried)
            return;
        count("parried");
        breakMove();
        // The stun lasts 4 ticks, and the boss then rests at least 6 more, 10 after the parry in
        // all.
        stunUntil = now + 4;
        restUntil = Math.max(restUntil, stunUntil + 6); // and some rest after the stun
        body.staggerClip(4);
    }

    /** Catches a lethal blow: holds at 1 health, plays the kneel move if there is one, and
     * reports defeat once. Returns true: the blow must not kill. */
    public boolean absorbLethal(ServerLevel level, long now) {
        if (defeated)
            return true;
        // Set before anything else, so a repeated lethal blow is swallowed without replaying the
        // kneel or reporting defeat again.
        defeated = true;
        count("defeated");
        breakMove();
        Mob self = body.mob();
        self.setHealth(1);
        self.getNavigation().stop();
        BossData.Move kneel = stage.byEvent("kneel");
        // begin does nothing without a target. The listener still hears of the defeat.
        if (kneel != null && target != null)
            begin(level, kneel, now);
        listener.onDefeated();
        return true;
    }

    /** Move the boss to a path point, stepping one block up when the point is blocked and
     * staying put when that is blocked too. */
    private void slide(ServerLevel level, Vec3 to) {
        Mob self = body.mob();
        // clamp to the bounds, if any, before testing the point
        if (bounds != null)
            to = bounds.apply(to);
        var box = self.getDimensions(self.getPose()).makeBoundingBox(to);
        if (!level.noCollision(self, box)) {
            Vec3 up = to.add(0, 1, 0);
            if (!level.noCollision(self, self.getDimensions(self.getPose()).makeBoundingBox(up)))
                return; // blocked even one block up: stay put
            to = up;
        }
        self.teleportTo(to.x, to.y, to.z);
        self.setDeltaMovement(Vec3.ZERO);
    }

    private void face(float yaw) {
        Mob self = body.mob();
        float y = Mth.wrapDegrees(yaw);
        self.setYRot(y);
        self.setYHeadRot(y);
        self.yBodyRot = y;
    }

    private void setArmour(boolean on) {
        if (armoured == on)
            return;
        armoured = on;
        AttributeInstance knockback = body.mob().getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null)
            knockback.setBaseValue(on ? 1.0 : 0.6);
    }

    static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
