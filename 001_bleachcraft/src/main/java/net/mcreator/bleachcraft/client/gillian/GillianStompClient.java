package net.mcreator.bleachcraft.client.gillian;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.hollowvfx.HollowVfxClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.ImpactDynamics;
import net.mcreator.bleachcraft.entity.gillian.GillianStompMath;
import net.mcreator.bleachcraft.network.GillianStompPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client core of the {@code gillian_stomp} GeckoLib VFX: the registry of live, replicated stomp
 * instances (windup tells and impacts), the per-instance {@link GillianStompVfxRenderer}s, and the
 * extract/submit hooks that draw them.
 *
 * <p>Each instance owns a {@link GillianStompVfxObject}; a per-frame extract builds a render state
 * and records it into the level render state, and the custom-geometry submit performs the actual
 * render pass.
 */
public final class GillianStompClient {
    /** Distance past which a stomp is not rendered. */
    static final double RENDER_DISTANCE = 160.0;
    /** Hard cap on live instances — bounds memory and work. */
    static final int MAX_INSTANCES = 32;
    /** The impact ring tint. */
    static final int GILLIAN_RED = 0xCC2F35;

    /** Gametime skew beyond which the payload's tick is ignored and the local tick is used. */
    static final long CLOCK_TOLERANCE = 20L;

