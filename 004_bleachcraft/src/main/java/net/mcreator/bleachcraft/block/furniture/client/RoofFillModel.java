package net.mcreator.bleachcraft.block.furniture.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.block.furniture.RoofFillBlockEntity;
import net.mcreator.bleachcraft.block.furniture.RoofTileBlock;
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

/**
 * The fill under a roof tile: the copied block's textures on the side faces, from the roof
 * surface down to the fill depth, and on the bottom. Quads are built once per key and cached.
 */
public final class RoofFillModel {

    /** what the geometry depends on; finished quads are cached per key */
    private record Key(BlockState tile, BlockState copied, int depth, boolean capped, int open,
                       List<Step> steps) {
    }

    /** the nearest roof beside an open face, and how many blocks below this one it sits */
    private record Step(BlockState next, int dy) {
    }

    /** the quads of one face within one block row, culled together */
    private record Piece(int row, List<BakedQuad> quads) {
    }

    /**
     * BlockStates are compared by identity and the steps list may hold nulls, so equal
     * neighbourhoods share one entry; entries live until clear().
     */
    private static final Map<Key, Map<Direction, List<Piece>>> CACHE = new ConcurrentHashMap<>();

    private RoofFillModel() {
    }

    /**
     * The cached quads hold UVs taken from the atlas sprites at build time, so they go stale when
     * the textures reload and must be rebuilt.
     */
    public static void clear() {
        CACHE.clear();
        SkyModels.clear();
    }

    public static List<BakedQuad> quads(BlockAndTintGetter level, BlockPos pos, BlockState tile) {
        RoofFillBlockEntity be = RoofTileBlock.data(level, pos);
        if (be == null || be.fill() == null)
            return List.of();
        int depth = RoofTileBlock.fillDepth(level, pos);
        boolean capped = RoofTileBlock.fillCapped(level, pos);
        int open = 0;
        // Bit i stands for SIDES.get(i); build reads bits 1, 2, 4 and 8 as north, east, south and
        // west, so SIDES must keep that order.
        for (int i = 0; i < 4; i++)
            if (RoofTileBlock.open(tile, level, pos, RoofTileBlock.SIDES.get(i)))
                open |= 1 << i;

        int edges = open;
        // steps may be null, so not List.of
        List<Step> steps = Arrays.asList(step(tile, edges, level, pos, Direction.NORTH),
                step(tile, edges, level, pos, Direction.EAST),
                step(tile, edges, level, pos, Direction.SOUTH),
                step(tile, edges, level, pos, Direction.WEST));
        Map<Direction, List<Piece>> faces = CACHE.computeIfAbsent(
                new Key(tile, be.fill(), depth, capped, edges, steps),
                k -> build(k.tile(), k.copied(), k.depth(), k.capped(), k.open(), k.steps()));

        List<BakedQuad> out = new ArrayList<>();
        for (var e : faces.entrySet()) {
            Direction d = e.getKey();
            for (Piece piece : e.getValue()) {
                // Row 0 is the tile's own block and negative rows lie below it, so a piece at row
                // -2 is checked against pos.relative(d).below(2).
                BlockPos at = d == Direction.DOWN ? pos.below(depth + 1) : pos.relative(d).above(piece.row());
                BlockState next = level.getBlockState(at);
                // hidden by a solid neighbour, or on the top row by a filled roof that reaches as high as ours
                boolean hidden = next.isSolidRender()
                        || d.getAxis().isHorizontal() && piece.row() == 0 && covers(level, at, next, tile, d);
                if (!hidden)
                    out.addAll(piece.quads());
            }
        }
        return out;
    }

