/*
 * Draws a lamp's beam as a GeckoLib model placed entirely from a Frame record. addRenderData
 * stores the frame, its age as the animation tick, and a fixed packed light. adjustRenderPose
 * reads the frame back through the same ticket and moves the model to the lamp origin relative to
 * the camera. It then applies the submarine's yaw, pitch and bank plus the lamp's tilt, and
 * stretches the model to the beam length. The colour comes from the lamp with full alpha, and the
 * model and animation use the same identifier.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** GeckoLib renderer whose pose and animation time are carried entirely through the supplied frame data. */
public final class SubmarineSpotlightRenderer extends GeoObjectRenderer<SubmarineSpotlightObject,
		SubmarineSpotlightRenderer.Frame, GeoRenderState> {
	public static final Identifier MODEL = id("submarine_spotlight");
	public static final Identifier TEXTURE = id("textures/vfx/submarine_spotlight.png");
	/**
	 * Key that carries the Frame from addRenderData to adjustRenderPose; both sides must use it.
	 */
	private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_submarine_spotlight_frame", Frame.class);

	public record Frame(Vec3 origin, float yaw, float pitch, float bank, double length, double ageTicks,
			SubmarineSpotlightGeometry.Lamp lamp) {
		public Frame(Vec3 origin, float yaw, float pitch, float bank, double length, double ageTicks) {
			this(origin, yaw, pitch, bank, length, ageTicks, SubmarineSpotlightGeometry.MAIN);
		}
	}

	public SubmarineSpotlightRenderer() {
		super(new Model());
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	@Override
	public void addRenderData(SubmarineSpotlightObject object, Frame frame, GeoRenderState state, float partialTick) {
		state.addGeckolibData(FRAME, frame);
		state.addGeckolibData(DataTickets.TICK, frame.ageTicks);
		// Fixed light value, so the beam does not take the world light at the lamp's position.
		state.addGeckolibData(DataTickets.PACKED_LIGHT, 0x00f000f0);
	}

	@Override
	public int getRenderColor(SubmarineSpotlightObject object, Frame frame, float partialTick) {
		// Forces the alpha byte to 0xff over the lamp's RGB.
		return 0xff000000 | frame.lamp.color();
	}

	@Override
	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		return RenderTypes.entityTranslucentEmissive(texture, false);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame frame = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		PoseStack stack = pass.poseStack();
		stack.translate(frame.origin.x - camera.x, frame.origin.y - camera.y, frame.origin.z - camera.z);
		// Yaw, pitch, bank and then the lamp tilt are applied in this order; reordering the
		// rotations changes the final orientation.
		stack.mulPose(Axis.YP.rotationDegrees(180.0F - frame.yaw));
		stack.mulPose(Axis.XP.rotationDegrees(-frame.pitch));
		stack.mulPose(Axis.ZP.rotationDegrees(frame.bank));
		stack.mulPose(Axis.XP.rotationDegrees(-frame.lamp.downwardPitchDegrees()));
		// The lower bound of 0.001 keeps a zero length from collapsing the scale to nothing.
		double range = Math.clamp(frame.length, 0.001D, frame.lamp.range());
		// Width is relative to the unscaled beam at full range (≈ 3.62): a headlight at its
		// 3-block range has radius 0.1125 + 0.975 ≈ 1.09, giving about 0.30.
		float radial = (float) (frame.lamp.radiusAt(range) / SubmarineSpotlightGeometry.radiusAt(SubmarineSpotlightGeometry.RANGE));
		// Depth scales as range / 10, so a 5-block beam gets a z scale of 0.5.
		stack.scale(radial, radial, (float) (range / SubmarineSpotlightGeometry.RANGE));
	}

	private static final class Model extends GeoModel<SubmarineSpotlightObject> {
		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return MODEL;
		}

		@Override
		public Identifier getTextureResource(GeoRenderState state) {
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(SubmarineSpotlightObject object) {
			return MODEL;
		}
	}
}
