/*
 * Tracks Giralda move casts on the client and turns them into per-frame visual effects. Move
 * packets arrive through accept, which starts, stops, retargets, cuts or annotates a Run. The
 * client tick samples each run's bodies into per-tick histories and trims the per-caster pose
 * records, all held in shared static maps. At render-state extraction every caster's pose is
 * recorded first, then each visible run is built by GiraldaMotion.build with the Run as its
 * context. The output goes to the wind batch, to the house slash and impact drawing, and to a
 * queue of reishi frames that afterLevel flushes, while custom geometry submission draws blink
 * afterimages. Logout and any level change clear the run state.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaBeaks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientBeaks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaFrame;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMotion;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaTracks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaWind;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.GiraldaMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the Giralda moves: follows each cast's caster and bodies, builds its frame
 * through GiraldaMotion and hands the result to the wind, reishi and house batches.
 */
public final class GiraldaMovesClient {

    /** Draw distance from the camera, blocks. */
    private static final double VIEW = 128.0;
    /**
     * Pixels (sixteenths of a block) around the eye within which the caster's own sprites are
     * culled in first person; cull widens it by 0.6 of each sprite's larger side.
     */
    private static final double EYE_NEAR = 20.0;
    /**
     * Pixels; nearQuads drops a quad when either of its triangles comes closer than this to the
     * eye, comparing squared distances.
     */
    static final double QUAD_NEAR = 22.0;
    /**
     * Cap on live runs; accept evicts from the front of RUNS, so a 49th run pushes out the
     * earliest-added one.
     */
    private static final int MAX_RUNS = 48;
    private static final double VORTEX_FAR = 4.0;
    /** Ticks the body histories are read behind the requested time. */
    private static final double HISTORY_SLACK = 1.0;

    // ---- house-drawn slashes and impacts ----
    private static final String IMPACT = "katana_hit_impact";
    /**
     * Seconds an impact model plays: drawHouse skips hits whose age falls outside 0 to 0.30 and
     * passes this as the model's length.
     */
    private static final double IMPACT_LENGTH = 0.30;
    /**
     * Packed RGB for wind-drawn slashes and impacts, handed to the explode batch together with
     * HOUSE_WIND_GLOW.
     */
    private static final int HOUSE_WIND_RGB = 4249855;
    /**
     * Dividing by 0.75 makes the wind glow about 1.33 times the katana trail glow.
     */
    private static final float HOUSE_WIND_GLOW = KatanaMelee.TRAIL_GLOW / 0.75f;
    /**
     * The motion's wind tint packed to 0xRRGGBB by rgb; sheetRgb uses it for non-reishi sheets
     * that carry no tint of their own.
     */
    private static final int HOUSE_ADD_RGB = rgb(GiraldaMotion.WIND_TINT);
    /**
     * Glow strength passed to liveSink when the kick sheet is laid.
     */
    private static final float HOUSE_ADD_GLOW = 0.35f;

    // ---- the kick road sheet ----
    /** The model whose texture is laid along a kick's road. */
    private static final String SHEET_TILE = "giralda_kick_picotear";
    private static final int SHEET_ROWS = 15;
    /** Texture size (width, height) of each sheet model, read once from the live texture. */
    private static final Map<String, int[]> TILE_SIZES = new HashMap<>();

    /**
     * Uniform scale for wind slash models (0.9375), multiplied by each draw's own scale in house.
     */
    private static final float MODEL_SCALE = 1.5f / 1.6f;
    /** Added to half the body's width for a wall's reach, blocks. */
    private static final double WALL_SLACK = 0.25;
    /** Seconds a wall waits for its body to reach the impact point before showing anyway. */
    private static final double WALL_WAIT = 0.5;

    /**
     * GintoModel cache by model name, filled lazily by model() and never emptied, not even by
     * clear().
     */
    private static final Map<String, GintoModel> MODELS = new HashMap<>();
    /** Models already prebaked this session. */
    private static final Set<String> PREBAKED = new java.util.HashSet<>();
    /**
     * Classpath resource that length() reads once for slash lifetimes.
     */
    private static final String SLASHES = "/assets/bleachcraft/giralda_slashes.json";
    /** model → lifetime in seconds from giralda_slashes.json; read once, NaN when missing. */
    private static volatile Map<String, Double> lengths;

    /**
     * Live runs in arrival order, so the front is always the oldest one when MAX_RUNS forces an
     * eviction.
     */
    private static final List<Run> RUNS = new ArrayList<>();
    /** Pose history per caster, kept while any of its runs lives. */
    private static final Map<Integer, Caster> CASTERS = new HashMap<>();
    /** Entities whose interpolation is shortened while a cast drives them, with the game tick
     *  the hold ends at. */
    private static final Map<Integer, Long> DRIVEN = new HashMap<>();
    /**
     * Reishi frames gathered during extract and drawn in afterLevel; extract empties it first, so
     * a frame whose afterLevel never ran leaves nothing stale behind.
     */
    private static final List<Queued> QUEUE = new ArrayList<>();
    /**
     * Keys that warnOnce has already logged; clear() leaves it alone, so each failure source logs
     * once per session.
     */
    private static final java.util.Set<String> WARNED = new java.util.HashSet<>();
    /**
     * Level seen on the previous tick; any change, including to null, triggers clear().
     */
    private static ClientLevel lastLevel;
    /**
     * Guard that keeps register idempotent, since accept calls register on every packet.
     */
    private static boolean registered;

    private GiraldaMovesClient() {
    }

    /**
     * A reishi frame with the origin and yaw that place it in the world and the accent colour it
     * is drawn in.
     */
    private record Queued(PanteraReishi.Frame frame, Vec3 origin, float yaw, int accent) {
    }

    /**
     * Listeners are added once: extract builds the frame, afterLevel (at HIGH priority) flushes
     * the reishi queue, submit draws afterimages and tick samples bodies. PanteraVfxBatch is
     * registered first because afterLevel queues into it.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        PanteraVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(GiraldaMovesClient::extract);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, GiraldaMovesClient::afterLevel);
        NeoForge.EVENT_BUS.addListener(GiraldaMovesClient::submit);
        NeoForge.EVENT_BUS.addListener(GiraldaMovesClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /** Drops all runs and restores the interpolation of every driven entity. */
    private static void clear() {
        RUNS.clear();
        CASTERS.clear();
        QUEUE.clear();
        // Only entities still present in the level get their length reset to 3, the same value
        // tickDriven sets when a hold ends; missing ones are simply forgotten.
        for (var d : DRIVEN.entrySet()) {
            Entity e = Minecraft.getInstance().level == null ? null
                    : Minecraft.getInstance().level.getEntity(d.getKey());
            if (e != null && e.getInterpolation() != null) e.getInterpolation().setInterpolationLength(3);
        }
        DRIVEN.clear();
    }

    /** Applies one move packet: cast start, stop, target update, cut or event. */
    public static void accept(GiraldaMovePayload p) {
        // Registering here means packets that arrive before any explicit register call still get
        // the render and tick listeners.
        register();
        Minecraft mc = Minecraft.getInstance();
        // Without a level the packet is dropped, not buffered.
        if (mc.level == null) return;
        switch (p.kind()) {
            case 0 -> {
                // An unknown move ordinal or a move without facts starts nothing.
                GiraldaMoves.Move move = GiraldaMoves.Move.byOrdinal(p.move());
                GiraldaMoves.Clip clip = move == null ? null : move.facts();
                if (clip == null) return;
                // One live run per caster per cast; a restarted cast replaces the last.
                RUNS.removeIf(r -> r.casterId == p.casterId() && r.castId == p.castId());
                Run run = new Run(p.casterId(), p.castId(), move, clip, p.tick(),
                        p.origin(), p.yaw(), p.target(), p.targetId());
                // The caster may not be loaded; accent and female then fall back to their
                // defaults.
                Entity caster = mc.level.getEntity(p.casterId());
                run.accent = accent(caster);
                run.female = female(caster);
                // The floor under the target is computed only for a finite target; NaN makes
                // dummy() fall back to the target's own height.
                run.targetGround = GiraldaMovePayload.finite(run.target)
                        ? GiraldaBeaksClient.groundUnder(mc.level, run.target) : Double.NaN;
                // follow ignores a negative target id, so casts without a body target track
                // nothing yet.
                run.follow(mc, run.targetId);
                RUNS.add(run);
                // A pose history exists from the first run on; tick then keeps it trimmed to that
                // caster's oldest run.
                CASTERS.computeIfAbsent(p.casterId(), Caster::new);
                while (RUNS.size() > MAX_RUNS) RUNS.removeFirst();
            }
            // A stop removes the run at once; effects already drawn this frame are not faded.
            case 1 -> RUNS.removeIf(r -> r.casterId == p.casterId() && r.castId == p.castId());
            case 2 -> {
                Run run = find(p.casterId(), p.castId());
                if (run == null) return;
                // The target is replaced even when the new one is not finite, which turns off the
                // reported-point fallback in dummy().
                run.target = p.target();
                run.targetGround = GiraldaMovePayload.finite(run.target)
                        ? GiraldaBeaksClient.groundUnder(mc.level, run.target) : Double.NaN;
                // A new target id starts tracking, while the previous body's history stays in
                // bodies for events that refer to it.
                if (p.targetId() >= 0 && p.targetId() != run.targetId) run.follow(mc, p.targetId());
                run.targetId = p.targetId();
            }
            case 3 -> {
                Run run = find(p.casterId(), p.castId());
                if (run != null && Double.isNaN(run.cutAt)) {
                    // Only the first cut counts, because later ones fail the NaN check. Seconds
                    // since start, clamped at 0: a start of 1000 and a packet tick of 1030 give
                    // 1.5.
                    run.cutAt = Math.max(0, (p.tick() - run.start) / 20.0);
                }
            }
            case 4 -> {
                Run run = find(p.casterId(), p.castId());
                // Events for a cast with no live run are dropped.
                if (run != null) run.event(mc, p);
            }
            default -> {
            }
        }
    }

