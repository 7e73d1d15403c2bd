package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.render.player.ZombieBowDissolve;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vollstandig.ZombieBones;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * <p>Procedural geometry of the zombie bow: the heart, the bone limbs, the string and the
 * skull-tipped arrow, built in lab units from the anchor bone's child pivots and emitted
 * through the reiatsu shader or a plain translucent fallback.</p>
 */
public final class ZombieBowMeshes {
	/** Pixels per lab unit when reading bone pivots. */
	static final float UNIT = 12f;
	static final String ANCHOR = "heart";
	/** The heart outline's scale and lift, its extrusion depth and bevel. */
	static final double HEART_SCALE = 0.0145, HEART_LIFT = 0.035, HEART_DEPTH = 0.04, HEART_BEVEL = 0.03, HEART_BEVEL_SIZE = 0.03;
	static final int HEART_POINTS = 28;
	/** Limb root, joint and tip in lab units as (x, z); the left limb mirrors x. */
	static final double AXIS_Y = 0, ARROW_Y = 0.075;
	static final double[] LIMB_ROOT = {0.12, -0.08}, LIMB_JOINT = {0.62, -0.18}, LIMB_TIP = {1.06, -0.46};
	/** Bone profile: shaft half width, lobe radius and spread, end flare, notch, depth, bevel and joint gap. */
	static final double BONE_SHAFT = 0.024, BONE_LOBE = 0.044, BONE_SPREAD = 0.038,
			BONE_FLARE = 2.3, BONE_NOTCH = 0.55, BONE_DEPTH = 0.026, BONE_BEVEL = 0.014, BONE_GAP = 0.012;
	static final int BONE_ARC = 3;
	static final double STRING_RADIUS = 0.012;
	static final double[] NOCK = {0, -0.64};
	static final double ARROW_SHAFT = 0.016, ARROW_LENGTH = 1.1, SKULL = 0.13;
	/** Sides of the string and shaft tubes. */
	static final int TUBE_SIDES = 4;
	/** How far the nock travels back per unit of draw amount. */
	static final float DRAW = 1.3449999f;
	/** The arrowhead rides back with the nock and stops here. */
	static final double SKULL_STOP = 0.38;
	static final int FALLBACK_ARGB = 0xFF1C2A63;
	static final Identifier MASK =
			Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/zombie_bow_mask.png");
	/** UV of a plain texel in the mask, used for vertices without their own UVs. */
	static final float WHITE_U = 0.75f, WHITE_V = 0.25f;

	record Points(Vector3d limbLeft, Vector3d jointLeft, Vector3d tipLeft,
			Vector3d limbRight, Vector3d jointRight, Vector3d tipRight,
			Vector3d nock, Vector3d head) {
		/**
		 * The same layout built straight from the constants; the left side mirrors x.
		 */
		static Points lab() {
			return new Points(
					new Vector3d(-LIMB_ROOT[0], AXIS_Y, LIMB_ROOT[1]), new Vector3d(-LIMB_JOINT[0], AXIS_Y, LIMB_JOINT[1]), new Vector3d(-LIMB_TIP[0], AXIS_Y, LIMB_TIP[1]),
					new Vector3d(LIMB_ROOT[0], AXIS_Y, LIMB_ROOT[1]), new Vector3d(LIMB_JOINT[0], AXIS_Y, LIMB_JOINT[1]), new Vector3d(LIMB_TIP[0], AXIS_Y, LIMB_TIP[1]),
					new Vector3d(NOCK[0], ARROW_Y, NOCK[1]), new Vector3d(NOCK[0], ARROW_Y, NOCK[1] + ARROW_LENGTH));
		}

		/** Pivots measured off the heart, in pixels; null when the heart or any named pivot is missing. */
		static Points fromPivots(Map<String, float[]> pivots) {
			float[] heart = pivots.get(ANCHOR);
			if (heart == null) return null;
			// All eight names must be present, or no points are returned.
			String[] names = {"limb_left", "joint_left", "tip_left", "limb_right", "joint_right", "tip_right", "nock", "arrow_head"};
			Vector3d[] read = new Vector3d[names.length];
			for (int i = 0; i < names.length; i++) {
				float[] pivot = pivots.get(names[i]);
				if (pivot == null) return null;
				// Offsets are taken from the heart and divided by UNIT, with x and z negated so
				// that the half turn in labToModel turns them back. A pivot 6 px to the heart's
				// right becomes x = -0.5 here. After the 0.75 scale it lands 6/16 of a model unit
				// to the right again.
				read[i] = new Vector3d(-(pivot[0] - heart[0]) / UNIT, (pivot[1] - heart[1]) / UNIT, -(pivot[2] - heart[2]) / UNIT);
			}
			return new Points(read[0], read[1], read[2], read[3], read[4], read[5], read[6], read[7]);
		}

		/** Reads the pivots of the anchor bone and its direct children. */
		static Points of(GeoBone anchor) {
			Map<String, float[]> pivots = new HashMap<>();
			pivots.put(ANCHOR, new float[]{anchor.pivotX(), anchor.pivotY(), anchor.pivotZ()});
			// Only direct children are read; a repeated name keeps the last child.
			for (GeoBone child : anchor.children())
				pivots.put(child.name(), new float[]{child.pivotX(), child.pivotY(), child.pivotZ()});
			return fromPivots(pivots);
		}
	}

