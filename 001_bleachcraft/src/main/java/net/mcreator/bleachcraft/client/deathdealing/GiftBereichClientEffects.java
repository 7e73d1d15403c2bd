/*
 * Drives the client-side look of being inside a Gift Bereich dome. Each level render-state
 * extraction updates every known dome, tracked and remote. It then picks the nearest formed dome
 * the camera is inside and eases a shared strength toward a target. From that it derives the
 * frame's flash, aberration, wobble and mist-floor values, which it leaves in static fields. Later
 * render-stage hooks read those fields: the grade runs after opaque features, or after the level
 * beside the motes when a shader pack is in use, and the last after-level hook adds the flash and
 * the chromatic aberration. Each screen pass copies the main colour target into a shared scratch
 * texture and redraws the frame with one full-screen triangle; idle frames and logout free the GPU
 * resources.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryStack;

/**
 * Client effects of Gift Bereich domes: the inside light grade with its mist floor, the motes
 * around the camera while inside, the flash, and the chromatic aberration pass.
 */
public final class GiftBereichClientEffects {

    // --- Sprite budget -----------------------------------------------------------------------

    /**
     * Ceiling for the whole mote swarm (inside motes plus death sparkles plus embers plus
     * fireflies); larger totals are scaled down to fit.
     */
    static final int SPRITE_BUDGET = 2400;

    // --- The grade pass ------------------------------------------------------------------------

    private static final float CELL = 4f; // mote grid cell edge, blocks

    /** Distance from the camera, in blocks, over which mote cells are gathered. */
    private static final float DISC = 11f;

    // --- Pipelines and sizes ---------------------------------------------------------------------

