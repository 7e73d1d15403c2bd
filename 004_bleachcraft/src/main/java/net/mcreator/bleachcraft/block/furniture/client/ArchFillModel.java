/*
 * Builds block-model geometry that fills the opening of a multi-block arch frame, textured from
 * the block state held by the fill block entity. quads() looks up the part's untextured faces in a
 * shared concurrent cache, computing them on a miss with the plain, round or pointed generator
 * chosen by design id, then textures them from the copied block's model. Each generator traces an
 * outline in whole-assembly pixel space, fans it into front and back triangles at z 16 and z 0
 * plus side walls, then clips every face to the part's 16-pixel cell and turns it by facing.
 * Nothing in this class removes cache entries except clear().
 */
package net.mcreator.bleachcraft.block.furniture.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.block.furniture.ArchBarsBlock;
import net.mcreator.bleachcraft.block.furniture.FurnitureAssemblies;
import net.mcreator.bleachcraft.block.furniture.PointedArch;
import net.mcreator.bleachcraft.block.furniture.RoofFillBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/** The fill triangulated into the arch frame's opening. */
public final class ArchFillModel {

    /**
     * The faces built for a key depend only on the part state, so the same geometry is stored
     * again for each distinct copied state.
     */
    private record Key(BlockState part, BlockState copied) {
    }

    /**
     * Points are in pixel units with a winding order that area() and the fan triangulation in
     * quads() both rely on; n is the face's unit normal.
     */
    private record Face(List<double[]> pts, double[] n) {
    }

    /**
     * Grows by one entry per distinct part and fill pair until clear() runs.
     */
    private static final Map<Key, List<Face>> CACHE = new ConcurrentHashMap<>();

    private ArchFillModel() {
    }

    /**
     * Later quads() calls then rebuild every face from the current assembly data.
     */
    public static void clear() {
        CACHE.clear();
    }

    /** Fill faces for one part of the arch, textured from the copied block's model. */
    public static List<BakedQuad> quads(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // An empty list results unless the block is an arch frame with FILL set and a
        // RoofFillBlockEntity sits at pos.
        if (!(state.getBlock() instanceof ArchBarsBlock bars)
                || !state.getValue(ArchBarsBlock.FILL)
                || !(level.getBlockEntity(pos) instanceof RoofFillBlockEntity be)) return List.of();
        // POINTED is checked before ROUND, so a design id in both sets gets the pointed outline;
        // any other id uses the plain arc in faces().
        List<Face> faces = CACHE.computeIfAbsent(new Key(state, be.fill()),
                k -> ArchBarsBlock.POINTED.contains(bars.design().id()) ? pointedFaces(bars, k.part())
                        : ArchBarsBlock.ROUND.contains(bars.design().id()) ? roundFaces(bars, k.part())
                        : faces(bars, k.part()));
        BlockStateModel model = Minecraft.getInstance().getModelManager()
                .getBlockStateModelSet().get(be.fill());
        List<BlockStateModelPart> parts = new ArrayList<>();
        // The fixed seed makes random or weighted model variants resolve to the same parts on
        // every call.
        model.collectParts(RandomSource.create(42L), parts);
        List<BakedQuad> out = new ArrayList<>();
        for (Face f : faces) {
            // The nearest axis direction drives culling, material lookup and UV projection; a wall
            // with normal (0.6, 0.8, 0) is treated as UP.
            Direction d = Direction.getApproximateNearest(f.n()[0], f.n()[1], f.n()[2]);
            // skip faces lying on the block boundary against a solid neighbour
            if (onBoundary(f, d)
                    && level.getBlockState(pos.relative(d)).isSolidRender()) continue;
            // Null only when the copied model has no quads at all, so the face is dropped.
            BakedQuad.MaterialInfo info = material(parts, d);
            if (info == null) continue;
            // Fans from vertex 0: a five-point face yields triangles (0,1,2), (0,2,3) and (0,3,4).
            // This holds because the triangles and quads clipped by half-planes stay convex.
            for (int i = 1; i + 1 < f.pts().size(); i++) {
                double[][] tri = {f.pts().get(0), f.pts().get(i), f.pts().get(i + 1)};
                out.add(quad(tri, d, info));
            }
        }
        return out;
    }