    /**
     * Linear search returning the first match; accept keeps at most one run per caster and cast
     * pair.
     */
    private static Run find(int casterId, int castId) {
        for (Run r : RUNS) if (r.casterId == casterId && r.castId == castId) return r;
        return null;
    }

    /** Shortens an entity's interpolation until {@code seconds} from now so it follows the server
     *  positions closely; the local player is never driven. */
    private static void drive(Minecraft mc, int id, double seconds) {
        // Negative ids and the local player are left alone, so the player's own movement keeps its
        // normal smoothing.
        if (mc.level == null || id < 0 || mc.player != null && id == mc.player.getId()) return;
        // The hold ends ceil(seconds × 20) + 6 ticks from now: 1.2 s gives 24 + 6 = 30 ticks, and
        // a negative duration clamps to 6 ticks.
        long until = mc.level.getGameTime() + (long) Math.ceil(Math.max(0, seconds) * 20) + 6L;
        // Keeping the later end tick means a shorter hold never cuts an open longer one short.
        DRIVEN.merge(id, until, Math::max);
        Entity e = mc.level.getEntity(id);
        // If the entity isn't loaded the entry stays with no effect and is dropped on the next
        // tickDriven pass.
        if (e != null && e.getInterpolation() != null) e.getInterpolation().setInterpolationLength(1);
    }

    /** Keeps open holds applied with the walk animation stopped, and releases the expired ones. */
    private static void tickDriven(Minecraft mc, long now) {
        for (var it = DRIVEN.entrySet().iterator(); it.hasNext(); ) {
            var d = it.next();
            Entity e = mc.level.getEntity(d.getKey());
            // A hold ends past its end tick. While more than 256 holds are open, each one visited
            // is released as well, until the map is back down to 256 entries.
            boolean over = now > d.getValue() || DRIVEN.size() > 256;
            if (e != null && e.getInterpolation() != null) {
                // Length 1 while held, 3 once released.
                e.getInterpolation().setInterpolationLength(over ? 3 : 1);
            }
            // The walk animation is stopped every tick of the hold, so the limbs stay still while
            // the body is moved by server positions.
            if (!over && e instanceof
                    net.minecraft.world.entity.LivingEntity living) living.walkAnimation.stop();
            // Entries for entities no longer present are removed without restoring anything.
            if (over || e == null) it.remove();
        }
    }

    /**
     * One recorded caster pose: absolute time T in seconds (game ticks / 20), feet position, yaw
     * in degrees, floor height under the feet, and the beak snapshot from that moment.
     */
    private record Drawn(double T, double x, double y, double z, float yaw, double ground,
                         GiraldaClientBeaks.Snapshot beaks) {
    }

    /** A caster's drawn pose per frame, indexed by time in seconds. */
    static final class Caster {
        final int id;
        /**
         * Kept in strictly increasing T; record and prune preserve that order and at() relies on
         * it.
         */
        private final List<Drawn> frames = new ArrayList<>();

        Caster(int id) {
            this.id = id;
        }

        /**
         * Called once per extract with ticks = game time + partial tick, so records land at
         * render-frame resolution.
         */
        void record(ClientLevel level, float partial, double ticks) {
            Entity e = level.getEntity(id);
            // While the caster isn't loaded no record is added and the older ones stay readable.
            if (e == null) return;
            GiraldaClientBeaks.Snapshot snap = GiraldaClientBeaks.get(id);
            Vec3 feet;
            float yaw;
            if (snap != null && snap.frame() != null) {
                // The beaks' own frame places the caster where they were drawn from.
                double[] pos = snap.frame().pos(), f = snap.frame().fwd();
                feet = new Vec3(pos[0], pos[1], pos[2]);
                // MC yaw from the forward vector: forward (0, 0, 1) gives 0°, and (-1, 0, 0) gives
                // 90°.
                yaw = (float) Math.toDegrees(Math.atan2(-f[0], f[2]));
            } else if (e instanceof Player player) {
                feet = player.getPosition(partial);
                // Players take the yaw the beak client draws them with, keeping effects aligned
                // with the visible body.
                yaw = GiraldaBeaksClient.drawnYaw(player, partial, ticks);
            } else {
                feet = e.getPosition(partial);
                // Other living bodies lerp their body yaw across the partial tick along the
                // shortest arc; non-living entities use their plain yaw.
                yaw = e instanceof net.minecraft.world.entity.LivingEntity living
                        ? net.minecraft.util.Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                        : e.getYRot();
            }
            double T = ticks / 20.0;
            Drawn d = new Drawn(T, feet.x, feet.y, feet.z, yaw,
                    GiraldaBeaksClient.groundUnder(level, feet), snap);
            // A record at the same or an earlier time replaces the last one, as happens when the
            // game time stands still, so T stays strictly increasing.
            if (!frames.isEmpty() && frames.getLast().T() >= T) frames.set(frames.size() - 1, d);
            else frames.add(d);
        }

        /** Drops records older than the retention window, keeping one anchor for interpolation. */
        void prune(double T) {
            // drop counts leading records whose successor is also older than T, so the last record
            // before T survives as the interpolation anchor: for records at 1.0, 1.5, 2.0 and 2.5
            // with T = 2.2, it drops the first two and keeps 2.0.
            int drop = 0;
            while (drop + 1 < frames.size() && frames.get(drop + 1).T() < T) drop++;
            if (drop > 0) frames.subList(0, drop).clear();
            // A hard cap of 4096 records, trimming the oldest, whatever the retention time.
            if (frames.size() > 4096) frames.subList(0, frames.size() - 4096).clear();
        }

        /**
         * Binary search for the greatest index whose T is at or below the query; at() calls it
         * only for queries strictly inside the recorded span.
         */
        private int lower(double T) {
            int lo = 0, hi = frames.size() - 1;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (frames.get(mid).T() <= T) lo = mid;
                else hi = mid;
            }
            return lo;
        }

