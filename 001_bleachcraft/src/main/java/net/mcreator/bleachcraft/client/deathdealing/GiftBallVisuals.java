/*
 * Client-side rendering for Gift balls: a smoothstep growth curve for the core radius, a color
 * choice, a per-entity smoothed screen-space motion direction for the aura trail, and submission
 * of galaxy, body and aura materials. When a ball leaves a client level, onLeave stores a Burst
 * snapshot in BURSTS. Each custom-geometry event, onSubmit advances every burst's progress k and
 * re-submits it through submit with a growing radius until k reaches 1. register must run once to
 * hook the listeners. TRAILS and BURSTS are static, are shared by these methods, and are cleared
 * on logout.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.entity.GiftBallEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Vector3f;

/**
 * Client visuals for the Gift ball: galaxy fill, core body, fire aura, and the burst drawn when a
 * ball leaves the world.
 *
 * <p>Tuning values are read from the {@code GIFT_BALL_LOOK} and {@code GIFT_BALL_MODEL} layout
 * entries; this class turns them into material uniforms.</p>
 */
public final class GiftBallVisuals {

    private GiftBallVisuals() {}

    /**
     * Texture bound for the galaxy fill's material and submit node; the body and aura nodes use
     * DeathdealingMaterial.PIXEL_ATLAS instead.
     */
    static final Identifier OPAQUE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/block/white_andesite.png");

    /**
     * No burst is created farther than this many blocks from the camera; onLeave compares squared
     * distances, so the effective limit is 4096.
     */
    private static final double BURST_RANGE = 64.0;

    /** Core radius at the given age, scaled by the visual scale. */
    public static float radius(float visualScale, float age) {
        // With the fallback core_r of 3 this is 0.1875 blocks per unit of visual scale before the
        // growth factor; layout values replace the fallback when present.
        return DeathdealingLayout.num("GIFT_BALL_MODEL", "core_r", 3.0F) / 16.0F * visualScale
            * growAt(age);
    }

    /**
     * The aura's cap: the core radius at the {@code aura_cap_t} cutoff (offset by the ball's form
     * time), computed through the same {@link #growAt(float)} used for the live radius.
     */
    public static float capRadius(float visualScale) {
        // This subtracts GIFT_BALL's form, while growAt reads GIFT_BALL_MODEL's form. With the
        // fallbacks, capT = 0.44 - 0.3 = 0.14 s, u = 0.4 and growAt ≈ 0.852, so the cap is about
        // 0.16 blocks per unit of scale.
        float capT = DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_cap_t", 0.44F)
                - DeathdealingLayout.num("GIFT_BALL", "form", 0.3F);
        return DeathdealingLayout.num("GIFT_BALL_MODEL", "core_r", 3.0F) / 16.0F
            * visualScale * growAt(capT);
    }

    /**
     * Growth factor at age l seconds. Within the form window f it rises by smoothstep to an
     * overshoot of 1.15 at 60% of f, then eases back to 1.0 at f. After that it wobbles within ±3%
     * at 7 rad/s. A negative age clamps u to 0 and gives 0.
     */
    static float growAt(float l) {
        float f = DeathdealingLayout.num("GIFT_BALL_MODEL", "form", 0.35F);
        if (l < f) {
            float u = Math.max(0.0F, l / f);
            return u < 0.6F ? ease(u / 0.6F) * 1.15F : 1.15F - 0.15F * ease((u - 0.6F) / 0.4F);
        }
        return 1.0F + 0.03F * (float) Math.sin(l * 7.0F);
    }

    /**
     * Cubic smoothstep 3u²-2u³ on u clamped to [0,1]: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with
     * zero slope at both ends.
     */
    static float ease(float u) {
        u = Math.max(0.0F, Math.min(1.0F, u));
        return u * u * (3.0F - 2.0F * u);
    }