	/** The bow's frame: draw amount, whether an arrow is nocked, and the holder's entity id (-1 when none). */
	public record View(float amount, boolean arrow, int holderId) {
		public View(float amount, boolean arrow) {
			// -1 marks a bow with no holder.
			this(amount, arrow, -1);
		}

		/**
		 * No draw, no arrow, no holder.
		 */
		public static final View NONE = new View(0, false);
	}

	/** The last built bow body, keyed by its points. */
	private static volatile Cache cache;

	/** The arrow's skull, built once in lab units. */
	private static volatile Mesh skull;

	private record Cache(Points key, Mesh bow) {
	}

	private ZombieBowMeshes() {
	}

	/** A baked mesh as parallel arrays: four vertices a quad, pos/nor three floats a vertex, uv two. */
	record Mesh(float[] pos, float[] nor, float[] uv) {
		int quads() {
			// A quad is 4 vertices of 3 floats each.
			return pos.length / 12;
		}

        int triangles() {
            int n = 0;
            for (int q = 0; q < quads(); q++) {
                int c = q * 12 + 6, d = q * 12 + 9; // corner vertex 2 and 3 start offsets
                // A quad counts as a triangle when its last two corners match exactly. tri() and
                // the sphere's pole rows both produce that shape.
                boolean tri = pos[c] == pos[d] && pos[c + 1] == pos[d + 1] && pos[c + 2] == pos[d + 2];
                n += tri ? 1 : 2;
            }
            return n;
        }
    }

    /** Where the drawn string meets the arrow for a draw amount. */
    static Vector3d nock(Points points, float amount) {
        // The draw is clamped to 0..1.5 and pulls the nock along -z. A draw of 1 moves it 1.345
        // back; the most it can move is about 2.02.
        return new Vector3d(points.nock()).add(0, 0, -DRAW * Math.clamp(amount, 0f, 1.5f));
    }

    /** Every bow piece for the held pose, lab units: the cached bow body, the strings and, when nocked, the arrow. */
    static List<Mesh> frame(Points points, View view) {
        List<Mesh> out = new ArrayList<>();
        out.add(bow(points));
        Vector3d nock = nock(points, view.amount());
        out.add(strings(points, nock));
        if (view.arrow())
            out.addAll(arrow(points, nock));
        return out;
    }

    /** The bow body, rebuilt only when its points change. */
    static Mesh bow(Points points) {
        Cache c = cache;
        // Only one body is kept, so alternating between two bows rebuilds on every call. Keys
        // compare by value through the record's equals. Two threads may both rebuild, but each
        // reads a whole Cache.
        if (c == null || !c.key().equals(points)) {
            Builder b = new Builder();
            heart(b);
            bones(b, points.limbLeft(), points.jointLeft(), points.tipLeft());
            bones(b, points.limbRight(), points.jointRight(), points.tipRight());
            cache = c = new Cache(points, b.build());
        }
        return c.bow();
    }

    /** The two string halves from the limb tips to the nock, rebuilt every frame. */
    static Mesh strings(Points points, Vector3d nock) {
        Builder b = new Builder();
        tube(b, points.tipLeft(), nock, STRING_RADIUS);
        tube(b, points.tipRight(), nock, STRING_RADIUS);
        return b.build();
    }

