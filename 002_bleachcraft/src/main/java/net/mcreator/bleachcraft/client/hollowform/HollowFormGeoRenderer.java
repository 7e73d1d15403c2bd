package net.mcreator.bleachcraft.client.hollowform;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoReplacedEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.GeckoLibUtil;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * The Hollow body of a player in form, rendered through GeckoLib in place of the
 * player ({@link HollowFormPlayerRenderer}). The instance is cached per player
 * and fed the render's partial tick.
 */
final class HollowFormGeoRenderer
		extends
			GeoReplacedEntityRenderer<HollowFormGeoRenderer.Animatable, AbstractClientPlayer, HollowFormGeoRenderer.State> {
	/** Model, texture and animation ids per form, all from the form's paths. */
	static final class Model extends GeoModel<Animatable> {
		/**
		 * One array per form, built on first use: index 0 is the model, 1 the texture and 2 the
		 * animation.
		 */
		private static final Map<HollowForm, Identifier[]> IDS = new EnumMap<>(HollowForm.class);

		private static Identifier[] ids(HollowForm form) {
			return IDS.computeIfAbsent(form, f -> new Identifier[]{Identifier.fromNamespaceAndPath("bleachcraft", f.model),
					Identifier.fromNamespaceAndPath("bleachcraft", f.texture), Identifier.fromNamespaceAndPath("bleachcraft", f.animation)});
		}

		private static HollowForm formOf(GeoRenderState state) {
			HollowForm form = state.getGeckolibData(FORM);
			// A state without the form ticket draws the FISHBONE form, the same fallback
			// addRenderData uses.
			return form == null ? HollowForm.FISHBONE : form;
		}

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return ids(formOf(renderState))[0];
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			Identifier texture = ids(formOf(renderState))[1];
			// SOLID is only ever set to true, so a missing ticket draws the plain texture.
			return Boolean.TRUE.equals(renderState.getGeckolibData(SOLID)) ? HollowFormMask.of(texture) : texture;
		}

		@Override
		public Identifier getAnimationResource(Animatable animatable) {
			// The animation comes from the animatable's form, not the state's, so addRenderData
			// must set bodyAnimatable.form for every render.
			return ids(animatable.form)[2];
		}
	}

	static final DataTicket<HollowForm> FORM = DataTicket.create("bleachcraft_hollow_form", HollowForm.class);
	/** Draw the white mask of the texture instead of the texture itself. */
	static final DataTicket<Boolean> SOLID = DataTicket.create("bleachcraft_hollow_form_solid", Boolean.class);

	/** The animatable GeckoLib drives; carries the form whose animations are used. */
	static final class Animatable implements GeoAnimatable {
		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
		HollowForm form = HollowForm.FISHBONE;

		/**
		 * No controllers are registered; the pose comes from the sampled pose applied in
		 * adjustModelBonesForRender.
		 */
		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}
	}

	private final Animatable bodyAnimatable;

	HollowFormGeoRenderer(EntityRendererProvider.Context context) {
		this(context, new Animatable());
	}

	private HollowFormGeoRenderer(EntityRendererProvider.Context context, Animatable animatable) {
		super(context, new Model(), animatable);
		this.bodyAnimatable = animatable;
		// This renderer draws no shadow of its own.
		this.shadowRadius = 0;
	}

	/** The form the body renders from — forced for previews, resolved from the
	 * wearer otherwise. Set before {@code createRenderState}. */
	HollowForm forcedForm;
	/** A whole-body ARGB override for {@link #getRenderColor}, or 0 for none. */
	int previewTint;
	/** Paint the mask white — the preview icon, not the texture. */
	boolean previewSolid;
	/** Whether the body is drawn as a GUI preview; passed on to the animator. */
	boolean preview;

	/** Render state of the Hollow body, also holding GeckoLib's data tickets. */
	static final class State extends LivingEntityRenderState implements GeoRenderState {
		HollowForm form = HollowForm.FISHBONE;
		/** Bone pose sampled for this frame. */
		NumericPoseSampler.Pose pose;
		/** Bobbing offset of a hovering form, applied in {@code adjustRenderPose}. */
		float hoverBob;
		/** Scale applied to the whole body; the preview fit in previews. */
		float fit = 1f;
		/** Bones not to render. */
		List<String> skipped = List.of();
		/** GeckoLib data tickets set on this state. */
		private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

		@Override
		public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
			this.data.put(ticket, value);
		}

		@Override
		public boolean hasGeckolibData(DataTicket<?> ticket) {
			return this.data.containsKey(ticket);
		}

		@Override
		public Map<DataTicket<?>, Object> getDataMap() {
			return this.data;
		}
	}

	@Override
	public HollowFormGeoRenderer.State createRenderState(Animatable animatable, AbstractClientPlayer player) {
		// A fresh state per call, so a SOLID ticket or a fit from an earlier frame never carries
		// over.
		return new HollowFormGeoRenderer.State();
	}

	@Override
	public void addRenderData(Animatable animatable, AbstractClientPlayer player, HollowFormGeoRenderer.State state,
			float partialTick) {
		// The preview fields are read here, so the caller must set them before createRenderState
		// and reset them afterwards.
		HollowForm form = this.forcedForm != null ? this.forcedForm : net.mcreator.bleachcraft.hollowform.HollowForms.resolve(player);
		if (form == null) {
			form = HollowForm.FISHBONE;
		}
		// The animatable is shared by every render through this renderer, so its form is
		// overwritten each time.
		this.bodyAnimatable.form = form;
		state.form = form;
		state.addGeckolibData(FORM, form);
		if (this.previewSolid) {
			state.addGeckolibData(SOLID, true);
		}
		state.pose = HollowFormAnimator.pose(player, form, partialTick, this.preview);
		// The bob is sin((time + partialTick) * 0.25) * 0.05, so it swings by at most 0.05 either
		// way and repeats about every 25 ticks (2π / 0.25). At time 0 it is 0.
		state.hoverBob = form.hover > 0F ? (float) Math.sin((player.level().getGameTime() + partialTick) * 0.25) * 0.05F : 0F;
	}

	@Override
	public int getRenderColor(Animatable animatable, AbstractClientPlayer player, float partialTick) {
		return this.previewTint != 0 ? this.previewTint : super.getRenderColor(animatable, player, partialTick);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<HollowFormGeoRenderer.State> pass) {
		super.adjustRenderPose(pass);
		// Lift a hovering form by its hover height plus the bob, scaled by the fit.
		HollowFormGeoRenderer.State state = pass.renderState();
		if (state.form.hover > 0F) {
			// Lift is scaled by the fit, so a preview shrunk to half is lifted half as far.
			pass.poseStack().translate(0F, (state.form.hover + state.hoverBob) * state.fit, 0F);
		}
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<HollowFormGeoRenderer.State> pass, float widthScale, float heightScale) {
		// The form's own scale, undoing the entity's scale, times the fit.
		float entityScale = pass.renderState().scale > 0.001F ? pass.renderState().scale : 1F;
		// Example: renderScale 1.5, entity scale 0.5 and fit 1 give 3, so the entity's own scale
		// does not shrink the body twice.
		float scale = pass.renderState().form.renderScale / entityScale * pass.renderState().fit;
		super.scaleModelForRender(pass, widthScale * scale, heightScale * scale);
	}

	/** Applies the sampled pose to the bones and hides the skipped ones. */
	@Override
	public void adjustModelBonesForRender(RenderPassInfo<HollowFormGeoRenderer.State> pass, BoneSnapshots snapshots) {
		NumericPoseSampler.Pose pose = pass.renderState().pose;
		if (pose != null) {
			// Pose bones the model lacks are passed over by ifPresent.
			pose.bones().forEach((boneName, bone) -> snapshots.ifPresent(boneName,
					snapshot -> snapshot.setTranslation((float) bone.translation().x, (float) bone.translation().y,
							(float) bone.translation().z).setRotation((float) bone.rotation().x, (float) bone.rotation().y,
								(float) bone.rotation().z).setScale((float) bone.scale().x, (float) bone.scale().y, (float) bone.scale().z)));
		}
		// Skipped bones are hidden after posing, so a pose entry cannot make them visible again.
		for (String name : pass.renderState().skipped) {
			snapshots.ifPresent(name, snapshot -> snapshot.skipRender(true));
		}
	}
}
