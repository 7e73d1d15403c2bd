/*
 * Draws a Yume entity by posing its client-side puppet and handing it to the player renderer.
 * extractRenderState fetches the puppet from YumeClient, copies the entity's state onto it, builds
 * an avatar state with the player renderer and stores both in State. submit, getRenderOffset and
 * getShadowRadius then read that pair. When Yume is hidden or has no puppet, the pair stays null,
 * so nothing is drawn and no shadow is cast.
 */
package net.mcreator.bleachcraft.client.render.entity.yume;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders Yume by extracting and submitting an {@link AvatarRenderState} for its
 * {@link YumePuppet} through the player renderer.
 */
public final class YumeRenderer extends EntityRenderer<YumeEntity, YumeRenderer.State> {
    public YumeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
        // Start the puppet bookkeeping listeners.
        YumeClient.ensureRegistered();
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(YumeEntity yume, State state, float partialTicks) {
        super.extractRenderState(yume, state, partialTicks);
        // Cleared first because render states are reused between frames; any early return below
        // must leave nothing from the previous frame to draw.
        state.avatar = null;
        state.renderer = null;
        // Checked at this frame's fractional game time.
        if (yume.hidden(yume.level().getGameTime() + partialTicks)) return;
        YumePuppet puppet = YumeClient.puppet(yume);
        if (puppet == null) return;
        // Posed again here, not only on client tick, because the tick skips posing while paused;
        // this way the current and previous-tick values reach extraction.
        YumeClient.pose(puppet, yume);

        AvatarRenderer<AbstractClientPlayer> renderer = entityRenderDispatcher.getPlayerRenderer(puppet);
        // The renderer is kept alongside the state so submit and offset use the same one.
        AvatarRenderState avatar = renderer.createRenderState(puppet, partialTicks);
        // Cleared so no name tag or score text is drawn over the body.
        avatar.nameTag = null;
        avatar.scoreText = null;
        state.avatar = avatar;
        state.renderer = renderer;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.avatar != null && state.renderer != null) {
            state.renderer.submit(state.avatar, poseStack, collector, camera);
        }
    }

    @Override
    public Vec3 getRenderOffset(State state) {
        return state.avatar == null || state.renderer == null
                ? super.getRenderOffset(state)
                : state.renderer.getRenderOffset(state.avatar);
    }

    @Override
    protected float getShadowRadius(State state) {
        // No shadow when no avatar was extracted this frame.
        return state.avatar == null ? 0.0F : super.getShadowRadius(state);
    }

    /** Completely populated player render state plus the exact renderer that created it. */
    public static final class State extends EntityRenderState {
        @Nullable AvatarRenderState avatar;
        @Nullable AvatarRenderer<AbstractClientPlayer> renderer;
    }
}
