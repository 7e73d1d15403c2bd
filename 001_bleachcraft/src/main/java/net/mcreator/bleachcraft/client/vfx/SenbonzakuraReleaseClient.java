/*
 * Runs the client side of a timed sword release. A payload starts or stops a per-caster Run in
 * RUNS, a map keyed by caster entity id that every listener reads. Client ticks spawn ring ripples
 * and blade petals as their ticks come due. Each frame, extract packs every visible run's sword
 * and blades into flat world-space double arrays on the level render state, and submit reads them
 * back and draws them, with a dissolving sword going through the galaxy material instead. Fog
 * distance and colour blend toward a dark field set by the strongest nearby release, and the
 * caster's main-hand item is swapped while the release runs.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.network.SenbonzakuraReleasePayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Client half of Senbonzakura Kageyoshi's release VFX. Handles the wire payload on
 * the client thread and renders from data:
 * <ul>
 *   <li>the swords are built as mesh quads, extracted into the level state and
 *       submitted as textured quads; the dissolving stage-1 sword goes through the
 *       galaxy material instead;</li>
 *   <li>rings are ripple particles and the blades' petals are
 *       {@link SenbonzakuraPetalParticle}s;</li>
 *   <li>the caster's held item and the surrounding fog are overridden while a
 *       release runs.</li>
 * </ul>
 *
 * @see SenbonzakuraReleaseMotion
 */
public final class SenbonzakuraReleaseClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Beyond this distance a caster's release is not drawn at all. */
    private static final double VIEW = 128.0;
    /** Radius of the world-space dark field the release paints (metres). */
    private static final double DARK_REACH = 64.0;
    /**
     * Fog colour that fogColour blends toward, weighted by the current darkness.
     */
    private static final float[] DARK_COLOUR = {0.02F, 0.02F, 0.035F};
    /**
     * Packed light value given to every vertex of the plain sword and blade meshes in submit.
     */
    private static final int LIGHT = 0xF000F0;
    /**
     * Submit order shared by the burn nodes and the plain mesh submission.
     */
    private static final int ORDER = 40;
    /** Floats per quad: four corners, each x y z + u v, then the unit normal. */
    private static final int STRIDE = 23;

    /**
     * Geometry JSON that katana() parses into the one shape used for the sword and every blade.
     */
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft",
            "geo/sealed_katana_master.geo.json");
    /**
     * Texture for both the plain katana material and the burn's galaxy material.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/items/customizable_zanpakutokatana_default.png");
    /**
     * Render-state key for one flat array holding all runs' quads back to back; extract writes it
     * and submit reads it.
     */
    private static final ContextKey<double[]> MESHES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kageyoshi_release"));

    /** Packed burn data for the stage-1 sword while it dissolves, one array per sword. */
    private static final ContextKey<List<double[]>> BURNS = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kageyoshi_release_burn"));
    /** Floats per quad: four corners, each x y z + u v + two rest coordinates, then the normal. */
    private static final int BURN_STRIDE = 31;
    /** Floats before the quads within one packed burn: front, three rgb, quad count. */
    private static final int BURN_HEAD = 5;
    /** Scale applied to the burn front and rest coordinates. */
    private static final float BURN_SCALE = 1.6F;
    /** Divisor turning the scaled burn front into the material's form value. */
    private static final float BURN_REACH = 1.78F;
    /** Galaxy material mode used for the burn. */
    private static final int MODE_TINTED = 6;
    /**
     * Identity pose for burn nodes, whose vertices are already camera-relative.
     */
    private static final PoseStack.Pose IDENTITY_POSE = new PoseStack().last();

    /** Live releases by caster id. */
    private static final Map<Integer, Run> RUNS = new HashMap<>();
    /** Ripple sprites, captured when the particle provider registers. */
    private static SpriteSet ripples;
    /**
     * Cached model shape; it stays null until a read succeeds, so a failed read is tried again on
     * the next payload.
     */
    private static SenbonzakuraReleaseMotion.Katana katana;
    /**
     * Guard that makes a second register call a no-op, so no listener is added twice.
     */
    private static boolean registered;

    private SenbonzakuraReleaseClient() {}

    /**
     * Adds the material and cutscene registrations plus this class's mod-bus and game-bus
     * listeners. Logging out clears RUNS, so runs do not carry over into the next world.
     */
    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        SenbonzakuraMaterials.register(modBus);
        SenbonzakuraCutsceneClient.register(modBus);
        modBus.addListener(SenbonzakuraReleaseClient::providers);
        modBus.addListener(SenbonzakuraReleaseClient::modifiers);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraReleaseClient::tick);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraReleaseClient::extract);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraReleaseClient::submit);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraReleaseClient::fog);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraReleaseClient::fogColour);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> RUNS.clear());
    }

    // --- wiring --------------------------------------------------------------------

    private static void providers(RegisterParticleProvidersEvent event) {
        // The sprite set is captured and the factory returns null, so ripples are built directly
        // in ripple() rather than through this particle type.
        event.registerSpriteSet(BleachParticleTypes.KAGEYOSHI_RIPPLE, set -> {
            ripples = set;
            return (type, level, x, y, z, dx, dy, dz, random) -> null;
        });
    }

    /** The zanpakuto model, read once and cached. */
    private static SenbonzakuraReleaseMotion.Katana katana() {
        if (katana != null) {
            return katana;
        }
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(MODEL);
        // A missing resource is logged and not cached, so the lookup repeats on the next call.
        if (resource.isEmpty()) {
            LOGGER.warn("Senbonzakura release: no katana model {}", MODEL);
            return null;
        }
        // Read or parse errors are logged and swallowed, leaving katana null; a Run built with a
        // null shape gets no blades and is never drawn.
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            katana = SenbonzakuraReleaseMotion.katana(json);
        } catch (Exception e) {
            LOGGER.warn("Senbonzakura release: cannot read the katana model {}", MODEL, e);
        }
        return katana;
    }

    // --- payload -------------------------------------------------------------------

    public static void accept(SenbonzakuraReleasePayload payload) {
        // Kind 1 stops the caster's release and any other kind starts one; without a level the
        // payload is ignored.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Only the client whose own player is the caster gets the cutscene started or cancelled.
        boolean local = mc.player != null && mc.player.getId() == payload.casterId();
        // Stopping drops the run and frees the facing hold; particles already spawned are left to
        // finish on their own.
        if (payload.kind() == 1) {
            RUNS.remove(payload.casterId());
            AbilityFacingHold.release(payload.casterId());
            if (local) {
                SenbonzakuraCutsceneClient.cancel();
            }
            return;
        }
        // Locks the caster's facing to the payload yaw with zero pitch for 190 ticks, the same
        // span that extract and modifiers draw; for example, start tick 1000 holds until 1190.
        AbilityFacingHold.hold(payload.casterId(), payload.yaw(), 0.0F, payload.tick() + 190L);
        if (local) {
            SenbonzakuraCutsceneClient.start(payload.tick(), payload.origin(), payload.yaw());
        }
        // Whether a run draws is decided once here, from the squared camera distance (128 squared
        // is 16384); moving the camera later does not change it.
        boolean drawn = mc.gameRenderer.mainCamera().position()
                .distanceToSqr(payload.origin()) <= VIEW * VIEW;
        // put replaces any earlier run by the same caster.
        Run run = new Run(payload, katana(), drawn);
        RUNS.put(payload.casterId(), run);
        // Spawn what is already due right away rather than on the next client tick.
        tick(null);
    }

    // --- per-caster ticking: discrete spawns -----------------------------------------

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level every run is dropped.
            RUNS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Runs more than 200 ticks past their start are removed before spawning; for example,
        // start 1000 is removed at game time 1201.
        RUNS.values().removeIf(run -> run.tick(now) > 200);
        for (Run run : RUNS.values()) {
            if (run.drawn) {
                // Undrawn runs spawn no particles.
                make(run, run.tick(now));
            }
        }
    }

    /**
     * Spawn every ring ripple and petal due since the last call.
     */
    private static void make(Run run, int t) {
        // Walks every tick from made + 1 up to due, so ticks skipped between calls still spawn
        // exactly once. For example, made -1 and t 3 cover k = 0..4 and set made to 4; a later
        // call at t 4 covers only k = 5.
        Minecraft mc = Minecraft.getInstance();
        // Spawning runs one tick ahead of the current tick.
        int due = t + 1;
        for (int k = run.made + 1; k <= due; k++) {
            for (int r = 0; r < SenbonzakuraReleaseMotion.RING_AT.length; r++) {
                final int ring = r;
                // Ring r fires at tick 19 plus RING_AT[r]; the index is copied into a final local
                // so the lambda can capture it.
                if (k == 19 + SenbonzakuraReleaseMotion.RING_AT[r]) {
                    ripple(run, tt -> SenbonzakuraReleaseMotion.ringAt(ring, tt));
                }
            }
            for (SenbonzakuraReleaseMotion.Blade b : run.blades) {
                // Each blade gets one ripple at its rise tick.
                if (k == b.riseAt()) {
                    ripple(run, tt -> SenbonzakuraReleaseMotion.bladeRingAt(b, tt));
                }
            }
        }
        // made never moves backward, so a smaller t cannot respawn ticks already covered.
        run.made = Math.max(run.made, due);

        // Rings are past this check, so made has advanced for them, but petals stay queued and are
        // retried on the next call until petal sprites exist.
        SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
        if (sprites == null || mc.level == null) {
            return;
        }
        Iterator<SenbonzakuraPetalMotion.Petal> it = run.petals.iterator();
        while (it.hasNext()) {
            SenbonzakuraPetalMotion.Petal petal = it.next();
            // Petals born after due stay in the list for a later call.
            if (petal.born() > due) {
                continue;
            }
            // A due petal leaves the queue whether it spawns or is skipped.
            it.remove();
            // For example, born 10 with life 20 at t 35: 30 <= 35, so it is dropped without a
            // particle.
            if (petal.born() + petal.life() <= t) {
                continue; // its whole life already passed
            }
            mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, run.frame,
                    petal, SenbonzakuraMaterials.PARTICLES));
        }
    }

    /**
     * Spawns a ripple that follows the given pose function through time; if the sprites are not
     * captured yet, the ripple is lost rather than queued.
     */
    private static void ripple(Run run, IntFunction<SenbonzakuraReleaseMotion.Pose> pose) {
        Minecraft mc = Minecraft.getInstance();
        if (ripples == null || mc.level == null) {
            return; // no sprites yet
        }
        mc.particleEngine.add(new SenbonzakuraReleaseParticle(mc.level, ripples, run.frame,
                pose, 4));
    }

    // --- per-frame extraction --------------------------------------------------------

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Both keys are cleared every frame, so submit sees nothing on frames where no run draws.
        event.getRenderState().setRenderData(MESHES, null);
        event.getRenderState().setRenderData(BURNS, null);
        if (RUNS.isEmpty() || katana == null) {
            return;
        }
        // Without the shader the sword cannot dissolve, so it draws whole instead.
        boolean dissolve = DeathdealingDraw.shaderActive();
        List<double[]> burns = new ArrayList<>();
        // The partial tick is added so the meshes move smoothly between game ticks.
        double now = event.getLevel().getGameTime() + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<SenbonzakuraReleaseMotion.Quad> quads = new ArrayList<>();
        // One array per run, joined into a single array at the end.
        List<double[]> packed = new ArrayList<>();
        for (Run run : RUNS.values()) {
            if (!run.drawn) {
                continue;
            }
            double t = now - run.startTick;
            // Only the first 190 ticks of a run are drawn.
            if (t < 0.0 || t > 190.0) {
                continue;
            }
            // The quad list is reused across runs, so it must be emptied for each one.
            quads.clear();
            SenbonzakuraReleaseMotion.Placement sword = SenbonzakuraReleaseMotion.swordAt(t);
            // The sword either dissolves through the burn path or draws whole here,
            // never both.
            double front = sword == null ? -1.0 : SenbonzakuraReleaseMotion.swordBurnFront(katana, t);
            // With the shader, a sword whose front is non-negative goes to the burn while the
            // front is at most 1.1. Otherwise (no shader, or a negative front) it draws whole,
            // again only up to 1.1. For example, front 0.5 burns, front -1 draws whole, and front
            // 1.2 draws nothing on either path.
            if (sword != null && front >= 0.0 && dissolve) {
                if (front <= 1.1) {
                    burns.add(burn(run, sword, front, event.getLevel()));
                }
            } else if (sword != null && front <= 1.1) {
                SenbonzakuraReleaseMotion.swordMesh(katana, sword, quads);
            }
            // Blades whose state is null at this time are not meshed.
            for (SenbonzakuraReleaseMotion.Blade b : run.blades) {
                SenbonzakuraReleaseMotion.BladeState st = SenbonzakuraReleaseMotion.bladeAt(b, t);
                if (st != null) {
                    SenbonzakuraReleaseMotion.bladeMesh(katana, b, st, quads);
                }
            }
            // A run with no quads adds no array.
            if (quads.isEmpty()) {
                continue;
            }
            // For example, 10 quads give 230 doubles.
            double[] out = new double[quads.size() * STRIDE];
            int o = 0;
            for (SenbonzakuraReleaseMotion.Quad q : quads) {
                for (int k = 0; k < 4; k++) {
                    // The run's frame maps the motion's caster-local coordinates into world space.
                    Vec3 w = run.frame.toWorld(q.p()[k][0], q.p()[k][1], q.p()[k][2]);
                    out[o++] = w.x;
                    out[o++] = w.y;
                    out[o++] = w.z;
                    out[o++] = q.uv()[k][0];
                    out[o++] = q.uv()[k][1];
                }
                // Normals rotate with the frame and never translate.
                Vec3 n = run.frame.directionToWorld(q.n()[0], q.n()[1], q.n()[2]);
                out[o++] = n.x;
                out[o++] = n.y;
                out[o++] = n.z;
            }
            packed.add(out);
        }
        // BURNS is set only when there is something to burn; otherwise it keeps the null from the
        // reset.
        if (!burns.isEmpty()) {
            event.getRenderState().setRenderData(BURNS, burns);
        }
        if (packed.isEmpty()) {
            return;
        }
        // Sums the lengths, then copies every run into one array; submit walks it by stride, so
        // run boundaries need no record.
        int size = 0;
        for (double[] p : packed) {
            size += p.length;
        }
        double[] all = new double[size];
        int at = 0;
        for (double[] p : packed) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length;
        }
        event.getRenderState().setRenderData(MESHES, all);
    }

    /**
     * Pack the drawn sword for the burn: a header of front, caster colour and quad
     * count, then per corner its world position, uv and rest coordinates, and per
     * quad its world normal.
     */
    private static double[] burn(Run run, SenbonzakuraReleaseMotion.Placement sword, double front, Level level) {
        // The sword is meshed into a fresh list, apart from extract's shared quad list.
        List<SenbonzakuraReleaseMotion.Quad> quads = SenbonzakuraReleaseMotion.swordMesh(katana, sword,
                new ArrayList<>());
        Entity caster = level.getEntity(run.casterId);
        // A fixed fallback colour is used when the caster entity is not loaded on this client.
        float[] rgb = caster != null
                ? DeathdealingLook.reiatsu(caster)
                : new float[]{1F, 0.75F, 0.85F};
        // For example, 12 quads give 5 + 12 × 31 = 377 doubles.
        double[] out = new double[BURN_HEAD + quads.size() * BURN_STRIDE];
        out[0] = front;
        out[1] = rgb[0];
        out[2] = rgb[1];
        out[3] = rgb[2];
        // The quad count is stored as a double and cast back to int in submitBurns.
        out[4] = quads.size();
        int o = BURN_HEAD;
        for (SenbonzakuraReleaseMotion.Quad q : quads) {
            for (int k = 0; k < 4; k++) {
                Vec3 w = run.frame.toWorld(q.p()[k][0], q.p()[k][1], q.p()[k][2]);
                // The corner's place within the resting mesh, independent of the pose.
                double[] rest = SenbonzakuraReleaseMotion.swordRest(katana, sword, q.p()[k]);
                out[o++] = w.x;
                out[o++] = w.y;
                out[o++] = w.z;
                out[o++] = q.uv()[k][0];
                out[o++] = q.uv()[k][1];
                out[o++] = rest[0];
                out[o++] = rest[1];
            }
            Vec3 n = run.frame.directionToWorld(q.n()[0], q.n()[1], q.n()[2]);
            out[o++] = n.x;
            out[o++] = n.y;
            out[o++] = n.z;
        }
        return out;
    }

    /**
     * Draw each dissolving sword through the galaxy material, with vertices made
     * camera-relative and the identity pose.
     */
    private static void submitBurns(SubmitCustomGeometryEvent event, List<double[]> burns, Vec3 camera) {
        // The time wraps every 24000 game ticks, then turns into seconds at 20 ticks each; for
        // example, game time 24100 gives 100 / 20 = 5.0.
        ClientLevel level = Minecraft.getInstance().level;
        float time = level == null ? 0F : (level.getGameTime() % 24_000L) / 20F;
        for (double[] data : burns) {
            // The count comes from the header; empty swords are skipped.
            int count = (int) data[4];
            if (count <= 0) {
                continue;
            }
            // form is front × 1.6 / 1.78, clamped to [0, 0.999]; for example, front 0.5 gives
            // about 0.449 and front 1.1 gives about 0.989.
            float form = (float) Math.clamp(data[0] * BURN_SCALE / BURN_REACH, 0.0, 0.999);
            float[] rgb = {(float) data[1], (float) data[2], (float) data[3]};
            BiConsumer<PoseStack.Pose, VertexConsumer> geometry = (pose, out) -> {
                for (int q = 0; q < count; q++) {
                    // Quad base index: the four 7-float corners take offsets 0..27 and the normal
                    // takes 28..30.
                    int b = BURN_HEAD + q * BURN_STRIDE;
                    float nx = (float) data[b + 28];
                    float ny = (float) data[b + 29];
                    float nz = (float) data[b + 30];
                    for (int k = 0; k < 4; k++) {
                        // Corner base index: position at 0..2, uv at 3..4 and rest coordinates at
                        // 5..6.
                        int v = b + k * 7;
                        // Positions are made camera-relative here, which is why the node is given
                        // the identity pose.
                        out.addVertex((float) (data[v] - camera.x), (float) (data[v + 1] - camera.y),
                                        (float) (data[v + 2] - camera.z), 0xFFFFFFFF,
                                        (float) data[v + 3], (float) data[v + 4],
                                        DeathdealingRender.restOverlay(
                                                (float) data[v + 5] * BURN_SCALE, (float) data[v + 6] * BURN_SCALE),
                                        DeathdealingRender.restLight(0F),
                                        nx, ny, nz);
                    }
                }
            };
            // A new material is built for each sword every frame, carrying its form, colour and
            // the shared time.
            DeathdealingMaterial material = DeathdealingLook.galaxy(geometry, TEXTURE, MODE_TINTED, time, 1.0F,
                            form, 0F, 0F, 0F, 0F, new float[]{0F, 0F, 0F}, 1.0F, false, rgb,
                            new float[]{1F, 1F, 1F}, 0F)
                    .set(2, 0F, 0F, 0F, -BURN_REACH)
                    .rgb(3, rgb, 0.0F)
                    .writesSceneDepth(true)
                    .bridgeDepthPrepass(true)
                    .build();
            // Sort distance from the first corner of the first quad.
            double dx = data[5] - camera.x;
            double dy = data[6] - camera.y;
            double dz = data[7] - camera.z;
            // Each burn is its own node in the depth-tested phase, sorted by its squared distance
            // to the camera.
            event.getSubmitNodeCollector().order(ORDER).submitSpecial(
                    ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    new ReiatsuSubmitNode(IDENTITY_POSE, TEXTURE,
                            DeathdealingRender.state(rgb),
                            ReiatsuRenderContext.WORLD, material,
                            dx * dx + dy * dy + dz * dz, "kageyoshi_release_sword_burn"));
        }
    }

    /**
     * Burns are submitted first, then the plain meshes; both read back only what extract stored
     * this frame.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<double[]> burns = event.getLevelRenderState().getRenderData(BURNS);
        if (burns != null && !burns.isEmpty()) {
            submitBurns(event, burns, event.getLevelRenderState().cameraRenderState.pos);
        }

        // Null when no drawn run produced a plain quad this frame.
        double[] data = event.getLevelRenderState().getRenderData(MESHES);
        if (data == null || data.length == 0) {
            return;
        }
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        event.getSubmitNodeCollector().order(ORDER).submitCustomGeometry(
                event.getPoseStack(), SenbonzakuraMaterials.katana(TEXTURE),
                (pose, vertices) -> {
                    // The loop stops once a full stride no longer fits, so any partial trailing
                    // quad is ignored.
                    for (int q = 0; q + STRIDE <= data.length; q += STRIDE) {
                        // The normal sits after four 5-float corners, at offsets 20..22.
                        float nx = (float) data[q + 20];
                        float ny = (float) data[q + 21];
                        float nz = (float) data[q + 22];
                        for (int k = 0; k < 4; k++) {
                            // Corner base: position at 0..2 and uv at 3..4.
                            int v = q + k * 5;
                            // Positions are shifted to camera-relative before the event pose is
                            // applied.
                            vertices.addVertex(pose,
                                            (float) (data[v] - camera.x),
                                            (float) (data[v + 1] - camera.y),
                                            (float) (data[v + 2] - camera.z))
                                    .setColor(0xFFFFFFFF)
                                    .setUv((float) data[v + 3], (float) data[v + 4])
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(LIGHT)
                                    .setNormal(pose, nx, ny, nz);
                        }
                    }
                });
    }

    // --- held sword ------------------------------------------------------------------

    /**
     * Override the caster's main-hand item while a release runs: the real sword
     * early on, then an empty hand.
     */
    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        // Runs for every avatar render state; only casters with a live run are changed.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                Run run = RUNS.get(avatar.getId());
                if (run == null) {
                    return;
                }
                // Uses whole game ticks, so the swap switches on tick boundaries.
                int t = run.tick(avatar.level().getGameTime());
                // Before the start or from tick 190 on, the avatar's own item is left alone.
                if (t < 0 || t >= 190) {
                    return;
                }
                // The sword is held until tick 18; after that the hand is empty.
                ItemStack stack = t < 18 ? run.sword : ItemStack.EMPTY;
                // The main arm picks which hand's stack and resolved model state are replaced; the
                // model state is rebuilt for the new stack along with the stack field.
                boolean right = state.mainArm == HumanoidArm.RIGHT;
                if (right) {
                    state.rightHandItemStack = stack;
                    Minecraft.getInstance().getItemModelResolver().updateForLiving(state.rightHandItemState,
                            stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, avatar);
                } else {
                    state.leftHandItemStack = stack;
                    Minecraft.getInstance().getItemModelResolver().updateForLiving(state.leftHandItemState,
                            stack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, avatar);
                }
            }
        });
    }

    // --- the dark field --------------------------------------------------------------

    /**
     * How dark the world is to the camera right now: the strongest envelope among
     * the releases within {@link #DARK_REACH}.
     */
    static double darkness(float partialTick) {
        // With no level or no runs, the world is not darkened.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || RUNS.isEmpty()) {
            return 0.0;
        }
        // Only releases whose origin lies within 64 blocks of the camera count, compared squared
        // (4096).
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        double t0 = mc.level.getGameTime() + partialTick;
        double best = 0.0;
        for (Run run : RUNS.values()) {
            if (run.origin.distanceToSqr(eye) > DARK_REACH * DARK_REACH) {
                continue;
            }
            // The strongest envelope wins, so overlapping releases do not add up.
            best = Math.max(best, SenbonzakuraReleaseMotion.darkness(t0 - run.startTick));
        }
        return best;
    }

    /** Pull the fog planes in towards the dark field's distances. */
    private static void fog(ViewportEvent.RenderFog event) {
        // w is the blend weight from the current planes toward the dark targets; for example, a
        // far plane of 192 with shift 0 and w 0.5 becomes 192 + (18 - 192) × 0.5 = 105.
        double w = darkness((float) event.getPartialTick());
        if (w <= 0.0) {
            return;
        }
        // The cutscene shift moves both target planes by the same amount.
        double shift = SenbonzakuraCutsceneClient.fogShift();
        float near = (float) (6.0 + shift);
        float far = (float) (18.0 + shift);
        event.setNearPlaneDistance((float) (event.getNearPlaneDistance()
                + (near - event.getNearPlaneDistance()) * w));
        event.setFarPlaneDistance((float) (event.getFarPlaneDistance()
                + (far - event.getFarPlaneDistance()) * w));
    }

    private static void fogColour(ViewportEvent.ComputeFogColor event) {
        // Each channel blends toward the dark colour by w; for example, red 0.7 at w 1 becomes
        // 0.02.
        double w = darkness((float) event.getPartialTick());
        if (w <= 0.0) {
            return;
        }
        event.setRed((float) (event.getRed() + (DARK_COLOUR[0] - event.getRed()) * w));
        event.setGreen((float) (event.getGreen() + (DARK_COLOUR[1] - event.getGreen()) * w));
        event.setBlue((float) (event.getBlue() + (DARK_COLOUR[2] - event.getBlue()) * w));
    }

    // --- one live casting ------------------------------------------------------------

    /** Everything the client remembers about one caster's release. */
    private static final class Run {
        /**
         * Also the key this run is stored under in RUNS.
         */
        final int casterId;
        final long startTick;
        final Vec3 origin;
        final ItemStack sword;
        final SenbonzakuraPetalParticle.Frame frame;
        final List<SenbonzakuraReleaseMotion.Blade> blades;
        /** Blade petals not yet spawned as particles. */
        final List<SenbonzakuraPetalMotion.Petal> petals = new ArrayList<>();
        final boolean drawn;
        /** Last tick already spawned for; see {@link #make}. */
        int made = -1;

        Run(SenbonzakuraReleasePayload payload, SenbonzakuraReleaseMotion.Katana shape, boolean drawn) {
            this.casterId = payload.casterId();
            this.startTick = payload.tick();
            this.origin = payload.origin();
            // The payload's stack is copied, and this copy is what the caster holds during the
            // first 18 ticks.
            this.sword = payload.sword().copy();
            // Caster-local frame built from the origin, yaw, start tick and cast id; it places
            // both the meshes and the particles.
            this.frame = SenbonzakuraPetalParticle.Frame.caster(origin, payload.yaw(), startTick,
                    payload.castId(),
                    () -> null);
            // Without a shape there are no blades; with one, the blades follow from the cast id.
            this.blades = shape == null ? List.of()
                    : SenbonzakuraReleaseMotion.blades(payload.castId(), shape);
            // A run without a shape is never drawn, even near the camera.
            this.drawn = drawn && shape != null;
            // Petals are queued only for drawn runs, since make runs only for those.
            if (this.drawn) {
                // Each blade's petals wait here until they come due.
                for (SenbonzakuraReleaseMotion.Blade b : blades) {
                    petals.addAll(SenbonzakuraReleaseMotion.bladePetals(payload.castId(), shape, b));
                }
            }
        }

        /**
         * Ticks since the release started; negative before the start tick.
         */
        int tick(long gameTime) {
            return (int) (gameTime - startTick);
        }
    }
}
