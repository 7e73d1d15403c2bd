/*
 * Turns Murcielago move packets from the server into short-lived visual effects and
 * forearm-regrowth quads, drawn through the shared zombie VFX batch. accept() checks each payload
 * and either stores an Fx timed in server ticks or updates a per-caster Regrow, sometimes adding a
 * camera shake. Each frame the batch calls build() through SOURCE. build() drops ended entries,
 * skips those not yet started or too far from the camera, and passes the rest to draw() or
 * drawRegrow(). FX, REGROWS and PALETTES are shared by both paths and are emptied when the client
 * level changes or the player logs out.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoFrame;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuShake;
import net.mcreator.bleachcraft.client.zombie.ZombieClient;
import net.mcreator.bleachcraft.client.zombie.ZombieVfxBatch;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.MurcielagoMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

/**
 * Client side of the Murcielago move set: renders the move events sent by the server through the zombie VFX
 * pipeline, and rebuilds regrowing forearms as textured quads.
 *
 * <p><strong>Time</strong> - each FX knows its start/end in server ticks. At most MAX_FX effects are kept.
 */
public final class MurcielagoMovesClient {

    /** Cap on queued effects; the oldest are dropped first. */
    static final int MAX_FX = 160;

    /** FXs beyond this distance from the camera are skipped. */
    static final double RANGE = 128.0;

    static final double LOST_MAX = 6.0;

    /** Kit handed to {@link ZombieVfxBatch}: pixel-model geo/texture ids and the murcielago route map. */
    static final ZombieVfxBatch.PixelKit KIT = new ZombieVfxBatch.PixelKit() {
        @Override
        public String id() {
            return "murcielago";
        }

        @Override
        public String geo(String model) {
            // Model names map straight onto folders, e.g. model murc_hit becomes geometry
            // murcielago/murc_hit and texture textures/vfx/murcielago/murc_hit.png.
            return "murcielago/" + model;
        }

        @Override
        public Identifier texture(String model) {
            return Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/murcielago/" + model + ".png");
        }

        @Override
        public int ownRoute(String bone) {
            return MurcielagoVfxMath.ownRoute(bone);
        }

        @Override
        public double length(String model, String clip) {
            return MurcielagoVfxMath.length(model, clip);
        }
    };

    /** The palette texture the regrowth quads sample. */
    static final Identifier PALETTE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/murcielago/murc_palette.png");
    /**
     * Animation json that readPoses loads once, so MurcielagoRegrow can take arm poses from the
     * cast clips.
     */
    static final Identifier CLIPS = Identifier.fromNamespaceAndPath("bleachcraft", "geckolib/animations/player_murcielago.animation.json");

    /**
     * accept() maps packet events 1, 2, 3, 4, 5, 10 and 11 to STREAK, HIT, BLADE, SLAM, BLAST,
     * DIVE and GUST; event 7 feeds REGROWS instead.
     */
    enum Kind { STREAK, HIT, BLADE, SLAM, BLAST, GUST, DIVE }

    /**
     * start and end are server ticks, and to and dir may be null for kinds that ignore them. The
     * slot meanings of num are set by the case in accept() that builds the record and read back by
     * the same kind in draw(), so the two must change together.
     */
    record Fx(Kind kind, int casterId, double start, double end, Vec3 pos, Vec3 to, Vec3 dir, double[] num) {}

    /** One caster's local regrowth: armed by the cut packet, dropped once it has finished. */
    static final class Regrow {
        /**
         * Set by the cut packet, or pulled back to the earlier of the packet tick and t0 when
         * times arrive without a usable cut.
         */
        double lost;               // server tick the forearm went
        /**
         * NaN marks a cut whose regrowth times have not arrived yet.
         */
        double t0 = Double.NaN;    // server ticks: regrowth start / end
        double t1 = Double.NaN;
        /**
         * Passed to regrowP; a times packet overrides it with a value of at least 0.05.
         */
        double fade = 0.6;

