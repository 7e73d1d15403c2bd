package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.customization.CubeFaces;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Draws the cube head and its face: the head base bone in the body's (or a dedicated cube head)
 * texture, then the face bones from the shared face palette, posed by {@link CubeFaceClips} and
 * with the irises shifted by {@link CubeFaceLook}.
 *
 * <p>{@code fu_tears_head<type>} bones render only for the matching head type.
 */
final class CubeFaceRenderer {
	static final Identifier MODEL = id("cube_head_faces");
	/** The face model's texture. */
	static final Identifier PALETTE = id("textures/entity/cube_head_faces.png");

	private static final String IDLE = "face_idle";
	private static final String CLOSED = "face_eyes_closed";
	private static final String TEARS = "fu_tears_head";

	private static final int FULL_BRIGHT = 0xf000f0;
	/** The alpha of the glowing iris pass. */
	private static final int EYE_GLOW_ALPHA = 0xD1;

	/** Body textures that have a dedicated cube head texture. */
	private static final Set<String> CUBE_BASES = Set.of(
			"playermodelbasegrayscale",
			"playermodelbase_uncovered",
			"playermodelbase_female",
			"playermodelbase_female_uncovered");

	/** Which tint a face bone draws with. Irises take the eye colour, brows the hair colour,
	 * lashes the lash colour, lids the skin colour; sclera are untinted. */
	enum Kind { SKIN, SCLERA, IRIS, BROW, LASH }

	private CubeFaceRenderer() {
	}

	/** Whether a face overlay should be submitted for the current layer state. */
	static boolean active(HumanoidPlayerGeoRenderState state) {
		return FaceStyle.cube()
				&& !state.firstPerson()
				&& !state.isInvisible
				&& !state.silhouette
				&& !LostSoulLook.faded(LostSoulLook.alpha(state))
				&& state.getGeckolibData(HumanoidPlayerModel.APPEARANCE) != null
				&& !model().isMissingno();
	}

	private static BakedGeoModel model() {
		return GeckoLibResources.getBakedModels().getModel(MODEL);
	}

