package net.mcreator.bleachcraft.client.vfx.zangetsu.redux;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveTargets;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side state of the Zangetsu redux effects: tracks every live
 * {@link Cast}, records where its caster stood while the clip ran, and each
 * frame lets the cast's {@link ZangetsuRedux} parts build into
 * {@link ZangetsuReduxBatch}.
 */
public final class ZangetsuReduxClient {

    /** How long a cast stays drawable after its clip ends, in seconds. */
    private static final double TAIL = 4.0;
    /**
     * Oldest casts are dropped first once more than this many are live, so a burst of firings
     * cannot grow the list without bound.
     */
    private static final int MAX_CASTS = 16;

    /**
     * Guarded by its own monitor: start, stop, build, active and clear all lock it before reading
     * or changing the list.
     */
    private static final List<Cast> CASTS = new ArrayList<>();
    private static boolean registered;
    /** The level the live casts were recorded in: a new level means reloaded
     *  entities, so the casts are dropped rather than tracked by ID. */
    private static ClientLevel activeLevel;

    private ZangetsuReduxClient() {}

    /** Subscribe the per-frame hooks. Idempotent. */
    public static void register(IEventBus modBus) {
        // Only the first call subscribes, so repeated registration never doubles the per-frame
        // hook or the logout clear.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(ZangetsuReduxBatch::afterLevel);
        // Leaving a server drops every cast and forgets the level, so nothing recorded there is
        // drawn after the next join.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /**
     * A cast starts at the caster's current game tick. Clips without a redux
     * move are ignored.
     */
    public static void start(LivingEntity caster, String clip) {
        // Only client levels have a game time to start from; a caster in any other level starts
        // nothing.
        if (caster == null || !(caster.level() instanceof ClientLevel level)) return;
        start(caster, clip, level.getGameTime());
    }

    /** As {@link #start(LivingEntity, String)} with the start tick given. */
    public static void start(LivingEntity caster, String clip, long startGameTime) {
        // Effects switched off means no cast is recorded at all, not just hidden.
        if (caster == null || !ZangetsuReduxBatch.enabled()) return;
        ZangetsuReduxManifest.Move move = ZangetsuReduxManifest.move(clip);
        if (move == null) return;
        if (!(caster.level() instanceof ClientLevel level)) return;
        long tick = startGameTime;
        synchronized (CASTS) {
            // Entity IDs are only meaningful within one level, so a level change empties the list
            // before the new cast is added.
            if (level != activeLevel) { CASTS.clear(); activeLevel = level; }
            // A re-fire of the same clip at the same tick must not add a second cast.
            for (Cast c : CASTS) {
                // Only casts of the same caster are matched; other casters' casts keep flying.
                if (c.casterId != caster.getId()) continue;
                if (c.move == move && c.startTick == tick) return;
                // Releasing at the new start tick: e.g. an older cast started 30 ticks earlier is
                // cut at move-local second 1.5.
                c.cut(c.time(tick)); // an older cast is still flying: release it
            }
            // Added after the scan, so the new cast is never cut by its own loop.
            CASTS.add(new Cast(caster, move, tick, level));
            while (CASTS.size() > MAX_CASTS) CASTS.remove(0);
        }
    }

    /** The caster's current clip stopped: release every sustained piece of
     *  its casts at the current time. */
    public static void stop(LivingEntity caster) {
        // A null caster has no casts to release.
        if (caster == null) return;
        synchronized (CASTS) {
            ClientLevel level = Minecraft.getInstance().level;
            // Partial tick is added so the cut lands between ticks; with no level the time is
            // zero, so cuts clamp to second 0.
            double now = level == null ? 0 : level.getGameTime()
                    + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            for (Cast c : CASTS) {
                // Cut only lowers the stop moment, so calling stop twice keeps the earlier
                // release.
                if (c.casterId == caster.getId()) c.cut(c.time(now));
            }
        }
    }

    /** Whether any cast is live. */
    static boolean active() {
        synchronized (CASTS) { return !CASTS.isEmpty(); }
    }

    private static void clear() {
        synchronized (CASTS) { CASTS.clear(); activeLevel = null; }
    }

    // =========================================================================
    // Per-frame build
    // =========================================================================

    /** Fill the batch with every live cast at {@code now}. */
    static void build(ClientLevel level, double now, float partial) {
        synchronized (CASTS) {
            // On a level change nothing is built this frame; the list is emptied and the new level
            // becomes the active one.
            if (level != activeLevel) { CASTS.clear(); activeLevel = level; return; }
            // Seconds wrapped to an hour, keeping the value small for the parts; e.g. 72 020 ticks
            // gives 1.0.
            double clock = now / 20.0 % 3600.0;
            Iterator<Cast> it = CASTS.iterator();
            while (it.hasNext()) {
                Cast cast = it.next();
                double t = cast.time(now);
                // A cast stays for its clip length plus TAIL seconds, then is removed during the
                // same iteration.
                if (t > cast.move.length + TAIL) { it.remove(); continue; }
                // Recording comes before the start check so a cast scheduled ahead still samples
                // where its caster stands.
                cast.record(level, t, now, partial);
                if (t < 0) continue; // not started yet: position sampled, nothing drawn
                for (ZangetsuRedux part : cast.parts) part.build(level, t, clock, partial);
            }
        }
    }

    // =========================================================================
    // Cast — one firing's runtime state
    // =========================================================================

    static final class Cast {
        /**
         * The caster is looked up by ID each frame rather than held, so a removed entity simply
         * ends recording.
         */
        final int casterId;
        final ZangetsuReduxManifest.Move move;
        final long startTick;
        final int palette;
        /** Ground height below the caster's feet, sampled once at cast time. */
        final double groundY;
        final ZangetsuRedux[] parts;

        /** Move-local second this cast stops emitting: {@code +inf} while the
         *  clip still plays, the stop moment once the caster released it. */
        double cut = Double.POSITIVE_INFINITY;

        /** The caster's recorded path, keyed by move-local second. */
        private double[] ht, hx, hy, hz, hyaw;
        /**
         * Number of samples used in the path arrays; the arrays may be longer.
         */
        private int hn;

        /** The current sample, filled by {@link #at}. */
        double tx, ty, tz, tc = 1, ts;

        /**
         * The first sample at second 0 is taken here, so the path is never empty and at() can
         * always read index 0.
         */
        Cast(LivingEntity caster, ZangetsuReduxManifest.Move move, long startTick, ClientLevel level) {
            this.casterId = caster.getId();
            this.move = move;
            this.startTick = startTick;
            this.palette = ZangetsuReduxClient.palette(caster);
            Vec3 feet = caster.position();
            // Probes up to 8 blocks down; with no hit the feet height itself is used.
            this.groundY = ZangetsuReduxClient.groundBelow(level, feet.x, feet.y, feet.z, 8, feet.y);
            // Starting capacity; push doubles it when full, e.g. 256, 512, 1024.
            int n = 256;
            this.ht = new double[n]; this.hx = new double[n]; this.hy = new double[n];
            this.hz = new double[n]; this.hyaw = new double[n];
            push(0, feet.x, feet.y, feet.z, yawOf(caster, 0, level.getGameTime()));
            this.parts = new ZangetsuRedux[move.parts.length];
            for (int i = 0; i < parts.length; i++) parts[i] = new ZangetsuRedux(this, move.parts[i]);
        }

        /** Move-local second at game time {@code now}. */
        double time(double now) {
            return (now - startTick) / 20.0;
        }

        /** Freeze emission at move-local second {@code t}. */
        void cut(double t) {
            // Never raised and never below 0: a later or negative stop time cannot reopen or
            // precede the start.
            cut = Math.min(cut, Math.max(0, t));
        }

        /** Sample the caster at move-local second {@code t}. */
        void record(ClientLevel level, double t, double now, float partial) {
            // Recording ends at the cut or 0.3 s after the clip, so the path holds still during
            // the tail.
            if (t > cut || t > move.length + 0.3) return;
            Entity e = level.getEntity(casterId);
            // A vanished caster freezes the cast at this moment instead of drawing toward a stale
            // position.
            if (!(e instanceof LivingEntity living) || e.isRemoved()) { cut(t); return; }
            // Sample times must rise strictly for the binary search in at(); repeated or earlier
            // frames are skipped.
            if (hn > 0 && t <= ht[hn - 1]) return;
            Vec3 p = living.getPosition(partial);
            push(t, p.x, p.y, p.z, yawOf(living, partial, now));
        }

        private void push(double t, double x, double y, double z, float yaw) {
            if (hn == ht.length) {
                int n = hn * 2;
                ht = Arrays.copyOf(ht, n); hx = Arrays.copyOf(hx, n); hy = Arrays.copyOf(hy, n);
                hz = Arrays.copyOf(hz, n); hyaw = Arrays.copyOf(hyaw, n);
            }
            ht[hn] = t; hx[hn] = x; hy[hn] = y; hz[hn] = z; hyaw[hn] = yaw;
            hn++;
        }

        /**
         * Facing for the recording: the interpolated body yaw, or the yaw of an
         * {@link AbilityFacingHold} while its weight is above one half.
         */
        private static float yawOf(LivingEntity living, float partial, double now) {
            // rotLerp takes the short way round, so 350 to 10 degrees passes through 0, not 180.
            float yaw = Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot);
            AbilityFacingHold.Facing held = AbilityFacingHold.active(living.getId(), now);
            return held != null && held.weight() > 0.5f ? held.yaw() : yaw;
        }

        /**
         * Fills tx, ty, tz, tc and ts for move-local second t; before the first or after the last
         * sample it holds that end sample.
         */
        void at(double t) {
            if (hn <= 1 || t <= ht[0]) { tx = hx[0]; ty = hy[0]; tz = hz[0]; fromYaw(hyaw[0]); return; }
            if (t >= ht[hn - 1]) {
                tx = hx[hn - 1]; ty = hy[hn - 1]; tz = hz[hn - 1]; fromYaw(hyaw[hn - 1]); return;
            }
            int lo = 0, hi = hn - 1;
            // Binary search keeps ht[lo] <= t < ht[hi] until the two indices touch.
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (ht[mid] <= t) lo = mid; else hi = mid;
            }
            // The floor on the gap avoids dividing by zero for samples at almost the same second.
            double f = (t - ht[lo]) / Math.max(1e-9, ht[lo + 1] - ht[lo]);
            tx = hx[lo] + (hx[lo + 1] - hx[lo]) * f;
            ty = hy[lo] + (hy[lo + 1] - hy[lo]) * f;
            tz = hz[lo] + (hz[lo + 1] - hz[lo]) * f;
            // The yaw difference is wrapped first so a 170 to -170 step turns 20 degrees, not 340.
            fromYaw(hyaw[lo] + Mth.wrapDegrees(hyaw[lo + 1] - hyaw[lo]) * f);
        }

