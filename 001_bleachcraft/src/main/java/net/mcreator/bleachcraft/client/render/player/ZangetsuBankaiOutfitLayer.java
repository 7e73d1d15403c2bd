/*
 * Builds and draws the Zangetsu Bankai outfit and its cloth coat over the player's body bones.
 * addRenderData reads the client look, samples the coat cloth and stores a Captured snapshot on
 * the render state under the CAPTURED ticket. addPerBoneRender reads that snapshot back, picks the
 * male or female baked model and registers callbacks on body anchor bones. Those callbacks draw
 * the outfit bone tree and the coat mesh through submit, which uses the gear dissolve while
 * forming and otherwise a cutout pass plus an optional glow pass. Tear damage is looked up at draw
 * time from the owner's stored gear damage code.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.garment.GarmentTear;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.zangetsu.ZangetsuBankaiOutfitClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Renders the Zangetsu Bankai outfit and its cloth coat on the player model.
 */
public final class ZangetsuBankaiOutfitLayer extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/** Submit order of the worn outfit. */
	private static final int ORDER = 20;
	/**
	 * Default outfit model and texture, used whenever Captured.female is false.
	 */
	static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "armor_shihakusho_bankai_zangetsu");
	static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "gear/armor_shihakusho_bankai_zangetsu.png");
	/** Female outfit model. */
	static final Identifier MODEL_FEMALE = Identifier.fromNamespaceAndPath("bleachcraft", "armor_shihakusho_female");
	/**
	 * Texture paired with MODEL_FEMALE; submitOutfit switches model path and texture together on
	 * the same flag.
	 */
	static final Identifier TEXTURE_FEMALE = Identifier.fromNamespaceAndPath("bleachcraft", "gear/armor_shihakusho_female.png");
	/**
	 * The coat uses this one texture for both genders; only its mesh path gains a "_female"
	 * suffix.
	 */
	static final Identifier COAT_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "gear/tensa_zangetsu_coat.png");
	/**
	 * Key that carries the per-frame Captured snapshot from addRenderData to addPerBoneRender on
	 * the same render state.
	 */
	private static final DataTicket<Captured> CAPTURED = DataTicket.create("bleachcraft_zangetsu_bankai_outfit", Captured.class);
	/** Body bones the outfit and coat attach to. */
	private static final List<String> ANCHOR_BONES = List.of("bipedHead", "bipedBody", "bipedRightArm", "rightNormal", "rightSmall", "bipedLeftArm", "leftNormal", "leftSmall",
			"bipedLeftLeg", "bipedRightLeg");
	/**
	 * Its channel marks preview rendering, which forces a full form, no forming and no cloth
	 * simulation.
	 */
	private final HumanoidPlayerRenderInstance renderInstance;

	ZangetsuBankaiOutfitLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
		super(renderer);
		this.renderInstance = renderInstance;
	}

	/**
	 * Per-frame snapshot of everything the draw callbacks need. mesh and coat may be null when no
	 * coat mesh exists, and reiatsu is null unless forming. root is the only field that changes
	 * after construction.
	 */
	static final class Captured {
		final float form;
		final boolean forming;
		final GarmentMesh mesh;
		final GarmentMesh.Posed coat;
		final UUID owner;
		final float[] reiatsu;
		final boolean female;
		/** Chest bones are left out of the female outfit. */
		final boolean chestHidden;
		/** Root bone pose, captured while the outfit is forming. */
		PoseStack.Pose root;

		Captured(float form, boolean forming, GarmentMesh mesh, GarmentMesh.Posed coat, UUID owner, float[] reiatsu, boolean female, boolean chestHidden) {
			this.form = form;
			this.forming = forming;
			this.mesh = mesh;
			this.coat = coat;
			this.owner = owner;
			this.reiatsu = reiatsu;
			this.female = female;
			this.chestHidden = chestHidden;
		}
	}

	/**
	 * Whether the Bankai outfit hides the player's other gear; false when the
	 * client state cannot be read.
	 */
	static boolean hidesGear(Player player) {
		// A RuntimeException or LinkageError from the client state code yields false, so gear
		// rendering falls back to normal instead of failing.
		try {
			return ZangetsuBankaiOutfitClient.hidesGear(player);
		} catch (RuntimeException | LinkageError ignored) {
			return false;
		}
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, HumanoidPlayerGeoRenderState state, float partialTick) {
		boolean preview = renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW;
		// Spectators never draw the worn outfit.
		ZangetsuBankaiOutfitClient.Look look;
		// The same two failure types as in hidesGear make the outfit count as not shown for this
		// frame.
		try {
			look = player.isSpectator() ? null : ZangetsuBankaiOutfitClient.look(player, partialTick);
		} catch (RuntimeException | LinkageError clientStateLoadFailure) {
			look = null;
		}
		boolean shown = look != null && look.shown();
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// Female only when an appearance exists and its Gender equals "Female" ignoring case; a
		// null appearance selects the default model.
		boolean femaleCoat = appearance != null && "Female".equalsIgnoreCase(appearance.Gender);
		// Chest hiding applies only on the female path, so the default model always draws its
		// chest bones.
		boolean femaleChest = femaleCoat && appearance.ChestHidden;
		// The preview keeps the unsimulated coat shape.
		HairPhysics.Deformer coatSkin = preview ? null
				: ZangetsuBankaiOutfitCloth.sample(player, shown, femaleCoat, femaleChest, partialTick);
		// Returning without adding data leaves CAPTURED null, and addPerBoneRender then draws
		// nothing.
		if (!shown) {
			return;
		}
		GarmentMesh mesh = ZangetsuBankaiOutfitCloth.mesh(femaleCoat);
		// With no mesh for this gender the coat stays null, and the body anchor draws only the
		// outfit.
		GarmentMesh.Posed coat = mesh == null ? null : mesh.pose(coatSkin);
		boolean forming = !preview && look.forming();
		// The preview always shows the finished form (1F). Reiatsu is read only when forming,
		// since only the dissolve path uses it.
		state.addGeckolibData(CAPTURED, new Captured(
				preview ? 1F : look.form(),
				forming,
				mesh, coat,
				player.getUUID(), forming ? DeathdealingLook.reiatsu(player) : null,
				femaleCoat, femaleChest));
	}

	@Override
	public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
		HumanoidPlayerGeoRenderState state = renderPassInfo.renderState();
		Captured captured = state.getGeckolibData(CAPTURED);
		if (captured == null || state.isInvisible)
			return;

		// A missing or missingno model skips everything, the coat included, because no callbacks
		// are registered.
		BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(captured.female ? MODEL_FEMALE : MODEL);
		if (model == null || model.isMissingno())
			return;

		BakedGeoModel body = getDefaultBakedModel(state);
		// The root callback is registered only when forming, and submit reads captured.root only
		// on the forming path.
		if (captured.forming) {
			// The body's "biped" root pose is kept for the forming dissolve.
			body.getBone("biped").ifPresent(root -> consumer.accept(root,
					(pass, bone, tasks) -> captured.root = pass.poseStack().last().copy()));
		}

		for (String anchorName : ANCHOR_BONES) {
			// In first person only some anchors are drawn.
			if (state.firstPerson() && !ResurreccionOutfitLayer.firstPersonAnchor(anchorName))
				continue;
			// Outfit bone worn on this body anchor, if the model has one.
			String outfitAnchor = HumanoidPlayerWardrobeLayer.wearableAnchorName(anchorName,
					name -> model.getBone(name).isPresent());
			// The coat mesh is drawn on the body anchor.
			boolean coat = "bipedBody".equals(anchorName)
					&& captured.mesh != null && captured.coat != null;
			// Anchors with neither an outfit bone nor the coat get no callback at all.
			if (outfitAnchor == null && !coat) {
				continue;
			}
			GeoBone outfitBone = outfitAnchor == null ? null : model.getBone(outfitAnchor).orElse(null);
			// One callback per anchor draws the outfit and then the coat, so on bipedBody both
			// share a single callback.
			body.getBone(anchorName).ifPresent(anchor -> consumer.accept(anchor, (pass, bone, tasks) -> {
				if (outfitBone != null)
					submitOutfit(pass, anchor, tasks, outfitBone, captured);
				if (coat)
					submitCoat(pass, anchor, tasks, captured);
			}));
		}
	}

	/**
	 * Renders the outfit bone tree at the posed body anchor.
	 */
	private static void submitOutfit(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone anchor, SubmitNodeCollector tasks, GeoBone outfitBone, Captured captured) {
		// Split when the outfit bone has the same name as an arm anchor. render then skips that
		// arm's animated children, which are listed in ANCHOR_BONES and get callbacks of their
		// own.
		boolean split = anchor.name().equals(outfitBone.name()) && isArmParent(anchor.name());
		int light = pass.packedLight();
		int overlay = pass.packedOverlay();
		// Deferred draw: the stack top is reset to the pose handed over at draw time, then moved
		// away from the anchor pivot before the tree renders. The push and pop keep the shared
		// pass stack unchanged.
		SubmitNodeCollector.CustomGeometryRenderer geometry = (pose, buffer) -> {
			PoseStack stack = pass.poseStack();
			stack.pushPose();
			stack.last().set(pose);
			anchor.translateAwayFromPivotPoint(stack);
			render(outfitBone, pass, stack, buffer, split, outfitBone.name(), light, overlay, captured.chestHidden);
			stack.popPose();
		};
		// The model path passed for tear lookup follows the same female flag as the chosen baked
		// model.
		submit(pass, tasks, damaged(captured,
				captured.female ? TEXTURE_FEMALE : TEXTURE,
				"geckolib/models/" + (captured.female
						? "armor_shihakusho_female" : "armor_shihakusho_bankai_zangetsu") + ".geo.json"), geometry, captured, "zangetsu_bankai_outfit_form");
	}

	private static void submitCoat(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone anchor, SubmitNodeCollector tasks, Captured captured) {
		GarmentMesh mesh = captured.mesh;
		GarmentMesh.Posed coat = captured.coat;
		int light = pass.packedLight();
		int overlay = pass.packedOverlay();
		SubmitNodeCollector.CustomGeometryRenderer geometry = (pose, buffer) -> {
			PoseStack stack = pass.poseStack();
			stack.pushPose();
			stack.last().set(pose);
			anchor.translateAwayFromPivotPoint(stack);
			// Tear damage treats the coat as the bone "mesh".
			GarmentTear.bone("mesh");
			mesh.emit(buffer, stack.last(), coat, light, overlay, -1);
			stack.popPose();
		};
		submit(pass, tasks, damaged(captured, COAT_TEXTURE, "garment_meshes/tensa_zangetsu_coat"
				+ (captured.female ? "_female" : "") + ".mesh.json"), geometry, captured, "zangetsu_bankai_coat_form");
	}

	/** Resolves the owner's tear state for the given texture and model. */
	private static GarmentTear.Damaged damaged(Captured captured, Identifier texture, String modelPath) {
		// The damage code falls back to 0 when there is no level, no owner, or no stored variables
		// for the owner.
		ClientLevel level = Minecraft.getInstance().level;
		Player player = level != null && captured.owner != null ? level.getPlayerByUUID(captured.owner) : null;
		BleachcraftModVariables.PlayerVariables variables = player == null ? null : BleachcraftModVariables.get(player);
		// Outfit and coat read the same "zangetsu_bankai_outfit" stage, so both show the same tear
		// level.
		int code = variables == null ? 0 : GearDamageState.getCode(variables.GearDamageStages, "zangetsu_bankai_outfit");
		return GarmentTear.damaged(texture, modelPath, captured.female, code, "zangetsu_bankai_outfit");
	}

	/**
	 * Submits the geometry through the Hasshein gear dissolve while forming,
	 * otherwise as a cutout pass plus an optional glow pass.
	 */
	private static void submit(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector tasks, GarmentTear.Damaged damaged,
			SubmitNodeCollector.CustomGeometryRenderer plain, Captured captured, String label) {
		Identifier texture = damaged.texture();
		// Every pass, dissolve, cutout or glow, writes through damaged.wrap, so tearing applies to
		// each of them.
		SubmitNodeCollector.CustomGeometryRenderer geometry = (pose, buffer) -> plain.render(pose, damaged.wrap(buffer));
		if (captured.forming) {
			float[] centre = ZangetsuBankaiOutfitClient.formCentre();
			HassheinGearDissolve.submitFront(pass.renderState(), captured.root,
					tasks.order(ORDER), pass.poseStack(), texture, geometry, pass.cameraState().pos,
					Math.clamp(captured.form, 0F, 0.999F), centre, 1.05F, captured.reiatsu, captured.reiatsu, label);
			return;
		}
		// The cutout pass goes at order 20 and the glow pass at 21, so the glow is submitted after
		// the outfit.
		tasks.order(ORDER).submitCustomGeometry(pass.poseStack(), RenderTypes.entityCutout(texture), geometry);
		// Glow pass drawn above the outfit.
		if (damaged.glow() != null)
			tasks.order(ORDER + 1).submitCustomGeometry(pass.poseStack(), RenderTypes.eyes(damaged.glow()), geometry);
	}

	/**
	 * Renders the bone and its children depth-first, skipping the animated arm
	 * children when the arm is split.
	 */
	private static void render(GeoBone bone, RenderPassInfo<HumanoidPlayerGeoRenderState> pass, PoseStack stack, VertexConsumer buffer, boolean split, String splitParent,
			int light, int overlay, boolean chestHidden) {
		// A hidden chest bone returns before pushing a pose, so its whole subtree is skipped as
		// well.
		if (chestHidden && FemaleChestVisibility.isChestBone(bone.name())) {
			return;
		}
		// Set for each bone before it draws, so the tear wrapper sees the bone whose vertices
		// follow.
		GarmentTear.bone(bone.name());
		stack.pushPose();
		RenderUtil.prepMatrixForBoneAndUpdateListeners(stack, bone, pass);
		// With chest hiding on, cubes are drawn through FemaleChestVisibility instead of
		// bone.render.
		if (chestHidden) {
			FemaleChestVisibility.renderCubes(bone, stack, buffer, light, overlay, -1);
		} else {
			bone.render(pass, stack, buffer, light, overlay, -1);
		}

		for (GeoBone child : bone.children()) {
			// Children are skipped only when split and the child is one of splitParent's animated
			// arm bones; every other child recurses with the same settings.
			if (!split || !isAnimatedArmChild(splitParent, child.name())) {
				render(child, pass, stack, buffer, split, splitParent, light, overlay, chestHidden);
			}
		}
		stack.popPose();
	}

	private static boolean isArmParent(String boneName) {
		return "bipedRightArm".equals(boneName) || "bipedLeftArm".equals(boneName);
	}

	/**
	 * Only the two arm parents have animated children; any other parent name returns false.
	 */
	private static boolean isAnimatedArmChild(String parentName, String childName) {
		return switch (parentName) {
			case "bipedRightArm" -> "rightNormal".equals(childName) || "rightSmall".equals(childName);
			case "bipedLeftArm" -> "leftNormal".equals(childName) || "leftSmall".equals(childName);
			default -> false;
		};
	}
}