        /**
         * Times outside the recorded span clamp to the end records. Inside it, position and ground
         * are interpolated linearly, yaw along the shortest arc, and the beak snapshot is taken
         * from whichever neighbour is nearer.
         */
        Drawn at(double T) {
            if (frames.isEmpty()) return null;
            if (T <= frames.getFirst().T()) return frames.getFirst();
            if (T >= frames.getLast().T()) return frames.getLast();
            int lo = lower(T);
            Drawn a = frames.get(lo), b = frames.get(Math.min(frames.size() - 1, lo + 1));
            // Equal neighbour times would divide by zero, so the weight falls back to 0.
            double w = b.T() > a.T() ? (T - a.T()) / (b.T() - a.T()) : 0;
            return new Drawn(T, a.x() + (b.x() - a.x()) * w, a.y() + (b.y() - a.y()) * w,
                    a.z() + (b.z() - a.z()) * w, net.minecraft.util.Mth.rotLerp((float) w, a.yaw(), b.yaw()),
                    a.ground() + (b.ground() - a.ground()) * w, w < 0.5 ? a.beaks() : b.beaks());
        }
    }

    /** One body's sampled position and ground per tick, kept after the body is gone. */
    static final class Hist {
        /**
         * Parallel arrays, with three xyz entries per sample and n samples in use; ticks only ever
         * increase.
         */
        final int id;
        long[] ticks = new long[32];
        double[] xyz = new double[96];
        double[] ground = new double[32];
        int n;
        /**
         * Set by sample when the body is missing or dead; its history is kept and reads hold at
         * the last sample.
         */
        boolean gone;

        Hist(int id) {
            this.id = id;
        }

        /**
         * Samples must arrive in tick order.
         */
        void add(long tick, Vec3 p, double g) {
            if (n > 0 && ticks[n - 1] >= tick) {
                // A repeated tick overwrites its sample; older ones are ignored.
                if (ticks[n - 1] == tick) set(n - 1, tick, p, g);
                return;
            }
            // Capacity doubles 32, 64, 128, 256, 512; from then on it stays at 512 and drops the
            // older half whenever it fills.
            if (n == ticks.length) {
                // Full at 512, the older half is dropped; below that the arrays grow.
                if (n >= 512) {
                    // keep = n − n/2, so a full buffer of 512 keeps its newest 256 samples.
                    int keep = n - n / 2;
                    System.arraycopy(ticks, n - keep, ticks, 0, keep);
                    System.arraycopy(xyz, (n - keep) * 3, xyz, 0, keep * 3);
                    System.arraycopy(ground, n - keep, ground, 0, keep);
                    n = keep;
                } else {
                    ticks = java.util.Arrays.copyOf(ticks, n * 2);
                    xyz = java.util.Arrays.copyOf(xyz, n * 6);
                    ground = java.util.Arrays.copyOf(ground, n * 2);
                }
            }
            set(n++, tick, p, g);
        }

        private void set(int i, long tick, Vec3 p, double g) {
            ticks[i] = tick;
            xyz[i * 3] = p.x;
            xyz[i * 3 + 1] = p.y;
            xyz[i * 3 + 2] = p.z;
            ground[i] = g;
        }

        /**
         * Fraction of q between two samples, with the denominator at least one tick: samples at
         * ticks 100 and 104 with q = 101 give 0.25.
         */
        private double w(double q, int lo, int hi) {
            return (q - ticks[lo]) / Math.max(1L, ticks[hi] - ticks[lo]);
        }

        /** Greatest index whose tick is <= the query. */
        private int lower(double q) {
            // Assumes at least two samples and q strictly between the first and last tick; at()
            // and groundAt() check both ends first.
            int lo = 0, hi = n - 1;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (ticks[mid] <= q) lo = mid; else hi = mid;
            }
            return lo;
        }

        /**
         * time is absolute, possibly fractional ticks, read HISTORY_SLACK ticks behind: 205.4
         * reads at 204.4, which is 0.4 of the way from the tick 204 sample to the tick 205 sample.
         * Reads outside the history clamp to its ends.
         */
        Vec3 at(double time) {
            if (n == 0) return null;
            double q = time - HISTORY_SLACK;
            if (q <= ticks[0]) return new Vec3(xyz[0], xyz[1], xyz[2]);
            if (q >= ticks[n - 1]) return new Vec3(xyz[(n - 1) * 3], xyz[(n - 1) * 3 + 1], xyz[(n - 1) * 3 + 2]);
            int lo = lower(q), hi = lo + 1;
            double w = w(q, lo, hi);
            return new Vec3(xyz[lo * 3] + (xyz[hi * 3] - xyz[lo * 3]) * w,
                    xyz[lo * 3 + 1] + (xyz[hi * 3 + 1] - xyz[lo * 3 + 1]) * w,
                    xyz[lo * 3 + 2] + (xyz[hi * 3 + 2] - xyz[lo * 3 + 2]) * w);
        }

        /**
         * Same read as at(), for the floor height; NaN only without samples.
         */
        double groundAt(double time) {
            if (n == 0) return Double.NaN;
            double q = time - HISTORY_SLACK;
            if (q <= ticks[0]) return ground[0];
            if (q >= ticks[n - 1]) return ground[n - 1];
            int lo = lower(q), hi = lo + 1;
            return ground[lo] + (ground[hi] - ground[lo]) * w(q, lo, hi);
        }

        /** The tick, plus the read slack, at which the body first came within {@code reach} of
         *  {@code point} along the given normal, no earlier than {@code from}; NaN if it never
         *  did. */
        double reached(Vec3 point, double nx, double nz, double reach, double from) {
            // Scans samples in tick order. d is the body's signed horizontal distance from the
            // point along the normal, and the first sample with d ≤ reach at or after from wins.
            double prev = Double.NaN;
            long prevTick = 0;
            for (int i = 0; i < n; i++) {
                // Samples before from are skipped and prev stays NaN, so a first in-range sample
                // already within reach returns its own tick with no interpolation.
                if (!(ticks[i] < from)) {
                    double d = (xyz[i * 3] - point.x) * nx + (xyz[i * 3 + 2] - point.z) * nz;
                    if (d <= reach) {
                        double q = ticks[i];
                        // Crossing interpolation: prev d = 1.25 at tick 100, d = 0.25 at tick 101
                        // and reach 0.5 give q = 100 + 0.75 / 1.0 × 1 = 100.75, returned as
                        // 101.75.
                        if (prev > reach) q = prevTick + (prev - reach) / (prev - d) * (ticks[i] - prevTick);
                        return q + HISTORY_SLACK;
                    }
                    prev = d;
                    prevTick = ticks[i];
                }
            }
            return Double.NaN;
        }
    }

    // ---- the cast's events, with the cast-local time each one fires at ----
    private record HitEv(double t, int id, Vec3 point, Vec3 dir) {
    }

    /**
     * A launch at t; standing() is false for that body over [t, t + flight].
     */
    private record LaunchEv(double t, double flight, int id) {
    }

    /**
     * A wall impact with its world normal and the reach, half the body's width plus WALL_SLACK, at
     * which the body counts as arrived.
     */
    private record WallEv(double t, int id, Vec3 point, Vec3 normal, double reach) {
    }

    /** @param spike whether the slam reports a landing */
    private record SlamEv(double t, int id, Vec3 point, boolean spike) {
    }

    /** @param end the reported travel end, or null */
    private record FireEv(int kind, double t, double arrive, double reach, Vec3 end) {
    }

    /**
     * A counter, with whether it met a projectile and the world point it came from, or null.
     */
    private record CounterEv(double t, boolean projectile, Vec3 from) {
    }

    /** A reported blink: when it began, where it left from, where it settled (world space). */
    record BlinkEv(double start, Vec3 from, Vec3 to) {
    }

    /**
     * State of one live cast. As GiraldaMotion.Ctx it hands build the caster's recorded pose,
     * tracked bodies and reported events, all converted into the lab frame defined by the cast's
     * origin and yaw.
     */
    static final class Run implements GiraldaMotion.Ctx {
        final int casterId;
        final int castId;
        final GiraldaMoves.Move move;
        final GiraldaMoves.Clip clip;
        /**
         * Null when the clip's name has no track; pose() then falls back to the idle track.
         */
        final GiraldaTracks.Track track;
        /**
         * Game tick the cast started at; every cast-local time counts from here.
         */
        final long start;
        final Vec3 origin;
        final float yaw;
        Vec3 target;
        double targetGround = Double.NaN;
        int targetId;
        /**
         * NaN until a cut packet arrives; otherwise seconds after start.
         */
        double cutAt = Double.NaN;
        /**
         * Packed RGB default, the same value accent() falls back to; tick replaces it from the
         * caster's appearance.
         */
        int accent = 16724534;
        boolean female;
        /** The run's clip time, set before every build. */
        double clipNow;

        /**
         * Histories by entity id; entries are added and never removed while the run lives.
         */
        final Map<Integer, Hist> bodies = new HashMap<>();
        /**
         * Every id follow was asked for; bodies' keys are always a subset of it.
         */
        private final java.util.Set<Integer> wanted = new java.util.HashSet<>();

        final List<HitEv> hits = new ArrayList<>();
        final List<LaunchEv> launches = new ArrayList<>();
        final List<WallEv> walls = new ArrayList<>();
        final List<SlamEv> slams = new ArrayList<>();
        final List<FireEv> fires = new ArrayList<>();
        final List<BlinkEv> blinks = new ArrayList<>();
        CounterEv counter;

        /**
         * Cache that strikes() rebuilds whenever its size differs from hits; event clears it on
         * each new hit.
         */
        private final List<GiraldaMotion.Strike> strikes = new ArrayList<>();
        /** Body views per id, built once. */
        private final Map<Integer, GiraldaMotion.Body> bodyViews = new HashMap<>();

        Run(int casterId, int castId, GiraldaMoves.Move move, GiraldaMoves.Clip clip, long start,
            Vec3 origin, float yaw, Vec3 target, int targetId) {
            this.casterId = casterId;
            this.castId = castId;
            this.move = move;
            this.clip = clip;
            this.track = GiraldaTracks.track(clip.name());
            this.start = start;
            this.origin = origin;
            this.yaw = yaw;
            this.target = target;
            this.targetId = targetId;
        }

        /**
         * Cast-local seconds: start 1000 and ticks 1030.5 give 1.525.
         */
        double time(double ticks) {
            return (ticks - start) / 20.0;
        }

        /**
         * tick drops the run once it is 0.1 s past this.
         */
        double life() {
            return GiraldaMotion.life(clip);
        }

        /**
         * True when the cast was never cut or the element began before the cut; submit uses it to
         * suppress afterimages of blinks after a cut.
         */
        boolean loosed(double born) {
            return Double.isNaN(cutAt) || born < cutAt;
        }

        /** Starts tracking a body and seeds its history with its last two positions. A body out of
         *  range stays {@code wanted} and is picked up once it shows. */
        void follow(Minecraft mc, int id) {
            // Already tracked and negative ids return early; an id that is wanted but not yet
            // visible is retried on every sample.
            if (id < 0 || bodies.containsKey(id)) return;
            wanted.add(id);
            Entity e = mc.level.getEntity(id);
            if (e == null) return;
            Hist h = new Hist(id);
            long now = mc.level.getGameTime();
            // Seeding the previous-tick position at now − 1 alongside the current one gives the
            // history a span to interpolate over at once.
            h.add(now - 1, new Vec3(e.xo, e.yo, e.zo),
                    GiraldaBeaksClient.groundUnder(mc.level, new Vec3(e.xo, e.yo, e.zo)));
            h.add(now, e.position(), GiraldaBeaksClient.groundUnder(mc.level, e.position()));
            bodies.put(id, h);
        }

        /**
         * Runs once per client tick for each live run, appending one sample per visible, living
         * body.
         */
        void sample(Minecraft mc, long now) {
            // Bodies wanted but not yet seen are picked up as they show.
            if (wanted.size() > bodies.size()) {
                for (int id : wanted) if (!bodies.containsKey(id)) follow(mc, id);
            }
            for (Hist h : bodies.values()) {
                Entity e = mc.level.getEntity(h.id);
                // Missing or dead bodies get no new sample, so reads hold their last position.
                h.gone = e == null || !e.isAlive();
                if (!h.gone) h.add(now, e.position(), GiraldaBeaksClient.groundUnder(mc.level, e.position()));
            }
        }

        /** Records one reported cast event. */
        void event(Minecraft mc, GiraldaMovePayload p) {
            float[] d = p.data();
            // d[0], when present, overrides the event's cast-local time; otherwise the time comes
            // from the packet tick.
            double t = d.length > 0 ? d[0] : (p.tick() - start) / 20.0;
            int id = p.ids().length > 0 ? p.ids()[0] : -1;
            // Event codes: 0 hit, 6 slam, 7 launch, 8 wall, 9 counter, 10 fire and 11 blink; 1, 3,
            // 4 and 5 only track the body and hold its interpolation for different times, and
            // other codes are ignored.
            switch (p.event()) {
                case 0 -> {
                    follow(mc, id);
                    Vec3 dir = d.length > 3 ? new Vec3(d[1], d[2], d[3]) : null;
                    hits.add(new HitEv(t, id, GiraldaMovePayload.finite(p.target()) ? p.target() : null, dir));
                    strikes.clear(); // the hits changed; the strikes rebuild against them
                }
                case 1 -> {
                    follow(mc, id);
                    // Tracks the body and holds its interpolation for 2 s.
                    drive(mc, id, 2.0);
                }
                case 3 -> { follow(mc, id); drive(mc, id, 1.2); }
                case 4 -> { follow(mc, id); drive(mc, id, 0.8); }
                case 5 -> { follow(mc, id); drive(mc, id, 1.4); }
                case 6 -> {
                    follow(mc, id);
                    // The slam reports a landing when d[2] is present and nonzero.
                    slams.add(new SlamEv(t, id, p.target(), d.length > 2 && d[2] != 0));
                    drive(mc, id, 0.4);
                }
                // Flight defaults to 0.6 s when not sent, and the hold runs half a second past it:
                // 0.6 gives 1.1 s.
                case 7 -> { follow(mc, id); double flight = d.length > 2 ? d[2] : 0.6;
                    launches.add(new LaunchEv(t, flight, id)); drive(mc, id, flight + 0.5); }
                case 8 -> {
                    follow(mc, id);
                    Entity body = id >= 0 ? mc.level.getEntity(id) : null;
                    // Reach is 0.3 + 0.25 = 0.55 without a loaded body, and the same for a body
                    // 0.6 wide.
                    double reach = (body == null ? 0.3 : body.getBbWidth() * 0.5) + WALL_SLACK;
                    // The normal comes from d[1..3], or +z when fewer floats were sent.
                    walls.add(new WallEv(t, id, p.target(),
                            d.length > 3 ? new Vec3(d[1], d[2], d[3]) : new Vec3(0, 0, 1), reach));
                    drive(mc, id, 0.8);
                }
                case 9 -> {
                    Vec3 from = p.target();
                    Entity attacker = id >= 0 ? mc.level.getEntity(id) : null;
                    // A loaded attacker overrides the packet point with a spot 0.6 of its height
                    // above its feet.
                    if (attacker != null) from = attacker.position().add(0, attacker.getBbHeight() * 0.6, 0);
                    // Only the latest counter is kept.
                    counter = new CounterEv(t, d.length > 1 && d[1] != 0,
                            GiraldaMovePayload.finite(from) ? from : null);
                }
                // Kind is d[1] truncated to an int; arrive and reach are NaN when the packet
                // leaves them out.
                case 10 -> fires.add(new FireEv((int) (d.length > 1 ? d[1] : 0),
                        t, d.length > 2 ? d[2] : Double.NaN, d.length > 3 ? d[3] : Double.NaN,
                        GiraldaMovePayload.finite(p.target()) ? p.target() : null));
                // Needs at least five floats: d[0] is the start and d[2..4] the departure point,
                // and d[1] is not read. The settled point is the packet target, which may not be
                // finite; blinkEnds checks that.
                case 11 -> { if (d.length > 4) blinks.add(
                        new BlinkEv(d[0], new Vec3(d[2], d[3], d[4]), p.target())); }
                default -> {
                }
            }
        }

        // ---- lab-frame conversion ----

        double[] frame(Vec3 w) {
            // World point into the lab frame about origin and yaw.
            return GiraldaFrame.toFrame(w, origin, yaw);
        }

        double[] frameDir(Vec3 d) {
            // Rotation only, for directions.
            return GiraldaFrame.dirToFrame(d, yaw);
        }

        /** Lab-frame heading for an absolute MC yaw. */
        double labYaw(float mcYaw) {
            // Rotates MC forward (0, 0, -1) by mcYaw into the world, then into the frame;
            // atan2(-x, -z) makes a lab heading of 0 face the frame's -z.
            double[] f = frameDir(GiraldaFrame.dirToWorld(new double[]{0, 0, -1}, mcYaw));
            return Math.atan2(-f[0], -f[2]);
        }

        /** An MC yaw for a lab-frame heading. */
        float mcYaw(double labYaw) {
            // Inverse of labYaw: builds the lab direction (-sin, 0, -cos), rotates it into the
            // world by the cast yaw and reads the MC yaw off it.
            Vec3 f = GiraldaFrame.dirToWorld(new double[]{-Math.sin(labYaw), 0, -Math.cos(labYaw)}, yaw);
            return (float) Math.toDegrees(Math.atan2(-f.x, f.z));
        }

        /**
         * Inverse of time(): start 1000 and t = 1.5 give tick 1030.
         */
        double ticksAt(double t) {
            return start + t * 20.0;
        }

        // ---- view plumbing for GiraldaMotion.Ctx ----

        GiraldaTracks.Sample pose(double t) {
            // The clip's own track covers negative t (clamped to 0) up to the clip's length.
            if (track != null && t <= clip.length()) return track.sample(Math.max(0, t));
            GiraldaTracks.Track idle = GiraldaTracks.track("giralda_idle");
            if (idle != null && idle.length() > 0) {
                // Otherwise the idle track loops, counted from the clip's end: a 2 s clip with a
                // 1.5 s idle read at t = 4 samples the idle at 0.5 s.
                return idle.sample(((t - clip.length()) % idle.length()));
            }
            // Without an idle track the clip's last pose is held, or there is no pose at all.
            return track != null ? track.sample(clip.length()) : null;
        }

        /**
         * Converts one beak into the lab frame, turning its STRIKE phase into a flag and leaving
         * absent head, dir or mouth as null.
         */
        private GiraldaMotion.Beak beak(GiraldaBeaks.Beak b) {
            if (b == null) return null;
            return new GiraldaMotion.Beak(b.index(), b.on(), b.phase() == GiraldaBeaks.Phase.STRIKE,
                    b.holding(), b.speed(),
                    b.head() == null ? null : frame(GiraldaFrame.vec(b.head())),
                    b.dir() == null ? null : frameDir(GiraldaFrame.vec(b.dir())),
                    b.mouth() == null ? null : frame(GiraldaFrame.vec(b.mouth())));
        }

        /**
         * False inside any launch window of that body, true otherwise, including for bodies never
         * launched.
         */
        boolean standing(int id, double t) {
            for (LaunchEv l : launches) if (l.id() == id && t >= l.t() && t <= l.t() + l.flight()) return false;
            return true;
        }

        /** One body's view of its history at cast-local t. */
        GiraldaMotion.Body body(int id) {
            // Views are cached per id so strikes and launched hand out one object per body; each
            // view reads the live history, so the cache never goes stale.
            if (id < 0) return null;
            return bodyViews.computeIfAbsent(id, k -> new GiraldaMotion.Body() {
                public double[] at(double t) {
                    Hist h = bodies.get(k);
                    // Null while the body has no history yet.
                    Vec3 p = h == null ? null : h.at(ticksAt(t));
                    return p == null ? null : frame(p);
                }

                public boolean standing(double t) {
                    return Run.this.standing(k, t);
                }

                /** The floor under the body at cast-local t, relative to the cast origin. */
                public double ground(double t) {
                    Hist h = bodies.get(k);
                    double g = h == null ? Double.NaN : h.groundAt(ticksAt(t));
                    // Relative to the cast origin's height; an unknown floor reads as 0, the
                    // origin's own height.
                    return Double.isFinite(g) ? g - origin.y : 0;
                }

                /** Whether a wall of this body has shown by cast-local t. */
                public boolean splat(double t) {
                    return Run.this.splatted(k, t);
                }
            });
        }

        /** Whether any wall of this body has shown by cast-local t. */
        boolean splatted(int id, double t) {
            // Uses shown(), so a wall counts only once its body has reached it or the wait ran
            // out.
            for (WallEv w : walls) {
                if (w.id() != id) continue;
                double at = shown(w);
                if (!Double.isNaN(at) && t >= at) return true;
            }
            return false;
        }

        // ---- GiraldaMotion.Ctx ----

        public GiraldaMoves.Clip clip() {
            return clip;
        }

        /**
         * Builds one Fr from the caster's record at absolute seconds start / 20 + t, falling back
         * to the cast's origin and yaw when no record exists.
         */
        public GiraldaMotion.Fr frame(double t) {
            GiraldaMotion.Fr f = new GiraldaMotion.Fr();
            f.t = t;
            Caster c = CASTERS.get(casterId);
            // Caster.at clamps, so times beyond the records reuse the nearest pose.
            Drawn d = c == null ? null : c.at(start / 20.0 + t);
            Vec3 feet = d == null ? origin : new Vec3(d.x(), d.y(), d.z());
            float dy = d == null ? yaw : d.yaw();
            f.rootPos = frame(feet);
            f.rootYaw = labYaw(dy);
            // The caster's floor at playback time, relative to the cast origin.
            f.ground = (d == null ? origin.y : d.ground()) - origin.y;
            GiraldaTracks.Sample s = pose(t);
            f.feet = new double[2][];
            f.knees = new double[2][];
            f.hands = new double[2][];
            for (int side = 0; side < 2; side++) {
                char ch = side == 0 ? 'R' : 'L';
                // Without a pose the limbs sit at the root.
                f.feet[side] = s == null ? f.rootPos : frame(GiraldaFrame.toWorld(s.foot(ch), feet, dy));
                f.knees[side] = s == null ? f.rootPos : frame(GiraldaFrame.toWorld(s.knee(ch), feet, dy));
                f.hands[side] = s == null ? f.rootPos : frame(GiraldaFrame.toWorld(s.hand(ch), feet, dy));
            }
            // Without a recorded snapshot, left, right and ave stay unset.
            GiraldaClientBeaks.Snapshot snap = d == null ? null : d.beaks();
            if (snap != null) {
                f.left = beak(snap.left());
                f.right = beak(snap.right());
                if (snap.ave() != null) {
                    f.ave = new GiraldaMotion.Beak[snap.ave().length];
                    for (int i = 0; i < f.ave.length; i++) f.ave[i] = beak(snap.ave()[i]);
                }
            }
            f.dummy = dummy(t);
            return f;
        }

        /** The target at cast-local t: its history when tracked, else the reported point. */
        private GiraldaMotion.Dummy dummy(double t) {
            // A tracked target with samples wins over the reported point; h.at cannot be null here
            // because n > 0.
            Hist h = targetId >= 0 ? bodies.get(targetId) : null;
            if (h != null && h.n > 0) {
                Vec3 p = h.at(ticksAt(t));
                double g = h.groundAt(ticksAt(t));
                // An unknown floor falls back to the body's own height.
                return new GiraldaMotion.Dummy(frame(p), (Double.isFinite(g) ? g : p.y) - origin.y,
                        standing(targetId, t), null);
            }
            if (GiraldaMovePayload.finite(target)) {
                // A reported point always counts as standing; its floor is the one measured when
                // the point arrived.
                double g = Double.isFinite(targetGround) ? targetGround : target.y;
                return new GiraldaMotion.Dummy(frame(target), g - origin.y, true, null);
            }
            return null;
        }

        /**
         * Index of the clip hit time nearest t, with ties keeping the lower index; -1 only when
         * the clip lists no hits. Hits {0.4, 0.9} with t = 0.7 give gaps of 0.3 and 0.2, so index
         * 1.
         */
        private int hitIndex(double t) {
            double[] hs = clip.hits();
            int best = -1;
            double gap = Double.MAX_VALUE;
            for (int i = 0; i < hs.length; i++) {
                double g = Math.abs(hs[i] - t);
                if (g < gap) {
                    gap = g;
                    best = i;
                }
            }
            return best;
        }

        /**
         * Strikes pair each reported hit with its nearest clip hit; the body view is attached only
         * for bodies that have a history.
         */
        public List<GiraldaMotion.Strike> strikes() {
            if (strikes.size() != hits.size()) {
                strikes.clear();
                for (HitEv h : hits) {
                    int k = hitIndex(h.t());
                    if (k < 0) continue;
                    strikes.add(new GiraldaMotion.Strike(k, h.t(),
                            bodies.containsKey(h.id()) ? body(h.id()) : null,
                            h.point() == null ? null : frame(h.point()),     // strike point, frame-relative
                            h.dir() == null ? null : frameDir(h.dir())));    // strike dir, frame-relative
                }
            }
            return strikes;
        }

        /**
         * Bodies launched within 0.06 s of t, a window just over one 0.05 s tick, so each launch
         * is reported on about one build step.
         */
        public List<GiraldaMotion.Body> launched(double t) {
            List<GiraldaMotion.Body> out = new ArrayList<>(1);
            for (LaunchEv l : launches) {
                if (Math.abs(l.t() - t) < 0.06 && bodies.containsKey(l.id())) out.add(body(l.id()));
            }
            return out;
        }

        /**
         * Walks back to the newest wall that has a finite point and has shown.
         */
        public GiraldaMotion.Splat splat() {
            // The last wall that has shown.
            for (int i = walls.size() - 1; i >= 0; i--) {
                WallEv w = walls.get(i);
                if (!GiraldaMovePayload.finite(w.point())) continue;
                double t = shown(w);
                if (Double.isNaN(t)) continue;
                Hist h = bodies.get(w.id());
                // The feet height comes from the body's history at the moment the wall showed.
                Vec3 feet = h == null ? null : h.at(ticksAt(t));
                // Without a body history the feet sit a block under the impact point.
                double fy = feet != null ? feet.y : w.point().y - 1.0;
                double g = h == null ? Double.NaN : h.groundAt(ticksAt(t));
                return new GiraldaMotion.Splat(t,
                        frame(new Vec3(w.point().x, fy, w.point().z)),
                        (Double.isFinite(g) ? g : fy) - origin.y, frameDir(w.normal()));
            }
            return null;
        }

        /** When a wall shows: once its body reaches the impact point, or after {@link #WALL_WAIT}
         *  if it never does; at the hit itself without a history or horizontal normal. NaN while
         *  still waiting. */
        private double shown(WallEv w) {
            // Only the horizontal part of the normal is used.
            Hist h = bodies.get(w.id());
            Vec3 n = new Vec3(w.normal().x, 0, w.normal().z);
            // Without a history, or with a vertical or zero normal, the wall shows at its hit
            // time.
            if (h == null || h.n <= 0 || !(n.lengthSqr() > 1.0e-6)) return w.t();
            n = n.normalize();
            // Search from the body's last launch before the wall, else a second before the wall.
            double from = ticksAt(w.t()) - 20.0;
            for (LaunchEv l : launches) if (l.id() == w.id() && l.t() <= w.t() + 1e-6) from = ticksAt(l.t());
            // Flooring keeps the sample taken on the launch tick itself in the search.
            double at = h.reached(w.point(), n.x, n.z, w.reach(), Math.floor(from));
            // Never earlier than the hit; the tick is converted back into cast seconds.
            if (!Double.isNaN(at)) return Math.max(w.t(), time(at));
            // While the body is alive and the clip time, set in extract before every build, is
            // under t + WALL_WAIT, the wall keeps waiting.
            if (!h.gone && clipNow < w.t() + WALL_WAIT) return Double.NaN;
            // A gone body shows at the hit; a living one that never arrived shows after the wait.
            return h.gone ? w.t() : w.t() + WALL_WAIT;
        }

        /**
         * Returns the first slam with a landing within 0.06 s of t; the landing is timed 0.05 s
         * after the slam and given with its height above the origin.
         */
        public GiraldaMotion.Landing landed(double t) {
            for (SlamEv s : slams) {
                if (s.spike() && !(Math.abs(s.t() - t) > 0.06) && GiraldaMovePayload.finite(s.point())) {
                    return new GiraldaMotion.Landing(s.t() + 0.05, frame(s.point()),
                            s.point().y - origin.y);
                }
            }
            return null;
        }

        /**
         * Returns the newest fire of the kind, with its end in the lab frame when one was
         * reported.
         */
        public GiraldaMotion.Fire fire(int kind) {
            // The last fire of this kind.
            for (int i = fires.size() - 1; i >= 0; i--) {
                FireEv f = fires.get(i);
                if (f.kind() == kind) return new GiraldaMotion.Fire(f.end() == null ? null : frame(f.end()), f.arrive(), f.reach());
            }
            return null;
        }

        /**
         * The counter's time serves as both start and arrival, and the third flag is always false.
         */
        public GiraldaMotion.Incoming incoming() {
            if (counter == null || counter.from() == null) return null;
            return new GiraldaMotion.Incoming(counter.t(), counter.t(), frame(counter.from()), false, counter.projectile());
        }

        /**
         * Looks for a reported blink within 0.03 s of the clip's i-th blink. It returns its from
         * and to in the lab frame, an empty array while the report may still come, and null once
         * clip time passes the blink's end by 0.5 s (blink at 1.0 lasting 0.2: null after 1.7) or
         * when i is out of range.
         */
        public double[][] blinkEnds(int i) {
            List<GiraldaMoves.Blink> all = clip.blink();
            if (i >= all.size()) return null;
            GiraldaMoves.Blink b = all.get(i);
            for (BlinkEv e : blinks) {
                if (Math.abs(e.start() - b.t()) < 0.03 && GiraldaMovePayload.finite(e.to())) {
                    return new double[][]{frame(e.from()), frame(e.to())};
                }
            }
            return clipNow > b.t() + b.dur() + 0.5 ? null : new double[0][];
        }

        /**
         * The reported blink matching the clip's i-th blink, without the finiteness check
         * blinkEnds applies.
         */
        BlinkEv blink(int i) {
            List<GiraldaMoves.Blink> all = clip.blink();
            if (i >= all.size()) return null;
            for (BlinkEv e : blinks) {
                if (Math.abs(e.start() - all.get(i).t()) < 0.03) return e;
            }
            return null;
        }

        public double cutAt() {
            return cutAt;
        }
    }

    /**
     * Per client tick: resets on level change, releases interpolation holds, drops expired runs,
     * samples bodies and trims caster histories.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != lastLevel) {
            clear();
            lastLevel = mc.level;
        }
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Expired client cast records are pruned even when no run is live.
        GiraldaClientCasts.prune(now);
        if (!DRIVEN.isEmpty()) tickDriven(mc, now);
        if (RUNS.isEmpty()) {
            // With no runs left every caster history goes too.
            if (!CASTERS.isEmpty()) CASTERS.clear();
            return;
        }
        Map<Integer, Double> oldest = new HashMap<>();
        for (var it = RUNS.iterator(); it.hasNext(); ) {
            Run r = it.next();
            double t = r.time(now);
            // Runs leave 0.1 s after their life ends, or when their start lies more than 5 s in
            // the future.
            if (t > r.life() + 0.1 || t < -5.0) {
                it.remove();
                continue;
            }
            r.sample(mc, now);
            Entity caster = mc.level.getEntity(r.casterId);
            // The accent follows the caster's appearance while it is loaded.
            if (caster != null) r.accent = accent(caster);
            // Earliest run start per caster, in seconds, which bounds how far back its poses are
            // needed.
            oldest.merge(r.casterId, r.start / 20.0, Math::min);
        }
        // Casters without a live run lose their history.
        CASTERS.keySet().removeIf(id -> !oldest.containsKey(id));
        for (Map.Entry<Integer, Double> e : oldest.entrySet()) {
            Caster c = CASTERS.computeIfAbsent(e.getKey(), Caster::new);
            // Records older than HISTORY_SLACK before the oldest run's start are dropped, leaving
            // one anchor record.
            c.prune(e.getValue() - HISTORY_SLACK);
        }
    }

    /**
     * Render-state extraction: records caster poses, builds each visible run and routes the output
     * to the three sinks, then adds foot vortices.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        // Emptied up front so frames from a previous extract are never drawn twice.
        QUEUE.clear();
        if (RUNS.isEmpty() && GiraldaClientBeaks.all().isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (!(event.getLevel() instanceof ClientLevel level) || level != mc.level) return;
        // While the tick rate isn't running normally the partial tick is pinned to 1.
        float partial = level.tickRateManager().runsNormally()
                ? event.getDeltaTracker().getGameTimeDeltaPartialTick(false) : 1f;
        double ticks = level.getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        boolean house = ExplodeParticleBridge.batchEnabled();
        boolean reishi = PanteraVfxBatch.enabled();
        boolean wind = GiraldaWindBatch.enabled();
        // With every sink off nothing is built, and caster poses are not recorded this frame.
        if (!house && !reishi && !wind) return;
        // Record every caster's pose this frame.
        for (Caster c : CASTERS.values()) c.record(level, partial, ticks);
        Entity eye = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        for (var it = RUNS.iterator(); it.hasNext(); ) {
            Run r = it.next();
            double t = r.time(ticks);
            // Runs before their start, past their life or over 128 blocks from the camera are
            // skipped but kept.
            if (t < 0 || t > r.life() || r.origin.distanceToSqr(camera) > VIEW * VIEW) continue;
            try {
                // Set before build because shown() and blinkEnds read it during the build.
                r.clipNow = t;
                GiraldaMotion.Out out = GiraldaMotion.build(r.move, t, r);
                if (wind) {
                    for (GiraldaWind.Tube tube : out.tubes) {
                        // Tubes are built in the lab frame, moved into the world by the run's
                        // origin and yaw, and keyed by caster id.
                        GiraldaWindBatch.submit(r.casterId, tube.toWorld(r.origin.x, r.origin.y, r.origin.z, r.yaw));
                    }
                }
                if (house) drawHouse(r, out, camera);
                if (reishi) {
                    // In first person the caster's own sprites near the eye are culled.
                    if (firstPerson && eye != null && eye.getId() == r.casterId) {
                        // The camera in lab-frame blocks; cull scales it to pixels.
                        double[] e = GiraldaFrame.toFrame(camera, r.origin, r.yaw);
                        cull(out.wind, e);
                        cull(out.rei, e);
                    }
                    if (!out.wind.quads.isEmpty() || !out.wind.sprites.isEmpty() || !out.wind.bands.isEmpty()) {
                        // The wind frame takes a fixed packed colour, the reishi frame the
                        // caster's accent.
                        QUEUE.add(new Queued(out.wind, r.origin, r.yaw, 10275058));
                    }
                    if (!out.rei.quads.isEmpty() || !out.rei.sprites.isEmpty() || !out.rei.bands.isEmpty()) {
                        QUEUE.add(new Queued(out.rei, r.origin, r.yaw, r.accent));
                    }
                }
            } catch (RuntimeException ex) {
                // A run whose build throws is dropped, with one warning per clip name.
                it.remove();
                warnOnce(r.move.clip, ex);
            }
        }
        // Casters with beaks out get their foot vortices.
        if (wind) for (var e : GiraldaClientBeaks.all().entrySet()) {
            try {
                casterFx(level, e.getKey(), e.getValue(), ticks, camera);
            } catch (RuntimeException ex) {
                warnOnce("caster " + e.getKey(), ex);
            }
        }
    }

    /**
     * Slashes either lay a kick's sheet or play a slash model; impacts play the shared impact
     * model, oriented along the hit's heading and rolled to its cut.
     */
    private static void drawHouse(Run r, GiraldaMotion.Out out, Vec3 camera) {
        for (GiraldaMotion.Slash s : out.slashes) {
            if (s.model() == null) {   // a kick's road: the sheet laid along it
                if (s.sheet() != null) drawSheet(r, s.sheet(), sheetRgb(s.sheet(), r.accent), camera);
                continue;
            }
            double length = length(s.model());
            // An unknown model (NaN length fails the test) or a playback time outside the model's
            // life is skipped.
            if (!(length > 0) || s.seconds() < 0 || s.seconds() > length) continue;
            Vec3 at = GiraldaFrame.toWorld(s.at(), r.origin, r.yaw);
            // The slash's lab heading becomes an MC yaw, and the model turns by 180° minus it.
            Quaternionf rotation = new Quaternionf().rotateY((float) Math.toRadians(180.f - r.mcYaw(s.yaw())));
            house(s.model(), length, s.seconds(), at, rotation, 1f, s.rei(), r.accent);
        }
        for (GiraldaMotion.Hit h : out.hits) {
            if (h.age() < 0 || h.age() > IMPACT_LENGTH) continue;
            Vec3 c = GiraldaFrame.toWorld(new double[]{h.c()[0], h.c()[1], h.c()[2]}, r.origin, r.yaw);
            Vec3 way = GiraldaFrame.dirToWorld(h.dir(), r.yaw);
            // The heading is flattened to the horizontal, and a vertical or zero direction falls
            // back to the cast's forward.
            way = new Vec3(way.x, 0, way.z);
            if (way.lengthSqr() < 1.0e-8) way = GiraldaFrame.dirToWorld(new double[]{0, 0, -1}, r.yaw);
            way = way.normalize();
            Vec3 cut = GiraldaFrame.dirToWorld(h.cut(), r.yaw);
            float yawDeg = (float) Math.toDegrees(Math.atan2(-way.x, way.z));
            double yawRad = Math.toRadians(yawDeg);
            // Roll the impact about its heading so it lies along the cut.
            double right = cut.x * -Math.cos(yawRad) + cut.z * -Math.sin(yawRad);
            double roll = cut.lengthSqr() < 1.0e-10 ? 0 : Math.atan2(cut.y, right);
            Quaternionf rotation = new Quaternionf().rotateY((float) Math.toRadians(180.f - yawDeg))
                    .rotateZ((float) roll);
            house(IMPACT, IMPACT_LENGTH, h.age(), c, rotation, (float) h.size(), h.rei(), r.accent);
        }
    }

    /** Reishi slashes draw through KatanaMeleeVfxClient, wind ones through the explode batch. */
    private static void house(String model, double length, double seconds, Vec3 at, Quaternionf rotation,
                              float scale, boolean rei, int accent) {
        // Reishi slashes draw even when the explode batch is off.
        if (rei) {
            KatanaMeleeVfxClient.drawSlash(model, length, seconds, at, rotation, scale, accent);
            return;
        }
        if (!ExplodeParticleBridge.batchEnabled() || seconds < 0 || seconds > length) return;
        GintoModel m = model(model);
        // add is true only the first time, so each model is prebaked once per session.
        if (PREBAKED.add(model)) ExplodeParticleBridge.prebake(m, model, length);
        float s = MODEL_SCALE * scale;
        ExplodeParticleBridge.drawGlowing(m, model, length, false, seconds, at, rotation,
                new Vector3f(s, s, s), HOUSE_WIND_RGB, HOUSE_WIND_GLOW, 3);
    }

    /**
     * Builds a lit-only GintoModel per name on first use.
     */
    private static GintoModel model(String model) {
        return MODELS.computeIfAbsent(model,
                name -> GintoModel.of(name, null, GeckoMaterialLayers.Mode.LIT, Map.of(),
                        Set.of(GeckoMaterialLayers.Mode.LIT)));
    }

    /** The sheet's own tint, else the accent or the house colour. */
    private static int sheetRgb(GiraldaMotion.Sheet sheet, int accent) {
        // The sheet's own tint wins, then the accent for reishi sheets, then the house colour.
        if (sheet.tint() != null) return rgb(sheet.tint());
        return sheet.rei() ? accent : HOUSE_ADD_RGB;
    }

    /** Lays the sheet texture along a kick's road as camera-relative quads, split at texture tile
     *  edges. Returns false when the texture or the sink is unavailable. */
    private static boolean drawSheet(Run r, GiraldaMotion.Sheet sheet, int rgb, Vec3 camera) {
        // Each row holds a tip point and an inner point in the lab frame; thin gives how far each
        // row pulls its inner edge in.
        List<double[][]> rows = sheet.rows();
        double[] thin = sheet.thin();
        int n = rows.size();
        // Under two rows there is no span, which counts as done.
        if (n < 2) return true;
        GintoModel m = model(SHEET_TILE);
        int[] size = tileSize(SHEET_TILE, m);
        if (size == null) return false;   // the texture can't be read; the road isn't laid

        VertexConsumer out = ExplodeParticleBridge.liveSink(m.texture(), rgb, HOUSE_ADD_GLOW, 7);
        if (out == null) return false;

        double texel = 17.066667556762695; // texels per block along the road
        double texW = size[0];
        // The v extent of a full-width row is 15 texels of the texture's height, capped at 1: a
        // texture 32 high gives 0.469.
        double profile = Math.min(1, 15.0 / size[1]);

        Vec3[] tip = new Vec3[n];
        Vec3[] inner = new Vec3[n];
        double[] v = new double[n];
        double[] along = new double[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            // keep = 1 − clamp(thin); rows beyond thin's length stay at full width.
            double keep = 1 - Math.clamp(i < thin.length ? thin[i] : 0, 0, 1);
            any |= keep > 1.0e-4;
            tip[i] = GiraldaFrame.toWorld(rows.get(i)[0], r.origin, r.yaw).subtract(camera);
            // Thinning pulls the inner edge toward the tip.
            Vec3 in = GiraldaFrame.toWorld(rows.get(i)[1], r.origin, r.yaw).subtract(camera);
            inner[i] = tip[i].add(in.subtract(tip[i]).scale(keep));
            v[i] = profile * keep;
            // along accumulates the tip edge's length in texels, so tips one block apart sit about
            // 17.07 texels apart.
            along[i] = i == 0 ? 0 : along[i - 1] + tip[i].distanceTo(tip[i - 1]) * texel;
        }
        // When every row is fully thinned nothing is drawn.
        if (!any) return true;

        for (int i = 0; i + 1 < n; i++) {
            if (v[i] <= 1.0e-6 && v[i + 1] <= 1.0e-6) continue;   // a fully thinned span has no quad
            double a0 = along[i], a1 = along[i + 1];
            // Split the span at every texture tile edge it crosses.
            double fA = 0, aA = a0;
            // Tile index of the span's start; the epsilon puts a start lying exactly on an edge
            // into the next tile.
            long tile = (long) Math.floor(aA / texW + 1.0e-9);
            while (true) {
                double edge = (tile + 1) * texW;
                boolean last = edge >= a1 - 1.0e-9;
                // With texW 64 and a span from 50 to 90 texels: tile 0 ends at 64, so fB = 14 / 40
                // = 0.35 with u from 50/64 to 1; tile 1 ends at 128 ≥ 90, so it is last, with u
                // from 0 to 26/64.
                double fB = last ? 1 : (edge - a0) / (a1 - a0);
                double aB = last ? a1 : edge;
                sheetQuad(out, tip[i], inner[i], tip[i + 1], inner[i + 1],
                        v[i], v[i + 1], fA, fB, (aA - tile * texW) / texW, (aB - tile * texW) / texW);
                if (last) break;
                fA = fB;
                aA = aB;
                tile++;
            }
        }
        return true;
    }

    /** One quad of a span, between fractions {@code fA} and {@code fB} of it. */
    private static void sheetQuad(VertexConsumer out, Vec3 tipA, Vec3 inA, Vec3 tipB, Vec3 inB,
                                  double vA, double vB, double fA, double fB, double uA, double uB) {
        // Emits inner-start, tip-start, tip-end, inner-end, with v = 0 along the tip and the row's
        // thinned v along the inner edge.
        Vec3 t0 = lerp(tipA, tipB, fA), t1 = lerp(tipA, tipB, fB);
        Vec3 i0 = lerp(inA, inB, fA), i1 = lerp(inA, inB, fB);
        float v0 = (float) (vA + (vB - vA) * fA), v1 = (float) (vA + (vB - vA) * fB);
        out.addVertex((float) i0.x, (float) i0.y, (float) i0.z).setUv((float) uA, v0);
        out.addVertex((float) t0.x, (float) t0.y, (float) t0.z).setUv((float) uA, 0f);
        out.addVertex((float) t1.x, (float) t1.y, (float) t1.z).setUv((float) uB, 0f);
        out.addVertex((float) i1.x, (float) i1.y, (float) i1.z).setUv((float) uB, v1);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double f) {
        return new Vec3(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, a.z + (b.z - a.z) * f);
    }

    /** The model's texture size, width first, read once from the live texture; null while it
     *  cannot be read. */
    private static int[] tileSize(String name, GintoModel m) {
        // Only a successful read is cached, so an unreadable texture is retried on every call but
        // warned about once.
        int[] size = TILE_SIZES.get(name);
        if (size != null) return size;
        try {
            GpuTexture texture = Minecraft.getInstance().getTextureManager().getTexture(m.texture()).getTexture();
            // Mip level 0 size, at least 1, so texW never divides by zero.
            size = new int[]{Math.max(1, texture.getWidth(0)), Math.max(1, texture.getHeight(0))};
        } catch (RuntimeException ex) {
            warnOnce("blade texture " + name, ex);
            return null;
        }
        TILE_SIZES.put(name, size);
        return size;
    }

    /**
     * Clamps each channel to 0..1 and packs it: (1, 0.5, 0) gives 255 << 16 | 128 << 8 | 0.
     */
    private static int rgb(double[] c) {
        return (int) Math.round(Math.clamp(c[0], 0, 1) * 255) << 16
                | (int) Math.round(Math.clamp(c[1], 0, 1) * 255) << 8
                | (int) Math.round(Math.clamp(c[2], 0, 1) * 255);
    }

    /** Foot vortices for a caster with beaks out, posed from its current cast or the idle track
     *  and faded with the columns, the cast and the caster's height above ground. */
    private static void casterFx(ClientLevel level, int id, GiraldaClientBeaks.Snapshot snap,
                                 double ticks, Vec3 camera) {
        // No vortices without a snapshot frame to place the feet.
        if (snap == null || snap.frame() == null) return;
        // The columns fade the vortices only while the snapshot has columns.
        double colsOn = snap.cols() != null ? snap.colsOn() : 0.0;
        double[] pos = snap.frame().pos(), f = snap.frame().fwd();
        Vec3 feet = new Vec3(pos[0], pos[1], pos[2]);
        if (feet.distanceToSqr(camera) > VIEW * VIEW) return;
        float yaw = (float) Math.toDegrees(Math.atan2(-f[0], f[2]));
        double ground = GiraldaBeaksClient.groundUnder(level, feet);
        // Height above the floor, never negative.
        double height = Math.max(0, feet.y - ground);
        GiraldaClientCasts.Cast cur = GiraldaClientCasts.get(id);
        GiraldaMoves.Clip clip = cur == null ? null : cur.facts();
        double tc = cur == null ? 0 : (ticks - cur.startTick()) / 20.0;
        GiraldaTracks.Sample s;
        // The current cast's pose is used only while it is uncut, inside the clip and backed by a
        // track.
        if (clip != null && !cur.cut() && tc >= 0 && tc <= clip.length()
                && GiraldaTracks.track(clip.name()) != null) {
            s = GiraldaTracks.track(clip.name()).sample(tc);
        } else {
            GiraldaTracks.Track idle = GiraldaTracks.track("giralda_idle");
            // The idle phase counts world seconds without a cast, else seconds since the clip's
            // end; the double modulo keeps it in [0, length): -0.5 with a 2 s idle gives 1.5.
            double since = clip == null ? ticks / 20.0 : tc - clip.length();
            s = idle != null && !(idle.length() <= 0)
                    ? idle.sample((since % idle.length() + idle.length()) % idle.length()) : null;
        }
        // Strength is the clip's vortex factor (1 without a cast) × (1 − colsOn) × (1 − smooth(3,
        // 4, height)).
        double on = (clip == null ? 1 : GiraldaMotion.vortexOn(clip, tc))
                * (1 - colsOn) * (1 - PanteraReishi.smooth(3, 4, height));
        // Vortices at or under 0.02 strength, or without a pose, are skipped.
        if (s == null || !(on > 0.02)) return;
        java.util.List<GiraldaWind.Tube> tubes = new java.util.ArrayList<>(4);
        GiraldaWind.footVortex(tubes, GiraldaFrame.arr(GiraldaFrame.toWorld(s.foot('L'), feet, yaw)),
                'L', on, ground);
        GiraldaWind.footVortex(tubes, GiraldaFrame.arr(GiraldaFrame.toWorld(s.foot('R'), feet, yaw)),
                'R', on, ground);
        for (GiraldaWind.Tube tube : tubes) GiraldaWindBatch.submit(id, tube);
    }

    /**
     * Drains QUEUE into PanteraVfxBatch after the level has rendered.
     */
    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (QUEUE.isEmpty()) return;
        try {
            if (!PanteraVfxBatch.enabled()) return;
            var cameraState = event.getLevelRenderState().cameraRenderState;
            if (cameraState == null) return;
            // The camera's up vector, taken from its orientation, goes to the batch with each
            // frame.
            org.joml.Vector3f up = cameraState.orientation.transform(new org.joml.Vector3f(0, 1, 0));
            for (Queued q : QUEUE) {
                // Converts the camera position into each frame's coordinates, where nearQuads
                // measures its quads.
                nearQuads(q.frame(), PanteraMotion.toFrame(cameraState.pos, q.origin(), q.yaw()));
                PanteraVfxBatch.queue(q.frame(), q.origin(), q.yaw(), q.accent(), cameraState.pos, up, 0f);
            }
        } catch (RuntimeException ex) {
            warnOnce("queue", ex);
        } finally {
            // The queue is emptied on every path, including a disabled batch or a failure.
            QUEUE.clear();
        }
    }

    /** Afterimages for each blink of a live run. */
    private static void submit(SubmitCustomGeometryEvent event) {
        // Afterimages play for 0.35 s after each blink begins, from the reported departure point
        // when one exists, else from the caster's recorded pose.
        if (RUNS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double ticks = mc.level.getGameTime() + partial;
        for (Run r : RUNS) {
            List<GiraldaMoves.Blink> blinks = r.clip.blink();
            if (blinks.isEmpty()) continue;
            double t = r.time(ticks);
            // Limited to the clip's length rather than the run's life, and to 128 blocks from the
            // camera.
            if (t < 0 || t > r.clip.length() || r.origin.distanceToSqr(camera.pos) > VIEW * VIEW) continue;
            try {
                Caster c = CASTERS.get(r.casterId);
                for (int i = 0; i < blinks.size(); i++) {
                    GiraldaMoves.Blink b = blinks.get(i);
                    double age = t - b.t();
                    if (age < 0 || age > 0.35 || !r.loosed(b.t())) continue;
                    // The caster's pose just before the blink, and the reported blink start when
                    // there is one.
                    Drawn d = c == null ? null : c.at(r.start / 20.0 + b.t() - 0.001);
                    BlinkEv real = r.blink(i);
                    // Departure point priority: the reported blink, then the pose just before the
                    // blink, then the cast origin.
                    Vec3 feet = real != null ? real.from() : d != null ? new Vec3(d.x(), d.y(), d.z()) : r.origin;
                    float yaw = d != null ? d.yaw() : r.yaw;
                    // The feet are passed relative to the camera.
                    GiraldaGhosts.draw(event.getSubmitNodeCollector(), camera,
                            r.clip, b.t(), feet.subtract(camera.pos), yaw, age, r.female);
                }
            } catch (RuntimeException ex) {
                warnOnce(r.move.clip + " (afterimage)", ex);
            }
        }
    }

    /** Drops sprites within EYE_NEAR pixels of the eye, widened by the sprite's own size. */
    private static void cull(PanteraReishi.Frame frame, double[] eyeBlocks) {
        // The eye is scaled from blocks into the pixel units of the sprite centres.
        double ex = eyeBlocks[0] * 16, ey = eyeBlocks[1] * 16, ez = eyeBlocks[2] * 16;
        frame.sprites.removeIf(s -> {
            double dx = s.c[0] - ex, dy = s.c[1] - ey, dz = s.c[2] - ez;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A sprite 8 × 4 px is dropped within 20 + 8 × 0.6 = 24.8 px of the eye.
            return d <= EYE_NEAR + Math.max(s.w, s.h) * 0.6;
        });
    }

    /** Drops quads that come within QUAD_NEAR pixels of the eye. */
    static void nearQuads(PanteraReishi.Frame frame, double[] eyePx) {
        if (frame.quads.isEmpty()) return;
        final double near2 = QUAD_NEAR * QUAD_NEAR;
        frame.quads.removeIf(q -> {
            double[][] p = q.p;
            // A quad is tested as triangles (0, 1, 2) and (0, 2, 3); quads with fewer than three
            // points are kept.
            return p.length >= 3
                    && (dist2Triangle(eyePx, p[0], p[1], p[2]) < near2
                    || p.length >= 4 && dist2Triangle(eyePx, p[0], p[2], p[3]) < near2);
        });
    }

    /** Squared distance from a point to a triangle in 3D (all arrays length-3). */
    static double dist2Triangle(double[] x, double[] a, double[] b, double[] c) {
        // Finds the closest point by testing in turn the regions of vertex a, vertex b, edge ab,
        // vertex c, edge ac and edge bc, then the face interior by barycentric weights.
        double[] ab = sub3(b, a), ac = sub3(c, a), ap = sub3(x, a);
        double d1 = dot3(ab, ap), d2 = dot3(ac, ap);
        if (d1 <= 0 && d2 <= 0) return dist2(x, a);
        double[] bp = sub3(x, b);
        double d3 = dot3(ab, bp), d4 = dot3(ac, bp);
        if (d3 >= 0 && d4 <= d3) return dist2(x, b);
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) return dist2(x, along(a, ab, d1 / (d1 - d3)));
        double[] cp = sub3(x, c);
        double d5 = dot3(ab, cp), d6 = dot3(ac, cp);
        if (d6 >= 0 && d5 <= d6) return dist2(x, c);
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) return dist2(x, along(a, ac, d2 / (d2 - d6)));
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            return dist2(x, along(b, sub3(c, b), (d4 - d3) / ((d4 - d3) + (d5 - d6))));
        }
        double den = va + vb + vc;
        // A degenerate triangle falls back to its nearest vertex.
        if (!(Math.abs(den) > 1.0e-12)) return Math.min(dist2(x, a), Math.min(dist2(x, b), dist2(x, c)));
        // Interior barycentric weights along ab and ac.
        double v = vb / den, w = vc / den;
        return dist2(x, new double[]{a[0] + ab[0] * v + ac[0] * w,
                a[1] + ab[1] * v + ac[1] * w, a[2] + ab[2] * v + ac[2] * w});
    }

    private static double[] sub3(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot3(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] along(double[] a, double[] d, double t) {
        return new double[]{a[0] + d[0] * t, a[1] + d[1] * t, a[2] + d[2] * t};
    }

    private static double dist2(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** A slash model's lifetime in seconds from giralda_slashes.json; NaN when missing. */
    static double length(String model) {
        // Read on first call and cached in the volatile field.
        Map<String, Double> m = lengths;
        if (m == null) {
            Map<String, Double> read = new HashMap<>();
            try (var in = GiraldaMovesClient.class.getResourceAsStream(SLASHES)) {
                // A missing resource leaves the map empty, so every lookup returns NaN and the
                // file is not read again.
                if (in != null) {
                    var models = JsonParser.parseReader(new java.io.InputStreamReader(in,
                            java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("models");
                    for (String k : models.keySet()) {
                        read.put(k, models.getAsJsonObject(k).get("length").getAsDouble());
                    }
                }
            } catch (Exception ex) {
                // Models read before the failure are kept, and the failure is logged once.
                warnOnce("giralda_slashes.json", new IllegalStateException(ex.toString()));
            }
            lengths = m = Map.copyOf(read);
        }
        Double v = m.get(model);
        return v == null ? Double.NaN : v;
    }

    private static int accent(Entity entity) {
        // A puppet is resolved to the entity whose appearance it shows.
        if (entity != null) entity = HumanoidNpcPuppets.resolve(entity, entity.getId());
        if (entity instanceof LivingEntity living) {
            try {
                // The primary reiatsu colour, with the top byte masked off to 24-bit RGB.
                return AppearanceVariables.get(living).getReiatsuVisualProfile()
                        .primaryColor().rgb() & 0x00FFFFFF;
            } catch (RuntimeException ex) {
                // Appearance data unavailable: fall back to the default accent.
            }
        }
        return 16724534;
    }

    /** Whether the caster's appearance is female; false when unknown. */
    private static boolean female(Entity entity) {
        // Resolves puppets the same way as accent; missing or failing appearance data gives false.
        if (entity != null) entity = HumanoidNpcPuppets.resolve(entity, entity.getId());
        try {
            return entity instanceof LivingEntity living
                    && "Female".equalsIgnoreCase(AppearanceVariables.get(living).Gender);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static void warnOnce(String what, RuntimeException ex) {
        // Keyed by the text, so one distinct message per source per session.
        if (WARNED.add(what)) {
            BleachcraftMod.LOGGER.warn("Giralda VFX for {} dropped: {}", what, ex.toString());
        }
    }

    /** One-glance state for the debug dump. */
    public static String debugSummary() {
        StringBuilder casts = new StringBuilder();
        for (Run r : RUNS) {
            // Each run adds its move id, with "+Nhit" when hits were reported, e.g. "casts
            // [a+2hit,b] casters 1 released 0 batch on house off".
            casts.append(casts.isEmpty() ? "" : ",").append(r.move.id)
                    .append(r.hits.isEmpty() ? "" : "+" + r.hits.size() + "hit");
        }
        return "casts [" + casts + "] casters " + CASTERS.size()
                + " released " + GiraldaClientBeaks.all().size()
                + " batch " + (PanteraVfxBatch.enabled() ? "on" : "off")
                + " house " + (ExplodeParticleBridge.batchEnabled() ? "on" : "off");
    }

    /**
     * Count of live runs.
     */
    public static int live() {
        return RUNS.size();
    }
}