    /** Reiatsu colors for a Gift ball: its owner's, else a non-default bloom color, else the default look. */
    public static float[] reiatsu(GiftBallEntity ball) {
        Level level = ball.level();
        // Owner colors win when the owner UUID resolves to a player in this level; otherwise the
        // ball's own bloom color is tried.
        if (ball.getOwnerUuid() != null && level != null) {
            Player owner = DeathdealingLook.player(level, ball.getOwnerUuid());
            if (owner != null)
                return DeathdealingLook.reiatsu(owner);
        }
        // Only the low 24 bits are compared, so alpha is ignored; a non-default value such as
        // 0xFF8000 unpacks to {1.0, 0.502, 0.0}.
        int c = ball.getBloomColor();
        // 0x44FF44 is the default bloom color
        if ((c & 0x00FFFFFF) != 0x44FF44)
            return new float[]{(c >> 16 & 0xFF) / 255.0F, (c >> 8 & 0xFF) / 255.0F, (c & 0xFF) / 255.0F};
        return DeathdealingLook.reiatsu(null);
    }

    /**
     * Per-ball motion state: the last position and time (NaN until the first sighting), the
     * smoothed camera-space direction vx/vy, and the nanoTime of the last lookup, which sweep
     * checks.
     */
    static final class Trail {
        double lastX, lastY, lastZ, lastT = Double.NaN;
        float vx, vy;
        long seen;
    }

    /**
     * Smoothed camera-space motion direction of a ball for the aura's trail. Returns the x and y
     * direction followed by the trail strength in [0,1].
     */
    public static float[] trail(int id, double x, double y, double z, double time, Vector3f right, Vector3f up) {
        // Entries are keyed by entity id and created on the first call; seen is refreshed on every
        // call, even when time has not advanced.
        Trail t = TRAILS.computeIfAbsent(id, k -> new Trail());
        t.seen = System.nanoTime();
        // Repeated calls with the same time, such as several draws in one frame, leave the state
        // as it is and just return it.
        if (time != t.lastT) {
            float tx = 0, ty = 0;
            // A step needs a previous sample and time moving forward by less than 0.2 s. Velocity
            // is then world displacement per unit time, projected onto the camera's right and up
            // axes.
            boolean step = !Double.isNaN(t.lastT) && time > t.lastT && (time - t.lastT) < 0.2;
            if (step) {
                double dt = time - t.lastT;
                double wx = (x - t.lastX) / dt, wy = (y - t.lastY) / dt, wz = (z - t.lastZ) / dt;
                float vx = (float) (wx * right.x + wy * right.y + wz * right.z);
                float vy = (float) (wx * up.x + wy * up.y + wz * up.z);
                float sp = (float) Math.sqrt(vx * vx + vy * vy);
                // Target magnitude scales linearly with speed up to trail_speed: at the fallback
                // of 6, a speed of 3 gives 0.5, and 6 or more gives 1.
                float kk = Math.min(1.0F, sp / DeathdealingLayout.num("GIFT_BALL_LOOK", "trail_speed", 6.0F));
                if (sp > 1.0e-4F){ tx = vx / sp * kk; ty = vy / sp * kk; }
                // Frame-rate-independent smoothing of 30% per 1/60 s: dt = 1/60 gives e = 0.3 and
                // dt = 1/30 gives 1 - 0.49 = 0.51; dt is capped at 0.2.
                float e = 1.0F - (float) Math.pow(0.7, Math.min(0.2, dt) * 60.0);
                t.vx += (tx - t.vx) * e;
                t.vy += (ty - t.vy) * e;
            } else if (Double.isNaN(t.lastT) || time < t.lastT || (time - t.lastT) >= 0.2) {
                t.vx = 0; t.vy = 0; // first sighting, time going backwards, or a large gap
            }
            t.lastX = x; t.lastY = y; t.lastZ = z; t.lastT = time;
        }
        // Because the sweep runs from here, stale entries are dropped only while some ball is
        // still being drawn.
        sweep();
        float kz = (float) Math.sqrt(t.vx * t.vx + t.vy * t.vy);
        // Returns the unit direction of the smoothed vector, defaulting to straight up (0,1) when
        // it is near zero, plus its length clamped to 1 as the strength.
        return new float[]{kz > 1.0e-4F ? t.vx / kz : 0.0F, kz > 1.0e-4F ? t.vy / kz : 1.0F, Math.min(1.0F, kz)};
    }

