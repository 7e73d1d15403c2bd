package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a fading translucent ghost of the Giralda caster: the body and the outfit, each
 * sampled from a baked clip and drawn through {@link GiraldaGhostMaterials}.
 */
final class GiraldaGhosts {

    /** Seconds a ghost lasts. */
    static final double LIFE = 0.35;
    /** Opacity at the start of a ghost's life. */
    static final float OPACITY = 0.55F;
    /** Vertex tint for the body: near-white, a touch cool. */
    static final int BODY_TINT = 0xD8ECFF;
    /** Vertex tint for the outfit. */
    static final int OUTFIT_TINT = 0xE0F0FF;
    /** Scale applied to the baked mesh positions. */
    private static final float SCALE = 15.0F / 16.0F;

    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("bleachcraft",
            "player_giralda");

    /** The outfit's geo model and its texture. */
    static final Identifier OUTFIT = Identifier.fromNamespaceAndPath("bleachcraft", "res_dordoni");
    static final Identifier OUTFIT_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
            "gear/res_dordoni.png");

    /**
     * Bake sources are created on first use per key and kept from then on.
     */
    private static final Map<String, DeathdealingBakedClips.Source> SOURCES = new HashMap<>();

    /** Camera fade distances and the body height checked above the feet; see {@link #clearOfCamera}. */
    static final double CAMERA_IN = 0.7;
    /**
     * The fade band is 1.8 - 0.7 = 1.1 blocks wide.
     */
    static final double CAMERA_CLEAR = 1.8;
    static final double BODY_HEIGHT = 1.9;

    private GiraldaGhosts() {
    }

    /** True if the bone or one of its parents has a name starting with {@code prefix}. */
    private static boolean under(GeoBone bone, String prefix) {
        // A bone matches if it or any ancestor matches, so excluding a prefix also drops all of
        // that bone's children.
        for (GeoBone b = bone; b != null; b = b.parent()) {
            if (b.name().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Bake source for the humanoid body model, without the headwear layer. */
    private static DeathdealingBakedClips.Source body(boolean female) {
        return SOURCES.computeIfAbsent(female ? "giralda_ghost_body_f" : "giralda_ghost_body_m",
                k -> new DeathdealingBakedClips.Source(k,
                        HumanoidPlayerAssetCatalog.bodyRuntimeModel(female),
                        HumanoidPlayerAssetCatalog.bodyTexture(female, false),
                        ANIMATION,
                        b -> !under(b, "bipedHeadwear")));
    }

    /** Bake source for the outfit; a female caster uses the female model when it is loaded. */
    private static DeathdealingBakedClips.Source outfit(boolean female) {
        Identifier model = OUTFIT;
        // A female caster falls back to the male outfit until the female model is baked and is not
        // the missing model. The key follows the chosen model, so each model gets its own source.
        if (female) {
            Identifier fit = Identifier.fromNamespaceAndPath("bleachcraft", "res_dordoni_female");
            BakedGeoModel baked = GeckoLibResources.getBakedModels().getModel(fit);
            if (baked != null && !baked.isMissingno()) {
                model = fit;
            }
        }
        // Copied into an effectively final local so the lambda can capture it.
        Identifier geo = model;
        return SOURCES.computeIfAbsent("giralda_ghost_" + geo.getPath(), k ->
                new DeathdealingBakedClips.Source(k, geo, OUTFIT_TEXTURE, ANIMATION, b -> true));
    }

    /**
     * One frame of the ghost pair, or nothing.
     *
     * @param age seconds since the ghost appeared; nothing draws before 0 or after LIFE, and it fades out in between.
     * @param feet the ghost's feet, relative to the camera.
     * @param yawDeg the ghost's yaw in degrees.
     */
    static void draw(SubmitNodeCollector collector, CameraRenderState camera, GiraldaMoves.Clip clip, double seconds,
                     Vec3 feet, float yawDeg, double age, boolean female) {
        if (age < 0.0 || age > LIFE) {
            return;
        }
        double t = age / LIFE;
        // Age 0.175 gives t 0.5 and alpha 0.275 when the ghost is clear of the camera.
        float alpha = OPACITY * (float) (1.0 - t) * (float) clearOfCamera(feet);
        if (alpha <= 0.0F) {
            return;
        }
        // Yaw in degrees to the model's facing angle in radians.
        float facing = (float) Math.toRadians(180.0F - yawDeg);
        // Body and outfit share one alpha and facing, and the body is drawn first.
        ghost(collector, body(female), HumanoidPlayerAssetCatalog.bodyTexture(female, false),
                clip, seconds, feet, facing, alpha, BODY_TINT, camera);
        ghost(collector, outfit(female), OUTFIT_TEXTURE, clip, seconds, feet, facing, alpha, OUTFIT_TINT, camera);
    }

    /**
     * How visible a ghost at {@code feet} may be, eased to zero as its nearest point reaches
     * the camera.
     *
     * @return a multiplier in [0, 1]: 1 when the nearest point (clamped to
     * {@code [feet, feet+BODY_HEIGHT]}) is {@link #CAMERA_CLEAR} or more away, 0 when it is
     * {@link #CAMERA_IN} or less, smoothstepped in between.
     */
    static double clearOfCamera(Vec3 feet) {
        // The camera sits at the origin, so clamping 0 into the feet-to-head span gives the
        // nearest body point. Feet 1 block below and 1.0 away sideways give d 1.0, u 0.27 and a
        // result of about 0.18.
        double y = Math.max(feet.y, Math.min(feet.y + BODY_HEIGHT, 0.0));
        double d = Math.sqrt(feet.x * feet.x + y * y + feet.z * feet.z);
        double u = Math.max(0.0, Math.min(1.0, (d - CAMERA_IN) / (CAMERA_CLEAR - CAMERA_IN)));
        return u * u * (3.0 - 2.0 * u);
    }

    private static void ghost(SubmitNodeCollector collector, DeathdealingBakedClips.Source source, Identifier texture,
                              GiraldaMoves.Clip clip, double seconds, Vec3 at, float facing, float alpha, int tint,
                              CameraRenderState camera) {
        DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(source, clip.name(), clip.length());
        if (baked == null) {
            // Not baked yet: run any pending bakes and skip this frame.
            if (DeathdealingBakedClips.hasPending()) {
                DeathdealingBakedClips.bakePending(collector, camera);
            }
            return;
        }
        DeathdealingDraw.Mesh mesh = baked.sample(seconds, false);
        if (mesh == null) {
            return;
        }
        // The clamp keeps rounding inside a byte.
        int a = Math.clamp(Math.round(alpha * 255.0F), 0, 255);
        // A fresh PoseStack is used because emit writes positions that are already relative to the
        // camera.
        collector.order(45).submitCustomGeometry(new PoseStack(), GiraldaGhostMaterials.ghost(texture),
                (pose, buffer) -> emit(pose, buffer, mesh, at, facing, a, tint));
    }

    /**
     * Writes the mesh scaled by {@link #SCALE}, turned about Y by {@code facing} and moved to
     * {@code at}, tinted and full-bright.
     */
    private static void emit(PoseStack.Pose pose, VertexConsumer buffer, DeathdealingDraw.Mesh mesh,
                             Vec3 at, float facing, int alpha, int tint) {
        float c = (float) Math.cos(facing);
        float s = (float) Math.sin(facing);
        float[] p = mesh.positions();
        float[] uv = mesh.uvs();
        float[] n = mesh.normals();
        int r = (tint >> 16) & 0xFF;
        int g = (tint >> 8) & 0xFF;
        int b = tint & 0xFF;
        // Positions and normals hold 3 floats per vertex, and UVs hold 2.
        for (int v = 0; v < mesh.vertices(); v++) {
            float x = p[v * 3] * SCALE;
            float y = p[v * 3 + 1] * SCALE;
            float z = p[v * 3 + 2] * SCALE;
            float nx = n[v * 3];
            float ny = n[v * 3 + 1];
            float nz = n[v * 3 + 2];
            // This rotates about Y: x' = c·x + s·z and z' = -s·x + c·z. Normals get the same
            // rotation, unscaled, because the scale is uniform.
            buffer.addVertex(pose, (float) at.x + c * x + s * z,
                            (float) at.y + y,
                            (float) at.z - s * x + c * z)
                    .setColor(r, g, b, alpha)
                    .setUv(uv[v * 2], uv[v * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(pose, c * nx + s * nz, ny, -s * nx + c * nz);
        }
    }
}