    /**
     * Whether the filled roof at {@code at} is at least as high as ours along the shared edge,
     * sampled at both corners and the middle.
     */
    private static boolean covers(BlockAndTintGetter level, BlockPos at, BlockState next, BlockState tile,
                                  Direction side) {
        if (!RoofTileBlock.isRoof(next) || !RoofTileBlock.filled(level, at))
            return false;
        BlockPos own = at.relative(side.getOpposite());
        boolean ownCapped = RoofTileBlock.fillCapped(level, own);
        boolean nextCapped = RoofTileBlock.fillCapped(level, at);
        boolean ownOpen = RoofTileBlock.open(tile, level, own, side);
        boolean nextOpen = RoofTileBlock.open(next, level, at, side.getOpposite());
        // Both roofs are sampled at the same three points of the shared edge, with each edge given
        // in its own block's voxels.
        double[][] mine = edge(side);
        double[][] theirs = edge(side.getOpposite());
        for (int i = 0; i < 3; i++) {
            double t = i / 2.0;
            double a = RoofTileBlock.fillTop(tile, side, ownOpen,
                    mine[0][0] + (mine[1][0] - mine[0][0]) * t, mine[0][1] + (mine[1][1] - mine[0][1]) * t,
                    ownCapped);
            double b = RoofTileBlock.fillTop(next, side.getOpposite(), nextOpen,
                    theirs[0][0] + (theirs[1][0] - theirs[0][0]) * t,
                    theirs[0][1] + (theirs[1][1] - theirs[0][1]) * t,
                    nextCapped);
            // If the neighbour is lower at any sampled point, part of our face shows above it.
            if (b < a)
                return false;
        }
        return true;
    }

    /** the two corners of a side's edge, in voxels */
    private static double[][] edge(Direction side) {
        return switch (side) {
            case NORTH -> new double[][]{{0, 0}, {16, 0}};
            case SOUTH -> new double[][]{{0, 16}, {16, 16}};
            case EAST -> new double[][]{{16, 0}, {16, 16}};
            default -> new double[][]{{0, 0}, {0, 16}}; // WEST
        };
    }

    /**
     * Returns null for a closed side or when no roof is found; a null step keeps the fill bottom
     * on that face.
     */
    private static Step step(BlockState tile, int open, BlockAndTintGetter level, BlockPos pos, Direction side) {
        if ((open & 1 << RoofTileBlock.SIDES.indexOf(side)) == 0)
            return null;
        // the nearest roof on that side, up to four blocks down
        for (int dy = 0; dy >= -4; dy--) {
            BlockState s = level.getBlockState(pos.relative(side).above(dy));
            if (RoofTileBlock.isRoof(s))
                return new Step(s, dy);
        }
        return null;
    }

    /** where the neighbour's surface is at this point of our face, in voxels */
    private static double foot(Step step, Direction side, double x, double z) {
        // The neighbour is sampled on its edge that touches our face, for example x = 0 for a roof
        // to the east.
        double mx = side == Direction.EAST ? 0 : side == Direction.WEST ? 16 : x;
        double mz = side == Direction.SOUTH ? 0 : side == Direction.NORTH ? 16 : z;
        // For example, a surface of 8 at dy = -1 gives 8 - 16 - 1 = -9 voxels.
        return RoofTileBlock.surface(step.next(), mx, mz) + 16 * step.dy() - 1;
    }

    private static Map<Direction, List<Piece>> build(BlockState tile, BlockState copied, int depth,
                                                     boolean capped, int open, List<Step> steps) {
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(copied);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // The seed is fixed because the cache key holds no randomness, so every rebuild picks the
        // same parts of a random model.
        model.collectParts(RandomSource.create(42), parts);

        EnumMap<Direction, List<Piece>> faces = new EnumMap<>(Direction.class);
        // For example, depth 2 puts the bottom at -32 voxels, two blocks below the tile's origin.
        double bottom = -16.0 * depth;
        // The order of the corners a and b, together with flip, sets the quad's winding and the
        // direction u runs, so keep them in step.
        side(faces, tile, Direction.NORTH, (open & 1) != 0, new double[]{16, 0}, new double[]{0, 0}, bottom,
                capped, steps.get(0), parts);
        side(faces, tile, Direction.EAST, (open & 2) != 0, new double[]{16, 16}, new double[]{16, 0}, bottom,
                capped, steps.get(1), parts);
        side(faces, tile, Direction.SOUTH, (open & 4) != 0, new double[]{0, 16}, new double[]{16, 16}, bottom,
                capped, steps.get(2), parts);
        side(faces, tile, Direction.WEST, (open & 8) != 0, new double[]{0, 0}, new double[]{0, 16}, bottom,
                capped, steps.get(3), parts);

        BakedQuad.MaterialInfo info = material(parts, Direction.DOWN);
        if (info != null)
            faces.computeIfAbsent(Direction.DOWN, d -> new ArrayList<>()).add(new Piece(-depth, List.of(quad(
                    new double[][]{{0, bottom, 16}, {0, bottom, 0}, {16, bottom, 0}, {16, bottom, 16}},
                    new double[][]{{0, 1}, {0, 0}, {1, 0}, {1, 1}}, Direction.DOWN, info))));
        return faces;
    }

