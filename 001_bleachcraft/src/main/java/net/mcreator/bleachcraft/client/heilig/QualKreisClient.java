/*
 * Plays the client side of each Qual Kreis cast: visual models, captured blocks, sounds,
 * particles, camera shake, and movement and input freezes for the local player. accept turns
 * server payloads into entries in ACTIVE, keyed by caster id. A client tick listener fires each
 * cast's timed sounds and particles and drops casts that have finished. Each frame, extract turns
 * every live cast into render submissions and stores them in the level render state under FRAMES,
 * and submit later reads them back and draws them. ACTIVE, activeLevel and the two freeze
 * deadlines are static state shared by all of these listeners, which are registered once, on the
 * first payload.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.QualKreisMath;
import net.mcreator.bleachcraft.ability.quincy.SchattenMath;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.QualKreisPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side presentation for Qual Kreis: bow pillars, strands, arrows, captured slabs, sounds,
 * camera shake and the local movement/interaction freezes.
 */
public final class QualKreisClient {
    /**
     * Cap on concurrent casts: a START that arrives while 16 casts from other casters are live is
     * dropped. The caster's own old cast is removed first, so restarting never counts against the
     * cap.
     */
    static final int MAX_CASTS = 16;
    /**
     * Compared squared, as 160 × 160 = 25600, against the camera distance both per cast and per
     * submission.
     */
    static final double RENDER_DISTANCE = 160.0;
    /**
     * Shake falls off linearly with eye distance from the anchor: full at the anchor, half at 12
     * blocks, none from 24 blocks on.
     */
    static final double SHAKE_RANGE = 24.0;
    /**
     * Uniform scale applied to the filament model.
     */
    static final float PLAYER_RENDER_SCALE = 0.9375F;

