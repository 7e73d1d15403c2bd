/*
 * Draws zanpakuto items by rendering only the guard, handle and optionally blade branches of one
 * shared model, each with its own resolved material. Capture stores the visual state, a
 * Senbonzakura-bankai flag, an optional ghost colour, scattering and chain views and the dissolve
 * data. Submission queues the dissolve companion before the main model. Greatsword visuals get a
 * display correction before the base pose adjustment. For each part, the dissolve renderer, then
 * the scattering renderer, may take over. Any part neither one takes is drawn as custom geometry
 * that walks the bone tree.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoDisplayTransforms;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoPartKind;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuSwordModels;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Renders only the state-selected parts (guard, handle and, unless hidden, blade)
 * of the universal zanpakuto GeckoLib model, each with its own resolved material.
 */
public final class ZanpakutoCustomRenderer<T extends Item & GeoItem> extends GeoItemRenderer<T> {
	/**
	 * When true, submitRenderTasks draws no parts at all for this frame.
	 */
	static final DataTicket<Boolean> SENBON_BANKAI =
			DataTickets.create("bleachcraft_senbon_bankai_hidden", Boolean.class);
	/**
	 * Holds the ghost ARGB colour, and is only set when a ghost look is registered for the stack.
	 */
	static final DataTicket<Integer> GHOST =
			DataTickets.create("bleachcraft_ghost_look", Integer.class);
	/**
	 * Weak keys let an entry go once its stack is no longer referenced elsewhere; the synchronized
	 * wrapper puts each get and put under one lock.
	 */
	private static final Map<ItemStack, Integer> GHOST_LOOKS =
			Collections.synchronizedMap(new WeakHashMap<>());

	/** Makes every later frame of this exact stack render translucent in the given colour. */
	public static void ghostLook(ItemStack stack, int argb) {
		// Null and empty stacks are ignored. A second call for the same stack overwrites the
		// colour, and no method here removes an entry.
		if (stack != null && !stack.isEmpty()) {
			GHOST_LOOKS.put(stack, argb);
		}
	}

	static boolean isSenbonzakuraBankai(ItemStack stack) {
		// True only for a custom item or custom-encoded stack whose tier is "bankai" and whose
		// normalized element id is "senbonzakura".
		return stack != null && !stack.isEmpty() && (CustomZanpakutoData.isCustomItem(stack)
				|| CustomZanpakutoData.isCustomEncoded(stack))
				&& "bankai".equals(CustomZanpakutoData.getTier(stack))
				&& "senbonzakura".equals(CustomZanpakutoData.normalizeElementId(
						CustomZanpakutoData.getElementId(stack)));
	}

	public ZanpakutoCustomRenderer() {
		super(new ZanpakutoCustomModel<>());
	}

	@Override
	public void captureDefaultRenderState(T animatable, GeoItemRenderer.RenderData renderData, GeoRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		renderState.addGeckolibData(ZanpakutoCustomModel.VISUAL_STATE,
				ZanpakutoCustomModel.visualFor(renderData.itemStack()));
		renderState.addGeckolibData(SENBON_BANKAI, isSenbonzakuraBankai(renderData.itemStack()));
		Integer ghost = GHOST_LOOKS.get(renderData.itemStack());
		// The ticket is left unset without a ghost look, so getGeckolibData(GHOST) returns null
		// later and the normal materials apply.
		if (ghost != null) renderState.addGeckolibData(GHOST, ghost);
		renderState.addGeckolibData(ScatteringBladeRenderer.VIEW,
				ScatteringBladeRenderer.capture(renderData, partialTick));
		// The chain capture reads the visual state stored a few lines above, so that store must
		// come first.
		renderState.addGeckolibData(ItemChainRenderer.VIEW,
				ItemChainRenderer.capture(renderData,
						renderState.getGeckolibData(ZanpakutoCustomModel.VISUAL_STATE), partialTick));
		// The dissolve renderer writes its own data into the render state here, and later reads it
		// back in submitCompanion and submitPart.
		ZanpakutoStageDissolveRenderer.capture(renderData, renderState, partialTick);
	}

