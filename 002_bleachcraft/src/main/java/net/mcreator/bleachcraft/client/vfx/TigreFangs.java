package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreFrame;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMotion;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Tigre fang shots in the world.
 *
 * <p>
 * Each shot is the left or right fang bone of the res_ggio model, scaled down and
 * turned onto the shot's direction. The motion comes from {@code TigreMotion}; this
 * class only reads the model's quads and submits them as cutout geometry.
 */
final class TigreFangs {

    static final Identifier MODEL =
            Identifier.fromNamespaceAndPath("bleachcraft", "res_ggio");
    static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("bleachcraft", "gear/res_ggio.png");
    /** Distance from the fang's pivot to its point, in model units. */
    private static final double POINT = 9.0;

    /** One fang vertex, in model units relative to the bone pivot, with UV and normal. */
    private record Corner(double x, double y, double z, float u, float v, double nx, double ny, double nz) {}

    /** Baked fang vertices, cached per loaded model. */
    private static List<Corner> right;
    private static List<Corner> left;
    /**
     * Both caches are reset whenever a different baked model instance is returned, such as after a
     * reload.
     */
    private static BakedGeoModel cachedFor;

    private TigreFangs() {}

    /**
     * The fang's vertices at rest: each cube's pivot rotation applied, offset from
     * the bone pivot. {@code null} while the model is not loaded.
     */
    private static List<Corner> corners(final boolean pale) {
        BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(MODEL);
        // A missing or missingno model counts as not loaded, so draw skips the shot.
        if (model == null || model.isMissingno()) return null;
        if (model != cachedFor) {
            cachedFor = model;
            right = null;
            left = null;
        }
        // The left fang is used for pale shots, the right fang otherwise.
        List<Corner> have = pale ? left : right;
        if (have != null) return have;
        List<Corner> out = new ArrayList<>();
        // A missing or non-cuboid bone caches an empty list, which draw skips until the model
        // changes.
        GeoBone bone = (GeoBone) model.getBone(pale ? "fangLeft" : "fangRight").orElse(null);
        if (bone instanceof CuboidGeoBone cuboid) {
            for (GeoCube cube : cuboid.cubes) {
                // Each cube gets a fresh pose so one cube's rotation never carries into the next.
                PoseStack pose = new PoseStack();
                cube.translateToPivotPoint(pose);
                cube.rotate(pose);
                cube.translateAwayFromPivotPoint(pose);
                Matrix4f matrix = pose.last().pose();
                Matrix3f normal = pose.last().normal();
                for (GeoQuad quad : cube.quads()) {
                    // Only four-vertex quads are kept, so emit's flat vertex list stays in whole
                    // quads.
                    if (quad == null || quad.vertices().length != 4) continue;
                    Vector3f n = normal.transform(new Vector3f(
                            quad.normalX(), quad.normalY(), quad.normalZ()));
                    for (GeoVertex v : quad.vertices()) {
                        Vector3f p = matrix.transformPosition(v.posX(), v.posY(), v.posZ(), new Vector3f());
                        // Positions come out in blocks, so ×16 returns them to model units before
                        // taking off the pivot. Example: p.x 0.5 with pivot 8 gives 0.
                        out.add(new Corner(p.x * 16.0 - bone.pivotX(), p.y * 16.0 - bone.pivotY(),
                                p.z * 16.0 - bone.pivotZ(), v.texU(), v.texV(), n.x, n.y, n.z));
                    }
                }
            }
        }
        if (pale) left = out;
        else right = out;
        return out;
    }

