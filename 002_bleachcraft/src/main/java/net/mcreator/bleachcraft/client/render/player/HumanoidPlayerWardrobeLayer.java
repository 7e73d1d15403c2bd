/*
 * Draws each visible wearable on the player's animated skeleton by registering one per-bone render
 * on each anchor bone found in the body model. Every anchor callback in a pass shares one
 * PassPreparation: the first callback that gets past the first-person check runs prepare, which
 * resolves each wearable's asset, mask, model and per-anchor wearable bones, and the other anchors
 * reuse that result. submitAnchor passes each piece's bone for the current anchor to
 * submitWearableBone. That method builds geometry callbacks which start from the attachment bone's
 * pose and walk the wearable bone tree through renderMasked, then submits them as depth, dissolve,
 * solid, sheer and glow passes as the state requires. An anchor's position in ANCHOR_BONES is used
 * as a bit index and as an array index throughout.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.heilig.bluvene.BlutVeneClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuStaging;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Player-owned independent cloth wardrobe.
 *
 * <p>Rendering Bleach's bodysuits, masks, and accessories here keeps them
 * attached to the player's animated humanoid skeleton. Wearable bones are
 * masked independently of attachment points: the body/limb attachment point
 * moves the whole item, while the configured mask alone decides which of its
 * child bones render.</p>
 */
final class HumanoidPlayerWardrobeLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Base draw order for wearables. Each piece adds its index in the renderable list, so the
	 * second listed wearable draws at order 11, and its glow pass draws at one more than that.
	 */
	private static final int WARDROBE_ORDER = 10;
	/**
	 * The position in this list is the bit number in bodyAnchors and in eligible, and the index
	 * into each PreparedPiece's anchors array, so entries must not be reordered independently of
	 * those. The ten entries fit in an int bit mask.
	 */
	private static final List<String> ANCHOR_BONES = List.of(
			"bipedHead", "bipedBody",
			"bipedRightArm", "rightNormal", "rightSmall",
			"bipedLeftArm", "leftNormal", "leftSmall",
			"bipedLeftLeg", "bipedRightLeg");
	/**
	 * prepare reads models, idle poses and tear data only through this interface. This instance is
	 * the live implementation.
	 */
	private static final PreparationResources RESOURCES = new PreparationResources() {
		@Override
		public BakedGeoModel model(Identifier model) {
			// prepare skips the piece when this returns GeckoLib's missingno model.
			return GeckoLibResources.getBakedModels().getModel(model);
		}

		@Override
		public Map<String, WearableIdleAnimation.Transform> idle(
				String assetId, BakedGeoModel model, HumanoidPlayerGeoRenderState state) {
			return WearableIdleAnimation.sample(assetId, model, state);
		}

		@Override
		public GarmentTear.Damaged damaged(BleachWearableAssetCatalog.ResolvedAsset asset, boolean female) {
			// Combines the damaged texture, the geo path of the source model, the wearer's sex,
			// the damage stage and the asset id into the tear data used for texturing and glow.
			return GarmentTear.damaged(
					asset.texture(), GarmentTear.geoPath(asset.sourceModel()),
					female, asset.damageStage(), asset.id());
		}
	};

	HumanoidPlayerWardrobeLayer(HumanoidPlayerGeoRenderer renderer) {
		super(renderer);
	}

	@Override
	public void addPerBoneRender(
			RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
			BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> addRender) {
		BakedGeoModel body = this.getDefaultBakedModel(renderPassInfo.renderState());
		// Receives the same addRender sink and body model before the anchor hooks are added.
		HassheinGearDissolve.capture(renderPassInfo, addRender, body);
		// Created once per pass and captured by every anchor lambda, so prepare runs at most once
		// per pass.
		PassPreparation preparation = new PassPreparation(body, RESOURCES);
		for (int index = 0; index < ANCHOR_BONES.size(); index++) {
			// The loop counter is copied because the lambda can capture only an effectively final
			// value.
			int anchorIndex = index;
			String anchorName = ANCHOR_BONES.get(index);
			// An anchor that is absent from the body model gets no hook, and PassPreparation
			// leaves its bit clear.
			body.getBone(anchorName).ifPresent(anchor -> addRender.accept(anchor,
					(PerBoneRender<HumanoidPlayerGeoRenderState>) (pass, bone, renderTasks)
							-> submitAnchor(pass, bone, renderTasks, preparation, anchorIndex)));
		}
	}

	private static void submitAnchor(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			GeoBone attachmentBone,
			SubmitNodeCollector renderTasks,
			PassPreparation preparation,
			int anchorIndex) {
		// In first person the head anchor returns here before preparation, so a head callback
		// never triggers prepare.
		if (pass.renderState().firstPerson()
				&& !rendersInFirstPerson(attachmentBone.name())) {
			return;
		}
		PreparedWardrobe wardrobe = preparation.get(pass.renderState());
		for (PreparedPiece piece : wardrobe.pieces()) {
			// The entry is null when the piece was not eligible on this anchor or its model had no
			// matching bone.
			GeoBone wearableBone = piece.anchor(anchorIndex);
			if (wearableBone != null) {
				submitWearableBone(pass, renderTasks, attachmentBone, wearableBone,
						piece, wardrobe);
			}
		}
	}

	/**
	 * Supplies the model, idle pose and tear lookups that prepare needs for each wearable.
	 */
	interface PreparationResources {
		BakedGeoModel model(Identifier modelId);

		Map<String, WearableIdleAnimation.Transform> idle(
				String assetId, BakedGeoModel model,
				HumanoidPlayerGeoRenderState state);

		GarmentTear.Damaged damaged(
				BleachWearableAssetCatalog.ResolvedAsset asset, boolean female);
	}

	/* The wardrobe is prepared lazily once per pass and shared by every
	 * anchor of that pass. */
	static final class PassPreparation {
		/**
		 * Bit i is set when ANCHOR_BONES entry i exists in the body model. For example, a body
		 * without rightSmall (index 4) leaves the value-16 bit clear.
		 */
		private final int bodyAnchors;
		private final PreparationResources resources;
		/**
		 * Stays null until the first get. After that, the state passed to later get calls is
		 * ignored.
		 */
		private PreparedWardrobe prepared;

		PassPreparation(BakedGeoModel body, PreparationResources resources) {
			this.resources = resources;
			int anchors = 0;
			for (int index = 0; index < ANCHOR_BONES.size(); index++) {
				if (body.getBone(ANCHOR_BONES.get(index)).isPresent()) anchors |= 1 << index;
			}
			this.bodyAnchors = anchors;
		}

		PreparedWardrobe get(HumanoidPlayerGeoRenderState state) {
			if (this.prepared == null) {
				this.prepared = prepare(state, this.bodyAnchors, this.resources);
			}
			return this.prepared;
		}
	}

	record PreparedWardrobe(
			List<PreparedPiece> pieces, boolean hideChest, float soul, boolean inkWear) {
		/**
		 * Returned when nothing is drawn: no pieces, chest shown, soul 1.0F and no ink.
		 */
		private static final PreparedWardrobe EMPTY = new PreparedWardrobe(
				List.of(), false, 1.0F, false);
	}

	static final class PreparedPiece {
		final BleachWearableAssetCatalog.ResolvedAsset asset;
		final BleachWearableAssetCatalog.BoneMask mask;
		final int order;
		final Map<String, WearableIdleAnimation.Transform> idlePose;
		final GarmentTear.Damaged damaged;
		final HairPhysics.ModelPose cloth;
		/**
		 * Indexed like ANCHOR_BONES. A null slot means this piece draws nothing on that anchor.
		 */
		private final GeoBone[] anchors;

		private PreparedPiece(
				BleachWearableAssetCatalog.ResolvedAsset asset,
				BleachWearableAssetCatalog.BoneMask mask,
				int order,
				GeoBone[] anchors,
				Map<String, WearableIdleAnimation.Transform> idlePose,
				GarmentTear.Damaged damaged,
				HairPhysics.ModelPose cloth) {
			this.asset = asset;
			this.mask = mask;
			this.order = order;
			this.anchors = anchors;
			this.idlePose = idlePose;
			this.damaged = damaged;
			this.cloth = cloth;
		}

		GeoBone anchor(int index) {
			return this.anchors[index];
		}
	}

	@FunctionalInterface
	private interface WearableGeometry {
		/**
		 * Returns whether any cube was emitted, which is then reported to the coverage ticket.
		 */
		boolean render(PoseStack.Pose pose, VertexConsumer vertexConsumer);
	}

	private static PreparedWardrobe prepare(
			HumanoidPlayerGeoRenderState state, int bodyAnchors, PreparationResources resources) {
		HumanoidPlayerRenderSnapshot snapshot = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
		// A missing appearance snapshot or an invisible player yields EMPTY with no per-piece
		// work.
		if (snapshot == null || state.isInvisible) return PreparedWardrobe.EMPTY;
		List<HumanoidPlayerRenderSnapshot.WearableState> visible = snapshot.renderableWearables();
		if (visible.isEmpty()) return PreparedWardrobe.EMPTY;
		List<PreparedPiece> pieces = new ArrayList<>(visible.size());
		for (int index = 0; index < visible.size(); index++) {
			HumanoidPlayerRenderSnapshot.WearableState wearable = visible.get(index);
			// Skips wearables whose ids appear in the state's cloth replacements.
			if (state.clothReplacements.contains(wearable.id())) continue;
			BleachWearableAssetCatalog.ResolvedAsset asset =
					BleachWearableAssetCatalog.resolve(wearable.id(), snapshot.female(), wearable.damageStage());
			if (asset == null) continue;
			BleachWearableAssetCatalog.BoneMask mask =
					BleachWearableAssetCatalog.effectiveMask(asset, visible);
			// An anchor is eligible when the body has it, the mask includes it, and first person
			// permits it. For example, in first person a mask with bipedHead and bipedBody, both
			// present, leaves only bit 1 set, giving the value 2.
			int eligible = 0;
			for (int anchor = 0; anchor < ANCHOR_BONES.size(); anchor++) {
				String name = ANCHOR_BONES.get(anchor);
				if ((bodyAnchors & (1 << anchor)) != 0
						&& mask.includesAnchor(name)
						&& (!state.firstPerson() || rendersInFirstPerson(name))) {
					eligible |= 1 << anchor;
				}
			}
			// Stops before the model lookup when no anchor can take this piece.
			if (eligible == 0) continue;
			BakedGeoModel model = resources.model(asset.runtimeModel());
			if (model.isMissingno()) continue;

			GeoBone[] anchors = new GeoBone[ANCHOR_BONES.size()];
			boolean drawable = false;
			for (int anchor = 0; anchor < anchors.length; anchor++) {
				if ((eligible & (1 << anchor)) == 0) continue;
				// Maps the body anchor to the wearable's own bone name, which may be the whole
				// arm; see wearableAnchorName.
				String name = wearableAnchorName(ANCHOR_BONES.get(anchor),
						candidate -> model.getBone(candidate).isPresent());
				if (name == null) continue;
				anchors[anchor] = model.getBone(name).orElse(null);
				drawable |= anchors[anchor] != null;
			}
			// A piece is kept only when at least one anchor resolved to a real bone.
			if (!drawable) continue;
			// The order uses the index in the visible list, so skipped entries leave gaps. With
			// three visible wearables and the second skipped, the orders are 10 and 12. The cloth
			// pose is looked up by a model name derived from the runtime model path.
			pieces.add(new PreparedPiece(asset, mask, WARDROBE_ORDER + index, anchors,
					resources.idle(asset.id(), model, state),
					resources.damaged(asset, snapshot.female()),
					state.garmentPose.forModel(
							GarmentPhysics.modelName(asset.runtimeModel().getPath()))));
		}
		// The list is copied into an unmodifiable one, so anchors sharing this wardrobe cannot
		// change it.
		return new PreparedWardrobe(List.copyOf(pieces), snapshot.chestHidden(),
				LostSoulLook.alpha(state), state.inkWear);
	}

	/* The wearable bone is drawn on the player's own pose stack, starting
	 * from the attachment bone's pose. */
	private static void submitWearableBone(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			SubmitNodeCollector renderTasks,
			GeoBone attachmentBone,
			GeoBone wearableBone,
			PreparedPiece piece,
			PreparedWardrobe wardrobe) {
		BleachWearableAssetCatalog.ResolvedAsset asset = piece.asset;
		BleachWearableAssetCatalog.BoneMask mask = piece.mask;
		int order = piece.order;
		Map<String, WearableIdleAnimation.Transform> idlePose = piece.idlePose;
		boolean hideChest = wardrobe.hideChest();
		// One coverage ticket per asset and attachment bone. Each drawn call receives whether the
		// geometry emitted anything.
		ClothCanonicalCoverage.Ticket coverage = ClothCanonicalCoverage
				.ticket(pass.renderState(), asset, attachmentBone.name());
		HairPhysics.ModelPose cloth = piece.cloth;
		float soul = wardrobe.soul();
		boolean inkWear = wardrobe.inkWear();
		GarmentTear.Damaged damaged = piece.damaged;
		// Builds a geometry callback for a sheer pass. Each call pushes the stack, replaces its
		// top with the pose given at submit time, and moves away from the attachment pivot before
		// walking the wearable tree. The pop afterwards keeps the player's stack balanced between
		// submissions.
		Function<WearableSheerParts.Pass, WearableGeometry> geometryFor =
				sheerPass -> (pose, vertexConsumer) -> {
					PoseStack poseStack = pass.poseStack();
					poseStack.pushPose();
					poseStack.last().set(pose);
					attachmentBone.translateAwayFromPivotPoint(poseStack);
					/* When a whole arm is attached to its own body bone, its
					 * rightNormal/rightSmall (or left) children are skipped here;
					 * those are drawn through their own anchors. */
					boolean splitAnimatedArmChildren = attachmentBone.name().equals(wearableBone.name())
							&& isArmParent(attachmentBone.name());
					// Vertices pass through the tear wrapper, then the soul fade, then the ink
					// wrapper. When a rightNormal anchor falls back to the whole bipedRightArm,
					// the names differ, so its variant children are drawn there.
					boolean emitted = renderMasked(wearableBone, pass,
							SilhouetteInk.wrap(LostSoulLook.fade(
									damaged.wrap(vertexConsumer), soul), inkWear), mask, false,
							splitAnimatedArmChildren, wearableBone.name(),
							idlePose, hideChest, cloth, asset.id(), sheerPass);
					poseStack.popPose();
					return emitted;
				};
		// The ALL pass draws every part. It is used for the depth, dissolve and glow submissions.
		WearableGeometry geometry = geometryFor.apply(WearableSheerParts.Pass.ALL);
		// A faded soul first submits a depth pass of the full geometry.
		if (LostSoulLook.faded(soul)) {
			LostSoulLook.submitDepth(renderTasks, pass.poseStack(), damaged.texture(), geometry::render);
		}
		// When the dissolve handles the submission, the solid, sheer and glow passes are all
		// skipped for this bone.
		if (HassheinGearDissolve.submit(pass.renderState(), renderTasks.order(order),
				pass.poseStack(), damaged.texture(),
				(pose, vertexConsumer) -> ClothCanonicalCoverage.drawn(
						coverage, geometry.render(pose, vertexConsumer)),
				pass.cameraState().pos)) {
			return;
		}
		// Sheer parts are split out only while unfaded. A faded piece draws everything in one
		// pass.
		boolean sheerSplit = WearableSheerParts.has(asset.id()) && !LostSoulLook.faded(soul);
		WearableGeometry mainGeometry = sheerSplit
				? geometryFor.apply(WearableSheerParts.Pass.SOLID) : geometry;
		// A faded soul uses the LostSoulLook colour type; otherwise the damaged texture is drawn
		// translucent. The player id read below is non-null because prepare returns EMPTY without
		// a snapshot.
		renderTasks.order(order).submitCustomGeometry(pass.poseStack(),
				LostSoulLook.faded(soul) ? LostSoulLook.colour(damaged.texture())
				: RenderTypes.entityTranslucent(damaged.texture()),
				/* Plain staging is used only when the wearable needs none of
				 * the special handling checked by plainStagingEligible. */
				GarmentGpuStaging.plain(
						plainStagingEligible(asset.id(), hideChest, soul, inkWear, damaged,
								BlutVeneClient.hasAny()),
						GarmentGpuProof.requested()
								? pass.renderState().getGeckolibData(HumanoidPlayerModel.APPEARANCE).playerId()
								: null,
						(pose, vertexConsumer) -> ClothCanonicalCoverage.drawn(
								coverage, mainGeometry.render(pose, vertexConsumer))));
		if (sheerSplit) {
			WearableGeometry sheerGeometry = geometryFor.apply(WearableSheerParts.Pass.SHEER);
			// The sheer pass draws at the fixed order 29, whatever the piece's own order is.
			renderTasks.order(29).submitCustomGeometry(pass.poseStack(),
					WearableSheerParts.layer(damaged.texture()),
					(pose, vertexConsumer) -> ClothCanonicalCoverage.drawn(
							coverage, sheerGeometry.render(pose, vertexConsumer)));
		}
		// Glow needs a glow texture, an unfaded soul and no ink. It reuses the full geometry but
		// is not reported to coverage.
		if (damaged.glow() != null && !LostSoulLook.faded(soul) && !inkWear) {
			renderTasks.order(order + 1).submitCustomGeometry(pass.poseStack(),
					RenderTypes.eyes(damaged.glow()),
					(pose, vertexConsumer) -> geometry.render(pose, vertexConsumer));
		}
	}

	/**
	 * Whether a wearable may use the plain staging path: no sheer split,
	 * hidden chest, fade, ink, multi-slot tear, glow, or Blut Vene.
	 */
	static boolean plainStagingEligible(String assetId, boolean hideChest, float soul,
			boolean inkWear, GarmentTear.Damaged damaged, boolean blutVene) {
		// The damage check requires exactly one tear slot and an empty slotOf. Any other slot
		// count, or a non-empty slotOf, rules out plain staging.
		return !WearableSheerParts.has(assetId)
				&& !hideChest
				&& !LostSoulLook.faded(soul)
				&& !inkWear
				&& damaged.slots() == 1
				&& damaged.slotOf().isEmpty()
				&& damaged.glow() == null
				&& !blutVene;
	}

	private static boolean renderMasked(
			GeoBone bone,
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			VertexConsumer vertexConsumer,
			BleachWearableAssetCatalog.BoneMask mask,
			boolean parentAllowed,
			boolean splitAnimatedArmChildren,
			String splitParent,
			Map<String, WearableIdleAnimation.Transform> idlePose,
			boolean hideChest,
			HairPhysics.ModelPose cloth,
			String assetId,
			WearableSheerParts.Pass sheerPass) {
		// A hidden chest bone is dropped together with its whole subtree, before anything is
		// pushed onto the stack.
		if (hideChest && FemaleChestVisibility.isChestBone(bone.name())) return false;
		// Tells the tear lookup which bone is drawn next; the result is not used here.
		GarmentTear.bone(bone.name());
		PoseStack poseStack = pass.poseStack();
		poseStack.pushPose();
		// An idle transform takes the place of the standard bone matrix preparation for that bone.
		WearableIdleAnimation.Transform idle = idlePose.get(bone.name());
		if (idle == null) RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
		else idle.apply(poseStack, bone);
		// Allowance flows down the tree through parentAllowed. The top call passes false, so the
		// mask alone decides.
		boolean allowThis = mask.allows(bone.name(), parentAllowed);
		boolean allowChildren = mask.childParentAllowed(bone.name(), parentAllowed);
		boolean emitted = false;
		// Cloth skinning applies only to bones the mask allows.
		HairPhysics.Deformer bent = allowThis ? cloth.skins().get(bone.name()) : null;
		Predicate<GeoCube> sheerSkip = WearableSheerParts.skip(assetId, bone, sheerPass);
		// Skinned cloth takes precedence over the sheer, chest and plain branches, and still
		// honours the chest and sheer cube filters.
		if (bent != null) {
			emitted = HairPhysics.renderSkinned(bone, bent, poseStack, vertexConsumer,
					pass.packedLight(), pass.packedOverlay(), -1, WearableSheerParts.either(
							hideChest ? FemaleChestVisibility::isChestCube : null, sheerSkip));
		} else if (allowThis && sheerSkip != null) {
			/* Sheer parts are filtered per cube, together with chest cubes
			 * when the chest is hidden. */
			emitted = WearableSheerParts.renderCubes(bone, poseStack, vertexConsumer,
					pass.packedLight(), pass.packedOverlay(), -1, WearableSheerParts.either(
							hideChest ? FemaleChestVisibility::isChestCube : null, sheerSkip));
		} else if (allowThis && hideChest) {
			// Draws the bone's cubes except the chest cubes.
			emitted = FemaleChestVisibility.renderCubes(
					bone, poseStack, vertexConsumer, pass.packedLight(), pass.packedOverlay(), -1);
		} else if (allowThis) {
			bone.render(pass, poseStack, vertexConsumer, pass.packedLight(), pass.packedOverlay(), -1);
			/* The bone counts as drawn only when it has cubes and is not
			 * hidden in this frame. */
			if (bone instanceof CuboidGeoBone cuboid
					&& (cuboid.frameSnapshot == null || !cuboid.frameSnapshot.isHidden())) {
				emitted = cuboid.cubes.length > 0;
			}
		}
		// Children are walked even when this bone is not allowed, so the mask can enable deeper
		// bones. They inherit the pose pushed above.
		for (GeoBone child : bone.children()) {
			// Arm variants are skipped only under a whole-arm attachment, because their own
			// anchors draw them.
			if (splitAnimatedArmChildren && isAnimatedArmChild(splitParent, child.name())) continue;
			emitted |= renderMasked(child, pass, vertexConsumer, mask, allowChildren,
					splitAnimatedArmChildren, splitParent, idlePose, hideChest, cloth, assetId, sheerPass);
		}
		// Pops the pose this bone pushed, so siblings start from the parent's pose.
		poseStack.popPose();
		return emitted;
	}

	/** First person draws wearables only on the body, arm, and leg anchors,
	 * never on the head. */
	static boolean rendersInFirstPerson(String anchorName) {
		// Any name not listed, including unknown ones, does not render in first person.
		return switch (anchorName) {
			case "bipedHead" -> false;
			case "bipedBody", "bipedRightArm", "rightNormal", "rightSmall",
					"bipedLeftArm", "leftNormal", "leftSmall" -> true;
			case "bipedRightLeg", "bipedLeftLeg" -> true;
			default -> false;
		};
	}

	static boolean maskRendersInFirstPerson(BleachWearableAssetCatalog.BoneMask mask) {
		// True when the mask includes at least one anchor that renders in first person. A null
		// mask gives false.
		return mask != null && ANCHOR_BONES.stream().anyMatch(anchor ->
				rendersInFirstPerson(anchor) && mask.includesAnchor(anchor));
	}

	/** The wearable bone to install on a player attachment bone. A whole arm
	 * is used only when the wearable also has one of its variant bones; a
	 * normal variant anchor falls back to the whole arm when the wearable has
	 * no small variant. */
	static String wearableAnchorName(String bodyAnchor, Predicate<String> hasWearableBone) {
		// A trace for a wearable with bipedRightArm and rightSmall but no rightNormal: the
		// bipedRightArm anchor gets the whole arm, the rightNormal anchor gets null because a
		// small variant exists, and the rightSmall anchor gets rightSmall. A wearable with only
		// bipedRightArm gets null on the arm anchor and the whole arm on rightNormal, so it is
		// drawn once.
		return switch (bodyAnchor) {
			case "bipedRightArm" -> hasWearableBone.test("bipedRightArm")
					&& (hasWearableBone.test("rightNormal") || hasWearableBone.test("rightSmall"))
					? "bipedRightArm" : null;
			case "bipedLeftArm" -> hasWearableBone.test("bipedLeftArm")
					&& (hasWearableBone.test("leftNormal") || hasWearableBone.test("leftSmall"))
					? "bipedLeftArm" : null;
			case "rightNormal" -> hasWearableBone.test("rightNormal") ? "rightNormal"
					: !hasWearableBone.test("rightSmall") && hasWearableBone.test("bipedRightArm")
					? "bipedRightArm" : null;
			case "rightSmall" -> hasWearableBone.test("rightSmall") ? "rightSmall" : null;
			case "leftNormal" -> hasWearableBone.test("leftNormal") ? "leftNormal"
					: !hasWearableBone.test("leftSmall") && hasWearableBone.test("bipedLeftArm")
					? "bipedLeftArm" : null;
			case "leftSmall" -> hasWearableBone.test("leftSmall") ? "leftSmall" : null;
			default -> hasWearableBone.test(bodyAnchor) ? bodyAnchor : null;
		};
	}

	private static boolean isArmParent(String boneName) {
		return "bipedRightArm".equals(boneName) || "bipedLeftArm".equals(boneName);
	}

	/**
	 * Only the variant bones under the matching side's arm count; any other parent name gives
	 * false.
	 */
	private static boolean isAnimatedArmChild(String parentName, String childName) {
		return switch (parentName) {
			case "bipedRightArm" -> "rightNormal".equals(childName) || "rightSmall".equals(childName);
			case "bipedLeftArm" -> "leftNormal".equals(childName) || "leftSmall".equals(childName);
			default -> false;
		};
	}

}