        /** Armed: the regrowth p, else -1 (not started), else NaN (finished - drop). */
        double p(double now) {
            // Without times the entry waits at most 120 ticks after the cut. With lost 1000, now
            // 1100 gives -1 and nothing is drawn, while now 1121 gives NaN and build() removes the
            // entry.
            if (Double.isNaN(t0)) return now - lost > 120 ? Double.NaN : -1; // never began: give up
            // Ticks are divided by 20 so regrowP works in seconds.
            return MurcielagoVfxMath.regrowP(now / 20.0, t0 / 20.0, t1 / 20.0, fade);
        }
    }

    /**
     * Effects in arrival order; add() trims from the front, so the oldest go first.
     */
    private static final List<Fx> FX = new ArrayList<>();

    /** Forearm regrowths, one per caster. */
    private static final Map<Integer, Regrow> REGROWS = new HashMap<>();

    /** Per-caster palette, memoised. */
    private static final Map<Integer, int[][]> PALETTES = new HashMap<>();

    /**
     * Makes register() idempotent, so the source and the logout listener are added only once.
     */
    private static boolean registered;
    /**
     * Set before reading, so a failed read is not retried.
     */
    private static boolean posesRead;
    /**
     * Level the stored state belongs to; accept() and build() compare it with the current level
     * and clear on a change.
     */
    private static ClientLevel activeLevel;

    private static final ZombieVfxBatch.Source SOURCE = new ZombieVfxBatch.Source() {
        @Override
        public boolean active() {
            // Lets the batch skip this source while nothing is queued and no regrowth is tracked.
            return !FX.isEmpty() || !REGROWS.isEmpty();
        }

        @Override
        public void build(ClientLevel level, double now, float partial) {
            MurcielagoMovesClient.build(level, now, partial);
        }
    };

    private MurcielagoMovesClient() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        ZombieClient.register(); // the pipeline's own client handlers
        ZombieVfxBatch.addSource(SOURCE);
        ZombieVfxBatch.prefetch(KIT, MurcielagoVfxMath.CLIPS);
        // Logging out empties every map and list, so the next world starts with no leftover
        // effects.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /** A world change must not replay a dead world's FX. */
    static void clear() {
        FX.clear();
        REGROWS.clear();
        PALETTES.clear();
        activeLevel = null;
    }

