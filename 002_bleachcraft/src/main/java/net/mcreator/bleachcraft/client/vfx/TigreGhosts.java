/*
 * Draws fading copies of the player's body and Tigre outfit at the start point of each blink in a
 * Tigre clip. `draw` walks the clip's blinks and keeps those the run has loosed that are younger
 * than `LIFE`. It places each one from the run's recorded blink event, or else from the clip's
 * root motion. `ghost` fetches a baked mesh through a cached `Source` and queues translucent
 * custom geometry. `emit` then scales, turns about the vertical axis and offsets each vertex.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreFrame;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Blink trail ghosts for the Tigre moves: a fading body and outfit copy left where each blink started.
 */
final class TigreGhosts {

    /**
     * Ghost lifetime, in the same clock as `t` and `Blink.t()`; alpha falls linearly from
     * `OPACITY` to zero across it.
     */
    static final double LIFE = 0.35;
    static final float OPACITY = 0.55F;

    /** Tint of the body ghost and of the outfit ghost. */
    static final int BODY_TINT = 0xFF9AD8;
    static final int OUTFIT_TINT = 0xFFB0E4;

    /**
     * Applied to vertex positions only in `emit`; normals are rotated but left unscaled.
     */
    private static final float SCALE = 0.9375F;
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("bleachcraft", "player_tigre");
    /**
     * Shared by `body` and `outfit`, keyed by name, so each model variant builds its `Source` once
     * and reuses it.
     */
    private static final Map<String, DeathdealingBakedClips.Source> SOURCES = new HashMap<>();

    private TigreGhosts() {}

    /**
     * True when the bone or any ancestor has a name starting with the prefix; the body ghost uses
     * it to drop the whole headwear subtree.
     */
    private static boolean under(GeoBone bone, String prefix) {
        for (GeoBone b = bone; b != null; b = b.parent()) {
            if (b.name().startsWith(prefix)) return true;
        }
        return false;
    }

    private static DeathdealingBakedClips.Source body(boolean female) {
        return SOURCES.computeIfAbsent("tigre_ghost_body" + (female ? "_f" : "_m"),
                k -> new DeathdealingBakedClips.Source(k, HumanoidPlayerAssetCatalog.bodyRuntimeModel(female),
                        HumanoidPlayerAssetCatalog.bodyTexture(female, false), ANIMATION,
                        b -> !under(b, "bipedHeadwear")));
    }

    /**
     * A female run uses `res_ggio_female` only once that model is baked and not missingno, and
     * otherwise falls back to the Tigre model; the cache key carries the model path, so each
     * choice gets its own `Source`.
     */
    private static DeathdealingBakedClips.Source outfit(boolean female) {
        Identifier model = TigreFangs.MODEL;
        if (female) {
            Identifier fit = Identifier.fromNamespaceAndPath("bleachcraft", "res_ggio_female");
            BakedGeoModel baked = GeckoLibResources.getBakedModels().getModel(fit);
            if (baked != null && !baked.isMissingno()) model = fit;
        }
        // An effectively final copy, since `model` is reassigned and the lambda cannot capture it.
        Identifier geo = model;
        return SOURCES.computeIfAbsent("tigre_ghost_" + geo.getPath(),
                k -> new DeathdealingBakedClips.Source(k, geo, TigreFangs.TEXTURE, ANIMATION, b -> true));
    }

    /** Blink trail, drawn in the camera frame from where the body actually went. */
    static void draw(SubmitNodeCollector collector, CameraRenderState camera, TigreMovesClient.Run run, double t) {
        TigreMoves.Clip clip = run.clip;
        if (clip.blink().isEmpty()) return;
        for (int i = 0; i < clip.blink().size(); i++) {
            TigreMoves.Blink b = clip.blink().get(i);
            double age = t - b.t();
            // Skips blinks not reached yet, blinks older than `LIFE`, and blinks whose time the
            // run has not loosed.
            if (age < 0 || age > LIFE || !run.loosed(b.t())) continue;
            // For example, age 0.175 with `LIFE` 0.35 gives 0.55 × 0.5 = 0.275.
            float alpha = OPACITY * (float) (1.0 - age / LIFE);
            if (alpha <= 0) continue;
            TigreMovesClient.BlinkEv real = run.blink(i);
            // Samples the placement 0.001 before the blink time, so it reflects the pose just
            // before the jump.
            TigreMovesClient.Placed at = run.frameAt(b.t() - 0.001);
            double[] from = TigreMoves.blinkAt(clip, b.t());
            // Prefers the run's recorded blink start; without one it derives the root from the
            // clip at the blink time, then makes it camera-relative.
            Vec3 feet = (real != null ? real.from() : TigreFrame.rootAt(clip, b.t(), at.origin(), at.yaw()))
                    .subtract(camera.pos);
            float facing = (float) Math.toRadians(180.0F
                    - TigreFrame.turned(real != null ? real.yawAfter() : at.yaw(), from[1]));
            ghost(collector, body(run.female), HumanoidPlayerAssetCatalog.bodyTexture(run.female, false),
                    clip, b.t(), feet, facing, alpha, BODY_TINT, camera);
            ghost(collector, outfit(run.female), TigreFangs.TEXTURE, clip, b.t(), feet, facing, alpha,
                    OUTFIT_TINT, camera);
        }
    }

    private static void ghost(SubmitNodeCollector collector, DeathdealingBakedClips.Source source,
            Identifier texture, TigreMoves.Clip clip, double seconds, Vec3 at, float facing, float alpha,
            int tint, CameraRenderState camera) {
        // A null result means the clip is not baked yet: pending bakes run now, and the ghost is
        // skipped this frame.
        DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(source, clip.name(), clip.length());
        if (baked == null) {
            if (DeathdealingBakedClips.hasPending()) DeathdealingBakedClips.bakePending(collector, camera);
            return;
        }
        DeathdealingDraw.Mesh mesh = baked.sample(seconds, false);
        if (mesh == null) return;
        // For example, alpha 0.275 gives round(70.125) = 70.
        int a = Math.clamp(Math.round(alpha * 255.0F), 0, 255);
        // An identity pose is enough, because `emit` already writes camera-relative positions.
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.entityTranslucent(texture),
                (pose, buffer) -> emit(pose, buffer, mesh, at, facing, a, tint));
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buffer, DeathdealingDraw.Mesh mesh,
            Vec3 at, float facing, int alpha, int tint) {
        // Rotation about Y: x' = c·x + s·z and z' = −s·x + c·z; at facing π, c = −1 and s = 0, so
        // x and z are both negated.
        float c = (float) Math.cos(facing);
        float s = (float) Math.sin(facing);
        float[] p = mesh.positions();
        float[] uv = mesh.uvs();
        float[] n = mesh.normals();
        // Splits the tint into channels; `BODY_TINT` gives r 255, g 154, b 216.
        int r = (tint >> 16) & 0xFF;
        int g = (tint >> 8) & 0xFF;
        int b = tint & 0xFF;
        for (int v = 0; v < mesh.vertices(); v++) {
            float x = p[v * 3] * SCALE;
            float y = p[v * 3 + 1] * SCALE;
            float z = p[v * 3 + 2] * SCALE;
            float nx = n[v * 3];
            float ny = n[v * 3 + 1];
            float nz = n[v * 3 + 2];
            buffer.addVertex(pose, (float) at.x + c * x + s * z, (float) at.y + y,
                    (float) at.z - s * x + c * z)
                    .setColor(r, g, b, alpha)
                    .setUv(uv[v * 2], uv[v * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, c * nx + s * nz, ny, -s * nx + c * nz);
        }
    }
}
