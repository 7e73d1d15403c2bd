/*
 * Draws a short-lived GeckoLib model for each Hirenkyaku frame, placed at the frame's origin and
 * turned toward its horizontal direction. addRenderData stores the Frame in the render state, and
 * adjustRenderPose and submitRenderTasks read it back. The frame's seconds drive both the
 * animation tick and the fade from alpha. With the reiatsu shader active, geometry goes through a
 * custom submit node whose material carries the frame's color and profile; otherwise the default
 * GeckoLib path draws it.
 */
package net.mcreator.bleachcraft.client.vfx;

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
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class HirenkyakuRenderer extends GeoObjectRenderer<HirenkyakuObject, HirenkyakuRenderer.Frame, GeoRenderState> {
	/**
	 * Key under which each pass finds its Frame in the render state.
	 */
	private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_hirenkyaku_frame", Frame.class);

	public HirenkyakuRenderer() { super(new Model()); }

	public record Frame(Vec3 origin, Vec3 direction, int color, ReiatsuProfileSnapshot profile, float seconds, boolean burst) {}
	/**
	 * Lifetime in seconds; alpha is zero from this point on.
	 */
	public static float duration(boolean burst) { return burst ? .45F : .35F; }

	@Override public void addRenderData(HirenkyakuObject o, Frame f, GeoRenderState s, float partial) {
		s.addGeckolibData(FRAME, f);
		// Animation time follows the frame's clock at twenty ticks per second, so .1 s becomes
		// tick 2.0.
		s.addGeckolibData(DataTickets.TICK, (double) f.seconds() * 20);
		// Full-bright packed light, so world lighting does not darken the effect.
		s.addGeckolibData(DataTickets.PACKED_LIGHT, 15728880);
	}
	/**
	 * Faded alpha fills the top byte and the frame's RGB the low three; alpha .5 gives 128 in the
	 * top byte.
	 */
	@Override public int getRenderColor(HirenkyakuObject o, Frame f, float partial) { return Math.round(alpha(f.seconds(), f.burst()) * 255) << 24 | f.color() & 0xFFFFFF; }
	public RenderType getRenderType(GeoRenderState s, Identifier t) { return RenderTypes.entityTranslucent(t); }

	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		pass.poseStack().translate(frame.origin().x - camera.x, frame.origin().y - camera.y, frame.origin().z - camera.z);
		pass.poseStack().mulPose(facing(frame.direction()));
	}

	/** Zero-scale bones are skipped together with their descendants. */
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null) continue;
			// Because the three scales are multiplied, a zero on any one axis hides the bone;
			// flags are rewritten every pass, so a bone that regains scale shows again.
			boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0E-9F;
			snapshot.skipRender(hidden).skipChildrenRender(hidden);
		}
	}

	@Override public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector, RenderType type) {
		Frame frame = pass.getGeckolibData(FRAME);
		if (alpha(frame.seconds(), frame.burst()) <= 0) return;
		// Without the shader, the default GeckoLib submission draws the model with the faded
		// color.
		if (!ReiatsuShaderClient.isActive()) { super.submitRenderTasks(pass, collector, type); return; }

		ReiatsuMaterialState material = new ReiatsuMaterialState(ReiatsuShaderDescriptor.defaultSpiritBow(), frame.profile(),
			(frame.color() >>> 16 & 255) / 255F, (frame.color() >>> 8 & 255) / 255F, (frame.color() & 255) / 255F);
		PoseStack poses = pass.poseStack();
		// Keeps the faded alpha but white RGB, so the tint reaches the shader only through the
		// material.
		int white = pass.renderColor() & 0xFF000000 | 0xFFFFFF;
		ReiatsuSubmitNode node = new ReiatsuSubmitNode(poses.last(), HirenkyakuClient.TEXTURE, material,
			ReiatsuRenderContext.WORLD, (pose, buffer) -> {
				// Replays the model under the pose the node supplies; popping in finally restores
				// the shared pose stack even if rendering throws.
				poses.pushPose();
				try {
					poses.last().set(pose);
					pass.renderPosed(() -> pass.model().render(pass, buffer, pass.packedLight(), pass.packedOverlay(), white));
				} finally { poses.popPose(); }
			}, frame.origin().distanceToSqr(pass.cameraState().pos), "hirenkyaku",
			ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(),
			ReiatsuLightAnchor.world(frame.origin(), ""));
		collector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
	}

	static float alpha(float seconds, boolean burst) {
		// Otherwise alpha rises over the first .015 s and falls over the last .18 s; a normal
		// frame at .25 s gives (.35 - .25) / .18 = .556.
		if (!Float.isFinite(seconds) || seconds < 0 || seconds >= duration(burst)) return 0;
		return Math.clamp(seconds / .015F, 0, 1) * Math.clamp((duration(burst) - seconds) / .18F, 0, 1);
	}
	static Quaternionf facing(Vec3 direction) {
		Vec3 horizontal = new Vec3(direction.x, 0, direction.z);
		// Only the horizontal part counts; a vertical or non-finite direction leaves the model
		// unrotated.
		if (!horizontal.isFinite() || horizontal.lengthSqr() < 1.0E-12) return new Quaternionf();
		horizontal = horizontal.normalize();
		// Turns the model's +Z axis onto that direction, so (1, 5, 0) faces it toward +X.
		return new Quaternionf().rotationTo(0, 0, 1, (float) horizontal.x, 0, (float) horizontal.z);
	}

	private static final class Model extends GeoModel<HirenkyakuObject> {
		@Override public Identifier getModelResource(GeoRenderState s) { return HirenkyakuClient.GEOMETRY; }
		public Identifier getTextureResource(GeoRenderState s) { return HirenkyakuClient.TEXTURE; }
		@Override public Identifier getAnimationResource(HirenkyakuObject o) { return HirenkyakuClient.ANIMATION; }
	}
}
