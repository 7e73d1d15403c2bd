package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Clips the {@code rightNormal} bone at a bone-space height while a cut is
 * reported for the entity. The cut height is looked up reflectively, so a
 * missing source simply means no cut.
 */
public final class MurcielagoForearmCut {
	static final String BONE = "rightNormal";
	private static final String SOURCE = "net.mcreator.bleachcraft.client.vfx.MurcielagoMovesClient";
	/**
	 * Both fields latch. Once missing is set, method() returns null for the rest of the run and
	 * the lookup is never retried.
	 */
	private static volatile Method lookup;
	private static volatile boolean missing;

	private MurcielagoForearmCut() {
	}

	/**
	 * The cut height in pixels for the entity, or NaN when there is none or
	 * the lookup is unavailable.
	 */
	public static double cut(int entityId, double now) {
		Method m = method();
		if (m == null) {
			return Double.NaN;
		}
		try {
			// The method is static, so there is no receiver. Any result that is not a finite
			// Double counts as no cut.
			Object v = m.invoke(null, entityId, now);
			return v instanceof Double d && Double.isFinite(d) ? d : Double.NaN;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			// After any failure in the call, later calls return NaN without invoking or logging
			// again.
			missing = true;
			lookup = null;
			BleachcraftMod.LOGGER.warn("Murcielago forearm cut unavailable: {}", failure.toString());
			return Double.NaN;
		}
	}

	private static Method method() {
		Method m = lookup;
		if (m == null && !missing) {
			try {
				m = Class.forName(SOURCE).getMethod("forearmCut", int.class, double.class);
				lookup = m;
			} catch (ClassNotFoundException | NoSuchMethodException | LinkageError absent) {
				missing = true;
			}
		}
		return m;
	}

	static boolean cuts(String bone, double cut) {
		// Only the named bone is clipped, and a NaN cut means no clipping anywhere.
		return !Double.isNaN(cut) && BONE.equals(bone);
	}

	/**
	 * Renders the bone and its children, sending the cut bone's cubes through
	 * a {@link Clipper}; chest bones are skipped when rendering without chest.
	 */
	static void render(RenderPassInfo<?> pass, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, int color, boolean renderChildrenOnly, double cut) {
		// This check comes before the pose push, so a skipped chest bone and its children leave
		// the stack untouched.
		if (renderChildrenOnly && FemaleChestVisibility.isChestBone(bone.name())) {
			return;
		}
		PoseStack poseStack = pass.poseStack();
		poseStack.pushPose();
		RenderUtil.prepMatrixForBoneAndUpdateListeners(poseStack, bone, pass);
		// The clipper inverts the pose after this bone's transform, so its heights are in this
		// bone's space.
		Clipper clip = cuts(bone.name(), cut)
				? new Clipper(buffer, poseStack.last().pose(), cut)
				: null;
		VertexConsumer consumer = clip == null ? buffer : clip;
		if (renderChildrenOnly) {
			FemaleChestVisibility.renderCubes(bone, poseStack, consumer, packedLight, packedOverlay, color);
		} else if (bone instanceof CuboidGeoBone cuboid
				&& (cuboid.frameSnapshot == null || !cuboid.frameSnapshot.isHidden())) {
			for (GeoCube cube : cuboid.cubes) {
				poseStack.pushPose();
				cube.render(poseStack, consumer, packedLight, packedOverlay, color);
				poseStack.popPose();
			}
		}
		if (clip != null) {
			// The clipper is flushed before the children so its last quad is emitted. Children
			// draw straight to the buffer and are never clipped.
			clip.flush();
		}
		if (bone.frameSnapshot == null || !bone.frameSnapshot.areChildrenHidden()) {
			for (GeoBone child : bone.children()) {
				render(pass, child, buffer, packedLight, packedOverlay, color, renderChildrenOnly, cut);
			}
		}
		poseStack.popPose();
	}

	/**
	 * Buffers quads and keeps the bone-space y&nbsp;&ge;&nbsp;cut part of each,
	 * emitted as two quads where clipping leaves five corners.
	 */
	static final class Clipper implements VertexConsumer {
		/**
		 * Slot layout: 0–2 position, 3 colour bits, 4–5 UV, 6–7 overlay, 8–9 light, 10–12 normal,
		 * 13 bone-space height.
		 */
		static final int X = 0, C = 3, U = 4, O = 6, L = 8, N = 10, H = 13, SIZE = 14;
		private final VertexConsumer out;
		private final Matrix4f toBone;
		private final float cut;
		private final float[][] v = new float[4][];
		private int count;
		private float[] current;

