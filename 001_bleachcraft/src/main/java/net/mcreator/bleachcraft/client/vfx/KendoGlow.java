package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.minecraft.resources.Identifier;

/**
 * Emissive pass for the Kendo geometry: draws the model through the live sink of
 * {@link ExplodeParticleBridge}, or runs the given default render when no sink is available.
 */
final class KendoGlow {
	/** Default glow strength. */
	static final float GLOW = 0.5f;

	private KendoGlow() {}

	static void submit(RenderPassInfo<GeoRenderState> pass, Identifier texture, Runnable default_) {
		submit(pass, texture, GLOW, default_);
	}

	/** Same as above with an explicit glow strength. */
	static void submit(RenderPassInfo<GeoRenderState> pass, Identifier texture, float strength, Runnable default_) {
		// Nothing is drawn into the shadow pass.
		if (SenbonzakuraMaterials.renderingShadowPass())
			return;
		// With a sink, the model is drawn into it instead of through the default render call.
		VertexConsumer buffer = ExplodeParticleBridge.liveSink(texture, 0xFFFFFF, strength, 2);
		if (buffer == null) {
			// No live sink: fall back to the regular render.
			default_.run();
			return;
		}
		int rgb = pass.renderColor();
		// Fully transparent: nothing to draw.
		if (rgb >>> 24 == 0)
			return;
		pass.renderPosed(() -> pass.model().render(pass, buffer, pass.packedLight(), pass.packedOverlay(), rgb));
	}
}
