package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.compat.FaceEyePairingCompat;
import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Renders hair and the face overlays (mouth, eyes, markings) onto the player's head bone.
 */
final class HumanoidPlayerCosmeticLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Submission order within the collector: hair 20 and the second hair 21, then mouth 22, eyes
	 * 24, markings 26 and iris glow 28.
	 */
	private static final int HAIR_ORDER = 20;
	private static final int EYE_ORDER = 24;
	private static final int MARKING_ORDER = 26;
	private static final int EYE_GLOW_ORDER = 28;
	private static final int MOUTH_ORDER = 22;
	// Packed light used for the iris glow pass.
	private static final int FULL_BRIGHT = 0x00F0_00F0;
	// Alpha of the iris glow color.
	private static final int EYE_GLOW_ALPHA = 209;

	HumanoidPlayerCosmeticLayer(HumanoidPlayerGeoRenderer renderer) {
		super(renderer);
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> perBoneRenderers) {
		// Without a "bipedHead" bone in the player model this layer renders nothing.
		GeoBone head = getDefaultBakedModel(renderPassInfo.renderState()).getBone("bipedHead").orElse(null);
		if (head == null) return;
		perBoneRenderers.accept(head, (pass, bone, renderTasks) -> submitHeadCosmetics(pass, bone, renderTasks));
	}

	private void submitHeadCosmetics(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone attachmentBone, SubmitNodeCollector renderTasks) {
		// First-person and invisible players get no head cosmetics at all, hair included.
		if (pass.renderState().firstPerson() || pass.renderState().isInvisible) return;
		// No appearance data means nothing to draw.
		HumanoidPlayerRenderSnapshot appearance = pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		if (appearance == null) return;

		PoseStack poseStack = pass.poseStack();
		poseStack.pushPose();
		try {
			attachmentBone.translateAwayFromPivotPoint(poseStack);
			boolean far = NpcDetailRange.far(pass.renderState(), pass.cameraState().pos);
			boolean ggioMask = ResurreccionOutfitLayer.wearsGgioMask(pass.renderState());
			// Primary hair, then the optional second hair model with its own color.
			submitOverlay(pass, renderTasks, HumanoidPlayerAssetCatalog.HAIR.get(appearance.hairType()),
					new OverlayStyle(OverlayKind.HAIR, appearance.hairType(), appearance.hairColor(), appearance.eyeColor(),
							appearance.skinColor(), strands(pass, appearance.hairType()),
							clip(appearance, appearance.hairType(), ggioMask), far),
					HAIR_ORDER, 0f);
			// A negative second hair type means no second hairstyle. Order 21 places it right
			// after the primary hair.
			if (appearance.hairType2() >= 0) submitOverlay(pass, renderTasks,
					HumanoidPlayerAssetCatalog.HAIR.get(appearance.hairType2()),
					new OverlayStyle(OverlayKind.HAIR, appearance.hairType2(), appearance.hairColor2(), appearance.eyeColor(),
							appearance.skinColor(), strands(pass, appearance.hairType2()),
							clip(appearance, appearance.hairType2(), ggioMask), far),
					HAIR_ORDER + 1, 0f);
			// Cube faces replace the mesh and overlay mouth and eyes, but hair is still drawn. The
			// cube face is submitted before the distance check, so it shows on far players too.
			boolean cube = CubeFaceRenderer.active(pass.renderState());
			if (cube) CubeFaceRenderer.submit(pass, renderTasks, appearance,
					getTextureResource(pass.renderState()), EYE_ORDER);
			// Distant or silhouetted players skip the face details.
			if (far || pass.renderState().silhouette) return;

			// Each face part uses its OBJ mesh when one is loaded and falls back to the overlay model otherwise.
			Map<String, FaceMeshResources.LoadedMesh> faceMeshes = FaceMeshResources.snapshot();
			FaceMeshResources.LoadedMesh faceMesh = cube ? null
					: FaceMeshResources.face(faceMeshes, appearance.mouthType());
			FaceMeshResources.LoadedMesh eyeMesh = cube ? null
					: FaceMeshResources.eyes(faceMeshes, appearance.eyeType());
			float soul = LostSoulLook.alpha(pass.renderState());
			if (faceMesh != null) {
				FaceMeshRenderer.submitFace(faceMesh, poseStack, renderTasks, pass.packedLight(),
						pass.packedOverlay(), soul);
				// Mesh draws are also recorded with the current head pose, and the face has no
				// vertical offset.
				pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(
						faceMesh.texture(), poseStack, faceMesh.parts().face(), 0.0f));
			} else if (!cube) submitOverlay(pass, renderTasks, HumanoidPlayerAssetCatalog.MOUTHS.get(appearance.mouthType()),
					new OverlayStyle(OverlayKind.MOUTH, -1, appearance.hairColor(), appearance.eyeColor(), appearance.skinColor()),
					MOUTH_ORDER, 0f);
			if (!cube) {
				if (eyeMesh != null) {
					FaceMeshRenderer.submitEyes(eyeMesh, poseStack, renderTasks, appearance.hairColor(),
							appearance.eyeColor(), pass.renderState().cosmeticReiatsuColor,
							-(1.0f - appearance.eyeHeight()) * 0.5f, pass.packedLight(),
							pass.packedOverlay(), soul, pass.renderState().puppet,
							FaceEyePairingCompat.qaCaptureActor(appearance.playerId()));
					// Example: eyeHeight 1.0 gives 0, and eyeHeight 0.6 gives -(0.4) * 0.5 = -0.2.
					float eyeOffset = -(1.0f - appearance.eyeHeight()) * 0.5f;
					pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(
							eyeMesh.texture(), poseStack, eyeMesh.parts().shadedEyes(), eyeOffset));
					pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(
							eyeMesh.texture(), poseStack, eyeMesh.parts().irises(), eyeOffset));
				} else submitOverlay(pass, renderTasks, HumanoidPlayerAssetCatalog.EYES.get(appearance.eyeType()),
						new OverlayStyle(OverlayKind.EYE, -1, appearance.hairColor(), appearance.eyeColor(), appearance.skinColor()),
						EYE_ORDER, -(1.0f - appearance.eyeHeight()) * 0.5f);
			}
			// A negative marking type means no markings. A loaded marking mesh wins over the
			// catalog overlay, and the overlay is drawn only when enabled.
			if (appearance.markingType() >= 0) {
				FaceMeshResources.LoadedMesh markingMesh = FaceMeshResources.markings(faceMeshes, appearance.markingType());
				HumanoidPlayerAssetCatalog.MarkingAsset marking = HumanoidPlayerAssetCatalog.MARKINGS.get(appearance.markingType());
				if (markingMesh != null) {
					FaceMeshRenderer.submitMarkings(markingMesh, poseStack, renderTasks, appearance.skinColor(),
							pass.renderState().cosmeticReiatsuColor,
							-(1.0f - appearance.markingSize()) * 0.5f, pass.packedLight(),
							pass.packedOverlay(), soul);
					pass.renderState().faceDraws.add(FaceMeshRenderer.FaceDraw.of(
							markingMesh.texture(), poseStack, markingMesh.parts().markings(),
							-(1.0f - appearance.markingSize()) * 0.5f));
				} else if (marking.enabled()) submitOverlay(pass, renderTasks, marking.overlay(),
						new OverlayStyle(marking.tintWithSkin() ? OverlayKind.SKIN_MARKING : OverlayKind.MARKING, -1,
								appearance.hairColor(), appearance.eyeColor(), appearance.skinColor()),
						MARKING_ORDER, -(1.0f - appearance.markingSize()) * 0.5f);
			}
			// Overlay eyes get a full-bright glow pass on their iris bones only.
			if (eyeMesh == null && !cube) submitIrisGlow(pass, renderTasks, HumanoidPlayerAssetCatalog.EYES.get(appearance.eyeType()),
					appearance.eyeColor(), EYE_GLOW_ORDER, -(1.0f - appearance.eyeHeight()) * 0.5f);
		} finally {
			// Popping in finally keeps the pose stack balanced even when a submit call throws
			// partway through the head cosmetics.
			poseStack.popPose();
		}
	}

	/** The headwear clip for the selected hairstyle model. */
	private static HairClip.Clip clip(HumanoidPlayerRenderSnapshot appearance, int hairType,
									  boolean ggioMask) {
		// The key is the model's file name after the last '/'. A path without '/' is used whole,
		// since lastIndexOf gives -1.
		String path = HumanoidPlayerAssetCatalog.HAIR.get(hairType).runtimeModel().getPath();
		return HairPhysics.headwearClip(appearance,
				path.substring(path.lastIndexOf('/') + 1), ggioMask);
	}

	/** The extracted strand pose for THIS selected hairstyle model. */
	private static HairPhysics.ModelPose strands(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
											   int hairType) {
		// Strand poses use the same file-name key as the headwear clip.
		String path = HumanoidPlayerAssetCatalog.HAIR.get(hairType).runtimeModel().getPath();
		return pass.renderState().hairPose.forModel(
				path.substring(path.lastIndexOf('/') + 1));
	}

	private static void submitIrisGlow(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector renderTasks,
									   HumanoidPlayerAssetCatalog.OverlayAsset asset, int eyeColor, int order, float yOffset) {
		BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
		// A missing model skips the glow silently, like the overlays.
		if (model.isMissingno()) return;
		// Keep the RGB eye color and give it the glow alpha.
		int glowColor = LostSoulLook.fade((EYE_GLOW_ALPHA << 24) | (eyeColor & 0x00FFFFFF),
				LostSoulLook.alpha(pass.renderState()));
		renderTasks.order(order).submitCustomGeometry(pass.poseStack(), RenderTypes.eyes(asset.texture()), (pose, vertexConsumer) -> {
			PoseStack poseStack = pass.poseStack();
			poseStack.pushPose();
			// The callback runs later, so the stack top is replaced with the pose the collector
			// captured at submit time.
			poseStack.last().set(pose);
			if (yOffset != 0.0f) poseStack.translate(0.0f, yOffset, 0.0f);
			// Assets with a root bone start there; otherwise head roots are skipped so their
			// transform is not applied a second time.
			if (asset.rootBone() != null) model.getBone(asset.rootBone())
					.ifPresent(bone -> renderIrisOnly(bone, pass, vertexConsumer, glowColor, false));
			else for (GeoBone root : model.topLevelBones()) {
				// A head root's own cubes are skipped here, but its children are still searched
				// for iris bones.
				if (isHeadRoot(root.name())) for (GeoBone child : root.children())
					renderIrisOnly(child, pass, vertexConsumer, glowColor, false);
				else renderIrisOnly(root, pass, vertexConsumer, glowColor, false);
			}
			poseStack.popPose();
		});
	}

	/** The hair texture, with gear-damage wear applied once the player's hair damage stage is high enough. */
	private static GarmentTear.Damaged singed(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
											  HumanoidPlayerAssetCatalog.OverlayAsset asset) {
		HumanoidPlayerRenderSnapshot appearance = pass.renderState()
				.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		ClientLevel level = Minecraft.getInstance().level;
		// Built first so every early return hands back the unworn texture.
		GarmentTear.Damaged plain = GarmentTear.damaged(asset.texture(), null, false, 0, null);
		if (appearance == null || level == null) return plain;
		// The appearance's entity id must resolve to a Player in the client level; anything else
		// gets plain hair.
		if (!(level.getEntity(appearance.entityId()) instanceof Player player)) return plain;
		BleachcraftModVariables.PlayerVariables variables =
				BleachcraftModVariables.get(player);
		// Missing player variables count as code 0, which leaves the hair undamaged.
		int code = variables == null ? 0 : GearDamageState.getCode(variables.GearDamageStages, "hair");
		// Codes 0 to 3 mean no hair wear. Clearing the low two bits rounds down to a multiple of
		// 4, e.g. 7 → 4 and 13 → 12.
		if (code < 4) return plain;
		return GarmentTear.damaged(
				asset.texture(), GarmentTear.geoPath(asset.model()), appearance.female(),
				code & ~3, "hair");
	}

	private static void submitOverlay(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector renderTasks,
										HumanoidPlayerAssetCatalog.OverlayAsset asset, OverlayStyle style, int order, float yOffset) {
		BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
		if (model.isMissingno()) return;
		float soul = LostSoulLook.alpha(pass.renderState());
		// Only hair is ever worn; face overlays always get the plain texture.
		GarmentTear.Damaged damaged = style.kind() == OverlayKind.HAIR
				? singed(pass, asset)
				: GarmentTear.damaged(asset.texture(), null, false, 0, null);
		Identifier texture = damaged.texture();
		// A faded lost-soul look replaces both the translucent pass and the damage glow pass.
		if (LostSoulLook.faded(soul)) LostSoulLook.submit(renderTasks, order, pass.poseStack(), texture, soul,
				(pose, vertexConsumer) -> drawOverlay(pass, model, asset, style, yOffset, pose, vertexConsumer, damaged));
		else {
			renderTasks.order(order).submitCustomGeometry(pass.poseStack(), RenderTypes.entityTranslucent(texture),
				(pose, vertexConsumer) -> drawOverlay(pass, model, asset, style, yOffset, pose, vertexConsumer, damaged));
			// Emissive pass for the damage glow texture, when there is one.
			if (damaged.glow() != null) renderTasks.order(order).submitCustomGeometry(pass.poseStack(),
					RenderTypes.eyes(damaged.glow()), (pose, vertexConsumer) -> drawOverlay(
							pass, model, asset, style, yOffset, pose, vertexConsumer, damaged));
		}
		// Hair draws are recorded so they can be replayed later.
		if (style.kind() == OverlayKind.HAIR) pass.renderState().hairDraws.add(new HairDraw(
				model, asset, style, yOffset, pass.poseStack().last().copy()));
	}

	/**
	 * A recorded hair draw that can be replayed into another vertex consumer, without damage wear.
	 */
	record HairDraw(BakedGeoModel model, HumanoidPlayerAssetCatalog.OverlayAsset asset,
					OverlayStyle style, float yOffset, PoseStack.Pose pose) {
		void replay(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, VertexConsumer vertex) {
			// Replays pass null for damage, so the raw consumer is used and no wear is applied.
			HumanoidPlayerCosmeticLayer.drawOverlay(
					pass, model, asset, style, yOffset, pose, vertex, null);
		}
	}

	private static void drawOverlay(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, BakedGeoModel model,
													HumanoidPlayerAssetCatalog.OverlayAsset asset,
													OverlayStyle style, float yOffset,
													PoseStack.Pose pose, VertexConsumer vertexConsumer,
													GarmentTear.Damaged damaged) {
		PoseStack poseStack = pass.poseStack();
		poseStack.pushPose();
		// Bone transforms compose on the collector's pose, not on whatever the shared stack held
		// at call time.
		poseStack.last().set(pose);
		// Hair with a headwear clip draws through a cutter; puppets use the observing or planned variant.
		HairClip.Cutter cutter = style.clip() == null ? null : (HairClipReuseDiagnostic.ENABLED
				&& pass.renderState().puppet
				? HairClip.observingCutter(vertexConsumer, pose.pose(), style.clip())
				: pass.renderState().puppet && !HairClipReuseDiagnostic.ENABLED
				? HairClip.plannedNpcCutter(vertexConsumer, pose.pose(), style.clip())
				: HairClip.cutter(vertexConsumer, pose.pose(), style.clip()));
		// The damage wrapper sits outside the cutter, so vertices pass through the wear first and
		// then the clip. Code that looks for the cutter must therefore unwrap with
		// GarmentTear.unwrap.
		VertexConsumer cut = cutter == null ? vertexConsumer : cutter;
		VertexConsumer consumer = damaged == null ? cut : damaged.wrap(cut);
		// The cutter was built from the pose before this offset, so yOffset moves the geometry but
		// not the clip.
		if (yOffset != 0.0f) poseStack.translate(0.0f, yOffset, 0.0f);
		if (asset.rootBone() != null) model.getBone(asset.rootBone())
				.ifPresent(bone -> renderBone(bone, pass, consumer, style, TintMode.DEFAULT));
		else renderWithoutDuplicateHeadTransform(model, pass, consumer, style);
		// Emit whatever the cutter still holds.
		if (cutter != null) cutter.flush();
		poseStack.popPose();
	}

