/*
 * Attaches extra props to the player's GeckoLib model. While render data is collected,
 * addRenderData extracts a batch for the entity and stores it under the PROPS ticket. During the
 * bone pass, addPerBoneRender reads the batch back, groups props and anchors by bone name, and
 * registers one callback for each named bone found in the baked model. Each callback draws its
 * bone's props in that bone's pose and records its anchors' posed positions in a map shared by all
 * callbacks. Linkers run only after every anchor has been placed.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.ginto.GintoProps;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GintoPropLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Carries the batch from addRenderData to addPerBoneRender on the same render state.
	 */
	private static final DataTicket<GintoProps.Batch> PROPS = DataTicket.create("bleachcraft_ginto_props", GintoProps.Batch.class);

	private final HumanoidPlayerRenderInstance renderInstance;

	GintoPropLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer entity, HumanoidPlayerGeoRenderState renderState, float partialTick) {
		// No batch is stored when LichtSchildLayer.shows rejects the current channel and override
		// state, or when extract returns null, so the bone pass finds nothing and returns.
		if (!LichtSchildLayer.shows(this.renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
			return;
		GintoProps.Batch batch = GintoProps.extract(entity, partialTick);
		if (batch != null)
			renderState.addGeckolibData(PROPS, batch);
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> addRender) {
		HumanoidPlayerGeoRenderState renderState = renderPassInfo.renderState();
		GintoProps.Batch batch = renderState.getGeckolibData(PROPS);
		// The visibility check is repeated using the override state at render time, and invisible
		// players get no props at all.
		if (batch == null || renderState.isInvisible || !LichtSchildLayer.shows(this.renderInstance.channel(), RenderSystem.outputColorTextureOverride != null))
			return;

		HumanoidPlayerRenderSnapshot snapshot = renderState.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		boolean slim = snapshot != null && snapshot.female();
		boolean firstPerson = this.renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.FIRST_PERSON || renderState.firstPerson();

		// LinkedHashMaps keep the batch's order, so props on one bone render in listed order and
		// bones are visited in first-seen order.
		Map<String, List<GintoProps.Prop>> byAnchor = new LinkedHashMap<>();
		for (GintoProps.Prop prop : batch.props())
			byAnchor.computeIfAbsent(prop.bone(), $ -> new ArrayList<>()).add(prop);
		Map<String, List<GintoProps.Anchor>> anchorsByBone = new LinkedHashMap<>();
		for (GintoProps.Anchor anchor : batch.anchors())
			anchorsByBone.computeIfAbsent(anchor.bone(), $ -> new ArrayList<>()).add(anchor);

		Set<String> bones = new LinkedHashSet<>(byAnchor.keySet());
		bones.addAll(anchorsByBone.keySet());
		// Shared by every per-bone callback of this pass: it fills as bones render and empties
		// after the linkers run.
		Map<String, Vector3f> resolved = new HashMap<>();
		// This counts anchors, not distinct keys. If two anchors share a key, or an anchor's bone
		// is null or absent from the model, resolved never reaches this size and the linkers do
		// not run.
		int expectedAnchors = batch.anchors().size();
		for (String boneName : bones) {
			if (boneName == null)
				continue;
			getDefaultBakedModel(renderState).getBone(boneName).ifPresent(bone -> addRender.accept(bone, (pass, boneState, source) -> {
				Matrix4f transform = new Matrix4f(pass.poseStack().last().pose());
				GintoProps.Context context = new GintoProps.Context(slim, firstPerson, transform, batch.partial());
				for (GintoProps.Prop prop : byAnchor.getOrDefault(boneName, List.of()))
					GintoProps.render(prop, context, pass.poseStack(), source, pass.cameraState());

				List<GintoProps.Anchor> localAnchors = anchorsByBone.get(boneName);
				if (localAnchors == null)
					return;
				for (GintoProps.Anchor anchor : localAnchors) {
					// restPx is in model pixels, so subtracting the pivot and dividing by 16 gives
					// bone-local units. For example, restPx (4, 28, 0) with pivot (0, 24, 0) gives
					// (0.25, 0.25, 0), which transform then maps into pose space.
					Vector3f local = new Vector3f(anchor.restPx()).sub(boneState.pivotX(), boneState.pivotY(), boneState.pivotZ()).div(16.0F);
					resolved.put(anchor.key(), transform.transformPosition(local, new Vector3f()));
				}
				// Linkers run once every anchor of the batch has a world position
				if (resolved.size() < expectedAnchors)
					return;

				// Anchor positions already include the bone poses, so linker props render on a
				// fresh pose stack rather than under this bone's pose.
				PoseStack rootPose = new PoseStack();
				for (GintoProps.Linker linker : batch.linkers())
					for (GintoProps.Prop prop : linker.link(Map.copyOf(resolved), context))
						GintoProps.render(prop, context, rootPose, source, pass.cameraState());
				// Clearing the map lets the next pass count anchors from zero.
				resolved.clear();
			}));
		}
	}
}
