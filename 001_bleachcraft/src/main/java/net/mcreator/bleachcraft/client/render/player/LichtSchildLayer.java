/*
 * Draws the Licht Schild at the player's left-item bone. addRenderData stores the shield's own
 * GeckoLib render state, extracted from LichtSchildClient, on the player's render state. The
 * leftItem bone callback then has the shield renderer run a full pass at that bone's pose. shows()
 * is the shared gate that the wing layer also uses.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.heilig.LichtSchildClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;

final class LichtSchildLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Holds the shield's separate render state; when it is absent, no bone callback is registered.
	 */
	private static final DataTicket<GeoRenderState> SHIELD = DataTicket.create(
			"bleachcraft_licht_schild_state", GeoRenderState.class);
	private final HumanoidPlayerRenderInstance renderInstance;

	LichtSchildLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, HumanoidPlayerGeoRenderState state, float partialTick) {
		// Not shown on the preview channel or when rendering to a GUI target.
		if (!shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
			return;
		// A null result means no shield this frame, so nothing is stored.
		GeoRenderState shield = LichtSchildClient.extract(player, partialTick);
		if (shield != null)
			state.addGeckolibData(SHIELD, shield);
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		GeoRenderState shield = state.getGeckolibData(SHIELD);
		// The gate is checked again here as well as when the data is added.
		if (shield == null || state.isInvisible || !shows(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
			return;
		getDefaultBakedModel(state).getBone("leftItem").ifPresent(anchor -> consumer.accept(anchor,
				(renderPass, bone, tasks) -> {
					// The shield is rendered at the leftItem bone's pose.
					PoseStack stack = new PoseStack();
					// The shield renderer gets its own stack seeded with the bone's current pose,
					// so its transforms stay off the pass's stack.
					stack.last().set(renderPass.poseStack().last());
					LichtSchildClient.renderer().performRenderPass(shield, stack, tasks, renderPass.cameraState());
				}));
	}

	/**
	 * False for the preview channel and for GUI targets, true otherwise.
	 */
	static boolean shows(HumanoidPlayerRenderInstance.Channel channel, boolean guiTarget) {
		return channel != HumanoidPlayerRenderInstance.Channel.PREVIEW && !guiTarget;
	}
}
