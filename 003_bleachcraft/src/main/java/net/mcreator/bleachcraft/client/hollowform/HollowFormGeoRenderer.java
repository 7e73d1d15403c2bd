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
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * The player's Hollow body, rendered as a GeckoLib model in place of the
 * humanoid player model.
 *
 * <p>It descends from {@link GeoReplacedEntityRenderer}, GeckoLib's path for
 * drawing a model in place of another entity's renderer; the form, pose and
 * fitting travel to the model through {@link State}.
 */
final class HollowFormGeoRenderer extends GeoReplacedEntityRenderer<HollowFormGeoRenderer.Animatable, AbstractClientPlayer, HollowFormGeoRenderer.State> {

	/** The controller-less animatable the renderer draws. */
	static final class Animatable implements GeoAnimatable {
		/**
		 * The cache is per renderer instance; each HollowFormGeoRenderer owns exactly one
		 * Animatable, so GeckoLib's per-animatable state never spans two renderers.
		 */
		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
		/** Refreshed every {@link HollowFormGeoRenderer#addRenderData} call to the form being rendered. */
		HollowForm form = HollowForm.FISHBONE;

		/**
		 * No controllers are registered: the pose comes from HollowFormAnimator and is written
		 * onto bones in adjustModelBonesForRender, not from GeckoLib animation playback.
		 */
		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}
	}

	/** Carries the resolved form from {@link #addRenderData} to the model. */
	static final DataTicket<HollowForm> FORM = DataTicket.create("bleachcraft_hollow_form", HollowForm.class);

	/** Render state carrying the form, pose and fitting for one frame. */
	static final class State extends LivingEntityRenderState implements GeoRenderState {
		/** The form being rendered; {@link HollowForm#FISHBONE} until {@link #addRenderData} has run. */
		HollowForm form = HollowForm.FISHBONE;

		/** The keyframe pose sampled from the form's animation this frame. */
		NumericPoseSampler.Pose pose;
		/** Current hover-bob offset, added to form.hover. */
		float hoverBob;
		/** How much of the form's size fits the box its player actually has. */
		float fit = 1f;
		/** GeckoLib bone names that are not rendered. */
		List<String> skipped = List.of();
		/**
		 * Keyed by identity, since each DataTicket is a single shared constant and the map is
		 * filled fresh for every render state.
		 */
		private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

		@Override
		public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
			data.put(ticket, value);
		}

		@Override
		public boolean hasGeckolibData(DataTicket<?> ticket) {
			return data.containsKey(ticket);
		}

		@Override
		public Map<DataTicket<?>, Object> getDataMap() {
			return data;
		}
	}

	/** Form x resource paths, built once. */
	static final class Model extends GeoModel<Animatable> {
		/**
		 * Filled lazily, one three-element array per form, and never cleared; index 0 is the
		 * model, 1 the texture and 2 the animation.
		 */
		private static final Map<HollowForm, Identifier[]> IDS = new EnumMap<>(HollowForm.class);

		private static Identifier[] ids(HollowForm form) {
			return IDS.computeIfAbsent(form, f -> new Identifier[]{
					Identifier.fromNamespaceAndPath("bleachcraft", f.model),
					Identifier.fromNamespaceAndPath("bleachcraft", f.texture),
					Identifier.fromNamespaceAndPath("bleachcraft", f.animation)});
		}

		/** The form a frame renders: whatever {@link net.mcreator.bleachcraft.client.hollowform.HollowFormGeoRenderer#addRenderData} resolved, or {@link HollowForm#FISHBONE} on an early return before it runs. */
		private static HollowForm formOf(GeoRenderState state) {
			// Null when the FORM ticket was never added to this state, which happens when a render
			// returns before addRenderData.
			HollowForm form = state.getGeckolibData(FORM);
			return form == null ? HollowForm.FISHBONE : form;
		}

		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return ids(formOf(renderState))[0];
		}

		@Override
		public Identifier getTextureResource(GeoRenderState renderState) {
			return ids(formOf(renderState))[1];
		}

		@Override
		public Identifier getAnimationResource(Animatable animatable) {
			// The animation resource is chosen by the animatable rather than the render state, so
			// it relies on addRenderData having set bodyAnimatable.form for this frame.
			return ids(animatable.form)[2];
		}
	}

	private final Animatable bodyAnimatable;
	/** When non-null, {@link #addRenderData} uses this form instead of resolving one from the player. */
	HollowForm forcedForm;
	/** Color mixed over the finished model in the inventory preview; 0 leaves it untouched. */
	int previewTint;

	/**
	 * Whether this renderer draws a GUI preview rather than the world body;
	 * passed on to the animator.
	 */
	boolean preview;

	HollowFormGeoRenderer(EntityRendererProvider.Context context) {
		this(context, new Animatable());
	}

	private HollowFormGeoRenderer(EntityRendererProvider.Context context, Animatable animatable) {
		super(context, new Model(), animatable);
		this.bodyAnimatable = animatable;
		// The hollow body casts no shadow, whatever the form's size.
		this.shadowRadius = 0.0f;
	}

	@Override
	public State createRenderState(Animatable animatable, AbstractClientPlayer player) {
		return new State();
	}

	@Override
	public void addRenderData(Animatable animatable, AbstractClientPlayer player, State state, float partialTick) {
		// A null result from resolve is treated like an absent form and falls back to FISHBONE, so
		// the model always has a form to load.
		HollowForm form = forcedForm != null ? forcedForm : HollowForms.resolve(player);
		if (form == null) {
			form = HollowForm.FISHBONE;
		}
		// Both writes are needed: the animation resource reads the animatable, while the model and
		// texture read the render state.
		bodyAnimatable.form = form;
		state.form = form;
		// The model reads the form back from the render state.
		state.addGeckolibData(FORM, form);
		// Keyframe-sampled pose for this frame.
		state.pose = HollowFormAnimator.pose(player, form, partialTick, preview);
		// Keeps hovering forms visibly buoyant; an additive bob, not a physics model.
		state.hoverBob = form.hover > 0 ? (float) Math.sin((player.level().getGameTime() + partialTick) * 0.25) * 0.05f : 0.0f;
	}

	@Override
	public int getRenderColor(Animatable animatable, AbstractClientPlayer player, float partialTick) {
		// The preview tint replaces the entity color; otherwise the default
		// color is kept.
		return previewTint != 0 ? previewTint : super.getRenderColor(animatable, player, partialTick);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<State> pass) {
		super.adjustRenderPose(pass);
		State state = pass.renderState();
		// Forms without hover are left at the entity's own height; the lift scales with fit so a
		// fitted preview floats proportionally.
		if (state.form.hover > 0) {
			pass.poseStack().translate(0.0f, (state.form.hover + state.hoverBob) * state.fit, 0.0f);
		}
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<State> pass, float widthScale, float heightScale) {
		// Undoes the entity scale and applies the form's own render scale and fit.
		float base = pass.renderState().scale > 0.001f ? pass.renderState().scale : 1.0f;
		// Dividing by the entity scale cancels the scale GeckoLib already applied, e.g. state
		// scale 2, renderScale 1.5 and fit 0.5 give 1.5 / 2 * 0.5 = 0.375. A scale at or below
		// 0.001 counts as 1 so the division can't blow up.
		float scale = pass.renderState().form.renderScale / base * pass.renderState().fit;
		super.scaleModelForRender(pass, widthScale * scale, heightScale * scale);
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<State> pass, BoneSnapshots snapshots) {
		NumericPoseSampler.Pose pose = pass.renderState().pose;
		// With no sampled pose the bones keep the snapshot values GeckoLib produced.
		if (pose != null) {
			pose.bones().forEach((boneName, bone) -> snapshots.ifPresent(boneName, snapshot -> snapshot
					.setTranslation((float) bone.translation().x, (float) bone.translation().y, (float) bone.translation().z)
					.setRotation((float) bone.rotation().x, (float) bone.rotation().y, (float) bone.rotation().z)
					.setScale((float) bone.scale().x, (float) bone.scale().y, (float) bone.scale().z)));
		}
		// Bones listed as skipped are not rendered.
		for (String skipped : pass.renderState().skipped) {
			// Skipping runs after posing, so a skipped bone stays hidden even if the pose moved
			// it.
			snapshots.ifPresent(skipped, snapshot -> snapshot.skipRender(true));
		}
	}
}
