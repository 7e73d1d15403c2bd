/*
 * Extracts a Schatten arrow render state for the player while render data is gathered, keeps it on
 * the player's render state under a data ticket, and later draws it at the pose of the rightItem
 * bone during the per-bone pass. Both phases apply the same visibility rule, built from the render
 * instance's channel and whether a colour texture override is set.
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

import net.mcreator.bleachcraft.client.heilig.SchattenClient;
import net.mcreator.bleachcraft.client.heilig.SchattenVfxRenderer;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Renders the Schatten arrow at the player's {@code rightItem} bone.
 */
final class SchattenArrowLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Key under which addRenderData stores the extracted arrow state so that addPerBoneRender can
	 * read it back from the same render state.
	 */
	private static final DataTicket<GeoRenderState> ARROW =
			DataTicket.create("bleachcraft_schatten_arrow_state", GeoRenderState.class);
	private final HumanoidPlayerRenderInstance renderInstance;

	SchattenArrowLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, HumanoidPlayerGeoRenderState state, float partialTick) {
		// The check runs here as well, so no arrow state is extracted for a pass that would not
		// draw it.
		if (!shows(this.renderInstance.channel(), RenderSystem.outputColorTextureOverride != null)) {
			return;
		}

		GeoRenderState arrow = SchattenClient.extractArrow(player, partialTick);
		// extractArrow can return null; then nothing is stored, and addPerBoneRender finds no
		// arrow and returns early.
		if (arrow != null) {
			state.addGeckolibData(ARROW, arrow);
		}
	}

	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
		HumanoidPlayerGeoRenderState state = pass.renderState();
		GeoRenderState arrow = state.getGeckolibData(ARROW);
		// Invisible players get no arrow, even when an arrow state was stored.
		if (arrow == null || state.isInvisible
				|| !shows(this.renderInstance.channel(), RenderSystem.outputColorTextureOverride != null)) {
			return;
		}

		// draw the arrow in the pose of the right-hand item bone
		getDefaultBakedModel(state).getBone("rightItem").ifPresent(anchor -> {
			consumer.accept(anchor, (renderPass, bone, tasks) -> {
				// A new stack seeded with the pass's current pose, so transforms the arrow
				// renderer applies stay off the pass's own stack.
				PoseStack stack = new PoseStack();
				stack.last().set(renderPass.poseStack().last());
				SchattenClient.renderer(SchattenVfxRenderer.Kind.ARROW).performRenderPass(arrow, stack, tasks, renderPass.cameraState());
			});
		});
	}

	/** Same visibility rule as LichtSchildLayer#shows. */
	static boolean shows(HumanoidPlayerRenderInstance.Channel channel, boolean guiTarget) {
		return LichtSchildLayer.shows(channel, guiTarget);
	}
}