    /**
     * nanoTime of the last sweep; starts at 0.
     */
    private static long lastSweep;

    /** Every 2 s, drops trails that have not been seen for 5 s. */
    private static void sweep() {
        long now = System.nanoTime();
        if (now - lastSweep < 2_000_000_000L) return;
        lastSweep = now;
        TRAILS.values().removeIf(t -> now - t.seen > 5_000_000_000L);
    }

    /**
     * Submits a ball's galaxy fill (while {@code k < 0.6}), core body (while {@code k > 0.02}) and
     * fire aura. {@code k} is the burst progress (0 for a live ball), {@code r} the current radius and
     * {@code capR} the radius the aura's outer rim is held to.
     */
    public static void submit(OrderedSubmitNodeCollector tasks, float cx, float cy, float cz, float r,
            float k, float capR, float[] reiatsu, float[] trail, float time, Vector3f right, Vector3f up, double distanceSq) {
        // One render context and one material state, built from the outline glow tinted by
        // reiatsu, are shared by all three submitted nodes.
        ReiatsuRenderContext ctx = DeathdealingRender.context();
        float[] glow = DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", reiatsu);
        ReiatsuMaterialState state = DeathdealingRender.state(glow);

        // k = 0 draws a live ball. onSubmit passes values in [0.001, 1), so during a burst the
        // galaxy is gone by k = 0.6 and the body shows once k > 0.02.
        if (k < 0.6F) {
            // Galaxy fill, fading out over the start of a burst.
            float alpha = 1.0F - Math.min(1.0F, k / 0.6F);
            // sc divides the galaxy disc radius by the ball radius, clamped to avoid division by
            // zero, so the look and star scale keep a fixed world size: a disc of 0.2 on r = 0.4
            // gives sc = 0.5. The alpha above is linear, so k = 0.3 gives 0.5.
            float sc = DeathdealingLayout.num("GIFT_BALL_LOOK", "galaxy_disc_r", 0.2F)
                / Math.max(0.001F, r);
            float[] look = DeathdealingLayout.nums("HASSHEIN_LOOK", "look", 1.6F, 0.05F, 9.0F, 0.93F);
            float spin = DeathdealingLayout.num("GIFT_BALL_LOOK", "galaxy_spin", 0.12F);
            float stars = DeathdealingLayout.num("GIFT_BALL_LOOK", "galaxy_stars", 26.0F);
            float glowGain = DeathdealingLayout.num("GIFT_BALL_LOOK", "galaxy_glow", 0.8F);
            // Only a live ball (k ≤ 0) counts as opaque. It joins the depth prepass and writes
            // scene depth only in the WORLD context; a fading burst galaxy does neither.
            boolean opaque = k <= 0.0F;
            DeathdealingMaterial body = DeathdealingLook.galaxy(
                    (pose, out) -> DeathdealingRender.Sphere.write(out, cx, cy, cz, r, -1, 0.5F, 0.5F), OPAQUE,
                    5,
                    time, alpha, 1.0F, cx, cy, cz, time * spin, new float[]{0.0F, 0.0F, 0.0F}, glowGain, false, reiatsu, new float[]{1.0F, 1.0F, 1.0F}, 0.0F)
                    .set(11, look[0] * sc, look[1], stars * sc, look[3])
                    .writesSceneDepth(opaque && ctx == ReiatsuRenderContext.WORLD)
                    .bridgeDepthPrepass(opaque)
                    .build();
            tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(DeathdealingRender.identity(), OPAQUE, state, ctx, body,
                    distanceSq, "gift_ball_galaxy"));
        }