        private void fromYaw(double yaw) {
            // Yaw is turned into a rotation angle; e.g. yaw 0 gives 180 degrees, so tc is -1 and
            // ts is 0.
            double a = Math.toRadians(180.0 - yaw);
            tc = Math.cos(a);
            ts = Math.sin(a);
        }

        /** The single live yaw transform — world = player + rotate(local, yaw). */
        double wx(double mx, double mz) { return tx + tc * mx + ts * mz; }
        double wy(double my)            { return ty + my; }
        /**
         * Together with wx this rotates (mx, mz) by the sample's angle and adds the sampled
         * position; y is not rotated.
         */
        double wz(double mx, double mz) { return tz - ts * mx + tc * mz; }

        /** The captured seek/aim target of this cast's caster. */
        Vec3 target(float partial) {
            return ZangetsuMoveTargets.target(casterId, partial);
        }
    }

    // =========================================================================
    // Derivations the export doesn't carry
    // =========================================================================

    /** The caster's aura colour: the primary colour of its reiatsu visual profile. */
    static int palette(LivingEntity living) {
        try {
            int rgb = AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb();
            // Alpha bits are masked off so only the 24-bit colour remains.
            return rgb & 0xFFFFFF;
        } catch (RuntimeException notSynced) {
            // Any runtime failure while reading the profile falls back to this fixed colour.
            return 0x00BFFF; // Getsuga blue when no profile is available
        }
    }

    /**
     * The first collidable surface below {@code (x, y, z)} within {@code depth},
     * ignoring fluids, or {@code fallback} when nothing is hit.
     */
    static double groundBelow(ClientLevel level, double x, double y, double z,
                              double depth, double fallback) {
        try {
            BlockHitResult hit = level.clip(new ClipContext(
                    new Vec3(x, y + 0.25, z), new Vec3(x, y - depth, z),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            // Start is a quarter block above the point so a surface right at the feet is still
            // found.
            return hit.getType() == HitResult.Type.MISS ? fallback : hit.getLocation().y;
        } catch (RuntimeException unloaded) {
            return fallback; // chunk not loaded this frame
        }
    }

}
