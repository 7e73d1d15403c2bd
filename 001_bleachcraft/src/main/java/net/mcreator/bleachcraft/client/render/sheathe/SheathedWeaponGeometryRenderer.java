/*
 * Draws a player's stowed weapon from GeckoLib baked models into the frame's submit collector. The
 * entry point takes one of two paths. If the snapshot has quincy parts, each part's model root is
 * drawn with a tint, optionally with a shader-driven reiatsu bow node and an item at a named
 * anchor bone. Otherwise a sheath branch is drawn, then, when the weapon is sheathed or moving, an
 * embedded zanpakuto or a fixed item at a template bone. Every mesh walk goes through
 * renderSelectedBranch, which applies the captured player pose per bone and picks colors by tint
 * profile.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSurfaceSampler;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class SheathedWeaponGeometryRenderer {
	/**
	 * Collector order for sheath and quincy-part meshes; WEAPON_ORDER is two higher and is used
	 * for the embedded zanpakuto and the reiatsu bow node.
	 */
	private static final int EXTERIOR_ORDER = 54;
	private static final int WEAPON_ORDER = 56;
	/**
	 * Mask texture handed to every reiatsu bow node built by submitReiatsuBow.
	 */
	private static final Identifier DEFAULT_BOW_MASK = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/items/spiritbow_default_reiatsu_mask.png");

	private SheathedWeaponGeometryRenderer() {
	}

	/**
	 * Convenience overload that treats the weapon as not moving, so only a sheathed weapon gets
	 * drawn.
	 */
	static void submit(SheathedWeaponRenderSnapshot snapshot, SheathePoseSnapshot playerPose, PoseStack poseStack,
			SubmitNodeCollector renderTasks, int packedLight) {
		submit(snapshot, playerPose, poseStack, renderTasks, packedLight, false);
	}

	static void submit(SheathedWeaponRenderSnapshot snapshot, SheathePoseSnapshot playerPose, PoseStack poseStack,
			SubmitNodeCollector renderTasks, int packedLight, boolean movingWeapon) {
		// Quincy parts take precedence: when any are present, the sheath fields of the snapshot
		// are not read at all.
		if (!snapshot.quincyParts().isEmpty()) {
			submitQuincy(snapshot, playerPose, poseStack, renderTasks, packedLight);
			return;
		}

		if (snapshot.sheatheModel() == null || snapshot.sheatheTexture() == null || snapshot.sheatheRoot().isEmpty()) {
			return;
		}
		// loadModel returns null for missing or placeholder models, and hasBone rejects a null
		// model, so a broken asset just draws nothing.
		BakedGeoModel sheathModel = loadModel(snapshot.sheatheModel());
		if (!hasBone(sheathModel, snapshot.sheatheRoot())) {
			return;
		}
		// skipWeaponTemplates is true here so any zanpakuto_template subtree under the sheath root
		// is left out; the weapon in that slot is drawn separately below.
		submitBranch(sheathModel, snapshot.sheatheRoot(), snapshot.sheatheTexture(), snapshot, playerPose,
				TintProfile.ZANPAKUTO_SHEATH, true, poseStack, renderTasks, packedLight, EXTERIOR_ORDER);

		// Past this point only the weapon is drawn, and only when the snapshot marks it sheathed
		// or the caller passes movingWeapon.
		if (!snapshot.weaponSheathed() && !movingWeapon) {
			return;
		}
		if (snapshot.embeddedZanpakuto() != null) {
			// A released katana uses a different root bone in the same sheath model; the entity id
			// is passed only while the weapon is moving and not sheathed, and -1 otherwise.
			SheathedZanpakutoPartRenderer.submit(snapshot.embeddedZanpakuto(), sheathModel,
					snapshot.releasedKatana() ? "zanpakuto_template_released" : snapshot.sheatheRoot(), playerPose,
					poseStack, renderTasks, packedLight, WEAPON_ORDER,
					movingWeapon && !snapshot.weaponSheathed() ? snapshot.entityId() : -1);
		} else if (snapshot.fixedEmbeddedItemState() != null) {
			// The fixed item is placed at the first bone under the sheath root whose name starts
			// with zanpakuto_template.
			submitItemAtTemplate(sheathModel, snapshot.sheatheRoot(), snapshot.fixedEmbeddedItemState(), playerPose,
					poseStack, renderTasks, packedLight);
		}
	}

	private static void submitQuincy(SheathedWeaponRenderSnapshot snapshot, SheathePoseSnapshot playerPose,
			PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight) {
		for (SheathedWeaponRenderSnapshot.QuincyPart extracted : snapshot.quincyParts()) {
			QuincyStowRenderPolicy.Part part = extracted.visual();
			BakedGeoModel model = loadModel(part.model());
			if (!hasBone(model, part.rootBoneName()) || part.texture() == null)
				continue;
			// Only ASKIN and CANDICE kinds get tinting; every other kind, including DEFAULT_BOW,
			// uses UNTINTED and so the cutout render type.
			TintProfile tint = switch (part.kind()) {
				case ASKIN -> TintProfile.ASKIN;
				case CANDICE -> TintProfile.CANDICE;
				default -> TintProfile.UNTINTED;
			};
			submitBranch(model, part.rootBoneName(), part.texture(), snapshot, playerPose, tint, false, poseStack,
					renderTasks, packedLight, EXTERIOR_ORDER);
			// The reiatsu node is extra: the plain textured branch has already been submitted just
			// above, and this adds a separate shader pass on top.
			if (part.kind() == QuincyStowRenderPolicy.Kind.DEFAULT_BOW && extracted.reiatsuMaterial() != null
					&& ReiatsuShaderClient.isActive()) {
				submitReiatsuBow(model, extracted, snapshot, playerPose, poseStack, renderTasks, packedLight);
			}
			if (extracted.anchoredItemState() != null) {
				// The anchored item goes to the first alias in RIGHT_ITEM_ANCHORS that exists in
				// this part's model; with none present it is skipped.
				submitItemAtNamedAnchor(model, SheatheAssetCatalog.RIGHT_ITEM_ANCHORS, extracted.anchoredItemState(),
						playerPose, poseStack, renderTasks, packedLight);
			}
		}
	}

	/**
	 * Tinted profiles use the translucent render type and UNTINTED uses cutout. The callback runs
	 * later with the collector's recorded pose: it pushes onto the captured PoseStack, overwrites
	 * the top with that pose, walks every top-level bone, and pops in finally so the stack depth
	 * is restored even if a bone throws.
	 */
	private static void submitBranch(BakedGeoModel model, String selectedRoot, Identifier texture,
			SheathedWeaponRenderSnapshot snapshot, SheathePoseSnapshot playerPose, TintProfile tintProfile,
			boolean skipWeaponTemplates, PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight,
			int order) {
		RenderType renderType = tintProfile == TintProfile.UNTINTED ? RenderTypes.entityCutout(texture)
				: RenderTypes.entityTranslucent(texture);
		renderTasks.order(order).submitCustomGeometry(poseStack, renderType, (pose, buffer) -> {
			poseStack.pushPose();
			try {
				poseStack.last().set(pose);
				// Each walk starts with no selected ancestor and an inherited color of -1, which
				// is 0xFFFFFFFF, opaque white.
				for (GeoBone root : List.of(model.topLevelBones()))
					renderSelectedBranch(root, selectedRoot, false, poseStack, buffer, packedLight, snapshot, playerPose,
							tintProfile, skipWeaponTemplates, -1);
			} finally {
				poseStack.popPose();
			}
		});
	}

	/**
	 * Renders the bow branch twice. First it goes into a Bounds consumer under an identity
	 * PoseStack to collect an axis-aligned box and surface samples. Then a node is built whose
	 * callback re-renders the same branch under the pose it is given at draw time. The context is
	 * GUI when RenderSystem.outputColorTextureOverride is set and WORLD otherwise, and it is
	 * folded into the node's key string.
	 */
	private static void submitReiatsuBow(BakedGeoModel model, SheathedWeaponRenderSnapshot.QuincyPart part,
			SheathedWeaponRenderSnapshot snapshot, SheathePoseSnapshot playerPose, PoseStack poseStack,
			SubmitNodeCollector renderTasks, int packedLight) {
		Bounds bounds = new Bounds();
		PoseStack localPose = new PoseStack();
		for (GeoBone root : model.topLevelBones())
			renderSelectedBranch(root, part.visual().rootBoneName(), false, localPose, bounds, packedLight, snapshot,
					playerPose, TintProfile.UNTINTED, false, -1);
		ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride != null ? ReiatsuRenderContext.GUI
				: ReiatsuRenderContext.WORLD;
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(poseStack.last(), DEFAULT_BOW_MASK, part.reiatsuMaterial(),
				context, (pose, buffer) -> {
					PoseStack geometryPose = new PoseStack();
					geometryPose.last().set(pose);
					for (GeoBone root : model.topLevelBones())
						renderSelectedBranch(root, part.visual().rootBoneName(), false, geometryPose, buffer, packedLight,
								snapshot, playerPose, TintProfile.UNTINTED, false, -1);
				}, part.distanceToCameraSq(), "stowed_defaultbow|" + context,
				bounds.sparkles.emitter(snapshot.playerId().hashCode()), bounds.lightSource(),
				part.lightAnchor());
		renderTasks.order(WEAPON_ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	/**
	 * Vertex sink used only for measuring: color, UV, light, overlay and line width are dropped,
	 * positions update a running min/max box, and positions and normals are forwarded to the
	 * surface sampler.
	 */
	private static final class Bounds implements VertexConsumer {
		private final ReiatsuSurfaceSampler sparkles = new ReiatsuSurfaceSampler();
		/**
		 * Starting at positive and negative infinity means the first vertex sets both bounds, and
		 * the box stays non-finite if no vertex ever arrives.
		 */
		private float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
		private float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			sparkles.addVertex(x, y, z);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			return this;
		}

		@Override
		public VertexConsumer setColor(int color) {
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			sparkles.setNormal(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			return this;
		}

		/**
		 * With no vertices it falls back to the origin source. Otherwise it returns a segment
		 * along the box's longest axis through the centers of the other two; ties prefer X over Y
		 * and Y over Z. Example: box x 0..2, y 0..0.5, z 0..0.25 gives dx 2 as longest, so the
		 * segment runs from (0, 0.25, 0.125) to (2, 0.25, 0.125).
		 */
		ReiatsuLightSource lightSource() {
			if (!Float.isFinite(minX))
				return ReiatsuLightSource.origin();
			float x = (minX + maxX) * 0.5f, y = (minY + maxY) * 0.5f, z = (minZ + maxZ) * 0.5f;
			float dx = maxX - minX, dy = maxY - minY, dz = maxZ - minZ;
			if (dx >= dy && dx >= dz)
				return ReiatsuLightSource.segment(minX, y, z, maxX, y, z, 0.18f, 1f);
			if (dy >= dz)
				return ReiatsuLightSource.segment(x, minY, z, x, maxY, z, 0.18f, 1f);
			return ReiatsuLightSource.segment(x, y, minZ, x, y, maxZ, 0.18f, 1f);
		}
	}

	/**
	 * A bone is selected when its normalized name equals the normalized selected root or any
	 * ancestor was selected. Unselected bones still get their pose applied inside a push/pop, so a
	 * selected root's transform includes every ancestor above it.
	 */
	private static void renderSelectedBranch(GeoBone bone, String selectedRoot, boolean selectedAncestor,
			PoseStack poseStack, VertexConsumer buffer, int packedLight, SheathedWeaponRenderSnapshot snapshot,
			SheathePoseSnapshot playerPose, TintProfile tintProfile, boolean skipWeaponTemplates, int inheritedColor) {
		String name = normalize(bone.name());
		boolean selected = selectedAncestor || normalize(selectedRoot).equals(name);
		// Returning here prunes the whole template subtree, children included, not just the
		// template bone's own cubes.
		if (selected && skipWeaponTemplates && isTemplateRoot(name)) {
			return;
		}

		poseStack.pushPose();
		try {
			playerPose.prepare(bone, poseStack);
			// Color is resolved for unselected bones too and passed down, so a base-named ancestor
			// above the root can set the color its descendants inherit.
			int color = colorFor(tintProfile, name, inheritedColor, snapshot);
			if (selected && bone instanceof CuboidGeoBone cuboid) {
				for (GeoCube cube : cuboid.cubes) {
					// Each cube gets its own push/pop so nothing a cube render leaves on the stack
					// carries into the next cube or the children.
					poseStack.pushPose();
					try {
						cube.render(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, color);
					} finally {
						poseStack.popPose();
					}
				}
			}
			for (GeoBone child : bone.children())
				renderSelectedBranch(child, selectedRoot, selected, poseStack, buffer, packedLight, snapshot,
						playerPose, tintProfile, skipWeaponTemplates, color);
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * If the sheath root is absent, findDescendant receives null and returns null, so nothing is
	 * submitted.
	 */
	private static void submitItemAtTemplate(BakedGeoModel model, String sheathRoot, ItemStackRenderState itemState,
			SheathePoseSnapshot playerPose, PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight) {
		GeoBone root = model.getBone(sheathRoot).orElse(null);
		GeoBone template = findDescendant(root, "zanpakuto_template");
		if (template == null) {
			return;
		}

		submitItemAtBone(template, itemState, playerPose, poseStack, renderTasks, packedLight);
	}

	private static void submitItemAtNamedAnchor(BakedGeoModel model, String[] aliases, ItemStackRenderState itemState,
			SheathePoseSnapshot playerPose, PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight) {
		GeoBone anchor = null;
		for (String alias : aliases) {
			anchor = model.getBone(alias).orElse(null);
			if (anchor != null)
				break;
		}
		if (anchor != null)
			submitItemAtBone(anchor, itemState, playerPose, poseStack, renderTasks, packedLight);
	}

	/**
	 * Re-applies the player pose for every bone in the order ancestorChain returns, then submits
	 * the item at the resulting transform; the push/pop keeps that transform from leaking to the
	 * caller.
	 */
	private static void submitItemAtBone(GeoBone bone, ItemStackRenderState itemState, SheathePoseSnapshot playerPose,
			PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight) {
		List<GeoBone> chain = SheathedZanpakutoPartRenderer.ancestorChain(bone);
		poseStack.pushPose();
		try {
			for (GeoBone entry : chain)
				playerPose.prepare(entry, poseStack);
			itemState.submit(poseStack, renderTasks, packedLight, OverlayTexture.NO_OVERLAY, 0);
		} finally {
			poseStack.popPose();
		}
	}

	private enum TintProfile {
		ZANPAKUTO_SHEATH, ASKIN, CANDICE, UNTINTED
	}

	/**
	 * Names arrive already normalized to lower case. Under ZANPAKUTO_SHEATH, leather_strap is
	 * forced white, base-named bones take baseColor, accessory-named bones and chains take
	 * accessoryColor only when accessoryTint is on, and anything else keeps the inherited color.
	 * Example: blade_base contains _base and gets baseColor, and its child rivet inherits that
	 * same color.
	 */
	private static int colorFor(TintProfile profile, String boneName, int inherited,
			SheathedWeaponRenderSnapshot snapshot) {
		return switch (profile) {
			case ZANPAKUTO_SHEATH -> {
				if ("leather_strap".equals(boneName))
					yield 0xFFFFFFFF;
				if (boneName.startsWith("base") || boneName.contains("_base"))
					yield snapshot.baseColor();
				if (snapshot.accessoryTint() && (boneName.startsWith("accessory")
						|| boneName.contains("_accessory") || "chains".equals(boneName)))
					yield snapshot.accessoryColor();
				yield inherited;
			}
			case ASKIN -> boneName.contains("color2") ? snapshot.accessoryColor()
					: boneName.contains("color3") ? snapshot.wrapColor() : snapshot.baseColor();
			case CANDICE -> snapshot.baseColor();
			case UNTINTED -> 0xFFFFFFFF;
		};
	}

	/**
	 * Pre-order depth-first search: the root is tested before its children and the first prefix
	 * match wins, so zanpakuto_template_released also matches the zanpakuto_template prefix.
	 */
	private static GeoBone findDescendant(GeoBone root, String prefix) {
		if (root == null)
			return null;
		if (normalize(root.name()).startsWith(prefix))
			return root;
		for (GeoBone child : root.children()) {
			GeoBone found = findDescendant(child, prefix);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Null is returned for a null id, a model absent from the cache, the missingno placeholder, or
	 * any RuntimeException thrown by the lookup.
	 */
	private static BakedGeoModel loadModel(Identifier modelLocation) {
		if (modelLocation == null)
			return null;
		try {
			BakedGeoModel model = GeckoLibResources.getBakedModels()
					.getModel(GeckoBakedModelIds.cacheKey(modelLocation));
			return model == null || model.isMissingno() ? null : model;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static boolean hasBone(BakedGeoModel model, String root) {
		return model != null && root != null && !root.isEmpty() && model.getBone(root).isPresent();
	}

	private static boolean isTemplateRoot(String name) {
		return name.startsWith("zanpakuto_template");
	}

	/**
	 * Null becomes an empty string; Locale.ROOT keeps lower-casing independent of the default
	 * locale.
	 */
	private static String normalize(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}
}
