/*
 * Tracks Gillian's cero effects on the client and turns them into GeckoLib render submissions each
 * frame. `accept` takes network phase payloads and keeps one `Cero` per source entity id in
 * `ACTIVE`, tied to a single `activeLevel`. The client tick drops ceros whose timeline has ended
 * or whose uncharged source entity is gone. Level render-state extraction builds a list of
 * `Submission`s and stores it under `FRAMES`; the geometry submit event then replays that list.
 * The event listeners are added lazily on the first payload, and all state is cleared on logout or
 * when the level changes.
 */
package net.mcreator.bleachcraft.client.gillian;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.network.GillianCeroPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-only lifecycle and frame extraction for Gillian's cero. */
public final class GillianCeroClient {
    static final double RENDER_DISTANCE = 192;
    /**
     * Caps how many ceros are tracked at once; `accept` drops a new id once 16 are held.
     */
    static final int MAX_CEROS = 16;
    /**
     * Ticks per second, used to turn game ticks into seconds for the shader time value.
     */
    static final double TPS = 20;

    /**
     * Carries the submission list from `extract` to `submit` through the level render state.
     */
    private static final ContextKey<List<Submission>> FRAMES = new ContextKey(
        Identifier.fromNamespaceAndPath("bleachcraft", "gillian_cero_frames"));
    /**
     * Renderer cache with one instance per model and layer pair, filled on demand by `renderer`.
     */
    private static final Map<GillianCeroRenderer.Model, Map<GillianCeroRenderer.Layer, GillianCeroRenderer>> RENDERERS =
        new EnumMap<>(GillianCeroRenderer.Model.class);
    /**
     * Keyed by the Gillian entity id, so an entity has at most one live cero and a new CHARGE
     * replaces the old one.
     */
    private static final Map<Integer, Cero> ACTIVE = new HashMap<>();
    /**
     * Level that `ACTIVE` belongs to; extraction for any other level emits nothing.
     */
    private static ClientLevel activeLevel;
    private static boolean registered;

    /**
     * Bone groups per model; `add` emits one submission per group and layer, so a CHARGE with the
     * shader active yields 3 layers × 3 groups = 9 submissions.
     */
    static final Map<GillianCeroRenderer.Model, String[]> GROUPS = new EnumMap<>(Map.of(
        GillianCeroRenderer.Model.CHARGE, new String[] {"orb", "arms", "sparks"},
        GillianCeroRenderer.Model.BEAM, new String[] {"beam"},
        GillianCeroRenderer.Model.SWIRL, new String[] {"swirl"},
        GillianCeroRenderer.Model.SHOCKWAVE, new String[] {"ring_a", "ring_b", "burst", "rays"},
        GillianCeroRenderer.Model.IMPACT, new String[] {"flare", "spikes", "splash"}
    ));
    /**
     * Layers per model, consulted only while the reiatsu shader is active; otherwise `add` uses
     * the single FALLBACK layer.
     */
    static final Map<GillianCeroRenderer.Model, GillianCeroRenderer.Layer[]> LAYERS = new EnumMap<>(Map.of(
        GillianCeroRenderer.Model.CHARGE, new GillianCeroRenderer.Layer[] {
            GillianCeroRenderer.Layer.PROXY, GillianCeroRenderer.Layer.REIATSU, GillianCeroRenderer.Layer.GLOW },
        GillianCeroRenderer.Model.BEAM, new GillianCeroRenderer.Layer[] {GillianCeroRenderer.Layer.PROXY},
        GillianCeroRenderer.Model.SWIRL, new GillianCeroRenderer.Layer[] {
            GillianCeroRenderer.Layer.REIATSU, GillianCeroRenderer.Layer.GLOW },
        GillianCeroRenderer.Model.SHOCKWAVE, new GillianCeroRenderer.Layer[] {GillianCeroRenderer.Layer.GLOW},
        GillianCeroRenderer.Model.IMPACT, new GillianCeroRenderer.Layer[] {GillianCeroRenderer.Layer.GLOW}
    ));

    private GillianCeroClient() {
    }

