/*
 * Draws one frame of a short dash effect from a cast's tick count. A sliced copy of a baked body
 * clip breaks apart at the origin of the cast's frame and reassembles at a landing point, with
 * ring skirts, sand grains, dust streaks, crackle strokes and two ground marks. render builds a
 * fresh Frame on each call, and its constructor derives camera-levelled axes, the landing point
 * and a 30 Hz step that is mixed into hash seeds so flicker changes at a fixed rate. show walks
 * the timeline: some effects submit mesh passes taken from the shared pool straight to the draw,
 * and others append strip points to five lists that are flushed as styled strip batches at the
 * end.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.DoubleUnaryOperator;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath.clamp01;
import static net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath.hash;
import static net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath.smooth;

/**
 * Renders the sonido: the body breaks up into sliding slices at the start point and
 * reassembles at the landing point, with shockwave skirts, sand, dust, crackle and
 * ground marks at both ends.
 *
 * @see HollowArtsStrips
 * @see HollowArtsBodyClips
 */
final class HollowArtsSonidoRenderer implements HollowArtsRenderer {
    /**
     * Timeline moments in ticks since the cast began. The body starts leaving at VANISH; casterAt
     * switches to the landing point at MOVE and starts its skid at ARRIVE; the arriving body ends
     * at LAND + 0.2. The skid carries the caster a further REACH - LAND = 0.7 units along -z.
     */
    static final double VANISH = 3, MOVE = 4, ARRIVE = 5, LAND = 8.3, REACH = 9;
    /**
     * Ticks over which casterAt's skid offset eases in after ARRIVE; at tick 8 the eased fraction
     * is easeOut(0.5) = 0.875.
     */
    static final double SKID = 6;
    /**
     * Seconds, not ticks: the left-behind body is drawn while the seconds since VANISH stay below
     * GHOST_LIFE + 0.1, and its fade ends at GHOST_LIFE + 0.05.
     */
    static final double GHOST_LIFE = 1.2;
    /**
     * Skirt parameters as skirt reads them: radius gain, starting height and lifetime in seconds.
     * The departure ring grows larger and lasts longer than the arrival one.
     */
    static final double[] SHOCK = {3.3, 0.62, 0.42}, SHOCK_ARRIVE = {2, 0.36, 0.3};
    /**
     * Tick range over which both ground marks fade out; it is multiplied into each mark's fade.
     */
    static final double[] MARK_FADE = {22, 38};

    /**
     * TPS converts ticks to seconds, and STATIC_HZ is the rate of the step counter. At labTick 10,
     * time is 0.5 s and step is floor(15.0001) = 15.
     */
    static final double TPS = 20, STATIC_HZ = 30;
    /** Scale applied to the baked clip's positions. */
    static final double RIG = 0.9375;
    /**
     * Clip name and length in seconds passed to HollowArtsBodyClips.get; body clamps its sample
     * time to CLIP_SECONDS, so late ticks hold the last pose.
     */
    static final String CLIP = "hollow_sonido";
    static final double CLIP_SECONDS = 0.9;

