/*
 * Runs the client half of the Senbonzakura release: a server payload arrives in accept, which
 * stores one Run per caster in RUNS and starts the facing hold and, for the local player, the
 * cutscene. Each client tick prunes finished runs and catches up ripple and petal births for runs
 * near enough to be drawn. Each frame, extract first clears the MESHES and BURNS render data, then
 * packs the swords of every drawn run into flat world-space arrays; submit reads those arrays back
 * and draws them camera-relative. The fog listeners read the same RUNS map to darken the view, and
 * the render-state modifier swaps the caster's held item. The static fields RUNS, katana and
 * ripples are shared by all of these paths.
 */
package net.mcreator.bleachcraft.client.vfx;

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
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.network.SenbonzakuraReleasePayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.story.worldboss.WorldBossWall;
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
 * Client side of the Senbonzakura Kageyoshi release: the swords, ripples,
 * petals and darkness around the caster.
 *
 * <p>The server only sends the cast facts; each client rebuilds the same
 * motion from those facts and its own {@code tt}.
 *
 * @see SenbonzakuraReleaseMotion
 */
public final class SenbonzakuraReleaseClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Range within which a release is drawn at all. */
    private static final double VIEW = 128.0;

    /** Perception blackout reach. */
    private static final double DARK_REACH = 64.0;

    /**
     * Fog colour the view is blended toward by the darkness weight in fogColour; at full weight
     * the fog becomes exactly this colour.
     */
    private static final float[] DARK_COLOUR = {0.02f, 0.02f, 0.035f};

    /** Swords read as lit in a dark field; the blackout is fog, not shading. */
    private static final int LIGHT = 15728880;

    /** Submit order for the release geometry. */
    private static final int ORDER = 40;

    /** Flat mesh stride: 4×(x y z u v) then the normal. */
    private static final int STRIDE = 5 * 4 + 3;

    /**
     * Model JSON read once by katana() and turned into the shape that every sword mesh, blade and
     * petal list is built from.
     */
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath(
            "bleachcraft", "geo/sealed_katana_master.geo.json");

    /** The default katana texture. */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/items/customizable_zanpakutokatana_default.png");

    /** Packed sword meshes of the frame, STRIDE doubles per quad. */
    private static final ContextKey<double[]> MESHES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kageyoshi_release"));

    /**
     * Dissolving swords of the frame: the burn front, the caster's reiatsu
     * colour and the packed mesh, resolved at extract so the submit pass only
     * has to draw.
     */
    private static final ContextKey<List<double[]>> BURNS = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "kageyoshi_release_burn"));

    /** Per corner x y z u v and two rest coordinates, then the normal. */
    private static final int BURN_STRIDE = 7 * 4 + 3;
    /** front · rgb · quad-count, then the mesh. */
    private static final int BURN_HEAD = 5;

    /**
     * Burn fronts are scaled by this over BURN_REACH in submitBurns, and rest coordinates are
     * scaled by it too; for example a front of 1.0 gives a form of 1.6 / 1.78, about 0.899.
     */
    private static final float BURN_SCALE = 1.6f;
    /**
     * Passed negated into material slot 2 and used as the divisor of the form value, so a front of
     * about 1.11 or more clamps the form to 0.999.
     */
    private static final float BURN_REACH = 1.78f;
    /** Tinted galaxy mode. */
    private static final int MODE_TINTED = 6;

    /** The buffer is filled pre-transformed in world space, so the pose is dead weight. */
    private static final PoseStack.Pose IDENTITY_POSE = new PoseStack().last();

    /** At most one release per caster can exist at a time, so key by the caster. */
    private static final Map<Integer, Run> RUNS = new HashMap<>();

    /** Sprites of the ripple particle. */
    private static SpriteSet ripples;

    /**
     * Cached shape, null until a read succeeds; a missing or unreadable model leaves it null, so
     * each later call to katana() tries the read again.
     */
    private static SenbonzakuraReleaseMotion.Katana katana;
    /**
     * Guards register so that repeated calls do not add every listener twice.
     */
    private static boolean registered;

    private SenbonzakuraReleaseClient() {
    }

    /**
     * Mod-bus listeners set up the particle sprites and the avatar modifier, while game-bus
     * listeners do the per-tick, per-frame and fog work. Logging out empties RUNS so that no run
     * carries over into the next world.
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
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> RUNS.clear());
    }

    /**
     * The provider made here creates no particle; it only captures the sprite set, so that
     * ripple() can build SenbonzakuraReleaseParticle itself. Until this runs, ripples stays null
     * and no ripples appear.
     */
    @SuppressWarnings("removal")
    private static void providers(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(BleachParticleTypes.KAGEYOSHI_RIPPLE, sprites -> {
            ripples = sprites;
            return (type, lvl, x, y, z, xs, ys, zs, rnd) -> null;
        });
    }

    /** Lazy and null-safe: a missing model costs the field render, not the game. */
    private static SenbonzakuraReleaseMotion.Katana katana() {
        if (katana != null) {
            return katana;
        }
        // A missing resource is logged and null is returned, so a Run built from this result gets
        // no blades and is not drawn.
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(MODEL);
        if (resource.isEmpty()) {
            LOGGER.warn("Senbonzakura release: no katana model {}", MODEL);
            return null;
        }
        // The reader is closed by try-with-resources; a parse failure is logged and leaves katana
        // null, so null is returned.
        try (Reader reader = resource.get().openAsReader()) {
            katana = SenbonzakuraReleaseMotion.katana(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception exception) {
            LOGGER.warn("Senbonzakura release: cannot read the katana model {}", MODEL, exception);
        }
        return katana;
    }

    /**
     * Kind 1 ends the caster's release early by removing the run, freeing the held facing and, for
     * the local player, cancelling the cutscene. Any other kind starts a run, holding the caster's
     * facing until 190 ticks after the cast tick, which matches the span extract draws.
     */
    public static void accept(SenbonzakuraReleasePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        boolean local = mc.player != null && mc.player.getId() == payload.casterId();
        if (payload.kind() == 1) {
            RUNS.remove(payload.casterId());
            AbilityFacingHold.release(payload.casterId());
            if (local) {
                SenbonzakuraCutsceneClient.cancel();
            }
            return;
        }
        AbilityFacingHold.hold(payload.casterId(), payload.yaw(), 0.0f,
                payload.tick() + 190L);
        if (local) {
            SenbonzakuraCutsceneClient.start(payload.tick(), payload.origin(), payload.yaw());
        }
        // The caster's scale widens the view range here, and also the darkness reach and the
        // particle frame through Run; for example, a scale of 2 gives a view range of 256 blocks.
        double scale = MoveScale.of(mc.level.getEntity(payload.casterId()));
        double view = VIEW * scale;
        // Whether the run is drawn is decided once, at the start, from the camera's squared
        // distance to the origin. A camera that moves closer later does not make the run drawn.
        boolean drawn = mc.gameRenderer.mainCamera().position().distanceToSqr(payload.origin()) <= view * view;
        // put replaces any earlier run of the same caster, and the immediate tick(null) makes
        // births that are already due without waiting for the next client tick.
        RUNS.put(payload.casterId(), new Run(payload, katana(), drawn, scale));
        tick(null);
    }

    /**
     * With no level, every run is dropped. Otherwise a run is removed once it is more than 200
     * ticks past its start. Runs that are not drawn stay in the map, so they still feed darkness
     * and the hand modifier, but they spawn nothing.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            RUNS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // removeIf on the values view removes the matching entries from the map itself.
        RUNS.values().removeIf(run -> run.tick(now) > 200);
        for (Run run : RUNS.values()) {
            if (run.drawn) {
                make(run, run.tick(now));
            }
        }
    }

    /**
     * Births and petals catch up to {@code t} rather than trust every tick to
     * arrive.
     */
    private static void make(Run run, int t) {
        Minecraft mc = Minecraft.getInstance();
        // Births run one tick ahead of t and resume after run.made, which starts at -1. For
        // example, the first call at t = 0 handles birth ticks 0 and 1, and a later call at t = 3
        // after a skipped tick handles ticks 2 through 4. A negative t, which means the cast tick
        // is still ahead, handles nothing.
        int due = t + 1;
        for (int k = run.made + 1; k <= due; k++) {
            for (int r = 0; r < SenbonzakuraReleaseMotion.RING_AT.length; r++) {
                // A fresh local is needed because the lambda can only capture an effectively final
                // value and r changes on each pass.
                int ring = r;
                // Ring r is born 19 ticks after its RING_AT offset; each blade gets its own ring
                // at its riseAt tick.
                if (k == 19 + SenbonzakuraReleaseMotion.RING_AT[r]) {
                    ripple(run, tt -> SenbonzakuraReleaseMotion.ringAt(ring, tt));
                }
            }
            for (SenbonzakuraReleaseMotion.Blade b : run.blades) {
                if (k == b.riseAt()) {
                    ripple(run, tt -> SenbonzakuraReleaseMotion.bladeRingAt(b, tt));
                }
            }
        }
        // Taking the maximum keeps made from moving backwards if game time ever reads lower than
        // before.
        run.made = Math.max(run.made, due);
        SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
        // Without petal sprites, the petals stay queued, so they can still spawn on a later tick
        // once the sprites exist; the ripple births above are already counted as made.
        if (sprites == null || mc.level == null) {
            return;
        }
        Iterator<SenbonzakuraPetalMotion.Petal> it = run.petals.iterator();
        while (it.hasNext()) {
            SenbonzakuraPetalMotion.Petal petal = it.next();
            // Petals born after due wait in the list. A due petal is removed either way, but it
            // only spawns if it is still alive: born 30 with life 40 spawns at t = 60, since 70 >
            // 60, and is dropped at t = 75.
            if (petal.born() > due) {
                continue;
            }
            it.remove();
            if (petal.born() + petal.life() > t) {
                mc.particleEngine.add(new SenbonzakuraPetalParticle(
                        mc.level, sprites, run.frame, petal, SenbonzakuraMaterials.PARTICLES));
            }
        }
    }

    private static void ripple(Run run, IntFunction<SenbonzakuraReleaseMotion.Pose> pose) {
        Minecraft mc = Minecraft.getInstance();
        // Without captured sprites or a level, the ripple is skipped for good, because make has
        // already counted its birth tick.
        if (ripples == null || mc.level == null) {
            return;
        }
        mc.particleEngine.add(new SenbonzakuraReleaseParticle(mc.level, ripples, run.frame, pose, 4));
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Both keys are cleared at the start of every frame, so that data from an earlier frame is
        // never drawn after its run ends or the model is missing.
        event.getRenderState().setRenderData(MESHES, null);
        event.getRenderState().setRenderData(BURNS, null);
        if (RUNS.isEmpty() || katana == null) {
            return;
        }
        // When the dissolve shader is active, the main sword is sent to the burn path instead of
        // the plain mesh. Blades use the plain mesh in both cases.
        boolean dissolve = DeathdealingDraw.shaderActive();
        List<double[]> burns = new ArrayList<>();
        // Partial tick is added so that sword motion is smooth between game ticks; the window of 0
        // to 190 ticks below matches the facing hold.
        double now = event.getLevel().getGameTime() + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<SenbonzakuraReleaseMotion.Quad> quads = new ArrayList<>();
        List<double[]> packed = new ArrayList<>();
        // The whole field is packed into a single buffer and drawn once per pass.
        for (Run run : RUNS.values()) {
            if (!run.drawn) {
                continue;
            }
            double t = now - run.startTick;
            if (t < 0 || t > 190.0) {
                continue;
            }
            quads.clear();
            SenbonzakuraReleaseMotion.Placement sword = SenbonzakuraReleaseMotion.swordAt(t);
            double front = sword == null ? -1.0 : SenbonzakuraReleaseMotion.swordBurnFront(katana, t);
            // A missing sword gives a front of -1 and skips both branches. A negative front or an
            // inactive shader draws the plain mesh. Either path stops drawing the sword once the
            // front passes 1.1.
            if (sword != null && front >= 0.0 && dissolve) {
                if (front <= 1.1) {
                    burns.add(burn(run, sword, front, event.getLevel()));
                }
            } else if (sword != null && front <= 1.1) {
                SenbonzakuraReleaseMotion.swordMesh(katana, sword, quads);
            }
            for (SenbonzakuraReleaseMotion.Blade b : run.blades) {
                SenbonzakuraReleaseMotion.BladeState st = SenbonzakuraReleaseMotion.bladeAt(b, t);
                if (st != null) {
                    SenbonzakuraReleaseMotion.bladeMesh(katana, b, st, quads);
                }
            }
            if (quads.isEmpty()) {
                continue;
            }
            // World position and UV per corner, then the normal.
            double[] out = new double[quads.size() * STRIDE];
            // Each quad takes STRIDE, that is 23 doubles: four corners of five values, then three
            // for the normal. Ten quads give an array of 230.
            int o = 0;
            for (SenbonzakuraReleaseMotion.Quad q : quads) {
                for (int k = 0; k < 4; k++) {
                    // The frame maps caster-local coordinates to world space, including the
                    // caster's yaw and the scale set in Run.
                    Vec3 w = run.frame.toWorld(q.p()[k][0], q.p()[k][1], q.p()[k][2]);
                    out[o++] = w.x;
                    out[o++] = w.y;
                    out[o++] = w.z;
                    out[o++] = q.uv()[k][0];
                    out[o++] = q.uv()[k][1];
                }
                Vec3 n = run.frame.directionToWorld(q.n()[0], q.n()[1], q.n()[2]);
                out[o++] = n.x;
                out[o++] = n.y;
                out[o++] = n.z;
            }
            packed.add(out);
        }
        if (!burns.isEmpty()) {
            event.getRenderState().setRenderData(BURNS, burns);
        }
        if (packed.isEmpty()) {
            return;
        }
        // The per-run arrays are concatenated in order into one array, so that submit makes a
        // single geometry call for every drawn run.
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
     * Pack the one sword mid-flight, with its burn front, the caster's reiatsu
     * colour and each corner's rest position.
     */
    private static double[] burn(Run run, SenbonzakuraReleaseMotion.Placement sword, double front, Level level) {
        // A fresh list is used so that the shared quads list of extract is not touched. A caster
        // that is no longer loaded on this client gets a fixed fallback colour.
        List<SenbonzakuraReleaseMotion.Quad> quads = SenbonzakuraReleaseMotion.swordMesh(
                katana, sword, new ArrayList<>());
        Entity caster = level.getEntity(run.casterId);
        float[] rgb = caster != null
                ? DeathdealingLook.reiatsu(caster)
                : new float[]{1.0f, 0.75f, 0.85f};
        // front | rgb | quad count, then per quad its four corners (world
        // position, UV, rest position) and the normal.
        double[] out = new double[BURN_HEAD + quads.size() * BURN_STRIDE];
        out[0] = front;
        out[1] = rgb[0];
        out[2] = rgb[1];
        out[3] = rgb[2];
        // Slot BURN_HEAD - 1, index 4, holds the quad count that submitBurns reads back. Each quad
        // then takes 31 doubles, so two quads give 5 + 62 = 67.
        out[BURN_HEAD - 1] = quads.size();
        int o = BURN_HEAD;
        for (SenbonzakuraReleaseMotion.Quad q : quads) {
            for (int k = 0; k < 4; k++) {
                Vec3 w = run.frame.toWorld(q.p()[k][0], q.p()[k][1], q.p()[k][2]);
                // The two rest coordinates of each corner are stored beside it and become the
                // overlay value in submitBurns, scaled by BURN_SCALE.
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
     * Submit the galaxy dissolve for each sword in flight.
     */
    private static void submitBurns(SubmitCustomGeometryEvent event, List<double[]> burns, Vec3 camera) {
        ClientLevel level = Minecraft.getInstance().level;
        // Game time is wrapped every 24000 ticks and converted to seconds, which keeps the float
        // small enough to stay precise; for example, tick 24010 gives 0.5.
        float time = level == null ? 0.0f : (level.getGameTime() % 24000L) / 20.0f;
        for (double[] data : burns) {
            // The quad count comes from the head written by burn; a sword with no quads is
            // skipped.
            int count = (int) data[BURN_HEAD - 1];
            if (count <= 0) {
                continue;
            }
            float form = (float) Math.clamp(data[0] * BURN_SCALE / BURN_REACH, 0.0, 0.999);
            float[] rgb = {(float) data[1], (float) data[2], (float) data[3]};
            BiConsumer<PoseStack.Pose, VertexConsumer> geometry = (pose, out) -> {
                for (int q = 0; q < count; q++) {
                    int b = BURN_HEAD + q * BURN_STRIDE;
                    // The normal is already in world space.
                    float nx = (float) data[b + 28];
                    float ny = (float) data[b + 29];
                    float nz = (float) data[b + 30];
                    for (int k = 0; k < 4; k++) {
                        // Each corner's seven values are x y z, u v and the two rest coordinates,
                        // in that order.
                        int v = b + k * 7;
                        out.addVertex(
                                (float) (data[v] - camera.x),
                                (float) (data[v + 1] - camera.y),
                                (float) (data[v + 2] - camera.z),
                                0xFFFFFFFF,
                                (float) data[v + 3],
                                (float) data[v + 4],
                                DeathdealingRender.restOverlay(
                                        (float) data[v + 5] * BURN_SCALE,
                                        (float) data[v + 6] * BURN_SCALE),
                                DeathdealingRender.restLight(0.0f),
                                nx, ny, nz);
                    }
                }
            };
            // One material is built per sword per frame, tinted with the caster's colour and
            // carrying the form value.
            DeathdealingMaterial material = DeathdealingLook.galaxy(geometry,
                    TEXTURE, MODE_TINTED, time,
                    1.0f, form,
                    0.0f, 0.0f, 0.0f, 0.0f,
                    new float[]{0.0f, 0.0f, 0.0f},
                    1.0f,
                    false,
                    rgb, new float[]{1.0f, 1.0f, 1.0f},
                    0.0f)
                    .set(2, 0.0f, 0.0f, 0.0f, -BURN_REACH)
                    .rgb(3, rgb, 0.0f)
                    .writesSceneDepth(true)
                    .bridgeDepthPrepass(true)
                    .build();
            // Indices 5 to 7 are the world position of the first corner of the first quad; its
            // squared distance to the camera is passed to the submit node.
            double dx = data[5] - camera.x;
            double dy = data[6] - camera.y;
            double dz = data[7] - camera.z;
            event.getSubmitNodeCollector().order(ORDER).submitSpecial(
                    ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    new ReiatsuSubmitNode(IDENTITY_POSE, TEXTURE, DeathdealingRender.state(rgb),
                            ReiatsuRenderContext.WORLD, material, dx * dx + dy * dy + dz * dz,
                            "kageyoshi_release_sword_burn"));
        }
    }

    /**
     * Burn swords are submitted before the plain meshes, and both use ORDER. Vertex positions are
     * made camera-relative by subtracting the camera position.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<double[]> burns = event.getLevelRenderState().getRenderData(BURNS);
        if (burns != null && !burns.isEmpty()) {
            submitBurns(event, burns, event.getLevelRenderState().cameraRenderState.pos);
        }
        double[] data = event.getLevelRenderState().getRenderData(MESHES);
        if (data == null || data.length == 0) {
            return;
        }
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        event.getSubmitNodeCollector().order(ORDER).submitCustomGeometry(
                event.getPoseStack(), SenbonzakuraMaterials.katana(TEXTURE), (pose, vb) -> {
                    // The loop stops at the last whole quad, so a trailing partial run of doubles
                    // is ignored.
                    for (int q = 0; q + STRIDE <= data.length; q += STRIDE) {
                        // After the caster rotation, so not forced to world up.
                        float nx = (float) data[q + 5 * 4];
                        float ny = (float) data[q + 5 * 4 + 1];
                        float nz = (float) data[q + 5 * 4 + 2];
                        for (int k = 0; k < 4; k++) {
                            int v = q + k * 5;
                            // The fixed LIGHT value makes the swords render lit whatever the world
                            // light is; the darkness comes from fog alone.
                            vb.addVertex(pose, (float) (data[v] - camera.x),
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

    /**
     * Shows the held sword for the first ticks of the release and empties the
     * hand for the rest of it.
     */
    private static void modifiers(RegisterRenderStateModifiersEvent event) {
        // Only the main arm changes: the run's copied sword is shown for the first 18 ticks, then
        // the hand is empty until tick 190. Outside that window, or when the avatar has no run,
        // the state is left as it is. updateForLiving rebuilds the item render state, so that it
        // matches the swapped stack.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                Run run = RUNS.get(avatar.getId());
                if (run == null) {
                    return;
                }
                // Whole game ticks without the partial tick are used here, so the swap happens on
                // a tick boundary.
                int t = run.tick(avatar.level().getGameTime());
                if (t < 0 || t >= 190) {
                    return;
                }
                ItemStack stack = t < 18 ? run.sword : ItemStack.EMPTY;
                boolean right = state.mainArm == HumanoidArm.RIGHT;
                if (right) {
                    state.rightHandItemStack = stack;
                    Minecraft.getInstance().getItemModelResolver().updateForLiving(
                            state.rightHandItemState, stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, avatar);
                } else {
                    state.leftHandItemStack = stack;
                    Minecraft.getInstance().getItemModelResolver().updateForLiving(
                            state.leftHandItemState, stack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, avatar);
                }
            }
        });
    }

    /**
     * How dark the local view is, 0..1, from the darkest casting field in reach.
     *
     * <p>Only fields on the same side of the world-boss wall as the eye count.
     */
    static double darkness(float partialTick) {
        // Only the weight from dark is returned; the scale is left out.
        return dark(partialTick)[0];
    }

    /**
     * The same darkness plus the scale of the field strongest at this point.
     * A scaled field darkens the view over that many times the distance.
     */
    private static double[] dark(float partialTick) {
        // Without a level or any run, the result is {0, 1}: no darkness at unit scale.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || RUNS.isEmpty()) {
            return new double[]{0.0, 1.0};
        }
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        WorldBossWall.Zone wall = WorldBossWall.zone(mc.level);
        boolean eyeInside = wall != null && wall.inside(eye.x, eye.y, eye.z);
        double t0 = mc.level.getGameTime() + partialTick;
        double best = 0.0;
        double scale = 1.0;
        for (Run run : RUNS.values()) {
            double reach = DARK_REACH * run.scale;
            // A run counts only within DARK_REACH times its scale, for example 128 blocks at scale
            // 2. Its origin is tested half a block up, and it must be on the same side of the wall
            // as the eye. With no wall zone, the side test is skipped.
            if (run.origin.distanceToSqr(eye) > reach * reach
                    || wall != null && wall.inside(run.origin.x, run.origin.y + 0.5, run.origin.z) != eyeInside) {
                continue;
            }
            // The weight comes from the elapsed time including the partial tick. The darkest run
            // wins, and its scale is returned with it.
            double w = SenbonzakuraReleaseMotion.darkness(t0 - run.startTick);
            if (w > best) {
                best = w;
                scale = run.scale;
            }
        }
        return new double[]{best, scale};
    }

    // Pulls both fog planes toward the darkness's near and far by its weight,
    // so the player stands in one unbroken black.
    private static void fog(ViewportEvent.RenderFog event) {
        double[] dark = dark((float) event.getPartialTick());
        double w = dark[0];
        if (w <= 0.0) {
            return;
        }
        // The planes head for 6 and 18 blocks times the field scale, plus the cutscene shift,
        // mixed in by the weight. For example, a far plane of 192 at weight 0.5, scale 1 and no
        // shift becomes 192 + (18 - 192) × 0.5 = 105.
        double shift = SenbonzakuraCutsceneClient.fogShift();
        float near = (float) (6.0 * dark[1] + shift);
        float far = (float) (18.0 * dark[1] + shift);
        event.setNearPlaneDistance((float) (event.getNearPlaneDistance()
                + (near - event.getNearPlaneDistance()) * w));
        event.setFarPlaneDistance((float) (event.getFarPlaneDistance()
                + (far - event.getFarPlaneDistance()) * w));
    }

    /**
     * Each channel is mixed from the current fog colour toward DARK_COLOUR by the darkness weight;
     * a weight of 0 or less leaves the fog unchanged.
     */
    private static void fogColour(ViewportEvent.ComputeFogColor event) {
        double w = darkness((float) event.getPartialTick());
        if (w <= 0.0) {
            return;
        }
        event.setRed((float) (event.getRed() + (DARK_COLOUR[0] - event.getRed()) * w));
        event.setGreen((float) (event.getGreen() + (DARK_COLOUR[1] - event.getGreen()) * w));
        event.setBlue((float) (event.getBlue() + (DARK_COLOUR[2] - event.getBlue()) * w));
    }

    /**
     * Per-caster state built once from a start payload; the tick listener, extract, the fog
     * listeners and the avatar modifier all read it.
     */
    private static final class Run {

        final int casterId;
        final long startTick;
        final Vec3 origin;
        final ItemStack sword;
        /** Move scale of the caster. */
        final double scale;
        final SenbonzakuraPetalParticle.Frame frame;
        final List<SenbonzakuraReleaseMotion.Blade> blades;
        final List<SenbonzakuraPetalMotion.Petal> petals = new ArrayList<>();

        /** Whether this run is drawn at all. */
        final boolean drawn;

        /**
         * The last birth tick that make has handled; -1 means none, so the first call starts at
         * tick 0.
         */
        int made = -1;

        /**
         * The sword stack is copied into the run. Without a shape the run has no blades and is
         * never drawn. Petals are only built for drawn runs, so a run that is not drawn spawns
         * nothing.
         */
        Run(SenbonzakuraReleasePayload payload, SenbonzakuraReleaseMotion.Katana shape, boolean drawn, double scale) {
            this.casterId = payload.casterId();
            this.startTick = payload.tick();
            this.origin = payload.origin();
            this.sword = payload.sword().copy();
            this.scale = scale;
            this.frame = SenbonzakuraPetalParticle.Frame.caster(origin, payload.yaw(), startTick, payload.castId(), () -> null)
                    .scaled(scale);
            // Blade spacing depends on the caster's scale through rowStep, and the blade layout is
            // seeded from the cast id.
            this.blades = shape == null ? List.of()
                    : SenbonzakuraReleaseMotion.blades(payload.castId(), shape,
                            SenbonzakuraReleaseMotion.rowStep(scale));
            this.drawn = drawn && shape != null;
            if (this.drawn) {
                for (SenbonzakuraReleaseMotion.Blade b : blades) {
                    petals.addAll(SenbonzakuraReleaseMotion.bladePetals(payload.castId(), shape, b));
                }
            }
        }

        /**
         * Elapsed whole ticks since the cast tick, negative when the cast tick is still ahead.
         */
        int tick(long gameTime) {
            return (int) (gameTime - startTick);
        }
    }
}
