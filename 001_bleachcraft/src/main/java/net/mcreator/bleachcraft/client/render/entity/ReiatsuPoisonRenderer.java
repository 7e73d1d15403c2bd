/*
 * Extraction turns the entity's age, interpolated scale, bloom colour and intensity into per-frame
 * radii, spin angles, alpha and a material. Submission hands a callback to ReiatsuSubmissions,
 * which invokes renderOrb with a pose entry and a vertex buffer. renderOrb draws a lightened,
 * faint glow cluster, then a smaller inner cluster spinning the other way. Each cluster is three
 * textured quads whose axes come from the spin angles. Every vertex is full-bright with a fixed
 * upward normal.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmissions;
import net.mcreator.bleachcraft.entity.ReiatsuPoisonEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Visual-only renderer for the Reiatsu Poison orb: a pulsing pair of spinning,
 * full-bright cross-plane clusters (outer glow and inner core).
 */
public final class ReiatsuPoisonRenderer
    extends EntityRenderer<ReiatsuPoisonEntity, ReiatsuPoisonRenderer.ReiatsuPoisonRenderState> {

    private static final Identifier TEXTURE =
        Identifier.fromNamespaceAndPath("bleachcraft", "textures/entities/gift_ball_texture.png");
    /**
     * This ordering value is passed to ReiatsuSubmissions.submitWorld together with the
     * "reiatsu_poison" key.
     */
    private static final int ORDER = 37;
    /**
     * Packed light coordinates with both block light and sky light at their maximum.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public ReiatsuPoisonRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void submit(
        final ReiatsuPoisonRenderState state,
        final PoseStack pose,
        final SubmitNodeCollector collector,
        final CameraRenderState camera
    ) {
        // Invisible or nearly faded orbs are not drawn.
        if (!state.isInvisible && state.alpha > 4) {
            // The orb geometry is not written here. The lambda runs renderOrb only when
            // ReiatsuSubmissions invokes it with a pose entry and a buffer.
            ReiatsuSubmissions.submitWorld(collector, ORDER, pose, TEXTURE, state.material, state.distanceToCameraSq, "reiatsu_poison", state.x, state.y, state.z, (entry, buffer) -> renderOrb(state, entry, buffer));
        }
        // The base submit runs even when the orb itself is skipped.
        super.submit(state, pose, collector, camera);
    }

    @Override
    public ReiatsuPoisonRenderState createRenderState() {
        return new ReiatsuPoisonRenderState();
    }

    @Override
    public void extractRenderState(
        final ReiatsuPoisonEntity entity,
        final ReiatsuPoisonRenderState state,
        final float partialTicks
    ) {
        super.extractRenderState(entity, state, partialTicks);
        // Adding the partial tick makes the age fractional, so the pulse and spin move smoothly
        // between ticks.
        final float age = entity.tickCount + partialTicks;
        final float serverScale = entity.getCurrentScaleInterpolated(partialTicks);
        // The pulse oscillates between 0.90 and 1.10. For example, age 0 gives sin 0, so the pulse
        // is 1.0.
        final float pulse = (Mth.sin(age * 0.18F) + 1.0F) * 0.10F + 0.90F;
        state.phase = entity.getCurrentPhase();
        state.color = entity.getBloomColor();
        state.bloomIntensity = entity.getBloomIntensity();
        state.scale = serverScale;
        // For example, a scale of 1 and a pulse of 1 give a core radius of 0.48.
        state.radius = 0.48F * serverScale * pulse;
        // The bloom boost is capped at 0.30. For example, intensity 1.2 gives 0.096, so the glow
        // radius is about 1.85 times the core radius. Intensities of 3.75 or more reach the cap at
        // 2.05 times.
        final float bloom = Math.min(0.30F, state.bloomIntensity * 0.08F);
        state.glowRadius = state.radius * (1.75F + bloom);
        // Deterministic spin derived from the entity's age.
        state.spinYaw = age * 0.63F;
        state.spinPitch = age * 0.19F;
        // Since the pulse lies between 0.90 and 1.10, alpha lands between 196 and 240. The clamp
        // keeps it within a byte.
        state.alpha = Mth.clamp(Math.round(218.0F * pulse), 0, 255);
        state.material = ReiatsuSubmissions.resolve(
            entity,
            entity.getOwnerUUID(),
            state.color
        );
    }

    private static void renderOrb(
        final ReiatsuPoisonRenderState state,
        final PoseStack.Pose pose,
        final VertexConsumer buffer
    ) {
        // The glow uses 34% of the core alpha, so 218 becomes 74. Its colour is moved 48% of the
        // way towards white.
        final int outer = argb(Math.round(state.alpha * 0.34F), lighten(state.color, 0.48F));
        final int inner = argb(state.alpha, state.color);
        renderCrossPlanes(buffer, pose, state.glowRadius, state.spinYaw, state.spinPitch, outer);
        // The glow is emitted first. The core spins the opposite way, at 70% of the yaw rate and
        // at the full pitch rate reversed.
        renderCrossPlanes(buffer, pose, state.radius, -state.spinYaw * 0.70F, -state.spinPitch, inner);
    }

    private static void renderCrossPlanes(
        final VertexConsumer buffer,
        final PoseStack.Pose pose,
        final float radius,
        final float spinYaw,
        final float spinPitch,
        final int color
    ) {
        // Clusters with a near-zero radius emit no quads.
        if (radius <= 0.001F) {
            return;
        }
        final float cosYaw = Mth.cos(spinYaw);
        final float sinYaw = Mth.sin(spinYaw);
        final float sinPitch = Mth.sin(spinPitch);
        // At pitch 0 the axes are (cos, 0, sin), (-sin, 0, cos) and (0, 1, 0): two perpendicular
        // horizontal directions plus vertical. This gives three mutually perpendicular planes, and
        // pitch tilts them slightly.
        final Vec3 axisOne = new Vec3(cosYaw, sinPitch * 0.14F, sinYaw).normalize();
        final Vec3 axisTwo = new Vec3(-sinYaw, sinPitch * 0.08F, cosYaw).normalize();
        final Vec3 axisThree = new Vec3(sinYaw * sinPitch * 0.25F, Mth.cos(spinPitch), -cosYaw * sinPitch * 0.25F)
            .normalize();
        renderPlane(buffer, pose, axisOne, axisThree, radius, color);
        renderPlane(buffer, pose, axisTwo, axisThree, radius, color);
        // The plane spanned by the two horizontal axes is drawn at 78% of the radius.
        renderPlane(buffer, pose, axisOne, axisTwo, radius * 0.78F, color);
    }

    private static void renderPlane(
        final VertexConsumer buffer,
        final PoseStack.Pose pose,
        final Vec3 uAxis,
        final Vec3 vAxis,
        final float radius,
        final int color
    ) {
        // The axes are normalized again here, so a caller's scaling does not affect the quad size.
        final Vec3 u = uAxis.normalize().scale(radius);
        final Vec3 v = vAxis.normalize().scale(radius);
        // The corners u-v, u+v, v-u and -(u+v) go around a square of half-diagonal length
        // radius·√2, and each gets one corner of the texture.
        vertex(buffer, pose, u.subtract(v), 1.0F, 1.0F, color);
        vertex(buffer, pose, u.add(v), 1.0F, 0.0F, color);
        vertex(buffer, pose, v.subtract(u), 0.0F, 0.0F, color);
        final Vec3 last = u.add(v).scale(-1.0D);
        vertex(buffer, pose, last, 0.0F, 1.0F, color);
    }

    private static void vertex(
        final VertexConsumer buffer,
        final PoseStack.Pose pose,
        final Vec3 point,
        final float texU,
        final float texV,
        final int color
    ) {
        // The normal is always +Y and the light is full-bright, so the quads look the same from
        // any orientation.
        buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
            .setColor(color)
            .setUv(texU, texV)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_BRIGHT)
            .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Alpha is clamped to 0–255. Any alpha bits already in rgb are discarded.
     */
    private static int argb(final int alpha, final int rgb) {
        final int a = Mth.clamp(alpha, 0, 255);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Each channel moves towards 255 by the fraction t. For example, a channel of 0x44 (68) with
     * 0.48 gives 68 + round(187 × 0.48) = 158, so the default 0x44FF44 lightens to (158, 255,
     * 158).
     */
    private static int lighten(final int rgb, final float amount) {
        final float t = Mth.clamp(amount, 0.0F, 1.0F);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        r += Math.round((255 - r) * t);
        g += Math.round((255 - g) * t);
        b += Math.round((255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * These defaults hold until extractRenderState overwrites them. material stays null until the
     * first extraction.
     */
    public static final class ReiatsuPoisonRenderState extends EntityRenderState {
        private int phase = 0;
        private int color = 0x44FF44;
        private float bloomIntensity = 1.2F;
        private float scale = 1.0F;
        private float radius;
        private float glowRadius;
        private float spinYaw;
        private float spinPitch;
        private int alpha;
        private ReiatsuMaterialState material;
    }
}
