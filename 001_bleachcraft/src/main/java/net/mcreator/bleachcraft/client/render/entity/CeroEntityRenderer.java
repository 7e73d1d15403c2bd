/*
 * Draws a cero as flat, fully lit quads, which are submitted through ReiatsuSubmissions with a
 * material resolved from the entity each frame. extractRenderState copies the entity's visibility,
 * mode, colour, alpha, sizes and direction into a CeroRenderState. submit skips drawing when the
 * cero is invisible, hidden or almost transparent, or when it is styled while CeroVfxClient is
 * active, and it calls the parent submit in every case. renderCero builds a basis from the
 * direction and emits two crossed beam quads plus an orb, placed either at the origin or along the
 * beam in projectile mode.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.cero.CeroVfxClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmissions;
import net.mcreator.bleachcraft.entity.CeroEntity;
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

public final class CeroEntityRenderer extends EntityRenderer<CeroEntity, CeroEntityRenderer.CeroRenderState> {
    private static final Identifier OPAQUE_MASK = Identifier.fromNamespaceAndPath(
            "bleachcraft",
            "textures/block/white_sandstone.png");
    private static final int ORDER = 35;
    /**
     * Packed light for the highest level, so the quads ignore world lighting.
     */
    private static final int FULL_BRIGHT = 15728880;

    public CeroEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
        CeroVfxClient.ensureRegistered();
    }

    @Override
    public void submit(CeroRenderState renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        // A cero with a non-empty VFX style id is not drawn here while CeroVfxClient reports
        // active.
        boolean vanillaCeroHidden = renderState.styled && CeroVfxClient.active();
        // An alpha of 0.02 or less is about 5 of 255 or lower, so such ceros are skipped.
        if (!renderState.isInvisible && !renderState.hidden && !vanillaCeroHidden && renderState.alpha > 0.02F) {
            // The push and pop keep the pose stack unchanged for the parent submit that follows.
            poseStack.pushPose();
            ReiatsuSubmissions.submitWorld(
                    submitNodeCollector,
                    ORDER,
                    poseStack,
                    OPAQUE_MASK,
                    renderState.material,
                    renderState.distanceToCameraSq,
                    "cero",
                    renderState.x,
                    renderState.y,
                    renderState.z,
                    (pose, buffer) -> renderCero(renderState, pose, buffer));
            poseStack.popPose();
        }
        super.submit(renderState, poseStack, submitNodeCollector, cameraRenderState);
    }

    @Override
    public CeroRenderState createRenderState() {
        return new CeroRenderState();
    }

    @Override
    public void extractRenderState(CeroEntity entity, CeroRenderState renderState, float partialTick) {
        super.extractRenderState(entity, renderState, partialTick);
        renderState.hidden = entity.isHidden();
        renderState.styled = !entity.getVfxStyleId().isEmpty();
        renderState.projectileMode = entity.isProjectileMode();
        renderState.style = entity.getStyle();
        renderState.color = entity.getBloomColor();
        renderState.alpha = entity.getRenderAlpha(partialTick);
        renderState.bloomIntensity = entity.getBloomIntensity();
        renderState.orbRadius = entity.getOrbRadius();
        renderState.beamRadius = entity.getBeamRadius();
        renderState.beamLength = entity.getActualBeamLength();
        renderState.direction = entity.getCeroDirection();
        // The material is resolved again each frame from the entity and its bloom colour.
        renderState.material = ReiatsuSubmissions.resolve(entity, null, renderState.color);
    }

    private static void renderCero(CeroRenderState renderState, PoseStack.Pose pose, VertexConsumer buffer) {
        Vec3 dir = safeDirection(renderState.direction);
        // right is a horizontal unit vector and up is dir × right. For dir (0,0,1), right is
        // (-1,0,0) and up is (0,-1,0).
        Vec3 right = rightVector(dir);
        Vec3 up = dir.cross(right);
        if (up.lengthSqr() < 1.0e-6) {
            up = new Vec3(0.0, 1.0, 0.0);
        } else {
            up = up.normalize();
        }
        int argb = colorWithAlpha(renderState.color, renderState.alpha);
        // The beam radius has a floor of 0.04. Beams of 0.05 or shorter are not drawn at all.
        float beamRadius = Math.max(0.04F, renderState.beamRadius);
        float beamLength = Math.max(0.0F, renderState.beamLength);
        if (beamLength > 0.05F) {
            Vec3 start = Vec3.ZERO;
            Vec3 end = dir.scale(beamLength);
            renderBeamQuad(pose.pose(), buffer, start, end, right, beamRadius, argb);
            // The second quad lies along the up axis at 0.78 of the radius, so seen end-on the
            // beam forms a cross.
            renderBeamQuad(pose.pose(), buffer, start, end, up, beamRadius * 0.78F, argb);
        }
        // The orb shrinks to 0.88 in projectile mode and grows to 1.08 otherwise, with a floor of
        // 0.08; a radius of 0.5 in projectile mode gives 0.44.
        float orbRadius = Math.max(0.08F, renderState.orbRadius * (renderState.projectileMode ? 0.88F : 1.08F));
        // In projectile mode the orb sits 0.78 of the way along the beam, at least 0.15 out; a
        // length of 4 puts it at 3.12.
        Vec3 center = renderState.projectileMode ? dir.scale(Math.max(0.15F, beamLength * 0.78F)) : Vec3.ZERO;
        renderOrbCross(pose.pose(), buffer, center, right, up, orbRadius, argb);
    }

    /**
     * Emits four vertices around a rectangle from start to end whose half-width is radius along
     * side.
     */
    private static void renderBeamQuad(Matrix4fc pose, VertexConsumer buffer, Vec3 start, Vec3 end, Vec3 side, float radius, int argb) {
        Vec3 offset = side.scale(radius);
        vertex(buffer, pose, start.subtract(offset), argb);
        vertex(buffer, pose, end.subtract(offset), argb);
        vertex(buffer, pose, end.add(offset), argb);
        vertex(buffer, pose, start.add(offset), argb);
    }

    /**
     * Each call covers the square of half-width radius around center in the right–up plane.
     */
    private static void renderOrbCross(Matrix4fc pose, VertexConsumer buffer, Vec3 center, Vec3 right, Vec3 up, float radius, int argb) {
        renderBeamQuad(pose, buffer, center.subtract(up.scale(radius)), center.add(up.scale(radius)), right, radius, argb);
        renderBeamQuad(pose, buffer, center.subtract(right.scale(radius)), center.add(right.scale(radius)), up, radius, argb);
    }

    private static void vertex(VertexConsumer buffer, Matrix4fc pose, Vec3 pos, int color) {
        buffer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(color)
                .setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Replaces the top byte of rgb with the clamped alpha; alpha 0.5 rounds to 128, giving 0x80 in
     * the top byte.
     */
    private static int colorWithAlpha(int rgb, float alpha) {
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return a << 24 | (rgb & 0x00FFFFFF);
    }

    /**
     * A near-vertical direction has no horizontal part, so +Z stands in for it before crossing
     * with world up.
     */
    private static Vec3 rightVector(Vec3 dir) {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        if (flat.lengthSqr() < 1.0e-6) {
            flat = new Vec3(0.0, 0.0, 1.0);
        } else {
            flat = flat.normalize();
        }
        Vec3 right = flat.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0e-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        return right;
    }

    /**
     * A null or near-zero direction falls back to +Z; any other direction is normalized.
     */
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || direction.lengthSqr() < 1.0e-6) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }

    /**
     * Filled in extractRenderState and read in submit and renderCero; the direction starts at +Z
     * until the first extraction.
     */
    public static final class CeroRenderState extends EntityRenderState {
        private boolean hidden;
        private boolean styled;
        private boolean projectileMode;
        private int style;
        private int color;
        private float alpha;
        private float bloomIntensity;
        private float orbRadius;
        private float beamRadius;
        private float beamLength;
        private Vec3 direction = new Vec3(0.0, 0.0, 1.0);
        private ReiatsuMaterialState material;
    }
}
