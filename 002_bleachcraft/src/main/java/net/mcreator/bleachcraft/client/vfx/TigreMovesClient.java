/*
 * Turns Tigre move payloads from the server into client-side runs and draws them. `accept`
 * creates, ends, re-places or cuts a `Run` keyed by caster id and cast id, or adds an event to it.
 * Each client tick drops expired runs, samples the positions of the bodies each run follows,
 * refreshes the caster's accent colour and holds driven entities' interpolation at one tick. At
 * render time a live run is prepared once for the partial-tick time, which converts its
 * world-space events into the frame of its latest placement. The after-level pass then sends
 * `TigreMotion.build` output to `PanteraVfxBatch`, and the custom geometry pass draws ghosts and
 * fangs. `RUNS` and `DRIVEN` are static, shared by every handler, and cleared on logout or when no
 * level is loaded.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreFrame;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMotion;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreTracks;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.TigreMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Client side of Tigre moves: keeps one run per cast from the server's payloads, tracks
 * the bodies each cast names, and draws the move's clip effects, ghost bodies and fangs.
 */
public final class TigreMovesClient {
    /**
     * Runs whose latest placement origin is farther than this from the camera are skipped by both
     * draw passes; the check compares squared distances against 128 * 128 = 16384.
     */
    private static final double VIEW = 128.0;
    /**
     * Measured in frame pixels, sixteen per block, because `cull` scales the eye by 16; 20 is one
     * and a quarter blocks before sprite size is added.
     */
    private static final double EYE_NEAR = 20.0;
    /**
     * When a start pushes the count past this, the oldest runs are dropped from the front of
     * `RUNS`.
     */
    private static final int MAX_RUNS = 48;
    private static final double RING_HIT_WINDOW = 0.026; // Cola: hits farther than this from the first clip hit are passes (s)
    private static final List<Run> RUNS = new ArrayList<>();
    // entity id -> last game tick to keep its interpolation at one tick
    private static final Map<Integer, Long> DRIVEN = new HashMap<>();
    private static final double DRAWN_LAG = 3.0 / 60.0;
    /**
     * `accept` calls `register` on every payload, so this flag keeps the listeners from being
     * added more than once.
     */
    private static boolean registered;

    private TigreMovesClient() {}