    private static void side(Map<Direction, List<Piece>> faces, BlockState tile, Direction d, boolean open,
                             double[] a, double[] b, double bottom, boolean capped, Step step,
                             List<BlockStateModelPart> parts) {
        BakedQuad.MaterialInfo info = material(parts, d);
        if (info == null)
            return;
        double ta = RoofTileBlock.fillTop(tile, d, open, a[0], a[1], capped);
        double tb = RoofTileBlock.fillTop(tile, d, open, b[0], b[1], capped);
        // the middle of the edge too, since the top need not be straight between the corners
        double tm = RoofTileBlock.fillTop(tile, d, open, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, capped);
        double ba = bottom, bb = bottom;
        if (step != null) {
            // the bottom follows the neighbouring roof down, but never above the fill bottom or below -64
            ba = Math.max(-64, Math.min(bottom, foot(step, d, a[0], a[1])));
            bb = Math.max(-64, Math.min(bottom, foot(step, d, b[0], b[1])));
        }
        // The top is checked at both corners and at the middle, because a kinked top can rise
        // above the bottom only in the middle.
        if (ta <= ba && tb <= bb && tm <= Math.min(ba, bb))
            return; // nothing above the bottom

        double max = Math.max(Math.max(ta, tb), tm);
        double ua = d.getAxis() == Direction.Axis.Z ? a[0] : a[1]; // along-face coordinate
        double ub = d.getAxis() == Direction.Axis.Z ? b[0] : b[1];
        boolean flip = d == Direction.NORTH || d == Direction.EAST;
        double[] top = {ta, tm, tb};

        // Rows start on the block boundary at or below the lowest bottom: a bottom of -20 starts
        // at -32. Rows continue up to the highest top.
        for (double y0 = 16 * Math.floor(Math.min(ba, bb) / 16.0); y0 < max; y0 += 16.0) {
            double y1 = y0 + 16.0;
            // split this block row where the top or bottom crosses a row boundary or the two meet
            TreeSet<Double> cuts = new TreeSet<>(List.of(0.0, 0.5, 1.0));
            for (int h = 0; h < 2; h++) {
                double s0 = h / 2.0;
                double s1 = s0 + 0.5;
                double t0 = top[h];
                double t1 = top[h + 1];
                // the bottom over this half
                double f0 = ba + (bb - ba) * s0;
                double f1 = ba + (bb - ba) * s1;
                for (double level : new double[]{y0, y1}) {
                    cross(cuts, s0, s1, t0 - level, t1 - level);
                    cross(cuts, s0, s1, f0 - level, f1 - level);
                }
                // Where the top and the bottom cross, the span between them would flip over, so it
                // is cut there.
                cross(cuts, s0, s1, t0 - f0, t1 - f1);
            }
            List<BakedQuad> quads = new ArrayList<>();
            Double prev = null;
            for (double s1 : cuts) {
                if (prev != null && s1 - prev > 1.0e-6) {
                    double s0 = prev;
                    double lo0 = Math.max(y0, ba + (bb - ba) * s0);
                    double lo1 = Math.max(y0, ba + (bb - ba) * s1);
                    double hi0 = Math.min(y1, topAt(top, s0));
                    double hi1 = Math.min(y1, topAt(top, s1));
                    // Spans that are empty or thinner than 1e-6 at both ends are dropped.
                    if (hi0 - lo0 > 1.0e-6 || hi1 - lo1 > 1.0e-6) {
                        // The top is clamped to the bottom so a span that closes at one end
                        // becomes a triangle rather than a folded quad.
                        double[][] st = {{s0, Math.max(hi0, lo0)}, {s0, lo0}, {s1, lo1}, {s1, Math.max(hi1, lo1)}};
                        double[][] pos = new double[4][], uv = new double[4][];
                        for (int k = 0; k < 4; k++) {
                            double[] p = st[k];
                            pos[k] = new double[]{a[0] + (b[0] - a[0]) * p[0], p[1], a[1] + (b[1] - a[1]) * p[0]};
                            // The texture repeats once per block row, with y0 at v = 1 and y1 at v
                            // = 0.
                            uv[k] = new double[]{u(ua + (ub - ua) * p[0], flip), 1 - (p[1] - y0) / 16.0};
                        }
                        quads.add(quad(pos, uv, d, info));
                    }
                }
                prev = s1;
            }
            if (!quads.isEmpty())
                faces.computeIfAbsent(d, f -> new ArrayList<>())
                        .add(new Piece((int) Math.floor(y0 / 16.0), quads));
        }
    }