    /** Whether every corner of a face sits on the block boundary plane facing d. */
    private static boolean onBoundary(Face f, Direction d) {
        // Uses the axis ordinal (X, Y, Z) as the index into each point's coordinates.
        int axis = d.getAxis().ordinal();
        // Positive-facing boundaries lie at pixel 16 and negative ones at 0.
        double edge = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 16 : 0;
        for (double[] p : f.pts())
            if (Math.abs(p[axis] - edge) > 1e-4) return false;
        return true;
    }

    /**
     * Fill geometry for the plain arch: the area above the opening's arc on
     * both halves, fanned into front and back faces plus side walls, then
     * clipped to this part and turned by its facing.
     */
    private static List<Face> faces(ArchBarsBlock bars, BlockState state) {
        FurnitureAssemblies.Assembly a = bars.assembly();
        // Designs outside NO_STRIP keep a one-pixel column at each outer edge, so the radius
        // shrinks by 1 and the outline drops to the bottom along x 0..1.
        boolean strip = !ArchBarsBlock.NO_STRIP.contains(bars.design().id());
        double W = a.width() * 16, H = a.height() * 16;
        double r = strip ? W / 2 - 1 : W / 2;
        // The arc's top touches the top edge because cy + r = H; a 3 by 2 assembly with a strip
        // gives W=48, H=32, r=23, cx=24, cy=9, so the arc runs from (1, 9) to (24, 32).
        double cx = W / 2, cy = H - r;
        // Left half outline; the right half is mirrored about x = W/2 and
        // reversed so it keeps the same winding.
        List<Face> all = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            boolean right = side == 1;
            List<double[]> outline = new ArrayList<>();
            outline.add(new double[]{0, H});
            if (strip) {
                outline.add(new double[]{0, 0});
                outline.add(new double[]{1, 0});
            }
            // Nine points at π/16 steps cover the quarter circle from angle π, the left end, to
            // π/2, the top at (cx, H).
            for (int k = 0; k <= 8; k++) {
                double t = Math.PI - k * Math.PI / 16;  // from the left end of the arc up to its top
                outline.add(new double[]{cx + r * Math.cos(t), cy + r * Math.sin(t)});
            }
            if (right) {
                for (double[] p : outline) p[0] = W - p[0];
                Collections.reverse(outline);
            }
            // fan front and back faces from the top corner
            int apex = right ? outline.size() - 1 : 0;
            for (int i = 0; i < outline.size(); i++) {
                int j = (i + 1) % outline.size();
                // Edges touching the apex would give degenerate triangles, so an outline of n
                // points yields n−2 triangles per face side.
                if (i == apex || j == apex) continue;
                double[] apt = outline.get(apex), b = outline.get(i), c = outline.get(j);
                all.add(new Face(List.of(new double[]{apt[0], apt[1], 16}, new double[]{b[0], b[1], 16}, new double[]{c[0], c[1], 16}), new double[]{0, 0, 1}));
                // The back copy swaps b and c, so its winding is opposite the front's, matching
                // the −z normal.
                all.add(new Face(List.of(new double[]{apt[0], apt[1], 0}, new double[]{c[0], c[1], 0}, new double[]{b[0], b[1], 0}), new double[]{0, 0, -1}));
            }
            // side walls along each outline edge
            for (int i = 0; i < outline.size(); i++) {
                double[] p0 = outline.get(i), p1 = outline.get((i + 1) % outline.size());
                double ex = p1[0] - p0[0], ey = p1[1] - p0[1], len = Math.hypot(ex, ey);
                if (len < 1e-6) continue;
                // The edge direction turned a quarter: edge (1, 0) gives normal (0, −1, 0).
                double[] n = {ey / len, -ex / len, 0.0};
                // The closing edge from the last point back to the first also gets a wall, which
                // for the left half runs along the top from (cx, H) to (0, H).
                all.add(new Face(List.of(
                        new double[]{p0[0], p0[1], 0}, new double[]{p1[0], p1[1], 0},
                        new double[]{p1[0], p1[1], 16}, new double[]{p0[0], p0[1], 16}), n));
            }
        }
        // clip to this part's 16px rect and turn by facing
        BlockPos off = a.offset(bars.part());
        // Part offset in blocks becomes pixels, so this part owns x0..x0+16 and y0..y0+16 of
        // assembly space.
        double x0 = off.getX() * 16, y0 = off.getY() * 16;
        // SOUTH and any other facing give zero quarter turns.
        int turns = switch (state.getValue(ArchBarsBlock.FACING)) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
        List<Face> out = new ArrayList<>();
        for (Face f : all) {
            List<double[]> pts = f.pts();
            // Four passes cut to the cell in x and y; z needs no clip because every face already
            // spans 0..16.
            pts = clip(pts, 0, x0, true);
            pts = clip(pts, 0, x0 + 16, false);
            pts = clip(pts, 1, y0, true);
            pts = clip(pts, 1, y0 + 16, false);
            // Faces wholly outside the cell come back with fewer than three points, and pieces
            // that only touch the cell along an edge clip to near-zero area and are dropped too.
            if (pts.size() < 3
                    || area(pts, f.n()) < 1e-4) continue;
            List<double[]> moved = new ArrayList<>();
            for (double[] p : pts) {
                // Made cell-local first because turn() rotates about the 16-pixel cell, not the
                // assembly.
                moved.add(turn(new double[]{p[0] - x0, p[1] - y0, p[2]}, turns));
            }
            out.add(new Face(moved, turnNormal(f.n(), turns)));
        }
        return out;
    }

    /** The round arch: the square outside a full circle, split into four
     *  quadrants, each a triangle fan, clipped to this part. */
    private static List<Face> roundFaces(ArchBarsBlock bars, BlockState state) {
        FurnitureAssemblies.Assembly a = bars.assembly();
        double W = a.width() * 16;
        // The circle's diameter is W and height is unused, so the filled square is W by W.
        double c = W / 2, r = W / 2;
        // n = 80 gives 20 arc segments per quadrant, 4.5 degrees each.
        int n = 80, quarter = n / 4;  // circle segments, a quarter per quadrant
        // each quadrant fans from its outer corner
        double[][] corners = {{W, W}, {0, W}, {0, 0}, {W, 0}};
        List<Face> all = new ArrayList<>();
        for (int q = 0; q < 4; q++) {
            List<double[]> outline = new ArrayList<>();
            outline.add(corners[q]);
            // arc points walked backwards so the fan keeps its winding
            for (int k = (q + 1) * quarter; k >= q * quarter; k--) {
                double t = 2 * Math.PI * k / n;
                outline.add(new double[]{c + r * Math.cos(t), c + r * Math.sin(t)});
            }
            // Consecutive arc points fan from the corner at index 0, so no closing triangle is
            // needed.
            for (int i = 1; i + 1 < outline.size(); i++) {
                double[] apex = outline.get(0), b = outline.get(i), d = outline.get(i + 1);
                all.add(new Face(List.of(new double[]{apex[0], apex[1], 16}, new double[]{b[0], b[1], 16}, new double[]{d[0], d[1], 16}), new double[]{0, 0, 1}));
                all.add(new Face(List.of(new double[]{apex[0], apex[1], 0}, new double[]{d[0], d[1], 0}, new double[]{b[0], b[1], 0}), new double[]{0, 0, -1}));
            }
            // side walls along each outline edge
            for (int i = 0; i < outline.size(); i++) {
                // The edges from the corner to the first arc point and from the last arc point
                // back to the corner lie on the outer square, so walls are built there too.
                double[] p0 = outline.get(i), p1 = outline.get((i + 1) % outline.size());
                double ex = p1[0] - p0[0], ey = p1[1] - p0[1], len = Math.hypot(ex, ey);
                if (len < 1e-6) continue;
                double[] nn = {ey / len, -ex / len, 0.0};
                all.add(new Face(List.of(
                        new double[]{p0[0], p0[1], 0}, new double[]{p1[0], p1[1], 0},
                        new double[]{p1[0], p1[1], 16}, new double[]{p0[0], p0[1], 16}), nn));
            }
        }
        return clipToPart(all, bars, state);
    }

    /** Clip+turn faces to this part's own 16px rect, dropping off-part faces. */
    private static List<Face> clipToPart(List<Face> all, ArchBarsBlock bars, BlockState state) {
        // Same clip and turn steps as the tails of faces() and pointedFaces().
        BlockPos off = bars.assembly().offset(bars.part());
        double x0 = off.getX() * 16, y0 = off.getY() * 16;
        int turns = switch (state.getValue(ArchBarsBlock.FACING)) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
        List<Face> out = new ArrayList<>();
        for (Face f : all) {
            List<double[]> pts = f.pts();
            pts = clip(pts, 0, x0, true);
            pts = clip(pts, 0, x0 + 16, false);
            pts = clip(pts, 1, y0, true);
            pts = clip(pts, 1, y0 + 16, false);
            if (pts.size() < 3
                    || area(pts, f.n()) < 1e-4) continue;
            List<double[]> moved = new ArrayList<>();
            for (double[] p : pts) {
                moved.add(turn(new double[]{p[0] - x0, p[1] - y0, p[2]}, turns));
            }
            out.add(new Face(moved, turnNormal(f.n(), turns)));
        }
        return out;
    }

    /** The pointed arch: each half's outline follows
     *  {@link PointedArch#leftExtrados} up to the middle top, fanned from the
     *  top corner, mirrored for the right half and clipped to this part. */
    private static List<Face> pointedFaces(ArchBarsBlock bars, BlockState state) {
        FurnitureAssemblies.Assembly a = bars.assembly();
        double W = a.width() * 16, H = a.height() * 16;
        List<Face> all = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            boolean right = side == 1;
            List<double[]> outline = new ArrayList<>();
            outline.add(new double[]{0, H});
            // The extrados points are used directly as assembly pixel coordinates between the left
            // edge and the middle top.
            for (double[] p : PointedArch.leftExtrados(a.width(), a.height())) {
                outline.add(new double[]{p[0], p[1]});
            }
            // If the extrados already ends at (W/2, H) this duplicate makes a zero-length edge,
            // which the wall loop skips; the matching zero-area fan triangle is dropped after
            // clipping.
            outline.add(new double[]{W / 2, H});
            if (right) {
                for (double[] p : outline) p[0] = W - p[0];
                Collections.reverse(outline);
            }
            // fan front and back faces from the top corner
            int apex = right ? outline.size() - 1 : 0;
            for (int i = 0; i < outline.size(); i++) {
                int j = (i + 1) % outline.size();
                if (i == apex || j == apex) continue;
                double[] apt = outline.get(apex), b = outline.get(i), c = outline.get(j);
                all.add(new Face(List.of(new double[]{apt[0], apt[1], 16}, new double[]{b[0], b[1], 16}, new double[]{c[0], c[1], 16}), new double[]{0, 0, 1}));
                all.add(new Face(List.of(new double[]{apt[0], apt[1], 0}, new double[]{c[0], c[1], 0}, new double[]{b[0], b[1], 0}), new double[]{0, 0, -1}));
            }
            for (int i = 0; i < outline.size(); i++) {
                double[] p0 = outline.get(i), p1 = outline.get((i + 1) % outline.size());
                double ex = p1[0] - p0[0], ey = p1[1] - p0[1], len = Math.hypot(ex, ey);
                if (len < 1e-6) continue;
                double[] n = {ey / len, -ex / len, 0.0};
                all.add(new Face(List.of(
                        new double[]{p0[0], p0[1], 0}, new double[]{p1[0], p1[1], 0},
                        new double[]{p1[0], p1[1], 16}, new double[]{p0[0], p0[1], 16}), n));
            }
        }
        // Same clip and turn steps as clipToPart().
        BlockPos off = a.offset(bars.part());
        double x0 = off.getX() * 16, y0 = off.getY() * 16;
        int turns = switch (state.getValue(ArchBarsBlock.FACING)) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
        List<Face> out = new ArrayList<>();
        for (Face f : all) {
            List<double[]> pts = f.pts();
            pts = clip(pts, 0, x0, true);
            pts = clip(pts, 0, x0 + 16, false);
            pts = clip(pts, 1, y0, true);
            pts = clip(pts, 1, y0 + 16, false);
            if (pts.size() < 3
                    || area(pts, f.n()) < 1e-4) continue;
            List<double[]> moved = new ArrayList<>();
            for (double[] p : pts) {
                moved.add(turn(new double[]{p[0] - x0, p[1] - y0, p[2]}, turns));
            }
            out.add(new Face(moved, turnNormal(f.n(), turns)));
        }
        return out;
    }

    /**
     * Quarter turn about the cell's vertical centre: (x, z) becomes (16 − z, x), so (16, 0) goes
     * to (16, 16), then (0, 16), then (0, 0), and returns after four turns.
     */
    private static double[] turn(double[] p, int turns) {
        double x = p[0], z = p[2];
        for (int i = 0; i < turns; i++) {
            double nx = 16 - z;
            z = x;
            x = nx;
        }
        return new double[]{x, p[1], z};
    }

    /**
     * Same rotation without the 16 offset because normals are directions; (1, 0, 0) turned once
     * gives (0, 0, 1).
     */
    private static double[] turnNormal(double[] n, int turns) {
        double x = n[0], z = n[2];
        for (int i = 0; i < turns; i++) {
            double nx = -z;
            z = x;
            x = nx;
        }
        return new double[]{x, n[1], z};
    }

    /** Planar polygon area (summed cross products) measured along its face normal. */
    private static double area(List<double[]> pts, double[] n) {
        // The summed cross products equal twice the vector area; abs drops the winding. The unit
        // square in z = 0 with n (0, 0, 1) gives az = 2, so the area is 1.
        double ax = 0, ay = 0, az = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
            ax += a[1] * b[2] - a[2] * b[1];
            ay += a[2] * b[0] - a[0] * b[2];
            az += a[0] * b[1] - a[1] * b[0];
        }
        return Math.abs(ax * n[0] + ay * n[1] + az * n[2]) / 2;
    }

    /** One Sutherland–Hodgman pass keeping points with coord at or above the
     *  limit (above) or at or below it (below). */
    private static List<double[]> clip(List<double[]> poly, int axis, double limit, boolean above) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < poly.size(); i++) {
            double[] p = poly.get(i), q = poly.get((i + 1) % poly.size());
            // The 1e-9 slack counts points lying on the limit as inside, so they are kept once
            // instead of adding a crossing beside them.
            boolean pin = above ? p[axis] >= limit - 1e-9 : p[axis] <= limit + 1e-9;
            boolean qin = above ? q[axis] >= limit - 1e-9 : q[axis] <= limit + 1e-9;
            if (pin) out.add(p);
            if (pin != qin) {
                // The denominator can't be zero because one end is in and the other out; p.x 4,
                // q.x 20, limit 16 with below gives t = 0.75 and a crossing at 16.
                double t = (limit - p[axis]) / (q[axis] - p[axis]);
                out.add(new double[]{
                        p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t, p[2] + (q[2] - p[2]) * t});
            }
        }
        // Empty when every point lies outside, which the callers treat as a dropped face.
        return out;
    }

    private static BakedQuad.MaterialInfo material(List<BlockStateModelPart> parts, Direction d) {
        // The whole face takes the material of the first quad culled toward d from the first part
        // that has one.
        for (BlockStateModelPart p : parts) {
            List<BakedQuad> qs = p.getQuads(d);
            if (!qs.isEmpty()) return qs.get(0).materialInfo();
        }
        // fall back to the unculled quads
        for (BlockStateModelPart p : parts) {
            List<BakedQuad> qs = p.getQuads(null);
            if (!qs.isEmpty()) return qs.get(0).materialInfo();
        }
        return null;
    }

    /** One triangle, emitted as a quad with its last vertex repeated. */
    private static BakedQuad quad(double[][] tri, Direction d, BakedQuad.MaterialInfo info) {
        TextureAtlasSprite sprite = info.sprite();
        Vector3f[] p = new Vector3f[4];
        long[] packed = new long[4];
        for (int i = 0; i < 4; i++) {
            // Math.min maps indices 0, 1, 2, 3 to 0, 1, 2, 2.
            double[] v = tri[Math.min(i, 2)];
            // Pixels become block units; 16 pixels equals 1.0.
            p[i] = new Vector3f((float) (v[0] / 16), (float) (v[1] / 16), (float) (v[2] / 16));
            // planar UV projected along the face axis, clamped to the sprite
            double u, w;
            switch (d.getAxis()) {
                // On the Z axis a point (8, 12, 16) gets u 0.5 and w 0.25, since w is flipped so V
                // grows downward.
                case X -> { u = v[2] / 16; w = 1 - v[1] / 16; }
                case Y -> { u = v[0] / 16; w = v[2] / 16; }
                default -> { u = v[0] / 16; w = 1 - v[1] / 16; }
            }
            // Clamping keeps UVs inside the sprite's own region of the atlas.
            packed[i] = UVPair.pack(
                    sprite.getU((float) Math.max(0, Math.min(1, u))),
                    sprite.getV((float) Math.max(0, Math.min(1, w))));
        }
        // d goes in as the quad's direction, the same one used above to choose the material.
        return new BakedQuad(p[0], p[1], p[2], p[3],
                packed[0], packed[1], packed[2], packed[3], d, info);
    }
}