    /** Applies a cero phase to the current client level. Null payloads and unknown phases are ignored. */
    public static void accept(GillianCeroPayload payload) {
        // Runs before the null checks so the listeners exist even if the first payload arrives
        // with no level loaded.
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || payload == null) {
            return;
        }
        // A payload for a new level first wipes ceros left from the previous one.
        ensureLevel(level);
        long now = level.getGameTime();
        // Timeline tick for this phase, computed by `GillianCeroTimeline` from the payload's game
        // time and the local game time.
        long cue = GillianCeroTimeline.cueTick(payload.gameTime(), now);
        int id = payload.gillianId();
        switch (payload.phase()) {
            case CHARGE -> {
                // Re-sending CHARGE for an id already tracked always replaces it, even at the cap;
                // only new ids are refused.
                if (!ACTIVE.containsKey(id) && ACTIVE.size() >= MAX_CEROS) {
                    return;
                }
                ACTIVE.put(id, new Cero(level, id, cue, payload.mouth(), payload.direction()));
            }
            case FIRE -> {
                Cero cero = ACTIVE.get(id);
                if (cero == null) {
                    if (ACTIVE.size() >= MAX_CEROS) {
                        return;
                    }
                    // A FIRE with no prior CHARGE gets a cero whose charge is backdated 36 ticks
                    // (1.8 s at 20 TPS) before the fire cue.
                    cero = new Cero(level, id, cue - 36L, payload.mouth(),
                        payload.direction());
                    ACTIVE.put(id, cero);
                }
                cero.fire(cue, payload.mouth(), payload.direction(), payload.length());
            }
            // Removing an id that is not tracked is a no-op.
            case CANCEL -> ACTIVE.remove(id);
            // Any other phase is ignored.
            default -> {
            }
        }
    }

    static GillianCeroRenderer renderer(GillianCeroRenderer.Model model, GillianCeroRenderer.Layer layer) {
        // The inner map is created per model on first use, and each renderer is built once and
        // then reused for every later frame.
        return RENDERERS.computeIfAbsent(model, m -> new EnumMap<>(GillianCeroRenderer.Layer.class))
            .computeIfAbsent(layer, l -> new GillianCeroRenderer(model, l));
    }

    private static void ensureRegistered() {
        if (registered) {
            return;
        }
        // Set before adding the listeners, so repeat calls never register them twice.
        registered = true;
        NeoForge.EVENT_BUS.addListener(GillianCeroClient::tick);
        NeoForge.EVENT_BUS.addListener(GillianCeroClient::extract);
        NeoForge.EVENT_BUS.addListener(GillianCeroClient::submit);
        NeoForge.EVENT_BUS.addListener(GillianCeroClient::logout);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, all tracked ceros are dropped.
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        // While paused the game time stands still, so pruning is skipped.
        if (ACTIVE.isEmpty() || mc.isPaused()) {
            return;
        }
        double now = mc.level.getGameTime();
        // Removing through the values view deletes the matching map entries.
        ACTIVE.values().removeIf(c -> c.finished(now) || c.gone(mc.level));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Resets the slot first so `submit` never replays a previous frame's list when nothing is
        // emitted this frame.
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) {
            return;
        }
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Fractional tick, e.g. game time 1000 with partial 0.25 gives 1000.25, so clip times move
        // smoothly between ticks.
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        boolean shader = ReiatsuShaderClient.isActive();
        List<Submission> frames = new ArrayList<>();
        for (Cero cero : ACTIVE.values()) {
            cero.frames(event, now, partial, camera, shader, frames);
        }
        if (!frames.isEmpty()) {
            // Stored as an immutable copy; the slot is left null when no cero produced anything.
            event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
        }
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Submission> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) {
            return;
        }
        for (Submission s : frames) {
            // Each submission carries its own renderer and prepared state, so `submit` only
            // replays them in extraction order.
            s.renderer().performRenderPass(s.state(), event.getPoseStack(),
                event.getSubmitNodeCollector(), event.getLevelRenderState().cameraRenderState);
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void ensureLevel(ClientLevel level) {
        // Identity comparison: any other level instance resets the tracked state.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    static void clear() {
        ACTIVE.clear();
        activeLevel = null;
    }

    private record Submission(GillianCeroRenderer renderer, GeoRenderState state) {
    }

    /**
     * Per-effect animatable plus one readout per bone group, kept across frames so animation state
     * and readouts persist between passes.
     */
    private static final class Part {
        final GillianCeroObject object = new GillianCeroObject();
        final Map<String, GillianCeroRenderer.Readout> readouts = new HashMap<>();

        GillianCeroRenderer.Readout readout(String group) {
            return readouts.computeIfAbsent(group, g -> new GillianCeroRenderer.Readout());
        }
    }

    /**
     * One cero's timeline. `fireTick` stays NaN until FIRE arrives. `offset` is the mouth relative
     * to the entity's position at charge time, null if the entity was not found or once fired.
     */
    private static final class Cero {
        final int id;
        final double chargeTick;
        Vec3 mouth;
        Vec3 direction;
        Vec3 offset;
        double fireTick = Double.NaN;
        float length;
        final Part charge = new Part();
        final Part beam = new Part();
        final Part shock = new Part();
        final Part impact = new Part();

        Cero(ClientLevel level, int id, double chargeTick, Vec3 mouth, Vec3 direction) {
            this.id = id;
            this.chargeTick = chargeTick;
            this.mouth = mouth;
            this.direction = direction;
            Entity gillian = level.getEntity(id);
            // E.g. entity at (0,64,0) and mouth (0,66,1) give offset (0,2,1).
            offset = gillian != null ? mouth.subtract(gillian.position()) : null;
        }

        void fire(double tick, Vec3 mouth, Vec3 direction, float length) {
            fireTick = tick;
            this.mouth = mouth;
            this.direction = direction;
            // Beam length is capped at 160 blocks.
            this.length = Math.min(length, 160.0F);
            // After firing, the beam stays at the mouth sent with FIRE instead of following the
            // entity.
            offset = null;
        }

        boolean finished(double now) {
            return !GillianCeroTimeline.alive(chargeTick, fireTick, now);
        }

        boolean gone(ClientLevel level) {
            if (!Double.isNaN(fireTick)) {
                // Once fired the beam no longer depends on its source entity.
                return false;
            }
            Entity e = level.getEntity(id);
            return e == null || e.isRemoved() || !e.isAlive();
        }

        Vec3 mouthNow(ClientLevel level, float partial) {
            if (offset == null) {
                return mouth;
            }
            Entity e = level.getEntity(id);
            // With the earlier offset (0,2,1), an entity interpolated to (5,64,0) puts the orb at
            // (5,66,1); a missing entity falls back to the stored mouth.
            return e == null ? mouth : e.getPosition(partial).add(offset);
        }

        void frames(ExtractLevelRenderStateEvent event, double now, float partial, Vec3 camera, boolean shader, List<Submission> out) {
            ClientLevel level = event.getLevel();
            Vec3 at = mouthNow(level, partial);
            // 147456 is 384 squared, so a cero more than 384 blocks from the camera is skipped
            // entirely.
            if (at.distanceToSqr(camera) > 147456.0) {
                return;
            }
            boolean fired = !Double.isNaN(fireTick);
            Quaternionf rot = aimRotation(direction);
            Vector3f axis = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z);
            // Seconds wrapped every 600 s (12000 ticks), which keeps the float small.
            float time = (float) ((now / TPS) % 600.0);
            Frustum frustum = event.getFrustum();

            GillianCeroTimeline.Clip chargeClip = GillianCeroTimeline.chargeClip(chargeTick, fireTick, now);
            if (chargeClip.shown() && frustum.isVisible(new AABB(at, at).inflate(12))) {
                // Orb growth comes from the CHARGE part's "orb" readout, and the camera-inside
                // cube scales with it.
                float growth = charge.readout("orb").growth;
                boolean inside = insideCube(camera, at, rot, 4.8F * growth);
                add(out, GillianCeroRenderer.Model.CHARGE, shader, charge, chargeClip.name(), chargeClip.seconds(),
                    at, rot, axis, 0, 1, time, inside, camera);
            }
            // Before FIRE only the charge is drawn.
            if (!fired) {
                return;
            }
            GillianCeroTimeline.Clip beamClipAt = GillianCeroTimeline.beamClip(fireTick, now);
            String beamClip = beamClipAt.name();
            // Beam, impact and shockwave use the mouth captured at fire time, not `mouthNow`.
            Vec3 end = mouth.add(direction.scale(length));
            // The culling box is padded by 1.5 × 11 = 16.5 blocks around the segment.
            AABB beamBox = new AABB(mouth, end).inflate(GillianCeroLook.BEAM * 1.5);
            if (beamClip != null && frustum.isVisible(beamBox)) {
                GillianCeroRenderer.Readout br = beam.readout("beam");
                // Reach from the readout scales the inside-test length only during the fire clip;
                // other beam clips test the full length.
                float reach = beamClip.equals("gillian_cero_beam_fire") ? br.reach : 1;
                boolean inside = insideBeam(camera, mouth, direction,
                    14.299999F * br.swell, length * reach);
                add(out, GillianCeroRenderer.Model.BEAM, shader, beam, beamClip, beamClipAt.seconds(), mouth,
                    rot, axis, length, 1, time, inside, camera);
                // Impact is only considered while the beam clip is drawn and the beam box is
                // visible.
                GillianCeroTimeline.Clip impactClip = GillianCeroTimeline.impactClip(fireTick, now);
                if (impactClip.shown() && frustum.isVisible(new AABB(end, end).inflate(12))) {
                    add(out, GillianCeroRenderer.Model.IMPACT, shader, impact, impactClip.name(), impactClip.seconds(),
                        end, rot, axis, 0, 1, time, false, camera);
                }
            }
            GillianCeroTimeline.Clip shockClip = GillianCeroTimeline.shockClip(fireTick, now);
            // Shockwave sits at the fire-time mouth with a 34-block culling pad.
            if (shockClip.shown() && frustum.isVisible(new AABB(mouth, mouth).inflate(34))) {
                add(out, GillianCeroRenderer.Model.SHOCKWAVE, shader, shock, shockClip.name(), shockClip.seconds(),
                    mouth, rot, axis, 0, 1, time, false, camera);
            }
        }

        static void add(List<Submission> out, GillianCeroRenderer.Model model, boolean shader, Part part,
                String clip, double seconds, Vec3 position, Quaternionf rot, Vector3f axis, float beamLength,
                float glowScale, float time, boolean inside, Vec3 camera) {
            double distanceSq = position.distanceToSqr(camera);
            // Without the shader every model renders through the single FALLBACK layer.
            GillianCeroRenderer.Layer[] layers = shader
                ? GillianCeroClient.LAYERS.get(model) : new GillianCeroRenderer.Layer[] {GillianCeroRenderer.Layer.FALLBACK};
            for (GillianCeroRenderer.Layer layer : layers) {
                for (String group : GillianCeroClient.GROUPS.get(model)) {
                    GillianCeroRenderer renderer = GillianCeroClient.renderer(model, layer);
                    // Negative clip times are clamped to 0 before reaching the renderer.
                    GillianCeroRenderer.Frame frame = new GillianCeroRenderer.Frame(clip, Math.max(0, seconds),
                        position, rot, axis, group, beamLength, glowScale, time, inside, distanceSq,
                        part.readout(group));
                    // The render state is created and filled now, during extraction, and only
                    // consumed later in `submit`; readouts are per group, so every layer of a
                    // group shares one readout.
                    out.add(new Submission(renderer, renderer.fillRenderState(part.object, frame,
                        renderer.createRenderState(part.object, frame), 0)));
                }
            }
        }

        /** True when the eye is inside the cube of the given half-extent around centre, oriented by rot. */
        static boolean insideCube(Vec3 camera, Vec3 centre, Quaternionf rot, float half) {
            Vector3f local = new Vector3f(
                (float) (camera.x - centre.x), (float) (camera.y - centre.y), (float) (camera.z - centre.z));
            // The conjugate undoes the unit rotation, moving the eye into the cube's local frame;
            // e.g. with half 4.8, an eye 3 blocks away along any local axis counts as inside.
            new Quaternionf(rot).conjugate().transform(local);
            return Math.abs(local.x) <= half && Math.abs(local.y) <= half && Math.abs(local.z) <= half;
        }

        /** True when the eye is inside the beam's core tube: within its length, and within the
         * half-extent measured across the aim axis. */
        static boolean insideBeam(Vec3 camera, Vec3 origin, Vec3 dir, float half, double length) {
            Vec3 d = camera.subtract(origin);
            // Distance of the eye along the aim; it equals blocks only when `dir` is unit length.
            double s = d.dot(dir);
            if (s < 0 || s > length) {
                return false;
            }
            Vector3f local = new Vector3f((float) d.x, (float) d.y, (float) d.z);
            new Quaternionf(aimRotation(dir)).conjugate().transform(local);
            // `aimRotation` maps local -Z onto `dir`, so after the inverse rotation only local x
            // and y lie across the beam.
            return Math.abs(local.x) <= half && Math.abs(local.y) <= half;
        }
    }

    /** Rotates the local -Z axis onto the given world direction. */
    static Quaternionf aimRotation(Vec3 dir) {
        // Builds an orthonormal basis from the normalised aim. For aim (0,0,-1), r = (1,0,0) and u
        // = (0,1,0), giving the identity rotation.
        Vector3f f = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z).normalize();
        // Near the poles a Y reference is parallel to the aim and the cross products vanish,
        // so -Z is used as the reference instead.
        Vector3f up = Math.abs(f.y) > 0.999f ? new Vector3f(0, 0, -1) : new Vector3f(0, 1, 0);
        // Right vector, perpendicular to both the aim and the reference.
        Vector3f r = new Vector3f(f).cross(up).normalize();
        Vector3f u = new Vector3f(r).cross(f);
        // JOML takes these as columns, so local X→r, Y→u and -Z→f.
        Matrix3f m = new Matrix3f(r, u, new Vector3f(f).negate());
        return new Quaternionf().setFromNormalized(m);
    }
}