/**
 * The player's head bone already applies the head transform. A top-level head group in the
 * overlay model is rendered without its own transform so that transform is not applied twice;
 * its children keep theirs.
 */
private static void renderWithoutDuplicateHeadTransform(BakedGeoModel model,
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass, VertexConsumer vertexConsumer,
			OverlayStyle style) {
	List<GeoBone> roots = List.of(model.topLevelBones());
	for (GeoBone root : roots) if (isHeadRoot(root.name())) renderHeadRootContentsWithoutTransform(
			root, pass, vertexConsumer, style);
	else renderBone(root, pass, vertexConsumer, style, TintMode.DEFAULT);
}

private static void renderHeadRootContentsWithoutTransform(GeoBone root,
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass, VertexConsumer vertexConsumer,
			OverlayStyle style) {
	// The root's cubes take the tint for the root's own name. Children restart from DEFAULT so
	// each resolves its own name.
	TintMode rootMode = resolveTintMode(style, TintMode.DEFAULT, root.name());
	// No prepMatrix here: the root's cubes use the current pose, without the root's own transform.
	renderCubes(root, pass, pass.poseStack(), vertexConsumer, colorFor(style, rootMode));
	for (GeoBone child : root.children()) renderBone(child, pass, vertexConsumer, style,
			TintMode.DEFAULT);
}

	private static void renderBone(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, VertexConsumer vertexConsumer,
								   OverlayStyle style, TintMode inheritedMode) {
		// A hidden or clipped-away bone returns before pushing, so its children are skipped and
		// the pose is untouched.
		if (style.strands().hidden().contains(bone.name())) return;
		if (style.clip() != null && style.clip().hide().contains(bone.name())) return;
		GarmentTear.bone(bone.name());
		// Keep entries match by bone name. The reassigned consumer is also passed to the children,
		// so the whole subtree skips the cutter.
		if (GarmentTear.unwrap(vertexConsumer) instanceof HairClip.Cutter cutter
				&& cutter.clip().keep().contains(bone.name())) {
			// A kept bone and its children bypass the cutter; flush its queued cuts first.
			cutter.flush();
			vertexConsumer = GarmentTear.rewrap(vertexConsumer, cutter.target());
		}
		PoseStack poseStack = pass.poseStack();
		poseStack.pushPose();
		// The strand pose is applied before the bone's own transform.
		HairPhysics.apply(poseStack, bone, style.strands());
		RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
		// Once a bone resolves to a non-DEFAULT mode, descendants inherit it (untinted eye groups excepted).
		TintMode mode = resolveTintMode(style, inheritedMode, bone.name());
		HairPhysics.Deformer skin = style.strands().skins().get(bone.name());
		// Far players never take the skinned path; deformed strands fall back to rigid cubes.
		if (skin != null && !style.far()) {
			// Deformed strands are drawn skinned; everything else as plain cubes.
			HairPhysics.renderSkinned(bone, skin, poseStack, vertexConsumer, pass.packedLight(),
					pass.packedOverlay(), colorFor(style, mode));
		} else renderCubes(bone, pass, poseStack, vertexConsumer, colorFor(style, mode));
		for (GeoBone child : bone.children()) renderBone(child, pass, vertexConsumer, style, mode);
		poseStack.popPose();
	}

	/**
	 * Renders a bone's own cubes. Through a cutter each cube is drawn on its own, so cubes kept
	 * by the clip bypass it and shell-shaped cubes are flagged to the cutter.
	 */
	private static void renderCubes(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
								   PoseStack poseStack, VertexConsumer vertexConsumer, int colour) {
		VertexConsumer unwrapped = GarmentTear.unwrap(vertexConsumer);
		if (unwrapped instanceof HairClip.Cutter cutter
				&& bone instanceof CuboidGeoBone cuboid) {
			if (cuboid.frameSnapshot != null && cuboid.frameSnapshot.isHidden()) return;
			int index = 0;
			for (GeoCube cube : cuboid.cubes) {
				// Cube keys are the bone name plus the cube's position, e.g. "fringe#2" for the
				// third cube. The index counts every cube, kept or not.
				boolean kept = cutter.clip().keep().contains(bone.name() + "#" + index++);
				cutter.shell(HairClip.isShell(
						(float) cube.size().x, (float) cube.size().y, (float) cube.size().z));
				// Each cube gets its own push and pop so one cube's transform cannot leak into the
				// next.
				poseStack.pushPose();
				cube.render(poseStack, kept
								? GarmentTear.rewrap(vertexConsumer, cutter.target())
								: vertexConsumer,
						pass.packedLight(), pass.packedOverlay(), colour);
				poseStack.popPose();
			}
			// Resetting the shell flag stops the last cube's value from carrying into whatever the
			// cutter gets next.
			cutter.shell(false);
			return;
		}
		// A cutter that reaches a non-cuboid bone cannot split cubes, so the whole bone goes
		// through it in one call.
		if (unwrapped instanceof HairClip.Cutter observed) observed.exposeDiagnosticConsumer();
		bone.render(pass, poseStack, vertexConsumer, pass.packedLight(), pass.packedOverlay(), colour);
	}

	private static void renderIrisOnly(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, VertexConsumer vertexConsumer, int color,
									   boolean insideIris) {
		PoseStack poseStack = pass.poseStack();
		poseStack.pushPose();
		RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
		// Once inside an iris bone, every descendant renders regardless of its name.
		boolean renderThisSubtree = insideIris || isEyeIrisBone(bone.name());
		// The glow ignores the pass light and always uses full-bright light.
		if (renderThisSubtree) bone.render(pass, poseStack, vertexConsumer, FULL_BRIGHT, pass.packedOverlay(), color);
		// Iris bones may be nested; everything below an iris bone is drawn too.
		for (GeoBone child : bone.children()) renderIrisOnly(child, pass, vertexConsumer, color, renderThisSubtree);
		poseStack.popPose();
	}

	private static TintMode resolveTintMode(OverlayStyle style, TintMode inherited, String boneName) {
		// An inherited mode beats anything the bone's own name would select, except that an
		// untinted eye group lets nested eyebrow and iris bones resolve their own names.
		if (inherited != TintMode.DEFAULT
				&& !(style.kind == OverlayKind.EYE && inherited == TintMode.UNTINTED)) return inherited;
		if (style.kind == OverlayKind.EYE) {
			// Eyebrows take the hair color, irises the eye color, everything else stays untinted.
			if (isEyeEyebrowBone(boneName)) return TintMode.HAIR;
			if (isEyeIrisBone(boneName)) return TintMode.EYE;
			return TintMode.UNTINTED;
		}
		// Mouths and plain markings keep their own colors.
		if (style.kind == OverlayKind.MOUTH) return TintMode.UNTINTED;
		if (style.kind == OverlayKind.MARKING) return TintMode.UNTINTED;
		if (style.kind == OverlayKind.SKIN_MARKING) return TintMode.SKIN;
		// Accessory bones of some hair models keep their own colors; the rest takes the hair color.
		if (isUntintedHairSubtree(style.hairType, boneName)) return TintMode.UNTINTED;
		return TintMode.HAIR;
	}

	private static boolean isUntintedHairSubtree(int hairType, String boneName) {
		if (boneName == null) return false;
		// Names match ignoring case; all other hair types tint every bone with the hair color.
		return (hairType == 18 && "ties".equalsIgnoreCase(boneName))
			|| (hairType == 19 && "halo".equalsIgnoreCase(boneName))
			|| (hairType == 20 && "bow".equalsIgnoreCase(boneName))
			|| (hairType == 21 && "highlight".equalsIgnoreCase(boneName))
			|| (hairType == 24 && "hairpiece".equalsIgnoreCase(boneName))
			|| (hairType == 26 && "frohawk".equalsIgnoreCase(boneName));
	}

	private static boolean isEyeEyebrowBone(String boneName) {
		if (boneName == null) return false;
		// Names are trimmed and lowercased first, so " Eyebrow_L " matches through the "eyebrow_"
		// prefix.
		String name = boneName.trim().toLowerCase(Locale.ROOT);
		return "eyebrow".equals(name) || "eyebrows".equals(name)
			|| name.startsWith("eyebrow_") || name.startsWith("eyebrows_")
			|| name.endsWith("_eyebrow") || name.endsWith("_eyebrows");
	}

	private static boolean isEyeIrisBone(String boneName) {
		if (boneName == null) return false;
		String name = boneName.trim().toLowerCase(Locale.ROOT);
		// Only "iris", an "iris_" prefix or an "_iris" suffix match; "irises" does not.
		return "iris".equals(name) || name.startsWith("iris_") || name.endsWith("_iris");
	}

	private static int colorFor(OverlayStyle style, TintMode mode) {
		return switch (mode) {
			// Opaque white leaves texture colors unchanged.
			case DEFAULT -> 0xFFFFFFFF;
			case HAIR -> style.hairColor;
			case EYE -> style.eyeColor;
			case SKIN -> style.skinColor;
			case UNTINTED -> 0xFFFFFFFF;
		};
	}

	/** Names of a top-level head group in overlay models. */
	private static boolean isHeadRoot(String name) {
		return "head".equalsIgnoreCase(name) || "bipedHead".equalsIgnoreCase(name)
			|| "skin_head".equalsIgnoreCase(name);
	}

	private enum OverlayKind { HAIR, EYE, MOUTH, MARKING, SKIN_MARKING }

	/** How a bone's cubes are tinted. */
	private enum TintMode { DEFAULT, HAIR, EYE, SKIN, UNTINTED }

	private record OverlayStyle(OverlayKind kind, int hairType, int hairColor, int eyeColor, int skinColor,
			// the strand pose (hidden bones skip their whole subtree) and the headwear clip;
			// NONE and null for face overlays.
			HairPhysics.ModelPose strands, HairClip.Clip clip, boolean far) {
		/**
		 * Face overlays get no strand pose, no clip and far false, so they are never skinned,
		 * hidden by strands or cut.
		 */
		OverlayStyle(OverlayKind kind, int hairType, int hairColor, int eyeColor, int skinColor) {
			this(kind, hairType, hairColor, eyeColor, skinColor,
					HairPhysics.ModelPose.NONE, null, false);
		}
	}
}
