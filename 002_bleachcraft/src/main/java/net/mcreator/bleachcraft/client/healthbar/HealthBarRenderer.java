package net.mcreator.bleachcraft.client.healthbar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws a plate: a 40-pixel health bar in a one-pixel ink frame, with the
 * fill, the damage chip and the empty well, and an optional name above it.
 * Coordinates are in plate pixels relative to the anchor, billboarded to
 * face the camera.
 */
final class HealthBarRenderer {
	static final int INNER_WIDTH = 40;
	private static final int INNER_HEIGHT = 3;
	/**
	 * This is 3 inner rows plus one ink row above and one below.
	 */
	private static final int BAR_HEIGHT = 5; // inner + the 1px ink ring
	/** Size in blocks of one plate pixel at scale 1. */
	private static final float PIXEL = 0.025F;
	/**
	 * This is the maximum packed block and sky light, so plates ignore the surrounding light.
	 */
	private static final int LIGHT = 0xF000F0;

	/** The name is drawn smaller than body text. */
	private static final float NAME_SCALE = 0.75F;
	private static final float INK_TOP = -2.0F;
	private static final float INK_HEIGHT = 10.0F;
	/** Word gap at 1:1 name scale. */
	private static final float SPACE = 5.0F;
	/** Gap in pixels between the name band and the bar. */
	private static final int NAME_GAP = 2;

	private static final int INK_RGB = 0x06070A;
	private static final int WELL_RGB = 0x2C3240;
	private static final int CHIP_RGB = 0xEEF1F5;
	private static final int NAME_RGB = 0xEEF1F5;

	private static final FontDescription.Resource FACE = new FontDescription.Resource(
			Identifier.fromNamespaceAndPath("bleachcraft", "bleachcraft"));
	private static final Style STYLE = Style.EMPTY.withFont(FACE);

	private HealthBarRenderer() {
	}

	record Frame(Vec3 anchor, float scale, float alpha, float nameAlpha, float shown, float chip, @Nullable String name) {
	}

	/** Total plate height in blocks at scale 1, the name band included. */
	static double height(boolean named) {
		// Unnamed, this is 5 × 0.025 = 0.125 blocks. Named, it is (5 + 10 × 0.75 + 2) × 0.025 =
		// 0.3625 blocks.
		return (BAR_HEIGHT + (named ? INK_HEIGHT * NAME_SCALE + NAME_GAP : 0.0F)) * PIXEL;
	}

	static void submit(SubmitNodeCollector nodes, PoseStack poseStack, CameraRenderState camera, Font font, Frame frame) {
		Vec3 eye = camera.pos;
		PoseStack background = poseStack;
		float s = PIXEL * frame.scale();
		boolean named = frame.name() != null && !frame.name().isBlank();

		background.pushPose();
		background.translate(frame.anchor().x - eye.x, frame.anchor().y - eye.y, frame.anchor().z - eye.z);
		// Billboard facing the camera.
		background.mulPose(camera.orientation);
		// The negative Y scale makes negative pixel y point up, so a bar drawn between -5 and 0
		// sits above the anchor.
		background.scale(s, -s, s); // pixel space, +Y down as in the gui pass

		// Names need more alpha than the bar (0.1 against 0.01) before drawing.
		if (named && frame.nameAlpha() > 0.1F) {
			name(nodes, background, font, frame.name(), frame.nameAlpha());
		}
		if (frame.alpha() > 0.01F) {
			// With a name, the bar's bottom edge moves to -round(7.5) - 2 = -10 pixels, leaving
			// the pixels nearer the anchor to the name.
			int bottom = named ? -Math.round(INK_HEIGHT * NAME_SCALE) - NAME_GAP : 0;
			nodes.submitCustomGeometry(background, RenderTypes.textBackground(), (pose, buffer) -> bar(pose, buffer, frame, bottom));
		}

		background.popPose();
	}