    /** the roof height at a fraction s of the face, straight between the corners and the middle */
    private static double topAt(double[] top, double s) {
        // For example, with top {4, 8, 6} and s = 0.75, this gives 8 + (6 - 8) * 0.5 = 7.
        return s <= 0.5 ? top[0] + (top[1] - top[0]) * s * 2.0 : top[1] + (top[2] - top[1]) * (s - 0.5) * 2.0;
    }

    /** adds the fraction where a line going from f0 at s0 to f1 at s1 crosses zero */
    private static void cross(TreeSet<Double> cuts, double s0, double s1, double f0, double f1) {
        // Only a strict change of sign adds a cut; touching zero adds nothing. For example, f0 = 2
        // and f1 = -6 over 0..0.5 add 0.125.
        if (f0 * f1 < 0)
            cuts.add(s0 + (s1 - s0) * f0 / (f0 - f1));
    }

    private static double u(double coord, boolean flip) {
        return flip ? 1.0 - coord / 16.0 : coord / 16.0;
    }

    /**
     * A quad culled to this face is preferred, then an unculled one. Only the first quad's
     * material is used, and null means the face is not drawn.
     */
    private static BakedQuad.MaterialInfo material(List<BlockStateModelPart> parts, Direction d) {
        for (BlockStateModelPart p : parts) {
            List<BakedQuad> qs = p.getQuads(d);
            if (!qs.isEmpty())
                return qs.get(0).materialInfo();
        }
        for (BlockStateModelPart p : parts) {
            List<BakedQuad> qs = p.getQuads(null);
            if (!qs.isEmpty())
                return qs.get(0).materialInfo();
        }
        return null;
    }

    private static BakedQuad quad(double[][] pos, double[][] uv, Direction d, BakedQuad.MaterialInfo info) {
        TextureAtlasSprite sprite = info.sprite();
        Vector3f[] p = new Vector3f[4];
        long[] packed = new long[4];
        for (int i = 0; i < 4; i++) {
            // Positions go from voxels to block units, and the UVs are fractions of the sprite.
            p[i] = new Vector3f((float) (pos[i][0] / 16), (float) (pos[i][1] / 16), (float) (pos[i][2] / 16));
            packed[i] = UVPair.pack(sprite.getU((float) uv[i][0]), sprite.getV((float) uv[i][1]));
        }
        return new BakedQuad(p[0], p[1], p[2], p[3], packed[0], packed[1], packed[2], packed[3], d, info);
    }
}