    /** Frame bundle recorded by {@link #extract} for {@link #submit} to render. */
    private static final ContextKey<List<Submission>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "gillian_stomp_frames"));

    /** One renderer per (model, layer), shared by every instance. Lazily built on first use. */
    private static final Map<GillianStompVfxRenderer.Model, Map<GillianStompMath.Layer,
            GillianStompVfxRenderer>> RENDERERS = new EnumMap<>(GillianStompVfxRenderer.Model.class);

    private GillianStompClient() {
    }

    /** One spawned stomp. Start math is time-synced to the server-stamped {@link GillianStompPayload#gameTime()}. */
    private static final class Instance {
        final GillianStompMath.Kind kind;
        final int gillianId;
        final int seed;
        final Vec3 position;
        final float scale;
        final float yaw;
        final GillianStompVfxRenderer.Model model;
        /** Head-start seconds — always 0. */
        final double offset;
        /** The tick this instance began, by the level's own clock (see {@link #seconds}). */
        final long startTick;
        /** The per-instance GeckoLib carrier the clip is seeked on. */
        final GillianStompVfxObject object = new GillianStompVfxObject();

        Instance(GillianStompPayload payload, long cueTick) {
            this.kind = payload.kind();
            this.gillianId = payload.gillianId();
            this.seed = payload.seed();
            this.position = payload.at();
            this.model = this.kind.impact()
                    ? GillianStompVfxRenderer.Model.IMPACT
                    : GillianStompVfxRenderer.Model.WINDUP;
            this.scale = this.kind.impact()
                    ? GillianStompMath.scale(payload.radius())
                    : 0.6F;
            // Seed-driven yaw — deterministic in the seed, never the client's RNG.
            this.yaw = (float) ((seed & 0xFFFF) / 65536.0 * Math.PI * 2.0);
            this.offset = 0.0;
            this.startTick = cueTick;
        }

        /** Elapsed render seconds at {@code nowTick} — the one value driving both the clip seek and the
            expiry check (head-start offset + measured tick delta). */
        double seconds(double nowTick) {
            // Ticks convert at 20 per second, so a start 30 ticks back gives 1.5 s; a fractional
            // nowTick from the partial tick keeps the seek smooth between ticks.
            return this.offset + (nowTick - this.startTick) / 20.0;
        }

        /** Past the render window by a small grace. */
        boolean finished(double nowTick) {
            // The 0.05 s grace keeps an instance alive one tick past its lifetime, so extract has
            // already stopped drawing it before tick removes it.
            return this.seconds(nowTick) > this.kind.lifetime() + 0.05;
        }

        /** The tell's world position for the frame: a point on the horizontal position→camera ray,
            half the camera distance away but at most one block, raised by 0.6. */
        Vec3 glintAt(Vec3 camera) {
            double dx = camera.x - this.position.x;
            double dz = camera.z - this.position.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // k scales the full horizontal offset down to min(1, d/2) blocks: at d = 6 it is 1/6,
            // a point one block toward the camera; at d = 1 it is 0.5, half a block. Under 1e-4
            // the tell stays on the position, which avoids dividing by zero.
            double k = d < 1.0e-4 ? 0.0 : Math.min(1.0, d * 0.5) / d;
            return new Vec3(this.position.x + dx * k, this.position.y + 0.6, this.position.z + dz * k);
        }

        /** Builds + records this instance's submissions for the current frame. Culls beyond
            {@link #RENDER_DISTANCE}, outside the frustum and outside the clip's lifetime. */
        void extract(List<Submission> out, ExtractLevelRenderStateEvent event, double nowTick,
                float partialTick, Vec3 camera) {
            // A startTick anchored ahead of the local clock would give negative seconds, so
            // nothing is drawn until the level clock reaches it.
            if (nowTick < this.startTick) return;
            double seconds = this.seconds(nowTick);
            if (seconds < 0.0 || seconds > this.kind.lifetime()) return;
            double distanceSq = this.position.distanceToSqr(camera);
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE) return;

            // ── Cull BEFORE the first GPU work ──
            double horizontal = (this.kind.impact() ? 12.6 : 4.0) * this.scale;
            // The box spans 12.6×scale (impact) or 4×scale (windup) to each side and 10×scale
            // upward from the ground point; it must contain the whole model, or the stomp vanishes
            // at screen edges.
            if (!event.getFrustum().isVisible(new AABB(this.position, this.position)
                    .inflate(horizontal, 0.0, horizontal)
                    .expandTowards(0.0, 10.0F * this.scale, 0.0))) {
                return;
            }

            float ring = this.kind.ringAlpha(seconds);
            float dust = this.kind.dustAlpha(seconds);
            boolean tell = this.kind == GillianStompMath.Kind.WINDUP;

            // The glowing batch draw of the tell; when it is unavailable we fall through to the
            // world-light draw below at the same position.
            if (tell && drawTellGlowing(event, Math.min(seconds, this.kind.length),
                    this.glintAt(camera))) {
                // When the glowing draw succeeds it is the only draw of the tell this frame, so
                // the per-layer path below is skipped.
                return;
            }

            // An impact ring drawn by HollowVfxClient replaces this instance's own layers.
            if (!tell && HollowVfxClient.stompRing(
                    this.kind, seconds, this.position, this.yaw, this.scale, GILLIAN_RED)) {
                return;
            }

            // Seconds clamped to the clip length so the pose holds on the last frame.
            GillianStompVfxRenderer.Frame frame = new GillianStompVfxRenderer.Frame(this.kind.clip,
                    Math.min(seconds, this.kind.length),
                    tell ? this.glintAt(camera) : this.position, this.yaw, tell, this.scale,
                    ring, dust, worldLight(event.getLevel(), this.position), distanceSq);

            for (GillianStompMath.Layer layer : GillianStompMath.Layer.values()) {
                // Impacts never draw the dust layer. The other layers are skipped when their alpha
                // is zero, or, for layers that are neither ring nor dust, once the clip has ended.
                if (layer == GillianStompMath.Layer.DUST && this.kind.impact()) continue;
                if (layer == GillianStompMath.Layer.RING ? ring <= 0.0F
                        : layer == GillianStompMath.Layer.DUST ? dust <= 0.0F
                        : seconds > this.kind.length) continue;
                GillianStompVfxRenderer renderer = renderer(this.model, layer);
                // Renderers are shared across instances, so the state is built fresh for each
                // instance and layer and carries this instance's frame; nothing per-instance is
                // kept in the renderer.
                GeoRenderState state = renderer.fillRenderState(this.object,
                        frame, renderer.createRenderState(this.object, frame), partialTick);
                out.add(new Submission(renderer, state));
            }
        }
    }

    /** {@code gillian_stomp_windup} glow model, drawn LIT. */
    private static final GintoModel TELL_MODEL =
            GintoModel.of("gillian_stomp_windup",
                    null, GeckoMaterialLayers.Mode.LIT,
                    Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));

    /** Uniform scale of the windup tell. */
    private static final Vector3f TELL_SCALE = new Vector3f(0.6F);
    private static boolean tellPrebaked;

    /** Draws the windup tell through the glowing batch path, prebaking the clip on first use.
        Returns {@code false} when batching is off — the caller then takes the plain draw. */
    private static boolean drawTellGlowing(
            ExtractLevelRenderStateEvent event, double seconds, Vec3 at) {
        if (!ExplodeParticleBridge.batchEnabled()) return false;
        GillianStompMath.Kind kind = GillianStompMath.Kind.WINDUP;
        if (!tellPrebaked) {
            // The flag is set before prebaking, so prebake is tried only once per session, even if
            // that first attempt does not succeed.
            tellPrebaked = true;
            ExplodeParticleBridge.prebake(TELL_MODEL, kind.clip, kind.length);
        }
        KatanaMelee.Vfx tell = KatanaMelee.TELL;
        return ExplodeParticleBridge.drawGlowing(TELL_MODEL, kind.clip, kind.length, false, Math.max(0.0, seconds),
                at, new Quaternionf(event.getCamera().rotation()), TELL_SCALE,
                tell.rgb(), tell.glow(), 0);
    }

    /** World-light packed coords at a position. */
    static int worldLight(ClientLevel level, Vec3 at) {
        // The sample point is raised half a block so a stomp resting on a block surface reads
        // light from the air cell above, not from inside the solid block.
        BlockPos pos = BlockPos.containing(at.x, at.y + 0.5, at.z);
        return LightCoordsUtil.pack(
                level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
    }

    /** One instance's submission for the frame: the renderer that owns its atlas and the state to draw. */
    private record Submission(GillianStompVfxRenderer renderer, GeoRenderState state) {
    }

    private static final List<Instance> ACTIVE = new ArrayList<>();

    private static void ensureRegistered() {
        if (registered) return;
        registered = true;
        // Listeners are added lazily on the first payload, and the flag keeps them from being
        // registered twice.
        NeoForge.EVENT_BUS.addListener(GillianStompClient::tick);
        NeoForge.EVENT_BUS.addListener(GillianStompClient::extract);
        NeoForge.EVENT_BUS.addListener(GillianStompClient::submit);
        NeoForge.EVENT_BUS.addListener(GillianStompClient::camera);
        NeoForge.EVENT_BUS.addListener(GillianStompClient::logout);
    }

    /** Returns the cached renderer for (model, layer), creating it on first use. */
    static GillianStompVfxRenderer renderer(
            GillianStompVfxRenderer.Model model, GillianStompMath.Layer layer) {
        return RENDERERS.computeIfAbsent(model, m -> new EnumMap<>(GillianStompMath.Layer.class))
                .computeIfAbsent(layer, l -> new GillianStompVfxRenderer(model, l));
    }

    /**
     * Payload landing point: registers the instance for render and, for impacts, removes the nearby
     * windup tell of the same Gillian.
     */
    public static void accept(GillianStompPayload payload) {
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || payload == null) return;
        ensureLevel(level);
        long nowTick = level.getGameTime();
        // Anchor on the server-stamped tick unless it is too far from the local clock.
        long startTick = Math.abs(nowTick - payload.gameTime()) > GillianStompClient.CLOCK_TOLERANCE
                ? nowTick : payload.gameTime();
        GillianStompMath.Kind kind = payload.kind();

        if (kind.impact()) {
            // The impact replaces this Gillian's windup tell within 4 blocks.
            ACTIVE.removeIf(i -> i.kind == GillianStompMath.Kind.WINDUP
                    && i.gillianId == payload.gillianId()
                    && i.position.distanceToSqr(payload.at()) < 16.0);
        }
        while (ACTIVE.size() >= MAX_INSTANCES) ACTIVE.removeFirst();
        ACTIVE.add(new Instance(payload, startTick));
    }

    /** The level the registry belongs to; a different level clears it. */
    private static ClientLevel activeLevel;
    private static boolean registered;

    private static void ensureLevel(ClientLevel level) {
        // A new level object, for example after a dimension change, makes the stored instances'
        // positions and ticks meaningless, so they are dropped.
        if (level != activeLevel) {
            ACTIVE.clear();
            activeLevel = level;
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        activeLevel = null;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            ACTIVE.clear();
            activeLevel = null;
            return;
        }
        ensureLevel(mc.level);
        // While the game is paused, the game time does not move, so no instance expires.
        if (mc.isPaused()) return;
        double nowTick = mc.level.getGameTime();
        Iterator<Instance> it = ACTIVE.iterator();
        while (it.hasNext()) {
            if (it.next().finished(nowTick)) it.remove();
        }
    }

    // ── Camera impact shake, multi-source ──

    /** Folds every nearby instance's current shake envelope into one camera-angle nudge. */
    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // Skips when the registry belongs to another level, so a stale instance cannot shake the
        // camera.
        if (mc.level == null || mc.level != activeLevel || mc.isPaused() || ACTIVE.isEmpty()) return;
        double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
        if (strength <= 0.0) return;
        double nowTick = mc.level.getGameTime()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().position();
        double pitch = 0.0;
        double yaw = 0.0;
        double roll = 0.0;
        for (Instance i : ACTIVE) {
            if (i.kind.shake <= 0.0f) continue;
            double age = nowTick - i.startTick;
            double envelope = ImpactDynamics.shakeEnvelope(
                    age, eye.distanceTo(i.position), strength) * i.kind.shake;
            if (envelope <= 0.0) continue;
            // The low 8 bits of the seed give a phase from 0 to 25.5 rad, so stomps that overlap
            // do not shake in lockstep.
            double phase = (i.seed & 0xFF) * 0.1;
            pitch += Math.cos(age * 1.8 + phase) * 2.5 * envelope;
            yaw += Math.sin(age * 2.1 + phase) * 2.5 * envelope;
            roll += Math.sin(age * 1.5 + phase) * 1.0 * envelope;
        }
        // When no instance contributes, the event angles are left untouched.
        if (pitch == 0.0 && yaw == 0.0 && roll == 0.0) return;
        // Summed sources are clamped, so stacked stomps can nudge pitch and yaw by at most ±2.5°
        // and roll by at most ±1°.
        event.setPitch(event.getPitch() + (float) Math.clamp(pitch, -2.5, 2.5));
        event.setYaw(event.getYaw() + (float) Math.clamp(yaw, -2.5, 2.5));
        event.setRoll(event.getRoll() + (float) Math.clamp(roll, -1.0, 1.0));
    }

    // ── Extract + submit ──

    /** Step 1: one submission per live (instance, layer), recorded as render data. */
    private static void extract(ExtractLevelRenderStateEvent event) {
        // Cleared every frame, so submit never redraws a previous frame's bundle when nothing is
        // extracted.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) return;
        float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double nowTick = event.getLevel().getGameTime() + partialTick;
        Vec3 camera = event.getCamera().position();

        List<Submission> out = new ArrayList<>();
        for (Instance inst : ACTIVE) {
            inst.extract(out, event, nowTick, partialTick, camera);
        }
        if (!out.isEmpty()) {
            // The copy is stored, so the submit pass renders exactly this frame's list.
            event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
        }
    }

    /** Step 2: render each recorded pass at submission time. */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<Submission> frames = event.getLevelRenderState().getRenderData(FRAMES);
        // Null means nothing was extracted for this frame.
        if (frames == null) return;
        CameraRenderState cameraState =
                event.getLevelRenderState().cameraRenderState;
        for (Submission s : frames) {
            s.renderer.performRenderPass(s.state, event.getPoseStack(),
                    event.getSubmitNodeCollector(), cameraState);
        }
    }
}