    public static void accept(MurcielagoMovePayload p) {
        register(); // make sure the handlers exist before the first packet is drawn
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // A packet from a different level discards the old level's effects before anything new is
        // stored.
        if (level != activeLevel) { clear(); activeLevel = level; }

        // Kind 0 drops the caster's memoised palette so it is rebuilt from current appearance on
        // the next draw; only kind 2 carries move events.
        if (p.kind() == 0) { PALETTES.remove(p.casterId()); return; }
        if (p.kind() != 2) return;

        double tick = p.tick();
        float[] d = p.data();
        // Null or non-finite vectors and a near-zero dir become null, and each event returns early
        // when a vector it needs is missing.
        Vec3 pos = finite(p.pos()) ? p.pos() : null;
        Vec3 to = finite(p.to()) ? p.to() : null;
        Vec3 dir = p.dir().lengthSqr() > 1e-8 ? p.dir().normalize() : null;

        switch (p.event()) {
            case 1 -> {
                if (pos == null || dir == null) return;
                // Speed is in blocks per second, default 80. The distance comes from slot 4, else
                // from pos to to, else 32.
                double speed = at(d, 1, 80f), dist = at(d, 4, to == null ? 32f : (float) pos.distanceTo(to));
                boolean giant = at(d, 2, 0f) > 0.5f;
                // A giant streak, or one shorter than 31.5 blocks, stops at its end and gets no
                // tail.
                boolean stops = giant || dist < 31.5;
                // Life in seconds is travel time plus 0.4 s of tail. E.g. speed 80 and distance
                // 40, not giant: 0.5 + 0.4 = 0.9 s, so end = tick + 19.
                double life = dist / Math.max(1, speed) + (stops ? 0 : 0.4);
                add(new Fx(Kind.STREAK, p.casterId(), tick, tick + life * 20 + 1, pos, to, dir,
                        new double[]{speed, dist, giant ? 1 : 0, stops ? 1 : 0}));
                if (giant) shake(pos, tick, 0.12, 0.2);
            }
            case 2 -> {
                if (pos == null) return;
                // Only sources 0, 1 and 2 are drawn. Source 1 is a pierce, which lasts 0.45 s
                // instead of 0.35 s and shakes harder.
                int source = (int) at(d, 1, 0f);
                double size = Math.max(0.2, at(d, 2, 1f));
                boolean pierce = source == 1;
                if (source != 0 && source != 2 && !pierce) return;
                // A hit without its own direction is turned to face the caster's cast or position.
                Vec3 face = dir != null ? dir : facing(level, p.casterId(), pos);
                double len = pierce ? 0.45 : 0.35;
                add(new Fx(Kind.HIT, p.casterId(), tick, tick + len * 20 + 1, pos, null, face,
                        new double[]{size, pierce ? 1 : 0}));
                // Plain hits above size 1.2 shake twice as hard, and source 2 does not shake.
                if (pierce) shake(pos, tick, 0.30, 0.3); else if (source == 0) shake(pos, tick, 0.12 * (size > 1.2 ? 2 : 1), 0.25);
            }
            case 3 -> {
                if (pos == null || dir == null) return;
                // The blade lives for range/speed seconds. With the defaults of 18 blocks at 30
                // per second that is 0.6 s, so end = tick + 13.
                double speed = at(d, 2, 30f), range = at(d, 3, 18f);
                // num holds the roll in radians from slot 1, then speed, range and the scale from
                // slot 4.
                add(new Fx(Kind.BLADE, p.casterId(), tick, tick + range / Math.max(1, speed) * 20 + 1, pos, null, dir,
                        new double[]{Math.toRadians(at(d, 1, 0f)), speed, range, at(d, 4, 2f)}));
                // Slot 5 defaults to 1, so a blade shakes unless the packet says otherwise.
                if ((int) at(d, 5, 1f) == 1) shake(pos, tick, 0.15, 0.2);
            }
            case 4 -> {
                if (pos == null) return;
                double radius = at(d, 1, 3f);
                boolean grab = (int) at(d, 2, 0f) == 1;
                // A slam lasts a fixed 28 ticks whatever its radius.
                add(new Fx(Kind.SLAM, p.casterId(), tick, tick + 28 + 1, pos, null, null,
                        new double[]{radius}));
                // A grab slam shakes a little weaker and shorter than a plain one.
                shake(pos, tick, grab ? 0.4 : 0.5, grab ? 0.4 : 0.5);
            }
            case 5 -> {
                if (pos == null) return;
                double radius = at(d, 1, 4f);
                boolean regen = (int) at(d, 2, 0f) == 1;
                Vec3 flat = dir == null ? null : new Vec3(dir.x, 0, dir.z); // the shockwave runs along the ground
                // A straight up or down dir has no ground part, so the blast is then drawn
                // unrotated.
                if (flat != null && flat.lengthSqr() < 1e-8) flat = null;
                add(new Fx(Kind.BLAST, p.casterId(), tick, tick + 40 + 1, pos, null,
                        flat == null ? null : flat.normalize(), new double[]{radius}));
                // The regen variant shakes more softly.
                shake(pos, tick, regen ? 0.75 : 1.0, regen ? 0.6 : 0.8);
            }
            case 7 -> {
                int phase = (int) at(d, 1, 0f);
                // Either phase creates the entry, so times can arrive before the cut.
                Regrow r = REGROWS.computeIfAbsent(p.casterId(), k -> new Regrow());
                if (phase == 0) {
                    // The forearm is cut: forget any running regrowth until new times arrive.
                    r.lost = tick;
                    r.t0 = r.t1 = Double.NaN;
                } else {
                    // Regrowth start/end arrive as cast times; shift them onto the server tick clock.
                    double now = at(d, 0, 0f);
                    // Slot 0 is the cast time at send. E.g. tick 500, cast time 0.10, start 0.22
                    // and end 0.88 give t0 = 502.4 and t1 = 515.6.
                    r.t0 = tick + (at(d, 2, 0.22f) - now) * 20;
                    r.t1 = tick + (at(d, 3, 0.88f) - now) * 20;
                    r.fade = Math.max(0.05, at(d, 4, 0.6f));
                    // With no cut yet, or a cut stamped after t0, lost moves back to the earlier
                    // of this tick and t0.
                    if (r.lost <= 0 || r.lost > r.t0) r.lost = Math.min(tick, r.t0);
                }
            }
            case 10 -> {
                if (pos == null || to == null) return;
                double now = at(d, 0, 0f), from = at(d, 1, 0.06f), until = at(d, 2, 0.20f);
                // Same shift as event 7. E.g. tick 300, cast time 0.10 and the defaults 0.06 and
                // 0.20 give t0 = 299.2 and t1 = 302.
                double t0 = tick + (from - now) * 20, t1 = tick + (until - now) * 20;
                if (t1 <= t0) return; // already over here
                // The effect starts at t0, not at the packet tick, and num keeps t0 and t1 so
                // draw() can rebuild the progress.
                add(new Fx(Kind.DIVE, p.casterId(), t0, t1 + 1, pos, to, null, new double[]{t0, t1}));
            }
            case 11 -> {
                if (pos == null) return;
                // A gust lasts a fixed 12 ticks.
                add(new Fx(Kind.GUST, p.casterId(), tick, tick + 12 + 1, pos, null, null, new double[0]));
                shake(pos, tick, 0.10, 0.3);
            }
            default -> { /* unknown event: ignore */ }
        }
    }

