package net.mcreator.bleachcraft.client.healthbar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Submits the billboard health bars captured during world-mesh extraction. */
final class HealthBarRenderer {

	/** Bar interior width in pixels; everything else is derived from it. */
	static final int INNER_WIDTH = 40;
	/**
	 * With the 1px frame on each side, the bar is 42 by 5 pixels; at scale 1.0 that is 1.05 by
	 * 0.125 metres.
	 */
	private static final int INNER_HEIGHT = 3;
	/** World metres per pixel at scale 1.0. */
	private static final float PIXEL = 0.025F;
	/**
	 * Full-bright packed light, so bars read the same in caves and daylight.
	 */
	private static final int LIGHT = 0xF000F0;

	// Product palette: ink frame, dark well, pale recent-loss chip.
	private static final int INK_RGB = 0x06070A;
	private static final int WELL_RGB = 0x2C3240;
	private static final int CHIP_RGB = 0xEEF1F5;
	private static final int NAME_RGB = 0xEEF1F5;

	private HealthBarRenderer() {}

	/** One bar's draw data, extracted during world extraction. */
	record Frame(Vec3 anchor, float scale, float alpha, float shown, float chip,
				 Component name) {
	}

	static void submit(SubmitNodeCollector collector, PoseStack poseStack, CameraRenderState camera,
					   Font font, Frame frame) {
		Vec3 cameraPos = camera.pos;
		// Scale 2.2 makes one pixel 0.055 m, so the 40-pixel interior spans 2.2 m.
		float pixel = PIXEL * frame.scale();
		poseStack.pushPose();
		poseStack.translate(frame.anchor().x - cameraPos.x, frame.anchor().y - cameraPos.y,
				frame.anchor().z - cameraPos.z);
		// Billboard: face the camera. Screen-space y grows downward, so flip it for world y.
		poseStack.mulPose(camera.orientation);
		poseStack.scale(pixel, -pixel, pixel);
		collector.submitCustomGeometry(poseStack, RenderTypes.textBackground(),
				(pose, buffer) -> bar(pose, buffer, frame));
		if (frame.name() != null && frame.alpha() > 0.1F) {
			int width = font.width(frame.name());
			int textAlpha = HealthBarRules.argb(NAME_RGB, frame.alpha());
			int background = HealthBarRules.argb(INK_RGB, frame.alpha() * 0.45F);
			// -15 px anchors the tag's bottom edge just above the bar's top frame edge.
			collector.submitText(poseStack, -width / 2, -15.0F, frame.name().getVisualOrderText(),
					false, Font.DisplayMode.NORMAL, LIGHT, textAlpha, background, 0);
		}
		// Every push must be matched here, or later submissions inherit the bar transform.
		poseStack.popPose();
	}

	private static void bar(PoseStack.Pose pose, VertexConsumer buffer, Frame frame) {
		float alpha = frame.alpha();
		int half = INNER_WIDTH / 2;
		// The bar spans y -5..0 above the anchor in flipped pixel space, so the anchor is its
		// bottom edge.
		int top = -5;      // outer top edge; frame is 1px thick
		int innerTop = top + 1;
		int innerBottom = innerTop + INNER_HEIGHT;
		int fillPixels = HealthBarRules.pixels(frame.shown(), INNER_WIDTH);
		// The chip is never shorter than the fill, keeping the chip segment's width non-negative.
		int chipPixels = Math.max(fillPixels, HealthBarRules.pixels(frame.chip(), INNER_WIDTH));

		// 1px ink frame: top/bottom strips, then left/right strips.
		int ink = HealthBarRules.argb(INK_RGB, alpha * 0.9F);
		rect(buffer, pose, -half - 1, top, half + 1, innerTop, ink);
		rect(buffer, pose, -half - 1, innerBottom, half + 1, innerBottom + 1, ink);
		rect(buffer, pose, -half - 1, innerTop, -half, innerBottom, ink);
		rect(buffer, pose, half, innerTop, half + 1, innerBottom, ink);

		int fillRight = -half + fillPixels;
		int chipRight = -half + chipPixels;
		// Fill: a bright lit cap row above a flat base.
		if (fillPixels > 0) {
			int rgb = HealthBarRules.fillRgb(frame.shown());
			rect(buffer, pose, -half, innerTop, fillRight, innerTop + 1,
					HealthBarRules.argb(HealthBarRules.highlightRgb(rgb), alpha));
			rect(buffer, pose, -half, innerTop + 1, fillRight, innerBottom, HealthBarRules.argb(rgb, alpha));
		}
		// Recent-loss chip: health lost but not yet drained.
		if (chipRight > fillRight) {
			rect(buffer, pose, fillRight, innerTop, chipRight, innerBottom, HealthBarRules.argb(CHIP_RGB, alpha));
		}
		// Well: the rest of the frame is a sunken dark plate.
		if (half > chipRight) {
			rect(buffer, pose, chipRight, innerTop, half, innerBottom, HealthBarRules.argb(WELL_RGB, alpha * 0.8F));
		}
	}

	private static void rect(VertexConsumer buffer, PoseStack.Pose pose,
							 int x0, int y0, int x1, int y1, int argb) {
		// Vertices go in a fixed winding order; reversing it can cull the quad.
		buffer.addVertex(pose, x0, y1, 0.0F).setColor(argb).setLight(LIGHT);
		buffer.addVertex(pose, x1, y1, 0.0F).setColor(argb).setLight(LIGHT);
		buffer.addVertex(pose, x1, y0, 0.0F).setColor(argb).setLight(LIGHT);
		buffer.addVertex(pose, x0, y0, 0.0F).setColor(argb).setLight(LIGHT);
	}
}
