package net.mcreator.bleachcraft.client.render.entity.yume;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.entity.yume.YumeBladeEntity;
import net.mcreator.bleachcraft.entity.yume.YumeZanpakuto;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Renders {@link YumeBladeEntity} as a floating Zanpakuto. The blade is drawn at
 * {@link YumeBladeEntity#pivot(double)}, turned by the entity's heading and spin.
 */
public final class YumeBladeRenderer extends EntityRenderer<YumeBladeEntity, YumeBladeRenderer.State> {

    /** Model scale. */
    static final float SCALE = 0.85F;
    /** Held-item settle along local +Y for {@link ItemDisplayContext#NONE}, in model units. */
    static final float PIVOT_Y = 15.0F;

    private final ItemModelResolver itemModelResolver;
    /**
     * Created lazily on the first extract and then shared by every blade entity this renderer
     * draws, since one renderer instance serves all of them.
     */
    private ItemStack blade;

    public YumeBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        // No shadow for a floating blade.
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(YumeBladeEntity blade, State state, float partialTicks) {
        super.extractRenderState(blade, state, partialTicks);
        if (this.blade == null) {
            this.blade = YumeZanpakuto.create();
        }

        // Pivot and spin are sampled at the fractional game time of this frame.
        double gameTime = blade.level().getGameTime() + partialTicks;
        Vec3 pivot = blade.pivot(gameTime);
        // The pose stack in submit is already at the entity's render position, so the pivot is
        // stored relative to it. The x, y and z read here are the values the super call just
        // extracted.
        state.offset = new Vec3(pivot.x - state.x, pivot.y - state.y, pivot.z - state.z);
        state.heading = blade.heading();
        state.spin = blade.spin(gameTime);

        // The display context NONE is the one PIVOT_Y is tuned for.
        itemModelResolver.updateForNonLiving(state.item, this.blade, ItemDisplayContext.NONE, blade);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // An empty item state draws nothing, so the pose work is skipped. The base submit still
        // runs below it.
        if (!state.item.isEmpty()) {
            poseStack.pushPose();
            // Move to the pivot, orient, then shift the model down by PIVOT_Y so it turns about that point.
            poseStack.translate(state.offset.x, state.offset.y, state.offset.z);
            // Heading is negated because a positive Y-axis rotation turns the model the other way
            // from the entity's yaw.
            poseStack.mulPose(Axis.YP.rotationDegrees(-state.heading));
            poseStack.mulPose(Axis.XP.rotationDegrees(state.spin));
            poseStack.scale(SCALE, SCALE, SCALE);
            // PIVOT_Y is in model pixels, so it is divided by 16 to get blocks. The shift comes
            // after scale, so it is scaled too: 15/16 × 0.85 ≈ 0.80 blocks.
            poseStack.translate(0.0F, -PIVOT_Y / 16.0F, 0.0F);
            state.item.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY,
                    state.outlineColor);
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }

    /** What the blade is this frame — the posed item and where the blade sits. */
    public static final class State extends EntityRenderState {
        final ItemStackRenderState item = new ItemStackRenderState();
        /** Pivot position relative to the entity's render position. */
        Vec3 offset = Vec3.ZERO;
        float heading;
        float spin;
    }
}
