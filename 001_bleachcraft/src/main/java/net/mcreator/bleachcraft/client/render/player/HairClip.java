package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cuts hair geometry against the boxes of a worn helmet.
 * <p>
 * Every quad is tested in head space against the helmet's box volumes: parts wholly inside are dropped, parts wholly
 * outside pass through untouched, and quads that straddle a box surface are subdivided and clipped along it.
 */
final class HairClip {
    /** Edge length below which the subdivider stops splitting and clips the cell directly. */
    private static final float LEAF = 1f / 32f;
    /** Upper bound on how far a box's "beside" padding widens the shell volume. */
    static final float SHELL_REACH = 3f / 32f;
    private static final int MAX_DEPTH = 12;
    private static final int BISECTIONS = 10;

    private HairClip() {
    }

    /** How the worn helmet claims its volume. */
    enum Mode {
        /** Hair is cut against the boxes plus their "beside" padding. */
        BESIDE,
        /** Hair is cut against the boxes themselves only. */
        UNDER,
        /** No clipping at all. */
        NONE;

        static Mode named(String word) {
            // Unknown words throw IllegalArgumentException from valueOf; case does not matter.
            return valueOf(word.toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Everything a helmet's clip setting asks for: either a plain mode string, or an object with an optional mode and
     * optional "keep" and "hide" name lists.
     */
    record Style(Mode mode, java.util.Set<String> keep, java.util.Set<String> hide) {
        /** BESIDE with no keep or hide names. */
        static final Style DEFAULT = new Style(Mode.BESIDE, java.util.Set.of(), java.util.Set.of());

        /** A mode string, or {"mode": "beside|under|none", "keep": [...], "hide": [...]}. */
        static Style parse(com.google.gson.JsonElement json) {
            if (json.isJsonPrimitive()) return new Style(Mode.named(json.getAsString()), java.util.Set.of(), java.util.Set.of());
            var obj = json.getAsJsonObject();
            return new Style(obj.has("mode") ? Mode.named(obj.get("mode").getAsString()) : Mode.BESIDE,
                    names(obj, "keep"), names(obj, "hide"));
        }

        private static java.util.Set<String> names(com.google.gson.JsonObject obj, String key) {
            var out = new java.util.HashSet<String>();
            if (obj.has(key)) obj.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
            // The returned set is immutable and holds each name once.
            return java.util.Set.copyOf(out);
        }
    }

    /** A solid that hair quads may come to rest inside (head space). */
    interface Shape {
        /** True if the point (head space) is inside. */
        boolean contains(Vector3f headPoint);

        /** Conservative overlap against the bounds of the given points, in the same frame as above. */
        boolean mayOverlap(Vector3f[] points);
    }

    /** An axis-aligned box in its own local frame; {@code toLocal} maps head space into that frame. {@code beside} > 0
     * asks for extra padding around the box in X and Z. */
    record Box(Vector3f min, Vector3f max, Matrix4f toLocal, Matrix4f fromLocal, float beside) implements Shape {
        private Vector3f local(Vector3f p) {
            return toLocal.transformPosition(new Vector3f(p));
        }

        @Override
        public boolean contains(Vector3f p) {
            Vector3f l = local(p);
            return l.x >= min.x && l.x <= max.x && l.y >= min.y && l.y <= max.y && l.z >= min.z && l.z <= max.z;
        }

        @Override
        public boolean mayOverlap(Vector3f[] points) {
            // The bounds start inverted so the first point sets both ends.
            Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
            for (Vector3f p : points) {
                Vector3f l = local(p);
                lo.min(l);
                hi.max(l);
            }
            // Testing only the bounds of the transformed points may report overlap that is not
            // there, but never misses a real one.
            return lo.x <= max.x && hi.x >= min.x && lo.y <= max.y && hi.y >= min.y && lo.z <= max.z && hi.z >= min.z;
        }

        /** A copy padded {@code reach} out in X and Z only; the top and bottom planes do not move. */
        Box widened(float reach) {
            // The widened copy has zero padding so it is never widened again.
            return new Box(new Vector3f(min).sub(reach, 0f, reach), new Vector3f(max).add(reach, 0f, reach),
                    toLocal, fromLocal, 0f);
        }
    }

    /** A union of shapes: a point is inside when it is inside ANY shape. */
    record Volume(List<Shape> shapes) {
        boolean contains(Vector3f headPoint) {
            for (Shape shape : shapes) if (shape.contains(headPoint)) return true;
            return false;
        }
    }

    /** What hair clips against: the hair volume for ordinary parts, the shell volume for shell parts. Padded boxes are
     * widened by {@code min(beside, SHELL_REACH)} in the shell volume and by the full {@code beside} in the hair volume. */
    record Clip(Volume hair, Volume shell, java.util.Set<String> keep, java.util.Set<String> hide) {
        Clip(Volume hair, Volume shell) {
            this(hair, shell, java.util.Set.of(), java.util.Set.of());
        }

        /** The clip for the given boxes under the helmet's style, or null for "draw untouched". */
        static Clip of(List<Shape> boxes, Mode mode) {
            return of(boxes, new Style(mode, java.util.Set.of(), java.util.Set.of()));
        }

        static Clip of(List<Shape> boxes, Style style) {
            Mode mode = style.mode();
            // Null here tells the caller to draw hair untouched, both for NONE and for a helmet
            // with no boxes.
            if (mode == Mode.NONE || boxes.isEmpty()) return null;
            var shellBoxes = new ArrayList<Shape>(boxes);
            var hairBoxes = new ArrayList<Shape>(boxes);
            for (Shape box : boxes) {
                // Only Box shapes with positive padding get widened copies; the originals stay in
                // both lists, so padding adds volume and never removes it.
                if (!(box instanceof Box b) || !(b.beside() > 0f)) continue;
                // The shell padding is capped, e.g. beside 4/16 gives 3/32 in the shell but the
                // full 4/16 in the hair volume.
                shellBoxes.add(b.widened(Math.min(SHELL_REACH, b.beside())));
                hairBoxes.add(b.widened(b.beside()));
            }
            // UNDER keeps only the bare boxes for hair, but the shell volume still uses the capped
            // padding.
            return new Clip(new Volume(List.copyOf(mode == Mode.BESIDE ? hairBoxes : boxes)),
                    new Volume(List.copyOf(shellBoxes)), style.keep(), style.hide());
        }
    }

    /** Box elements from a helmet's JSON, with X mirrored and units converted from pixels to blocks. */
    static List<Shape> parse(JsonArray elements) {
        var out = new ArrayList<Shape>();
        for (JsonElement e : elements) {
            var box = e.getAsJsonObject();
            float[] from = floats(box.getAsJsonArray("origin"));
            float[] size = floats(box.getAsJsonArray("size"));
            float inf = box.has("inflate") ? box.get("inflate").getAsFloat() : 0f;
            // Negative padding is clamped to zero, which Clip.of treats as no padding.
            float beside = box.has("beside") ? Math.max(0f, box.get("beside").getAsFloat()) / 16f : 0f;
            // X is mirrored, so the box's low X corner comes from the far end origin + size;
            // inflate grows every side before the divide by 16.
            Vector3f a = new Vector3f(-(from[0] + size[0]) - inf, from[1] - inf, from[2] - inf).div(16f);
            Vector3f b = new Vector3f(-from[0] + inf, from[1] + size[1] + inf, from[2] + size[2] + inf).div(16f);
            // The bone's rotation applies first, then the box's own
            Matrix4f world = new Matrix4f();
            if (box.has("bone")) world.mul(turn(box.getAsJsonObject("bone")));
            world.mul(turn(box));
            // The inverse is taken once here so every contains test only needs one transform.
            out.add(new Box(a, b, new Matrix4f(world).invert(), world, beside));
        }
        return List.copyOf(out);
    }

    /** Rotation about the part's pivot. */
    private static Matrix4f turn(JsonObject part) {
        float[] origin = part.has("pivot") ? floats(part.getAsJsonArray("pivot")) : new float[3];
        float[] euler = part.has("rotation") ? floats(part.getAsJsonArray("rotation")) : new float[3];
        // The pivot X is negated to match the mirrored box coordinates.
        Vector3f o = new Vector3f(-origin[0], origin[1], origin[2]).div(16f);
        // X and Y angles are negated for the same mirroring; Z keeps its sign because mirroring X
        // flips the sense of rotation about X and Y but not Z.
        Quaternionf q = new Quaternionf().rotateZ((float) Math.toRadians(euler[2]))
                .rotateY((float) Math.toRadians(-euler[1])).rotateX((float) Math.toRadians(-euler[0]));
        // Translating to the pivot, rotating, and translating back turns about the pivot instead
        // of the origin.
        return new Matrix4f().translate(o).rotate(q).translate(new Vector3f(o).negate());
    }

    private static float[] floats(JsonArray array) {
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /** Whether a part is large enough to count as a shell: at least 7.5 wide, 7.5 deep and 5 high. */
    static boolean isShell(float width, float height, float depth) {
        // Sizes are taken in the same units as the caller passes; all three limits must hold.
        return width >= 7.5f && depth >= 7.5f && height >= 5f;
    }

    /** A cutter that clips quads drawn in {@code headFrame} against the clip's volumes. */
    static Cutter cutter(VertexConsumer target, Matrix4f headFrame, Clip clip) {
        // The cutter stores the inverse so it can carry drawn positions back into head space.
        return new Cutter(target, new Matrix4f(headFrame).invert(), clip);
    }

    /** A cutter that uses the same volume for hair and shell. */
    static Cutter cutter(VertexConsumer target, Matrix4f headFrame, Volume volume) {
        return cutter(target, headFrame, new Clip(volume, volume));
    }

    /** Collects vertices into quads and passes each quad on to the target, cut against the active volume. */
    static final class Cutter implements VertexConsumer {
        private final VertexConsumer target;
        private final Matrix4f toHead;
        private final Clip clip;

        /** Which of the clip's two volumes the quads pass through right now. */
        private Volume volume;

        private final float[][] position = new float[4][3];
        private final float[][] normal = new float[4][3];
        private final float[][] uv = new float[4][2];
        private final int[] colour = new int[4];
        private final int[] overlay = new int[4];
        private final int[] light = new int[4];
        private final Vector3f[] head = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        private int count;

        private Cutter(VertexConsumer target, Matrix4f toHead, Clip clip) {
            this.target = target;
            this.toHead = toHead;
            this.clip = clip;
            // Quads pass through the hair volume until shell(true) is called.
            this.volume = clip.hair();
        }

        VertexConsumer target() {
            return target;
        }

        Clip clip() {
            return clip;
        }

        /** Switch between the shell and hair volumes for the following quads; pending vertices are flushed first. */
        void shell(boolean shell) {
            // Flushing first keeps the quad being collected clipped against the volume that was
            // active when it was drawn.
            flush();
            this.volume = shell ? clip.shell() : clip.hair();
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A finished quad is only cut when the fifth vertex arrives, because its attribute
            // setters land on the last vertex after addVertex; flush() handles the final quad.
            if (count == 4) {
                cutQuad();
                count = 0;
            }
            int i = count++;
            position[i][0] = x;
            position[i][1] = y;
            position[i][2] = z;
            // Attributes are reset per vertex so that a caller skipping a setter does not inherit
            // values from the previous quad.
            colour[i] = -1;
            overlay[i] = 0;
            light[i] = 0;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packed as ARGB to match the int form taken by setColor(int).
            colour[count - 1] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            colour[count - 1] = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            uv[count - 1][0] = u;
            uv[count - 1][1] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            overlay[count - 1] = u & 0xFFFF | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            light[count - 1] = u & 0xFFFF | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            normal[count - 1][0] = x;
            normal[count - 1][1] = y;
            normal[count - 1][2] = z;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        /** Passes on pending vertices: a complete quad is cut, an incomplete one is emitted as-is. */
        void flush() {
            // A partial quad cannot be clipped bilinearly, so its vertices pass through uncut.
            if (count == 4) cutQuad(); else for (int i = 0; i < count; i++) emit(i);
            count = 0;
        }

        private void cutQuad() {
            // Clipping happens in head space, while vertices stay in the frame they were drawn in;
            // cell coordinates (a,b) map between the two.
            for (int i = 0; i < 4; i++) toHead.transformPosition(position[i][0], position[i][1], position[i][2], head[i]);
            var near = new ArrayList<Shape>(volume.shapes().size());
            // Shapes whose bounds miss the quad are dropped once here so the subdivider only tests
            // the rest.
            for (Shape shape : volume.shapes()) if (shape.mayOverlap(head)) near.add(shape);
            if (near.isEmpty()) {
                for (int i = 0; i < 4; i++) emit(i);
                return;
            }
            // The whole quad starts as the unit cell (0..1, 0..1) in the corner order used by
            // lerp.
            cell(near, 0f, 1f, 0f, 1f, 0);
        }

        private void cell(List<Shape> near, float a0, float a1, float b0, float b1, int depth) {
            Vector3f[] corner = {at(a0, b0), at(a1, b0), at(a1, b1), at(a0, b1)};
            List<Shape> touching = new ArrayList<>(near.size());
            for (Shape s : near) {
                if (!s.mayOverlap(corner)) continue;
                // One fully-contained cell is dropped whole, even if other shapes only touch it,
                // since the volume is a union and any shape covering all four corners hides it.
                if (s.contains(corner[0]) && s.contains(corner[1]) && s.contains(corner[2]) && s.contains(corner[3])) return;
                touching.add(s);
            }
            if (touching.isEmpty()) {
                emitPolygon(new float[][]{{a0, b0}, {a1, b0}, {a1, b1}, {a0, b1}}, 4);
                return;
            }
            // Lengths are measured in head space, so LEAF is in blocks, not in cell coordinates.
            float xLen = corner[0].distance(corner[1]), zLen = corner[0].distance(corner[3]);
            // Splitting stops at MAX_DEPTH even above LEAF size, so a huge quad still ends in at
            // most 2^12 cells per branch; the negated comparison also sends NaN lengths straight
            // to clipLeaf.
            if (depth < MAX_DEPTH && !(Math.max(xLen, zLen) <= LEAF)) {
                // split across the longer edge
                if (xLen >= zLen) {
                    float am = (a0 + a1) / 2;
                    cell(touching, a0, am, b0, b1, depth + 1);
                    cell(touching, am, a1, b0, b1, depth + 1);
                } else {
                    float bm = (b0 + b1) / 2;
                    cell(touching, a0, a1, b0, bm, depth + 1);
                    cell(touching, a0, a1, bm, b1, depth + 1);
                }
            } else clipLeaf(new Volume(touching), a0, a1, b0, b1);
        }

        /** Keeps the part of a leaf cell outside the volume: outside corners are kept, and each edge that crosses the
         * surface is bisected to find the crossing point. */
        private void clipLeaf(Volume touching, float a0, float a1, float b0, float b1) {
            float[][] ring = {{a0, b0}, {a1, b0}, {a1, b1}, {a0, b1}};
            float[][] kept = new float[8][];
            int n = 0;
            for (int i = 0; i < 4; i++) {
                float[] p = ring[i], q = ring[(i + 1) % 4];
                boolean pIn = touching.contains(at(p[0], p[1]));
                boolean qIn = touching.contains(at(q[0], q[1]));
                if (!pIn) kept[n++] = p;
                if (pIn != qIn) {
                    // near tracks the inside end and far the outside end, so the crossing kept
                    // after bisection lies just outside the volume; after 10 halvings it is within
                    // 1/1024 of the edge length.
                    float near = pIn ? 0f : 1f, far = pIn ? 1f : 0f;
                    for (int bisection = 0; bisection < BISECTIONS; bisection++) {
                        float mid = (near + far) / 2;
                        if (touching.contains(at(p[0] + (q[0] - p[0]) * mid, p[1] + (q[1] - p[1]) * mid))) near = mid; else far = mid;
                    }
                    // Each of the four edges adds at most its outside corner and one crossing, so
                    // kept never needs more than 8 slots.
                    kept[n++] = new float[]{p[0] + (q[0] - p[0]) * far, p[1] + (q[1] - p[1]) * far};
                }
            }
            // Fewer than three kept points means the leaf is all inside or only grazes the
            // surface, and it is dropped.
            if (n >= 3) emitPolygon(kept, n);
        }

        /** Emits a convex polygon as a fan of quads, repeating the last vertex when only a triangle is left. */
        private void emitPolygon(float[][] poly, int n) {
            // Each step consumes two new vertices into one quad; with n = 5 the fan emits
            // (0,1,2,3) then (0,3,4,4), the repeated vertex making a degenerate triangle-shaped
            // quad.
            for (int i = 1; i + 1 < n; i += 2) {
                float[] four = i + 2 < n ? poly[i + 2] : poly[i + 1];
                emitAt(poly[0]);
                emitAt(poly[i]);
                emitAt(poly[i + 1]);
                emitAt(four);
            }
        }

        /** Bilinear cell coordinates to a head-space position on the current quad. */
        private Vector3f at(float a, float b) {
            return bilinear(head[0], head[1], head[2], head[3], a, b);
        }

        /** Emits a vertex with position, UV and normal interpolated at (a,b); colour, overlay and light come from the
         * first vertex. */
        private void emitAt(float[] ab) {
            float a = ab[0], b = ab[1];
            target.addVertex(lerp(position, 0, a, b), lerp(position, 1, a, b), lerp(position, 2, a, b),
                    colour[0], lerp(uv, 0, a, b), lerp(uv, 1, a, b),
                    overlay[0], light[0], lerp(normal, 0, a, b), lerp(normal, 1, a, b), lerp(normal, 2, a, b));
        }

        private void emit(int i) {
            target.addVertex(position[i][0], position[i][1], position[i][2], colour[i], uv[i][0], uv[i][1],
                    overlay[i], light[i], normal[i][0], normal[i][1], normal[i][2]);
        }

        // Quad corners in order (0,0) (1,0) (1,1) (0,1)
        private static float lerp(float[][] v, int k, float a, float b) {
            float bot = v[0][k] + (v[1][k] - v[0][k]) * a;
            float top = v[3][k] + (v[2][k] - v[3][k]) * a;
            return bot + (top - bot) * b;
        }

        private static Vector3f bilinear(Vector3f v0, Vector3f v1, Vector3f v2, Vector3f v3, float a, float b) {
            Vector3f bot = new Vector3f(v0).lerp(v1, a);
            Vector3f top = new Vector3f(v3).lerp(v2, a);
            return bot.lerp(top, b);
        }
    }
}