    /** The arrow: a shaft from the nock to the head, and the skull carried at the head. */
    static List<Mesh> arrow(Points points, Vector3d nock) {
		double back = points.nock().z - nock.z;
		// The head moves back as far as the nock, but never past z = SKULL_STOP, and never forward
		// when it already starts behind it. With lab points the head starts at z 0.46, so it can
		// move back only 0.08. It parks at 0.38 from a draw of about 0.06.
		Vector3d head = new Vector3d(points.head()).sub(0, 0, Math.min(back, Math.max(0, points.head().z - SKULL_STOP)));
		Builder shaft = new Builder();
		// The shaft stops 0.078 short of the skull's centre, which is inside its 0.13 radius, so
		// the shaft end stays hidden.
		tube(shaft, nock, new Vector3d(head).add(0, 0, -0.078), ARROW_SHAFT);
		Mesh s = skull();
		// The skull mesh is shared and cached, so positions are copied before moving. Normals and
		// UVs do not change with a translation and are reused.
		float[] moved = s.pos().clone();
		for (int i = 0; i < moved.length; i += 3) {
			moved[i] += (float) head.x;
			moved[i + 1] += (float) head.y;
			moved[i + 2] += (float) head.z;
		}
		return List.of(shaft.build(), new Mesh(moved, s.nor(), s.uv()));
	}