    /**
     * Every seam vertex uses UV (0.5, 0.5), so the strips sample this texture at a single point,
     * tinted by the seam colour.
     */
    private static final Identifier SEAM_TEXTURE =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/blut_vene_anhaben_fallback.png");
    /**
     * Slot through which extract hands the frame list to submit. Each extract first resets it to
     * null, so a frame with nothing to show draws no stale data.
     */
    private static final ContextKey<List<Object>> FRAMES =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "qual_kreis_frames"));
    /**
     * One cast per caster entity id; a new START for the same caster replaces the old cast.
     */
    private static final Map<Integer, Cast> ACTIVE = new HashMap<>();
    /**
     * Filled lazily by renderer(), one renderer per kind.
     */
    private static final Map<QualKreisVfxRenderer.Kind, QualKreisVfxRenderer> RENDERERS =
            new EnumMap<>(QualKreisVfxRenderer.Kind.class);
    /**
     * Shared source for hit-pitch jitter and particle spread.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * The level the current casts belong to; switching to another level clears every cast.
     */
    private static ClientLevel activeLevel;
    private static boolean registered;
    // Game ticks until which the local player is frozen as caster or as target.
    private static long casterFreezeUntil = Long.MIN_VALUE;
    /**
     * A single deadline is shared by all casts that target the local player.
     */
    private static long targetFreezeUntil = Long.MIN_VALUE;

    private QualKreisClient() {
    }

    /**
     * Registers the listeners before checking the level, so they exist even when the first payload
     * arrives with no level loaded. CANCEL keeps the cast in ACTIVE so its fade-out clips can play
     * until finished() drops it. CLEAR removes the cast at once.
     */
    public static void accept(QualKreisPayload payload) {
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || payload == null) {
            return;
        }
        ensureLevel(level);
        int id = payload.casterId();
        switch (payload.phase()) {
            case START -> {
                Cast old = ACTIVE.remove(id);
                if (old != null) {
                    old.stop(mc);
                }
                // The old cast was already removed above, so this counts only other casters.
                if (ACTIVE.size() >= MAX_CASTS) {
                    return;
                }
                Cast cast = new Cast(level, payload);
                ACTIVE.put(id, cast);
                // Hold the caster facing the anchor until the release has ended.
                long releaseEnd = payload.gameTime() + QualKreisMath.ticks(3.5);
                // Passes the facing yaw with pitch 0, so the caster is held level, not looking up
                // or down.
                AbilityFacingHold.hold(id, cast.facingYaw, 0.0F, releaseEnd);
                if (mc.player != null && mc.player.getId() == id) {
                    casterFreezeUntil = releaseEnd;
                }
                // A crushing cast holds the target until 6.035 s, the point where the slabs
                // crumble; a plain cast holds it until 3.8 s.
                if (mc.player != null && mc.player.getId() == payload.targetId()) {
                    targetFreezeUntil = payload.gameTime() + QualKreisMath.ticks(
                            payload.crush() ? 6.035 : 3.8);
                }
            }
            case CANCEL -> {
                Cast cast = ACTIVE.get(id);
                if (cast != null) {
                    cast.cancel(payload.gameTime(), mc);
                }
                AbilityFacingHold.release(id);
                if (mc.player != null && mc.player.getId() == id) {
                    casterFreezeUntil = Long.MIN_VALUE;
                }
                // Reset whichever cast set it, because the deadline is not tracked per cast.
                targetFreezeUntil = Long.MIN_VALUE;
            }
            case CLEAR -> {
                Cast cast = ACTIVE.remove(id);
                if (cast != null) {
                    cast.stop(mc);
                }
                AbilityFacingHold.release(id);
                if (mc.player != null && mc.player.getId() == id) {
                    casterFreezeUntil = Long.MIN_VALUE;
                }
                targetFreezeUntil = Long.MIN_VALUE;
            }
        }
    }

    /**
     * Creates the renderer on first use by passing the kind to its constructor.
     */
    static QualKreisVfxRenderer renderer(QualKreisVfxRenderer.Kind kind) {
        return RENDERERS.computeIfAbsent(kind, QualKreisVfxRenderer::new);
    }

    /** Rotation whose local +Y axis points along {@code axis}. */
    static Quaternionf yAlong(Vec3 axis) {
        org.joml.Vector3f y = new org.joml.Vector3f(
                (float) axis.x, (float) axis.y, (float) axis.z).normalize();
        org.joml.Vector3f x = new org.joml.Vector3f(0, 1, 0).cross(y);
        if (x.lengthSquared() < 1e-6F) {
            x.set(1, 0, 0);
        } else {
            x.normalize();
        }
        org.joml.Vector3f z = new org.joml.Vector3f(x).cross(y).normalize();
        // Turns the basis matrix into a unit quaternion.
        return new Matrix3f(x, y, z).getNormalizedRotation(new Quaternionf());
    }

    /** Rotation whose local +Z axis points along {@code axis}. */
    static Quaternionf zAlong(Vec3 axis) {
        org.joml.Vector3f z = new org.joml.Vector3f(
                (float) axis.x, (float) axis.y, (float) axis.z).normalize();
        org.joml.Vector3f x = new org.joml.Vector3f(0, 1, 0).cross(z);
        if (x.lengthSquared() < 1e-6F) {
            x.set(1, 0, 0);
        } else {
            x.normalize();
        }
        org.joml.Vector3f y = new org.joml.Vector3f(z).cross(x).normalize();
        return new Matrix3f(x, y, z).getNormalizedRotation(new Quaternionf());
    }

    /**
     * Goes through float vectors, so results carry float precision only.
     */
    static Vec3 rotate(Quaternionf q, Vec3 v) {
        org.joml.Vector3f out = q.transform(new org.joml.Vector3f(
                (float) v.x, (float) v.y, (float) v.z));
        return new Vec3(out.x, out.y, out.z);
    }

    /** Yaw (Minecraft degrees) of the horizontal direction {@code from → to}. */
    static float yawToward(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return Mth.wrapDegrees((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }

    /**
     * The two freeze handlers run at HIGHEST priority, ahead of normal-priority listeners on the
     * same events.
     */
    private static void ensureRegistered() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(QualKreisClient::tick);
        NeoForge.EVENT_BUS.addListener(QualKreisClient::extract);
        NeoForge.EVENT_BUS.addListener(QualKreisClient::submit);
        NeoForge.EVENT_BUS.addListener(QualKreisClient::camera);
        NeoForge.EVENT_BUS.addListener(QualKreisClient::logout);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, QualKreisClient::freezeMovement);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, QualKreisClient::freezeInteraction);
    }

    /**
     * A dead player, or one with no player or level loaded, is never frozen, even while a deadline
     * is pending.
     */
    private static boolean localFrozen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            return false;
        }
        long now = mc.level.getGameTime();
        return now < casterFreezeUntil || now < targetFreezeUntil;
    }

    /**
     * Clears both the key flags and the analogue move vector; clearing only the keys would still
     * leave the computed movement in place.
     */
    private static void freezeMovement(net.neoforged.neoforge.client.event.MovementInputUpdateEvent event) {
        if (!localFrozen()) {
            return;
        }
        event.getInput().keyPresses = net.minecraft.world.entity.player.Input.EMPTY;
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    /**
     * Blocks attack, use and pick key actions, including the hand swing, only while no screen is
     * open.
     */
    private static void freezeInteraction(
            net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        if (localFrozen() && Minecraft.getInstance().gui.screen() == null) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Drops everything when the level is gone. While paused, no cue timing advances and no cast
     * expires.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        if (mc.isPaused()) {
            return;
        }
        double now = mc.level.getGameTime();
        // Uses an explicit iterator so finished casts can be removed during the walk.
        Iterator<Map.Entry<Integer, Cast>> casts = ACTIVE.entrySet().iterator();
        while (casts.hasNext()) {
            Cast cast = casts.next().getValue();
            if (cast.finished(now)) {
                cast.stop(mc);
                casts.remove();
            } else {
                cast.tickEvents(mc, now);
            }
        }
    }

    /**
     * Sums the shake of every cast and converts it to degrees at 12° per unit times the configured
     * strength, capped at 3.5°. One crush impact at its start gives 0.28 × 12 = 3.36°, and a
     * full-size slab landing at the same moment pushes the total past the cap. Pitch, yaw and roll
     * use different sine frequencies and phases so the three axes do not move in step, and roll
     * gets only 40% of the amplitude.
     */
    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != activeLevel || mc.isPaused() || ACTIVE.isEmpty()) {
            return;
        }
        double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
        if (strength <= 0.0) {
            return;
        }
        // Adds the partial tick so the shake moves smoothly between game ticks.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().position();
        double amplitude = 0.0;
        for (Cast cast : ACTIVE.values()) {
            amplitude += cast.shake(now, eye);
        }
        if (amplitude <= 1.0e-4) {
            return;
        }
        double w = now * 4.5;
        double degrees = Math.min(3.5, amplitude * 12.0 * strength);
        event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1.0) * degrees));
        event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
        event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2.0) * degrees * 0.4));
    }

    /**
     * Runs once per frame: samples every cast at the interpolated time and publishes an immutable
     * snapshot for submit.
     */
    private static void extract(ExtractLevelRenderStateEvent event) {
        event.getRenderState().setRenderData(FRAMES, null);
        if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) {
            return;
        }
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = event.getLevel().getGameTime() + partial;
        Vec3 camera = event.getCamera().position();
        List<Object> out = new ArrayList<>();
        for (Cast cast : ACTIVE.values()) {
            cast.extract(out, event, now, partial, camera);
        }
        if (!out.isEmpty()) {
            event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
        }
    }

    /**
     * Draws the three submission types. Blocks are moved to a camera-relative position, rotated
     * and scaled, then shifted by −0.5 so the unit-cube model is centred on the position. Seam
     * strips are drawn in slab-centroid coordinates at full brightness (0xF000F0), with a fixed up
     * normal.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        List<Object> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) {
            return;
        }
        CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
        Vec3 camera = cameraState.pos;
        PoseStack pose = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        for (Object frame : frames) {
            if (frame instanceof VfxSubmission vfx) {
                renderer(vfx.kind).performRenderPass(vfx.state, pose, collector, cameraState);
            } else if (frame instanceof BlockSubmission block) {
                pose.pushPose();
                pose.translate(
                        block.position.x - camera.x,
                        block.position.y - camera.y,
                        block.position.z - camera.z);
                pose.mulPose(block.rotation);
                pose.scale(block.scale, block.scale, block.scale);
                pose.translate(-0.5F, -0.5F, -0.5F);
                collector.submitMovingBlock(pose, block.state, 0);
                pose.popPose();
            } else if (frame instanceof SeamSubmission seam) {
                pose.pushPose();
                pose.translate(
                        seam.position.x - camera.x,
                        seam.position.y - camera.y,
                        seam.position.z - camera.z);
                pose.mulPose(seam.rotation);
                float[] q = seam.quads;
                int color = seam.color;
                collector.submitCustomGeometry(pose,
                        RenderTypes.entityTranslucent(SEAM_TEXTURE),
                        (p, buffer) -> {
                            // Three floats per vertex. seamQuads emits four vertices per strip,
                            // matching the quad layout.
                            for (int v = 0; v < q.length / 3; v++) {
                                buffer.addVertex(p, q[v * 3], q[v * 3 + 1], q[v * 3 + 2])
                                        .setColor(color)
                                        .setUv(0.5F, 0.5F)
                                        .setOverlay(OverlayTexture.NO_OVERLAY)
                                        .setLight(0x00F000F0)
                                        .setNormal(0.0F, 1.0F, 0.0F);
                            }
                        });
                pose.popPose();
            }
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Compares by identity, so a reloaded level counts as a change.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    /**
     * Stops each cast's loop and facing hold before dropping it, then resets both freeze
     * deadlines.
     */
    static void clear() {
        Minecraft mc = Minecraft.getInstance();
        for (Cast cast : ACTIVE.values()) {
            cast.stop(mc);
        }
        ACTIVE.clear();
        activeLevel = null;
        casterFreezeUntil = Long.MIN_VALUE;
        targetFreezeUntil = Long.MIN_VALUE;
    }

    /**
     * A GeckoLib render state already filled for one renderer kind.
     */
    private record VfxSubmission(
            QualKreisVfxRenderer.Kind kind,
            com.geckolib.renderer.base.GeoRenderState state) {
    }

    /**
     * One captured block, already posed in world space.
     */
    private record BlockSubmission(
            Vec3 position,
            Quaternionf rotation,
            float scale,
            MovingBlockRenderState state) {
    }

    /**
     * Seam strip vertices relative to position, with packed ARGB colour.
     */
    private record SeamSubmission(
            Vec3 position,
            Quaternionf rotation,
            float[] quads,
            int color) {
    }

    /** A captured block slab carried by one crushing arrow. */
    private static final class Slab {
        /**
         * Arrow index, matched against the crush shot with the same k.
         */
        final int k;
        final List<BlockPos> positions;
        final List<BlockState> states;
        /**
         * Centroid of the captured blocks; all local offsets, seams and arrowLocal are measured
         * from it.
         */
        final Vec3 c0;
        /**
         * Horizontal unit direction from the anchor to the strike point, falling back to +Z when
         * the strike lies straight above or below the anchor.
         */
        final Vec3 out;
        final QualKreisMath.SlabVariation variation;
        final QualKreisMath.SlabTimes times;
        final QualKreisMath.ShellPose shell;
        final Quaternionf tilt;
        final Quaternionf turn;
        final Vec3 strike;
        /**
         * The arrow's nock end relative to c0, so rotating it by the slab pose keeps the arrow
         * stuck in the moving slab.
         */
        final Vec3 arrowLocal;
        final Vec3 land;
        /**
         * Precomputed once, because the slab's block set never changes after capture.
         */
        final float[] seams;
        /**
         * One-shot flags so each dust burst fires once per slab.
         */
        boolean tearDust;
        boolean slamDust;
        boolean crumbleDust;

        /**
         * The order matters: strike must be set before out, and out before shell and tilt. turn
         * applies the landing stab on top of the lift tilt.
         */
        Slab(int k, List<BlockPos> positions, List<BlockState> states,
                QualKreisMath.Hitbox hb, Vec3 anchor, QualKreisMath.CrushShot shot) {
            this.k = k;
            this.positions = positions;
            this.states = states;
            this.c0 = QualKreisMath.centroid(positions);
            this.strike = anchor.add(shot.strike());
            this.out = QualKreisMath.safeNormalize(new Vec3(
                    strike.x - anchor.x, 0.0, strike.z - anchor.z), new Vec3(0.0, 0.0, 1.0));
            this.variation = QualKreisMath.slabVariation(k);
            this.times = QualKreisMath.slabTimes(k, shot.release(), shot.embed());
            this.shell = QualKreisMath.shellPose(hb, anchor, k, out, positions);
            this.tilt = QualKreisMath.liftTilt(out, variation.sizeNorm());
            this.turn = QualKreisMath.stabTurn(shot.land()).mul(new Quaternionf(tilt));
            this.land = shot.land();
            this.arrowLocal = anchor.add(shot.nockEnd()).subtract(c0);
            this.seams = seamQuads(positions, c0);
        }

        /**
         * Callers treat a null result as the slab not being posed at s, then switch to crumble or
         * draw nothing.
         */
        QualKreisMath.SlabPose pose(double s) {
            return QualKreisMath.slabPose(times, variation, k, c0, out, tilt, turn, shell, s);
        }

        /** Seam strips along the edges of exposed block faces, relative to {@code c0}. */
        static float[] seamQuads(List<BlockPos> blocks, Vec3 c0) {
            Set<Long> set = new HashSet<>();
            for (BlockPos b : blocks) {
                set.add(b.asLong());
            }
            List<Float> out = new ArrayList<>();
            // w is the strip width. e lifts the strips 0.004 off the face so they sit just outside
            // the block surface.
            float w = 0.05F;
            float e = 0.004F;
            int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            for (BlockPos b : blocks) {
                for (int[] d : dirs) {
                    if (set.contains(BlockPos.asLong(b.getX() + d[0], b.getY() + d[1], b.getZ() + d[2]))) {
                        continue;
                    }
                    // Tangential axes of this face.
                    int ax = d[0] != 0 ? 1 : 0;
                    int bx = d[2] != 0 ? 1 : 2;
                    if (d[1] != 0) {
                        ax = 0;
                        bx = 2;
                    }
                    float[] base = {
                            (float) (b.getX() - c0.x),
                            (float) (b.getY() - c0.y),
                            (float) (b.getZ() - c0.z)};
                    float[] center = {
                            base[0] + 0.5F + d[0] * (0.5F + e),
                            base[1] + 0.5F + d[1] * (0.5F + e),
                            base[2] + 0.5F + d[2] * (0.5F + e)};
                    // Edges 0 and 1 run along ax at −0.5 and +0.5 on bx; edges 2 and 3 run along
                    // bx. offs moves the inner side by w toward the face centre, so the side at
                    // −0.5 spans −0.5 to −0.45.
                    for (int edge = 0; edge < 4; edge++) {
                        boolean alongA = edge < 2;
                        float side = edge % 2 == 0 ? -0.5F : 0.5F;
                        int along = alongA ? ax : bx;
                        int across = alongA ? bx : ax;
                        float[][] corners = new float[4][3];
                        // A strip of width w running the full length of this edge, inset from it.
                        float[] lens = {-0.5F, 0.5F, 0.5F, -0.5F};
                        float[] offs = {side, side, side - Math.signum(side) * w, side - Math.signum(side) * w};
                        for (int c = 0; c < 4; c++) {
                            corners[c] = center.clone();
                            corners[c][along] += lens[c];
                            corners[c][across] += offs[c];
                        }
                        for (float[] c : corners) {
                            out.add(c[0]);
                            out.add(c[1]);
                            out.add(c[2]);
                        }
                    }
                }
            }
            // Unboxes into the flat array that the seam submission consumes.
            float[] q = new float[out.size()];
            for (int i = 0; i < q.length; i++) {
                q[i] = out.get(i);
            }
            return q;
        }
    }

    /**
     * One cast's timeline, measured in seconds since startTick. It owns the persistent animation
     * objects, the cue bookkeeping and the captured slabs, and holds the only handle to its loop
     * sound.
     */
    private static final class Cast {
        final int id;
        final int targetId;
        /**
         * Time origin for seconds(); the payload's server game time.
         */
        final long startTick;
        final Vec3 anchor;
        final double bearing0;
        final QualKreisMath.Hitbox hb;
        /**
         * Per-pillar foot heights, indexed by k from 0 to 7.
         */
        final double[] footY;
        final boolean crush;
        final float facingYaw;
        final double lean;
        /**
         * Only one of shots and crushShots is filled, depending on crush; the other stays empty.
         */
        final List<QualKreisMath.Shot> shots;
        final List<QualKreisMath.CrushShot> crushShots;
        final List<Slab> slabs = new ArrayList<>();

        /**
         * One object per pillar index, reused every frame so the renderer keeps per-object
         * animation state.
         */
        final QualKreisVfxObject[] pillars = new QualKreisVfxObject[8];
        final QualKreisVfxObject[] strands = new QualKreisVfxObject[8];
        final QualKreisVfxObject[] arrows = new QualKreisVfxObject[8];
        final QualKreisVfxObject[] hits = new QualKreisVfxObject[8];
        final QualKreisVfxObject filament = new QualKreisVfxObject();
        final QualKreisVfxObject impact = new QualKreisVfxObject();
        /**
         * Keys of cues already handled, as used by due() and the loop start.
         */
        final Set<String> played = new HashSet<>();
        /**
         * NaN means not cancelled; otherwise the cast second at which the cancel took effect.
         */
        double cancelSeconds = Double.NaN;
        /** The one looping bind sound; stopped explicitly, never fire-and-forget. */
        BindLoop loop;
        /**
         * Defaults used when the caster is not a loaded LivingEntity at construction.
         */
        ReiatsuProfileSnapshot profile = ReiatsuProfileSnapshot.capture(null);
        int color = 0x00BFFF;

        /**
         * Captures the caster's colour profile and facing once, at start. If the caster entity is
         * not loaded, facing is taken from the k = 0 foot position toward the anchor. Slab entries
         * with no blocks, or with no crush shot of the same k, are skipped.
         */
        Cast(ClientLevel level, QualKreisPayload payload) {
            this.id = payload.casterId();
            this.targetId = payload.targetId();
            this.startTick = payload.gameTime();
            this.anchor = payload.anchor();
            this.bearing0 = payload.bearing0();
            this.hb = payload.hitbox();
            this.footY = payload.footYs();
            this.crush = payload.crush();
            this.lean = QualKreisMath.bowLean(hb, crush);
            this.shots = crush ? List.of() : QualKreisMath.volley(hb, bearing0, footY);
            this.crushShots = crush ? QualKreisMath.crushVolley(
                    hb, bearing0, footY, payload.strikeYs()) : List.of();
            for (int k = 0; k < 8; k++) {
                pillars[k] = new QualKreisVfxObject();
                strands[k] = new QualKreisVfxObject();
                arrows[k] = new QualKreisVfxObject();
                hits[k] = new QualKreisVfxObject();
            }
            Entity caster = level.getEntity(id);
            Vec3 from = caster != null ? caster.position()
                    : anchor.add(QualKreisMath.footOffset(hb, 0, bearing0));
            this.facingYaw = yawToward(from, anchor);
            if (caster instanceof LivingEntity living) {
                AppearanceVariables appearance = AppearanceVariables.get(living);
                this.profile = ReiatsuProfileSnapshot.capture(appearance);
                this.color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0x00FFFFFF;
            }
            if (crush) {
                for (QualKreisPayload.SlabBlocks blocks : payload.slabs()) {
                    if (blocks.positions().length == 0) {
                        continue;
                    }
                    QualKreisMath.CrushShot shot = crushShots.stream()
                            .filter(s -> s.k() == blocks.k())
                            .findFirst()
                            .orElse(null);
                    if (shot == null) {
                        continue;
                    }
                    List<BlockState> states = new ArrayList<>();
                    for (int stateId : blocks.states()) {
                        states.add(Block.stateById(stateId));
                    }
                    slabs.add(new Slab(blocks.k(), blocks.blockPositions(), states, hb, anchor, shot));
                }
            }
        }

        /**
         * 20 ticks per second; a tick 70 after start gives 3.5 s.
         */
        double seconds(double now) {
            return (now - startTick) / 20.0;
        }

        boolean cancelled(double s) {
            return !Double.isNaN(cancelSeconds) && s >= cancelSeconds;
        }

        /**
         * Clamped at 0, so a cancel stamped before the start tick cancels from the very beginning.
         */
        void cancel(long tick, Minecraft mc) {
            this.cancelSeconds = Math.max(0.0, (tick - startTick) / 20.0);
            stopLoop(mc);
            play(BleachSounds.HEILIG_QUAL_KREIS_CANCEL, anchor.add(0.0, 1.0, 0.0), 1.0F, 1.0F);
        }

        /**
         * A cancelled cast lingers 1 s for its fade clips. Otherwise it ends 0.5 s after the
         * sequence length, or when its start lies more than 40 s in the future, which is 800
         * ticks.
         */
        boolean finished(double now) {
            double s = seconds(now);
            if (!Double.isNaN(cancelSeconds)) {
                return s > cancelSeconds + 1.0;
            }
            return s > QualKreisMath.sequenceSeconds(crush) + 0.5 || s < -40.0;
        }

        void stop(Minecraft mc) {
            stopLoop(mc);
            AbilityFacingHold.release(id);
        }

        void stopLoop(Minecraft mc) {
            if (loop != null && mc != null) {
                mc.getSoundManager().stop(loop);
            }
            loop = null;
        }

        /**
         * Marks the key once s reaches its time, but reports it due only within 0.5 s of that
         * time. A cue with at = 3.0 first seen at s = 3.05 plays; first seen at s = 3.6, it is
         * consumed silently and never plays.
         */
        boolean due(String key, double at, double s) {
            if (s < at || played.contains(key)) {
                return false;
            }
            played.add(key);
            return s - at < 0.5;
        }

        /**
         * Runs every unpaused client tick and plays each sound cue at most once.
         */
        void tickEvents(Minecraft mc, double now) {
            double s = seconds(now);
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }
            // A cancelled cast plays no further cues.
            if (cancelled(s)) {
                return;
            }
            Entity caster = level.getEntity(id);
            // Sounds from the caster come from 1.2 blocks above its feet, or from the anchor when
            // the caster is not loaded.
            Vec3 casterPos = caster != null ? caster.position().add(0.0, 1.2, 0.0) : anchor;
            if (due("cast", 0.3, s)) {
                play(BleachSounds.HEILIG_QUAL_KREIS_CAST, casterPos, 1.0F, 1.0F);
            }
            if (due("erupt", 0.5, s)) {
                play(BleachSounds.HEILIG_QUAL_KREIS_ERUPT, anchor.add(0.0, 1.0, 0.0), 1.0F, 1.0F);
            }
            // One bind loop per cast, started at 0.9 s; it stops itself at the release.
            if (s >= 0.9 && s < 3.0 && loop == null && !played.contains("loop")) {
                played.add("loop");
                loop = new BindLoop(this);
                mc.getSoundManager().play(loop);
            }
            for (int k = 0; k < 8; k++) {
                // Volume and pitch vary with k to stagger the eight form cues. k = 3 gives volume
                // 0.45 × 0.95 ≈ 0.43; k = 4 gives pitch 1.06.
                if (due("form" + k, QualKreisMath.formAt(k), s)) {
                    Vec3 grip = anchor.add(QualKreisMath.footOffset(hb, k, bearing0))
                            .add(0.0, footY[k] + 1.75 * QualKreisMath.pillarScaleV(hb), 0.0);
                    play(BleachSounds.HEILIG_QUAL_KREIS_FORM, grip,
                            0.45F * (0.8F + 0.05F * (k % 4)), 0.94F + 0.03F * (k % 5));
                }
            }
            if (due("release", 3.0, s)) {
                play(BleachSounds.HEILIG_QUAL_KREIS_RELEASE, anchor.add(0.0, 1.5, 0.0), 1.0F, 1.0F);
            }
            for (QualKreisMath.Shot shot : shots) {
                if (due("hit" + shot.k(), shot.arrive(), s)) {
                    play(BleachSounds.HEILIG_QUAL_KREIS_HIT, anchor.add(shot.impact()),
                            0.4F, 0.92F + 0.16F * RANDOM.nextFloat());
                }
            }
            if (crush) {
                // The earliest lift time among the slabs. With no slabs it is NaN, and the pull
                // cue is skipped.
                double firstLift = slabs.stream()
                        .mapToDouble(sl -> sl.times.lifted())
                        .min()
                        .orElse(Double.NaN);
                if (Double.isFinite(firstLift) && due("pull", firstLift, s)) {
                    play(BleachSounds.HEILIG_QUAL_KREIS_DEBRIS_PULL, anchor.add(0.0, 1.0, 0.0), 0.9F, 1.0F);
                }
                for (Slab slab : slabs) {
                    if (due("crush" + slab.k, slab.times.arrive(), s)) {
                        play(BleachSounds.HEILIG_QUAL_KREIS_CRUSH, slab.shell.centre(),
                                (float) (0.45 + 0.55 * slab.variation.sizeNorm()), 1.0F);
                    }
                    // Called each tick; the slab's flags keep each burst one-shot.
                    particles(level, slab, s);
                }
            }
        }

        /**
         * Unlike the sound cues, these bursts are not limited to 0.5 s after their time, so a late
         * first tick still fires them.
         */
        void particles(ClientLevel level, Slab slab, double s) {
            if (slab.states.isEmpty()) {
                return;
            }
            if (!slab.tearDust && s >= slab.times.tear()) {
                slab.tearDust = true;
                burst(level, slab, slab.strike.add(0.0, 0.2, 0.0), new Vec3(0.0, 3.0, 0.0), 10);
            }
            if (!slab.slamDust && s >= slab.times.arrive()) {
                slab.slamDust = true;
                Vec3 contact = slab.shell.centre().subtract(slab.out.scale(0.4));
                burst(level, slab, contact, slab.out.scale(3.0).add(0.0, 2.5, 0.0), 14);
            }
            // Crumble dust: one small burst per two blocks.
            if (!slab.crumbleDust && s >= 6.035) {
                slab.crumbleDust = true;
                // Steps by two, so 5 blocks give bursts at i = 0, 2 and 4: three bursts of 2
                // particles.
                for (int i = 0; i < slab.positions.size(); i += 2) {
                    burst(level, slab, slab.shell.centre(), new Vec3(0.0, 1.5, 0.0), 2);
                }
            }
        }

        /**
         * Cycles through the slab's own block states so the dust shows its blocks. Velocity is the
         * push plus random spread, scaled by 0.12: a push of (0,3,0) averages an upward speed of
         * about (3 + 0.6) × 0.12 ≈ 0.43.
         */
        void burst(ClientLevel level, Slab slab, Vec3 at, Vec3 push, int count) {
            for (int i = 0; i < count; i++) {
                BlockState state = slab.states.get(i % slab.states.size());
                Vec3 v = push.add(
                        RANDOM.nextGaussian() * 1.6,
                        RANDOM.nextDouble() * 1.2,
                        RANDOM.nextGaussian() * 1.6).scale(0.12);
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.x + RANDOM.nextGaussian() * 0.5,
                        at.y + RANDOM.nextGaussian() * 0.4,
                        at.z + RANDOM.nextGaussian() * 0.5,
                        v.x, v.y, v.z);
            }
        }

        /** Shake amplitude from slab arrivals and the crush impact, fading with distance. */
        double shake(double now, Vec3 eye) {
            if (!crush) {
                return 0.0;
            }
            double s = seconds(now);
            if (cancelled(s)) {
                return 0.0;
            }
            double falloff = Math.max(0.0, 1.0 - eye.distanceTo(anchor) / SHAKE_RANGE);
            if (falloff <= 0.0) {
                return 0.0;
            }
            double a = 0.0;
            for (Slab slab : slabs) {
                double age = s - slab.times.arrive();
                if (age >= 0.0 && age < 0.25) {
                    a += (0.04 + 0.08 * slab.variation.sizeNorm()) * (1.0 - age / 0.25);
                }
            }
            double age = s - 4.835;
            if (age >= 0.0 && age < 0.45) {
                a += 0.28 * (1.0 - age / 0.45);
            }
            return a * falloff;
        }

        /**
         * Cuts off the whole cast beyond render distance, then adds the filament, pillars and
         * strands, which run from the start.
         */
        void extract(List<Object> out, ExtractLevelRenderStateEvent event,
                double now, float partial, Vec3 camera) {
            double s = seconds(now);
            if (anchor.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) {
                return;
            }
            ClientLevel level = event.getLevel();
            extractFilament(out, event, s, partial, camera);
            for (int k = 0; k < 8; k++) {
                extractPillar(out, event, k, s, partial, camera);
                extractStrand(out, event, k, s, partial, camera);
            }
            // Arrows, slabs and the impact only appear from the release on, and not after a cancel.
            if (cancelled(s) || s < 3.0) {
                return;
            }
            float arrowScale = (float) QualKreisMath.arrowScale(hb);
            Vector3f arrowScale3 = new Vector3f(arrowScale, arrowScale, arrowScale);
            if (!crush) {
                for (QualKreisMath.Shot shot : shots) {
                    int k = shot.k();
                    if (s >= shot.release() && s < shot.arrive()) {
                        // Plain arrows fly in a straight line: start + dir × elapsed × speed. The
                        // flight clip loops every 0.2 s.
                        Vec3 p = anchor.add(shot.from()).add(shot.dir().scale((s - shot.release()) * shot.speed()));
                        add(out, event, arrows[k], QualKreisVfxRenderer.Kind.ARROW, "qual_kreis_arrow_flight",
                                (s - shot.release()) % 0.2, true, p, yAlong(shot.dir()), arrowScale3, camera, partial,
                                4.0);
                    }
                    double age = s - shot.arrive();
                    if (age >= 0.0 && age < 0.3) {
                        add(out, event, hits[k], QualKreisVfxRenderer.Kind.HIT, "qual_kreis_hit", age, false,
                                anchor.add(shot.impact()), zAlong(shot.dir()), arrowScale3, camera, partial, 3.0);
                    }
                }
                return;
            }
            for (QualKreisMath.CrushShot shot : crushShots) {
                int k = shot.k();
                // Linear search by k; the slab can be absent when its capture was skipped.
                Slab slab = slabs.stream().filter(sl -> sl.k == k).findFirst().orElse(null);
                if (s >= shot.release() && s < shot.embed()) {
                    // u runs from 0 to 1 between release and embed. The 0.001 floor avoids
                    // dividing by zero when both times coincide.
                    double u = (s - shot.release()) / Math.max(0.001, shot.embed() - shot.release());
                    Vec3 p = anchor.add(QualKreisMath.bezier(shot.path(), u));
                    add(out, event, arrows[k], QualKreisVfxRenderer.Kind.ARROW, "qual_kreis_arrow_flight",
                            (s - shot.release()) % 0.2, true, p,
                            yAlong(QualKreisMath.bezierTangent(shot.path(), u)), arrowScale3, camera, partial, 4.0);
                } else if (slab != null && s >= shot.embed() && s < 6.155) {
                    // The pose is clamped just before 6.035 s so the lodged arrow stays on the
                    // slab's last posed position while the slab crumbles.
                    QualKreisMath.SlabPose pose = slab.pose(Math.min(s, 6.034));
                    if (pose != null) {
                        Vec3 p = pose.position().add(rotate(pose.rotation(), slab.arrowLocal));
                        Vec3 dir = rotate(pose.rotation(), slab.land);
                        // Shrinks linearly over 0.12 s after 6.035, down to a floor of 0.01; s =
                        // 6.095 gives half scale. That is why lodging ends at 6.155.
                        float shrink = s < 6.035
                                ? arrowScale
                                : arrowScale * (float) Math.max(0.01, 1.0 - (s - 6.035) / 0.12);
                        add(out, event, arrows[k], QualKreisVfxRenderer.Kind.ARROW, "qual_kreis_arrow_lodge",
                                Math.min(0.3, s - shot.embed()), false, p, yAlong(dir),
                                new Vector3f(shrink, shrink, shrink), camera, partial, 4.0);
                    }
                }
                double age = s - shot.embed();
                if (age >= 0.0 && age < 0.3) {
                    add(out, event, hits[k], QualKreisVfxRenderer.Kind.HIT, "qual_kreis_hit", age, false,
                            anchor.add(shot.strike()), zAlong(shot.land()), arrowScale3, camera, partial, 3.0);
                }
            }
            for (Slab slab : slabs) {
                extractSlab(out, level, slab, s, camera);
            }
            double impactAge = s - 4.835;
            // The impact model plays for 0.7 s from 4.835 s, just above the anchor, with a null
            // rotation.
            if (impactAge >= 0.0 && impactAge < 0.7) {
                float scale = (float) QualKreisMath.impactScale(hb);
                add(out, event, impact, QualKreisVfxRenderer.Kind.IMPACT, "qual_kreis_impact", impactAge,
                        false, anchor.add(0.0, 0.02, 0.0), null, new Vector3f(scale, scale, scale),
                        camera, partial, 8.0);
            }
        }

        /**
         * Shown from 0.3 s to 1.1 s along the caster's arm, from palm toward shoulder. It needs
         * the caster entity loaded and is skipped when the two rig points coincide.
         */
        void extractFilament(List<Object> out, ExtractLevelRenderStateEvent event,
                double s, float partial, Vec3 camera) {
            double age = s - 0.3;
            if (age < 0.0 || age >= 0.8 || cancelled(s)) {
                return;
            }
            Entity caster = event.getLevel().getEntity(id);
            if (caster == null) {
                return;
            }
            Vec3 feet = caster.getPosition(partial);
            double[][] arm = QualKreisMath.castArm(s);
            Vec3 palm = SchattenMath.rigPoint(feet, facingYaw, arm[0]);
            Vec3 shoulder = SchattenMath.rigPoint(feet, facingYaw, arm[1]);
            Vec3 axis = shoulder.subtract(palm);
            if (axis.lengthSqr() < 1.0e-8) {
                return;
            }
            add(out, event, filament, QualKreisVfxRenderer.Kind.FILAMENT, "qual_kreis_filament", age,
                    false, palm, yAlong(axis.normalize()),
                    new Vector3f(PLAYER_RENDER_SCALE, PLAYER_RENDER_SCALE, PLAYER_RENDER_SCALE),
                    camera, partial, 1.5);
        }

        /**
         * Picks a clip by phase: erupt (0.4 s), sway looping every 1.6 s until form, form (0.7 s),
         * aim looping every 0.6 s, then release (0.5 s). After a cancel, pillars that have erupted
         * play the release clip from 0.1 s in, until 0.25 s past the cancel. Pillars that have not
         * erupted stay hidden.
         */
        void extractPillar(List<Object> out, ExtractLevelRenderStateEvent event, int k,
                double s, float partial, Vec3 camera) {
            double erupt = QualKreisMath.eruptAt(k);
            double form = QualKreisMath.formAt(k);
            double release = QualKreisMath.releaseAt(k);
            String clip = null;
            double t = 0.0;
            boolean loop = false;
            if (!cancelled(s)) {
                if (s >= erupt && s < erupt + 0.4) {
                    clip = "qual_kreis_pillar_erupt";
                    t = s - erupt;
                } else if (s >= erupt + 0.4 && s < form) {
                    clip = "qual_kreis_pillar_sway";
                    t = (s - erupt - 0.4) % 1.6;
                    loop = true;
                } else if (s >= form && s < form + 0.7) {
                    clip = "qual_kreis_pillar_form";
                    t = s - form;
                } else if (s >= form + 0.7 && s < release) {
                    clip = "qual_kreis_pillar_aim";
                    t = (s - form - 0.7) % 0.6;
                    loop = true;
                } else if (s >= release && s < release + 0.5) {
                    clip = "qual_kreis_pillar_release";
                    t = s - release;
                }
            } else if (s >= erupt && s < cancelSeconds + 0.25) {
                clip = "qual_kreis_pillar_release";
                t = 0.1 + (s - cancelSeconds);
            }
            if (clip == null) {
                return;
            }
            // The pillar faces away from the circle centre and tips back by the current lean,
            // which grows with time since its form point.
            double leanNow = lean * QualKreisMath.leanFactor(s - form);
            Vec3 foot = anchor.add(QualKreisMath.footOffset(hb, k, bearing0))
                    .add(0.0, footY[k], 0.0);
            Vec3 outward = QualKreisMath.inward(k, bearing0).scale(-1.0);
            Quaternionf rotation = zAlong(outward).rotateX((float) Math.toRadians(-leanNow));
            float xz = (float) QualKreisMath.pillarScaleXZ(hb);
            float v = (float) QualKreisMath.pillarScaleV(hb);
            add(out, event, pillars[k], QualKreisVfxRenderer.Kind.PILLAR, clip, t, loop, foot,
                    rotation, new Vector3f(xz, v, xz), camera, partial, QualKreisMath.pillarHeight(hb));
        }

        /**
         * Phases are snap (0.25 s), hold looping every 0.8 s, then fade (0.3 s). A cancel switches
         * to the fade clip timed from the cancel.
         */
        void extractStrand(List<Object> out, ExtractLevelRenderStateEvent event, int k,
                double s, float partial, Vec3 camera) {
            double snap = QualKreisMath.strandSnapAt(k);
            double fade = QualKreisMath.strandFadeAt(k);
            String clip = null;
            double t = 0.0;
            boolean loop = false;
            if (!cancelled(s)) {
                if (s >= snap && s < snap + 0.25) {
                    clip = "qual_kreis_strand_snap";
                    t = s - snap;
                } else if (s >= snap + 0.25 && s < fade) {
                    clip = "qual_kreis_strand_hold";
                    t = (s - snap - 0.25) % 0.8;
                    loop = true;
                } else if (s >= fade && s < fade + 0.3) {
                    clip = "qual_kreis_strand_fade";
                    t = s - fade;
                }
            } else if (s >= snap && s < cancelSeconds + 0.3) {
                clip = "qual_kreis_strand_fade";
                t = s - cancelSeconds;
            }
            if (clip == null) {
                return;
            }
            Vec3[] ends = QualKreisMath.strandEnds(hb, k, bearing0, footY);
            Vec3 mid = anchor.add(ends[0].add(ends[1]).scale(0.5));
            double dx = ends[1].x - ends[0].x;
            double dz = ends[1].z - ends[0].z;
            // The strand model is scaled from a 7.5-block length, so a 15-block chord gives scale
            // 2. rotationY(atan2(−dz, dx)) turns model +X onto the horizontal chord direction.
            double chord = Math.sqrt(dx * dx + dz * dz);
            float scale = (float) (chord / 7.5);
            add(out, event, strands[k], QualKreisVfxRenderer.Kind.STRAND, clip, t, loop, mid,
                    new Quaternionf().rotationY((float) Math.atan2(-dz, dx)),
                    new Vector3f(scale, scale, scale), camera, partial, chord);
        }

        /**
         * While a pose exists, each block sits at pose position + rotation × (block centre − c0),
         * and the seam overlay follows the same pose. Once posing stops, blocks crumble from 6.035
         * s to 6.535 s, starting from the last pose at 6.034 s.
         */
        void extractSlab(List<Object> out, ClientLevel level, Slab slab, double s, Vec3 camera) {
            if (slab.states.isEmpty()) {
                return;
            }
            QualKreisMath.SlabPose pose = slab.pose(s);
            if (pose != null) {
                for (int i = 0; i < slab.positions.size(); i++) {
                    BlockPos pos = slab.positions.get(i);
                    Vec3 local = new Vec3(
                            pos.getX() + 0.5 - slab.c0.x,
                            pos.getY() + 0.5 - slab.c0.y,
                            pos.getZ() + 0.5 - slab.c0.z);
                    Vec3 world = pose.position().add(rotate(pose.rotation(), local));
                    addBlock(out, level, slab.states.get(i), pos, world, pose.rotation(), 1.0F);
                }
                QualKreisMath.SlabTimes t = slab.times;
                double pulse;
                // Seam brightness ramps from 0.9 at the tear to 0.5 at the lift, stays at 0.5 in
                // flight, and then pulses at 0.45 ± 0.2 after landing. The first 0.12 s after
                // landing flash at full brightness.
                if (s < t.lifted()) {
                    pulse = 0.9 - (s - t.tear()) / Math.max(0.001, t.lifted() - t.tear()) * 0.4;
                } else if (s < t.arrive()) {
                    pulse = 0.5;
                } else {
                    pulse = 0.45 + 0.2 * Math.sin((s - t.arrive()) * 9.0);
                }
                if (s >= t.arrive() && s < t.arrive() + 0.12) {
                    pulse = 1.0;
                }
                // Alpha is pulse × 200, so 0.5 gives 100. The clamp caps it at 200, including the
                // values above 0.9 that the ramp yields before the tear.
                int alpha = (int) Math.round(Math.clamp(pulse, 0.0, 1.0) * 200.0);
                // Tints the seam 35% toward white: 0x00BFFF becomes 0x59D5FF.
                int seamColor = (alpha << 24) | (mix(color, 0xFFFFFF, 0.35F) & 0x00FFFFFF);
                out.add(new SeamSubmission(pose.position(),
                        new Quaternionf(pose.rotation()), slab.seams, seamColor));
                return;
            }
            double age = s - 6.035;
            if (age < 0.0 || s >= 6.535) {
                return;
            }
            QualKreisMath.SlabPose last = slab.pose(6.034);
            if (last == null) {
                return;
            }
            float shrink = (float) QualKreisMath.crumbleShrink(age);
            for (int i = 0; i < slab.positions.size(); i++) {
                BlockPos pos = slab.positions.get(i);
                Vec3 local = new Vec3(
                        pos.getX() + 0.5 - slab.c0.x,
                        pos.getY() + 0.5 - slab.c0.y,
                        pos.getZ() + 0.5 - slab.c0.z);
                Vec3 v = QualKreisMath.crumbleVelocity(slab.k, i, slab.out);
                Vec3 spin = QualKreisMath.crumbleSpin(slab.k, i);
                // Each block drifts with its own velocity and spin, drops by 13 × age², and
                // shrinks with the crumble curve.
                Vec3 world = last.position().add(rotate(last.rotation(), local))
                        .add(v.scale(age)).add(0.0, -13.0 * age * age, 0.0);
                Quaternionf q = new Quaternionf(last.rotation()).rotateXYZ(
                        (float) (spin.x * age), (float) (spin.y * age), (float) (spin.z * age));
                addBlock(out, level, slab.states.get(i), pos, world, q, shrink);
            }
        }

        /**
         * Only blocks drawn as plain models are submitted. Lighting and biome come from the
         * position the block currently occupies. Keeping the original position as the random seed
         * stops model variants from changing as the block moves.
         */
        void addBlock(List<Object> out, ClientLevel level, BlockState state, BlockPos origin,
                Vec3 world, Quaternionf rotation, float scale) {
            if (state == null || state.getRenderShape() != RenderShape.MODEL) {
                return;
            }
            MovingBlockRenderState render = new MovingBlockRenderState();
            BlockPos at = BlockPos.containing(world);
            render.randomSeedPos = origin;
            render.blockPos = at;
            render.blockState = state;
            render.biome = level.getBiome(at);
            render.cardinalLighting = level.cardinalLighting();
            render.lightEngine = level.getLightEngine();
            out.add(new BlockSubmission(world, new Quaternionf(rotation), scale, render));
        }

        /**
         * Drops non-finite or distant positions, then culls against the frustum using a box around
         * the point inflated by max(1.5, inflate) as a rough visual extent. Negative clip times
         * are clamped to 0.
         */
        void add(List<Object> out, ExtractLevelRenderStateEvent event, QualKreisVfxObject object,
                QualKreisVfxRenderer.Kind kind, String clip, double seconds, boolean loop,
                Vec3 position, Quaternionf rotation, Vector3f scale, Vec3 camera,
                float partial, double inflate) {
            if (position == null || !position.isFinite()) {
                return;
            }
            double distanceSq = position.distanceToSqr(camera);
            if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE) {
                return;
            }
            if (!event.getFrustum().isVisible(new AABB(position, position).inflate(Math.max(1.5, inflate)))) {
                return;
            }
            QualKreisVfxRenderer.Frame frame = new QualKreisVfxRenderer.Frame(
                    kind.name(), clip, Math.max(0.0, seconds), loop, position,
                    rotation, scale, color, profile, 1.0F, distanceSq);
            QualKreisVfxRenderer renderer = renderer(kind);
            out.add(new VfxSubmission(kind, renderer.fillRenderState(
                    object, frame, renderer.createRenderState(object, frame), partial)));
        }
    }

    /**
     * Per-channel linear blend of two RGB colours. t = 0.35 of white on 0x00BFFF gives red 89,
     * green 213 and blue 255.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 255) * (1.0F - t) + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * (1.0F - t) + ((b >> 8) & 255) * t);
        int bl = Math.round((a & 255) * (1.0F - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Plays a one-shot, non-relative sound at a world point with linear attenuation. Returns null
     * without playing when the sound is not bound or the point is null.
     */
    private static SoundInstance play(
            DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 point, float volume, float pitch) {
        if (sound == null || !sound.isBound() || point == null) {
            return null;
        }
        SimpleSoundInstance instance = new SimpleSoundInstance(
                sound.value().location(),
                SoundSource.PLAYERS,
                volume,
                pitch,
                RandomSource.create(),
                false,
                0,
                SoundInstance.Attenuation.LINEAR,
                point.x,
                point.y,
                point.z,
                false);
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    /** The held-aim loop, bound to its cast so it fades in, fades out, and dies with the cast. */
    private static final class BindLoop extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        /**
         * The loop reads its timing from this cast and checks that the cast is still the live one.
         */
        private final Cast cast;

        BindLoop(Cast cast) {
            super(BleachSounds.HEILIG_QUAL_KREIS_BIND_LOOP.get(),
                    SoundSource.PLAYERS, RandomSource.create());
            this.cast = cast;
            this.looping = true;
            this.delay = 0;
            // Starts near silence; tick() ramps it up.
            this.volume = 0.01F;
            this.pitch = 1.0F;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = cast.anchor.x;
            this.y = cast.anchor.y + 2.0;
            this.z = cast.anchor.z;
        }

        /**
         * Stops when the level changes or when ACTIVE no longer maps the caster to this exact
         * cast, i.e. it was replaced or removed. Volume is 0.7 × fade-in × fade-out: s = 1.0 gives
         * 0.28, and s = 2.9 gives 0.35. The floor of 0.001 keeps the instance from reaching zero
         * volume.
         */
        @Override
        public void tick() {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || level != activeLevel || ACTIVE.get(cast.id) != cast) {
                stop();
                return;
            }
            double s = cast.seconds(level.getGameTime());
            double in = Math.clamp((s - 0.9) / 0.25, 0.0, 1.0);
            double outFade = Math.clamp((3.0 - s) / 0.2, 0.0, 1.0);
            this.volume = (float) Math.max(0.001, 0.7 * in * outFade);
            if (s >= 3.0 || cast.cancelled(s)) {
                stop();
            }
        }

        /**
         * Lets the sound manager start the instance even though its volume begins near zero.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
