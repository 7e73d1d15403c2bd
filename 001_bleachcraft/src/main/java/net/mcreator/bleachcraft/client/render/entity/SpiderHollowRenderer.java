/*
 * Renders the spider hollow through GeckoLib but drives its bones from a numerically sampled pose
 * in place of GeckoLib animation. captureDefaultRenderState copies the pose, yaw and missing-limb
 * mask into the state, and also the hitbox regions and anchor points when hitbox debugging is on.
 * adjustRenderPose turns the model by the yaw, and adjustModelBonesForRender writes the sampled
 * transforms into the bone snapshots. submitRenderTasks walks the bone tree twice, once for
 * ordinary bones and once for the eyes, skipping missing limbs. submit draws debug wireframes on
 * top, and culling bounds are widened to the posed geometry.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.model.SpiderHollowModel;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderLimbController;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderPose;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiderHollowRenderer
		extends AuthoredDeathGeoRenderer<SpiderHollowEntity, SpiderHollowRenderState> {
	private static final List<String> DEBUG_ANCHORS = List.of("head", "legLimb", "legLimb4");

	public SpiderHollowRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderHollowModel());
		this.shadowRadius = 1.4f;
	}

	@Override
	public long getInstanceId(SpiderHollowEntity entity, Void object) {
		return entity.getId();
	}

	@Override
	public SpiderHollowRenderState createRenderState(SpiderHollowEntity entity, Void object) {
		return new SpiderHollowRenderState();
	}

	@Override
	public void captureDefaultRenderState(SpiderHollowEntity entity, Void object,
			SpiderHollowRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, object, state, partialTick);
		state.entityId = entity.getId();
		state.missingMask = entity.missingMask();
		state.pose = entity.animationPose(partialTick);
		state.poseYaw = entity.poseYaw(partialTick);
		state.animationClip = entity.animationClip();
		state.animationSeconds = entity.animationSeconds(partialTick);
		// Debug data is gathered only while the hitbox debug entry is on; otherwise both
		// collections are empty and submit returns before drawing anything extra.
		boolean debug = Minecraft.getInstance().debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
		Vec3 origin = entity.poseOrigin(partialTick);
		state.debugRegions = debug
				? Arrays.stream(entity.getParts()).flatMap(part -> part.regions().stream()).toList() : List.of();
		if (debug) {
			LinkedHashMap<String, Vec3> anchors = new LinkedHashMap<>();
			// Each named anchor is placed in world space from the sampled pose, the pose origin
			// and the yaw.
			for (String name : DEBUG_ANCHORS)
				anchors.put(name, SpiderPose.INSTANCE.worldPoint(state.pose, name, origin, state.poseYaw));
			// The LinkedHashMap keeps the DEBUG_ANCHORS order for drawing.
			state.debugAnchors = Collections.unmodifiableMap(anchors);
		} else {
			state.debugAnchors = Map.of();
		}
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<SpiderHollowRenderState> pass) {
		pass.poseStack().mulPose(Axis.YP.rotationDegrees(180.0f - pass.renderState().poseYaw));
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<SpiderHollowRenderState> pass, BoneSnapshots snapshots) {
		NumericPoseSampler.Pose pose = pass.renderState().pose;
		// With no sampled pose, GeckoLib's own bone values are left untouched.
		if (pose == null)
			return;
		// ifPresent skips pose bones the model lacks, and each double vector is narrowed to float
		// per component.
		pose.bones().forEach((name, bone) -> snapshots.ifPresent(name, snapshot -> snapshot
				.setTranslation((float) bone.translation().x, (float) bone.translation().y,
						(float) bone.translation().z)
				.setRotation((float) bone.rotation().x, (float) bone.rotation().y, (float) bone.rotation().z)
				.setScale((float) bone.scale().x, (float) bone.scale().y, (float) bone.scale().z)));
	}

	// Eyes are drawn at full brightness
	public static int lightForBone(String name, int worldLight) {
		return name.equals("eyes") ? 0x00F000F0 : worldLight;
	}

	public void submitRenderTasks(RenderPassInfo<SpiderHollowRenderState> pass, OrderedSubmitNodeCollector tasks,
			RenderType renderType) {
		// A null render type submits nothing.
		if (renderType == null)
			return;
		if (pass.model().isMissingno()) {
			submitMissingModelRender(pass, tasks);
			return;
		}
		// The first pass draws every bone except "eyes" with the given type; the second draws only
		// "eyes" with the eyes render type.
		submitGeometry(pass, tasks, renderType, false);
		submitGeometry(pass, tasks, RenderTypes.eyes(SpiderHollowModel.TEXTURE), true);
	}

	private static void submitGeometry(RenderPassInfo<SpiderHollowRenderState> pass,
			OrderedSubmitNodeCollector tasks, RenderType renderType, boolean eyes) {
		tasks.submitCustomGeometry(pass.poseStack(), renderType, (submittedPose, vertices) -> {
			// The callback runs after submission, so it reuses the pass's stack with its top
			// replaced by the submitted pose; the finally block pops even if a bone throws.
			PoseStack stack = pass.poseStack();
			stack.pushPose();
			try {
				stack.last().set(submittedPose);
				pass.renderPosed(() -> {
					for (GeoBone root : pass.model().topLevelBones())
						renderBone(root, pass, vertices, eyes);
				});
			} finally {
				stack.popPose();
			}
		});
	}

	private static void renderBone(GeoBone bone, RenderPassInfo<SpiderHollowRenderState> pass,
			VertexConsumer vertices, boolean eyes) {
		// Returning here skips the bone and its whole subtree, so a hidden limb takes its children
		// with it.
		if (SpiderLimbController.hidden(pass.renderState().missingMask, bone.name()))
			return;
		PoseStack stack = pass.poseStack();
		stack.pushPose();
		try {
			RenderUtil.prepMatrixForBoneAndUpdateListeners(stack, bone, pass);
			boolean eye = bone.name().equals("eyes");
			// Only the draw call is filtered by pass; children are always visited, since an eye
			// bone can sit under a non-eye parent.
			if (eye == eyes)
				bone.render(pass, stack, vertices, lightForBone(bone.name(), pass.packedLight()),
						pass.packedOverlay(), pass.renderColor());
			for (GeoBone child : bone.children())
				renderBone(child, pass, vertices, eyes);
		} finally {
			stack.popPose();
		}
	}
	private final CullBoundsMemo cullMemo = new CullBoundsMemo();

	@Override
	protected AABB getBoundingBoxForCulling(SpiderHollowEntity entity) {
		// Delegates to cullMemo, passing computeCullingBounds as the supplier.
		return cullMemo.get(entity, () -> computeCullingBounds(entity));
	}

	private AABB computeCullingBounds(SpiderHollowEntity entity) {
		AABB bounds = entity.getBoundingBox();
		// Uses partial tick 1.0 and grows the hitbox to the union of every posed region box, so
		// limbs outside the hitbox do not get culled.
		for (BawaBox region : SpiderPose.INSTANCE.allGeometry(entity.animationPose(1.0f), entity.poseOrigin(1.0f),
				entity.poseYaw(1.0f)))
			bounds = bounds.minmax(region.bounds());
		return bounds;
	}

	@Override
	public void submit(SpiderHollowRenderState state, PoseStack stack, SubmitNodeCollector tasks,
			CameraRenderState camera) {
		super.submit(state, stack, tasks, camera);
		// Debug wireframes are drawn only when regions were captured and the entity is visible.
		if (state.isInvisible || state.debugRegions.isEmpty())
			return;
		// Captured points are in world space while the stack is entity-relative, so each one has
		// the entity position subtracted.
		Vec3 origin = new Vec3(state.x, state.y, state.z);
		for (BawaBox region : state.debugRegions) {
			List<Vec3> corners = region.corners();
			// Order 100 and 101 queue the wireframes after normal geometry.
			tasks.order(100).submitCustomGeometry(stack, RenderTypes.lines(), (pose, vertices) -> {
				// Each box edge joins a corner to the corner that differs in one axis bit
				for (int corner = 0; corner < 8; corner++)
					for (int axis = 1; axis <= 4; axis <<= 1)
						if ((corner & axis) == 0) {
							// Corner indices are 3-bit masks and axis is 1, 2 or 4; an edge starts
							// only at the corner with that bit clear, so each of the 12 edges is
							// drawn once, e.g. corner 0 with axis 2 joins corner 2.
							Vec3 from = corners.get(corner).subtract(origin);
							Vec3 to = corners.get(corner | axis).subtract(origin);
							Vec3 normal = to.subtract(from).normalize();
							vertex(vertices, pose, from, normal);
							vertex(vertices, pose, to, normal);
						}
			});
		}
		tasks.order(101).submitCustomGeometry(stack, RenderTypes.lines(), (pose, vertices) -> state.debugAnchors
				.forEach((name, worldPoint) -> {
					Vec3 point = worldPoint.subtract(origin);
					// Anchor color is chosen by name or prefix, with cyan for any other name.
					int color = name.startsWith("contact_claw") ? 0xFFFF4040
							: name.startsWith("anchor_grip") ? 0xFFFFFF00
							: name.equals("anchor_victim") ? 0xFFFF40FF
							: name.equals("anchor_mouth_entry") ? 0xFF4080FF : 0xFF40FFFF;
					double radius = name.equals("anchor_victim") ? 0.18d : 0.12d;
					// Each anchor is drawn as three axis-aligned segments of half-length radius
					// crossing at the point.
					for (Vec3 axis : List.of(new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1))) {
						Vec3 offset = axis.scale(radius);
						vertex(vertices, pose, point.subtract(offset), axis, color);
						vertex(vertices, pose, point.add(offset), axis, color);
					}
				}));
	}

	private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, Vec3 point, Vec3 normal) {
		// Region edges default to opaque green.
		vertex(vertices, pose, point, normal, 0xFF00FF00);
	}

	private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, Vec3 point, Vec3 normal, int color) {
		// The normal is transformed by the pose, as line rendering needs, and every segment is 2
		// wide.
		vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(color)
				.setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2.0f);
	}
}
