/*
 * Renders portal critter entities with GeckoLib, choosing bat or butterfly model, texture and
 * animation from a kind value where 1 means butterfly. The nested model copies kind, interpolated
 * heading, pitch and scale from the entity into the render state. The renderer's rotation and
 * scaling hooks then read those values back, falling back to defaults when a value is absent.
 * Butterflies are drawn at full brightness and half size.
 */
package net.mcreator.bleachcraft.client.halloween;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.story.halloween.PortalCritterEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Renders a portal bat or butterfly, oriented by its heading and pitch. */
public final class PortalCritterRenderer extends GeoEntityRenderer<PortalCritterEntity, EntityRenderState> {
	/**
	 * Packed light value with block and sky light both at maximum, so the model ignores world
	 * lighting.
	 */
	private static final int FULL_BRIGHT = 0xF000F0;

	public PortalCritterRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new Model());
		// No shadow is drawn under critters.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(EntityRenderState renderState, Identifier texture) {
		// Cutout rendering keeps texture pixels fully opaque or discards them, with no blending.
		return RenderTypes.entityCutout(texture);
	}

	/**
	 * Yaw is applied before pitch, so the pitch tilts about the already turned X axis; adding pi
	 * turns the model half a circle from the raw heading.
	 */
	protected void applyRotations(RenderPassInfo renderPassInfo, PoseStack poseStack, float nativeScale) {
		float heading = renderPassInfo.getOrDefaultGeckolibData(Model.HEADING, 0f);
		float pitch = renderPassInfo.getOrDefaultGeckolibData(Model.PITCH, 0f);
		poseStack.mulPose(Axis.YP.rotation(heading + (float) Math.PI));
		poseStack.mulPose(Axis.XP.rotation(pitch));
	}

	@Override
	public void scaleModelForRender(RenderPassInfo renderPassInfo, float widthScale, float heightScale) {
		// The per-critter scale multiplies both axes, e.g. a butterfly with visual scale 0.8
		// arrives here as 0.4 after the model's halving.
		float s = renderPassInfo.getOrDefaultGeckolibData(Model.SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * s, heightScale * s);
	}

	@Override
	public void extractRenderState(PortalCritterEntity entity, EntityRenderState state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);

		// Overriding the light after the superclass fills the state makes this value win over the
		// sampled world light.
		if (entity.kind() == 1) // butterflies glow
			state.lightCoords = FULL_BRIGHT;
	}

	/** Maps the critter to its own model + texture and feeds heading/pitch/scale into the render state. */
	static final class Model extends GeoModel<PortalCritterEntity> {
		/**
		 * Keys under which the model stores per-frame values in the GeckoLib render state.
		 */
		static final DataTicket<Integer> KIND = DataTickets.create("bleachcraft_portal_critter_kind", Integer.class);
		static final DataTicket<Float> HEADING = DataTickets.create("bleachcraft_portal_critter_heading", Float.class);
		static final DataTicket<Float> PITCH = DataTickets.create("bleachcraft_portal_critter_pitch", Float.class);
		static final DataTicket<Float> SCALE = DataTickets.create("bleachcraft_portal_critter_scale", Float.class);

		private static final Identifier BAT = Identifier.fromNamespaceAndPath("bleachcraft", "portal_bat");
		private static final Identifier BUTTERFLY = Identifier.fromNamespaceAndPath("bleachcraft", "portal_butterfly");
		private static final Identifier BAT_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/entity/portal_bat.png");
		private static final Identifier BUTTERFLY_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/entity/portal_butterfly.png");

		private static boolean butterfly(GeoRenderState state) {
			// A state without KIND counts as kind 0 and renders as a bat.
			return state.getOrDefaultGeckolibData(KIND, 0) == 1;
		}

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return butterfly(renderState) ? BUTTERFLY : BAT;
		}

		public Identifier getTextureResource(GeoRenderState renderState) {
			return butterfly(renderState) ? BUTTERFLY_TEXTURE : BAT_TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(PortalCritterEntity animatable) {
			// Animation lookup receives the entity, not the render state, so kind is read from the
			// entity directly.
			return animatable.kind() == 1 ? BUTTERFLY : BAT;
		}

		@Override
		public void addAdditionalStateData(PortalCritterEntity animatable, Object relatedObject, GeoRenderState renderState) {
			// Partial tick defaults to 0 when the state does not carry it.
			float partial = renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0f);
			renderState.addGeckolibData(KIND, animatable.kind());
			renderState.addGeckolibData(HEADING, animatable.heading(partial));
			renderState.addGeckolibData(PITCH, animatable.pitch(partial));
			// Butterflies get half the entity's visual scale.
			renderState.addGeckolibData(SCALE, animatable.visualScale(partial) * (animatable.kind() == 1 ? 0.5f : 1f));
		}
	}
}