    private static void add(Fx fx) {
        // Once the list holds more than MAX_FX, entries are removed from the front, oldest by
        // arrival.
        FX.add(fx);
        while (FX.size() > MAX_FX) FX.removeFirst();
    }

    private static void shake(Vec3 at, double tick, double strength, double seconds) {
        // Strength goes through MurcielagoVfxMath.shakeAmp before reaching ZangetsuShake; duration
        // stays in seconds.
        ZangetsuShake.add(at, tick, MurcielagoVfxMath.shakeAmp(strength), (float) seconds);
    }

    /**
     * The forearm cut of a regrowing entity at {@code now}, offset by 22, or NaN when none is running.
     */
    public static double forearmCut(int entityId, double now) {
        Regrow r = REGROWS.get(entityId);
        if (r == null) return Double.NaN;
        // No Regrow gives NaN, as does a progress that MurcielagoRegrow.cut maps to NaN. Finished
        // entries are not removed here; build() does that.
        double cut = MurcielagoRegrow.cut(r.p(now));
        if (Double.isNaN(cut)) return Double.NaN;
        return cut + 22;
    }

    /**
     * Draws this frame's effects and regrowing forearms, dropping the ones that have ended.
     */
    static void build(ClientLevel level, double now, float partial) {
        // The first level seen here is adopted without clearing, so effects queued while no level
        // was recorded are kept.
        if (level != activeLevel) { if (activeLevel != null) clear(); activeLevel = level; }
        Vec3 cam = ZombieVfxBatch.camera();
        // Shared clock in seconds that looping clips run on.
        double clock = now / 20.0;

        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            // Ended effects are removed even when out of range, so distant ones do not pile up.
            if (now > fx.end()) { it.remove(); continue; }
            // An effect whose start lies ahead, such as a DIVE with a later window, waits undrawn;
            // one beyond RANGE is skipped but kept.
            if (now < fx.start() || fx.pos().distanceToSqr(cam) > RANGE * RANGE) continue;
            // Age in seconds since the effect's own start.
            draw(level, fx, (now - fx.start()) / 20.0, clock);
        }
        var rit = REGROWS.entrySet().iterator();
        while (rit.hasNext()) {
            var e = rit.next();
            double p = e.getValue().p(now);
            // NaN means finished or abandoned, and a negative value means not started yet.
            if (Double.isNaN(p)) rit.remove();
            else if (p >= 0) drawRegrow(level, e.getKey(), p, now, partial, clock);
        }
    }

    private static void draw(ClientLevel level, Fx fx, double age, double clock) {
        int[][] pal = palettes(level, fx.casterId());
        double[] n = fx.num();
        // Looping clips (streak, blade, dive) run on the shared clock, while one-shot clips run on
        // the effect's age.
        switch (fx.kind()) {
            case STREAK -> {
                boolean giant = n[2] > 0.5;
                // Non-giant streaks use unit factors; giant ones take width, height and the reach
                // factor from MurcielagoMoves.GIANT.
                double[] g = giant ? MurcielagoMoves.GIANT : new double[]{1, 1, 1};
                // age times speed is the distance covered. s holds the offset along dir, the
                // length scale and the fade, or null when nothing shows.
                double[] s = MurcielagoVfxMath.streak(age * n[0], n[1], n[0], g[2], n[3] > 0.5);
                if (s == null) return;
                float fade = (float) s[2];
                // The last argument is the reach passed to the batch, e.g. 7 for a normal streak.
                show("murc_streak", "streak", clock, true, fx.pos().add(fx.dir().scale(s[0])), orient(fx.dir(), 0),
                        (float) g[0], (float) g[1], (float) s[1], pal, fill(fade),
                        MurcielagoVfxMath.GLOW.get("murc_streak").floatValue(), 6 * g[2] + 1);
            }
            case HIT -> {
                boolean pierce = n[1] > 0.5;
                float sc = (float) n[0];
                show("murc_hit", pierce ? "pierce" : "hit", age, false, fx.pos(), orient(fx.dir(), 0), sc, sc, sc, pal,
                        MurcielagoVfxMath.full(), MurcielagoVfxMath.GLOW.get("murc_hit").floatValue(), 3 * sc + 1);
            }
            case BLADE -> {
                // Distance covered so far. b[0] is the blade fade, b[1] the trail length and b[2]
                // the trail fade.
                double p = age * n[1];
                double[] b = MurcielagoVfxMath.blade(p, n[2], n[3]);
                if (b == null) return;
                Vec3 at = fx.pos().add(fx.dir().scale(p));
                Quaternionf rot = orient(fx.dir(), n[0]);
                float sc = (float) n[3];
                float glow = MurcielagoVfxMath.GLOW.get("murc_blade").floatValue();
                show("murc_blade", "blade", clock, true, at, rot, sc, sc, sc, pal, fill((float) b[0]), glow, 2 * sc + 1);
                // The trail is drawn only while its length is positive.
                if (b[1] > 0) show("murc_blade", "trail", clock, true, at, rot, sc, sc, (float) b[1], pal,
                        fill((float) b[2]), glow, 4 * sc + 1);
            }
            case SLAM -> {
                // Reach grows with the radius, e.g. radius 3 gives 6.5.
                float sc = (float) MurcielagoVfxMath.slamScale(n[0]);
                show("murc_slam", "slam", age, false, fx.pos(), new Quaternionf(), sc, sc, sc, pal,
                        MurcielagoVfxMath.slamFades(age), MurcielagoVfxMath.GLOW.get("murc_slam").floatValue(), n[0] * 1.5 + 2);
            }
            case BLAST -> {
                float sc = (float) MurcielagoVfxMath.blastScale(n[0]);
                show("murc_blast", "blast", age, false, fx.pos(),
                        fx.dir() == null ? new Quaternionf() : orient(fx.dir(), 0), sc, sc, sc, pal,
                        MurcielagoVfxMath.blastFades(age), MurcielagoVfxMath.GLOW.get("murc_blast").floatValue(), n[0] * 1.5 + 2);
            }
            case GUST -> show("murc_gust", "gust", age, false, fx.pos(), new Quaternionf(), 1, 1, 1, pal,
                    MurcielagoVfxMath.gustFades(age), MurcielagoVfxMath.GLOW.get("murc_gust").floatValue(), 4);
            case DIVE -> {
                // Progress is rebuilt from absolute ticks. E.g. t0 299.2, t1 302 and a tick of
                // 300.6 give p = 0.5, putting the streak halfway from pos to to.
                double nowT = fx.start() + age * 20.0;
                // The floor keeps the division finite if the window ever has zero length.
                double p = (nowT - n[0]) / Math.max(1e-6, n[1] - n[0]);
                Vec3 line = fx.to().subtract(fx.pos());
                double dist = line.length();
                double[] dv = MurcielagoVfxMath.dive(p, dist);
                if (dv == null) return;
                float w = 3f; // ~48px wide
                show("murc_streak", "streak", clock, true, fx.pos().add(line.scale(p)), orient(line, 0),
                        w, w, (float) dv[0], pal, fill((float) dv[1]), MurcielagoVfxMath.GLOW.get("murc_streak").floatValue(), 8);
            }
        }
    }

    /** Queue one pixel model with the Murcielago kit. */
    private static void show(String model, String clip, double seconds, boolean loop, Vec3 at, Quaternionf rot,
                             float sx, float sy, float sz, int[][] pal, float[] fades, float glow, double reach) {
        ZombieVfxBatch.model(KIT, model, clip, seconds, loop, at, rot, sx, sy, sz, pal, fades,
                MurcielagoVfxMath.glows(glow), reach);
    }

    private static float[] fill(float fade) {
        // The same fade is repeated in all five slots of the fades array.
        return new float[]{fade, fade, fade, fade, fade};
    }

    private static Quaternionf orient(Vec3 dir, double roll) {
        // A null dir gives the identity rotation, as for a blast without a ground direction.
        return dir == null ? new Quaternionf() : MurcielagoVfxMath.orient(dir.x, dir.y, dir.z, roll);
    }

    /** Re-build an amputated entity's forearms as world textured quads at the model's moving arm pivots. */
    private static void drawRegrow(ClientLevel level, int entityId, double p, double now, float partial, double clock) {
        Entity e = level.getEntity(entityId);
        // Skips non-living or invisible entities, and the camera's own entity in first person.
        if (!(e instanceof LivingEntity living) || e.isInvisible()) return;
        Minecraft mc = Minecraft.getInstance();
        if (e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) return;
        Vec3 feet = e.getPosition(partial);
        if (feet.distanceToSqr(ZombieVfxBatch.camera()) > RANGE * RANGE) return;
        MurcielagoRegrow.Params u = MurcielagoRegrow.params(p, clock, female(living));
        if (u == null) return;
        List<float[]> corners = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        // texels adds one 12-float corner array (four xyz corners) and one palette level per quad;
        // nothing is drawn when it adds none.
        if (MurcielagoRegrow.texels(u, corners, levels) == 0) return;

        // The arm pivots follow the current cast's clip, so the regrowing arm moves with the posed arm.
        readPoses();
        MurcielagoClientCasts.Cast cast = MurcielagoClientCasts.get(entityId);
        String clip = cast == null ? null : cast.clip();
        // Without a running cast the arm frame is taken with a null clip at time 0.
        double seconds = cast == null ? 0 : cast.time(level.getGameTime(), partial);
        double[] frame = MurcielagoRegrow.armFrame(clip, seconds);

        float yaw = Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot);
        float scale = living.getScale();
        // Five floats per vertex (x, y, z, u, v) and four vertices per quad.
        float[] out = new float[corners.size() * 4 * 5];
        // Model coordinates are multiplied by this fixed factor and the entity's scale before
        // toWorld places them at the feet.
        double k = 0.05859375 * scale;
        for (int i = 0; i < corners.size(); i++) {
            float[] q = corners.get(i);
            int lv = levels.get(i);
            // u is the centre of one of six palette columns, e.g. level 1 gives 0.5/6 ≈ 0.083 and
            // level 6 gives 5.5/6 ≈ 0.917; v stays at the middle row.
            float uu = (lv - 0.5f) / 6f;
            for (int c = 0; c < 4; c++) {
                double[] m = MurcielagoRegrow.toModel(frame, q[c * 3], q[c * 3 + 1], q[c * 3 + 2]);
                double mx = m[0] * k, my = m[1] * k, mz = m[2] * k;
                Vec3 w = MurcielagoFrame.toWorld(new double[]{mx, my, mz}, feet, yaw);
                int o = (i * 4 + c) * 5;
                out[o] = (float) w.x; out[o + 1] = (float) w.y; out[o + 2] = (float) w.z;
                out[o + 3] = uu;
                out[o + 4] = 0.5f;
            }
        }
        // The quads use the caster's first palette row.
        ZombieVfxBatch.quads(PALETTE, out, corners.size(), palettes(level, entityId)[0], 1, 1);
    }

    /** Read the arm poses from the cast clips once. */
    private static void readPoses() {
        if (posesRead) return;
        posesRead = true;
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(CLIPS);
            // A missing resource leaves the poses unread without a warning.
            if (res.isEmpty()) return;
            try (Reader reader = res.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                MurcielagoRegrow.read(root);
            }
        } catch (Exception failure) {
            // A failure is logged once, and the flag set earlier stops any retry.
            BleachcraftMod.LOGGER.warn("Murcielago VFX: could not read the arm poses: {}", failure.toString());
        }
    }

    private static int[][] palettes(ClientLevel level, int casterId) {
        // Memoised until a kind 0 packet or clear(); an entity not loaded at first use gets the
        // colour -1.
        return PALETTES.computeIfAbsent(casterId,
                id -> MurcielagoVfxMath.palettes(reiatsu(level.getEntity(id))));
    }

    private static int reiatsu(Entity e) {
        // The colour is read from whatever HumanoidNpcPuppets.resolve returns for the entity.
        if (e != null) e = HumanoidNpcPuppets.resolve(e, e.getId());
        if (!(e instanceof LivingEntity living)) return -1;
        try {
            // Keeps the low 24 RGB bits; a missing profile throws and yields -1.
            return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
        } catch (RuntimeException missing) {
            return -1;
        }
    }

    private static boolean female(LivingEntity living) {
        try {
            // Gender is compared case-insensitively, and any failure counts as not female.
            return "Female".equalsIgnoreCase(AppearanceVariables.get(living).Gender);
        } catch (RuntimeException missing) {
            return false;
        }
    }

    /** Facing for a hit that came without a direction: the cast's yaw, else caster to hit, else north. */
    private static Vec3 facing(ClientLevel level, int casterId, Vec3 at) {
        MurcielagoClientCasts.Cast cast = MurcielagoClientCasts.get(casterId);
        if (cast != null) return MurcielagoFrame.ahead(cast.yaw());
        Entity e = level.getEntity(casterId);
        if (e != null) {
            // Direction from the caster's position to the hit point, skipped when the two
            // coincide.
            Vec3 d = at.subtract(e.position());
            if (d.lengthSqr() > 1e-6) return d.normalize();
        }
        return new Vec3(0, 0, -1);
    }

    private static float at(float[] data, int i, float otherwise) {
        // Returns the fallback for null data, an index past the end, or NaN or infinite values;
        // e.g. index 2 of a one-element array gives the fallback.
        return (data == null || i >= data.length || !Float.isFinite(data[i])) ? otherwise : data[i];
    }

    private static boolean finite(Vec3 v) {
        // Null or any non-finite component fails, so accept() treats the vector as absent.
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