	/** Draws the name word by word, centred above the bar, with an ink outline. */
	private static void name(SubmitNodeCollector nodes, PoseStack poseStack, Font font, String name, float alpha) {
		// Runs of whitespace collapse to one fixed SPACE gap. The name is non-blank here, so there
		// is at least one word.
		String[] words = name.trim().split("\\s+");
		float width = 0.0F;
		int[] wordWidths = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			wordWidths[i] = font.width(Component.literal(words[i]).withStyle(STYLE));
			width += wordWidths[i] + (i > 0 ? SPACE : 0.0F);
		}
		int rgb = HealthBarRules.argb(NAME_RGB, alpha);
		int outline = HealthBarRules.argb(INK_RGB, alpha);

		poseStack.pushPose();
		poseStack.scale(NAME_SCALE, NAME_SCALE, NAME_SCALE);
		// The width is measured in font units and used inside the scaled pose, so the centring
		// holds after scaling.
		float pen = -width / 2.0F;
		// That is -(10 - 2) = -8 font units, or -6 pixels after the 0.75 scale.
		float top = -(INK_HEIGHT + INK_TOP);
		for (int i = 0; i < words.length; i++) {
			if (i > 0) pen += SPACE;
			nodes.submitText(poseStack, Math.round(pen), top, Component.literal(words[i]).withStyle(STYLE).getVisualOrderText(),
					false, Font.DisplayMode.NORMAL, LIGHT, rgb, 0, outline);
			pen += wordWidths[i];
		}
		poseStack.popPose();
	}

	private static void bar(PoseStack.Pose pose, VertexConsumer buffer, Frame frame, int bottom) {
		float alpha = frame.alpha();
		int half = INNER_WIDTH / 2;
		int top = bottom - BAR_HEIGHT;
		int innerTop = top + 1;
		int innerBottom = innerTop + INNER_HEIGHT;
		int fillPixels = HealthBarRules.pixels(frame.shown(), INNER_WIDTH);
		// The chip never falls short of the fill.
		int chipPixels = Math.max(fillPixels, HealthBarRules.pixels(frame.chip(), INNER_WIDTH));

		int ink = HealthBarRules.argb(INK_RGB, alpha * 0.9F);
		// Four strips form the ink ring: top and bottom rows 42 pixels wide, then one-pixel side
		// columns beside the 3 inner rows.
		rect(buffer, pose, -half - 1, top, half + 1, innerTop, ink);
		rect(buffer, pose, -half - 1, innerBottom, half + 1, innerBottom + 1, ink);
		rect(buffer, pose, -half - 1, innerTop, -half, innerBottom, ink);
		rect(buffer, pose, half, innerTop, half + 1, innerBottom, ink);

		// The fill gets a one-pixel highlight row on top; the chip marks
		// recent damage and the well the empty rest.
		int fillRight = -half + fillPixels;
		int chipRight = -half + chipPixels;
		if (fillPixels > 0) {
			int fillRgb = HealthBarRules.fillRgb(frame.shown());
			rect(buffer, pose, -half, innerTop, fillRight, innerTop + 1,
					HealthBarRules.argb(HealthBarRules.highlightRgb(fillRgb), alpha));
			rect(buffer, pose, -half, innerTop + 1, fillRight, innerBottom, HealthBarRules.argb(fillRgb, alpha));
		}
		if (chipRight > fillRight) {
			rect(buffer, pose, fillRight, innerTop, chipRight, innerBottom, HealthBarRules.argb(CHIP_RGB, alpha));
		}
		// The well is drawn only when the chip stops short of the right edge.
		if (half > chipRight) {
			rect(buffer, pose, chipRight, innerTop, half, innerBottom, HealthBarRules.argb(WELL_RGB, alpha * 0.8F));
		}
	}

	private static void rect(VertexConsumer buffer, PoseStack.Pose pose, int left, int top, int right, int bottom, int color) {
		buffer.addVertex(pose, left, bottom, 0.0F).setColor(color).setLight(LIGHT);
		buffer.addVertex(pose, right, bottom, 0.0F).setColor(color).setLight(LIGHT);
		buffer.addVertex(pose, right, top, 0.0F).setColor(color).setLight(LIGHT);
		buffer.addVertex(pose, left, top, 0.0F).setColor(color).setLight(LIGHT);
	}
}