		Clipper(VertexConsumer out, Matrix4f pose, double cut) {
			this.out = out;
			this.toBone = new Matrix4f(pose).invert();
			// The cut arrives in pixels, so 8 px becomes 0.5 bone-space units.
			this.cut = (float) (cut / 16.0);
		}

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			// A fifth vertex starts a new quad, so the previous quad is clipped and emitted first.
			if (count == 4) {
				flush();
			}
			current = new float[SIZE];
			current[X] = x;
			current[1] = y;
			current[2] = z;
			// Without a setColor call the vertex stays opaque white, with all bits set.
			current[C] = Float.intBitsToFloat(-1);
			current[H] = toBone.transformPosition(x, y, z, new Vector3f()).y;
			v[count++] = current;
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			// Packs the colour as 0xAARRGGBB, with each channel masked to 8 bits.
			return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
		}

		@Override
		public VertexConsumer setColor(int argb) {
			// Attribute calls made before the first vertex are ignored.
			if (current != null) {
				current[C] = Float.intBitsToFloat(argb);
			}
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float vCoord) {
			if (current != null) {
				current[U] = u;
				current[U + 1] = vCoord;
			}
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int vCoord) {
			if (current != null) {
				current[O] = u;
				current[O + 1] = vCoord;
			}
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int vCoord) {
			if (current != null) {
				current[L] = u;
				current[L + 1] = vCoord;
			}
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			if (current != null) {
				current[N] = x;
				current[N + 1] = y;
				current[N + 2] = z;
			}
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) {
			// Passed straight through to the wrapped consumer.
			out.setLineWidth(width);
			return this;
		}

		/** Clips the buffered quad and emits what is left; an incomplete quad is dropped. */
		void flush() {
			if (count < 4) {
				count = 0;
				return;
			}
			count = 0;
			float[][] kept = clip(v, cut);
			// A convex quad cut by one plane keeps at most five corners, and fewer than three
			// enclose no area.
			if (kept.length < 3) {
				return;
			}
			// Three corners go out as a quad that repeats the last one. Five corners become two
			// quads fanned from the first.
			emit(kept[0], kept[1], kept[2], kept.length > 3 ? kept[3] : kept[2]);
			if (kept.length == 5) {
				emit(kept[0], kept[3], kept[4], kept[4]);
			}
		}

		private void emit(float[]... quad) {
			for (float[] p : quad) {
				// Overlay and light are stored as floats and cast back, which is exact for
				// integers up to 2^24.
				out.addVertex(p[X], p[1], p[2]).setColor(Float.floatToRawIntBits(p[C]))
						.setUv(p[U], p[U + 1])
						.setUv1((int) p[O], (int) p[O + 1])
						.setUv2((int) p[L], (int) p[L + 1])
						.setNormal(p[N], p[N + 1], p[N + 2]);
			}
		}

		/**
		 * Sutherland–Hodgman against one plane, y&nbsp;&ge;&nbsp;{@code cut}
		 * inside. Crossing vertices interpolate position, UV, normal and
		 * height; colour, overlay and light are copied from the edge's first
		 * vertex.
		 */
		static float[][] clip(float[][] poly, float cut) {
			List<float[]> out = new ArrayList<>(5);
			for (int i = 0; i < poly.length; i++) {
				float[] a = poly[i], b = poly[(i + 1) % poly.length];
				boolean ain = a[H] >= cut, bin = b[H] >= cut;
				if (ain) {
					out.add(a);
				}
				if (ain != bin) {
					// The two sides differ, so the heights differ and t stays within [0, 1].
					float t = (cut - a[H]) / (b[H] - a[H]);
					float[] mid = new float[SIZE];
					for (int k = 0; k < SIZE; k++) {
						mid[k] = a[k] + (b[k] - a[k]) * t;
					}
					// Colour bits and the overlay and light values cannot be interpolated, so they
					// are copied from a. H is set exactly to cut so rounding cannot drop the point
					// below it.
					mid[C] = a[C];
					mid[O] = a[O];
					mid[O + 1] = a[O + 1];
					mid[L] = a[L];
					mid[L + 1] = a[L + 1];
					mid[H] = cut;
					out.add(mid);
				}
			}
			return out.toArray(float[][]::new);
		}
	}
}
