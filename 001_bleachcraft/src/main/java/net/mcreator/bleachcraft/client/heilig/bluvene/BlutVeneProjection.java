package net.mcreator.bleachcraft.client.heilig.bluvene;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.Arrays;

/** Projection of quads onto a part's baked faces: the face is picked by the quad's dominant normal
 * axis and texture coordinates come from a box-local planar mapping onto that face. */
public final class BlutVeneProjection {
    /** Minimum share of an axis in the normal before its face is accepted. */
    static final float MIN_AXIS = 0.2f;

    private BlutVeneProjection() {
    }

    /** Select a projection face by dominant axis; if that face is hidden, the next strongest axis is
     * tried as long as it still reaches {@link #MIN_AXIS}. Returns -1 when no face qualifies. */
    public static int pickFace(BlutVeneData data, BlutVeneData.PartId part, float nx, float ny, float nz) {
        float[] n = {nx, ny, nz};
        Integer[] order = {0, 1, 2};
        // Ties keep x before y before z because the sort is stable, so an exact diagonal normal
        // picks the lower axis.
        Arrays.sort(order, (a, b) -> Float.compare(Math.abs(n[b]), Math.abs(n[a]))); // stable
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero or NaN length fails this test, so the ratio below is never computed from it.
        if (!(length > 0f)) {
            return -1;
        }
        for (int axis : order) {
            if (Math.abs(n[axis]) / length < MIN_AXIS) {
                break; // later axes are weaker still
            }
            // Zero counts as positive, so a zero component maps to the +side face.
            BlutVeneData.Face face = data.face(part.ordinal(), axis, n[axis] >= 0 ? 1 : -1);
            if (!face.hidden()) {
                return face.index();
            }
        }
        return -1;
    }

    /** Map a position to the UV of {@code faceIndex} by keeping its progress across {@code src} (the
     * receiving box, or the part's own box when null) and applying it over the part's baked box. The
     * fixed coordinate is snapped to the face plane before the face's mapping is applied. */
    public static float[] st(BlutVeneData data, int faceIndex, BlutVeneOverlay.Box src, float x, float y, float z) {
        BlutVeneData.Face face = data.faces().get(faceIndex);
        BlutVeneData.Part part = data.parts().get(face.part());
        float[] p = {x, y, z};
        float[] r = new float[3];
        for (int k = 0; k < 3; k++) {
            float s0 = src == null ? part.min()[k] : src.min()[k];
            float s1 = src == null ? part.max()[k] : src.max()[k];
            // The span is floored at 1e-6 so a flat source box gives a large finite t instead of
            // dividing by zero.
            float t = (p[k] - s0) / Math.max(1e-6f, s1 - s0);
            // Example: x=1.5 in a source box 1..2 gives t=0.5, which lands at 4 on a part box
            // 2..6.
            r[k] = part.min()[k] + t * (part.max()[k] - part.min()[k]);
        }
        // Snapping after the remap keeps every corner on the face plane even when the source box
        // is offset or flat along that axis.
        r[face.axis()] = face.sign() > 0 ? part.max()[face.axis()] : part.min()[face.axis()];
        return face.st(r[0], r[1], r[2]);
    }

    /** Append the four vertices of a quad. The face is chosen from the normal of {@code rest},
     * oriented to point away from the centre of {@code src} (or of the part's box when null); UVs are
     * computed per corner from {@code rest} while positions come from {@code drawn}. Returns false
     * when the quad is degenerate or no face fits. */
    public static boolean appendQuad(BlutVeneData data, BlutVeneData.PartId part, BlutVeneOverlay.Box src,
                                     float[] drawn, float[] rest, FloatArrayList out) {
        float[] n = normal(rest);
        if (n == null) {
            return false;
        }
        float cx = 0;
        float cy = 0;
        float cz = 0;
        for (int v = 0; v < 4; v++) {
            cx += rest[v * 3] / 4f;
            cy += rest[v * 3 + 1] / 4f;
            cz += rest[v * 3 + 2] / 4f;
        }
        BlutVeneData.Part box = data.part(part);
        float[] lo = src == null ? box.min() : src.min();
        float[] hi = src == null ? box.max() : src.max();
        float ox = cx - (lo[0] + hi[0]) / 2f;
        float oy = cy - (lo[1] + hi[1]) / 2f;
        float oz = cz - (lo[2] + hi[2]) / 2f;
        // Flip the normal when it points toward the box centre, since the winding of rest alone
        // does not fix which side faces out.
        if (n[0] * ox + n[1] * oy + n[2] * oz < 0) {
            n[0] = -n[0];
            n[1] = -n[1];
            n[2] = -n[2];
        }
        int face = pickFace(data, part, n[0], n[1], n[2]);
        if (face < 0) {
            return false;
        }
        for (int v = 0; v < 4; v++) {
            // UVs come from the rest pose, so a deformed drawn quad keeps the texture of its
            // undeformed shape.
            float[] st = st(data, face, src, rest[v * 3], rest[v * 3 + 1], rest[v * 3 + 2]);
            out.add(drawn[v * 3]);
            out.add(drawn[v * 3 + 1]);
            out.add(drawn[v * 3 + 2]);
            out.add(st[0]);
            out.add(st[1]);
            // The face index is stored as a float in the third slot after the UV.
            out.add(face);
            out.add(0);
            // Remaining zero fields fill out the 15-float vertex stride.
            for (int k = 0; k < 8; k++) {
                out.add(0);
            }
        }
        return true;
    }

    // Unit normal of a quad, or null if it is degenerate.
    static float[] normal(float[] q) {
        float[] a = {q[0], q[1], q[2]};
        float[] b = {q[3], q[4], q[5]};
        float[] c = {q[6], q[7], q[8]};
        float[] d = {q[9], q[10], q[11]};
        // The diagonals of a quad cross to a normal even when one edge has collapsed.
        float[] n = BlutVeneOverlay.cross(BlutVeneOverlay.sub(c, a), BlutVeneOverlay.sub(d, b));
        float l = (float) Math.sqrt(BlutVeneOverlay.dot(n, n));
        if (l < 1e-6f) {
            // Parallel or zero diagonals fall back to the first two edges, which still serves a
            // triangle-like quad.
            n = BlutVeneOverlay.cross(BlutVeneOverlay.sub(b, a), BlutVeneOverlay.sub(c, a));
            l = (float) Math.sqrt(BlutVeneOverlay.dot(n, n));
        }
        return l < 1e-6f ? null : new float[]{n[0] / l, n[1] / l, n[2] / l};
    }
}
