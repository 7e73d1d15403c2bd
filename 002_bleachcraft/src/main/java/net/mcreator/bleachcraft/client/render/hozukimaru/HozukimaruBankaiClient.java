/*
 * Drives and draws the Hozukimaru bankai for each entity and view. A `Driver` per entity and view
 * decides each frame whether the shape comes from its live `HozukimaruBankaiSim` or from a
 * weapon-track clip row cast into world space, and eases between the two over `BLEND` seconds.
 * Hand frames published into a shared static map feed the simulation, and the driver keeps the
 * last ones it saw once they go stale. `draw` fetches the baked model and the driver, steps the
 * driver only outside the shadow pass, then renders the center bone, crest strips, chain links
 * and, once out of the hands, the weapons with their tassels. Drivers are evicted after
 * `FORGET_NANOS` of disuse.
 */
package net.mcreator.bleachcraft.client.render.hozukimaru;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiSim;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruFrame;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruLayout;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMath;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruWeaponTracks;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side driver and renderer for the Hozukimaru bankai: resolves the center,
 * chains, tassels and weapons per entity and view, and draws them from the baked model.
 */
public final class HozukimaruBankaiClient {
    public static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "bankai_hozukimaru");
    public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/items/bankai_hozukimaru.png");
    /** Fallback model pixel size when no hand has been measured. */
    static final double PX = 0.05859375;
    /** Seconds of eased blend when a track takes over or lets go. */
    static final double BLEND = 0.10;
    /** Ticks a published hand stays usable. */
    static final double HAND_FRESH_TICKS = 5.0;
    /**
     * Packed light with both the block and the sky halves at the maximum of 15, used so lit crest
     * strips ignore the scene light.
     */
    static final int FULL_BRIGHT = 0x00F000F0;
    /** Idle drivers are evicted after this long. */
    static final long FORGET_NANOS = 10_000_000_000L;

    /** One entity's render capture for one frame. */
    public record Capture(int entityId, boolean firstPerson, double renderTicks,
                          HozukimaruFrame anchor, double[] feet, double yawDegrees, double scale, double floor,
                          float crest, HozukimaruClipClock.@Nullable Active clip) {}

    /** What was shown last frame, so a new clip can blend from what is on screen. */
    record Shown(HozukimaruBankaiSim.Parts parts, @Nullable HozukimaruFrame spade, @Nullable HozukimaruFrame guandao, boolean inHands) {}

    /** Published weapon hands, keyed by entity, side and view, with the tick they were published at. */
    private record HandKey(int entity, boolean left, boolean firstPerson) {}
    private record Hand(HozukimaruFrame frame, double ticks) {}
    private record DriverKey(int entity, boolean firstPerson) {}

    /**
     * Cleared completely on every sweep in `driver`, at most once a second, so a hand has to be
     * republished to be seen again; drivers still keep their `lastSpade` and `lastGuandao`.
     */
    private static final Map<HandKey, Hand> HANDS = new HashMap<>();
    /**
     * One driver per entity and view, created on demand by `driver` and evicted there after
     * `FORGET_NANOS` idle.
     */
    private static final Map<DriverKey, Driver> DRIVERS = new HashMap<>();
    private static long lastSweep;

    private HozukimaruBankaiClient() {}

    /** Publish this entity's measured hand, stamped with its tick. */
    static void publishHand(int entity, boolean left, boolean firstPerson, HozukimaruFrame frame, double ticks) {
        // A later publish for the same entity, side and view replaces the earlier one.
        HANDS.put(new HandKey(entity, left, firstPerson), new Hand(frame, ticks));
    }

    /** This entity's fresh hand for this view, else the other view's if that one is fresh. */
    static @Nullable HozukimaruFrame hand(int entity, boolean left, boolean firstPerson, double ticks) {
        Hand mine = HANDS.get(new HandKey(entity, left, firstPerson));
        Hand other = HANDS.get(new HandKey(entity, left, !firstPerson));
        // Own view first, then the other view. At ticks 100, a hand of our own view stamped 93 is
        // stale (gap 7 > 5), while one of the other view stamped 98 is fresh (gap 2), so the other
        // view's frame is returned. The absolute gap also accepts stamps up to 5 ticks ahead.
        Hand best = fresh(mine, ticks) ? mine : fresh(other, ticks) ? other : null;
        return best == null ? null : best.frame();
    }

    private static boolean fresh(@Nullable Hand hand, double ticks) {
        return hand != null && Math.abs(ticks - hand.ticks()) <= HAND_FRESH_TICKS;
    }

    /** True without a clip or bankai track; otherwise the current row's held flag (true without a row). */
    static boolean inHands(HozukimaruClipClock.@Nullable Active clip) {
        if (clip == null) return true;
        HozukimaruWeaponTracks.Clip tracks = HozukimaruWeaponTracks.clip(clip.clip());
        if (tracks == null || !tracks.hasBankai()) return true;
        HozukimaruWeaponTracks.BankaiRow row = tracks.bankaiAt(clip.seconds());
        return row == null || row.held();
    }

    /** Tassel points shown by this entity's most recently used driver, or null. */
    static double @Nullable [][] tassel(int entity, boolean guandao) {
        // Searches drivers of both views for this entity that have shown something, and keeps the
        // one with the latest `used` stamp; on a tie the first one found stays.
        Driver best = null;
        for (var e : DRIVERS.entrySet()) {
            if (e.getKey().entity() == entity && e.getValue().shown != null
                    && (best == null || e.getValue().used > best.used)) {
                best = e.getValue();
            }
        }
        if (best == null) return null;
        HozukimaruBankaiSim.Parts parts = best.shown.parts();
        return guandao ? parts.tasselGuandao() : parts.tasselSpade();
    }

    private static Driver driver(DriverKey key) {
        long now = System.nanoTime();
        // At most once a second, evicts drivers idle longer than `FORGET_NANOS` and drops every
        // published hand. The requested driver is stamped after the sweep, so it is re-created if
        // it was just evicted and is never removed by the sweep itself.
        if (now - lastSweep > 1_000_000_000L) {
            lastSweep = now;
            Iterator<Driver> it = DRIVERS.values().iterator();
            while (it.hasNext()) {
                if (now - it.next().used > FORGET_NANOS) it.remove();
            }
            HANDS.clear();
        }
        Driver driver = DRIVERS.computeIfAbsent(key, k -> new Driver());
        driver.used = now;
        return driver;
    }

    /** Drops all drivers and published hands. */
    public static void clear() {
        DRIVERS.clear();
        HANDS.clear();
    }

    /** One entity's render state: the idle simulation, the active track, the last
     *  known hands, and the blends between them. */
    private static final class Driver {
        final HozukimaruBankaiSim sim = new HozukimaruBankaiSim(HozukimaruLayout.bankai());
        long used;
        /**
         * NaN compares unequal to every time, so the first stepped frame always runs.
         */
        double lastTime = Double.NaN;
        /**
         * Last non-null hands seen; they keep feeding the simulation after publishing stops.
         */
        HozukimaruFrame lastSpade, lastGuandao;
        /**
         * Clip id currently driving the shape, or null while the live simulation drives it.
         */
        String trackClip;
        double trackStart;
        boolean blendFromLive;
        /**
         * `trackFrom` is what was on screen when the current clip began; `trackLast` is the latest
         * row shown from a clip and seeds the simulation when the clip ends.
         */
        Shown trackFrom, trackLast;
        Shown shown;
        /**
         * Time the last clip was released, or NaN once no release blend is running.
         */
        double releasedAt = Double.NaN;

        @Nullable Shown advance(Capture c, boolean step) {
            HozukimaruLayout.Bankai spec = HozukimaruLayout.bankai();
            // Spade is the right-hand side (left flag false) and guandao the left-hand side, the
            // same split `draw` uses for the chains.
            HozukimaruFrame spade = HozukimaruBankaiClient.hand(c.entityId(), false, c.firstPerson(), c.renderTicks());
            HozukimaruFrame guandao = HozukimaruBankaiClient.hand(c.entityId(), true, c.firstPerson(), c.renderTicks());
            if (spade != null) lastSpade = spade;
            if (guandao != null) lastGuandao = guandao;

            // Ticks to seconds at 20 ticks a second; 45 ticks gives 2.25 s.
            double time = c.renderTicks() / 20.0;
            // Unstepped calls, such as the shadow pass, or a second render at the same time return
            // the previous result without touching the simulation; this is null before the first
            // real step.
            if (!step || time == lastTime) return shown;
            lastTime = time;

            HozukimaruFrame r = lastSpade, l = lastGuandao;
            // Pixel size comes from the spade hand, else the guandao hand, else `PX`.
            double px = r != null ? r.px() : l != null ? l.px() : PX;
            HozukimaruBankaiSim.Input input = null;
            if (r != null || l != null) {
                // A missing hand is mirrored from the other one, so the input always has both
                // pommels and both collars.
                HozukimaruFrame rr = r != null ? r : l, ll = l != null ? l : r;
                input = new HozukimaruBankaiSim.Input(c.anchor(), false, 90.0, 0.85, px,
                    rr.at(0, spec.spadePommel(), 0), ll.at(0, spec.guandaoPommel(), 0),
                    rr.at(0, spec.tasselTop(), 0), ll.at(0, spec.tasselTop(), 0),
                    c.floor());
            }

            HozukimaruWeaponTracks.Clip tracks = c.clip() == null ? null : HozukimaruWeaponTracks.clip(c.clip().clip());
            Shown next;
            if (tracks != null && tracks.hasBankai()) {
                Shown row = fromRow(tracks.bankaiAt(c.clip().seconds()), c, input, px);
                // A new clip id restarts the blend. Coming from no clip while the simulation has
                // started, it blends from the still-moving simulation; switching from another
                // clip, it blends from the frozen `shown`.
                if (!c.clip().clip().equals(trackClip)) {
                    blendFromLive = trackClip == null && sim.started();
                    trackClip = c.clip().clip();
                    trackStart = time;
                    trackFrom = shown;
                }
                // Eased progress of the take-over; the blend branches run only while `u` is below
                // 1, that is, during about `BLEND` seconds after `trackStart`.
                double u = HozukimaruMath.smooth((time - trackStart) / BLEND);
                if (u < 1.0 && blendFromLive && input != null) {
                    // The simulation keeps stepping while it is the blend source, so the fade
                    // starts from a moving shape rather than a frozen one.
                    sim.advance(time, input);
                    next = blend(new Shown(sim.parts(), null, null, true), row, u);
                } else if (u < 1.0 && trackFrom != null) {
                    next = blend(trackFrom, row, u);
                } else {
                    next = row;
                }
                trackLast = row;
                // A clip row is showing, so any release blend in progress is cancelled.
                releasedAt = Double.NaN;
            } else {
                // With no clip and no hand ever seen there is no simulation input, so the previous
                // result (possibly null) is kept.
                if (input == null) return shown;
                if (trackClip != null) {
                    trackClip = null;
                    if (trackLast != null) {
                        // On leaving a clip, the simulation restarts from the clip's last parts,
                        // so it continues from what was on screen rather than jumping.
                        sim.seed(trackLast.parts(), input, time);
                        releasedAt = time;
                    }
                }
                sim.advance(time, input);
                next = new Shown(sim.parts(), null, null, true);
                // For `BLEND` seconds after release, fades from the frozen last clip row toward
                // the live simulation.
                if (!Double.isNaN(releasedAt) && trackLast != null && time - releasedAt < BLEND) {
                    next = blend(trackLast, next, HozukimaruMath.smooth((time - releasedAt) / BLEND));
                }
            }
            shown = next;
            return next;
        }

        /** @param input this frame's simulation input (real live hands) or null */
        private Shown fromRow(HozukimaruWeaponTracks.BankaiRow row, Capture c, HozukimaruBankaiSim.@Nullable Input input, double px) {
            Caster caster = new Caster(c.feet(), c.yawDegrees(), c.scale());
            HozukimaruLayout.Bankai spec = HozukimaruLayout.bankai();
            // Center source in order: the row's own frame, else the running simulation's center,
            // else the capture anchor.
            HozukimaruFrame center = row.center() != null ? caster.frame(row.center())
                : sim.started() ? sim.centerFrame() : c.anchor();
            HozukimaruFrame trackSpade = row.spade() != null ? caster.frame(row.spade()) : null;
            HozukimaruFrame trackGuandao = row.guandao() != null ? caster.frame(row.guandao()) : null;
            HozukimaruFrame spade, guandao;
            // While held, live hands win and the track poses only fill gaps. Otherwise, where both
            // exist, each weapon is interpolated between track pose and hand by `row.inHands()`.
            if (row.held()) {
                spade = lastSpade != null ? lastSpade : trackSpade;
                guandao = lastGuandao != null ? lastGuandao : trackGuandao;
            } else {
                spade = trackSpade != null && lastSpade != null ? HozukimaruFrame.lerp(trackSpade, lastSpade, row.inHands()) : trackSpade;
                guandao = trackGuandao != null && lastGuandao != null ? HozukimaruFrame.lerp(trackGuandao, lastGuandao, row.inHands()) : trackGuandao;
            }
            double[][] chainR = caster.points(row.chainR());
            double[][] chainL = caster.points(row.chainL());
            double[][] tasselS = caster.points(row.tasselSpade());
            double[][] tasselG = caster.points(row.tasselGuandao());
            // Chains are re-anchored so one end sits on the center ring and the other on the
            // weapon pommel, and the tassel is moved to the weapon collar.
            if (spade != null) {
                chainR = carry(chainR, center.at(spec.ringR()), spade.at(0, spec.spadePommel(), 0));
                tasselS = hang(tasselS, spade.at(0, spec.tasselTop(), 0), px);
            }
            if (guandao != null) {
                chainL = carry(chainL, center.at(spec.ringL()), guandao.at(0, spec.guandaoPommel(), 0));
                tasselG = hang(tasselG, guandao.at(0, spec.tasselTop(), 0), px);
            }
            /* tassels still unplaced hang from the live collars, or stay empty */
            if (tasselS == null) tasselS = input != null ? hang(null, input.collarSpade(), px) : new double[0][];
            if (tasselG == null) tasselG = input != null ? hang(null, input.collarGuandao(), px) : new double[0][];
            // Held rows carry no weapon frames, and `draw` skips the weapons whenever `inHands` is
            // true.
            return new Shown(new HozukimaruBankaiSim.Parts(center, chainR, chainL, tasselS, tasselG),
                row.held() ? null : spade, row.held() ? null : guandao, row.held());
        }
    }

    /** Shift a point chain so its ends meet ring and pommel, spreading the offset
     *  linearly along it; chains shorter than two points are returned as they are. */
    static double[][] carry(double @Nullable [][] pts, double[] ring, double[] pommel) {
        // Null gives an empty array, while a chain of one point is returned as it is.
        if (pts == null || pts.length < 2) return pts == null ? new double[0][] : pts;
        int n = pts.length;
        double[] d0 = HozukimaruMath.sub(ring, pts[0]);
        double[] d1 = HozukimaruMath.sub(pommel, pts[n - 1]);
        double[][] out = new double[n][];
        // Offset per point runs from the ring offset at the first point to the pommel offset at
        // the last: with 3 points, d0=(1,0,0) and d1=(0,2,0) shift them by (1,0,0), (0.5,1,0) and
        // (0,2,0).
        for (int k = 0; k < n; k++) out[k] = HozukimaruMath.add(pts[k], HozukimaruMath.lerp(d0, d1, (double) k / (n - 1)));
        return out;
    }

    /** Move a three-point tassel so it starts at the collar. */
    static double[][] hang(double @Nullable [][] pts, double[] collar, double px) {
        HozukimaruLayout.Bankai spec = HozukimaruLayout.bankai();
        // Fallback offsets are in model pixels scaled by `px`, with the split point above the
        // tassel end.
        if (pts == null || pts.length < 3) {
            /* no usable points: a vertical hang below the collar */
            return new double[][] { collar.clone(),
                HozukimaruMath.add(collar, new double[] { 0, -spec.tasselSplit() * px, 0 }),
                HozukimaruMath.add(collar, new double[] { 0, -spec.tasselLength() * px, 0 }) };
        }
        // A rigid shift of the first three points by collar minus first point; any points past the
        // third are dropped.
        double[] d = HozukimaruMath.sub(collar, pts[0]);
        return new double[][] { collar.clone(), HozukimaruMath.add(pts[1], d), HozukimaruMath.add(pts[2], d) };
    }

    /** Blend two shown states by u, keeping the weapons and hand state of the target. */
    static Shown blend(@Nullable Shown from, Shown to, double u) {
        // A null source or finished progress gives the target itself.
        if (from == null || u >= 1.0) return to;
        HozukimaruBankaiSim.Parts a = from.parts(), b = to.parts();
        HozukimaruBankaiSim.Parts parts = new HozukimaruBankaiSim.Parts(
            HozukimaruFrame.lerp(a.center(), b.center(), u),
            points(a.chainR(), b.chainR(), u),
            points(a.chainL(), b.chainL(), u),
            points(a.tasselSpade(), b.tasselSpade(), u),
            points(a.tasselGuandao(), b.tasselGuandao(), u));
        return new Shown(parts, to.spade(), to.guandao(), to.inHands());
    }

    private static double[][] points(double[][] a, double[][] b, double u) {
        // Null or mismatched arrays cannot be interpolated, so they switch at half way: with 4 and
        // 5 points, u=0.3 keeps `a` and u=0.6 gives `b`.
        if (a == null || b == null || a.length != b.length) return u < 0.5 && a != null ? a : b;
        double[][] out = new double[a.length][];
        for (int i = 0; i < a.length; i++) out[i] = HozukimaruMath.lerp(a[i], b[i], u);
        return out;
    }

    /** Maps track-space points into the world at the wielder's feet, yaw and scale. */
    record Caster(double[] feet, double yawDegrees, double scale) {
        double[] dir(double[] v) {
            // Scale, then rotate about the vertical axis: at yaw 0, (x, y, z) becomes (-x, y, -z)
            // times scale, and at yaw 90 it becomes (z, y, -x) times scale.
            double a = Math.toRadians(yawDegrees), s = Math.sin(a) * scale, c = Math.cos(a) * scale;
            return new double[] { -c * v[0] + s * v[2], v[1] * scale, -s * v[0] - c * v[2] };
        }

        double[] point(double[] v) { return HozukimaruMath.add(feet, dir(v)); }

        HozukimaruFrame frame(HozukimaruFrame f) {
            // Only the origin is moved to the feet; the axes are directions and are only rotated
            // and scaled.
            return new HozukimaruFrame(point(f.origin()), new double[][] { dir(f.axes()[0]), dir(f.axes()[1]), dir(f.axes()[2]) });
        }

        double @Nullable [][] points(double @Nullable [][] pts) {
            if (pts == null) return null;
            double[][] out = new double[pts.length][];
            for (int i = 0; i < pts.length; i++) out[i] = point(pts[i]);
            return out;
        }
    }

    /** Draw the bankai for one capture. */
    public static void draw(Capture capture, Vec3 camera, RenderPassInfo<?> pass, PoseStack stack, VertexConsumer consumer) {
        BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(MODEL);
        // Without the model, nothing is drawn and the driver is not even stamped as used.
        if (model == null || model.isMissingno()) return;
        Driver driver = driver(new DriverKey(capture.entityId(), capture.firstPerson()));
        // Shadow-pass renders reuse the last state and publish nothing, so a frame rendered twice
        // does not step twice.
        boolean step = !SenbonzakuraMaterials.renderingShadowPass();
        if (step && !capture.firstPerson()) {
            /* the third-person view publishes the center frame */
            HozukimaruWeaponPoints.publishCenter(capture.entityId(), capture.anchor(), capture.renderTicks());
        }
        Shown shown = driver.advance(capture, step);
        // Null until the driver has stepped once with either hands or a clip.
        if (shown == null) return;
        HozukimaruLayout.Bankai spec = HozukimaruLayout.bankai();
        HozukimaruBankaiSim.Parts parts = shown.parts();
        int light = pass.packedLight();
        // Link and tassel sizing uses the last spade hand's pixel size, else `PX`.
        double px = driver.lastSpade != null ? driver.lastSpade.px() : PX;

        Matrix4f center = HozukimaruGeo.worldFrame(parts.center(), camera);
        model.getBone(spec.centerBone())
            .ifPresent(bone -> HozukimaruGeo.render(bone, center, pass, stack, consumer, light, -1));
        /* crest strips on both faces: the first strips, by crest progress, draw as
         * full-bright fill */
        int lit = Math.round(Math.max(0f, Math.min(1f, capture.crest())) * spec.strips());
        for (String side : new String[] { "f", "b" }) {
            for (int i = 0; i < spec.strips(); i++) {
                boolean crimson = i < lit;
                String name = (crimson ? "ryumon_crest_fill_" : "ryumon_crest_") + side + "_" + i;
                // Bones missing from the model are skipped silently.
                model.getBone(name)
                    .ifPresent(bone -> HozukimaruGeo.render(bone, center, pass, stack, consumer,
                        crimson ? FULL_BRIGHT : light, -1));
            }
        }
        drawChain(model, spec.linksR(), parts.chainR(), px, camera, pass, stack, consumer, light);
        drawChain(model, spec.linksL(), parts.chainL(), px, camera, pass, stack, consumer, light);
        /* the weapons are drawn here only once they have left the hands */
        if (shown.inHands()) return;
        drawWeapon(model, spec.spadeBone(), spec.spadeTassel(), shown.spade(), parts.tasselSpade(), px, camera, pass, stack, consumer, light);
        drawWeapon(model, spec.guandaoBone(), spec.guandaoTassel(), shown.guandao(), parts.tasselGuandao(), px, camera, pass, stack, consumer, light);
    }

    private static void drawChain(BakedGeoModel model, String[] names, double @Nullable [][] pts, double px, Vec3 camera, RenderPassInfo<?> pass, PoseStack stack, VertexConsumer consumer, int light) {
        if (pts == null) return;
        // Link k spans points k and k+1, up to the shorter of the bone names and the segments; an
        // empty point array yields no links.
        for (int k = 0; k < names.length && k < pts.length - 1; k++) {
            double[] p = pts[k], q = pts[k + 1];
            model.getBone(names[k])
                .ifPresent(bone -> HozukimaruGeo.render(bone, HozukimaruGeo.worldLink(p, q, px, bone, camera), pass, stack, consumer, light, -1));
        }
    }

    private static void drawWeapon(BakedGeoModel model, String boneName, String[] tasselBones, @Nullable HozukimaruFrame frame, double @Nullable [][] tassel, double px, Vec3 camera, RenderPassInfo<?> pass, PoseStack stack, VertexConsumer consumer, int light) {
        if (frame == null) return;
        model.getBone(boneName)
            .ifPresent(bone -> HozukimaruGeo.render(bone, HozukimaruGeo.worldFrame(frame, camera), pass, stack, consumer, light, -1));
        // Both tassel segments need three points: bone 0 spans points 0 to 1 and bone 1 spans
        // points 1 to 2.
        if (tassel == null || tassel.length < 3) return;
        model.getBone(tasselBones[0])
            .ifPresent(bone -> HozukimaruGeo.render(bone, HozukimaruGeo.worldTassel(tassel[0], tassel[1], px, bone, camera), pass, stack, consumer, light, -1));
        model.getBone(tasselBones[1])
            .ifPresent(bone -> HozukimaruGeo.render(bone, HozukimaruGeo.worldTassel(tassel[1], tassel[2], px, bone, camera), pass, stack, consumer, light, -1));
    }

    /** The named bone of the model, or null. */
    static @Nullable GeoBone bone(BakedGeoModel model, String name) {
        return model.getBone(name).orElse(null);
    }
}