        // Core body, drawn only during a burst.
        float bloomGain = DeathdealingLayout.num("GIFT_BALL_LOOK", "bloom_gain", 1.0F);
        float heatGain = DeathdealingLayout.num("GIFT_BALL_LOOK", "heat_gain", 1.0F);
        float[] tint = reiatsu;
        // The body is skipped for a live ball and for the first 2% of a burst; k is carried in
        // slot 0's fourth component.
        if (k > 0.02F) {
            DeathdealingMaterial flare = DeathdealingMaterial.builder(DeathdealingMaterial.Block.POISON,
                    (pose, out) -> DeathdealingRender.Sphere.write(out, cx, cy, cz, r, -1, 0.5F, 0.5F))
                .set(0, time, 1.0F, 0.0F, k).set(1, cx, cy, cz, r).set(2, 0.0F, 1.0F, 0.0F, 1.0F)
                .rgb(3, tint, 1.0F)
                .rgb(4, DeathdealingLook.tinted("GIFT_BALL_LOOK", "dark", reiatsu), 1.0F)
                .rgb(5, DeathdealingLook.tinted("GIFT_BALL_LOOK", "body", reiatsu), 1.0F)
                .rgb(6, DeathdealingLook.tinted("GIFT_BALL_LOOK", "hot", reiatsu), 1.0F)
                .rgb(7, DeathdealingLook.tinted("GIFT_BALL_LOOK", "light", reiatsu), 1.0F)
                .rgb(8, DeathdealingLook.tinted("GIFT_BALL_LOOK", "core", reiatsu), 1.0F)
                .set(9, DeathdealingLayout.num("GIFT_BALL_LOOK", "hotspot_scale", 1.6F),
                        0.0F, DeathdealingLayout.num("GIFT_BALL_LOOK", "mottle_scale", 1.3F), DeathdealingLayout.num("GIFT_BALL_LOOK", "swirl", 0.45F)) // hotspot, mottle, swirl
                .set(10, DeathdealingLayout.num("GIFT_BALL_LOOK", "rim_power", 2.6F), 0.0F, 0.0F, 0.0F)
                .set(11, bloomGain, heatGain, 0.0F, 0.0F) // bloom, heat
                .build();
            tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                new ReiatsuSubmitNode(DeathdealingRender.identity(), DeathdealingMaterial.PIXEL_ATLAS, state,
                    ctx, flare, distanceSq, "gift_ball_body"));
        }

        // Fire aura, drawn as a camera-facing quad around the ball.
        float extent = DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_extent", 3.0F);
        float len0 = DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_len", 0.95F);
        // Once the live radius exceeds the cap, shorten the aura so its outer rim stays at capR.
        float len = capR > 0.0F && r > capR && k <= 0.0F ? Math.max(0.12F, (capR * (1.0F + len0) - r) / r) : len0;
        // ext is the quad's half-size, extent times r. The len formula solves r·(1+len) =
        // capR·(1+len0): capR 0.16, r 0.2 and len0 0.95 give len 0.56. The result is floored at
        // 0.12, and bursts (k > 0) keep len0.
        float ext = extent * r;
        // Slot 2 carries the trail direction and strength, taken from trail() for a live ball or
        // from the burst snapshot.
        DeathdealingMaterial aura = DeathdealingMaterial.builder(DeathdealingMaterial.Block.POISON,
                (pose, out) -> quad(out, cx, cy, cz, ext, right, up))
            .set(0, time, 1.0F, 1.0F, k).set(1, cx, cy, cz, r).set(2, trail[0], trail[1], 0.0F, trail[2])
            .rgb(3, tint, 1.0F)
            .rgb(4, DeathdealingLook.tinted("HASSHEIN_LOOK", "fire.edge", reiatsu), 1.0F) // fire-ring edge
            .rgb(5, DeathdealingLook.tinted("HASSHEIN_LOOK", "fire.body", reiatsu), 1.0F)
            .rgb(6, DeathdealingLook.tinted("HASSHEIN_LOOK", "fire.root", reiatsu), 1.0F)
            .rgb(7, DeathdealingLook.tinted("GIFT_BALL_LOOK", "light", reiatsu), 1.0F)
            .rgb(8, DeathdealingLook.tinted("GIFT_BALL_LOOK", "core", reiatsu), 1.0F)
            .set(9, extent, len, DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_speed", 1.7F),
                    DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_morph", 4.2F)) // extent, length, speed, morph
            .set(10, DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_spin", 2.4F),
                    DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_lift", 0.3F), DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_alpha", 1.0F), DeathdealingLayout.num("GIFT_BALL_LOOK", "aura_curl", 0.6F))
            .set(11, bloomGain, heatGain, 0.0F, 0.0F)
            .bridgeDepthPrepass(false)
            .build();
        tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
            new ReiatsuSubmitNode(DeathdealingRender.identity(), DeathdealingMaterial.PIXEL_ATLAS, state,
                ctx, aura, distanceSq, "gift_ball_aura"));
    }

    /**
     * Camera-facing billboard of half-size ext around a camera-relative center, spanned by the
     * camera's right and up vectors.
     */
    private static void quad(VertexConsumer out, float cx, float cy, float cz, float ext, Vector3f right, Vector3f up){
        float d = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        // The normal points from the center back toward the camera at the origin; a center at the
        // camera falls back to +z.
        float nx = d > 1.0e-4F ? -cx / d : 0.0F, ny = d > 1.0e-4F ? -cy / d : 0.0F, nz = d > 1.0e-4F ? -cz / d : 1.0F;
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}; // {u corner, v corner} for CCW {BL,BR,TR,TL}
        for (float[] c : corners) {
            float px = cx + (right.x * c[0] + up.x * c[1]) * ext;
            float py = cy + (right.y * c[0] + up.y * c[1]) * ext;
            float pz = cz + (right.z * c[0] + up.z * c[1]) * ext;
            // UVs map corner coordinates -1..1 to 0..1.
            out.addVertex(px, py, pz, -1, (c[0] + 1) * 0.5F, (c[1] + 1) * 0.5F,
                    OverlayTexture.NO_OVERLAY, 15728880, nx, ny, nz);
        }
    }

    // How far a burst grows beyond its starting radius.
    private static final float BURST_EXPANSION = 0.9F;

    /**
     * Snapshot taken when a ball leaves: position, radius and cap at that moment, colors, trail
     * direction and strength, and start time in game seconds.
     */
    private record Burst(Vec3 at, float r, float capR, float[] reiatsu, float trailX, float trailY, float trailK, double start) {}

    /**
     * Motion state per entity id, pruned by sweep, onLeave and logout.
     */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();

    /**
     * Pending bursts; onSubmit removes each one once its progress reaches 1.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static boolean registered;

    /**
     * Guarded by registered, so repeated calls add each listener only once.
     */
    static void register() {
        if (registered)
            return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(GiftBallVisuals::onLeave);
        NeoForge.EVENT_BUS.addListener(GiftBallVisuals::onSubmit);
        NeoForge.EVENT_BUS.addListener(GiftBallVisuals::onLogout);
    }

    private static void onLeave(EntityLeaveLevelEvent event) {
        // Reacts only to Gift balls leaving a client-side level.
        if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof GiftBallEntity ball)) {
            return;
        }
        // The trail entry is removed before any early return, so a ball that gets no burst leaves
        // no stale state; its smoothed direction is kept for the burst.
        Trail t = TRAILS.remove(ball.getId());
        Minecraft mc = Minecraft.getInstance();
        // No burst without the reiatsu shaders or a loaded level.
        if (!ReiatsuShaderClient.isActive() || mc.gameRenderer == null || mc.level == null) {
            return;
        }
        // Balls that leave within their first two ticks produce no burst.
        if (ball.tickCount < 2) {
            return;
        }
        Vec3 at = ball.position();
        if (mc.gameRenderer.mainCamera() == null
                || at.distanceToSqr(mc.gameRenderer.mainCamera().position()) > BURST_RANGE * BURST_RANGE) {
            return;
        }
        // Age in seconds at 20 ticks per second, so the burst starts from the radius the ball had
        // when it left.
        float age = ball.tickCount / 20.0F;
        float scale = ball.getVisualScale();
        float kz = t == null ? 0.0F : (float) Math.sqrt(t.vx * t.vx + t.vy * t.vy);
        // Direction is normalized as in trail(), giving (0,1) with strength 0 when no trail was
        // recorded; start counts whole game ticks, in seconds.
        BURSTS.add(new Burst(at, radius(scale, age), capRadius(scale),
                reiatsu(ball), kz > 1e-4F ? t.vx / kz : 0.0F, kz > 1e-4F ? t.vy / kz : 1.0F,
                Math.min(1.0F, kz), mc.level.getGameTime() / 20.0));
    }

    private static void onSubmit(SubmitCustomGeometryEvent event) {
        if (BURSTS.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        // No level or shaders: drop pending bursts.
        if (mc.level == null || !ReiatsuShaderClient.isActive()) {
            // Bursts are cleared rather than paused, so they are not replayed when the shaders
            // come back.
            BURSTS.clear();
            return;
        }
        float partial = DeathdealingRender.partial();
        // now includes the partial tick, so progress is smooth between ticks: a start at tick 100
        // (5.0 s) and now at tick 105 give 0.25 s, or k = 0.5 with the fallback burst length of
        // 0.5 s.
        double now = (mc.level.getGameTime() + partial) / 20.0;
        float burst = DeathdealingLayout.num("GIFT_BALL_MODEL", "burst", 0.5F);
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // The camera's right and up axes, rotated into world space, make the aura quad face the
        // camera.
        Vector3f right = camera.orientation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f up = camera.orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        float time = DeathdealingRender.clock(mc.level, partial);
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            float k = (float) ((now - b.start()) / burst);
            // Bursts that have finished are removed, and so are those whose start lies more than
            // half a burst in the future, which happens when the clock goes backwards.
            if (k >= 1.0F || k < -0.5F) {
                it.remove();
                continue;
            }
            // The floor of 0.001 keeps a just-started burst on the burst path in submit, which
            // treats k ≤ 0 as a live ball.
            k = Math.max(k, 0.001F);
            // The radius grows by up to BURST_EXPANSION and reaches it at k = 0.625; at k = 0.5,
            // ease(0.8) = 0.896 gives about 1.81 times the starting radius.
            float r = Math.max(0.01F, b.r() * (1.0F + BURST_EXPANSION * ease(Math.min(1.0F, k * 1.6F))));
            // Coordinates are made camera-relative to match the vertex positions that submit
            // writes.
            float cx = (float) (b.at().x - camera.pos.x);
            float cy = (float) (b.at().y - camera.pos.y);
            float cz = (float) (b.at().z - camera.pos.z);
            // Every burst node is submitted through order(45) and carries its squared camera
            // distance.
            submit(event.getSubmitNodeCollector().order(45), cx, cy, cz, r, k, b.capR(), b.reiatsu(),
                    new float[]{b.trailX(), b.trailY(), b.trailK()}, time, right, up, cx * cx + cy * cy + cz * cz);
        }
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout drops all pending bursts and trails, and also clears the static state of the
        // other death-dealing visuals called here.
        BURSTS.clear();
        TRAILS.clear();
        HassheinWings.clear();
        LethalOverdriveStaff.clear();
        LethalOverdriveVfx.clear();
    }
}
