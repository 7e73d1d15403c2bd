package net.mcreator.bleachcraft.client.explode;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Per-texture vertex staging: vertices of live model passes are captured through a
 * {@link VertexConsumer} shim and replayed later into another consumer.
 */
final class ExplodeLiveQuads {

	/** x, y, z, u, v, color (raw bits), mode/fade word (raw bits). */
	static final int STRIDE = 7;
	/** Cap on staged vertices across all stores; quads past it are dropped. */
	static final int MAX_VERTICES = 1 << 18;

	static final class Store {
		final Identifier texture;
		float[] data = new float[STRIDE * 1024];
		int count;

		Store(Identifier texture) {
			this.texture = texture;
		}
	}

	private static final Map<Identifier, Store> STORES = new LinkedHashMap<>();
	/** Quads of the additive material, drawn additively and fed to the glow pass. */
	private static final Map<Identifier, Store> ADD_STORES = new LinkedHashMap<>();
	private static final Sink SINK = new Sink();

	private static int total;

	private ExplodeLiveQuads() {
	}

	static VertexConsumer sink(Identifier texture, int color, float alpha, int mode) {
		// Shared sink: each call retargets it, so a returned consumer is valid only until the next
		// call.
		SINK.store = (mode == ExplodeVfxBatch.MODE_ADD ? ADD_STORES : STORES).computeIfAbsent(texture, Store::new);
		SINK.color = ExplodeVfxBatch.vertexColor(color, alpha);
		SINK.mode = mode;

		return SINK;
	}

	static boolean isEmpty() {
		return total == 0;
	}

	static Iterable<Store> stores() {
		return STORES.values();
	}

	static Iterable<Store> addStores() {
		return ADD_STORES.values();
	}

	/** Replays one store's vertices into {@code out}; returns the number written. */
	static int write(VertexConsumer out, Store store) {
		float[] d = store.data;

		for (int i = 0; i < store.count; i++) {
			int o = i * STRIDE;

			// Low 16 bits hold the mode, high bits the fade set by setOpacity.
			int mode = Float.floatToRawIntBits(d[o + 6]);

			out.addVertex(d[o], d[o + 1], d[o + 2])
			   .setUv(d[o + 3], d[o + 4])
			   .setColor(Float.floatToRawIntBits(d[o + 5]))
			   .setUv2(mode & 0xFFFF, mode >>> 16);
		}

		return store.count;
	}

	static void clear() {
		// Keeps stores and their arrays for reuse; only counts reset.
		for (Store store : STORES.values())
			store.count = 0;
		for (Store store : ADD_STORES.values())
			store.count = 0;

		total = 0;
	}

	/** The shim: keeps position and UV, folds the vertex alpha into the mode word, ignores the rest. */
	private static final class Sink implements VertexConsumer {
		Store store;
		int color;
		int mode;
		/** Decided once per group of four vertices, so whole quads are kept or dropped. */
		private boolean dropping;

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			Store store = this.store;

			if (store == null)
				dropping = true;
			else if (store.count % 4 == 0)
				dropping = total + 4 > MAX_VERTICES;

			if (dropping)
				return this;

			// Grows by doubling; one vertex is added per call so one doubling suffices.
			if ((store.count + 1) * STRIDE > store.data.length)
				store.data = Arrays.copyOf(store.data, store.data.length * 2);

			int o = store.count++ * STRIDE;
			total++;

			store.data[o] = x;
			store.data[o + 1] = y;
			store.data[o + 2] = z;
			// Ints are kept in the float array as raw bits and read back with floatToRawIntBits.
			store.data[o + 5] = Float.intBitsToFloat(color);
			store.data[o + 6] = Float.intBitsToFloat(mode);

			return this;
		}

		@Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return setOpacity(alpha); }
		@Override public VertexConsumer setColor(int argb) { return setOpacity(argb >>> 24); }

		/** Stores {@code 255 - alpha} as the fade in bits 16 and up of the last vertex's mode word. */
		private VertexConsumer setOpacity(int alpha) {
			if (dropping || store.count == 0)
				return this;

			// Opacity 255 gives fade 0; fully transparent gives fade 255.
			int fade = 255 - Math.clamp(alpha, 0, 255);

			store.data[(store.count - 1) * STRIDE + 6] = Float.intBitsToFloat(mode | (fade << 16));

			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			if (dropping || store.count == 0)
				return this;

			int o = (store.count - 1) * STRIDE;

			store.data[o + 3] = u;
			store.data[o + 4] = v;

			return this;
		}

		@Override public VertexConsumer setUv1(int u, int v) { return this; }
		@Override public VertexConsumer setUv2(int u, int v) { return this; }
		@Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
		@Override public VertexConsumer setLineWidth(float width) { return this; }
	}

}