	/** The heart: a parametric heart outline, extruded with bevels and laid flat. */
	static void heart(Builder b) {
        List<double[]> outline = new ArrayList<>();
        for (int i = 0; i < HEART_POINTS; i++) {
            double t = (double) i / HEART_POINTS * Math.PI * 2.0;
            double x = 16 * Math.pow(Math.sin(t), 3) * HEART_SCALE;
            // The t = 0 sample is the top cleft at y 0.1075; t = pi is the point at y -0.2115. The
            // widest x is ±0.232.
            double y = HEART_SCALE * (13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t)) + HEART_LIFT;
            outline.add(new double[]{x, y});
        }
		// The half turn back about x sends outline y to -z and extrusion depth to +y, so the heart
		// lies flat with its point toward +z.
		extrude(b, outline, HEART_DEPTH, HEART_BEVEL, HEART_BEVEL_SIZE, new Matrix4f().rotateX(-(float) Math.PI / 2));
	}

    /** Two bones per limb, root to joint and joint to tip, with a small gap at the joint. */
    private static void bones(Builder b, Vector3d root, Vector3d joint, Vector3d tip) {
        // The gap follows the whole root-to-tip direction, half on each side of the joint. Root
        // and tip must differ, or normalising gives NaN.
        Vector3d rail = new Vector3d(tip).sub(root).normalize().mul(BONE_GAP / 2);
        bone(b, root, new Vector3d(joint).sub(rail));
        bone(b, new Vector3d(joint).add(rail), tip);
    }

    /** One bone: a shaft with two lobes and a notch at each end, extruded and placed along the span. */
    static void bone(Builder b, Vector3d base, Vector3d tip) {
        Vector3d span = new Vector3d(tip).sub(base);
        // Each end uses hook = 0.1012 of length, so spans shorter than about 0.2 make the two ends
        // overlap.
        double len = span.length(), under = BONE_LOBE, ridge = BONE_SPREAD,
                below = BONE_SHAFT, hook = BONE_LOBE * BONE_FLARE, cut = BONE_NOTCH;
        List<double[]> o = new ArrayList<>();
        o.add(new double[]{hook, below});          // root end
        lobe(o, under, ridge, 70, 200);
        o.add(new double[]{under * cut, 0});       // notch between the root lobes
        lobe(o, under, -ridge, 160, 290);
        o.add(new double[]{hook, -below});
        o.add(new double[]{len - hook, -below});   // tip end
        lobe(o, len - under, -ridge, 250, 380);
        o.add(new double[]{len - under * cut, 0});
        lobe(o, len - under, ridge, -20, 110);
        o.add(new double[]{len - hook, below});
        Matrix4f place = new Matrix4f().translate((float) base.x, (float) base.y, (float) base.z)
                .rotateY((float) Math.atan2(-span.z, span.x))   // local +x lands on the span
                .rotateX(-(float) Math.PI / 2);                 // local z (thickness) stands up
        extrude(b, o, BONE_DEPTH, BONE_BEVEL, BONE_BEVEL * 0.8, place);
    }

    private static void lobe(List<double[]> outline, double cx, double oy, // arc of points around a lobe centre
            double from, double to) {
        for (int i = 0; i <= BONE_ARC; i++) {
            // The angles are in degrees; BONE_ARC + 1 points include both ends of the arc.
            double t = Math.toRadians(from + (to - from) * i / BONE_ARC);
            outline.add(new double[]{cx + BONE_LOBE * Math.cos(t), oy + BONE_LOBE * Math.sin(t)});
        }
    }

    static Mesh skull() { // one mesh in lab units, moved to the arrow head by the caller
        // A race may build the skull twice; both builds give the same mesh and the later write
        // stays.
        Mesh m = skull;
        if (m == null) {
            Builder b = new Builder();
            double r = SKULL;
            Vector3d lj = new Vector3d(1, 0.92, 0.88);
            // The outer shell is squashed by (1, 0.92, 0.88) and carries mask UVs. The inner shell
            // and the teeth use the plain texel.
            sphere(b, r, 12, 8, new Vector3d(), lj, true);
            sphere(b, r * 0.80, 6, 4, new Vector3d(0, 0, 0), lj, false);
            for (double[] tooth : new double[][]{{-0.48, 0.34}, {0.0, 0.37}, {0.48, 0.34}})
                sphere(b, r * tooth[1], 6, 4, new Vector3d(tooth[0] * r, -0.74 * r, 0.42 * r), new Vector3d(1), false);
            skull = m = b.build();
        }
        return m;
    }

    /** Extrudes a closed 2D outline into a bevelled prism: back cap, front cap and three wall bands
        (back bevel, side, front bevel), each vertex pushed out along its bevel vector, then placed by {@code place}. */
    static void extrude(Builder b, List<double[]> outline, double depth, double bt, // outline depth bt bevelSize
                        double bevelSize, Matrix4f place) {
        List<double[]> contour = new ArrayList<>(outline);
        // After this the contour always has a negative ZombieBones.area, whatever order it arrived
        // in, so caps and walls face the same way for every outline. Zero-area outlines are
        // reversed too.
        if (ZombieBones.area(contour) >= 0)
            Collections.reverse(contour);                // force a consistent winding
        int n = contour.size();
        double[][] move = new double[n][];
        for (int i = 0; i < n; i++)
            move[i] = ZombieBones.bevelVec(contour.get(i), contour.get((i + n - 1) % n), contour.get((i + 1) % n));
        // Layers run: back bevel, back edge grown by bevelSize, front edge grown, front bevel.
        // They are centred on zero by the -depth/2 below. For the heart that gives z -0.05, -0.02,
        // 0.02, 0.05, so 0.1 thick in all.
        double[] zs = {-bt, 0, depth, depth + bt};
        double[] grow = {0, bevelSize, bevelSize, 0};
        double[][][] layer = new double[4][n][];
        Vector3f v = new Vector3f();
        for (int s = 0; s < 4; s++)
            for (int i = 0; i < n; i++) {
                double[] c = contour.get(i);
                place.transformPosition((float) (c[0] + move[i][0] * grow[s]),
                        (float) (c[1] + move[i][1] * grow[s]),
                        (float) (zs[s] - depth / 2), v);
                layer[s][i] = new double[]{v.x, v.y, v.z};
            }
        List<int[]> faces = ZombieBones.triangulate(contour);
        for (int[] f : faces)
            b.tri(layer[0][f[2]], layer[0][f[1]], layer[0][f[0]]);   // back cap
        for (int[] f : faces)
            b.tri(layer[3][f[0]], layer[3][f[1]], layer[3][f[2]]);   // front cap
        for (int i = n - 1; i >= 0; i--) { // wall band between point i and point i-1
            int cur = i, prev = i - 1 < 0 ? n - 1 : i - 1;
            for (int s = 0; s < 3; s++) {
                double[] aCur = layer[s][cur], aPrev = layer[s][prev], bPrev = layer[s + 1][prev], bCur = layer[s + 1][cur];
                b.tri(aCur, aPrev, bCur);
                b.tri(aPrev, bPrev, bCur);
            }
        }
    }

    static void tube(Builder b, Vector3d a, Vector3d to, double r) { // open tube of TUBE_SIDES sides
        Vector3d t = new Vector3d(to).sub(a).normalize();
        double ax = Math.abs(t.x), ay = Math.abs(t.y), az = Math.abs(t.z);
        double m = Double.MAX_VALUE;
        Vector3d ref = new Vector3d();
        // The reference axis is the one least aligned with the tube, with ties going to the later
        // axis. This keeps the cross product well away from zero. The two endpoints must differ.
        if (ax <= m) {
            m = ax;
            ref.set(1, 0, 0);
        }
        if (ay <= m) {
            m = ay;
            ref.set(0, 1, 0);
        }
        if (az <= m) {
            ref.set(0, 0, 1);
        }
        Vector3d seed = new Vector3d(t).cross(ref).normalize();
        Vector3d N = new Vector3d(t).cross(seed), B = new Vector3d(t).cross(N);
        // Each ring repeats its first vertex at a full turn, so TUBE_SIDES quads close the tube.
        // The ends stay open.
        int ring = TUBE_SIDES + 1;
        double[][] vp = new double[2 * ring][], vn = new double[2 * ring][];
        for (int end = 0; end <= 1; end++) {
            Vector3d P = end == 0 ? a : to;
            for (int j = 0; j <= TUBE_SIDES; j++) {
                double ang = (double) j / TUBE_SIDES * Math.PI * 2.0;
                double cs = Math.sin(ang), sn = -Math.cos(ang);
                // The ring starts at -N and turns toward +B.
                Vector3d nn = new Vector3d(N).mul(sn).add(new Vector3d(B).mul(cs)).normalize();
                vp[end * ring + j] = new double[]{P.x + r * nn.x, P.y + r * nn.y, P.z + r * nn.z};
                vn[end * ring + j] = new double[]{nn.x, nn.y, nn.z};
            }
        }
        for (int j = 1; j <= TUBE_SIDES; j++) {
            int[] ids = {j - 1, ring + j - 1, ring + j, j};
            b.quad(new double[][]{vp[ids[0]], vp[ids[1]], vp[ids[2]], vp[ids[3]]},
                    new double[][]{vn[ids[0]], vn[ids[1]], vn[ids[2]], vn[ids[3]]}, null);
        }
    }

    /** UV sphere of radius r scaled per axis and centred at {@code at}; pole rows become triangles.
        Masked spheres carry their own UVs, the rest use the plain mask texel. */
    static void sphere(final Builder b, final double r, final int meridians, final int bands,
            final Vector3d at, final Vector3d scale, final boolean masked) {
        double[][][] p = new double[bands + 1][meridians + 1][];
        double[][][] n = new double[bands + 1][meridians + 1][];
        double[][][] uv = new double[bands + 1][meridians + 1][];
        for (int iy = 0; iy <= bands; iy++) {
            double v = (double) iy / bands;
            for (int ix = 0; ix <= meridians; ix++) {
                double u = (double) ix / meridians;
                double x = -Math.cos(u * Math.PI * 2) * Math.sin(v * Math.PI);
                double y = Math.cos(v * Math.PI);
                double z = Math.sin(u * Math.PI * 2) * Math.sin(v * Math.PI);
                p[iy][ix] = new double[]{at.x + x * r * scale.x, at.y + y * r * scale.y, at.z + z * r * scale.z};
                // Dividing by the scale keeps normals perpendicular on a squashed sphere. The
                // guard skips normalising a zero vector.
                Vector3d nn = new Vector3d(x / scale.x, y / scale.y, z / scale.z);
                if (nn.lengthSquared() > 1e-18)
                    nn.normalize();
                n[iy][ix] = new double[]{nn.x, nn.y, nn.z};
                uv[iy][ix] = masked ? new double[]{u, v} : null;
            }
        }
        for (int iy = 0; iy < bands; iy++)
            for (int ix = 0; ix < meridians; ix++) {
                // Pole rows collapse to one point, so the first and last bands repeat their last
                // corner. That makes them triangles, as Mesh.triangles counts them. This needs
                // bands of at least 2.
                int[][] q = iy == 0
                        ? new int[][]{{iy, ix}, {iy + 1, ix}, {iy + 1, ix + 1}, {iy + 1, ix + 1}}
                        : iy == bands - 1
                        ? new int[][]{{iy, ix + 1}, {iy, ix}, {iy + 1, ix + 1}, {iy + 1, ix + 1}}
                        : new int[][]{{iy, ix + 1}, {iy, ix}, {iy + 1, ix}, {iy + 1, ix + 1}};
                double[][] qp = new double[4][], qn = new double[4][], qu = masked ? new double[4][] : null;
                for (int k = 0; k < 4; k++) {
                    qp[k] = p[q[k][0]][q[k][1]];
                    qn[k] = n[q[k][0]][q[k][1]];
                    if (masked)
                        qu[k] = uv[q[k][0]][q[k][1]];
                }
                b.quad(qp, qn, qu);
            }
    }

    /** Collects quads as per-vertex position, normal and uv; triangles are quads with a repeated last vertex. */
    static final class Builder {
        private final List<float[]> pos = new ArrayList<>(), nor = new ArrayList<>(), uv = new ArrayList<>();

        void tri(double[] a, double[] b, double[] c) {
            double[] nor = ZombieBones.faceNormal(a, b, c);
            // The flat face normal is shared by all corners, and c is repeated to fill the quad.
            quad(new double[][]{a, b, c, c}, new double[][]{nor, nor, nor, nor}, null);
        }

        void quad(double[][] p, double[][] n, double[][] uvs) {
            for (int k = 0; k < 4; k++) {
                pos.add(new float[]{(float) p[k][0], (float) p[k][1], (float) p[k][2]});
                nor.add(new float[]{(float) n[k][0], (float) n[k][1], (float) n[k][2]});
                // Without UVs a vertex samples the plain mask texel.
                uv.add(uvs == null ? new float[]{WHITE_U, WHITE_V} : new float[]{(float) uvs[k][0], (float) uvs[k][1]});
            }
        }

        Mesh build() {
            // There is one normal per position and two UV floats per vertex.
            float[] pos = new float[this.pos.size() * 3], nor = new float[pos.length], uv = new float[this.uv.size() * 2];
            for (int i = 0; i < this.pos.size(); i++) {
                System.arraycopy(this.pos.get(i), 0, pos, i * 3, 3);
                System.arraycopy(this.nor.get(i), 0, nor, i * 3, 3);
                System.arraycopy(this.uv.get(i), 0, uv, i * 2, 2);
            }
            return new Mesh(pos, nor, uv);
        }
    }

    /** Maps lab units into the model frame: scaled down and turned half a turn about y. */
    static Matrix4f labToModel(Matrix4f pose) {
        // 12 pixels per lab unit times 0.75 gives the usual 16 pixels per model unit. The half
        // turn about y negates x and z, undoing the negation in fromPivots.
        return new Matrix4f(pose).scale(0.75f).rotateY((float) Math.PI);
    }

	/** Writes every mesh as full-bright vertices in the given colour, transformed by the pose mapped to the model frame. */
    private static void emit(PoseStack.Pose pose, VertexConsumer buffer, List<Mesh> parts, int argb) {
        Matrix4f m = labToModel(pose.pose());
        // The normal matrix scales by the inverse of the 0.75 scale, so normals are normalised
        // again below. Near-zero ones are left as they are.
        Matrix3f n = m.normal(new Matrix3f());
        Vector3f p = new Vector3f(), q = new Vector3f();
        for (Mesh mesh : parts) {
            float[] pos = mesh.pos(), nor = mesh.nor(), uv = mesh.uv();
            for (int i = 0, t = 0; i < pos.length; i += 3) {
                m.transformPosition(pos[i], pos[i + 1], pos[i + 2], p);
                n.transform(nor[i], nor[i + 1], nor[i + 2], q);
                if (q.lengthSquared() > 1e-12f) q.normalize();
                // 15728880 is the packed full-bright light value, so lighting never dims the bow.
                buffer.addVertex(p.x, p.y, p.z).setColor(argb)
                        .setUv(uv[t], uv[t + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                        .setNormal(q.x, q.y, q.z);
                t += 2;
            }
        }
    }

	/** Submits the bow: through the dissolve when it takes it, else as plain translucent geometry without the
	    reiatsu shader, else as one special node. */
	static void submit(GeoBone anchor, PoseStack stack, SubmitNodeCollector tasks, ReiatsuProfileSnapshot profile,
			ReiatsuRenderContext context, double distanceSq, ReiatsuLightAnchor light, View view) {
		Points points = Points.of(anchor);
		// A missing heart child pivot draws nothing.
		if (points == null) return;
		List<Mesh> parts = frame(points, view);
		// When the dissolve takes the parts, nothing else is submitted this frame.
		if (ZombieBowDissolve.submitted(view.holderId(), stack, tasks, context, distanceSq,
				parts.stream().map(m -> new float[][]{m.pos(), m.nor(), m.uv()}).toList()))
			return;
        if (!ReiatsuShaderClient.isActive()) {
            tasks.submitCustomGeometry(stack, RenderTypes.entityTranslucent(MASK),
                    (pose, buffer) -> emit(pose, buffer, parts, FALLBACK_ARGB));
            return;
        }
        ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                ReiatsuReduxRouting.ZOMBIE_BOW, profile, 0x1C2A63);
        // The pose is copied so later pushes and pops on the stack do not move the submitted node.
        tasks.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, new ReiatsuSubmitNode(stack.last().copy(),
                MASK, material, context,
                (pose, buffer) -> emit(pose, buffer, parts, 0xFFFFFFFF),
                distanceSq, "zombie_bow|" + context,
                ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(), light));
    }
}