	/** Submits the head base, the face in cutout, and a second, self-lit pass for the irises. */
	static void submit(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector tasks,
			HumanoidPlayerRenderSnapshot appearance, Identifier bodyTexture, int order) {
		var model = model();
		// The first top-level bone is taken as the head; the base and face bones are looked up
		// among its direct children.
		GeoBone head = model.topLevelBones()[0];
		HumanoidPlayerGeoRenderState state = pass.renderState();
		String face = faceBone(state.cubeFace);
		// For example, head type 2 keeps only "fu_tears_head2" among the tear bones.
		String tears = TEARS + state.cubeHead;
		// The head base bone for this head type, found by name; the top-level bone if there is none.
		String base = "base_head_" + state.cubeHead;
		// The face is lowered by the head type's drop, given in model pixels.
		float drop = CubeFaces.headDrop(state.cubeHead) / 16f;
		Map<String, CubeFaceClips.Pose> poses = poses(state, head);
		CubeFaceLook.Offset look = look(state);
		int skin = pass.renderColor();
		int[] tint = new int[Kind.values().length];
		tint[Kind.SKIN.ordinal()] = skin;
		tint[Kind.SCLERA.ordinal()] = 0xFFFFFFFF;
		// OR-ing in 0xFF000000 forces full alpha whatever the stored colour carries.
		tint[Kind.IRIS.ordinal()] = 0xFF000000 | appearance.eyeColor();
		tint[Kind.BROW.ordinal()] = 0xFF000000 | appearance.hairColor();
		tint[Kind.LASH.ordinal()] = 0xFF000000 | state.cubeLashColor;
		// The glow pass draws the irises with reduced alpha.
		int[] glowTint = tint.clone();
		// Operator precedence makes this (0xD1 << 24) | (eyeColor & 0xFFFFFF); eye colour 0x3366CC
		// becomes 0xD13366CC.
		glowTint[Kind.IRIS.ordinal()] = EYE_GLOW_ALPHA << 24 | appearance.eyeColor() & 0xFFFFFF;
		var poseStack = pass.poseStack();
		tasks.order(order).submitCustomGeometry(poseStack, RenderTypes.entityCutout(headTexture(bodyTexture)),
				(pose, consumer) -> {
			poseStack.pushPose();
			poseStack.last().set(pose);
			GeoBone cut = head;
			// The last child with a matching name wins; with no match the whole top-level bone is
			// drawn.
			for (GeoBone bone : head.children()) {
				if (bone.name().equals(base)) {
					cut = bone;
				}
			}
			cut.render(pass, poseStack, consumer, pass.packedLight(), pass.packedOverlay(), skin);
			poseStack.popPose();
		});
		tasks.order(order).submitCustomGeometry(poseStack, RenderTypes.entityCutout(PALETTE), (pose, consumer) -> {
			poseStack.pushPose();
			poseStack.last().set(pose);
			// The drop is in blocks here: a drop of 2 model pixels is 0.125.
			poseStack.translate(0, -drop, 0);
			for (GeoBone bone : head.children()) {
				if (bone.name().equals(face)) {
					renderFace(pass, bone, consumer, poses, look, tears, tint, false);
				}
			}
			poseStack.popPose();
		});
		// Second pass: only the irises, self-lit.
		tasks.order(order + 1).submitCustomGeometry(poseStack, RenderTypes.eyes(PALETTE), (pose, consumer) -> {
			poseStack.pushPose();
			poseStack.last().set(pose);
			poseStack.translate(0, -drop, 0);
			for (GeoBone bone : head.children()) {
				if (bone.name().equals(face)) {
					renderFace(pass, bone, consumer, poses, look, tears, glowTint, true);
				}
			}
			poseStack.popPose();
		});
	}

	static String faceBone(int face) {
		// Face 6 has a named bone; every other value maps to "face_<n>".
		return face == 6 ? "face_ulquiorra" : "face_" + face;
	}

	/** The head texture for a body texture: the matching cube head texture for the known
	 * bleachcraft bases, the body texture itself otherwise. */
	static Identifier headTexture(Identifier body) {
		String path = body.getPath();
		// For example, "geo/playermodelbase_female.png" gives "playermodelbase_female". Any other
		// shape gives "", which is never in CUBE_BASES.
		String name = path.startsWith("geo/") && path.endsWith(".png")
				? path.substring(4, path.length() - 4) : "";
		if (!"bleachcraft".equals(body.getNamespace()) || !CUBE_BASES.contains(name)) {
			return body;
		}
		return id("textures/entity/cube_head/" + name + ".png");
	}

	/**
	 * The expression-bone poses for this layer's current clip, as name -> pose: the end of the
	 * eyes-closed clip while the eyes are closed, otherwise the idle clip unless the face rests.
	 */
	private static Map<String, CubeFaceClips.Pose> poses(HumanoidPlayerGeoRenderState state, GeoBone head) {
		CubeFaceClips.Clip closed = state.cubeEyesClosed ? CubeFaceClips.get(CLOSED) : null;
		CubeFaceClips.Clip clip = closed != null ? closed : CubeFaceClips.get(IDLE);
		Map<String, CubeFaceClips.Pose> poses = new HashMap<>();
		// Closed eyes override cubeFaceRest; a resting face without closed eyes gets no poses.
		if (clip == null || closed == null && state.cubeFaceRest) {
			return poses;
		}
		// Sampling at the clip's length holds its last key only while the clip does not loop; a
		// looping clip wraps that time to 0.
		float seconds = closed != null ? closed.length()
				: (float) (state.animationGameTime / 20.0) + state.cubeFacePhase;
		collect(head, clip, seconds, poses);
		return poses;
	}

