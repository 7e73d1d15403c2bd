/*
 * Draws one orb from a precomputed Frame. addRenderData stores the Frame under FRAME in the
 * GeckoLib render state, and every later hook reads it back from there, as does the orb object's
 * animation controller when it picks and seeks its clip. adjustRenderPose and
 * adjustModelBonesForRender place the orb, rotate it, hide collapsed bones and stretch the trail.
 * submitRenderTasks uses GeckoLib's default submission when the reiatsu shader client is inactive.
 * Otherwise it wraps the same model render in a ReiatsuSubmitNode carrying a resolved material,
 * optional surface-sampled sparkles and an optional light anchor.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSurfaceSampler;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Thin client transport for one already-sampled simulation frame. */
public final class HeiligGeschossOrbRenderer
		extends GeoObjectRenderer<HeiligGeschossOrbObject, HeiligGeschossOrbRenderer.Frame, GeoRenderState> {
	/**
	 * Render-state key for the per-orb Frame; addRenderData must store it before the pose, bone
	 * and submit hooks can read it.
	 */
	public static final DataTicket<Frame> FRAME = DataTicket.create(
			"bleachcraft_heilig_geschoss_frame", Frame.class);
	/**
	 * Packed light with both the block and sky halves at their maximum, so world lighting never
	 * darkens the orb.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	/** Sparkle count per orb. */
	static final int SPARKLES_PER_ORB = 40;
	/** Minimum sparkle field extent on each axis. */
	static final float SPARKLE_MIN_EXTENT = 0.30F;
	/** Small point light at the orb's origin. */
	private static final ReiatsuLightSource LIGHT = ReiatsuLightSource.point(0, 0, 0, 0.12F, 0.75F);

	public HeiligGeschossOrbRenderer() {
		super(new Model());
	}

	/** The complete per-orb sample handed to packed rendering. */
	public record Frame(
			int casterId,
			int orb,
			HeiligGeschossTimeline.Sample sample,
			Vec3 position,
			Quaternionf rotation,
			float trailScale,
			int color,
			ReiatsuProfileSnapshot profile,
			double distanceSq,
			boolean light,
			boolean sparkles) {
	}

	@Override
	public void addRenderData(HeiligGeschossOrbObject object, Frame frame, GeoRenderState state, float frameTime) {
		// The Frame goes in first; both the orb object's controller and the hooks below look it up
		// by this ticket.
		state.addGeckolibData(FRAME, frame);
		// GeckoLib's animation clock is in ticks; hand it the phase time converted to ticks.
		state.addGeckolibData(DataTickets.TICK, frame.sample().phaseSeconds() * HeiligGeschossTimeline.TICKS_PER_SECOND);
		// Overrides the world light with FULL_BRIGHT for every orb.
		state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
	}

	@Override
	public int getRenderColor(HeiligGeschossOrbObject object, Frame frame, float frameTime) {
		// Forces the alpha byte to opaque and keeps only the frame's RGB, e.g. 0x1280C0FF becomes
		// 0xFF80C0FF.
		return 0xFF000000 | (frame.color() & 0x00FFFFFF);
	}

	@Override
	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		// A translucent entity type, so texture alpha blends instead of being cut out.
		return RenderTypes.entityTranslucent(texture);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		// Positions are world coordinates, so the camera position is subtracted to get a
		// camera-relative translation.
		pass.poseStack().translate(
				frame.position().x - camera.x,
				frame.position().y - camera.y,
				frame.position().z - camera.z);
		// Rotation is applied after the translation, so it turns the model about the orb's own
		// origin.
		pass.poseStack().mulPose(frame.rotation());
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		// Every bone with a snapshot is checked. An animation can hide a bone, and its children,
		// by scaling it to zero.
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null) continue;
			boolean hidden = hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
		}
		Frame frame = pass.getGeckolibData(FRAME);
		// The trail bone's animated Z scale is multiplied by the frame's speed factor. For
		// example, 2.0 doubles its length, and exactly 1.0 skips the lookup.
		if (frame != null && frame.trailScale() != 1.0F)
			snapshots.ifPresent("trail", trail -> trail.setScaleZ(trail.getScaleZ() * frame.trailScale()));
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector, RenderType type) {
		Frame frame = pass.getGeckolibData(FRAME);
		// Without a Frame nothing is submitted at all.
		if (frame == null) return;
		// Plain GeckoLib path when the reiatsu shader is off; no material, sparkles or light.
		if (!ReiatsuShaderClient.isActive()) {
			super.submitRenderTasks(pass, collector, type);
			return;
		}
		// The frame colour and profile feed the material here, not the vertex colour.
		ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
				ReiatsuShaderDescriptor.defaultSpiritBow(), frame.profile(), frame.color());
		PoseStack poses = pass.poseStack();
		// Keeps the pass alpha but sends white RGB as the vertex colour, so the model is not
		// tinted twice.
		int white = (pass.renderColor() & 0xFF000000) | 0x00FFFFFF;
		// Sparkles and the light anchor are only produced when the frame asks for them.
		ReiatsuSparkleEmitter sparkles = frame.sparkles()
				? sampleSparkles(pass, frame, white) : ReiatsuSparkleEmitter.none();
		// The anchor key is per caster and orb, e.g. caster 7, orb 2 gives "heilig_geschoss_7_2".
		ReiatsuLightAnchor anchor = frame.light()
				? ReiatsuLightAnchor.world(frame.position(),
						"heilig_geschoss_" + frame.casterId() + "_" + frame.orb()) : ReiatsuLightAnchor.none();
		// The node captures the current pose now; the callback renders later against whatever pose
		// the node supplies.
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(
				poses.last(), HeiligGeschossClient.TEXTURE, material, ReiatsuRenderContext.WORLD,
				(pose, buffer) -> {
					poses.pushPose();
					try {
						// The supplied pose overwrites the top of the stack only inside push/pop,
						// so the pass's own pose is restored afterwards.
						poses.last().set(pose);
						pass.renderPosed(() -> pass.model().render(
								pass, buffer, pass.packedLight(), pass.packedOverlay(), white));
					} finally {
						poses.popPose();
					}
				}, frame.distanceSq(), "heilig_geschoss_orb", sparkles, LIGHT, anchor);
		// Queued in the depth-tested geometry phase, so world geometry can occlude the orb.
		collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	/** Samples the model surface under an identity pose, so the sparkle field is in
	 *  model space and does not move with the orb's rotation; the seed is per caster
	 *  and orb. */
	private static ReiatsuSparkleEmitter sampleSparkles(RenderPassInfo<GeoRenderState> pass, Frame frame, int color)
	{
		ReiatsuProfileSnapshot profile = frame.profile();
		// Any disabled or non-positive sparkle setting returns no emitter before the model is
		// sampled.
		if (!profile.outerSparkleEnabled() || profile.outerSparkleIntensity() <= 0
				|| profile.outerSparkleDensity() <= 0 || profile.outerSparkleSize() <= 0)
			return ReiatsuSparkleEmitter.none();
		ReiatsuSurfaceSampler sampler = new ReiatsuSurfaceSampler();
		PoseStack poses = pass.poseStack();
		poses.pushPose();
		try {
			// Identity pose and normal make the sampler see model-space vertices.
			poses.last().pose().identity();
			poses.last().normal().identity();
			pass.renderPosed(() -> pass.model().render(
					pass, sampler, pass.packedLight(), pass.packedOverlay(), color));
		} finally {
			poses.popPose();
		}
		// Seed is casterId * 31 + orb, e.g. caster 5, orb 3 gives 158.
		return widened(sampler.emitter(frame.casterId() * 31 + frame.orb()));
	}

	/** Uses the fixed per-orb sparkle count and a minimum extent while keeping the sampled surface. */
	static ReiatsuSparkleEmitter widened(ReiatsuSparkleEmitter sampled)
	{
		// A disabled sample yields no emitter rather than a widened empty one.
		if (!sampled.enabled()) return ReiatsuSparkleEmitter.none();
		// Replaces the sampled count with SPARKLES_PER_ORB and raises each extent to at least
		// 0.30, e.g. 0.10 becomes 0.30 while 0.50 stays.
		return new ReiatsuSparkleEmitter(sampled.shape(), sampled.seed(), SPARKLES_PER_ORB,
				sampled.centerX(), sampled.centerY(), sampled.centerZ(),
				Math.max(SPARKLE_MIN_EXTENT, sampled.extentX()),
				Math.max(SPARKLE_MIN_EXTENT, sampled.extentY()),
				Math.max(SPARKLE_MIN_EXTENT, sampled.extentZ()), sampled.surfacePoints());
	}

	/** A bone scaled to zero is hidden along with its children. */
	static boolean hidden(float scaleX, float scaleY, float scaleZ) {
		// Uses the product of the three scales, so a single zero axis hides the bone, e.g. (1, 0,
		// 1) gives 0.
		return Math.abs(scaleX * scaleY * scaleZ) < 1.0E-9F;
	}

	/**
	 * Resolves geometry, texture and animation to fixed HeiligGeschossClient resources regardless
	 * of render state.
	 */
	private static final class Model extends GeoModel<HeiligGeschossOrbObject> {
		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return HeiligGeschossClient.GEOMETRY;
		}

		@Override
		public Identifier getTextureResource(GeoRenderState state) {
			return HeiligGeschossClient.TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(HeiligGeschossOrbObject object) {
			return HeiligGeschossClient.ANIMATION;
		}
	}
}