    /**
     * Sixteen floats per body vertex: position, normal and texture coordinate, then the Slice
     * fields in record order. y0, y1, slide and squeeze fill Band, and bright, dark, fade and
     * white fill Look, matching the argument order of the vertex call in body.
     */
    static final VertexFormat BODY_FORMAT = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Nrm", GpuFormat.RGB32_FLOAT)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .addAttribute("Band", GpuFormat.RGBA32_FLOAT)
        .addAttribute("Look", GpuFormat.RGBA32_FLOAT).build();
    /**
     * Eight floats per skirt vertex, laid out exactly like each eight-float record of SKIRT_V.
     */
    static final VertexFormat SKIRT_FORMAT = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Nrm", GpuFormat.RGB32_FLOAT)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT).build();
    /**
     * Marks send position only; every per-mark value goes through the uniform block.
     */
    static final VertexFormat MARK_FORMAT = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT).build();

    /**
     * One uniform buffer per effect kind, named to match the name that body, skirt and mark pass
     * to setup.
     */
    private static final BindGroupLayout BODY_U =
        BindGroupLayout.builder().withUniform("SonidoBody", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout SKIRT_U =
        BindGroupLayout.builder().withUniform("SonidoSkirt", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout MARK_U =
        BindGroupLayout.builder().withUniform("SonidoMark", UniformType.UNIFORM_BUFFER).build();
    /**
     * Depth pre-pass variant of the body shader, built with the PRE define; body attaches it only
     * when drawing a solid body.
     */
    static final RenderPipeline BODY_PRE = HollowArtsMeshPass.pipeline("hollow_sonido_body_pre",
        "hollow_sonido_body", HollowArtsPass.Phase.SOLID, Optional.empty(), true, 0, 0f, 0f,
        BODY_FORMAT, List.of("PRE"), BindGroupLayouts.SAMPLER0, BODY_U);
    /**
     * The FX and GLOW body pipelines share the body shader and premultiplied blending and differ
     * only in phase.
     */
    static final RenderPipeline BODY_FX = HollowArtsMeshPass.pipeline("hollow_sonido_body_fx",
        "hollow_sonido_body", HollowArtsPass.Phase.FX, Optional.of(HollowArtsMeshPass.PREMULTIPLIED),
        false, 0xF, 0f, 0f, BODY_FORMAT, List.of(), BindGroupLayouts.SAMPLER0, BODY_U);
    static final RenderPipeline BODY_GLOW = HollowArtsMeshPass.pipeline("hollow_sonido_body_glow",
        "hollow_sonido_body", HollowArtsPass.Phase.GLOW, Optional.of(HollowArtsMeshPass.PREMULTIPLIED),
        false, 0xF, 0f, 0f, BODY_FORMAT, List.of(), BindGroupLayouts.SAMPLER0, BODY_U);
    /**
     * Skirts blend additively in both the FX and the GLOW phase.
     */
    static final RenderPipeline SKIRT_FX = HollowArtsMeshPass.pipeline("hollow_sonido_skirt_fx",
        "hollow_sonido_skirt", HollowArtsPass.Phase.FX, Optional.of(HollowArtsVfxBatch.BLEND_ADD),
        false, 0xF, 0f, 0f, SKIRT_FORMAT, List.of(), SKIRT_U);
    static final RenderPipeline SKIRT_GLOW = HollowArtsMeshPass.pipeline("hollow_sonido_skirt_glow",
        "hollow_sonido_skirt", HollowArtsPass.Phase.GLOW, Optional.of(HollowArtsVfxBatch.BLEND_ADD),
        false, 0xF, 0f, 0f, SKIRT_FORMAT, List.of(), SKIRT_U);
    /**
     * Marks have an FX pipeline only; mark passes null for the glow slot.
     */
    static final RenderPipeline MARK_FX = HollowArtsMeshPass.pipeline("hollow_sonido_mark_fx",
        "hollow_sonido_mark", HollowArtsPass.Phase.FX, Optional.of(HollowArtsMeshPass.PREMULTIPLIED),
        false, 0xF, 2f, 2f, MARK_FORMAT, List.of(), MARK_U);
    static {
        // Registers all six pipelines with the batch once, when the class initialises.
        HollowArtsVfxBatch.registerPipelines(BODY_PRE, BODY_FX, BODY_GLOW, SKIRT_FX, SKIRT_GLOW, MARK_FX);
    }

    /**
     * Strip styles for three of a Frame's point lists: BLACK draws D, SAND draws S and DUST draws
     * DS. SAND and DUST are kept out of the glow pass.
     */
    private static final HollowArtsStrips.Style BLACK = HollowArtsStrips.Style.dark(0x020205)
        .soft(0.8).max(3000);
    private static final HollowArtsStrips.Style SAND = HollowArtsStrips.Style.dark(0xB3A483)
        .soft(0.7).max(4000).glowPass(HollowArtsStrips.GlowPass.HIDDEN);
    private static final HollowArtsStrips.Style DUST = HollowArtsStrips.Style.dark(0xE0D9C8)
        .soft(2.4).max(2000).glowPass(HollowArtsStrips.GlowPass.HIDDEN).order(3);
    /**
     * Style for L, the bright tears and crackle strokes, tinted with the cast colour.
     */
    private static final HollowArtsStrips.Style lines(int rgb) {
        return HollowArtsStrips.Style.glow(rgb).soft(1).max(6000);
    }

    /** Wider, softer companion to {@link #lines(int)}. */
    private static final HollowArtsStrips.Style haze(int rgb) {
        return HollowArtsStrips.Style.glow(rgb).soft(2.2).gain(1.1).max(3000);
    }

    /**
     * body, skirt and mark each take one mesh pass from this pool per draw.
     */
    private final HollowArtsMeshPass.Pool pool = new HollowArtsMeshPass.Pool();
    /**
     * Caches the female flag per cast, so the player snapshot is captured once per cast. Weak keys
     * let an entry go once its cast is no longer referenced elsewhere.
     */
    private final Map<HollowArtsClient.Cast, Boolean> female = new WeakHashMap<>();

    @Override
    public void render(HollowArtsClient.Cast cast, double labTick,
                       HollowArtsClient.Frame frame, HollowArtsDraw draw) {
        // A new Frame per call, so every point list and derived axis starts fresh.
        new Frame(cast, labTick, draw).show();
    }

    /**
     * Values for one copy of the body mesh: the band from y0 to y1 and how that band is drawn. A
     * fade at or below 0.004 drops the slice.
     */
    private record Slice(double y0, double y1, double slide, double squeeze, double bright,
                         double dark, double fade, double white) {}

    /**
     * Called by body once per slice, from the bottom up, with the slice index, its band and yn,
     * the band's middle as a 0 to 1 fraction of the body's height; returning null hides that
     * slice.
     */
    @FunctionalInterface private interface Per { Slice at(int index, double y0, double y1, double yn); }

    /**
     * Everything derived for one render call; its lists collect strip points until show hands them
     * to the draw.
     */
    private final class Frame {
        final HollowArtsClient.Cast cast;
        final HollowArtsDraw draw;

        /**
         * tick is in ticks and time in seconds. step is a 30 Hz frame count mixed into hash seeds,
         * so random choices hold for a thirtieth of a second.
         */
        final double tick, time, step;
        /**
         * right and fwd are unit vectors in the ground plane; land is the landing point in the
         * cast's frame.
         */
        final double[] right, fwd, land;
        /**
         * landDist is how far the landing lies along -z, at least 0.5. groundA is the landing
         * point's height, used as ground by the landing grains and the skid mark.
         */
        final double landDist, groundA;
        final boolean firstPerson, isFemale;
        /**
         * Strip point lists: L bright lines, Hz their haze, D dark strokes, S sand and DS dust.
         * Each entry is a flat buffer of [x,y,z,w,h] points.
         */
        final List<double[]> L = new ArrayList<>(), Hz = new ArrayList<>(),
            D = new ArrayList<>(), S = new ArrayList<>(), DS = new ArrayList<>();

        Frame(HollowArtsClient.Cast cast, double labTick, HollowArtsDraw draw) {
            this.cast = cast;
            this.draw = draw;

            this.tick = labTick;
            this.time = labTick / TPS;
            this.step = Math.floor(time * STATIC_HZ + 1e-4);

            // Camera right, levelled onto the ground plane.
            double[] r = draw.right().clone();
            double[] u = draw.up();
            // Dropping the vertical part keeps strokes laid along right horizontal. A camera
            // looking straight up or down leaves almost nothing to normalise, so +x is used
            // instead.
            r[1] = 0;
            if (r[0] * r[0] + r[2] * r[2] < 1e-4) { r[0] = 1; r[2] = 0; }
            norm(r);
            this.right = r;
            double[] rr = draw.right();
            // Level forward: right x up with the vertical part dropped.
            double[] b = new double[]{rr[1] * u[2] - rr[2] * u[1], 0,
                rr[0] * u[1] - rr[1] * u[0]};
            // When the levelled cross product almost vanishes, +z stands in as forward.
            if (b[0] * b[0] + b[2] * b[2] < 1e-4) { b[0] = 0; b[2] = 1; }
            norm(b);
            this.fwd = b;
            // A cast without a target lands at (0, 0, -8.3), which gives a landDist of 8.3.
            double[] t = cast.hasTarget() ? cast.targetInFrame() : null;
            this.land = t != null ? t : new double[]{0, 0, -8.3};
            // A landing behind or level with the origin still gives a distance of 0.5.
            this.landDist = Math.max(0.5, -land[2]);
            this.groundA = land[1];

            Minecraft mc = Minecraft.getInstance();
            // True only when the local player is this caster and the camera is in first person;
            // the head is then left out of the bodies drawn near the viewer.
            this.firstPerson = mc.player != null && mc.player.getId() == cast.casterId
                && mc.options.getCameraType().isFirstPerson();
            // Computed once per cast; a caster that is not a client player counts as not female.
            this.isFemale = HollowArtsSonidoRenderer.this.female.computeIfAbsent(cast,
                c -> c.caster() instanceof AbstractClientPlayer p
                    && HumanoidPlayerRenderSnapshot.capture(p).female()).booleanValue();
        }

        /**
         * Scripted caster position. It is the origin before MOVE and the landing point from MOVE
         * to ARRIVE, because the negative fraction clamps to 0. After ARRIVE it slides up to 0.7
         * along -z; at tick 8 the offset is 0.7 × 0.875 = 0.6125.
         */
        double[] casterAt(double t) {
            if (t < MOVE) return new double[]{0, 0, 0};
            double s = easeOut((t - ARRIVE) / SKID);
            return new double[]{land[0], land[1], land[2] - (REACH - LAND) * s};
        }

        /**
         * The caster's live position when it is close to the scripted one,
         * otherwise the scripted position.
         */
        double[] at() {
            double[] expect = casterAt(tick);
            Entity e = cast.caster();
            if (e == null) return expect;
            // Position interpolated by the partial tick, so the body follows the entity between
            // ticks.
            float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double[] live = cast.frame().toFrame(e.getPosition(partial));
            double dx = live[0] - expect[0], dy = live[1] - expect[1], dz = live[2] - expect[2];
            // Uses the live position within 1.5 units of the script; farther off, the scripted
            // position is used.
            return dx * dx + dy * dy + dz * dz < 1.5 * 1.5 ? live : expect;
        }

        /**
         * Runs the whole timeline. Phases overlap, so several branches can draw in the same frame.
         */
        void show() {
            double[] at = at();
            int rgb = cast.rgb;
            // pal holds four RGB colours derived from the cast colour; putPalette copies them into
            // the uniforms.
            double[] pal = HollowArtsStrips.palette(rgb);
            // Foot positions read from the baked clip, scaled to the rig; they key the marks and the kicked sand.
            HollowArtsBodyClips.Baked bakedHead = HollowArtsBodyClips.get(CLIP, isFemale, true, CLIP_SECONDS);
            // Fallback foot offsets, used when the clip is missing or empty.
            double[] feetR = {0.15, 0, 0.2}, feetL = {-0.13, 0, -0.2};
            double[] homeR = feetR, homeL = feetL;
            if (bakedHead != null && bakedHead.vertices() > 0) {
                // feetAt gives right x, y, z, then left x, y, z. The 0.15 sample feeds the
                // departure mark; the 0.3 sample feeds the landing sand, dust and skid mark.
                float[] a = bakedHead.feetAt(0.3);
                float[] h = bakedHead.feetAt(0.15);
                feetR = new double[]{a[0] * RIG, a[1] * RIG, a[2] * RIG};
                feetL = new double[]{a[3] * RIG, a[4] * RIG, a[5] * RIG};
                homeR = new double[]{h[0] * RIG, h[1] * RIG, h[2] * RIG};
                homeL = new double[]{h[3] * RIG, h[4] * RIG, h[5] * RIG};
            }

            // Before the vanish: the body thins into sliding slices while sand spirals inward.
            if (tick < VANISH) {
                // k ramps from 0 at tick -1.5 to 1 at VANISH, so slices show, slide and brighten
                // more as the vanish nears.
                double k = HollowArtsMath.smooth(-1.5, VANISH, tick);
                body(tick, at, firstPerson, (i, y0, y1, yn) -> {
                    double[] b = thin(y0, y1, i, step);
                    // A slice shows only when its hash is at most 0.12 + 0.55k: about 12% at first
                    // and about 67% by the vanish. Reseeding by step makes the shown set flicker.
                    if (hash(i * 4.13 + step * 2.31) > 0.12 + 0.55 * k) return null;
                    boolean dark = hash(i * 9.1 + step * 1.7) < 0.22;
                    // Slide spans ±(0.015 + 0.07k): ±0.015 at first and ±0.085 at the vanish.
                    return new Slice(b[0], b[1],
                        ((hash(i * 13.7 + step * 7.3) - 0.5) * 2) * (0.015 + 0.07 * k),
                        1, 0.45 + 0.7 * k, dark ? 1 : 0, 0.4 + 0.6 * k, 0);
                }, at, false, 0.03, 0.45, pal);

                // Twenty-six grains spiral inward. Each starts at a hashed angle and a radius of
                // 0.45 to 1.35, begins up to 1.5 ticks later than the others, and over 4.5 ticks
                // shrinks to a quarter of its radius while turning 0.6 radians.
                for (int i = 0; i < 26; i++) {
                    double th = hash(i * 2.3) * PI * 2;
                    double r0 = 0.45 + 0.9 * hash(i * 5.1);
                    // With a start hash of 0, a grain is already at q = 1.5 / 4.5 ≈ 0.33 at tick
                    // 0.
                    double q = clamp01((tick + 1.5 - hash(i * 7.7) * 1.5) / 4.5);
                    if (q <= 0) continue;
                    double r = r0 * (1 - 0.75 * q * q);
                    double sw = th + 0.6 * q;
                    double y = 0.02 + 0.12 * sin(q * PI) * hash(i * 3.9);
                    double[] p = {cos(sw) * r, y, sin(sw) * r};
                    // The tail lies slightly behind in angle and farther out, so the streak points
                    // along the inward path.
                    double[] tail = {cos(sw - 0.1) * (r + 0.09), y * 0.7, sin(sw - 0.1) * (r + 0.09)};
                    S.add(line(pt(tail, 0.022, 0), pt(p, 0.03, 0.6 * k)));
                }
            }

            // Departure point, from the vanish on.
            double ga = (tick - VANISH) / TPS;
            // ga is in seconds since VANISH and is negative before it.
            if (ga >= 0) {
                // Departure effects are placed at the origin of the cast's frame.
                double[] home = {0, 0, 0};

                // The left-behind body breaks up: each slice collapses onto its centre and fades.
                if (ga < GHOST_LIFE + 0.1) {
                    // In first person the head is left off for the first tick after the vanish.
                    boolean noHead = firstPerson && tick < VANISH + 1;
                    double life = GHOST_LIFE;
                    // out fades the whole ghost between GHOST_LIFE - 0.15 and GHOST_LIFE + 0.05
                    // seconds.
                    double out = 1 - smooth(life - 0.15, life + 0.05, ga);
                    // The ghost holds the pose of tick VANISH at the origin and gets the solid
                    // pre-pass.
                    body(VANISH, home, noHead, (i, y0, y1, yn) -> {
                        // Each slice dies between 0.36 and 0.88 seconds, plus up to 0.24 more for
                        // lower slices. With a hash of 0.5 and yn 1, death is 0.62 s; p1 reaches 1
                        // at 0.78 s and the slice is dropped.
                        double death = 0.36 + 0.52 * hash(i * 5.31 + 7) + 0.24 * (1 - yn);
                        double p1 = (ga - death) / 0.16;
                        if (p1 >= 1) return null;
                        double half = (y1 - y0) / 2, squeeze = 1;
                        double white = 0.3 * (1 - smooth(0, 0.08, ga)), fade = out, dark = 0;
                        double mid = (y0 + y1) / 2;
                        // While dying, the band collapses onto its middle and keeps at least 0.014
                        // of thickness, turns white, squeezes and fades by up to half.
                        if (p1 > 0) {
                            double c = smooth(0, 0.5, p1);
                            half = Math.max(0.007, half * (1 - c));
                            white += 0.75 * c;
                            squeeze = 1 - smooth(0.45, 1, p1);
                            fade *= 1 - 0.5 * smooth(0.6, 1, p1);
                        } else {
                            // Before dying, a growing share of slices is dark: 30% at first,
                            // rising to 55%.
                            dark = hash(i * 9.7 + step * 3.1 + 5) < 0.3 + 0.25 * smooth(0.15, 0.9, ga) ? 1 : 0;
                        }
                        // Jitter amplitude is 0.22 right after the vanish, decays fast, then rises
                        // back to about 0.09 late in the ghost's life.
                        double amp = 0.02 + 0.2 * Math.exp(-ga * 11) + 0.07 * smooth(0.35, 1, ga);
                        double slide = (hash(i * 13.1 + step * 7.7 + 3) - 0.5) * 2 * amp
                            + 0.025 * sin(i * 1.7 + ga * 13);
                        // About one slice in ten gets an extra sideways kick of 0.1 to 0.28.
                        if (hash(i * 3.3 + step * 1.9) > 0.9) {
                            slide += (hash(i + step * 0.71) < 0.5 ? -1 : 1) * (0.1 + 0.18 * hash(i * 7 + step));
                        }
                        return new Slice(mid - half, mid + half, slide, squeeze,
                            0.85 + 0.3 * hash(i + step * 0.37), dark, fade, white);
                    }, home, true, 0, 0.88, pal);
                    // Crackle density is 0.87 at the vanish, its burst part falling away between
                    // 0.03 and 0.3 s. A 0.12 floor then remains until it fades between GHOST_LIFE
                    // - 0.3 and GHOST_LIFE.
                    crackle(home, ga, 0.55, 101, q -> 0.12 * (1 - smooth(life - 0.3, life, q))
                        + 0.75 * (1 - smooth(0.03, 0.3, q)), 1);
                }

                // Short horizontal tears that stretch out and fade.
                if (ga < 0.16) {
                    // q runs from 0 to 1 over the first 0.16 seconds after the vanish.
                    double q = ga / 0.16;
                    // Each tear is {height, length, width}.
                    double[][] tears = {{0.92, 1.4, 0.05}, {0.52, 0.9, 0.03}, {1.38, 0.8, 0.03}, {0.2, 1.1, 0.025}};
                    for (double[] tr : tears) {
                        double y = tr[0], len = tr[1], w = tr[2];
                        // The length stretches from 0.6 to 3.8 times its base as q goes from 0 to
                        // 1.
                        double L2 = len * (0.6 + 3.2 * easeOut(q));
                        // Tears shift sideways by up to ±0.1, reshuffled each step.
                        double off = (hash(y * 7 + step) - 0.5) * 0.2;
                        double[] a = add(new double[]{home[0], y, home[2]}, right, off);
                        double[] s = {-1, -0.5, 0, 0.5, 1};
                        double[] pts = new double[5 * 5], hz = new double[5 * 5];
                        for (int k = 0; k < 5; k++) {
                            double[] p = add(a, right, s[k] * L2 / 2);
                            // Width tapers to half at the ends, and height drops from 1.35 in the
                            // middle to 0.75 at the ends; the whole tear fades with 1 - q.
                            double pw = w * (1 - 0.5 * abs(s[k])), ph = (1.35 - 0.6 * abs(s[k])) * (1 - q);
                            set(pts, k, p, pw, ph);
                            set(hz, k, p, pw * 5, ph * 0.4);
                        }
                        // Each tear goes to the line list, and a copy five times wider at 0.4 of
                        // the height goes to the haze list.
                        L.add(pts); Hz.add(hz);
                    }
                }

                // Shockwave, thrown sand, dust and the ground mark at the departure point.
                skirt(home, ga, SHOCK, 3.1, pal);
                // Fifty-two grains are thrown outward from the origin at full scale.
                throwSand(home, ga, 52, 11, 1);
                dust(home, ga, 16, 0.42, 2.4, 31);
                // The departure mark fades in over the 0.6 ticks after VANISH and out over
                // MARK_FADE.
                double fade = smooth(VANISH, VANISH + 0.6, tick)
                        * (1 - smooth(MARK_FADE[0], MARK_FADE[1], tick));
                // Mode 0 draws a 3.4 by 3.4 square 0.004 above the origin. It gets the origin and
                // the 0.15 foot sample, ordered right x, left x, right z, left z.
                mark(0, fade, home[0], home[2], 3.4, 3.4, home[1] + 0.004,
                    new double[]{home[0], home[2]},
                    new double[]{homeR[0], homeL[0], homeR[2], homeL[2]}, 0, 0);
            }

            // Landing effects start at MOVE. aa counts seconds from MOVE, and la counts seconds
            // from ARRIVE.
            if (tick >= MOVE) {
                // A copy of the landing point for the landing effects.
                double[] landP = land.clone();
                double aa = (tick - MOVE) / TPS;
                double la = (tick - ARRIVE) / TPS;

                // Arrival: slices fade in to a solid body, which then thins out again.
                if (tick < LAND + 0.2) {
                    // Until ARRIVE the arriving body is solid and builds up slice by slice; after
                    // it, the body thins away.
                    boolean solid = tick < ARRIVE;
                    body(tick, at, firstPerson, (i, y0, y1, yn) -> {
                        if (solid) {
                            // Each slice turns on between ticks 3.7 and 4.85, upper slices later.
                            // Its fade ramps over ages -0.2 to 0.2 ticks, and its white flash
                            // decays with age.
                            double on = 3.7 + 1.15 * hash(i * 2.71 + 4) * (0.6 + 0.4 * yn);
                            if (tick < on) return null;
                            double age = tick - on;
                            // conv drops from 1 at MOVE to 0 at MOVE + 1.1. It damps the slide
                            // from ±0.45 to ±0.03 and the share of dark slices from 25% to none.
                            double conv = 1 - smooth(MOVE, MOVE + 1.1, tick);
                            double slide = (hash(i * 11.3 + step * 5.9) - 0.5) * 2 * (0.03 + 0.42 * conv);
                            return new Slice(y0, y1, slide, 1,
                                1, hash(i * 8.3 + step * 2.9) < 0.25 * conv ? 1 : 0,
                                smooth(0, 0.4, age + 0.2), 0.25 * Math.exp(-age * 2));
                        }
                        // q goes from 0 at ARRIVE to 1 at LAND + 0.2.
                        double q = smooth(ARRIVE, LAND + 0.2, tick);
                        // Both tests tighten as q rises. At q = 1 the first test needs a hash of
                        // at least 1, so the body has all but gone.
                        if (hash(i * 6.1 + step * 0.13) >= q * 0.9 + 0.1
                            && hash(i * 3.7 + step * 4.1) <= 0.75 - 0.4 * q) {
                            double[] b = thin(y0, y1, i, step);
                            return new Slice(b[0], b[1],
                                (hash(i * 9.9 + step * 3.3) - 0.5) * 2 * (0.02 + 0.06 * (1 - q)),
                                1, 0.9, 0, 1 - q, 0.15);
                        }
                        return null;
                    }, at, solid, solid ? 0 : 0.03, solid ? 0.88 : 0.3, pal);
                }

                // Crackle burst at the landing point.
                crackle(landP, aa, 0.75, 207,
                    q -> 0.8 * (1 - smooth(0.04, 0.22, q)) * smooth(-0.01, 0.02, q)
                        + 0.5 * (1 - smooth(0.06, 0.2, abs(q - 0.05))), 0.7);

                // Landing: shockwave, sand and dust kicked from the feet while skidding, and the skid mark.
                if (la >= 0) {
                    skirt(landP, la, SHOCK_ARRIVE, 7.3, pal);
                    // Forty-four grains are born between ARRIVE and ARRIVE + 7 ticks, biased early
                    // by the 1.4 power. Each launches from one foot at the caster's scripted
                    // position at its birth tick.
                    for (int i = 0; i < 44; i++) {
                        double born = ARRIVE + 7.0 * pow(hash(i * 1.37 + 50), 1.4);
                        double age = (tick - born) / TPS, life = 0.32 + 0.25 * hash(i * 2.9);
                        // A grain exists only for its 0.32 to 0.57 second life after birth.
                        if (age < 0 || age > life) continue;
                        double[] foot = hash(i * 4.4) < 0.5 ? feetR : feetL;
                        double[] base = add(casterAt(born), foot, 1);
                        // Later grains are thrown back less strongly.
                        double slow = 1 - smooth(ARRIVE, ARRIVE + 6.0, born);
                        // The z speed is negative, and it scales from full strength for grains
                        // born at ARRIVE down to 35% for those born at ARRIVE + 6 or later.
                        double[] vel = {(hash(i * 6.2) - 0.5) * 2.4, 1.2 + 2.2 * hash(i * 8.1),
                            -(2.5 + 4 * hash(i * 3.3)) * (0.35 + 0.65 * slow)};
                        grain(base, vel, age, life, groundA);
                    }
                    // Twelve dust puffs, born 0.55 ticks apart from ARRIVE on.
                    for (int i = 0; i < 12; i++) {
                        double born = ARRIVE + i * 0.55;
                        double age = (tick - born) / TPS, life = 0.8 + 0.4 * hash(i * 3.1);
                        if (age < 0 || age > life) continue;
                        // Alternating feet, strongest early.
                        double[] foot = i % 2 == 1 ? feetR : feetL;
                        double[] c = add(casterAt(born), foot, 1);
                        double slow = 1 - i / 12.0;
                        // k fades in over 0.06 s and fades out from 30% of the life to its end.
                        // Its peak scale shrinks from 0.9 for the first puff to about 0.44 for the
                        // last.
                        double k = smooth(0, 0.06, age) * (1 - smooth(life * 0.3, life, age)) * (0.4 + 0.5 * slow);
                        // The sideways drift points away from the body: positive x for the right
                        // foot, negative for the left.
                        double sx = (i % 2 == 1 ? 1 : -1) * (0.15 + 0.35 * hash(i * 2.2));
                        double len = (0.3 + 0.6 * slow) * (0.5 + easeOut(age / 0.5));
                        double lift = 0.08 + 0.3 * easeOut(age / life);
                        double w = (0.22 + 0.25 * slow) * (0.7 + easeOut(age / 0.6));
                        double[] pts = new double[5 * 3];
                        double[] qs = {0, 0.5, 1};
                        // Three points run from the foot toward +z and outward. Their strengths
                        // are 0.05 at the root, 0.5 in the middle and 0.1 at the tip.
                        for (int n = 0; n < 3; n++) {
                            double q = qs[n];
                            double[] p = {c[0] + sx * q * len, c[1] + lift * (0.6 + 0.6 * q),
                                c[2] + 0.05 + q * len};
                            set(pts, n, p, w * (0.6 + 0.6 * q), k * (q == 0 ? 0.05 : q == 1 ? 0.1 : 0.5));
                        }
                        DS.add(pts);
                    }
                    // A smaller, shorter dust ring at the landing point.
                    dust(landP, la, 10, 0.30, 1.2, 77);

                    double fade = smooth(ARRIVE, ARRIVE + 0.6, tick)
                        * (1 - smooth(MARK_FADE[0], MARK_FADE[1], tick));
                    // The caster's current z, passed to the skid mark as uHead.
                    double headZ = at[2];
                    // Mode 1 is a 1.8 wide, 2.6 long quad centred at z = -(2·landDist + 0.7)/2,
                    // which is -(16.6 + 0.7)/2 = -8.65 for the default landing. It also gets the
                    // landing distance and the caster's current z.
                    mark(1, fade, land[0], -(landDist + landDist + (REACH - LAND)) / 2, 1.8,
                        2.6, groundA + 0.004, new double[]{0, 0},
                        new double[]{feetR[0], feetL[0], feetR[2], feetL[2]},
                        -landDist, headZ);
                }
            }

            // The five strip batches are flushed here, after every branch has filled its lists.
            draw.strips(lines(rgb), L);
            draw.strips(haze(rgb), Hz);
            draw.strips(BLACK, D);
            draw.strips(SAND, S);
            draw.strips(DUST, DS);
        }

        /**
         * Draws the clip at poseTick. The posed mesh is scaled by RIG, moved to at and cut into
         * horizontal slices; per decides each slice, and every shown slice adds a full copy of the
         * mesh tagged with its band. centre and step go to the shader, and noHead picks the clip
         * variant requested from HollowArtsBodyClips.get.
         */
        void body(double poseTick, double[] at, boolean noHead, Per per, double[] centre, boolean solid, double inflate, double darkA, double[] pal) {
            HollowArtsBodyClips.Baked baked = HollowArtsBodyClips.get(CLIP, isFemale, !noHead, CLIP_SECONDS);
            // Nothing is drawn without a baked clip that has vertices, or without a pose.
            if (baked == null || baked.vertices() == 0) return;
            // Seconds are clamped to the clip length, so late ticks hold the last pose.
            HollowArtsBodyClips.Pose pose = baked.sample(Math.min(poseTick / TPS, CLIP_SECONDS));
            if (pose == null) return;
            int n = pose.vertices();
            float[] P = new float[n * 3];
            // Vertical extent of the placed mesh, which the slices cover.
            double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            for (int v = 0; v < n; v++) {
                P[v * 3] = (float)(pose.pos()[v * 3] * RIG + at[0]);
                P[v * 3 + 1] = (float)(pose.pos()[v * 3 + 1] * RIG + at[1]);
                P[v * 3 + 2] = (float)(pose.pos()[v * 3 + 2] * RIG + at[2]);
                minY = Math.min(minY, P[v * 3 + 1]);
                maxY = Math.max(maxY, P[v * 3 + 1]);
            }

            // Horizontal slices of uneven height, at most 48.
            List<double[]> slices = new ArrayList<>();
            // Slice heights come in 1/32 steps hashed from the index alone, so the cut stays fixed
            // across frames. Most are 1 to 4 thirty-seconds tall, and 5 to 7 when the hash exceeds
            // 0.86. The first slice starts 0.01 below the body, and the last is clipped at 0.02
            // above it.
            for (double y = minY - 0.01, i = 0; y < maxY + 0.01 && slices.size() < 48; i++) {
                double r = hash(i * 3.71 + 0.5);
                double h = (r > 0.86 ? 5 + Math.floor(hash(i * 1.9) * 3) : 1 + Math.floor(r * 4)) / 32;
                slices.add(new double[]{y, Math.min(y + h, maxY + 0.02)});
                y += h;
            }
            List<Slice> on = new ArrayList<>();
            for (int k = 0; k < slices.size(); k++) {
                double y0 = slices.get(k)[0], y1 = slices.get(k)[1];
                // yn divides by at least 0.1, so a flat pose cannot divide by zero.
                Slice s = per.at(k, y0, y1, ((y0 + y1) / 2 - minY) / Math.max(0.1, maxY - minY));
                // Slices faded to 0.004 or less are dropped before any vertices are written.
                if (s != null && s.fade() > 0.004) on.add(s);
            }
            if (on.isEmpty()) return;
            // A texture that cannot be found skips the draw.
            GpuTextureView tex = texture(HollowArtsBodyClips.texture(isFemale));
            if (tex == null) return;

            // Only solid bodies get the depth pre-pass.
            HollowArtsMeshPass pass = pool.take().setup(
                solid ? BODY_PRE : null, BODY_FX, BODY_GLOW, "SonidoBody", 16, 4.0);
            // The pass samples the clip texture with nearest filtering.
            pass.texture = tex;
            pass.sampler = HollowArtsVfxBatch.nearest();
            // Reserves n vertices and six indices per four vertices for each shown slice.
            pass.ensure(n * on.size(), 6 * (n / 4) * on.size());
            float[] nor = pose.nor(), uv = pose.uv();
            for (Slice s : on) {
                // base offsets this copy's indices past the vertices already in the pass.
                int base = pass.vn;
                for (int v = 0; v < n; v++) {
                    pass.vertex(P[v * 3], P[v * 3 + 1], P[v * 3 + 2],
                        nor[v * 3], nor[v * 3 + 1], nor[v * 3 + 2], uv[v * 2], uv[v * 2 + 1],
                        (float) s.y0(), (float) s.y1(), (float) s.slide(), (float) s.squeeze(),
                        (float) s.bright(), (float) s.dark(), (float) s.fade(), (float) s.white());
                }
                // Vertices come in groups of four, and each group is one quad split into two
                // triangles; a trailing partial group is skipped.
                for (int q = 0; q + 3 < n; q += 4) {
                    pass.tri(base + q, base + q + 1, base + q + 2);
                    pass.tri(base + q, base + q + 2, base + q + 3);
                }
            }

            // A 48-float uniform block: the space matrix, right with inflate, centre with step,
            // eye with 1.3, the solid flag with darkA, then four palette colours.
            float[] u = new float[48];
            System.arraycopy(draw.spaceMatrix(), 0, u, 0, 16);
            put(u, 16, right[0], right[1], right[2], inflate);
            put(u, 20, centre[0], centre[1], centre[2], step);
            double[] eye = draw.eye();
            put(u, 24, eye[0], eye[1], eye[2], 1.3);
            put(u, 28, solid ? 1 : 0, darkA, 0, 0);
            putPalette(u, 32, pal);
            pass.uniforms(u);
            draw.pass(pass);
        }

        /** Expanding shockwave ring that flattens over its life, drawn from the unit skirt mesh. */
        void skirt(double[] c, double age, double[] S, double seed, double[] pal) {
            // Outside 0 to S[2] seconds of age, nothing is drawn.
            if (age < 0 || age > S[2]) return;
            double q = age / S[2];
            // The radius reaches 0.35 + S[0] at q ≈ 0.87 while the height drops toward 0.04. For
            // SHOCK at age 0.21 s, q = 0.5 gives r ≈ 0.35 + 3.3 × 0.923 ≈ 3.40 and h ≈ 0.62 ×
            // 0.466 + 0.04 ≈ 0.33.
            double r = 0.35 + S[0] * easeOut(q * 1.15), h = S[1] * pow(1 - q, 1.1) + 0.04;
            HollowArtsMeshPass pass = pool.take().setup(
                null, SKIRT_FX, SKIRT_GLOW, "SonidoSkirt", 8, 8.0);
            // The whole unit mesh is copied into the pass on each call; the model matrix does all
            // placing.
            int verts = SKIRT_V.length / 8;
            pass.ensure(verts, SKIRT_I.length);
            for (int v = 0; v < verts; v++) {
                int o = v * 8;
                pass.vertex(SKIRT_V[o], SKIRT_V[o + 1], SKIRT_V[o + 2], SKIRT_V[o + 3],
                    SKIRT_V[o + 4], SKIRT_V[o + 5], SKIRT_V[o + 6], SKIRT_V[o + 7]);
            }
            for (int k = 0; k < SKIRT_I.length; k += 3) {
                pass.tri(SKIRT_I[k], SKIRT_I[k + 1], SKIRT_I[k + 2]);
            }
            // Scale the unit mesh to the current radius and height.
            Matrix4f model = new Matrix4f().set(draw.spaceMatrix())
                .translate((float) c[0], (float) (c[1] + 0.01), (float) c[2])
                .scale((float) r, (float) h, (float) r);
            // The model matrix fills the first 16 floats, followed by intensity k, time in
            // seconds, seed and 0.35, then the palette.
            float[] u = new float[36];
            model.get(u, 0);
            // Intensity starts from 1.25 and falls as (1 - q)^1.4. It begins at 55% and ramps to
            // full over the first 0.03 s.
            double k = 1.25 * pow(1 - q, 1.4) * (0.55 + 0.45 * smooth(0, 0.03, age));
            put(u, 16, k, time, seed, 0.35);
            putPalette(u, 20, pal);
            pass.uniforms(u);
            draw.pass(pass);
        }

        /**
         * Ground mark quad. Mode 0 marks the departure point, mode 1 the landing skid.
         */
        void mark(int mode, double fade, double cx, double cz, double w, double h,
                  double y, double[] uc, double[] feet, double uLand, double uHead) {
            // A fade of zero or less draws nothing.
            if (fade <= 0) return;
            HollowArtsMeshPass pass = pool.take().setup(
                null, MARK_FX, null, "SonidoMark", 3, 2.0);
            // The quad lies flat at height y, with w along x and h along z, centred on cx, cz.
            int a = pass.vertex((float) (cx - w / 2), (float) y, (float) (cz - h / 2));
            int b = pass.vertex((float) (cx + w / 2), (float) y, (float) (cz - h / 2));
            int c = pass.vertex((float) (cx + w / 2), (float) y, (float) (cz + h / 2));
            int d = pass.vertex((float) (cx - w / 2), (float) y, (float) (cz + h / 2));
            pass.tri(a, b, c);
            pass.tri(a, c, d);
            // A 32-float block: the space matrix, then mode, fade, uLand and uHead, then uc, the
            // four foot values and the mark light colour.
            float[] u = new float[32];
            System.arraycopy(draw.spaceMatrix(), 0, u, 0, 16);
            put(u, 16, mode, fade, uLand, uHead);
            put(u, 20, uc[0], uc[1], 0, 0);
            put(u, 24, feet[0], feet[1], feet[2], feet[3]);
            put(u, 28, MARK_LIGHT[0], MARK_LIGHT[1], MARK_LIGHT[2], 1);
            pass.uniforms(u);
            draw.pass(pass);
        }

        /**
         * One sand grain, drawn as a short streak from where it was a moment ago to
         * where it is now.
         */
        void grain(double[] base, double[] vel, double age, double life, double ground) {
            double drag = (1 - Math.exp(-4 * age)) / 4;
            double g = 9;
            // The streak runs from the position 0.035 s earlier to now. At age 0 both ends
            // coincide, so the grain is skipped.
            double[] p = grainAt(base, vel, age, g, ground);
            double[] tail = grainAt(base, vel, Math.max(0, age - 0.035), g, ground);
            double dx = p[0] - tail[0], dy = p[1] - tail[1], dz = p[2] - tail[2];
            if (dx * dx + dy * dy + dz * dz < 1e-6 || drag < 0) return;
            // The grain fades over the last 40% of its life; its head is wider and brighter than
            // its tail.
            double k = 1 - smooth(life * 0.6, life, age);
            S.add(line(pt(tail, 0.018, 0.10 * k), pt(p, 0.032, 0.75 * k)));
        }

        /** Grain position under drag and gravity, kept just above the ground. */
        private double[] grainAt(double[] base, double[] vel, double t, double g, double ground) {
            // Horizontal travel saturates at a quarter of the velocity, since d = (1 - e^(-4t))/4.
            // At t = 0.2 s, d ≈ 0.138, so a z speed of -6.5 moves -0.90. Gravity acts on y without
            // damping, and the clamp holds the grain 0.01 above the ground.
            double d = (1 - Math.exp(-4 * t)) / 4;
            return new double[]{base[0] + vel[0] * d,
                Math.max(ground + 0.01, base[1] + vel[1] * d - 0.5 * g * t * t),
                base[2] + vel[2] * d};
        }

        /** Sand grains thrown outward in all directions from around a point. */
        void throwSand(double[] c, double age, int n, double seed, double scale) {
            // Each grain has a delay of up to 0.03 s and a life of 0.45 to 0.8 s, and starts on a
            // ring of radius 0.25 to 0.45, 0.04 above c.
            for (int i = 0; i < n; i++) {
                double life = 0.45 + 0.35 * hash(seed + i * 2.9);
                double d = 0.03 * hash(seed + i * 5.5);
                double t = age - d;
                if (t < 0 || t > life) continue;
                double th = hash(seed + i * 1.13) * PI * 2;
                double r0 = 0.25 + 0.2 * hash(seed + i * 7.1);
                // Outward speed is 4 to 10 times scale, and upward speed 0.8 to 3.2 times scale,
                // biased low by the square; the ground is c's height.
                double sp = (4 + 6 * hash(seed + i * 3.7)) * scale;
                double up = (0.8 + 2.4 * pow(hash(seed + i * 4.9), 2)) * scale;
                double[] base = {c[0] + cos(th) * r0, c[1] + 0.04, c[2] + sin(th) * r0};
                grain(base, new double[]{cos(th) * sp, up, sin(th) * sp}, t, life, c[1]);
            }
        }

        /**
         * Dust streaks spreading outward around a point, rising and bowing slightly.
         */
        void dust(double[] c, double age, int n, double width, double reach, double seed) {
            // n streaks are spread evenly around c, each with up to ±0.25 radians of jitter.
            if (age < 0) return;
            for (int i = 0; i < n; i++) {
                double life = 0.9 + 0.6 * hash(seed + i * 3.3);
                double d = 0.03 * hash(seed + i);
                double t = age - d;
                if (t < 0 || t > life) continue;
                double th = (double) i / n * PI * 2 + (hash(seed + i * 1.9) - 0.5) * 0.5;
                double far = reach * (0.7 + 0.45 * hash(seed + i * 4.1));
                // The outer end races out over 0.55 s while the inner end trails to 55% of the
                // reach over 0.9 s, so the streak lengthens as it spreads.
                double r1 = 0.25 + far * easeOut(t / 0.55);
                double r0 = 0.20 + far * 0.55 * easeOut(t / 0.9);
                double k = smooth(0, 0.05, t) * (1 - smooth(life * 0.35, life, t))
                    * (0.55 + 0.45 * hash(seed + i * 8.8));
                double lift = 0.06 + 0.25 * easeOut(t / life);
                double w = width * (0.6 + 0.9 * easeOut(t / 0.7));

                double[] dir = {cos(th), 0, sin(th)};
                double[] side = {-dir[2], 0, dir[0]};
                // The bow bends the middle of the streak sideways by up to ±0.2 of r1.
                double bow = (hash(seed + i * 6.1) - 0.5) * 0.4 * r1;
                double[] qs = {0, 0.35, 0.7, 1};
                double[] pts = new double[5 * 4];
                // Four points along the streak, with strengths of 0 at the inner end, 0.5 in
                // between and 0.15 at the outer end.
                for (int n2 = 0; n2 < 4; n2++) {
                    double q = qs[n2];
                    double along = r0 + (r1 - r0) * q;
                    double b = bow * sin(q * PI);
                    double[] p = {c[0] + dir[0] * along + side[0] * b,
                        c[1] + lift * (0.7 + 0.5 * q), c[2] + dir[2] * along + side[2] * b};
                    set(pts, n2, p, w * (0.5 + 0.7 * q), k * (q == 0 ? 0.0 : q == 1 ? 0.15 : 0.5));
                }
                DS.add(pts);
            }
        }

        /** Short horizontal crackle strokes, some dark; {@code density} decides how many show at a given age. */
        void crackle(double[] c, double age, double scale, double seed,
            DoubleUnaryOperator density, double spreadK) {
            // density is the share of 40 candidate strokes shown; at 0.01 or below, nothing is
            // drawn.
            if (age < 0) return;
            double dens = density.applyAsDouble(age);
            if (dens <= 0.01) return;
            for (int i = 0; i < 40; i++) {
                // Visibility is reseeded by step, so the strokes flicker at 30 Hz.
                if (hash(seed + i * 5.7 + step * 3.31) > dens) continue;
                // Heights run from 0.06 to 1.91 times scale. The sideways spread grows from 0.3 to
                // 0.3 + 2.3·spreadK times scale over 0.25 s.
                double y = (0.06 + 1.85 * pow(hash(seed + i * 1.31), 0.9)) * scale;
                double spread = (0.30 + 2.3 * spreadK * easeOut(age / 0.25)) * scale;
                double x = (hash(seed + i * 2.93 + step * 0.17) - 0.5) * 2 * spread;
                double z = (hash(seed + i * 8.1) - 0.5) * 0.5 * scale;
                // Stroke length grows to 2.5 times its start over the first third of a second.
                double len = (0.08 + 0.55 * pow(hash(seed + i * 4.13 + step * 0.5), 2)) * scale
                    * (1 + 1.5 * clamp01(age * 3));

                // Offsets run along the levelled right and forward axes, so strokes lie across the
                // view.
                double[] p = add(add(new double[]{c[0], c[1] + y, c[2]}, right, x), fwd, z);
                double[] pts = new double[5 * 3];
                // About 35% of strokes are dark and go to D at 1.6 times the width; the rest go to
                // L, with a haze copy in Hz.
                boolean dark = hash(seed + i * 1.17) < 0.35;
                double[] dk = new double[5 * 3], hz = new double[5 * 3];
                for (int k = 0; k < 3; k++) {
                    double s = k - 1;
                    double[] q = add(p, right, s * len / 2);
                    double w = 0.022 * (1 - 0.4 * abs(s));
                    double h = 1.2 - 0.4 * abs(s);
                    set(pts, k, q, w, h);
                    set(dk, k, q, w * 1.6, 0.9);
                    set(hz, k, q, 0.1, 0.35);
                }
                if (dark) D.add(dk); else { L.add(pts); Hz.add(hz); }
            }
        }
    }

    /**
     * Light colour for the marks, sent as the last uniform vector of the mark block.
     */
    private static final double[] MARK_LIGHT = HollowArtsStrips.col(0xEFE6CC);

    // Unit skirt mesh: a ring flaring from radius 0.8 at the top to 1 at the bottom,
    // 96 segments around and 4 rows high.
    private static final float[] SKIRT_V;
    private static final int[] SKIRT_I;
    static {
        // The ring has (96 + 1) × (4 + 1) = 485 vertices, with the seam column duplicated so u
        // runs from 0 to 1, and 96 × 4 × 6 = 2304 indices.
        int radial = 96, height = 4;
        double rTop = 0.8, rBottom = 1, h = 1;
        // slope tilts the normals, because the ring is wider at the bottom than at the top.
        double slope = (rBottom - rTop) / h;
        SKIRT_V = new float[(radial + 1) * (height + 1) * 8];
        for (int k = 0, y = 0; y <= height; y++) {
            double v = (double) y / height;
            double radius = v * (rBottom - rTop) + rTop;
            for (int x = 0; x <= radial; x++) {
                double u = (double) x / radial;
                double th = u * PI * 2;
                double s = sin(th), c = cos(th);
                // Normals point outward and are tilted by slope, then scaled to unit length.
                double nl = sqrt(s * s + slope * slope + c * c);
                SKIRT_V[k++] = (float) (radius * s);
                // y runs from 1 at the top row (v = 0) to 0 at the bottom, so the ring stands on
                // its base.
                SKIRT_V[k++] = (float) (-v * h + h / 2 + 0.5);
                SKIRT_V[k++] = (float) (radius * c);
                SKIRT_V[k++] = (float) (s / nl);
                SKIRT_V[k++] = (float) (slope / nl);
                SKIRT_V[k++] = (float) (c / nl);
                SKIRT_V[k++] = (float) u;
                SKIRT_V[k++] = (float) (1 - v);
            }
        }

        // Two triangles per quad.
        SKIRT_I = new int[radial * height * 6];
        for (int i = 0, x = 0; x < radial; x++) {
            for (int y = 0; y < height; y++) {
                // a and d lie on row y, and b and c on row y + 1, in columns x and x + 1.
                int a = y * (radial + 1) + x, b = (y + 1) * (radial + 1) + x;
                int c = (y + 1) * (radial + 1) + x + 1, d = y * (radial + 1) + x + 1;
                SKIRT_I[i++] = a; SKIRT_I[i++] = b; SKIRT_I[i++] = d;
                SKIRT_I[i++] = b; SKIRT_I[i++] = c; SKIRT_I[i++] = d;
            }
        }
    }

    // ── tiny helpers ───────────────────────────────────────

    static double[] thin(double y0, double y1, int i, double step) {
        // The band is 1/32 high, or 2/32 with a 30% chance, and sits at a hashed spot inside the
        // slice. A slice shorter than the band leaves no room, so the band starts at y0 and runs
        // past y1.
        double h = (1 + (hash(i * 2.2 + step * 0.9) < 0.3 ? 1 : 0)) / 32;
        double room = Math.max(0, y1 - y0 - h);
        double a = y0 + room * hash(i * 5.3 + step * 1.3);
        return new double[]{a, a + h};
    }

    static double easeOut(double x) {
        // Cubic ease-out of x clamped to 0..1; an input of 0.5 gives 0.875.
        return 1 - pow(1 - clamp01(x), 3);
    }

    private static double[] pt(double[] p, double w, double h) {
        return new double[]{p[0], p[1], p[2], w, h};
    }

    /** Flat per-point buffer: [x,y,z,w,h] x n. */
    private static double[] line(double[]... pts) {
        // Concatenates five-float points into one flat buffer.
        double[] out = new double[5 * pts.length];
        for (int i = 0; i < pts.length; i++) System.arraycopy(pts[i], 0, out, i * 5, 5);
        return out;
    }

    /**
     * Writes point i of a flat [x,y,z,w,h] buffer in place.
     */
    private static void set(double[] line, int i, double[] p, double w, double h) {
        line[i * 5] = p[0];
        line[i * 5 + 1] = p[1];
        line[i * 5 + 2] = p[2];
        line[i * 5 + 3] = w;
        line[i * 5 + 4] = h;
    }

    private static double[] add(double[] a, double[] b, double k) {
        return new double[]{a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k};
    }

    /**
     * A vector shorter than 1e-12 is left unchanged; the constructor substitutes an axis before
     * that case can arise.
     */
    private static void norm(double[] a) {
        double l = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        if (l < 1e-12) return;
        a[0] /= l;
        a[1] /= l;
        a[2] /= l;
    }

    static void put(float[] u, int at, double x, double y, double z, double w) {
        u[at] = (float) x;
        u[at + 1] = (float) y;
        u[at + 2] = (float) z;
        u[at + 3] = (float) w;
    }

    static void putPalette(float[] u, int at, double[] pal) {
        // Four colours taken from a twelve-value palette, each with alpha 1, filling 16 floats.
        for (int i = 0; i < 4; i++) put(u, at + i * 4, pal[i * 3], pal[i * 3 + 1], pal[i * 3 + 2], 1);
    }

    static GpuTextureView texture(Identifier id) {
        // Returns null when the manager has no texture or throws a runtime exception, and callers
        // then skip their draw.
        try {
            AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(id);
            return t == null ? null : t.getTextureView();
        } catch (RuntimeException missing) {
            return null;
        }
    }
}
