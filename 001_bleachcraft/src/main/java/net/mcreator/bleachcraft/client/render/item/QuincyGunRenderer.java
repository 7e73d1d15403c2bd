/*
 * Draws the Quincy gun and reports where its "hitbox" bone lands to the muzzle tracker.
 * captureDefaultRenderState builds a tracker context from the stack, perspective and owner, and
 * stores it in the render state. preRenderPass later reads that context back and registers a
 * listener on the "hitbox" bone. Capture has to run first, because a pass without a stored context
 * registers no listener.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.mcreator.bleachcraft.client.render.QuincyGunMuzzleTracker;
import net.mcreator.bleachcraft.item.QuincyGunItem;
import net.minecraft.client.renderer.SubmitNodeCollector;

public final class QuincyGunRenderer extends GeoItemRenderer<QuincyGunItem> {
    public QuincyGunRenderer() {
        super(new QuincyGunModel());
    }

    @Override
    public void captureDefaultRenderState(
        QuincyGunItem animatable, RenderData renderData, GeoRenderState renderState, float partialTick) {
        // The default state is captured first, and the tracker data is added on top of it.
        super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
        QuincyGunMuzzleTracker.RenderContext renderContext =
            QuincyGunMuzzleTracker.createRenderContext(
                renderData.itemStack(), renderData.renderPerspective(), renderData.itemOwner());
        // A null context stores nothing, so this frame records no hitbox position.
        if (renderContext != null) {
            renderState.addGeckolibData(QuincyGunMuzzleTracker.RENDER_CONTEXT, renderContext);
            // Supply the context's base position as the render state's position.
            renderState.addGeckolibData(DataTickets.POSITION, renderContext.basePosition());
        }
    }

    @Override
    public void preRenderPass(
        RenderPassInfo<GeoRenderState> renderPassInfo, SubmitNodeCollector renderTasks) {
        super.preRenderPass(renderPassInfo, renderTasks);
        // This reads back the context that captureDefaultRenderState stored for this render state.
        QuincyGunMuzzleTracker.RenderContext renderContext =
            renderPassInfo.getGeckolibData(QuincyGunMuzzleTracker.RENDER_CONTEXT);
        if (renderContext != null) {
            // Each pass forwards the bone's world, model and root positions, along with the
            // context they belong to.
            renderPassInfo.addBonePositionListener(
                "hitbox",
                (worldPosition, modelPosition, rootPosition) ->
                    QuincyGunMuzzleTracker.recordHitboxBone(
                        renderContext, worldPosition, modelPosition, rootPosition));
        }
    }
}