	@Override
	public void submit(GeoRenderState renderState, PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
		// The stage-dissolve companion is submitted before the main model.
		ZanpakutoStageDissolveRenderer.submitCompanion(renderState, poseStack, collector, packedLight);
		super.submit(renderState, poseStack, collector, packedLight);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> renderPassInfo) {
		// Only greatsword visuals are corrected; a null visual goes straight to the base
		// adjustment.
		ZanpakutoVisualState visual = renderPassInfo.getGeckolibData(ZanpakutoCustomModel.VISUAL_STATE);
		if (visual != null && visual.usesGreatswordModel()) {
			ItemDisplayContext context = renderPassInfo.getOrDefaultGeckolibData(
					DataTickets.ITEM_RENDER_PERSPECTIVE, ItemDisplayContext.NONE);
			// False Zangetsu uses its own display correction where one exists for this
			// context; every other greatsword uses the shared correction.
			if (ZangetsuSwordModels.isFalseZangetsu(visual)
					&& ZanpakutoDisplayTransforms.falseZangetsuCorrection(context) != null) {
				// The special correction applies only when falseZangetsuCorrection returns
				// non-null for this context.
				ZanpakutoDisplayTransforms.applyFalseZangetsuCorrection(context, renderPassInfo.poseStack());
			} else {
				ZanpakutoDisplayTransforms.applyGreatswordCorrection(context, renderPassInfo.poseStack());
			}
			// The bork model is lifted in third person only.
			if ("bork".equals(visual.greatswordBase())
					&& (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
					|| context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) {
				// The lift is applied after the display correction, so it uses the corrected axes.
				renderPassInfo.poseStack().translate(0.0f, 0.59375f, 0.0f);
			}
		}
		// The base adjustment runs after the corrections, on the already-modified pose stack.
		super.adjustRenderPose(renderPassInfo);
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo, OrderedSubmitNodeCollector renderTasks, @Nullable RenderType renderType) {
		// A Senbonzakura bankai stack shows no model parts even when a render type is supplied.
		if (renderType == null || Boolean.TRUE.equals(renderPassInfo.getGeckolibData(SENBON_BANKAI))) {
			return;
		}
		// Only the selected parts of the universal model are drawn.
		submitSelectedParts(renderPassInfo, renderTasks, renderPassInfo.getGeckolibData(ZanpakutoCustomModel.VISUAL_STATE));
	}

	/**
	 * Submits the parts returned by {@link #selectedParts}, preserving the model's
	 * bone tree and each part's resolved material.
	 */
	public static <R extends GeoRenderState> void submitSelectedParts(RenderPassInfo<R> renderPassInfo,
			OrderedSubmitNodeCollector renderTasks, @Nullable ZanpakutoVisualState visual) {
		BakedGeoModel model = renderPassInfo.model();
		// Both a null visual and the missing-model placeholder draw nothing; no placeholder is
		// submitted here.
		if (visual == null || model.isMissingno()) {
			return;
		}
		// Parts are queued in list order: guard, handle, then blade when it is shown.
		for (PartSelection selection : selectedParts(visual)) {
			submitPart(renderPassInfo, renderTasks, model, visual, selection.part(), selection.root());
		}
	}

	/**
	 * Selected parts in submission order: guard, handle and, unless the blade is
	 * hidden, the blade. A null visual yields an empty list.
	 */
	static List<PartSelection> selectedParts(ZanpakutoVisualState visual) {
		if (visual == null) {
			return List.of();
		}
		List<PartSelection> selections = new ArrayList<>(3);
		selections.add(new PartSelection(ZanpakutoPartKind.GUARD, visual.guardRoot()));
		selections.add(new PartSelection(ZanpakutoPartKind.HANDLE, visual.handleRoot()));
		if (!visual.hiddenBlade()) {
			selections.add(new PartSelection(ZanpakutoPartKind.BLADE, visual.bladeRoot()));
		}
		// An immutable copy is returned, so callers cannot change the selection.
		return List.copyOf(selections);
	}

	private static <R extends GeoRenderState> void submitPart(RenderPassInfo<R> renderPassInfo,
			OrderedSubmitNodeCollector renderTasks, BakedGeoModel model,
			ZanpakutoVisualState visual, ZanpakutoPartKind part, String selectedRoot) {
		// A root that normalizes to an empty string means the part has no bones to draw, so it is
		// skipped.
		String canonicalRoot = ZanpakutoPartKind.canonicalRoot(selectedRoot);
		if (canonicalRoot.isEmpty()) {
			return;
		}
		ZanpakutoMaterialResolver.Material material =
				ZanpakutoMaterialResolver.resolve(visual, part, selectedRoot);
		// A null material also skips the part.
		if (material == null) {
			return;
		}
		// A ghost look draws the part translucent in the ghost colour and skips the
		// dissolve and scattering effects.
		Integer ghost = renderPassInfo.getGeckolibData(GHOST);
		// A true result means the dissolve renderer already submitted this part. A ghost look
		// never consults it.
		if (ghost == null && ZanpakutoStageDissolveRenderer.submitPart(renderPassInfo, renderTasks, model, visual,
				canonicalRoot, material)) {
			return;
		}
		ScatteringBladeRenderer.View scattering =
				renderPassInfo.getOrDefaultGeckolibData(ScatteringBladeRenderer.VIEW, ScatteringBladeRenderer.NONE);
		// Scattering blades are drawn by their own renderer.
		if (ghost == null && part == ZanpakutoPartKind.BLADE && scattering.active()) {
			ScatteringBladeRenderer.submit(renderPassInfo, renderTasks, model, canonicalRoot, material, scattering);
			return;
		}
		// Ghost parts use a translucent render type with the ghost colour in place of the material
		// colour; the others use cutout with the material colour.
		renderTasks.submitCustomGeometry(renderPassInfo.poseStack(),
				ghost != null ? RenderTypes.entityTranslucent(material.texture())
						: RenderTypes.entityCutout(material.texture()),
				(pose, vertexConsumer) -> {
			PoseStack poseStack = renderPassInfo.poseStack();
			poseStack.pushPose();
			try {
				poseStack.last().set(pose);
				renderPassInfo.renderPosed(() -> {
					// Every top-level bone is walked because the selected root can sit anywhere in
					// the tree.
					for (GeoBone root : List.of(model.topLevelBones())) {
						renderSelectedBranch(root, canonicalRoot, false,
								renderPassInfo, vertexConsumer,
								ghost != null ? ghost : material.argbColor());
					}
				});
			} finally {
				poseStack.popPose();
			}
		});
	}

	/**
	 * Renders the bone matching the selected root and everything beneath it; other
	 * bones only pass their transforms on to their children.
	 */
	static <R extends GeoRenderState> void renderSelectedBranch(GeoBone bone, String selectedRoot,
			boolean selectedAncestor, RenderPassInfo<R> renderPassInfo,
			VertexConsumer vertexConsumer, int argbColor) {
		PoseStack poseStack = renderPassInfo.poseStack();
		poseStack.pushPose();
		try {
			// The bone transform is applied before the selection check, so unselected parents
			// still move their children.
			RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, renderPassInfo);
			// Selection passes down the tree: with root → guard → child and the guard selected,
			// the root draws nothing while the guard and child both draw.
			boolean selected = selectedAncestor
					|| ZanpakutoPartKind.canonicalRoot(bone.name()).equals(selectedRoot);
			// Chain bones drawn by ItemChainRenderer replace the normal bone render.
			if (selected && ItemChainRenderer.draw(bone, renderPassInfo, poseStack, vertexConsumer, argbColor)) {
				return;
			}
			if (selected) {
				bone.render(renderPassInfo, poseStack, vertexConsumer, renderPassInfo.packedLight(),
						renderPassInfo.packedOverlay(), argbColor);
			}
			// Children get this bone's selection as their selectedAncestor value.
			for (GeoBone child : bone.children()) {
				renderSelectedBranch(child, selectedRoot, selected, renderPassInfo, vertexConsumer, argbColor);
			}
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Pairs a part kind with the bone root name chosen for it by the visual state.
	 */
	record PartSelection(ZanpakutoPartKind part, String root) {}

}
