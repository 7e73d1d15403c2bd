package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Shared baked-mesh emission for Daiguren. {@link DaigurenWorldMesh#pack} converts model-space
 *  {@code DaigurenMotion.Quad}s into a flat double array in WORLD space; {@link DaigurenWorldMesh#submit}
 *  re-emits it per vertex relative to the camera and splits it into the ice / card materials.
 *  Packed-quad STRIDE=45: pos[0..11] nrm[12..23] uv[24..31] plane[32..39] m[40] g[41] tone[42] r[43] ice flag[44]. */
final class DaigurenWorldMesh {
	static final int STRIDE = 45;

	private DaigurenWorldMesh() {}

	/** Pack quads into a world-space double chunk (appended whole, so the fixed stride offsets stay valid);
	 *  a no-op when empty. */
	static void pack(List<DaigurenMotion.Quad> quads, SenbonzakuraPetalParticle.Frame f, List<double[]> out) {
		if (quads.isEmpty())
			return;
		// One chunk holds every quad of the list at STRIDE doubles each, so 3 quads take 135 slots
		// and o ends at exactly 135.
		double[] d = new double[quads.size() * STRIDE];
		int o = 0;
		for (DaigurenMotion.Quad q : quads) {
			for (int k = 0; k < 4; k++) {
				// Model coordinates are in sixteenths of a block, so a vertex at 8 lands 0.5
				// blocks from the frame origin.
				Vec3 w = f.toWorld(q.p()[k][0] / 16.0, q.p()[k][1] / 16.0, q.p()[k][2] / 16.0);
				d[o++] = w.x;
				d[o++] = w.y;
				d[o++] = w.z;
			}
			for (int k = 0; k < 4; k++) {
				// Per-vertex normals win when present; otherwise the single face normal is
				// repeated for all four corners.
				double[] n = q.ns() != null ? q.ns()[k] : q.n();
				Vec3 w = f.directionToWorld(n[0], n[1], n[2]);
				d[o++] = w.x;
				d[o++] = w.y;
				d[o++] = w.z;
			}
			for (int k = 0; k < 4; k++) {
				d[o++] = q.uv()[k][0];
				d[o++] = q.uv()[k][1];
			}
			for (int k = 0; k < 4; k++) {
				// Quads without plane data get zeros here, and slot 44 records that they are not
				// ice quads.
				d[o++] = q.f() != null ? q.f()[k][0] : 0;
				d[o++] = q.f() != null ? q.f()[k][1] : 0;
			}
			d[o++] = q.m();
			d[o++] = q.g();
			d[o++] = q.tone();
			d[o++] = q.r();
			d[o++] = q.f() != null ? 1.0 : 0.0;
		}
		out.add(d);
	}

	/** New empty chunk list. */
	static List<double[]> parts() {
		return new ArrayList<>();
	}

	/** Concatenate the chunks into one array for {@link #submit} ({@code pack} keeps quads whole, so this is exact). */
	static double[] join(List<double[]> parts) {
		int total = 0;
		// Chunk lengths are always multiples of STRIDE, so the sum is too and no quad straddles a
		// chunk border.
		for (double[] p : parts)
			total += p.length;
		double[] all = new double[total];
		int at = 0;
		for (double[] p : parts) {
			System.arraycopy(p, 0, all, at, p.length);
			at += p.length;
		}
		return all;
	}

	/** Submit a whole merged burst as 4 bulk custom-geometry submits (ice, card, then ice glow and card glow).
	 *  {@code order} sorts the base passes before the glowing overlays at {@code order + 1}. */
	static void submit(SubmitCustomGeometryEvent event, double[] data, int order) {
		// An empty burst submits nothing, so no empty geometry reaches the collector.
		if (data == null || data.length == 0)
			return;
		Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
		var tasks = event.getSubmitNodeCollector();
		var pose = event.getPoseStack();
		// All four submits share the same array and each emit call filters it, so every quad is
		// walked four times.
		tasks.order(order).submitCustomGeometry(pose, DaigurenMaterials.ice(),
				(m, vc) -> emit(m, vc, data, cam, Pass.ICE));
		tasks.order(order).submitCustomGeometry(pose, DaigurenMaterials.solid(),
				(m, vc) -> emit(m, vc, data, cam, Pass.CARD));
		tasks.order(order + 1).submitCustomGeometry(pose, DaigurenMaterials.iceGlow(),
				(m, vc) -> emit(m, vc, data, cam, Pass.ICE_GLOW));
		tasks.order(order + 1).submitCustomGeometry(pose, DaigurenMaterials.glow(),
				(m, vc) -> emit(m, vc, data, cam, Pass.CARD_GLOW));
	}

	/** Which pass a submit feeds: the ICE face, the ICE glow overlay, the solid CARD, or the glowing CARD. */
	private enum Pass { ICE, ICE_GLOW, CARD, CARD_GLOW }

	/** Emits one pass. Quads arrive WORLD-frame in the packed array; they're re-emitted relative to the
	 *  camera (and matrix-applied) straight from the packed data into a temporary Quad. Ice passes take
	 *  quads whose ice flag is set, card passes the rest. {@code camera} = level-render-state camera pos. */
	private static void emit(PoseStack.Pose matrices, VertexConsumer vc, double[] data, Vec3 camera, Pass which) {
		var pose = matrices.pose();
		var normal = matrices.normal();
		Vector3f p = new Vector3f();
		Vector3f n = new Vector3f();
		boolean ice = which == Pass.ICE || which == Pass.ICE_GLOW;
		// The bound drops any trailing partial quad instead of reading past the end.
		for (int q = 0; q + STRIDE <= data.length; q += STRIDE) {
			int m = (int) data[q + 40];
			boolean isIceQuad = data[q + 44] > 0.5;
			// m == 2 card quads appear only in the CARD_GLOW pass, never in the solid CARD pass.
			if (isIceQuad != ice || (which == Pass.CARD && m == 2))
				continue; // skip quads of the other pass; the solid card pass leaves out m == 2
			double[][] pl = isIceQuad ? new double[4][2] : null;
			if (isIceQuad)
				for (int k = 0; k < 4; k++) {
					pl[k][0] = data[q + 32 + 2 * k];
					pl[k][1] = data[q + 33 + 2 * k];
				}
			double[][] uv = new double[4][2];
			for (int k = 0; k < 4; k++) {
				uv[k][0] = data[q + 24 + 2 * k];
				uv[k][1] = data[q + 25 + 2 * k];
			}
			// The temporary quad carries only what the material emitters read from it; positions
			// and normals are passed separately per vertex.
			DaigurenMotion.Quad st = new DaigurenMotion.Quad(null, uv, null, m, data[q + 41], null, pl, (int) data[q + 42], data[q + 43]);
			for (int k = 0; k < 4; k++) {
				// Subtracting the camera in double before the float cast keeps precision at large
				// world coordinates.
				pose.transformPosition((float) (data[q + 3 * k] - camera.x), (float) (data[q + 3 * k + 1] - camera.y),
						(float) (data[q + 3 * k + 2] - camera.z), p);
				normal.transform((float) data[q + 12 + 3 * k], (float) data[q + 13 + 3 * k], (float) data[q + 14 + 3 * k], n);
				// Zero or near-zero normals are left as they are, since normalizing them would
				// produce NaN.
				if (n.lengthSquared() > 1e-12f)
					n.normalize();
				if (ice)
					DaigurenMaterials.ice(vc, st, k, p.x, p.y, p.z, n.x, n.y, n.z);
				else
					DaigurenMaterials.card(vc, st, k, p.x, p.y, p.z, n.x, n.y, n.z, which == Pass.CARD_GLOW, 15728880,
							OverlayTexture.NO_OVERLAY);
			}
		}
	}
}
