// Stand-in for the host (net.irisshaders.iris.vertices): the members the mods call; not the real library.
package net.irisshaders.iris.vertices;

import net.irisshaders.iris.vertices.views.QuadView;

import org.joml.Vector3f;

/** Face normals and tangents of quads. */
public final class NormalHelper {
    private NormalHelper() {
    }

    /** The unit normal of the quad, from the cross product of its diagonals. */
    public static void computeFaceNormal(Vector3f out, QuadView q) {
        float dx0 = q.x(2) - q.x(0), dy0 = q.y(2) - q.y(0), dz0 = q.z(2) - q.z(0);
        float dx1 = q.x(3) - q.x(1), dy1 = q.y(3) - q.y(1), dz1 = q.z(3) - q.z(1);
        out.set(dy0 * dz1 - dz0 * dy1, dz0 * dx1 - dx0 * dz1, dx0 * dy1 - dy0 * dx1);
        if (out.lengthSquared() > 0) {
            out.normalize();
        }
    }

    /** The packed unit tangent of the quad (along increasing u), with its handedness in w. */
    public static int computeTangent(float normalX, float normalY, float normalZ, QuadView q) {
        float e1x = q.x(1) - q.x(0), e1y = q.y(1) - q.y(0), e1z = q.z(1) - q.z(0);
        float e2x = q.x(2) - q.x(0), e2y = q.y(2) - q.y(0), e2z = q.z(2) - q.z(0);
        float du1 = q.u(1) - q.u(0), dv1 = q.v(1) - q.v(0);
        float du2 = q.u(2) - q.u(0), dv2 = q.v(2) - q.v(0);
        float determinant = du1 * dv2 - du2 * dv1;
        float r = determinant == 0 ? 1 : 1 / determinant;
        Vector3f tangent = new Vector3f(r * (dv2 * e1x - dv1 * e2x), r * (dv2 * e1y - dv1 * e2y), r * (dv2 * e1z - dv1 * e2z));
        Vector3f bitangent = new Vector3f(r * (du1 * e2x - du2 * e1x), r * (du1 * e2y - du2 * e1y), r * (du1 * e2z - du2 * e1z));
        Vector3f normal = new Vector3f(normalX, normalY, normalZ);
        tangent.sub(new Vector3f(normal).mul(normal.dot(tangent)));
        if (tangent.lengthSquared() > 0) {
            tangent.normalize();
        }
        float handedness = new Vector3f(normal).cross(tangent).dot(bitangent) < 0 ? -1 : 1;
        return NormI8.pack(tangent.x, tangent.y, tangent.z, handedness);
    }
}
