/*
 * Draws a thrown spirit arrow as glowing crossed quads. extractRenderState copies the entity's
 * colour, scale, overcharge flag and heading into a SpiritArrowRenderState and derives a pulsing
 * alpha. submit then hands renderArrow to ReiatsuSubmissions.submitWorld, together with a line
 * light source built by lightSource. renderArrow and lightSource derive the same lengths from
 * visualScale and overcharged, so the light segment matches the drawn span from trail end to tip.
 * Geometry is built around the origin along a unit direction, using a horizontal right vector and
 * an up vector perpendicular to both.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmissions;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;

public final class SpiritArrowRenderer
        extends EntityRenderer<SpiritArrowEntity, SpiritArrowRenderer.SpiritArrowRenderState> {
    /**
     * Texture handed to submitWorld as the mask; every vertex samples it at UV (0, 0).
     */
    private static final Identifier OPAQUE_MASK = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/block/white_sandstone.png");
    /**
     * Ordering value passed unchanged to submitWorld.
     */
    private static final int ORDER = 36;
    /**
     * Packed light passed through ReiatsuPackedLight.withoutColor on every vertex, so the arrow
     * ignores the world light at its position.
     */
    private static final int FULL_BRIGHT = 15_728_880;

    public SpiritArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero radius, so no ground shadow is drawn under the arrow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void submit(
            SpiritArrowRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState camera
    ) {
        // Skips drawing for invisible arrows or near-transparent alpha; extractRenderState keeps
        // alpha between 0.68 and 1.0.
        if (!state.isInvisible && state.alpha > 0.02F) {
            // The push and pop bracket the submission so pose changes made during it do not reach
            // super.submit.
            poseStack.pushPose();
            ReiatsuSubmissions.submitWorld(
                    submitNodeCollector,
                    ORDER,
                    poseStack,
                    OPAQUE_MASK,
                    state.material,
                    state.distanceToCameraSq,
                    "spirit_arrow",
                    state.x,
                    state.y,
                    state.z,
                    state.emitterKey,
                    lightSource(state),
                    (pose, buffer) -> renderArrow(state, pose.pose(), buffer));
            poseStack.popPose();
        }
        // The base renderer still runs after the arrow geometry, whether or not the arrow itself
        // was drawn.
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    @Override
    public SpiritArrowRenderState createRenderState() {
        return new SpiritArrowRenderState();
    }

    /**
     * Runs before submit and fills the state from the entity; apart from the base call,
     * partialTicks only feeds the pulse phase, and the other fields are copied without
     * interpolation.
     */
    @Override
    public void extractRenderState(
            SpiritArrowEntity entity,
            SpiritArrowRenderState state,
            float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.color = entity.getBloomColor();
        state.visualScale = entity.getVisualScale();
        state.overcharged = entity.isOvercharged();
        state.bloomIntensity = entity.getBloomIntensity();
        state.direction = resolveDirection(entity);
        // Key is unique per entity, "spirit_arrow/" followed by its UUID, and is passed to
        // submitWorld as the emitter key.
        state.emitterKey = "spirit_arrow/" + entity.getUUID();
        // Material depends on the owner UUID as well as the bloom colour.
        state.material = ReiatsuSubmissions.resolve(
                entity, entity.getOwnerUuid(), state.color);
        // sin ranges over [-1, 1], so pulse lies in [0, 1]; overcharged arrows oscillate faster,
        // at 0.42 rather than 0.26 radians per tick.
        float pulse = (Mth.sin((entity.tickCount + partialTicks)
                * (state.overcharged ? 0.42F : 0.26F)) + 1.0F) * 0.5F;
        // Resulting alpha runs from 0.68 to 0.86 for normal arrows and from 0.82 to 1.00 for
        // overcharged ones.
        state.alpha = Mth.clamp((state.overcharged ? 0.82F : 0.68F)
                + 0.18F * pulse, 0.0F, 1.0F);
    }

    /**
     * Emits layers in this order: a faint trail behind the tail, a wide glow over the whole
     * tail-to-tip span, a thin core shaft up to the head base, the four-sided head, and, for
     * overcharged arrows, a wider outer halo. Each beam layer is two crossed quads, one along
     * right and one along up, so it stays visible when one of them is seen edge-on.
     */
    private static void renderArrow(
            SpiritArrowRenderState state,
            Matrix4fc pose,
            VertexConsumer buffer) {
        Vec3 direction = safeDirection(state.direction);
        // right is horizontal; crossing direction with it gives an up axis perpendicular to both,
        // which tilts with the arrow's pitch.
        Vec3 right = rightVector(direction);
        Vec3 up = direction.cross(right);
        // Guards against a degenerate cross product by falling back to world up.
        if (up.lengthSqr() < 1.0E-6) {
            up = new Vec3(0.0, 1.0, 0.0);
        } else {
            up = up.normalize();
        }
        // Scale is floored at 0.1, so a zero or negative visualScale still yields a small visible
        // arrow.
        float scale = Math.max(0.1F, state.visualScale);
        float shaftRadius = 0.035F * scale;
        float glowRadius = shaftRadius * (state.overcharged ? 4.2F : 2.6F);
        float length = 1.05F * scale;
        // Worked for scale 1: shaft radius 0.035, glow radius 0.091 (0.147 overcharged), length
        // 1.05, tail at -0.546, head base at 0.231, tip at 0.525, and trail end at -1.1025
        // (-1.4175 overcharged) along the direction.
        Vec3 tail = direction.scale(-length * 0.52D);
        Vec3 tip = direction.scale(length * 0.50D);
        Vec3 headBase = direction.scale(length * 0.22D);
        Vec3 trailEnd = direction.scale(-length * (state.overcharged ? 1.35D : 1.05D));
        // Only the core uses the pulsing alpha; glow and trail use fixed alphas, and the glow
        // colour is lightened 38% toward white.
        int coreColor = colorWithAlpha(state.color, state.alpha);
        int glowColor = colorWithAlpha(
                lighten(state.color, 0.38F),
                state.overcharged ? 0.36F : 0.24F);
        int trailColor = colorWithAlpha(
                state.color, state.overcharged ? 0.30F : 0.18F);
        // Trail quads are narrower than the main glow, at 0.55 and 0.42 of its radius.
        renderBeamQuad(pose, buffer, trailEnd, tail, right, glowRadius * 0.55F,
                trailColor);
        renderBeamQuad(pose, buffer, trailEnd, tail, up, glowRadius * 0.42F,
                trailColor);
        renderBeamQuad(pose, buffer, tail, tip, right, glowRadius, glowColor);
        renderBeamQuad(pose, buffer, tail, tip, up, glowRadius * 0.72F,
                glowColor);
        renderBeamQuad(pose, buffer, tail, headBase, right, shaftRadius,
                coreColor);
        renderBeamQuad(pose, buffer, tail, headBase, up, shaftRadius, coreColor);
        // Head is 0.16 wide and 0.11 high per unit of scale, spanning from head base to tip.
        renderArrowHead(pose, buffer, headBase, tip, right, up,
                0.16F * scale, 0.11F * scale, coreColor);
        // Extra halo at 1.55 and 1.18 times the glow radius, in a colour lightened 62% toward
        // white with a fixed alpha of 0.24.
        if (state.overcharged) {
            int overchargeColor = colorWithAlpha(lighten(state.color, 0.62F), 0.24F);
            renderBeamQuad(pose, buffer, tail, tip, right, glowRadius * 1.55F,
                    overchargeColor);
            renderBeamQuad(pose, buffer, tail, tip, up, glowRadius * 1.18F,
                    overchargeColor);
        }
    }

    /**
     * Must mirror renderArrow: start equals its trailEnd, end equals its tip, and the width is the
     * same glowRadius, so any change to those length or radius factors there has to be repeated
     * here.
     */
    private static ReiatsuLightSource lightSource(SpiritArrowRenderState state) {
        Vec3 direction = safeDirection(state.direction);
        float scale = Math.max(0.1F, state.visualScale);
        float shaftRadius = 0.035F * scale;
        float glowRadius = shaftRadius * (state.overcharged ? 4.2F : 2.6F);
        float length = 1.05F * scale;
        Vec3 start = direction.scale(-length * (state.overcharged ? 1.35D : 1.05D));
        Vec3 end = direction.scale(length * 0.50D);
        return ReiatsuLightSource.segment(
                (float) start.x, (float) start.y, (float) start.z,
                (float) end.x, (float) end.y, (float) end.z,
                glowRadius, 1.0F);
    }

    /**
     * Builds a four-sided pyramid from the base corners base±right·width and base±up·height up to
     * the tip. Each group of four vertices repeats the tip, so that quad collapses to a triangle
     * joining the tip with two neighbouring corners, going around r, u, -r, -u.
     */
    private static void renderArrowHead(
            Matrix4fc pose,
            VertexConsumer buffer,
            Vec3 base,
            Vec3 tip,
            Vec3 right,
            Vec3 up,
            float width,
            float height,
            int color) {
        Vec3 r = right.scale(width);
        Vec3 u = up.scale(height);
        vertex(buffer, pose, tip, color);
        vertex(buffer, pose, base.add(r), color);
        vertex(buffer, pose, base.add(u), color);
        vertex(buffer, pose, tip, color);
        vertex(buffer, pose, tip, color);
        vertex(buffer, pose, base.add(u), color);
        vertex(buffer, pose, base.subtract(r), color);
        vertex(buffer, pose, tip, color);
        vertex(buffer, pose, tip, color);
        vertex(buffer, pose, base.subtract(r), color);
        vertex(buffer, pose, base.subtract(u), color);
        vertex(buffer, pose, tip, color);
        vertex(buffer, pose, tip, color);
        vertex(buffer, pose, base.subtract(u), color);
        vertex(buffer, pose, base.add(r), color);
        vertex(buffer, pose, tip, color);
    }

    /**
     * Flat rectangle from start to end, widened by radius on each side along side; when side is
     * perpendicular to the segment, its full width is 2·radius.
     */
    private static void renderBeamQuad(
            Matrix4fc pose,
            VertexConsumer buffer,
            Vec3 start,
            Vec3 end,
            Vec3 side,
            float radius,
            int color) {
        Vec3 offset = side.scale(radius);
        vertex(buffer, pose, start.subtract(offset), color);
        vertex(buffer, pose, end.subtract(offset), color);
        vertex(buffer, pose, end.add(offset), color);
        vertex(buffer, pose, start.add(offset), color);
    }

    private static void vertex(
            VertexConsumer buffer,
            Matrix4fc pose,
            Vec3 point,
            int color) {
        // Positions are cast to float and transformed by pose; UV, overlay, light and the upward
        // normal are identical for every vertex regardless of face orientation, so vertices differ
        // only in position and colour.
        buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor(color)
                .setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(ReiatsuPackedLight.withoutColor(FULL_BRIGHT))
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Prefers the actual flight direction; below a squared speed of 1e-5 (about 0.0032 per tick)
     * the velocity has no usable direction, so the entity's pitch and yaw are used instead.
     */
    private static Vec3 resolveDirection(SpiritArrowEntity entity) {
        Vec3 velocity = entity.getDeltaMovement();
        if (velocity.lengthSqr() > 1.0E-5) {
            return velocity.normalize();
        }
        return directionFromRotation(entity.getXRot(), entity.getYRot());
    }

    /**
     * Converts degrees to radians (0.017453292 is π/180) and builds a look vector; for example,
     * pitch 0 and yaw 0 give (0, 0, 1), and pitch 90 gives (0, -1, 0), straight down.
     */
    private static Vec3 directionFromRotation(float pitch, float yaw) {
        float yawRad = -yaw * 0.017453292F - (float) Math.PI;
        float pitchRad = -pitch * 0.017453292F;
        float yawCos = Mth.cos(yawRad);
        float yawSin = Mth.sin(yawRad);
        float pitchCos = -Mth.cos(pitchRad);
        float pitchSin = Mth.sin(pitchRad);
        return new Vec3(yawSin * pitchCos, pitchSin, yawCos * pitchCos)
                .normalize();
    }

    /**
     * Replaces the top byte with the clamped alpha and keeps the low 24 RGB bits, discarding any
     * alpha already in rgb; for example, alpha 0.24 becomes round(61.2) = 61.
     */
    private static int colorWithAlpha(int rgb, float alpha) {
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Moves each channel the given fraction toward 255 and returns RGB with a zero alpha byte; for
     * example, a channel of 64 lightened by 0.38 gains round(191 × 0.38) = 73 and becomes 137.
     */
    private static int lighten(int rgb, float amount) {
        amount = Mth.clamp(amount, 0.0F, 1.0F);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        r += Math.round((255 - r) * amount);
        g += Math.round((255 - g) * amount);
        b += Math.round((255 - b) * amount);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Projects forward onto the horizontal plane and crosses it with world up, giving a horizontal
     * unit vector perpendicular to the heading; a heading of (0, 0, 1) yields (-1, 0, 0). A
     * vertical heading has no horizontal part, so +Z stands in for it.
     */
    private static Vec3 rightVector(Vec3 forward) {
        Vec3 flat = new Vec3(forward.x, 0.0, forward.z);
        if (flat.lengthSqr() < 1.0E-6) {
            flat = new Vec3(0.0, 0.0, 1.0);
        } else {
            flat = flat.normalize();
        }
        Vec3 right = flat.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-6) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return right.normalize();
    }

    /**
     * Null or near-zero directions become +Z; any other vector is renormalized so callers can
     * scale it directly by a length.
     */
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || direction.lengthSqr() < 1.0E-6) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit, renderArrow and
     * lightSource; the field defaults apply only before the first extraction.
     */
    public static final class SpiritArrowRenderState extends EntityRenderState {
        /**
         * Colour is 24-bit RGB; alpha is added separately by colorWithAlpha.
         */
        private int color = 0x4A90D9;
        private float alpha = 1.0F;
        private float visualScale = 1.0F;
        private float bloomIntensity = 1.0F;
        private boolean overcharged;
        private Vec3 direction = new Vec3(0.0, 0.0, 1.0);
        private String emitterKey = "";
        /**
         * Stays null until extractRenderState resolves it.
         */
        private ReiatsuMaterialState material;
    }
}