    /** Five samplers, then one uniform block. */
    private static final BindGroupLayout GRADE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withSampler("DepthSampler")
            .withSampler("ReiatsuMask")
            .withSampler("ReiatsuMaskHand")
            .withSampler("BridgeDepth")
            .withUniform("GiftBereichGrade", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Full-screen pipeline for the inside light; drawGrade also reuses it for the flash-only pass,
     * with neutral dome terms.
     */
    private static final RenderPipeline GRADE = screen(
            "gift_bereich_grade", "core/gift_bereich_grade", GRADE_LAYOUT);

    /**
     * Layout for the aberration shader: the scratch copy of the scene and one vec4 of parameters.
     */
    private static final BindGroupLayout ABERRATION_LAYOUT = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("GiftBereichAberration", UniformType.UNIFORM_BUFFER)
            .build();

    private static final RenderPipeline ABERRATION = screen(
            "gift_bereich_aberration", "core/reiatsu/gift_bereich_aberration", ABERRATION_LAYOUT);

    /** mat4 + mat4 + 12 vec4. */
    private static final int GRADE_SIZE =
            new Std140SizeCalculator()
                    .putMat4f().putMat4f()
                    .putVec4().putVec4().putVec4().putVec4().putVec4().putVec4()
                    .putVec4().putVec4().putVec4().putVec4().putVec4().putVec4().get();

    /**
     * One vec4 holding the aberration strength, the wobble and the dome time, filled in
     * drawAberration.
     */
    private static final int ABERRATION_SIZE =
            new Std140SizeCalculator().putVec4().get();

    // --- Per-frame state -------------------------------------------------------------------------

    /** The dome the inside effects follow; null when there is none. */
    private static GiftBereichDome current;
    /** 0..1 eased strength of the inside effects. */
    private static float strength;
    /**
     * Time of the previous extraction in nanoseconds; zero means none yet, so the first frame's
     * step is zero.
     */
    private static long lastNanos;

    /**
     * Chromatic aberration strength for this frame, set in onExtract and read by the late hook;
     * below 1e-5 the pass is skipped.
     */
    private static float aberration;
    /**
     * Aberration wobble in 0..1, non-zero only after death (tau >= 0), taken from the dome's
     * haywire value.
     */
    private static float wobble;
    /** Strongest flash among the present domes this frame. */
    private static float flashAlpha;
    /** Sprites submitted by the last motes pass; shown by debugState. */
    private static int spritesDrawn;

    /**
     * Absolute y of the mist floor, valid once floorX is set. Single-element holder so the
     * reference handed out by mistFloor stays current.
     */
    private static final float[] FLOOR = new float[1];
    /**
     * Game tick and camera x and z of the last floor scan; a NaN floorX means no scan has landed,
     * and both mistFloor and the grade's mist term check for it.
     */
    private static long floorTick = Long.MIN_VALUE;
    private static double floorX = Double.NaN;
    private static double floorZ = Double.NaN;

    /**
     * Per-frame status flags, reset by onExtract or the late hook; only debugState reads them.
     */
    private static boolean gradeDrawn;
    private static boolean aberrationDrawn;
    private static boolean cloudsHidden;
    private static boolean maskBound;
    /** Which hook drew the grade this frame. */
    private static String gradeStage = "-";

    /**
     * Session switches. A failed compile or a thrown error sets a Disabled flag, and that pass
     * stays off until the game restarts. The Checked flags make each pipeline precompile run once,
     * and the Logged flags make each first-draw message appear once.
     */
    private static boolean gradeDisabled;
    private static boolean aberrationDisabled;
    private static boolean gradeChecked;
    private static boolean aberrationChecked;
    private static boolean gradeLogged;
    private static boolean aberrationLogged;
    private static boolean motesLogged;

    /** The passes copy the scene here before sampling it. */
    private static GpuTexture scratch;
    /**
     * View over scratch, bound wherever the passes sample the scene; it is closed and recreated
     * together with scratch.
     */
    private static GpuTextureView scratchView;
    private static GpuBuffer gradeUniforms;
    /** Separate uniform buffer for the flash so it does not overwrite the grade's. */
    private static GpuBuffer flashUniforms;
    private static GpuBuffer aberrationUniforms;

    /**
     * Camera orientation, copied once per motes pass and handed to every sprite call as shared
     * mutable state.
     */
    private static final Quaternionf ROTATION = new Quaternionf();

    /**
     * Sprite on the particle atlas; if the atlas lacks it, no motes of any kind are drawn.
     */
    private static final Identifier MOTE_SPRITE =
            Identifier.fromNamespaceAndPath("bleachcraft", "gift_bereich_mote");

    /** Sparkle sprite of the Explode VFX; the mote sprite stands in when it is missing. */
    private static final Identifier SPARK_SPRITE =
            Identifier.fromNamespaceAndPath("bleachcraft", "explode_sparkle_1");

    private GiftBereichClientEffects() {}

    // --- Hookup ----------------------------------------------------------------------------------

    public static void register(IEventBus modBus) {
        // Listeners go on the game event bus; onExtract computes the frame's state before any
        // render-stage hook reads it.
        NeoForge.EVENT_BUS.addListener(GiftBereichClientEffects::onExtract);
        NeoForge.EVENT_BUS.addListener(GiftBereichClientEffects::afterOpaqueFeatures);
        // Both AfterLevel listeners share one event. The HIGH one runs the motes and the
        // shader-pack grade before the LOWEST one lays the flash and aberration over the finished
        // image.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, GiftBereichClientEffects::afterLevelEarly);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, GiftBereichClientEffects::afterLevelLate);
        NeoForge.EVENT_BUS.addListener(GiftBereichClientEffects::onLogout);
        NeoForge.EVENT_BUS.addListener(GiftBereichRemoteDomes::submit);
        // Lethal Overdrive reads the remote dome state through this hook.
        LethalOverdrive.remoteState = GiftBereichRemoteDomes::overdriveState;
    }

    /** Strength of the inside effects for the given dome; zero unless it is the current one. */
    static float insideFade(GiftBereichDome dome) {
        // Only the current dome gets the eased strength, so a dome that is being left keeps fading
        // out through this value until current is cleared.
        return dome == current ? strength : 0.0F;
    }

    /**
     * Where the inside mist lies, in the level's absolute y; {@code null} before the first scan
     * lands. The returned reference is stable and written in place.
     */
    static float[] mistFloor() {
        // Returns the live FLOOR array rather than a copy, so callers see later scans without
        // asking again.
        return Double.isNaN(floorX) ? null : FLOOR;
    }

    // --- Extract ----------------------------------------------------------------------------------

    private static void onExtract(ExtractLevelRenderStateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Status flags restart each frame; the grade passes set them again if they draw.
        gradeDrawn = false;
        cloudsHidden = false;
        gradeStage = "-";
        // A different or absent level drops the inside state at once, with no fade.
        if (mc.level == null || event.getLevel() != mc.level) {
            current = null;
            strength = 0f;
            return;
        }
        Vec3 cam = event.getCamera().position();
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long nanos = System.nanoTime();
        // Seconds since the last extraction, clamped to 0.25 so a hitch cannot jump the fade. At
        // 60 fps dt is about 0.0167; after a 2 s stall it is 0.25.
        float dt = lastNanos == 0L ? 0f : Math.min(0.25f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;

        GiftBereichDome inside = null;
        flashAlpha = 0f;
        // Snapshot of the tracked domes; domes whose zone is in another level are skipped and are
        // not updated.
        Map<GiftBereichZoneEntity, GiftBereichDome> domes = GiftBereichDome.snapshot();
        List<GiftBereichDome> all = new ArrayList<>(domes.size() + 2);
        for (Map.Entry<GiftBereichZoneEntity, GiftBereichDome> entry : domes.entrySet()) {
            GiftBereichZoneEntity zone = entry.getKey();
            if (zone.level() != mc.level) {
                continue;
            }
            // update fills present, inside, form, cameraDistance and the other fields read below,
            // so it must run before the selection loop.
            entry.getValue().update(zone, partial, cam);
            all.add(entry.getValue());
        }
        // Domes whose zone entity is not tracked by this client.
        for (GiftBereichRemoteDomes.Entry remote : GiftBereichRemoteDomes.untracked(mc.level)) {
            // Remote entries are updated and listed the same way, so selection, flash and the
            // Distant Horizons check treat both kinds alike.
            remote.dome.update(remote.source, partial, cam);
            all.add(remote.dome);
        }
        for (GiftBereichDome dome : all) {
            if (!dome.present) {
                continue;
            }
            // Flash only for domes within twice their full size, and not when the player has
            // lightning flashes turned off.
            if (dome.flashAt >= 0f
                    && dome.cameraDistance < dome.full * 2.0
                    && !mc.options.hideLightningFlash().get()) {
                // Quadratic fade over the flash. With flashStrength 1, flashAt 0 gives 1, 0.5
                // gives 0.25 and 1 gives 0. A negative flashAt means there is no flash.
                float amp = dome.flashStrength * (1f - dome.flashAt) * (1f - dome.flashAt);
                // Max, not add: the brightest dome decides.
                flashAlpha = Math.max(flashAlpha, amp);
            }
            // Only a dome with form above 0.5 can become the inside dome; among several, the one
            // nearest the camera wins.
            if (dome.inside && dome.form > 0.5f) {
                if (inside == null || dome.cameraDistance < inside.cameraDistance) {
                    inside = dome;
                }
            }
        }

        // Tell the Distant Horizons compat whether any present dome is close enough to matter.
        boolean domeNear = false;
        // Near means within 320 blocks beyond the radius: a dome with r 40 counts at distance 300
        // but not at distance 400.
        for (GiftBereichDome d : all) {
            if (d.present && d.cameraDistance < d.r + 320.0) {
                domeNear = true;
            }
        }
        // Called every frame, so the compat always sees the current answer.
        GiftBereichDhCompat.update(domeNear);

        // Ramp in with the dome's form and out with its collapse, eased.
        float target = inside == null ? 0f
                : GiftBereichLayout.ease((inside.form - 0.5f) / 0.5f)
                        * (1f - inside.collapse)
                        // Small domes stay weak.
                        * GiftBereichLayout.ease((inside.r - 6f) / 18f);
        // The target above, traced: form 0.75 feeds ease 0.5, r 6 feeds ease 0, r 24 feeds ease 1,
        // and collapse 1 makes the target 0.
        if (inside != current) {
            // Moving from one dome into another restarts the fade from zero.
            if (inside != null && current != null) {
                strength = 0f;
            }
            // When the camera leaves every dome, current is kept so its effects fade out; it is
            // cleared below once strength reaches zero.
            if (inside != null) {
                current = inside;
            }
        }
        // Strength moves toward the target at 2 per second without overshooting. Going from 0 to 1
        // takes 0.5 s, and a target of 0.6 stops the rise at 0.6.
        float rate = 2f * dt;
        strength = target > strength
                ? Math.min(target, strength + rate)
                : Math.max(target, strength - rate);
        // Cleared only when the fade has finished and no dome is inside.
        if (strength <= 0f && inside == null) {
            current = null;
        }

        // Hide the clouds once the dome has formed and is not collapsing.
        if (inside != null && inside.form >= 0.95f && inside.collapse < 0.5f) {
            // Written into this frame's extracted render state; cloudsHidden records it for
            // debugState.
            event.getRenderState().cloudColor = 0;
            cloudsHidden = true;
        }

        GiftBereichDome dome = current;
        // With no dome or a finished fade, aberration and wobble are zeroed so the late hook skips
        // its pass. refreshFloor is skipped too, so the floor keeps its last scanned value.
        if (dome == null || strength <= 0f) {
            aberration = 0f;
            wobble = 0f;
            return;
        }
        // The floor is scanned only while the inside effects are active.
        refreshFloor(mc.level, cam);

        // After death the aberration grows exponentially with tau, capped.
        float aberrationBoost = dome.tau >= 0f
                ? Math.min(GiftBereichLayout.ABERRATION_DEATH_MAX,
                        GiftBereichLayout.ABERRATION_INSIDE
                                * (float) Math.exp(GiftBereichLayout.ABERRATION_DEATH_RATE * dome.tau))
                : GiftBereichLayout.ABERRATION_INSIDE;
        // Scaled by the fade and by the player's screen-effect scale option, so setting that
        // option to 0 turns the aberration off.
        aberration = aberrationBoost * strength
                * mc.options.screenEffectScale().get().floatValue();
        // Wobble is 0 before death; after death it takes the dome's haywire value, capped at 1.
        wobble = dome.tau >= 0f ? Math.min(1f, dome.haywire) : 0f;
    }

    // --- The passes ---------------------------------------------------------------------------------

    /** Without a shader pack the grade is drawn here; with one it is drawn after the level. */
    private static void afterOpaqueFeatures(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        if (current == null || strength <= 0f) {
            return;
        }
        // Under a shader pack this hook does nothing and afterLevelEarly draws the grade instead,
        // so the grade runs on one hook or the other.
        if (SenbonzakuraMaterials.shaderPackInUse()) {
            return;
        }
        grade(event.getLevelRenderState().cameraRenderState, current, false,
                "after opaque features");
    }

    /** Draws the motes, and under a shader pack the grade with the Reiatsu masks. */
    private static void afterLevelEarly(RenderLevelStageEvent.AfterLevel event) {
        Minecraft mc = Minecraft.getInstance();
        // Reset before the early return, so debugState shows zero when no motes pass ran.
        spritesDrawn = 0;
        GiftBereichDome dome = current;
        if (mc.level == null || dome == null || strength <= 0f) {
            return;
        }
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // A motes failure only logs and skips this frame; unlike the grade, the motes are retried
        // next frame.
        try {
            motes(mc.level, dome, camera);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn(
                    "Gift Bereich motes failed this frame: {}", failure.toString());
        }
        // With a pack the grade is drawn here with reiatsuMask true, which binds the Reiatsu masks
        // and the bridge depth.
        if (SenbonzakuraMaterials.shaderPackInUse()) {
            grade(camera, dome, true, "after level (pack, Reiatsu masked)");
        }
    }

    /** Closes the scratch targets when the passes go idle. */
    private static final IdleTargetFree IDLE = new IdleTargetFree();

    /** Last hook of the frame: the flash, then the chromatic aberration. */
    private static void afterLevelLate(RenderLevelStageEvent.AfterLevel event) {
        // Reports this frame to the idle tracker. ensureTargets marks the targets active whenever
        // a pass runs, and IDLE decides when closeTargets is called.
        IDLE.idle(GiftBereichClientEffects::closeTargets);
        aberrationDrawn = false;
        // The flash goes through the grade pipeline and shares gradeDisabled, so a failure here
        // also turns the inside light off.
        if (flashAlpha > 0f && !gradeDisabled) {
            try {
                drawFlash(event.getLevelRenderState().cameraRenderState);
            } catch (RuntimeException | LinkageError failure) {
                gradeDisabled = true;
                BleachcraftMod.LOGGER.warn(
                        "Gift Bereich inside light disabled for this session: {}", failure.toString());
            }
        }
        // Aberration needs a current dome and a strength above the threshold; a disabled pass is
        // never retried.
        if (aberrationDisabled || aberration <= 1.0e-5f || current == null) {
            return;
        }
        try {
            drawAberration();
        } catch (RuntimeException | LinkageError failure) {
            aberrationDisabled = true;
            BleachcraftMod.LOGGER.warn(
                    "Gift Bereich chromatic aberration disabled for this session: {}", failure.toString());
        }
    }

    /**
     * Logout drops every per-session value and GPU resource. Resetting floorX makes mistFloor
     * return null until a new scan lands; the Disabled flags are kept.
     */
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        current = null;
        strength = 0f;
        aberration = 0f;
        flashAlpha = 0f;
        floorX = Double.NaN;
        GiftBereichDome.clear();
        GiftBereichRemoteDomes.clear();
        GiftBereichDhCompat.restore();
        closeTargets();
    }

    // --- The mist floor ------------------------------------------------------------------------------

    /**
     * Walk down from the camera, at most 24 blocks, to the first block that blocks motion and
     * write the height of its top into FLOOR; eye height below the camera when none is found.
     * Rescans every 10 ticks or after moving 2 blocks.
     */
    private static void refreshFloor(ClientLevel level, Vec3 cam) {
        // Game time in ticks. A scan made within the last 10 ticks at a spot within 2 blocks on x
        // and z is reused; a change in height alone does not trigger a rescan.
        long tick = level.getGameTime();
        if (!Double.isNaN(floorX) && tick - floorTick < 10
                && Math.abs(cam.x - floorX) < 2.0 && Math.abs(cam.z - floorZ) < 2.0) {
            return;
        }
        floorTick = tick;
        floorX = cam.x;
        floorZ = cam.z;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Column under the camera, found by flooring each coordinate, so x -0.5 lands in block -1.
        int x = (int) Math.floor(cam.x);
        int z = (int) Math.floor(cam.z);
        int top = (int) Math.floor(cam.y);
        // Checks from the camera's own block down to 24 blocks below it, 25 positions in all; an
        // unloaded position ends the walk and the fallback is used.
        for (int y = top; y >= top - 24; y--) {
            pos.set(x, y, z);
            if (!level.isLoaded(pos)) {
                break;
            }
            if (level.getBlockState(pos).blocksMotion()) {
                // y + 1 is the top face of the block: standing on a block at y 63 gives a floor of
                // 64.
                FLOOR[0] = y + 1f;
                return;
            }
        }
        FLOOR[0] = (float) (cam.y - 1.62);
    }

    // --- Motes ----------------------------------------------------------------------------------------

    /**
     * Motes rising around the camera inside the dome, drawn through the Explode VFX batch; after
     * death also sparkles, embers and fireflies. Sprites are scattered per grid cell with a hash,
     * so the field stays fixed in the world.
     */
    private static void motes(ClientLevel level,
            GiftBereichDome dome, CameraRenderState camera) {
        // Needs the Explode VFX batch; a dome smaller than one cell (r under 4) draws no motes.
        if (!ExplodeParticleBridge.batchEnabled() || dome.r < CELL) {
            return;
        }
        AbstractTexture texture = Minecraft.getInstance()
                .getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        // The particle atlas must be loaded as a TextureAtlas before the sprites can be looked up.
        if (!(texture instanceof TextureAtlas atlas)) {
            return;
        }
        TextureAtlasSprite mote = atlas.getSprite(MOTE_SPRITE);
        TextureAtlasSprite spark = atlas.getSprite(SPARK_SPRITE);
        if (mote == atlas.missingSprite()) {
            return;
        }
        if (spark == atlas.missingSprite()) {
            spark = mote;
        }
        // Positions below are made relative to the camera, and every sprite faces the camera
        // through this orientation.
        ROTATION.set(camera.orientation);
        Vec3 cam = camera.pos;
        float t = dome.t;
        float fade = strength;
        // after is tau clamped at 0, so before death it adds nothing to the rise speed or the
        // counts.
        float after = Math.max(0f, dome.tau);
        boolean dead = dome.tau >= 0f;
        // After death the mote count grows with tau, capped.
        int motes = (int) Math.min(GiftBereichLayout.MOTE_CAP, Math.round(
                GiftBereichLayout.MOTE_COUNT * (dead
                        ? Math.exp(GiftBereichLayout.MOTE_RATE * after)
                        : 1.0)));
        // k ramps the death particles. It equals exp(rate*(after-FULL)) capped at 1, so it reaches
        // 1 at tau = DEATH_PARTICLE_FULL and falls off exponentially before that; before death it
        // is 0.
        float k = dead ? (float) Math.min(1.0,
                Math.exp(GiftBereichLayout.DEATH_PARTICLE_RATE * after)
                        / Math.exp(GiftBereichLayout.DEATH_PARTICLE_RATE
                                * GiftBereichLayout.DEATH_PARTICLE_FULL)) : 0f;
        // The three death counts scale with k; for example, a DEATH_SPARKLES of 400 at k 0.5 gives
        // 200.
        int sparkles = Math.round(GiftBereichLayout.DEATH_SPARKLES * k);
        int embers = Math.round(GiftBereichLayout.DEATH_EMBERS * k);
        int fireflies = Math.round(GiftBereichLayout.DEATH_FIREFLIES * k);
        int total = motes + sparkles + embers + fireflies;
        // If the four counts add up to more than SPRITE_BUDGET, every category is scaled by the
        // same factor: 4800 wanted gives 0.5.
        float budget = total > SPRITE_BUDGET ? (float) SPRITE_BUDGET / total : 1f;
        float area = 274.6459F;
        // Per-cell share of each count, already scaled by the budget; each loop below passes its
        // category total times perCell to count().
        float perCell = 16F / area * budget;

        // Cell index range covering DISC blocks either side of the camera. Camera x 10 gives
        // floor(-0.25) = -1 to floor(5.25) = 5, which is seven columns.
        int mc0 = (int) Math.floor((cam.x - DISC) / CELL);
        int mc1 = (int) Math.floor((cam.x + DISC) / CELL);
        int mz0 = (int) Math.floor((cam.z - DISC) / CELL);
        int mz1 = (int) Math.floor((cam.z + DISC) / CELL);
        int moteRgb = rgb(dome.mote);
        int mistRgb = rgb(dome.mist);
        // Camera floor, used by cellFloor to reject cells whose ground lies far from it.
        float camFloor = FLOOR[0];
        int drawn = 0;
        for (int gx = mc0; gx <= mc1; gx++) {
            for (int gz = mz0; gz <= mz1; gz++) {
                float floor = cellFloor(level, gx, gz, camFloor);
                // The seed comes from the cell indices only, so each cell scatters the same
                // sprites every frame and the field stays in place as the camera moves.
                int seed = gx * 73856093 ^ gz * 19349663;
                float bx = gx * CELL, bz = gz * CELL;
                // Inside motes: rise from the floor over their life.
                int n = count(seed, 61, motes * perCell);
                // Salt 61 keeps the motes' hash stream apart from the other categories, which use
                // 91, 101 and 111.
                for (int i = 0; i < n; i++) {
                // hash returns the shared HASH instance, so h is valid only until the next hash or
                // count call; each loop finishes reading it before moving on.
                Hash h = hash(seed, 61, i);
                // Phase from 0 to 1 through the mote's life, offset per mote so the motes do not
                // rise in step.
                float ph = fract(t / GiftBereichLayout.MOTE_LIFE + h.at(1));
                float x = bx + h.at(2) * CELL + 0.3F * (float) Math.sin(t * 0.7f + i);
                float z = bz + h.at(3) * CELL + 0.3F * (float) Math.cos(t * 0.6f + i * 1.3f);
                // Height rises linearly with phase; after death the rise speeds up by 30 % per
                // unit of tau.
                float y = floor + 0.15F
                    + ph * GiftBereichLayout.MOTE_LIFE * GiftBereichLayout.MOTE_RISE * (1f + after * 0.3f)
                    + 0.25F * h.at(4);
                // The size is picked between MOTE_SIZE[0] and MOTE_SIZE[1], then multiplied by
                // sin(ph*pi). A mote is therefore zero-sized at birth and at death and largest
                // mid-life, and sprite culls the tiny ones.
                float s = GiftBereichLayout.MOTE_SIZE[0]
                    + (GiftBereichLayout.MOTE_SIZE[1] - GiftBereichLayout.MOTE_SIZE[0]) * h.at(5);
                if (sprite(mote, cam, x, y, z, s * (float) Math.sin(ph * Math.PI), moteRgb, 0.45f, fade)) {
                    drawn++;
                }
                }
                // Before death only the inside motes are drawn.
                if (!dead) {
                    continue;
                }
                // Sparkles: twinkling points scattered above the floor.
                n = count(seed, 91, sparkles * perCell * 0.85F);
                for (int i = 0; i < n; i++) {
                Hash h = hash(seed, 91, i);
                // max with 0 clamps the negative half of the sine, so each sparkle is hidden about
                // half the time; squaring the result sharpens the twinkle.
                float tw = Math.max(0f, (float) Math.sin(t * (3f + 4f * h.at(3)) + i));
                if (sprite(spark, cam, bx + h.at(1) * CELL, floor + 0.2F + 9F * h.at(4),
                    bz + h.at(2) * CELL, (0.05F + 0.08F * h.at(5)) * tw * tw, 0xFFE8FF, 0.8f, fade)) {
                    drawn++;
                }
                }
                    // Embers: rise from the floor, swaying as they climb.
                    n = count(seed, 101, embers * perCell);
                    for (int i = 0; i < n; i++) {
                Hash h = hash(seed, 101, i);
                // Each ember has its own cycle of 3 to 6 seconds and its own start offset. Sway
                // grows with phase, so an ember starts straight and swings more as it climbs.
                float ph = fract(t / (3f + 3f * h.at(1)) + h.at(2));
                float sway = 0.4F * (float) Math.sin(t * 1.3f + i) * ph;
                if (sprite(mote, cam, bx + h.at(3) * CELL + sway,
                    floor + 0.1F + ph * (4F + 6F * h.at(5)),
                    bz + h.at(4) * CELL + sway * 0.6F,
                    (0.03F + 0.04F * h.at(6)) * (float) Math.sin(ph * Math.PI), 0xFF5A9A, 0.85f, fade)) {
                    drawn++;
                }
                }
                // Fireflies: slow wandering in the mist colour, blinking.
                n = count(seed, 111, fireflies * perCell);
                for (int i = 0; i < n; i++) {
                Hash h = hash(seed, 111, i);
                // Blink in 0..1, squared in the size, so a firefly dims sharply between flashes.
                float blink = 0.5F + 0.5F * (float) Math.sin(t * (1.5f + 2f * h.at(3)) + i * 2.1f);
                if (sprite(mote, cam, bx + h.at(1) * CELL + 0.5F * (float) Math.sin(t * 0.7f + i),
                    floor + 0.3F + 3F * h.at(4) + 0.4F * (float) Math.sin(t * 0.9f + i * 1.7f),
                    bz + h.at(2) * CELL + 0.5F * (float) Math.cos(t * 0.6f + i),
                    (0.06F + 0.05F * h.at(5)) * blink * blink, mistRgb, 0.8f, fade)) {
                    drawn++;
                }
                }
            }
        }
        // Count kept for debugState; sprites that were culled or refused are not included.
        spritesDrawn = drawn;
        if (!motesLogged && drawn > 0) {
            motesLogged = true;
            BleachcraftMod.LOGGER.info(
                    "Gift Bereich inside motes drawing ({} sprites in the Explode VFX batch)", drawn);
        }
    }

    /**
     * Ground height at a cell's centre column from the motion-blocking heightmap; the camera's
     * floor when the two differ by more than 6 blocks.
     */
    private static float cellFloor(ClientLevel level, int gx, int gz, float camFloor) {
        // Centre column of the cell: cell 2 spans 8 to 12, so its centre is 10.
        int x = (int) Math.floor(gx * CELL + CELL / 2f);
        int z = (int) Math.floor(gz * CELL + CELL / 2f);
        // The heightmap gives the y just above the highest motion-blocking block, the same
        // top-face convention that FLOOR uses.
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Cells whose ground differs from the camera's floor by more than 6 blocks fall back to
        // that floor. With a camera floor of 64, ground at 72 gives 64, while ground at 69 gives
        // 69.
        return Math.abs(h - camFloor) > 6f ? camFloor : h;
    }

    /** Per-cell scatter without allocating a Random per sprite per frame. */
    private static final class Hash {
        /**
         * Input seed, set by count or hash before at is called.
         */
        int seed;
        float at(int k) {
            // Mixes the seed and index k into 32 bits; the low 24 bits divided by 2^24 give a
            // value from 0 inclusive to 1 exclusive. Different k read different values from the
            // same seed.
            int x = seed * 0x27D4EB2D + k * 0x165667B1;
            x ^= x >>> 15; x *= 0x85ebca6b; x ^= x >>> 13; x *= 0xc2b2ae35; x ^= x >>> 16;
            return (x & 0xffffff) / 16777216f;
        }
    }
    /**
     * Single shared instance, so no allocation per sprite, at the cost of holding only one seed at
     * a time.
     */
    private static final Hash HASH = new Hash();
    /** Whole part of the count, plus one more with a hashed chance equal to the fraction. */
    private static int count(int cellSeed, int salt, float count) {
        // The salt separates the categories. at(0) is the draw used for the fractional part, while
        // the sprite loops read k from 1 upward on a different seed.
        HASH.seed = cellSeed * 31 + salt;
        // For a count of 2.3 the result is 2, plus 1 when at(0) is under 0.3, so about 30 % of
        // cells draw 3.
        return (int) count + (HASH.at(0) < count - (int) count ? 1 : 0);
    }

    private static Hash hash(int cellSeed, int salt, int i) {
        // The (i + 1) term keeps sprite 0 off the seed that count uses.
        HASH.seed = cellSeed * 31 + salt + (i + 1) * 7919;
        return HASH;
    }

    /** One billboarded sprite; false when culled. */
    private static boolean sprite(TextureAtlasSprite s, Vec3 cam,
            float x, float y, float z, float size, int rgb, float glow, float fade) {
        // Offsets from the camera; drawSprite takes positions relative to the camera.
        double dx = x - cam.x, dz = z - cam.z, dy = y - cam.y;
        // Horizontal distance only, so height does not affect the fade.
        double d = Math.sqrt(dx * dx + dz * dz);
        // Fade out with horizontal distance from the camera so the field ends softly.
        float falloff = 1f - smooth(7.7f, 9.9f, (float) d);
        // Falloff is 1 up to 7.7 blocks, 0.5 at 8.8 and 0 from 9.9 on. fade1 becomes the drawn
        // size: half the size times falloff times strength.
        float fade1 = size * 0.5F * falloff * fade;
        // Sprites of size 0.004 or less are skipped and not counted.
        if (fade1 <= 0.004f) {
            return false;
        }
        // Returns the bridge's own answer, so a refused draw also counts as culled.
        return ExplodeParticleBridge.drawSprite(s.atlasLocation(),
                (float) dx, (float) dy, (float) dz, ROTATION, fade1,
                s.getU0(), s.getU1(), s.getV0(), s.getV1(), rgb, glow, 0);
    }

    // --- The grade ----------------------------------------------------------------------------------------

    /** Draws the inside light; a failure turns it off for the session. */
    private static void grade(CameraRenderState camera, GiftBereichDome dome, boolean reiatsuMask,
                              String stage) {
        // Once disabled, the grade stays off for the session; the flash shares this flag.
        if (gradeDisabled) {
            return;
        }
        try {
            // gradeStage changes only when drawGrade actually encoded the pass.
            if (drawGrade(camera, dome, reiatsuMask, false)) {
                gradeStage = stage;
            }
        } catch (RuntimeException | LinkageError failure) {
            gradeDisabled = true;
            BleachcraftMod.LOGGER.warn(
                    "Gift Bereich inside light disabled for this session: {}", failure.toString());
        }
    }

    /** The flash alone, through the grade pipeline with its own uniform buffer. */
    private static void drawFlash(CameraRenderState camera) {
        // Passing a null dome with flashOnly makes drawGrade write neutral dome terms and
        // flashAlpha into flashUniforms; its exceptions reach afterLevelLate.
        drawGrade(camera, null, false, true);
    }

    /**
     * @param reiatsuMask bind the Reiatsu world and hand masks and the bridge depth.
     * @param flashOnly draw only the flash; the dome terms are neutral.
     * @return whether the pass was actually encoded.
     */
    private static boolean drawGrade(CameraRenderState camera, GiftBereichDome dome, boolean reiatsuMask, boolean flashOnly) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        // Only an RGBA8 main colour target is processed, matching the scratch texture and the
        // pipeline format; any other case returns false without drawing.
        if (color == null || colorView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return false;
        }
        GpuDevice device = RenderSystem.getDevice();
        // The first call precompiles the pipeline; an invalid result disables both the grade and
        // the flash for the session.
        if (!gradeChecked) {
            gradeChecked = true;
            if (!device.precompilePipeline(GRADE).isValid()) {
                gradeDisabled = true;
                BleachcraftMod.LOGGER.warn(
                        "Gift Bereich inside light shader did not compile; the effect is off.");
                return false;
            }
        }
        GpuTextureView depthView = target.getDepthTextureView();
        // Without a depth target the depth flag in the uniforms is 0, and the scene copy is bound
        // in the depth slot instead.
        final boolean useDepth = depthView != null;
        int width = color.getWidth(0);
        int height = color.getHeight(0);
        // Makes sure scratch matches the frame size and the uniform buffers exist, and marks the
        // targets active for IDLE.
        ensureTargets(device, width, height);

        // Reiatsu masks; any whose size does not match the frame is dropped.
        GpuTextureView worldMask = null;
        GpuTextureView handMask = null;
        GpuTextureView bridgeDepth = null;
        boolean bridgeForward = false;
        if (reiatsuMask) {
            // Each mask is read inside its own bridge scope, world first and then first person;
            // both scopes close before the pass is encoded.
            try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.open(ReiatsuRenderContext.WORLD)) {
            worldMask = ReiatsuRenderBridge.surfaceDepthTarget();
            bridgeDepth = depthView == null ? null : ReiatsuRenderBridge.sceneDepth(depthView);
            bridgeForward = ReiatsuRenderBridge.forwardDepth();
            }
            try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.open(ReiatsuRenderContext.FIRST_PERSON)) {
            handMask = ReiatsuRenderBridge.surfaceDepthTarget();
            }
            if (worldMask != null
                    && (worldMask.getWidth(0) != width || worldMask.getHeight(0) != height)) {
                worldMask = null;
            }
            if (handMask != null
                    && (handMask.getWidth(0) != width || handMask.getHeight(0) != height)) {
                handMask = null;
            }
            if (bridgeDepth != null
                    && (bridgeDepth.getWidth(0) != width || bridgeDepth.getHeight(0) != height)) {
                bridgeDepth = null;
            }
        }
        // Recorded for debugState and for the first-draw log message.
        maskBound = worldMask != null || handMask != null;

        // Inverse projection, plus a view matrix built from orientation only: the uniforms place
        // everything relative to the camera, so no translation is needed.
        Matrix4f invProj = new Matrix4f(camera.projectionMatrix).invert();
        Matrix4f invView = new Matrix4f().rotation(camera.orientation);
        boolean pack = SenbonzakuraMaterials.shaderPackInUse();
        // The flash uses its own buffer, so a flash pass in the same frame does not overwrite the
        // grade's uniforms.
        GpuBuffer uniforms = flashOnly ? flashUniforms : gradeUniforms;
        CommandEncoder encoder = device.createCommandEncoder();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The write order must match the shader's GiftBereichGrade block and GRADE_SIZE: two
            // mat4s, six vec4s from one of the two branches, then six shared vec4s.
            Std140Builder b = Std140Builder.onStack(stack, GRADE_SIZE);
            b.putMat4f(invProj);
            b.putMat4f(invView);
            if (dome != null && !flashOnly) {
                // Dome centre relative to the camera, and its radius.
                b.putVec4(
                        (float) (dome.cx - camera.pos.x),
                        (float) (dome.cy - camera.pos.y),
                        (float) (dome.cz - camera.pos.z),
                        dome.r);
                // Edge softness runs from 0.08 up to 0.2 as haywire or collapse reaches 1.
                float soft = 0.08f + 0.12f * Math.max(dome.haywire, dome.collapse);
                b.putVec4(1f + 1.7f * dome.output, soft,
                        useDepth ? 1f : 0f,
                        device.getDeviceInfo().isZZeroToOne() ? 1f : 0f);
                // Inside light colour at unit luminance; a null colour falls back to
                // GiftBereichLayout.INSIDE_LIGHT.
                float[] g = normalisedLight(dome.inside_);
                // Death factor fk is 0 before death and 0.04 at tau 0. It grows by a factor of
                // e^0.95 per unit of tau and is capped at 1 from about tau 3.39.
                float fk = dome.tau >= 0f ? Math.min(1f, 0.04f * (float) Math.exp(0.95f * dome.tau))
                        : 0f;
                b.putVec4(g[0], g[1], g[2], strength);
                // Saturation gain and range rise after death.
                b.putVec4(1f + 0.35f * fk,
                        0.005f + 0.02f * fk,
                        0.36f + 0.25f * fk,
                        pack ? 1f : 0f);
                // Fog colour and distances; the fog closes in after death.
                float[] fog = linear(GiftBereichLayout.MIST_FOG);
                // Fog distances scale with the dome's full size. A full size of 12 gives 60 and
                // 160 blocks, and at fk 1 these shrink to 3 and 32.
                float fogScale = dome.full / 12f;
                b.putVec4(fog[0], fog[1], fog[2], fk);
                b.putVec4(
                        60f * fogScale * (1f - 0.95f * fk),
                        160f * fogScale * (1f - 0.8f * fk),
                        camera.depthFar,
                        0f);
            } else {
                // Flash only: neutral dome terms.
                b.putVec4(0f, 0f, 0f, 1f);
                b.putVec4(1f, 0.1f, 0f, 0f);
                b.putVec4(0f, 0f, 0f, 0f);
                b.putVec4(1f, 0f, 0f, 0f);
                b.putVec4(0f, 0f, 0f, 0f);
                b.putVec4(1f, 2f, 16f, 0f);
            }
            b.putVec4(1f, 0.95686275F, 1f, flashOnly ? flashAlpha : 0f); // flash colour, alpha in .w
            // Flags telling the shader which of the three Reiatsu inputs are really bound, and
            // whether the bridge uses forward depth.
            b.putVec4(worldMask != null ? 1f : 0f,
                    handMask != null ? 1f : 0f,
                    bridgeDepth != null ? 1f : 0f,
                    bridgeForward ? 1f : 0f);
            // Mist strength is zero for the flash pass, without a dome, or before the first floor
            // scan.
            float mistK = dome != null && !flashOnly && !Double.isNaN(floorX)
                    ? dome.mistStrength() * strength : 0f;
            float[] rgb = dome != null && dome.mist != null ? dome.mist : GiftBereichLayout.MIST_COLOUR;
            float[] layers = GiftBereichLayout.MIST_LAYERS;
            // Floor height relative to the camera: a floor at 64 with the camera at 65.62 gives
            // -1.62.
            b.putVec4((float) (FLOOR[0] - camera.pos.y), mistK,
                    GiftBereichLayout.MIST_DRIFT, dome == null ? 0f : dome.t);
            b.putVec4(rgb[0], rgb[1], rgb[2], 11f);
            // Wrapped camera x and z keep the values small enough for float precision at distant
            // coordinates.
            b.putVec4(wrap(camera.pos.x), wrap(camera.pos.z), 0f, 0f);
            // Four mist layer values, with a fixed default for each entry that MIST_LAYERS leaves
            // out.
            b.putVec4(layers.length > 0 ? layers[0] : 0.08f, layers.length > 1 ? layers[1] : 0.55f,
                    layers.length > 2 ? layers[2] : 1.1f, layers.length > 3 ? layers[3] : 1.7f);
            // Uploads the block into the buffer that ensureTargets made sure exists just above.
            encoder.writeToBuffer(uniforms.slice(), b.get());
        }
        // The pass writes into the main colour target, so it samples a copy of the frame in
        // scratch rather than the target it is drawing into.
        encoder.copyTextureToTexture(color, scratch, 0, 0, 0, 0, 0, width, height);
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Gift Bereich inside light")
                .withColorAttachment(colorView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(GRADE);
            // Nearest filtering with clamp-to-edge, so samples are read texel for texel from the
            // same-sized inputs.
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            pass.bindTexture("SceneSampler", scratchView, sampler);
            pass.bindTexture("DepthSampler", useDepth ? depthView : scratchView, sampler);
            // Every slot is bound every frame; missing masks fall back to the scratch view.
            pass.bindTexture("ReiatsuMask", worldMask != null ? worldMask : scratchView, sampler);
            pass.bindTexture("ReiatsuMaskHand", handMask != null ? handMask : scratchView, sampler);
            pass.bindTexture("BridgeDepth", bridgeDepth != null ? bridgeDepth : scratchView, sampler);
            pass.setUniform("GiftBereichGrade", uniforms);
            // One triangle of three vertices, drawn with no vertex buffer bound.
            pass.draw(3, 1, 0, 0);
        }
        // A flash-only pass does not count as the grade being drawn.
        if (!flashOnly) {
            gradeDrawn = true;
        }
        if (!gradeLogged && !flashOnly) {
            gradeLogged = true;
            BleachcraftMod.LOGGER.info(
                    "Gift Bereich inside light pass drawing (depth {}, shader pack {}, Reiatsu mask {})",
                    useDepth, pack, maskBound);
        }
        return true;
    }

    // --- Chromatic aberration -----------------------------------------------------------------------------

    /** Copies the scene to the scratch target and resamples it with the aberration shader. */
    private static void drawAberration() {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        if (color == null || colorView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        if (!aberrationChecked) {
            aberrationChecked = true;
            // The same one-time precompile check as the grade, using the aberration's own flags.
            if (!device.precompilePipeline(ABERRATION).isValid()) {
                aberrationDisabled = true;
                BleachcraftMod.LOGGER.warn(
                        "Gift Bereich chromatic aberration shader did not compile; the effect is off.");
                return;
            }
        }
        int width = color.getWidth(0);
        int height = color.getHeight(0);
        ensureTargets(device, width, height);
        CommandEncoder encoder = device.createCommandEncoder();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder b = Std140Builder.onStack(stack, ABERRATION_SIZE);
            // Strength, wobble, dome time.
            b.putVec4(aberration, wobble, current == null ? 0f : current.t, 0f);
            encoder.writeToBuffer(aberrationUniforms.slice(), b.get());
        }
        // Copied after any flash, so the aberration resamples the frame with the flash already in
        // it.
        encoder.copyTextureToTexture(color, scratch, 0, 0, 0, 0, 0, width, height);
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Gift Bereich aberration")
                .withColorAttachment(colorView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(ABERRATION);
            // Linear filtering here, so the shader's offset samples blend between texels.
            pass.bindTexture("InSampler", scratchView,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.setUniform("GiftBereichAberration", aberrationUniforms);
            pass.draw(3, 1, 0, 0);
        }
        aberrationDrawn = true;
        if (!aberrationLogged) {
            aberrationLogged = true;
            BleachcraftMod.LOGGER.info("Gift Bereich chromatic aberration pass drawing");
        }
    }

    // --- Target management ----------------------------------------------------------------------------------

    /** Recreates the scratch texture on resize and any uniform buffer that is missing or closed. */
    private static void ensureTargets(GpuDevice device, int width, int height) {
        // Mark the targets as in use before touching them.
        IDLE.active();
        // A closed texture or a change in size forces a new scratch texture; the old view is
        // closed first, then the texture.
        if (scratch == null || scratch.isClosed()
                || scratch.getWidth(0) != width || scratch.getHeight(0) != height) {
            if (scratchView != null && !scratchView.isClosed()) {
                scratchView.close();
            }
            if (scratch != null && !scratch.isClosed()) {
                scratch.close();
            }
            scratch = device.createTexture(() -> "BleachCraft Gift Bereich scene", 5,
                    GpuFormat.RGBA8_UNORM, width, height, 1, 1);
            scratchView = device.createTextureView(scratch);
        }
        // Buffers are sized to their uniform blocks and recreated only when missing or closed.
        if (gradeUniforms == null || gradeUniforms.isClosed()) {
            gradeUniforms = device.createBuffer(
                    () -> "BleachCraft Gift Bereich inside light uniforms", 128 | 8, GRADE_SIZE);
        }
        if (flashUniforms == null || flashUniforms.isClosed()) {
            flashUniforms = device.createBuffer(
                    () -> "BleachCraft Gift Bereich flash uniforms", 128 | 8, GRADE_SIZE);
        }
        if (aberrationUniforms == null || aberrationUniforms.isClosed()) {
            aberrationUniforms = device.createBuffer(
                    () -> "BleachCraft Gift Bereich aberration uniforms", 128 | 8, ABERRATION_SIZE);
        }
    }

    /**
     * Closes whatever is still open and clears every field, so the next ensureTargets builds
     * everything again.
     */
    private static void closeTargets() {
        if (scratchView != null && !scratchView.isClosed()) {
            scratchView.close();
        }
        if (scratch != null && !scratch.isClosed()) {
            scratch.close();
        }
        if (gradeUniforms != null && !gradeUniforms.isClosed()) {
            gradeUniforms.close();
        }
        if (flashUniforms != null && !flashUniforms.isClosed()) {
            flashUniforms.close();
        }
        flashUniforms = null;
        if (aberrationUniforms != null && !aberrationUniforms.isClosed()) {
            aberrationUniforms.close();
        }
        scratchView = null;
        scratch = null;
        gradeUniforms = null;
        aberrationUniforms = null;
    }

    // --- Debug surface --------------------------------------------------------------------------------------

    /** Debug lines for the render side: the inside state, the passes, and every dome. */
    public static List<String> debugState() {
        List<String> out = new ArrayList<>();
        GiftBereichDome d = current;
        // First line: the inside state; mistFloor prints '-' before the first scan.
        out.add("inside=" + (d != null && d.inside)
                + " strength=" + String.format("%.3f", strength)
                + " aberration=" + String.format("%.5f", aberration)
                + " wobble=" + String.format("%.2f", wobble)
                + " flash=" + String.format("%.2f", flashAlpha)
                + " sprites=" + spritesDrawn
                + " mistFloor=" + (Double.isNaN(floorX) ? "-" : String.format("%.1f", FLOOR[0])));
        // Second line: pass status; a pass that did not draw this frame shows idle.
        out.add("passes: grade " + (gradeDisabled ? "DISABLED"
                : gradeDrawn ? "drawn at " + gradeStage + (maskBound ? " (Reiatsu mask bound)" : "") : "idle")
                + ", clouds " + (cloudsHidden ? "hidden" : "shown")
                + ", Distant Horizons " + GiftBereichDhCompat.debugState()
                + ", body lowest lat " + String.format("%.1f", GiftBereichMesh.BODY.lastLowestLat)
                + ", aberration " + (aberrationDisabled ? "DISABLED" : aberrationDrawn ? "drawn" : "idle")
                + ", motes batch " + (ExplodeParticleBridge.batchEnabled() ? "on" : "OFF")
                + ", shader pack " + SenbonzakuraMaterials.shaderPackInUse());
        ClientLevel mcLevel = Minecraft.getInstance().level;
        // One line per remote dome, then one per tracked dome keyed by its entity id.
        for (GiftBereichRemoteDomes.Entry remote : GiftBereichRemoteDomes.untracked(mcLevel)) {
            GiftBereichDome dome = remote.dome;
            out.add(String.format(
                    "remote dome (long range): present=%s t=%.2f r=%.1f dist=%.1f output=%.2f quads=%d",
                    dome.present, dome.t, dome.r, dome.cameraDistance, dome.output, dome.lastQuads));
        }
        for (Map.Entry<GiftBereichZoneEntity, GiftBereichDome> entry : GiftBereichDome.snapshot().entrySet()) {
            GiftBereichDome dome = entry.getValue();
            out.add(String.format(
                    "dome %d: present=%s t=%.2f r=%.1f form=%.2f seal=%.2f output=%.2f haywire=%.2f collapse=%.2f tau=%.2f inside=%s dist=%.1f quads=%d sealLoop=%d",
                    entry.getKey().getId(), dome.present, dome.t, dome.r, dome.form, dome.seal,
                    dome.output, dome.haywire, dome.collapse, dome.tau, dome.inside,
                    dome.cameraDistance, dome.lastQuads, dome.sealLoopMax));
        }
        return out;
    }

    // --- Helpers --------------------------------------------------------------------------------------------

    private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout) {
        // Both passes use the same full-screen vertex shader, no culling and an RGBA8 colour
        // target; only the fragment shader and the layout differ.
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/reiatsu/screen_triangle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", fragment))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /** Linear colour scaled to unit luminance. */
    private static float[] normalisedLight(float[] display) {
        float[] l = linear(display == null ? GiftBereichLayout.INSIDE_LIGHT : display);
        // Rec. 709 luminance of the linear colour, floored at 0.001 so a black colour does not
        // divide by zero. Linear (0.5, 0.5, 0.5) has luminance 0.5 and becomes (1, 1, 1).
        float y = Math.max(0.001f, 0.2126F * l[0] + 0.7152F * l[1] + 0.0722F * l[2]);
        return new float[] { l[0] / y, l[1] / y, l[2] / y };
    }

    /** sRGB to linear colour. */
    private static float[] linear(float[] c) {
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            // sRGB decoding curve per channel: 0.04 stays on the linear segment and becomes
            // 0.0031, while 0.5 becomes about 0.214.
            out[i] = c[i] <= 0.04045f
                    ? c[i] / 12.92f : (float) Math.pow((c[i] + 0.055f) / 1.055f, 2.4f);
        }
        return out;
    }

    /**
     * Packs components in 0..1 into 0xRRGGBB: (1, 0.5, 0) gives 0xFF8000.
     */
    private static int rgb(float[] c) {
        return (Math.round(c[0] * 255f) << 16) | (Math.round(c[1] * 255f) << 8)
                | Math.round(c[2] * 255f);
    }

    /** World coordinate wrapped into 0..8192 for the shader. */
    private static float wrap(double v) {
        // -10 wraps to 8182, and 10000 wraps to 1808.
        return (float) (v - Math.floor(v / 8192.0) * 8192.0);
    }

    private static float fract(float v) {
        // Fractional part, in 0..1 even for negative input: -0.25 gives 0.75.
        return v - (float) Math.floor(v);
    }

    private static float smooth(float e0, float e1, float x) {
        // Smoothstep: clamps to 0..1 and eases both ends, so smooth(7.7, 9.9, 8.8) is 0.5.
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }
}