    public static void register() {
        if (registered) return;
        registered = true;
        PanteraVfxBatch.register();
        // The after-level pass runs at HIGH priority; the submit and tick listeners use the
        // default priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, TigreMovesClient::afterLevel);
        NeoForge.EVENT_BUS.addListener(TigreMovesClient::submit);
        NeoForge.EVENT_BUS.addListener(TigreMovesClient::tick);
        // Logging out forgets every run and every driven window, so nothing carries over into the
        // next world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            RUNS.clear();
            DRIVEN.clear();
        });
    }

    /**
     * Keeps `id`'s interpolation at one tick for `seconds` plus six ticks. The local
     * player is never driven.
     */
    static void drive(Minecraft mc, int id, double seconds) {
        // Does nothing without a level, for a negative id, or for the local player's own id.
        if (mc.level == null || id < 0 || mc.player != null && id == mc.player.getId()) return;
        // The window ends `ceil(seconds * 20)` ticks from now plus six ticks of slack; for
        // example, 0.75 s at game time 1000 ends at 1000 + 15 + 6 = 1021.
        long until = mc.level.getGameTime() + (long) Math.ceil(Math.max(0, seconds) * 20.0) + 6L;
        // Merging with max means a shorter later request never cuts an existing window short.
        DRIVEN.merge(id, until, Math::max);
        var e = mc.level.getEntity(id);
        // Applied at once so the entity uses one-tick interpolation before the next `tickDriven`
        // pass reasserts it.
        if (e != null && e.getInterpolation() != null) e.getInterpolation().setInterpolationLength(1);
    }

    /**
     * Holds each {@link #DRIVEN} entity's interpolation at one tick until its window ends,
     * then restores three ticks and forgets it.
     */
    private static void tickDriven(Minecraft mc, long now) {
        // An explicit iterator is used so that finished entries can be removed while walking the
        // map.
        Iterator<Map.Entry<Integer, Long>> it = DRIVEN.entrySet().iterator();
        while (it.hasNext()) {
            var d = it.next();
            var e = mc.level.getEntity(d.getKey());
            // Past 256 entries, every entry visited in this pass counts as over, which empties the
            // map in one tick.
            boolean over = now > d.getValue() || DRIVEN.size() > 256;
            if (e != null && e.getInterpolation() != null)
                e.getInterpolation().setInterpolationLength(over ? 3 : 1);
            // Entries are kept only while their window is open and the entity is loaded; an
            // unloaded entity is forgotten and gets no restore.
            if (!over && e != null) continue;
            it.remove();
        }
    }

    /**
     * Payload kinds: 0 starts a run, 1 ends it, 2 adds a placement, 3 cuts it, 4 records an event;
     * any other kind is ignored, as is any payload while no level is loaded.
     */
    public static void accept(TigreMovePayload p) {
        register();
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        switch (p.kind()) {
            case 0 -> {
                // start: only moves with a clip and a track become runs
                var move = TigreMoves.Move.byOrdinal(p.move());
                var clip = move == null ? null : move.facts();
                var track = move == null ? null : TigreTracks.track(move.clip);
                if (clip == null || track == null) return;
                // A repeated start for the same caster and cast replaces the old run, so at most
                // one run exists per pair.
                RUNS.removeIf(r -> r.casterId == p.casterId() && r.castId == p.castId());
                var run = new Run(p.casterId(), p.castId(), move, clip, track, p.tick(), p.origin(),
                        p.yaw(), p.target(), p.targetId());
                var caster = mc.level.getEntity(p.casterId());
                // Accent and gender are read from the caster once here; `tick` keeps the accent
                // current, but `female` stays as first read.
                run.accent = accent(caster);
                run.female = female(caster);
                run.follow(mc, run.targetId); // start the target's position history
                // Appended at the end, so `RUNS` stays in arrival order and trimming from the
                // front drops the oldest.
                RUNS.add(run);
                while (RUNS.size() > MAX_RUNS) RUNS.removeFirst();
            }
            // Ending a cast removes its run immediately, whatever its clip time.
            case 1 -> RUNS.removeIf(r -> r.casterId == p.casterId() && r.castId == p.castId());
            case 2 -> {
                // a new placement of the caster
                var run = find(p.casterId(), p.castId());
                if (run == null) return;
                // A landing time left by a blink event wins; otherwise the payload tick becomes
                // clip seconds, so a tick 30 after start gives 1.5.
                double from = Double.isFinite(run.pendingFrom) ? run.pendingFrom
                        : (p.tick() - run.start) / 20.0;
                // The pending blink time is used by only one placement.
                run.pendingFrom = Double.NaN;
                run.frames.add(new Placed(from, p.origin(), p.yaw()));
                run.target = p.target();
                // `follow` skips ids it already tracks, and a negative id keeps the previous
                // target's history without starting a new one.
                if (p.targetId() >= 0 && p.targetId() != run.targetId) run.follow(mc, p.targetId());
                run.targetId = p.targetId();
            }
            case 3 -> {
                // cut: the first cut time wins
                var run = find(p.casterId(), p.castId());
                // Clamped to zero; once `cutAt` holds a number, later cut payloads leave it
                // unchanged.
                if (run != null && Double.isNaN(run.cutAt)) run.cutAt = Math.max(0, (p.tick() - run.start) / 20.0);
            }
            case 4 -> {
                var run = find(p.casterId(), p.castId());
                if (run != null) run.event(mc, p);
            }
            default -> {}
        }
    }

    /**
     * Linear scan; because a start removes any earlier run with the same pair, the first match is
     * the only one.
     */
    private static Run find(int casterId, int castId) {
        for (var r : RUNS) if (r.casterId == casterId && r.castId == castId) return r;
        return null;
    }

    /** A placement of the caster, valid from clip time {@code from}. */
    record Placed(double from, net.minecraft.world.phys.Vec3 origin, float yaw) {}

    /** Timestamped positions of a body. */
    static final class Hist {
        /**
         * The entity id whose positions are recorded.
         */
        final int id;
        // game ticks, ascending
        long[] ticks = new long[32];
        /**
         * Kept at three times the length of `ticks` so both arrays grow and shift together.
         */
        double[] xyz = new double[96]; // x, y, z per tick
        int n;
        Hist(int id) { this.id = id; }

        void add(long tick, net.minecraft.world.phys.Vec3 p) {
            // older ticks are ignored; a repeat of the newest tick replaces it
            if (n > 0 && ticks[n - 1] >= tick) {
                if (ticks[n - 1] == tick) set(n - 1, tick, p);
                return;
            }
            // Capacity doubles from 32 up to 512; at 512 the newest 256 samples are moved to the
            // front and `n` drops to 256.
            if (n == ticks.length) {
                // past 512 samples the older half is dropped instead of growing
                if (n >= 512) { System.arraycopy(ticks, n / 2, ticks, 0, n - n / 2);
                    System.arraycopy(xyz, n / 2 * 3, xyz, 0, (n - n / 2) * 3); n -= n / 2; }
                else { ticks = java.util.Arrays.copyOf(ticks, n * 2); xyz = java.util.Arrays.copyOf(xyz, n * 6); }
            }
            set(n++, tick, p);
        }
        private void set(int i, long tick, net.minecraft.world.phys.Vec3 p) {
            ticks[i] = tick; xyz[i * 3] = p.x; xyz[i * 3 + 1] = p.y; xyz[i * 3 + 2] = p.z;
        }

        /**
         * `time` is in game ticks and may be fractional; returns null only when no sample exists.
         */
        net.minecraft.world.phys.Vec3 at(double time) {
            if (n == 0) return null;
            // read one tick behind, interpolating between samples and clamping at the ends
            double q = time - 1.0;
            if (q <= ticks[0]) return new net.minecraft.world.phys.Vec3(xyz[0], xyz[1], xyz[2]);
            if (q >= ticks[n - 1])
                return new net.minecraft.world.phys.Vec3(xyz[(n - 1) * 3], xyz[(n - 1) * 3 + 1], xyz[(n - 1) * 3 + 2]);
            int lo = 0, hi = n - 1;
            // Binary search that ends with `ticks[lo] <= q < ticks[hi]`, since `q` lies strictly
            // inside the sampled range here.
            while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (ticks[mid] <= q) lo = mid; else hi = mid; }
            // For samples at ticks 100 and 102 and q = 101, w = 0.5; the max of one guards the
            // divisor.
            double w = (q - ticks[lo]) / Math.max(1, ticks[hi] - ticks[lo]);
            return new net.minecraft.world.phys.Vec3(
                    xyz[lo * 3] + (xyz[hi * 3] - xyz[lo * 3]) * w,
                    xyz[lo * 3 + 1] + (xyz[hi * 3 + 1] - xyz[lo * 3 + 1]) * w,
                    xyz[lo * 3 + 2] + (xyz[hi * 3 + 2] - xyz[lo * 3 + 2]) * w);
        }
    }

    /**
     * A reported hit in world space: clip time, struck entity id, and an optional point and
     * direction.
     */
    private record HitEv(double t, int id, net.minecraft.world.phys.Vec3 point, net.minecraft.world.phys.Vec3 dir) {}

    /**
     * A launch: clip time, flight seconds and launched entity id.
     */
    private record LaunchEv(double t, double flight, int id) {}

    /**
     * A pin; `c`, `normal` and `ground` are world-space and set only for a resolved wall pin.
     */
    private record PinEv(double t, boolean wall, net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 normal, net.minecraft.world.phys.Vec3 ground) {}

    /**
     * A block break at a world point, with its world direction; `t` already includes the 0.05 s
     * delay.
     */
    private record BreakEv(double t, net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 dir) {}

    /** A teleport's measured ends. */
    record BlinkEv(int index, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, float yawAfter) {}

    /** One Tigre cast on this client — the clip engine's world. */
    static final class Run implements TigreMotion.Ctx {
        /**
         * Caster and cast ids together identify the run for every later payload.
         */
        final int casterId;
        final int castId;
        final TigreMoves.Move move;
        final TigreMoves.Clip clip;
        final TigreTracks.Track track;
        /**
         * Game tick the cast began; clip time is `(tick - start) / 20`.
         */
        final long start;
        /**
         * Placements in arrival order; the first, valid from clip time 0, comes from the start
         * payload.
         */
        final List<Placed> frames = new ArrayList<>();
        net.minecraft.world.phys.Vec3 target;
        int targetId;
        /**
         * NaN until a cut payload arrives.
         */
        double cutAt = Double.NaN;
        /**
         * Default accent, the same colour `accent()` falls back to.
         */
        int accent = 0xFF3FC4;
        boolean female;
        /**
         * Position histories keyed by entity id; every key is also in `wanted`.
         */
        final Map<Integer, Hist> bodies = new HashMap<>();
        // every id followed, including ones whose entity was not loaded yet
        private final Set<Integer> wanted = new HashSet<>();
        /**
         * Raw world-space event records; `prepare` converts them into the latest placement's frame
         * each render time.
         */
        final List<HitEv> hits = new ArrayList<>();
        final List<Integer> pulled = new ArrayList<>();
        final List<LaunchEv> launched = new ArrayList<>();
        final List<PinEv> pinned = new ArrayList<>();
        final List<BreakEv> broken = new ArrayList<>();
        // fang launch: fire and arrival times, aim point, blade ends and target; NaN/null until fired
        double fire = Double.NaN;
        double arrive = Double.NaN;
        net.minecraft.world.phys.Vec3 fireAt;
        net.minecraft.world.phys.Vec3 fangLeft;
        net.minecraft.world.phys.Vec3 fangRight;
        int fangTarget = -1;
        final List<BlinkEv> blinks = new ArrayList<>();
        /**
         * Clip time at which the next placement takes effect, set by a blink event.
         */
        double pendingFrom = Double.NaN;
        /**
         * Clip time of the last `prepare`, read by `blinkEnds`.
         */
        private double clipNow;
        /** Until when the struck body is held by this cast, or NaN. */
        double stuckUntil = Double.NaN;
        /**
         * Render time of the last `prepare`; NaN never equals a time, so the first call always
         * runs.
         */
        private double prepared = Double.NaN;
        /**
         * Placement used as the reference frame for every conversion in this run.
         */
        private Placed bf;
        /**
         * Converted results handed out through the `Ctx` getters; cleared and refilled by each
         * `prepare`.
         */
        private final List<TigreMotion.Strike> strikes = new ArrayList<>();
        private final List<TigreMotion.NearHit> near = new ArrayList<>();
        private final List<TigreMotion.Body> pulledBodies = new ArrayList<>();
        private final List<TigreMotion.Launch> launches = new ArrayList<>();
        private final List<TigreMotion.Break> breaks = new ArrayList<>();
        private final List<TigreMotion.Pin> pins = new ArrayList<>();
        private final Map<Integer, TigreMotion.Rebase> rebases = new HashMap<>();

        Run(int casterId, int castId, TigreMoves.Move move, TigreMoves.Clip clip, TigreTracks.Track track, long start,
            net.minecraft.world.phys.Vec3 origin, float yaw, net.minecraft.world.phys.Vec3 target, int targetId) {
            this.casterId = casterId;
            this.castId = castId;
            this.move = move;
            this.clip = clip;
            this.track = track;
            this.start = start;
            this.target = target;
            this.targetId = targetId;
            // The start payload's origin and yaw become the placement valid from clip time 0.
            frames.add(new Placed(0, origin, yaw));
        }

        /**
         * Converts a possibly fractional game time into clip seconds since start at 20 ticks per
         * second.
         */
        double time(double now) { return (now - start) / 20.0; }

        double life() { return TigreMotion.life(move, this); }

        /** True unless the cast was cut at or before {@code born}. */
        boolean loosed(double born) { return Double.isNaN(cutAt) || born < cutAt; }

        /** Starts id's position history, seeded with its last two positions; retried from sample() while unloaded. */
        void follow(Minecraft mc, int id) {
            // The id goes into `wanted` before the entity lookup, so an unloaded body is retried
            // by `sample` on later ticks.
            if (id < 0 || bodies.containsKey(id)) return;
            wanted.add(id);
            var e = mc.level.getEntity(id);
            if (e == null) return;
            var h = new Hist(id);
            long now = mc.level.getGameTime();
            // Seeding the previous tick's position gives `Hist.at`, which reads one tick behind,
            // real data straight away.
            h.add(now - 1, new net.minecraft.world.phys.Vec3(e.xo, e.yo, e.zo));
            h.add(now, e.position());
            bodies.put(id, h);
        }

        void sample(Minecraft mc, long now) {
            // late arrivals: ids whose entity was not loaded when first followed
            if (wanted.size() > bodies.size()) for (int id : wanted) if (!bodies.containsKey(id)) follow(mc, id);
            for (var h : bodies.values()) {
                var e = mc.level.getEntity(h.id);
                // Dead or unloaded bodies get no new samples, so `Hist.at` clamps to their last
                // known position.
                if (e != null && e.isAlive()) h.add(now, e.position());
            }
        }

        /** The last placement valid at clip time t. */
        Placed frameAt(double t) {
            // Returns the last placement in list order whose start is at or before `t`, with 1e-6
            // of slack; before every placement's start it returns the first.
            var at = frames.getFirst();
            for (var f : frames) if (f.from() <= t + 1e-6) at = f;
            return at;
        }

        void event(Minecraft mc, TigreMovePayload p) {
            float[] d = p.data();
            // `d[0]` carries the event's clip time when present; otherwise the payload tick is
            // converted.
            double t = d.length > 0 ? d[0] : (p.tick() - start) / 20.0;
            // Most events act on the first id only; pull walks every id.
            int id = p.ids().length > 0 ? p.ids()[0] : -1;
            switch (p.event()) {
                case 0 -> {
                    // hit
                    var dir = d.length >= 4 ? new net.minecraft.world.phys.Vec3(d[1], d[2], d[3]) : null;
                    follow(mc, id);
                    hits.add(new HitEv(t, id, TigreMovePayload.finite(p.target()) ? p.target() : null, dir));
                    // For Misil Diente, the first hit holds the struck body for 0.8 s; later hits
                    // keep that first value.
                    if (move == TigreMoves.Move.MISIL_DIENTE && Double.isNaN(stuckUntil)) stuckUntil = t + .8;
                }
                case 1 -> {
                    // fang launch: d[1] is the arrival time, d[2..7] the left and right blade ends
                    fire = t;
                    if (d.length > 1) arrive = d[1];
                    if (TigreMovePayload.finite(p.target())) fireAt = p.target();
                    if (d.length >= 8) {
                        fangLeft = new net.minecraft.world.phys.Vec3(d[2], d[3], d[4]);
                        fangRight = new net.minecraft.world.phys.Vec3(d[5], d[6], d[7]);
                    }
                    if (id >= 0) {
                        fangTarget = id;
                        follow(mc, id);
                    }
                }
                case 2 -> {
                    // pin: d[1] > 0.5 marks a wall, d[2] is the hold, d[3..5] the wall normal
                    follow(mc, id);
                    boolean wall = d.length > 1 && d[1] > .5f;
                    double hold = d.length > 2 ? d[2] : .8;
                    drive(mc, id, hold);
                    // A pin only extends the hold, so `stuckUntil` ends at the latest pin's end.
                    stuckUntil = Math.max(Double.isNaN(stuckUntil) ? 0 : stuckUntil, t + hold);
                    var normal = d.length >= 6 ? new net.minecraft.world.phys.Vec3(d[3], d[4], d[5]) : null;
                    // A pin becomes a wall pin only when it is flagged as a wall, has a normal and
                    // `wallPin` finds a block; otherwise it is recorded without a position.
                    pinned.add(wall && normal != null ? wallPin(mc, t, p.target(), normal, id)
                            : new PinEv(t, false, null, null, null));
                }
                case 3 -> {
                    // pull: d[1] is the drag time
                    double drag = d.length > 1 && d[1] > 0 ? d[1] : 1.0;
                    for (int body : p.ids()) {
                        follow(mc, body);
                        drive(mc, body, drag);
                        // Each pulled id is listed once, however many pull events name it.
                        if (!pulled.contains(body)) pulled.add(body);
                    }
                }
                case 4 -> {
                    // launch: d[2] is the flight time
                    follow(mc, id);
                    // Flight defaults to 0.75 s; the body is driven a quarter second longer than
                    // its flight.
                    double flight = d.length > 2 && d[2] > 0 ? d[2] : .75;
                    drive(mc, id, flight + .25);
                    launched.add(new LaunchEv(t, flight, id));
                }
                case 5 -> {
                    // blink: d[1] is the landing delay, d[2..4] the start, d[6] the yaw after
                    int index = nearest(clip.blink(), t);
                    if (index < 0 || d.length < 5 || !TigreMovePayload.finite(p.target())) return;
                    blinks.removeIf(b -> b.index() == index); // the latest report for a blink wins
                    blinks.add(new BlinkEv(index, new net.minecraft.world.phys.Vec3(d[2], d[3], d[4]),
                            p.target(), d.length >= 7 ? d[6] : frames.getLast().yaw()));
                    // The next placement payload takes effect at this landing time rather than at
                    // its own tick.
                    if (d.length >= 2) pendingFrom = t + d[1];
                }
                case 6 -> {
                    // block break
                    if (!TigreMovePayload.finite(p.target())) return;
                    var way = d.length >= 4 ? new net.minecraft.world.phys.Vec3(d[1], d[2], d[3])
                            : new net.minecraft.world.phys.Vec3(0, 0, 0);
                    // The break is recorded 0.05 s after its reported time; a missing direction
                    // becomes the zero vector.
                    broken.add(new BreakEv(t + .05, p.target(), way));
                }
                default -> {}
            }
        }

        /**
         * Casts three blocks from the point against the normal to find the wall face; the pinned
         * body, or else the local player, is excluded from the ray.
         */
        private PinEv wallPin(Minecraft mc, double t, net.minecraft.world.phys.Vec3 point, net.minecraft.world.phys.Vec3 normal, int id) {
            if (!TigreMovePayload.finite(point) || normal.lengthSqr() < 1e-6)
                return new PinEv(t, false, null, null, null);
            var nrm = normal.normalize();
            var body = id >= 0 ? mc.level.getEntity(id) : null;
            var hit = mc.level.clip(new net.minecraft.world.level.ClipContext(point, point.subtract(nrm.scale(3)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, body != null ? body : mc.player));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS)
                return new PinEv(t, false, null, null, null);
            // Without a loaded body, the feet are placed 1.35 blocks below the reported point.
            double feetY = body != null ? body.getY() : point.y - 1.35;
            var face = hit.getLocation();
            // The pin centre sits on the face at 1.2 blocks above the feet, nudged 0.025 off the
            // wall so it is drawn in front of the face.
            var c = new net.minecraft.world.phys.Vec3(face.x, feetY + 1.2, face.z).add(nrm.scale(.025));
            // The ground point is at feet height, 0.375 out from the wall.
            var ground = new net.minecraft.world.phys.Vec3(c.x, feetY, c.z).add(nrm.scale(.375));
            return new PinEv(t, true, c, nrm, ground);
        }

        /**
         * Resolves the recorded events into the latest placement's frame; runs once per
         * render time and is shared by both draw passes.
         */
        void prepare(double now) {
            // Both draw passes call this with the same render time within a frame, so only the
            // first call does the work.
            if (now == prepared) return;
            prepared = now;
            clipNow = time(now);
            bf = frames.getLast();
            rebases.clear();
            strikes.clear();
            near.clear();
            pulledBodies.clear();
            launches.clear();
            breaks.clear();
            pins.clear();
            // Clip hit times in seconds; a clip with none turns no reported hit into a strike.
            double[] clipHits = clip.hits();
            boolean cola = move == TigreMoves.Move.COLA;
            int passes = 0;
            // Cola: only hits near the first clip hit are strikes; the others are near passes
            for (var h : hits) {
                if (clipHits.length == 0) break;
                // With a first clip hit at 0.5 s, a hit at 0.52 is a strike and one at 0.6 becomes
                // a near pass.
                if (cola && Math.abs(h.t() - clipHits[0]) > RING_HIT_WINDOW) {
                    var nh = nearHit(h);
                    if (nh != null) near.add(nh);
                    passes++;
                    continue;
                }
                // Each other hit becomes a strike on the clip hit nearest its time.
                int index = nearest(clipHits, h.t());
                var body = bodyOf(h.id());
                // Point and direction are used only when the struck body has no history.
                strikes.add(new TigreMotion.Strike(index, h.t(), body,
                        body == null && h.point() != null ? frame(h.point()) : null,
                        body == null && h.dir() != null ? dir(h.dir()) : null));
            }
            // m1 moves without reported hits strike the target at every clip hit
            if (hits.isEmpty() && move.m1()) {
                var body = targetBody();
                if (body != null)
                    for (int i = 0; i < clipHits.length; i++)
                        strikes.add(new TigreMotion.Strike(i, clipHits[i], body, null, null));
            }
            for (int id : pulled) {
                var b = bodyOf(id);
                if (b != null) pulledBodies.add(b);
            }
            for (var l : launched) {
                var b = bodyOf(l.id());
                if (b != null) launches.add(new TigreMotion.Launch(l.t(), l.flight(), b));
            }
            for (var b : broken) {
                var way = dir(b.dir());
                double l = Math.hypot(way[0], way[2]);
                // The horizontal unit direction with a small 0.1 rise; a near-vertical or zero
                // direction falls back to -z.
                double[] along = l > 1e-6 ? new double[]{way[0] / l, .1, way[2] / l} : new double[]{0, .1, -1};
                double[] at = frame(b.at());
                // Position goes in pixels; the last argument keeps only x and z, also in pixels.
                breaks.add(new TigreMotion.Break(b.t(), px(at), along, new double[]{at[0] * 16, 0, at[2] * 16}));
            }
            // Only wall pins reach the motion output, though every recorded pin counts for
            // `fangsStruck`.
            for (var p : pinned)
                if (p.wall())
                    pins.add(new TigreMotion.Pin(p.t(), true, px(frame(p.c())), dir(p.normal()), px(frame(p.ground()))));
        }

        /**
         * Index of the clip blink closest to `t`; ties keep the earlier index, and an empty list
         * gives -1.
         */
        private static int nearest(List<TigreMoves.Blink> blinks, double t) {
            int best = -1;
            for (int i = 0; i < blinks.size(); i++)
                if (best < 0 || Math.abs(blinks.get(i).t() - t) < Math.abs(blinks.get(best).t() - t)) best = i;
            return best;
        }

        BlinkEv blink(int i) {
            for (var b : blinks) if (b.index() == i) return b;
            return null;
        }

        /**
         * Index of the closest hit time with ties to the earlier index; it returns 0 for an empty
         * array, so callers check the length first.
         */
        private static int nearest(double[] hits, double t) {
            int best = 0;
            for (int i = 1; i < hits.length; i++)
                if (Math.abs(hits[i] - t) < Math.abs(hits[best] - t)) best = i;
            return best;
        }

        /**
         * A near pass: the point along the extended braid segment that passes the hit
         * body closest horizontally, between 0.1 and 1.9 blocks above its feet; falls
         * back to the reported hit point.
         */
        private TigreMotion.NearHit nearHit(HitEv h) {
            // The hit time goes through `TigreMotion.q`, and the same value picks both the track
            // frame and the body position.
            double tq = TigreMotion.q(h.t());
            var f = TigreMotion.frame(track, tq, rebase(tq));
            var body = bodyOf(h.id());
            double[] at = null;
            if (body != null) {
                double[] feet = body.at(tq);
                double[] a = f.braid[4], b = f.braid[5];
                // Extends the segment from braid point 4 through braid point 5 to 1.2 times its
                // length.
                double[] e = {a[0] + (b[0] - a[0]) * 1.2, a[1] + (b[1] - a[1]) * 1.2, a[2] + (b[2] - a[2]) * 1.2};
                // Horizontal distances of 9 or more are never chosen.
                double best = 9;
                // Nine evenly spaced samples, u = 0, 1/8, … 1, along the extended segment.
                for (int i = 0; i <= 8; i++) {
                    double u = i / 8.0;
                    double[] p = {a[0] + (e[0] - a[0]) * u, a[1] + (e[1] - a[1]) * u, a[2] + (e[2] - a[2]) * u};
                    double dd = Math.hypot(p[0] - feet[0], p[2] - feet[2]), up = p[1] - feet[1];
                    if (up > .1 && up < 1.9 && dd < best) { best = dd; at = p; }
                }
            }
            if (at == null && h.point() != null) at = frame(h.point());
            if (at == null) return null;
            // The last array is the chosen point's horizontal offset from the frame's root.
            return new TigreMotion.NearHit(h.t(), at, new double[] {at[0] - f.rootPos[0], 0, at[2] - f.rootPos[2]});
        }

        private TigreMotion.Body bodyOf(int id) {
            var h = id >= 0 ? bodies.get(id) : null;
            if (h == null || h.n == 0) return null;
            // Clip seconds become fractional game ticks, which `Hist.at` reads one tick behind and
            // `frame` converts.
            return t -> frame(h.at(start + t * 20.0)); // clip time -> game ticks -> frame
        }

        private TigreMotion.Body targetBody() {
            // Misil Diente aims at its fang target when one exists; if that body has no history,
            // the cast target is tried.
            var body = bodyOf(move == TigreMoves.Move.MISIL_DIENTE && fangTarget >= 0 ? fangTarget : targetId);
            if (body == null && fangTarget >= 0) body = bodyOf(targetId);
            if (body != null) return body;
            // For Misil Diente, the fire point is preferred over the cast target when one was
            // reported.
            var aim = move == TigreMoves.Move.MISIL_DIENTE && fireAt != null ? fireAt : target;
            if (!TigreMovePayload.finite(aim)) return null;
            // no tracked body: a fixed point at the aim, lowered to the feet for Misil Diente,
            // otherwise at the first placement's height
            var feet = move == TigreMoves.Move.MISIL_DIENTE ? aim.subtract(0, 1.45, 0)
                    : new net.minecraft.world.phys.Vec3(aim.x, frameAt(0).origin().y, aim.z);
            double[] at = frame(feet);
            // The fixed point is converted once and returned for every time.
            return t -> at;
        }

        /**
         * World positions become coordinates in blocks relative to the latest placement; `px`
         * scales them by 16.
         */
        private double[] frame(net.minecraft.world.phys.Vec3 w) { return TigreFrame.toFrame(w, bf.origin(), bf.yaw()); }

        private double[] dir(net.minecraft.world.phys.Vec3 w) { return TigreFrame.dirToFrame(w, bf.yaw()); }

        private static double[] px(double[] p) { return new double[]{p[0] * 16, p[1] * 16, p[2] * 16}; }

        @Override public TigreMoves.Clip clip() { return clip; }

        @Override public TigreTracks.Track track() { return track; }

        /**
         * Positions the target dummy: the tracked or fixed target when there is one, otherwise a
         * stand point.
         */
        @Override public double[] dummy(double t) {
            var body = targetBody();
            if (body != null) return body.at(t);
            // no target: stand at the clip's target distance ahead
            double[] stand = {0, 0, -(Double.isFinite(clip.target()) ? clip.target() : 3)};
            var rb = rebase(t);
            // Times belonging to an earlier placement are moved into the latest placement's frame.
            return rb == null ? stand : rb.point(stand);
        }

        @Override public List<TigreMotion.Strike> strikes() { return strikes; }

        @Override public List<TigreMotion.NearHit> nearHits() { return near; }

        @Override public List<TigreMotion.Body> pulled() { return pulledBodies; }

        @Override public List<TigreMotion.Launch> launches() { return launches; }

        @Override public List<TigreMotion.Break> breaks() { return breaks; }

        @Override public List<TigreMotion.Pin> pins() { return pins; }

        @Override public double fire() { return fire; }

        @Override public double arrive() { return arrive; }

        @Override public boolean fangsStruck() { return !hits.isEmpty() || !pinned.isEmpty(); }

        /**
         * An unset hold is reported as positive infinity.
         */
        @Override public double stuckUntil() { return Double.isNaN(stuckUntil) ? Double.POSITIVE_INFINITY : stuckUntil; }

        @Override public double cutAt() { return cutAt; }

        /**
         * Both ends of a reported blink in the frame; an empty array while its report may still
         * come, null once it is given up.
         */
        @Override public double[][] blinkEnds(int i) {
            var b = blink(i);
            if (b != null) return new double[][] {frame(b.from()), frame(b.to())};
            // no report for this blink: null once its window is half a second past, else empty
            var all = clip.blink();
            // For a blink at 1.0 s lasting 0.2 s, null is returned once `clipNow` passes 1.7.
            if (i < all.size() && clipNow > all.get(i).t() + all.get(i).dur() + .5) return null;
            return new double[0][];
        }

        @Override public double[] fangEnd(boolean left) {
            var end = left ? fangLeft : fangRight;
            return end == null ? null : px(frame(end));
        }

        /**
         * Null when `t` falls in the latest placement; otherwise a transform into the latest
         * frame, cached by placement index.
         */
        @Override public TigreMotion.Rebase rebase(double t) {
            var at = frameAt(t);
            // Guards calls made before the first `prepare`.
            if (bf == null) bf = frames.getLast();
            if (at == bf) return null;
            int key = frames.indexOf(at);
            var rb = rebases.get(key);
            if (rb == null) { // memoized per placement until the next prepare
                double[] o = TigreFrame.toFrame(at.origin(), bf.origin(), bf.yaw());
                double[] x = TigreFrame.dirToFrame(TigreFrame.dirToWorld(new double[]{1, 0, 0}, at.yaw()), bf.yaw());
                double[] z = TigreFrame.dirToFrame(TigreFrame.dirToWorld(new double[]{0, 0, 1}, at.yaw()), bf.yaw());
                // The last argument is the yaw of the rebased x axis in the latest frame.
                rb = new TigreMotion.Rebase(o, x, z, Math.atan2(-x[2], x[0]));
                rebases.put(key, rb);
            }
            return rb;
        }
    }

    /**
     * Without a level, all runs and driven windows are cleared.
     */
    private static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            RUNS.clear();
            DRIVEN.clear();
            return;
        }
        long now = mc.level.getGameTime();
        TigreClientCasts.prune(now);
        if (!DRIVEN.isEmpty()) tickDriven(mc, now);
        if (RUNS.isEmpty()) return;
        Iterator<Run> it = RUNS.iterator();
        while (it.hasNext()) {
            var r = it.next();
            double t = r.time(now);
            // Runs are removed 0.1 s past their life, or when their time is more than 5 s before
            // start.
            if (t > r.life() + .1 || t < -5) {
                it.remove();
                continue;
            }
            // Only runs that are kept are sampled.
            r.sample(mc, now);
            var caster = mc.level.getEntity(r.casterId);
            if (caster != null) r.accent = accent(caster);
        }
    }

    /**
     * Skipped entirely when the VFX batch is disabled.
     */
    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (RUNS.isEmpty() || !PanteraVfxBatch.enabled()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var state = event.getLevelRenderState().cameraRenderState;
        if (state == null) return;
        Vec3 cam = state.pos;
        Vector3f up = state.orientation.transform(new Vector3f(0, 1, 0));
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Partial ticks give a fractional time, so effects move between game ticks.
        double now = mc.level.getGameTime() + partial;
        var eye = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        Iterator<Run> it = RUNS.iterator();
        while (it.hasNext()) {
            var r = it.next();
            double t = r.time(now);
            // Runs before their start or past their life are skipped here; `tick` removes them
            // later.
            if (t < 0) continue;
            if (t > r.life()) continue;
            try {
                r.prepare(now);
                if (r.bf.origin().distanceToSqr(cam) > VIEW * VIEW) continue;
                var out = TigreMotion.build(r.move, t, r);
                // cull: the caster's own sprites near the eye would mask the view
                if (firstPerson && eye != null && eye.getId() == r.casterId) cull(out, TigreFrame.toFrame(cam, r.bf.origin(), r.bf.yaw()));
                PanteraVfxBatch.queue(out, r.bf.origin(), r.bf.yaw(), r.accent, cam, up, 0);
            } catch (RuntimeException failure) {
                it.remove();
                warnOnce(r.move.clip, failure);
            }
        }
    }

    /**
     * Unlike the after-level pass, a failure here is logged but the run is kept.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        if (RUNS.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        // ghost bodies, plus Misil Diente's fangs
        for (Run r : RUNS) {
            double t = r.time(now);
            if (t < 0 || t > r.life()) continue;
            try {
                r.prepare(now);
                if (r.bf.origin().distanceToSqr(camera.pos) > VIEW * VIEW) continue;
                TigreGhosts.draw(event.getSubmitNodeCollector(), camera, r, t);
                if (r.move == TigreMoves.Move.MISIL_DIENTE)
                    TigreFangs.draw(event.getSubmitNodeCollector(), TigreMotion.fangShots(t, r),
                            r.bf.origin(), r.bf.yaw(), camera.pos);
            } catch (RuntimeException failure) {
                warnOnce(r.move.clip + " (bodies)", failure);
            }
        }
    }

    /**
     * The eye is given in blocks and scaled to pixels; sprites within 20 pixels plus 0.6 of their
     * larger side are removed.
     */
    private static void cull(PanteraReishi.Frame out, double[] eye) {
        double ex = eye[0] * 16, ey = eye[1] * 16, ez = eye[2] * 16;
        out.sprites.removeIf(s -> {
            double dx = s.c[0] - ex, dy = s.c[1] - ey, dz = s.c[2] - ez;
            return Math.sqrt(dx * dx + dy * dy + dz * dz) <= EYE_NEAR + Math.max(s.w, s.h) * .6;
        });
    }

    private static int accent(Entity entity) {
        // A puppet entity is resolved first so its appearance is the one read.
        if (entity != null) entity = HumanoidNpcPuppets.resolve(entity, entity.getId());
        if (entity instanceof LivingEntity living) try {
            // keep RGB, drop alpha
            return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
        } catch (RuntimeException missing) {
            // A missing profile falls back to the default accent.
            return 0xFF3FC4;
        }
        return 0xFF3FC4;
    }

    /**
     * True only when the resolved entity is living and its gender reads "Female" in any case; any
     * runtime failure gives false.
     */
    private static boolean female(Entity entity) {
        if (entity != null) entity = HumanoidNpcPuppets.resolve(entity, entity.getId());
        try {
            return entity instanceof LivingEntity living
                    && "Female".equalsIgnoreCase(AppearanceVariables.get(living).Gender);
        } catch (RuntimeException missing) {
            return false;
        }
    }

    /**
     * Each key is logged at most once, because `WARNED` is never cleared.
     */
    private static void warnOnce(String what, RuntimeException failure) {
        if (WARNED.add(what))
            BleachcraftMod.LOGGER.warn("Tigre VFX for {} dropped: {}", what, failure.toString());
    }

    private static final Set<String> WARNED = new HashSet<>();

    /**
     * Lists each run's move id, with "+N" and "hit" appended when hits were recorded, and whether
     * the batch is on.
     */
    public static String debugSummary() {
        StringBuilder casts = new StringBuilder();
        for (var r : RUNS)
            casts.append(casts.isEmpty() ? "" : ",").append(r.move.id).append(r.hits.isEmpty() ? "" : "+" + r.hits.size() + "hit");
        return "casts [" + casts + "] batch " + (PanteraVfxBatch.enabled() ? "on" : "off");
    }

    /**
     * Number of runs currently held.
     */
    public static int live() { return RUNS.size(); }
}