	/** The iris offset this frame; centred while the face rests or the eyes are closed. Pitch
	 * fades out while swimming. */
	private static CubeFaceLook.Offset look(HumanoidPlayerGeoRenderState state) {
		if (state.cubeFaceRest || state.cubeEyesClosed) {
			return CubeFaceLook.Offset.ZERO;
		}
		float pitch = state.xRot * (1f - Mth.clamp(state.swimAmount, 0f, 1f));
		// The absolute head yaw feeds the turning speed, and the body-relative yaw feeds the angle
		// share.
		return CubeFaceLook.sample(state.cubeLookId,
				state.bodyRot + state.yRot, state.yRot, pitch, state.animationGameTime / 20.0);
	}

	/** Flatten the clip at one time into name -> pose, keeping only bones that actually move. */
	private static void collect(GeoBone bone, CubeFaceClips.Clip clip, float seconds,
			Map<String, CubeFaceClips.Pose> poses) {
		CubeFaceClips.Pose pose = clip.pose(bone.name(), seconds);
		// Identity check: only bones with neither channel are dropped, while a sampled all-zero
		// pose is still kept.
		if (pose != CubeFaceClips.Pose.REST) {
			poses.put(bone.name(), pose);
		}
		for (GeoBone child : bone.children()) {
			collect(child, clip, seconds, poses);
		}
	}

	private static void renderFace(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, GeoBone bone,
			VertexConsumer consumer, Map<String, CubeFaceClips.Pose> poses, CubeFaceLook.Offset look,
			String tears, int[] tint, boolean glowOnly) {
		// A tear bone of another head type is skipped along with all its children.
		if (bone.name().startsWith(TEARS) && !bone.name().equals(tears)) {
			return;
		}
		PoseStack poseStack = pass.poseStack();
		poseStack.pushPose();
		CubeFaceClips.Pose pose = poses.get(bone.name());
		if (pose != null) {
			// Apply the clip pose: translation, then rotation about the bone's pivot.
			poseStack.translate(-pose.px() / 16f, pose.py() / 16f, pose.pz() / 16f);
			bone.translateToPivotPoint(poseStack);
			poseStack.mulPose(Axis.ZP.rotationDegrees(pose.rz()));
			poseStack.mulPose(Axis.YP.rotationDegrees(-pose.ry()));
			poseStack.mulPose(Axis.XP.rotationDegrees(-pose.rx()));
			bone.translateAwayFromPivotPoint(poseStack);
		}
		Kind kind = kind(bone.name());
		if (kind == Kind.IRIS) {
			// Inside the pose's frame, so the gaze moves with the posed eye.
			poseStack.translate(look.x() / 16f, look.y() / 16f, 0);
		}
		// The glow pass draws only the irises, at full brightness.
		if (!glowOnly || kind == Kind.IRIS) {
			// FULL_BRIGHT as packed light makes the iris ignore world light in the glow pass.
			bone.render(pass, poseStack, consumer, glowOnly ? FULL_BRIGHT : pass.packedLight(),
					pass.packedOverlay(), tint[kind.ordinal()]);
		}
		// Children are drawn before popPose, so they inherit this bone's clip pose and iris
		// offset.
		for (GeoBone child : bone.children()) {
			renderFace(pass, child, consumer, poses, look, tears, tint, glowOnly);
		}
		poseStack.popPose();
	}

	/** Which tint a face bone takes, by naming convention: lashes, brows, irises, lids, and
	 * sclera for everything else. */
	static Kind kind(String bone) {
		// Checks run in this order, so a name ending in "_lash" is a lash even if it also contains
		// "_iris_" or "_brow_".
		if (bone.endsWith("_lash")) {
			return Kind.LASH;
		}
		if (bone.contains("_brow_")) {
			return Kind.BROW;
		}
		if (bone.contains("_iris_")) {
			return Kind.IRIS;
		}
		if (bone.contains("_lid_")) {
			return Kind.SKIN;
		}
		return Kind.SCLERA;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
