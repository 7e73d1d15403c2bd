package net.mcreator.bleachcraft.client.mount.display;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

/**
 * Renders the submarine glass display: each panel's layer bones are drawn with the painted atlas
 * in {@link SubmarineGlassDisplayMaterials the display pass} after terrain, or into the
 * {@link SubmarineGlassDisplayShaderPack shader-pack buffer} when a shader pack is active.
 */
public final class SubmarineGlassDisplayRenderer
		extends GeoObjectRenderer<SubmarineGlassDisplayObject, SubmarineGlassDisplayRenderer.Frame, GeoRenderState> {
	public static final Identifier MODEL =
			Identifier.fromNamespaceAndPath("bleachcraft", "submarine_glass_display");
	private static final DataTicket<Frame> FRAME =
			DataTicket.create("bleachcraft_submarine_glass_display_frame", Frame.class);
	/** Full-bright packed light, so world lighting does not darken the panels. */
	private static final int FULL_BRIGHT = 15728880;

	/**
	 * @param origin  world position of the display.
	 * @param yaw     the boat's yaw in degrees.
	 * @param pitch the hull pitch.
	 * @param bank  the hull roll.
	 * @param flicker per-panel phosphor level, indexed by {@link SubmarineGlassDisplayLayout.Panel}, in
	 *     {@code [0, 1]}.
	 */
	public record Frame(
			Vec3 origin, float yaw, float pitch, float bank, double ageTicks, float[] flicker, boolean alert) {}

	public SubmarineGlassDisplayRenderer() {
		super(new Model());
	}

	@Override
	public void addRenderData(
			SubmarineGlassDisplayObject object, Frame frame, GeoRenderState state, float partialTick) {
		state.addGeckolibData(FRAME, frame);
		state.addGeckolibData(DataTickets.TICK, frame.ageTicks());
		state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
	}

	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		PoseStack stack = pass.poseStack();
		stack.translate(
				frame.origin().x - camera.x,
				frame.origin().y - camera.y,
				frame.origin().z - camera.z);
		// Rotating by 180 minus yaw turns the model so it faces the boat's heading; the order yaw,
		// pitch, roll must match how the hull is posed.
		stack.mulPose(Axis.YP.rotationDegrees(180f - frame.yaw()));
		stack.mulPose(Axis.XP.rotationDegrees(-frame.pitch()));
		stack.mulPose(Axis.ZP.rotationDegrees(frame.bank()));
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector, RenderType defaultType) {
		// Nothing is submitted for passes that will not render.
		if (!pass.willRender()) return;
		Frame frame = pass.getGeckolibData(FRAME);
		ArrayList<String> bones = new ArrayList<>();
		for (SubmarineGlassDisplayLayout.Panel panel : SubmarineGlassDisplayLayout.Panel.values()) {
			// The alert panel is left out entirely when no alert is showing.
			if (panel == SubmarineGlassDisplayLayout.Panel.ALERT && !frame.alert()) continue;
			for (SubmarineGlassDisplayLayout.Layer layer : SubmarineGlassDisplayLayout.Layer.values())
				bones.add(panel.bone(layer));
		}
		submit(pass, collector, SubmarineGlassDisplayMaterials.solid(SubmarineGlassDisplayTexture.ID), bones, frame,
				SubmarineGlassDisplayShaderPack.active());
	}

	private static void submit(
			RenderPassInfo<GeoRenderState> pass,
			OrderedSubmitNodeCollector collector,
			RenderType type,
			List<String> bones,
			Frame frame,
			boolean shaderPack) {
		// The pose is copied now because the pass's stack changes before the deferred callback
		// runs.
		collector.submitSpecial(
				RenderPhaseKeys.AFTER_TERRAIN,
				new CustomFeatureRenderer.Submit(pass.poseStack().last().copy(), type, (pose, worldVertices) -> {
					// With a shader pack active, draw into its buffer instead of the world's.
					VertexConsumer vertices =
							shaderPack ? SubmarineGlassDisplayShaderPack.record() : worldVertices;
					// With a shader pack active but no buffer available, nothing is drawn this
					// frame.
					if (vertices == null) return;
					// Draw with the submitted pose on the pass's stack, restoring it afterwards.
					PoseStack stack = pass.poseStack();
					stack.pushPose();
					try {
						// Replaces the top entry with the submitted pose; the matching pop
						// restores the stack even if drawing throws.
						stack.last().set(pose);
						pass.renderPosed(() -> {
							for (String name : bones) {
								pass.model().getBone(name).ifPresent(bone -> {
									// Only cuboid bones hold cubes to draw; other bone types are
									// skipped.
									if (!(bone instanceof CuboidGeoBone cuboids)) return;
									int color = colour(name, frame);
									// Apply the bone's transforms from the root down.
									ArrayList<GeoBone> chain = new ArrayList<>();
									// Gathers the bone and its parents, child first; reversed
									// below so transforms apply from root to leaf.
									for (GeoBone walk = bone; walk != null; walk = walk.parent())
										chain.add(walk);
									stack.pushPose();
									try {
										for (GeoBone ancestor : chain.reversed())
											RenderUtil.prepMatrixForBone(stack, ancestor);
										for (GeoCube cube : cuboids.cubes) {
											stack.pushPose();
											try {
												cube.render(stack, vertices, FULL_BRIGHT,
														OverlayTexture.NO_OVERLAY, color);
											} finally {
												stack.popPose();
											}
										}
									} finally {
										stack.popPose();
									}
								});
							}
						});
					} finally {
						stack.popPose();
					}
				}));
	}

	/**
	 * White with a per-layer alpha: back layers and the alert face stay fully opaque, the others
	 * take their panel's flicker level.
	 */
	private static int colour(String bone, Frame frame) {
		for (SubmarineGlassDisplayLayout.Panel panel : SubmarineGlassDisplayLayout.Panel.values()) {
			String prefix = panel.id + "_";
			if (!bone.startsWith(prefix)) continue;
			boolean held = bone.endsWith("_back")
					|| panel == SubmarineGlassDisplayLayout.Panel.ALERT && bone.endsWith("_face");
			float alpha = held ? 1.0f : frame.flicker()[panel.ordinal()];
			// Alpha in the top byte over white RGB, e.g. flicker 0.5 gives alpha 128, colour
			// 0x80FFFFFF.
			return Math.round(
							Math.clamp(alpha, 0f, 1f) * 255f)
					<< 24 | 0x00FF_FFFF;
		}
		// Bones with no known panel prefix draw opaque white.
		return 0xFFFF_FFFF;
	}

	private static final class Model extends GeoModel<SubmarineGlassDisplayObject> {
		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return MODEL;
		}

		public Identifier getTextureResource(GeoRenderState state) {
			return SubmarineGlassDisplayTexture.ID;
		}

		@Override
		public Identifier getAnimationResource(SubmarineGlassDisplayObject animatable) {
			return MODEL;
		}
	}
}
