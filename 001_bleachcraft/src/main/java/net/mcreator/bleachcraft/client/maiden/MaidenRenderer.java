package net.mcreator.bleachcraft.client.maiden;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.deathdissolve.DeathDissolveClient;
import net.mcreator.bleachcraft.client.deathdissolve.DissolveCollector;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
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
 * Draws the Maiden through the player renderer, and nothing of her own.
 */
public final class MaidenRenderer extends EntityRenderer<MaidenEntity, MaidenRenderer.State> {

	public MaidenRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.45F;
	}

	@Override
	public MaidenRenderer.State createRenderState() {
		return new MaidenRenderer.State();
	}

	@Override
	public void extractRenderState(MaidenEntity maiden, MaidenRenderer.State state, float partialTick) {
		super.extractRenderState(maiden, state, partialTick);
		// Clearing both fields first matters because render states are reused between frames:
		// without a puppet this frame, a stale avatar would still be drawn.
		state.avatar = null;
		state.renderer = null;
		// Taken whether or not there is a puppet to show through.
		state.dissolve = DeathDissolveClient.look(maiden, partialTick);

		MaidenPuppet puppet = MaidenPuppets.puppet(maiden);
		if (puppet == null)
			return;
		// The puppet is posed from the Maiden before the player renderer reads it, so the
		// extracted avatar state shows this tick's pose.
		MaidenPuppets.pose(puppet, maiden);

		AvatarRenderer<AbstractClientPlayer> renderer = this.entityRenderDispatcher.getPlayerRenderer(puppet);
		AvatarRenderState avatar = renderer.createRenderState(puppet, partialTick);
		// She is not a player with a name over her head and a scoreboard team.
		avatar.nameTag = null;
		avatar.scoreText = null;

		state.avatar = avatar;
		state.renderer = renderer;
	}

	@Override
	public void submit(MaidenRenderer.State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraRenderState) {
		// A frame with no puppet draws nothing at all, dissolve or not.
		if (state.avatar == null || state.renderer == null)
			return;
		// Without a pending dissolve this is the collector itself.
		state.renderer.submit(state.avatar, poseStack,
				state.dissolve == null
						? collector
						: new DissolveCollector(collector, state.dissolve, cameraRenderState.pos),
				cameraRenderState);
	}

	@Override
	public Vec3 getRenderOffset(MaidenRenderer.State state) {
		// The player renderer's offset is only used when it has a state to measure; otherwise the
		// plain entity offset applies.
		return state.avatar != null && state.renderer != null ? state.renderer.getRenderOffset(state.avatar) : super.getRenderOffset(state);
	}

	@Override
	protected float getShadowRadius(MaidenRenderer.State state) {
		// No puppet means no visible body, so no shadow either; with one, the 0.45 radius set in
		// the constructor is used.
		return state.avatar == null ? 0.0F : super.getShadowRadius(state);
	}

	public static final class State extends EntityRenderState {
		@Nullable
		AvatarRenderState avatar;
		@Nullable
		AvatarRenderer<AbstractClientPlayer> renderer;
		// The dissolve look, taken with or without a puppet to show through.
		DeathDissolveClient.@Nullable Look dissolve;
	}
}