    /** Each shot's fang is turned from pointing down onto its direction, its point at the shot position. */
    static void draw(final SubmitNodeCollector collector, final List<TigreMotion.Shot> shots,
            final Vec3 origin, final float yaw, final Vec3 camera) {
        if (shots.isEmpty()) return;
        List<double[]> verts = new ArrayList<>(); // x y z nx ny nz
        List<float[]> uvs = new ArrayList<>();
        // Blocks per model unit for the fang, used for both the corners and the point offset.
        double s = 0.0673828125;
        for (TigreMotion.Shot shot : shots) {
            List<Corner> corners = corners(shot.left());
            if (corners == null || corners.isEmpty()) continue;
            // A zero-length direction falls back to straight down, the fang's rest pose.
            double[] d = norm(shot.d());
            double[] q = fromTo(new double[]{0, -1, 0}, d);
            // The shot position is in model units, so it is divided by 16. The pivot sits POINT·s
            // back along d, which puts the tip on the shot.
            double[] at = new double[]{shot.p()[0] / 16.0 - d[0] * POINT * s,
                    shot.p()[1] / 16.0 - d[1] * POINT * s,
                    shot.p()[2] / 16.0 - d[2] * POINT * s};
            for (Corner c : corners) {
                double[] r = rotate(q, c.x, c.y, c.z);
                // Vertices are made camera-relative before submission.
                Vec3 w = TigreFrame.toWorld(new double[]{at[0] + r[0] * s, at[1] + r[1] * s, at[2] + r[2] * s}, origin, yaw).subtract(camera);
                Vec3 n = TigreFrame.dirToWorld(rotate(q, c.nx, c.ny, c.nz), yaw);
                verts.add(new double[]{w.x, w.y, w.z, n.x, n.y, n.z});
                uvs.add(new float[]{c.u, c.v});
            }
        }
        // Nothing is submitted when every shot was skipped.
        if (verts.isEmpty()) return;
        collector.submitCustomGeometry(new PoseStack(),
                RenderTypes.entityCutout(TEXTURE), (pose, buffer) -> emit(pose, buffer, verts, uvs));
    }

    private static void emit(final PoseStack.Pose pose,
            final VertexConsumer buffer,
            final List<double[]> verts, final List<float[]> uvs) {
        for (int i = 0; i < verts.size(); i++) {
            double[] v = verts.get(i);
            float[] uv = uvs.get(i);
            // 15728880 is full-bright packed light, so fangs ignore world lighting.
            buffer.addVertex(pose, (float) v[0], (float) v[1], (float) v[2])
                    .setColor(255, 255, 255, 255)
                    .setUv(uv[0], uv[1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, (float) v[3], (float) v[4], (float) v[5]);
        }
    }

    // --- unit quaternion plumbing (fromTo / rotate) -------------------------------------

    private static double[] norm(final double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Vectors shorter than 1e-12 are treated as straight down.
        return l > 1.0e-12 ? new double[]{v[0] / l, v[1] / l, v[2] / l} : new double[]{0, -1, 0};
    }

    /** Unit quaternion (x,y,z,w) rotating the unit vector a onto b. */
    static double[] fromTo(final double[] a, final double[] b) {
        // r is 1 + cos(angle); near 0, a and b are opposite and the cross product vanishes.
        double r = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + 1.0;
        double x, y, z;
        if (r < 1.0e-8) {
            r = 0.0;
            // For a half-turn, any axis perpendicular to a works; the larger component picks one
            // that is not zero.
            if (Math.abs(a[0]) > Math.abs(a[2])) { x = -a[1]; y = a[0]; z = 0; }
            else { x = 0; y = -a[2]; z = a[1]; }
        } else {
            // Example: a=(0,-1,0), b=(1,0,0) gives axis (0,0,1) and r=1, so after normalizing it
            // is a 90° turn about z.
            x = a[1] * b[2] - a[2] * b[1];
            y = a[2] * b[0] - a[0] * b[2];
            z = a[0] * b[1] - a[1] * b[0];
        }
        // Both inputs must be unit vectors for this to be a rotation from a to b.
        double l = Math.sqrt(x * x + y * y + z * z + r * r);
        return new double[]{x / l, y / l, z / l, r / l};
    }

    /** Rotate v by q. */
    static double[] rotate(final double[] q, final double vx, final double vy, final double vz) {
        double qx = q[0], qy = q[1], qz = q[2], qw = q[3];
        // Computes v' = v + w·t + q×t with t = 2(q×v), which needs a unit q.
        double tx = 2.0 * (qy * vz - qz * vy), ty = 2.0 * (qz * vx - qx * vz), tz = 2.0 * (qx * vy - qy * vx);
        return new double[]{vx + qw * tx + (qy * tz - qz * ty),
                vy + qw * ty + (qz * tx - qx * tz),
                vz + qw * tz + (qx * ty - qy * tx)};
    }
}
