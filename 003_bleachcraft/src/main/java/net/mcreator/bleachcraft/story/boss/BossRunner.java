package net.mcreator.bleachcraft.story.boss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.kido.KidoCues;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runs one boss through a {@link BossData.Stage}: picks weighted moves from the current
 * phase's pool, shows their telegraphs and {@link KidoCues}, lands hits, advances phases
 * by health and kneels on a lethal blow. Driven by one {@link #tick} per server tick.
 */
public final class BossRunner {
    /// Callbacks for phase changes, move events and defeat.
    public interface Listener {
        default void onPhase(int index, BossData.Phase phase) {}
        default void onEvent(String event, BossData.Move move) {}
        default void onDefeated() {}
    }

    /**
     * Rest after a move is REST_MIN plus 0 to REST_SPREAD-1 ticks, so 10 to 21 before later phases
     * shorten it.
     */
    static final int REST_MIN = 10;
    static final int REST_SPREAD = 12;
    /**
     * Preferred spacing: with no legal move the boss circles inside 2 blocks, walks outside that,
     * and uses the run flag beyond 8.
     */
    static final double KEEP_DISTANCE = 3.0;

    private final BossBody body;
    private final BossData.Stage stage;
    private final Listener listener;

    private @Nullable LivingEntity target;
    private int phase;
    private BossData.@Nullable Move move;
    private @Nullable String last;
    private long start;
    private long restUntil;
    private long stunUntil;
    private BossFrame frame = new BossFrame(Vec3.ZERO, 0f, 1, 1, 0);
    /**
     * Game tick from which each move id may be picked again; an id with no entry is always ready.
     */
    private final Map<String, Long> readyAt = new HashMap<>();
    /**
     * Shapes shown in the running move, keyed by tell index; hits refer to tells by this index.
     */
    private final Map<Integer, TelegraphShape> shapes = new HashMap<>();
    /**
     * Ids of shown ground telegraphs, kept so that breaking the move can cancel them.
     */
    private final List<Long> tellIds = new ArrayList<>();
    private @Nullable String forced;
    private boolean armoured;
    private boolean defeated;
    private boolean locked;
    /**
     * Circling direction, +1 or -1, drawn again after every finished move.
     */
    private int side = 1;
    /// Damage multiplier.
    public float power = 1f;
    /// Counts of behaviour keys (moves, phases, tells, hits and the like) for balancing.
    public final Map<String, Integer> tally = new LinkedHashMap<>();

    void count(String key) { tally.merge(key, 1, Integer::sum); }

    public BossRunner(BossBody body, BossData.Stage stage, Listener listener) {
        this.body = body;
        this.stage = stage;
        this.listener = listener;
    }

    public BossData.Stage stage() { return stage; }
    public int phaseIndex() { return phase; }
    public BossData.@Nullable Move current() { return move; }
    public boolean defeated() { return defeated; }
    public boolean armoured() { return armoured; }

    /// Fighting target; clearing it breaks any running move.
    public void target(@Nullable LivingEntity target) {
        this.target = target;
        if (target == null) breakMove();
    }

    public @Nullable LivingEntity target() { return target; }

    /// Pins the phase; health no longer advances it.
    public void lockPhase(int index) { phase = Math.clamp(index, 0, Math.max(0, stage.phases().size() - 1)); locked = true; }

    /// Plays the given move as a finale: breaks the running move, marks the boss defeated and
    /// begins it. Returns the move's tick count, or 0 when the move is unknown or there is no target.
    public int finale(String moveId) {
        var m = stage.move(moveId);
        // The finale needs a server level; otherwise nothing changes and 0 is returned.
        if (m == null || !(body.mob().level() instanceof ServerLevel server)) return 0;
        breakMove();
        defeated = true;
        // The boss is marked defeated even when there is no target and the move never starts.
        var foe = target;
        if (foe == null) return 0;
        begin(server, m, server.getGameTime());
        return m.ticks();
    }

    /// Forces the next move selection.
    public void force(String moveId) { forced = moveId; }

    public void tick(ServerLevel level, long now) {
        var mob = body.mob();
        if (defeated) {
            // While defeated, only a move already running (the kneel or a finale) keeps stepping;
            // no new move is chosen.
            if (move != null) step(level, now); // finish the kneel
            return;
        }
        var foe = target;
        if (foe == null || !foe.isAlive() || foe.level() != mob.level()) {
            if (move != null) breakMove();
            body.stand();
            return;
        }
        // Phases advance before the stun check, so health crossings register while stunned.
        checkPhase();
        if (now < stunUntil) return; // stunned: holds still, no swing
        if (move != null) { step(level, now); return; }

        var dist = horizontal(mob.position(), foe.position());
        if (forced != null) {
            var m = stage.move(forced);
            forced = null;
            // A forced move skips rest, range and cooldown checks; an unknown id is dropped and
            // normal choice follows.
            if (m != null) { begin(level, m, now); return; }
        }
        if (now < restUntil) { body.circle(foe, side, 4.5); return; }

        var picked = choose(dist, now, mob.getRandom().nextDouble());
        if (picked == null) {
            if (dist < KEEP_DISTANCE - 1) body.circle(foe, side, 4.0);
            else body.approach(foe, dist > KEEP_DISTANCE + 5);
            return;
        }
        begin(level, picked, now);
    }

    /// Weighted pick over the current pool by range and off-cooldown, or null when nothing qualifies.
    BossData.@Nullable Move choose(double dist, long now, double roll) {
        List<BossData.Move> legal = new ArrayList<>();
        int total = 0;
        for (var id : pool()) {
            var m = stage.move(id);
            if (m == null || m.event() != null) continue;
            // The last move is skipped only when the pool has another id, so a single-move pool
            // can repeat.
            if (id.equals(last) && pool().size() > 1) continue;
            if (now < readyAt.getOrDefault(id, 0L)) continue;
            if (dist < m.min() || dist > m.max()) continue;
            legal.add(m);
            total += m.weight();
        }
        if (legal.isEmpty()) return null;
        // The roll is expected in [0,1). Example: weights 3 and 1, roll 0.8 gives pick 3, so the
        // second move is chosen.
        int pick = (int) (roll * total);
        for (var m : legal) {
            if ((pick -= m.weight()) < 0) return m;
        }
        // Fallback for a roll of 1.0 or more, and for weights summing to zero or less.
        return legal.getLast();
    }

    List<String> pool() {
        var phases = stage.phases();
        // With no phases, every stage move is in the pool; the phase index is clamped to the last
        // phase.
        return phases.isEmpty() ? List.copyOf(stage.moves().keySet())
                : phases.get(Math.min(phase, phases.size() - 1)).moves();
    }

    /// Walks to the highest earned phase (thresholds descend; crossing one opens its move).
    private void checkPhase() {
        var phases = stage.phases();
        var mob = body.mob();
        // Zero max health counts as full health, which avoids a division by zero.
        float share = mob.getMaxHealth() > 0 ? mob.getHealth() / mob.getMaxHealth() : 1f;
        while (!locked && phase + 1 < phases.size()
                && phases.get(phase + 1).at() < phases.get(phase).at()
                && share <= phases.get(phase + 1).at() + 0.0001) {
            phase++;
            var reached = phases.get(phase);
            count("phase_" + phase);
            listener.onPhase(phase, reached);
            if (reached.opens() != null && stage.move(reached.opens()) != null) {
                // A running non-signature move is broken so the opener starts next.
                if (move != null && !move.signature()) breakMove();
                forced = reached.opens();
            }
        }
    }

    void begin(ServerLevel level, BossData.Move m, long now) {
        var foe = target;
        var mob = body.mob();
        if (foe == null) return;
        move = m;
        start = now;
        last = m.id();
        shapes.clear();
        tellIds.clear();
        frame = BossFrame.of(mob.position(), foe.position(), m.range());
        mob.getNavigation().stop();
        body.stand();
        face(frame.yaw());
        count("move"); count("move:" + m.id());
        if (m.vfx() != null && m.kido() == null) {
            KidoCues.cast(mob, m.vfx(), frame.origin(), frame.yaw(), 0f, foe.position(), foe, 0);
            count("vfx");
        }
        if (m.event() != null) {
            count("event:" + m.event());
            listener.onEvent(m.event(), m);
        }
        if (m.cooldown() > 0) readyAt.put(m.id(), now + m.cooldown());
        step(level, now);
    }

    /// One beat of the running move: place telegraphs, reposition/fade, land hits, finish.
    void step(ServerLevel level, long now) {
        var m = move;
        if (m == null) return;
        // Ticks since the move began; tick 0 is the step run from begin.
        int t = (int) (now - start);
        // Past the last tick, the move ends before doing anything further.
        if (t > m.ticks()) { finish(now); return; }
        var mob = body.mob();
        setArmour(m.armoured(t));
        for (var c : m.clips()) if (c.at() == t) body.playClip(c.clip(), c.ticks());
        var p = m.at(t);
        var before = m.at(t - 1);
        // The boss is moved only when the path point changed since the previous tick, so it is not
        // teleported every tick.
        if (t > 0 && (p.x() != before.x() || p.y() != before.y() || p.z() != before.z())) {
            slide(level, frame.point(p.x(), p.y(), p.z()));
        }
        face(frame.facing(p.yaw()));
        if (p.hidden() && !before.hidden()) body.hide(hiddenRun(m, t));
        for (int a : m.afterimages()) if (a == t) body.afterimage(0);

        var tells = m.tells();
        for (int i = 0; i < tells.size(); i++) {
            var tell = tells.get(i);
            if (tell.t0() != t) continue;
            var shape = shape(tell);
            shapes.put(i, shape);
            count("tell");
            // Kido moves keep the warning up until the kido lands.
            int hitAt = m.kido() != null ? Math.max(tell.hit(), m.kidoLands()) : tell.hit();
            long id = GroundTelegraph.show(level, mob, shape,
                    Math.max(1, hitAt - tell.t0()),
                    Math.max(1, tell.activeTo() - tell.activeFrom() + 1));
            tellIds.add(id);
        }

        var foe = target;
        // Kido moves cast once at kidoAt and never land scripted hits; no damage is dealt once
        // defeated.
        if (foe != null && !defeated && m.kido() != null && t == m.kidoAt()) {
            if (body.castKido(m.kido(), foe)) count("kido:" + m.kido());
        } else if (foe != null && !defeated && m.kido() == null) {
            for (var h : m.hits()) if (h.tick() == t) hit(level, m, h, foe);
        }
        // Ends on the final tick itself, so a move lasts ticks+1 steps, from 0 to ticks.
        if (t >= m.ticks()) finish(now);
    }

    private int hiddenRun(BossData.Move m, int t) {
        int n = 0;
        while (t + n <= m.ticks() && m.at(t + n).hidden()) n++;
        return Math.max(1, n);
    }

    TelegraphShape shape(BossData.Tell tell) {
        var at = frame.point(tell.x(), 0, tell.z());
        float yaw = frame.headingYaw(tell.heading());
        return switch (tell.kind()) {
            case "lane" -> TelegraphShape.lane(at, yaw, tell.halfWidth(), 0, tell.length());
            // Cone half-angle is never narrower than 5.
            case "cone" -> TelegraphShape.cone(at, yaw, tell.radius(), Math.max(5, tell.halfAngle()));
            case "ring" -> TelegraphShape.ring(at, tell.inner(), tell.radius());
            // Unknown kinds fall back to a circle.
            default -> TelegraphShape.circle(at, tell.radius());
        };
    }

    void hit(ServerLevel level, BossData.Move m, BossData.Hit h, LivingEntity foe) {
        var mob = body.mob();
        boolean lands;
        if (h.melee()) {
            // Lands when the spot is inside the foe's inflated box, or within reach
            // horizontally at roughly the boss's height.
            var spot = frame.point(h.x(), h.y(), h.z());
            var box = foe.getBoundingBox().inflate(h.radius());
            lands = box.contains(spot)
                    || (horizontal(spot, foe.position()) <= h.radius() + foe.getBbWidth() * 0.5
                    && Math.abs(foe.getY() - mob.getY()) < 3);
        } else {
            // A negative tell index falls back to whichever shown tell is active at the hit tick.
            var shape = h.tell() >= 0 ? shapes.get(h.tell()) : activeShape(m, h.tick());
            lands = shape != null
                    ? shape.hits(foe)
                    : horizontal(frame.point(h.x(), h.y(), h.z()), foe.position()) <= h.radius() + foe.getBbWidth() * 0.5;
        }
        if (!lands) return;
        // Damage scales with the foe's max health; for example 0.1 × power 1.5 × 20 gives 3.
        float damage = h.damage() * power * foe.getMaxHealth();
        boolean hurt = AbilityHurtSound.muted(() -> foe.hurtServer(level,
                h.melee() ? mob.damageSources().mobAttack(mob) : mob.damageSources().indirectMagic(mob, mob), damage));
        if (!hurt) return;
        count(h.melee() ? "hit_melee" : "hit_energy");
        // An empty per-hit effect means the move's default target effect is used.
        String status = !h.effect().isEmpty() ? h.effect() : m.targetEffect();
        // Effects apply only when the hurt call reported damage.
        if (status != null) effect(level, foe, status);
    }

    /// The latest shown tell whose active window, padded a tick each side, covers the tick.
    private @Nullable TelegraphShape activeShape(BossData.Move m, int tick) {
        for (int i = m.tells().size() - 1; i >= 0; i--) {
            var t = m.tells().get(i);
            if (tick >= t.activeFrom() - 1 && tick <= t.activeTo() + 1 && shapes.containsKey(i)) {
                return shapes.get(i);
            }
        }
        return null;
    }

    void effect(ServerLevel level, LivingEntity foe, String status) {
        switch (status) {
            case "pin" -> foe.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 6, false, false, true));
            case "poison" -> foe.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1, false, false, true));
            // hurtMarked makes the server send the new velocity to the client.
            case "knockup" -> { foe.push(0, 0.7, 0); foe.hurtMarked = true; }
            default -> { }
        }
    }

    void finish(long now) {
        var m = move;
        move = null;
        setArmour(false);
        body.stopClip();
        // A kneel does not set rest or side; the boss stays posed.
        if (m != null && "kneel".equals(m.event())) {
            if (!m.clips().isEmpty()) {
                // Hold the dropped pose.
                body.playClip(m.clips().getLast().clip(), 12_000);
            }
            return;
        }
        side = body.mob().getRandom().nextBoolean() ? 1 : -1;
        var curr = stage.phases().isEmpty() ? null : stage.phases().get(Math.min(phase, stage.phases().size() - 1));
        int rest = REST_MIN + body.mob().getRandom().nextInt(REST_SPREAD);
        // Example: phase 2 with a roll of 15 gives 9 ticks; rest never drops below 4.
        if (curr != null && phase > 0) rest = Math.max(4, rest - 3 * phase);
        restUntil = now + rest;
    }

    /// Cancels the running move: its telegraphs and cue vanish and armour drops.
    public void breakMove() {
        var mob = body.mob();
        if (mob.level() instanceof ServerLevel server) {
            for (long id : tellIds) GroundTelegraph.cancel(server, mob, id);
        }
        tellIds.clear();
        shapes.clear();
        if (move != null && move.vfx() != null) KidoCues.cancel(mob, move.vfx());
        move = null;
        setArmour(false);
    }

    /// The boss's attack was met: a parry breaks the move and stuns the boss briefly;
    /// anything else is ignored.
    public void onAttackDefended(boolean parried, long now) {
        if (!parried) return;
        count("parried");
        breakMove();
        // Stunned for 4 ticks, then at least 6 more ticks of rest before the next pick.
        stunUntil = now + 4;
        restUntil = Math.max(restUntil, stunUntil + 6);
        body.staggerClip(4);
    }

    /// Absorbs a killing blow: the boss is set to 1 HP, breaks its move, kneels via the
    /// stage's "kneel" event move and reports defeat. Later calls are absorbed as well.
    /// Always returns true.
    public boolean absorbLethal(ServerLevel level, long now) {
        if (defeated) return true;
        defeated = true;
        count("defeated");
        breakMove();
        var mob = body.mob();
        mob.setHealth(1f);
        mob.getNavigation().stop();
        var kneel = stage.byEvent("kneel");
        // With no target, the kneel is skipped but defeat is still reported.
        if (kneel != null && target != null) begin(level, kneel, now);
        listener.onDefeated();
        return true;
    }

    private void slide(ServerLevel level, Vec3 to) {
        var mob = body.mob();
        var box = mob.getDimensions(mob.getPose()).makeBoundingBox(to);
        // If the spot is blocked, one block higher is tried; if that is blocked too, the boss
        // stays put.
        if (!level.noCollision(mob, box)) {
            to = to.add(0, 1, 0); // step up one block out of the collision
            if (!level.noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(to))) return;
        }
        mob.teleportTo(to.x, to.y, to.z);
        mob.setDeltaMovement(Vec3.ZERO);
    }

    private void face(float yaw) {
        var mob = body.mob();
        yaw = Mth.wrapDegrees(yaw);
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.yBodyRot = yaw;
    }

    private void setArmour(boolean on) {
        if (armoured == on) return;
        armoured = on;
        var k = body.mob().getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // Full knockback immunity while armoured, 0.6 otherwise.
        if (k != null) k.setBaseValue(on ? 1.0 : 0.6);
    }

    /**
     * Distance on the X–Z plane only; height is ignored.
     */
    static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
