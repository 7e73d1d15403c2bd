/*
 * Draws a WeaponPreviewRenderState into an offscreen texture by flipping and rotating the pose,
 * moving the profile center to the origin, setting item lighting and submitting the item. It
 * remembers the last drawn cache key so a matching keyed state can blit the existing texture
 * instead of redrawing.
 */
package net.mcreator.bleachcraft.client.weaponeditor;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

public final class WeaponPreviewRenderer extends PictureInPictureRenderer<WeaponPreviewRenderState> {
    /**
     * Cache key of the last texture rendered; null after an uncached render.
     */
    private @Nullable String drawn;

    public Class<WeaponPreviewRenderState> getRenderStateClass() {
        return WeaponPreviewRenderState.class;
    }

    @Override
    protected boolean textureIsReadyToBlit(WeaponPreviewRenderState state) {
        // Uncached states, whose key is null, always redraw.
        return state.cacheKey() != null && state.cacheKey().equals(drawn);
    }

    @Override
    protected void renderToTexture(WeaponPreviewRenderState state, PoseStack pose,
            SubmitNodeCollector submitNodeCollector) {
        // Flips Y and Z before rotating; yaw about Y is applied first, then pitch about X.
        pose.scale(1.0F, -1.0F, -1.0F);
        pose.mulPose(new Quaternionf()
                .rotationY((float) Math.toRadians(state.yawDegrees()))
                .rotateX((float) Math.toRadians(state.pitchDegrees())));
        // Dividing by 16 turns the profile's pixel center into model units.
        pose.translate(-state.centerX() / 16.0F, -state.centerY() / 16.0F, -state.centerZ() / 16.0F);
        Minecraft.getInstance().gameRenderer.lighting().setupFor(state.stackState().usesBlockLight()
                ? Lighting.Entry.ITEMS_3D
                : Lighting.Entry.ITEMS_FLAT);
        state.stackState().submit(pose, submitNodeCollector, 15_728_880, OverlayTexture.NO_OVERLAY, 0);
        // Recorded only after the submit, so the next readiness check reflects what the texture
        // holds.
        drawn = state.cacheKey();
    }

    protected float getTranslateY(int height, int windowScale) {
        // Centres the model vertically in the texture.
        return height / 2.0F;
    }

    protected String getTextureLabel() {
        return "bleachcraft_weapon_editor_preview";
    }
}
