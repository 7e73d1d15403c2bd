/*
 * wrap returns either the consumer as it is or a decorator that forwards every vertex call
 * unchanged except colour, which it blends toward the ink colour through ink. Each forwarding
 * method returns the decorator rather than the target, so a chained vertex stays inked to the end.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Clothes worn by a walking ink shadow: every vertex colour is pressed down to the ink's near
 * black, keeping its alpha, so the garments read as part of the shadow.
 */
final class SilhouetteInk {
	/** The ink colour, and how much of the garment's own colour is left in it. */
	static final int INK_R = 10, INK_G = 12, INK_B = 16;
	static final float KEEP = 0.08F;

	private SilhouetteInk() {
	}

	/** The consumer unchanged when not inked; otherwise one that inks every colour it is given. */
	static VertexConsumer wrap(VertexConsumer target, boolean ink) {
		return ink ? new Inked(target) : target;
	}

	static int ink(int channel, int inkChannel) {
		// Blends toward the ink and keeps 8% of the offset: channel 200 with ink 10 gives 10 + 190
		// × 0.08 = 25.2, rounded to 25; channel 0 gives 9.
		return Math.round(inkChannel + (channel - inkChannel) * KEEP);
	}

	private static final class Inked implements VertexConsumer {
		private final VertexConsumer target;

		private Inked(VertexConsumer target) {
			this.target = target;
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			target.addVertex(x, y, z);
			// Returning this rather than the target's result keeps later chained calls on the
			// inking wrapper.
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			target.setColor(ink(r, INK_R), ink(g, INK_G), ink(b, INK_B), a);
			return this;
		}

		@Override
		public VertexConsumer setColor(int color) {
			// Unpacks ARGB and routes it through the four-argument path; >>> keeps alpha within
			// 0..255.
			return setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			target.setUv(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			target.setUv1(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			target.setUv2(u, v);
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			target.setNormal(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			target.setLineWidth(width);
			return this;
		}
	}
}
