package net.mcreator.bleachcraft.ability.visionary;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.VisionaryCuePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One Visionary cast, as a server-side state machine.
 *
 * <p>It runs the cast's timeline events on the server tick by tick, sends cues to clients so they
 * can render the cast, and releases the locks it holds when cancelled. Payload details stay inside
 * {@link #cue}, so concrete casts only express their own choices and event effects.</p>
 */
abstract class VisionaryCast {
    final LivingEntity caster;
    final UUID casterId;
    final UUID ownerId;
    final ServerLevel level;
    final long castTick;
    final int slot;
    final char move;
    final boolean enhanced;
    final boolean limitless;
    final String key;
    final VisionaryTimelines.Cast timeline;
    final String source;
    final long seed;
    Vec3 feet;
    float yaw;
    LivingEntity target;
    Vec3 cueTargetFeet;
    Vec3 lastTargetFeet; // last known position of a live target in this level
    long timelineStart = -1L;
    int lastRun = -1;
    int digs;
    boolean ended;
    final Set<LivingEntity> controlled = new LinkedHashSet<>();

    VisionaryCast(LivingEntity caster, LivingEntity owner, int slot, char move,
            boolean enhanced, boolean limitless, LivingEntity target, Vec3 targetFeet) {
        this.caster = caster;
        this.casterId = caster.getUUID();
        this.ownerId = owner.getUUID();
        this.level = (ServerLevel) caster.level();
        this.castTick = level.getGameTime();
        this.slot = slot;
        this.move = move;
        this.enhanced = enhanced;
        this.limitless = limitless;
        this.key = VisionaryTimelines.key(move, enhanced, limitless);
        this.timeline = VisionaryTimelines.get(key);
        this.source = "visionary_" + key.toLowerCase(Locale.ROOT);
        // The seed mixes the caster's UUID with the cast tick, so two casts by one caster on
        // different ticks get different seeds.
        this.seed = caster.getUUID().getMostSignificantBits() ^ (castTick * -7046029254386353131L);
        this.feet = caster.position();
        this.yaw = caster.getYRot();
        this.target = target;
        // Cue target falls back from the given point to the target's position to the caster's own
        // feet, so it is never null.
        this.cueTargetFeet = targetFeet != null ? targetFeet
                : target != null ? target.position() : feet;
        this.lastTargetFeet = cueTargetFeet;
    }

    /** Starts the timeline at the current tick. */
    void start() {
        startTimeline(level.getGameTime(), 0);
    }

    /** Cooldown/lock policy: true while the cast still owns the caster. */
    abstract boolean busy(int age);

    /** Tick-phase behaviour. Return true the tick the whole cast is finished. */
    abstract boolean step(int age, int t);

    /** Events the base class does not handle itself; the base ignores them. */
    void onEvent(VisionaryTimelines.Event event, int t) {
    }

    /** Visual-only events; the base ignores them. */
    void onVisual(VisionaryTimelines.Event event, int t) {
    }

    /** Whether a timeline sound event with this key should be played. */
    boolean playsSound(String key) {
        return true;
    }

    /** True while the cast is moving its caster. */
    boolean movesCaster() {
        return false;
    }

    final boolean tick() {
        // Age counts from construction, not from the timeline start; it keeps rising across
        // timeline restarts.
        int age = (int) (level.getGameTime() - castTick);
        refreshTarget();
        int t = -1;
        // A negative start means the timeline has not begun, for example while Cookie is still
        // rushing; only step runs then.
        if (timelineStart >= 0L) {
            t = (int) (level.getGameTime() - timelineStart);
            // Every tick from lastRun + 1 through t is run, so a skipped server tick still fires
            // its events exactly once and in order.
            if (timeline != null) for (int k = lastRun + 1; k <= t; k++)
                for (VisionaryTimelines.Event event : timeline.at(k)) runEvent(event, k);
            // Max keeps lastRun from moving backwards if the start is pushed later.
            lastRun = Math.max(lastRun, t);
        }
        boolean done = step(age, t);
        // The ended check keeps end from running again on a later tick that also reports done.
        if (done && !ended) end();
        return done;
    }

    /** Marks the cast as finished. */
    void end() {
        ended = true;
    }

    /** Safety cancellation: free every control and lock this cast holds. */
    void cancel() {
        if (ended) return;
        ended = true; // set first so a repeated call returns early
        // Only entities taken through control are tracked here; locks placed some other way are
        // not released by this loop.
        for (LivingEntity e : controlled) GintoServer.releaseControl(e, source);
        controlled.clear();
        CombatControlService.clearMovementLock(caster);
        CombatControlService.clearAbilityLock(caster);
        VisionaryReworkServer.stopAnimation(caster);
        cue(VisionaryCuePayload.Kind.CANCEL, List.of(), List.of());
    }

    void startTimeline(long start, int from) {
        timelineStart = start;
        // Events before from are treated as already run, so a timeline started mid-way skips its
        // earlier ticks.
        lastRun = from - 1;
        // Each start or restart sends a fresh CAST cue, so clients resync to the new
        // timelineStart.
        cue(VisionaryCuePayload.Kind.CAST, List.of(), List.of());
    }

    private void runEvent(VisionaryTimelines.Event event, int t) {
        switch (event.type()) {
        case "sound" -> {
            String sound = event.str("key", "");
            if (playsSound(sound)) {
                VisionaryReworkServer.sound(level, soundAt(sound), sound,
                        (float) event.num("volume", 1), (float) event.num("pitch", 1));
            }
        }
        case "shake" -> shake(event.num("radius", 16), (int) event.num("ticks", 6),
                event.num("intensity", 0.6));
        case "crater" -> onCrater(event, t);
        case "trench" -> onTrench(event, t);
        case "clip" -> {
            if ("caster".equals(event.str("who", ""))) {
                String clip = event.str("clip", "");
                VisionaryReworkServer.animate(caster, clip, clipTicks(clip, t),
                        VisionaryReworkServer.isLoopClip(clip));
            }
        }
        // These events only drive client visuals, so the server passes them to onVisual instead of
        // handling them.
        case "vfx", "remove", "rack", "emit", "emit_stop", "burst", "space",
                "dummies", "end", "mega_crater" -> onVisual(event, t);
        default -> onEvent(event, t);
        }
    }

    int clipTicks(String clip, int t) {
        // A one-shot clip plays for its own length; a looping clip runs until the next caster
        // clip, or to the end of the timeline.
        if (!VisionaryReworkServer.isLoopClip(clip)) return VisionaryReworkServer.clipTicks(clip);
        if (timeline != null) for (VisionaryTimelines.Event event : timeline.events()) {
            if (event.tick() > t && "clip".equals(event.type()) && "caster".equals(event.str("who", ""))) {
                // Example: at t = 10 with the next caster clip at tick 25, the loop lasts 15
                // ticks.
                return event.tick() - t;
            }
        }
        // With no timeline the loop lasts 20 ticks; with one it is never shorter than 1 tick.
        return timeline != null ? Math.max(1, timeline.length() - t) : 20;
    }

    // --- Timeline primitives shared by the casts ---------------

    /** Digs a crater at the event's resolved position. */
    void onCrater(VisionaryTimelines.Event event, int t) {
        Vec3 at = resolve(event, "pos");
        if (at != null) crater(at, event.num("radius", 2), (int) event.num("depth", 1));
    }

    /** Cuts a bowed trench between the event's resolved endpoints. */
    void onTrench(VisionaryTimelines.Event event, int t) {
        Vec3 from = resolve(event, "from");
        Vec3 to = resolve(event, "to");
        if (from != null && to != null) {
            gouge(from, to, Math.abs(event.num("bow", 0)), event.num("width", 1),
                    (int) event.num("depth", 1));
        }
    }

    /** Resolves an event position relative to the caster, the target, or the cue target feet. */
    Vec3 resolve(VisionaryTimelines.Event event, String field) {
        String anchor = event.anchor(field);
        // A mixed anchor reads the separate field_target offset and places it from the cue target
        // feet fixed at the cast start, not the live target.
        if ("mixed".equals(anchor)) {
            Vec3 off = event.vec(field + "_target");
            return off == null ? null : VisionaryTimelines.targetToWorld(cueTargetFeet, yaw, off);
        }
        Vec3 p = event.vec(field);
        if (p == null) return null;
        // Target-anchored points follow the last live target position through targetFeet.
        if ("target".equals(anchor)) return VisionaryTimelines.targetToWorld(targetFeet(), yaw, p);
        return VisionaryTimelines.toWorld(feet, yaw, p);
    }

    /** Where a sound plays: at the caster for caster sounds, otherwise at the target. */
    Vec3 soundAt(String key) {
        return VisionaryReworkServer.isCasterSound(key)
                ? caster.position().add(0, 1, 0) : targetFeet().add(0, 1, 0);
    }

    void refreshTarget() {
        // The last position is updated only while the target is alive, present and in this level,
        // so a dead or moved-away target leaves its final spot.
        if (target != null && target.isAlive() && !target.isRemoved() && target.level() == level) {
            lastTargetFeet = target.position();
        }
    }

    Vec3 targetFeet() {
        return lastTargetFeet != null ? lastTargetFeet : cueTargetFeet;
    }

    boolean targetAlive() {
        return target != null && target.isAlive() && !target.isRemoved() && target.level() == level;
    }

    boolean targetValid() {
        return targetAlive() && valid(target);
    }

    /** The owning entity, looked up by its UUID. */
    LivingEntity owner() {
        return GintoServer.caster(level.getServer(), level, ownerId);
    }

    boolean valid(LivingEntity e) {
        return VisionaryReworkServer.isValidTarget(owner(), caster, e);
    }

    double scale() {
        return 1;
    }

    /** The release move this cast's damage is scaled as, or null when it is none. */
    String releaseMove() {
        return null;
    }

    boolean damage(LivingEntity e, double amount) {
        LivingEntity owner = owner();
        String release = releaseMove();
        // Writing !(amount <= 0) also rejects NaN, which fails every comparison.
        return owner != null && !(amount <= 0) && valid(e)
                && (release == null ? GintoServer.damage(level, owner, e, amount * scale())
                        : GintoServer.damage(level, owner, e, amount * scale(), "visionary", release));
    }

    /** Enemies of the owner near a point; empty if the owner is gone. */
    List<LivingEntity> enemiesNear(Vec3 at, double radius) {
        LivingEntity owner = owner();
        return owner == null ? List.of() : VisionaryReworkServer.enemiesNear(
                level, owner, caster, at, radius);
    }

    void control(LivingEntity e, int ticks, boolean root) {
        if (e == null || !e.isAlive() || ticks <= 0) return;
        CombatControlService.apply(caster, e, CombatControlRequest.hardCc(ticks)
                .lockAbilities(true).lockMovement(root).zeroMotion(root).source(source).build());
        // A LinkedHashSet ignores duplicates, so controlling one entity twice still needs only one
        // release.
        controlled.add(e); // tracked so cancel() can release it
    }

    /** Locks the caster's abilities, and optionally its movement, for the given ticks. */
    void lockCaster(int ticks, boolean movementPhases) {
        if (ticks <= 0) return;
        if (movementPhases) {
            CombatControlService.lockMovement(caster, caster, ticks, source);
        }
        CombatControlService.lockAbilities(caster, ticks);
    }

    /** Releases control of an entity before its lock runs out. */
    void release(LivingEntity e) {
        if (e == null) return;
        GintoServer.releaseControl(e, source);
        controlled.remove(e);
    }

    void crater(Vec3 at, double radius, int depth) {
        crater(at, radius, depth, 0);
    }

    void crater(Vec3 at, double radius, int depth, int lip) {
        // digs++ gives each dig of this cast its own index; together with castTick it tells the
        // digs apart.
        VisionaryReworkServer.crater(level, caster, source, castTick, digs++, at, radius, depth, lip);
    }

    void slam(Vec3 at, double radius, int depth, int cracks, double crackLength) {
        VisionaryReworkServer.slam(level, caster, source, castTick, digs++,
                at, radius, depth, cracks, crackLength);
    }

    void impact(Vec3 at, double radius, int depth) {
        VisionaryReworkServer.impact(level, caster, source, castTick, digs++, at, radius, depth);
    }

    /**
     * Cuts a trench from {@code from} to {@code to}, bowed along a sine away from the caster, in
     * {@link #GOUGE_PIECES} straight segments.
     */
    void gouge(Vec3 from, Vec3 to, double bow, double width, int depth) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double len = Math.hypot(dx, dz);
        // A trench with its ends closer than about a millionth of a block is skipped, which also
        // avoids dividing by zero.
        if (len < 1.0e-6) return;
        Vec3 side = new Vec3(-dz / len, 0, dx / len);
        Vec3 out = from.subtract(caster.position());
        // The side normal is flipped to point away from the caster, so the bow always bulges
        // outward.
        if (side.x * out.x + side.z * out.z < 0) side = side.scale(-1);
        Vec3 prev = from;
        for (int i = 1; i <= GOUGE_PIECES; i++) {
            double s = i / (double) GOUGE_PIECES;
            // The offset is a half sine, zero at both ends. Example: bow 1 over a 10-block trench
            // peaks at 1.8 blocks at the midpoint.
            Vec3 p = from.lerp(to, s).add(side.scale(bow * 0.18 * len * Math.sin(Math.PI * s)));
            VisionaryReworkServer.gouge(level, caster, source, castTick, digs++, prev, p, width, depth);
            prev = p;
        }
    }

    static final int GOUGE_PIECES = 4;

    void shake(double radius, int ticks, double intensity) {
        Vec3 at = shakeAt();
        BleachNetwork.sendVisionaryCue(caster, VisionaryCuePayload.of(caster.getId(),
                VisionaryCuePayload.Kind.SHAKE, key, timelineStart >= 0 ? timelineStart : castTick,
                at, yaw, -1, at, (float) radius, ticks, (float) intensity));
    }

    Vec3 shakeAt() {
        return targetFeet();
    }

    void cue(VisionaryCuePayload.Kind kind, List<Vec3> points, List<Float> values) {
        cue(kind, cueFeet(), points, values);
    }

    void cue(VisionaryCuePayload.Kind kind, Vec3 at, List<Vec3> points, List<Float> values) {
        BleachNetwork.sendVisionaryCue(caster, new VisionaryCuePayload(caster.getId(), kind,
                key, timelineStart >= 0 ? timelineStart : castTick, at, yaw,
                cueTargetId(), cueTargetFeet, new ArrayList<>(points), new ArrayList<>(values)));
    }

    Vec3 cueFeet() {
        return feet;
    }

    int cueTargetId() {
        return target != null ? target.getId() : -1;
    }
}
