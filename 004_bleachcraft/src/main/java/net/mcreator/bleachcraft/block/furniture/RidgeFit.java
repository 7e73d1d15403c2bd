package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds every {@link RoofRidgeBlock} variant that fits the roof around a cap,
 * each paired with a reference line used to pick between them.
 *
 * <p>Line coordinates are in 0..16 from the north-west corner of the block.
 */
public final class RidgeFit {
    private RidgeFit() {
    }

    /** One variant with its line, in block space from north-west. */
    public record Fit(BlockState state, double x0, double z0, double x1, double z1) {
        /** Distance from the point to this line segment. */
        double distance(double px, double pz) {
            double dx = this.x1 - this.x0;
            double dz = this.z1 - this.z0;
            double len2 = dx * dx + dz * dz;
            // A segment shorter than about 3e-5 counts as the point x0, z0, which also avoids
            // dividing by zero.
            double t = len2 < 1.0E-9 ? 0 : Math.max(0, Math.min(1, ((px - this.x0) * dx + (pz - this.z0) * dz) / len2));
            return Math.hypot(px - (this.x0 + t * dx), pz - (this.z0 + t * dz));
        }
    }

    /**
     * Side candidates are listed in this order, north, east, south, west, and that order decides
     * ties in nearest.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Key of a variant under construction; each setter returns a new copy. Nothing sets the end,
     * so every fit carries End.NONE.
     */
    private record Cap(RoofRidgeBlock.Shape shape, RoofRidgeBlock.Axis axis, RoofRidgeBlock.Edge edge,
                       int a, int b, boolean half, RoofRidgeBlock.End end) {
        /**
         * Start of every candidate. Fields a builder never sets keep these values, so a joint or a
         * straight cap has b = 2 and half false unless set.
         */
        static final Cap NONE = new Cap(RoofRidgeBlock.Shape.STRAIGHT, RoofRidgeBlock.Axis.X,
                RoofRidgeBlock.Edge.CENTER, 2, 2, false, RoofRidgeBlock.End.NONE);

        Cap shape(RoofRidgeBlock.Shape v) {
            return new Cap(v, this.axis, this.edge, this.a, this.b, this.half, this.end);
        }

        Cap axis(RoofRidgeBlock.Axis v) {
            return new Cap(this.shape, v, this.edge, this.a, this.b, this.half, this.end);
        }

        Cap edge(RoofRidgeBlock.Edge v) {
            return new Cap(this.shape, this.axis, v, this.a, this.b, this.half, this.end);
        }

        Cap a(int v) {
            return new Cap(this.shape, this.axis, this.edge, v, this.b, this.half, this.end);
        }

        Cap b(int v) {
            return new Cap(this.shape, this.axis, this.edge, this.a, v, this.half, this.end);
        }

        Cap half(boolean v) {
            return new Cap(this.shape, this.axis, this.edge, this.a, this.b, v, this.end);
        }

        /**
         * a and b are clamped to 0..3 before the lookup, so a hip corner above 3 still finds a
         * variant at 3. A null result means no such variant, and add then drops the candidate.
         */
        BlockState on(BlockState cap) {
            RidgeVariant v = RidgeVariant.of(this.shape, this.axis, this.edge,
                    Math.max(0, Math.min(3, this.a)),
                    Math.max(0, Math.min(3, this.b)), this.half, this.end);
            return v == null ? null : cap.setValue(RoofRidgeBlock.VARIANT, v);
        }
    }

    private static void add(List<Fit> out, BlockState cap, Cap c, double x0, double z0, double x1, double z1) {
        BlockState state = c.on(cap);
        if (state != null) {
            out.add(new Fit(state, x0, z0, x1, z1));
        }
    }

    /** The two corner heights along one side. */
    private static int[] edge(int[] corners, Direction side) {
        // Corner indices follow heights: 0 NW, 1 NE, 2 SE, 3 SW. Each pair runs from the west or
        // north end to the east or south end, the a, b order verges take. Any side other than the
        // three named, up and down included, is read as east.
        return switch (side) {
            case NORTH -> new int[]{corners[0], corners[1]};
            case SOUTH -> new int[]{corners[3], corners[2]};
            case WEST -> new int[]{corners[0], corners[3]};
            default -> new int[]{corners[1], corners[2]};
        };
    }

    private static int[] heights(BlockState tile) {
        // A lifted tile counts one unit higher on every corner.
        int lift = tile.getValue(RoofTileBlock.LIFT) ? 1 : 0;
        return new int[]{
                tile.getValue(RoofTileBlock.NW) + lift, tile.getValue(RoofTileBlock.NE) + lift,
                tile.getValue(RoofTileBlock.SE) + lift, tile.getValue(RoofTileBlock.SW) + lift};
    }

    /**
     * Corner heights of the roof piece beside a tile, or null if there is none.
     *
     * <p>The neighbour is looked for on the same level, then one block up and
     * one down, with its heights shifted by the step. A peak answers with its
     * level on two corners and its top on the other two.
     */
    private static int[] neighbour(BlockGetter level, BlockPos tilePos, Direction side) {
        // Same level first, then above, then below; the first roof block found wins. One block of
        // step is two height units.
        for (int dy : new int[]{0, 1, -1}) {
            BlockState state = level.getBlockState(tilePos.relative(side).above(dy));
            if (state.getBlock() instanceof RoofPeakBlock) {
                int peakLevel = state.getValue(RoofPeakBlock.LEVEL) + (state.getValue(RoofTileBlock.LIFT) ? 1 : 0) + dy * 2;
                // Half the rise, rounded up, sits on top: RISE 3 adds 2.
                int top = peakLevel + (state.getValue(RoofPeakBlock.RISE) + 1) / 2;
                // Callers only read the min and max of this, so which corners hold the top does
                // not matter.
                return new int[]{peakLevel, top, peakLevel, top};
            }
            if (state.getBlock() instanceof RoofTileBlock) {
                int[] corners = heights(state);
                for (int i = 0; i < 4; i++) {
                    corners[i] += dy * 2;
                }
                return corners;
            }
        }
        return null;
    }

    private static RoofRidgeBlock.Axis axisOf(Direction side) {
        // A side facing north or south runs along X, so its ridge axis is X.
        return side.getAxis() == Direction.Axis.Z ? RoofRidgeBlock.Axis.X : RoofRidgeBlock.Axis.Z;
    }

    /** Which end of the block a side lies at. */
    private static RoofRidgeBlock.Edge edgeOf(Direction side) {
        return side == Direction.NORTH || side == Direction.WEST ? RoofRidgeBlock.Edge.NEG : RoofRidgeBlock.Edge.POS;
    }

    /** The line along a side, pulled this many sixteenths in from its edge. */
    private static double[] line(Direction side, double depth) {
        return switch (side) {
            // Example: line(SOUTH, 4.7) gives 0, 11.3 to 16, 11.3.
            case NORTH -> new double[]{0, depth, 16, depth};
            case SOUTH -> new double[]{0, 16 - depth, 16, 16 - depth};
            case WEST -> new double[]{depth, 0, depth, 16};
            default -> new double[]{16 - depth, 0, 16 - depth, 16};
        };
    }

    /** Every variant that fits at this position, with reference lines. */
    public static List<Fit> fits(BlockGetter level, BlockPos capPos, BlockState cap) {
        List<Fit> out = new ArrayList<>();
        Cap base = Cap.NONE;

        /*
        ---------- Junctions ---------------------------------------------------
        Three or four neighbouring ridges arriving at the same height make a
        tee or a cross.
         */
        EnumMap<Direction, Integer> arrive = new EnumMap<>(Direction.class);
        // Records the a of each neighbouring ridge that reaches this block: a centred full
        // straight run whose axis points here, or any tee or cross.
        for (Direction side : SIDES) {
            BlockState n = level.getBlockState(capPos.relative(side));
            if (n.getBlock() instanceof RoofRidgeBlock) {
                RoofRidgeBlock.Shape shape = RoofRidgeBlock.variant(n).shape;
                // True when the neighbour's axis is the axis of the step toward it.
                boolean along = side.getAxis() == Direction.Axis.X
                        == (RoofRidgeBlock.variant(n).axis == RoofRidgeBlock.Axis.X);
                // A plain centred straight run pointing at this block, or any junction.
                boolean run = shape == RoofRidgeBlock.Shape.STRAIGHT && along
                        && RoofRidgeBlock.variant(n).edge == RoofRidgeBlock.Edge.CENTER
                        && !RoofRidgeBlock.variant(n).half;
                if (run || shape == RoofRidgeBlock.Shape.TEE || shape == RoofRidgeBlock.Shape.CROSS) {
                    arrive.put(side, RoofRidgeBlock.variant(n).a);
                }
            }
        }

        // At least three arms, all at one height; mixed heights give no junction.
        if (arrive.size() >= 3 && arrive.values().stream().distinct().count() == 1) {
            int arm = arrive.values().iterator().next();
            Cap junction = base.edge(RoofRidgeBlock.Edge.CENTER).a(arm);

            if (arrive.size() == 4) {
                add(out, cap, junction.shape(RoofRidgeBlock.Shape.CROSS).axis(RoofRidgeBlock.Axis.X),
                        0, 8, 16, 8);
            } else {
                /*
                 * Three arms: the through run is the axis with arms on both
                 * ends, and the third arm names the tee's edge.
                 */
                boolean alongX = arrive.containsKey(Direction.EAST) && arrive.containsKey(Direction.WEST);
                // With three of four sides present, if east and west are not both there then north
                // and south are, so the branch is whichever of west or east is present.
                Direction branch = alongX
                        ? arrive.containsKey(Direction.NORTH) ? Direction.NORTH : Direction.SOUTH
                        : arrive.containsKey(Direction.WEST) ? Direction.WEST : Direction.EAST;
                // The tee's line lies along its through run, across the block centre.
                add(out, cap,
                        junction.shape(RoofRidgeBlock.Shape.TEE)
                                .axis(alongX ? RoofRidgeBlock.Axis.X : RoofRidgeBlock.Axis.Z).edge(edgeOf(branch)),
                        alongX ? 0 : 8, alongX ? 8 : 0, alongX ? 16 : 8, alongX ? 8 : 16);
            }
        }

        /*
        ---------- A peak ------------------------------------------------------
        A peak one or two blocks below whose apex reaches this block gets a
        straight cap along its axis, and nothing else is offered.
         */
        for (int down = 1; down <= 2; down++) {
            // The block one below is tried first; two below only if the nearer is no peak or its
            // apex falls outside this block.
            BlockState peak = level.getBlockState(capPos.below(down));
            if (peak.getBlock() instanceof RoofPeakBlock) {
                // Four units per block in rel below. Example: LEVEL 1, no lift, RISE 3, two below:
                // apex 5, rel 1, so a = 0 with half set.
                int apex = (peak.getValue(RoofPeakBlock.LEVEL) + (peak.getValue(RoofTileBlock.LIFT) ? 1 : 0)) * 2
                        + peak.getValue(RoofPeakBlock.RISE);
                /* Apex height relative to the bottom of this block. */
                int rel = apex - 4 * (down - 1);
                // 0..7 keeps a = rel / 2 within 0..3.
                if (rel >= 0 && rel <= 7) {
                    RoofRidgeBlock.Axis axis = peak.getValue(RoofPeakBlock.AXIS) == Direction.Axis.X
                            ? RoofRidgeBlock.Axis.X : RoofRidgeBlock.Axis.Z;
                    add(out, cap, base.shape(RoofRidgeBlock.Shape.STRAIGHT).axis(axis).edge(RoofRidgeBlock.Edge.CENTER)
                                    .a(rel / 2).half(rel % 2 == 1),
                            axis == RoofRidgeBlock.Axis.X ? 0 : 8, axis == RoofRidgeBlock.Axis.X ? 8 : 0,
                            axis == RoofRidgeBlock.Axis.X ? 16 : 8, axis == RoofRidgeBlock.Axis.X ? 8 : 16);
                    // Returns before the tile checks; junction fits already found stay in the
                    // list.
                    return out;
                }
            }
        }

        /*
        ---------- The tile the cap sits on -----------------------------------
         */
        BlockPos tilePos = capPos.below();
        BlockState tile = level.getBlockState(tilePos);
        // Without a tile below, only junction fits are returned.
        if (!(tile.getBlock() instanceof RoofTileBlock)) {
            return out;
        }
        int[] corners = heights(tile);
        int top = Math.max(Math.max(corners[0], corners[1]), Math.max(corners[2], corners[3]));
        Cap ridge = base.edge(RoofRidgeBlock.Edge.CENTER);
        boolean nwse = tile.getValue(RoofTileBlock.SPLIT) == RoofTileBlock.Fold.NW_SE;

        /*
         * A hip runs along the fold when the fold's corners are the raised
         * pair.
         */
        if (corners[0] + corners[2] != corners[1] + corners[3]) {
            if (nwse && corners[0] + corners[2] > corners[1] + corners[3]) {
                add(out, cap, ridge.shape(RoofRidgeBlock.Shape.HIP).axis(RoofRidgeBlock.Axis.NW_SE).a(corners[0]).b(corners[2]),
                        0, 0, 16, 16);
            }
            if (!nwse && corners[1] + corners[3] > corners[0] + corners[2]) {
                // This line runs from the NE corner, 16,0, to the SW corner, 0,16.
                add(out, cap, ridge.shape(RoofRidgeBlock.Shape.HIP).axis(RoofRidgeBlock.Axis.NE_SW).a(corners[1]).b(corners[3]),
                        16, 0, 0, 16);
            }
        }

        for (Direction side : SIDES) {
            int[] edge = edge(corners, side);
            boolean open = RoofTileBlock.open(tile, level, tilePos, side);

            double[] flush = line(side, 0);
            // A level side: both corners at one height.
            if (edge[0] == edge[1]) {
                BlockState beside = level.getBlockState(capPos.relative(side));
                int[] other = neighbour(level, tilePos, side);
                // The wall is tested beside the cap, one block above the tile's neighbour.
                boolean wall = beside.isCollisionShapeFullBlock(level, capPos.relative(side));
                // Higher means the neighbour never dips below this side and rises above it
                // somewhere.
                boolean higher = other != null && Math.min(Math.min(other[0], other[1]), Math.min(other[2], other[3])) >= edge[0]
                        && Math.max(Math.max(other[0], other[1]), Math.max(other[2], other[3])) > edge[0];
                // A neighbour partly below and partly above this side is neither higher nor
                // falling away, so that side gets no cap.
                if (wall || higher) {
                    /* A level side against a wall or higher roof gets a joint set in from the face. */
                    double[] joint = line(side, 4.7);
                    add(out, cap, ridge.shape(RoofRidgeBlock.Shape.JOINT).axis(axisOf(side)).edge(edgeOf(side))
                                    .a(Math.min(3, edge[0])),
                            joint[0], joint[1], joint[2], joint[3]);
                } else if (edge[0] == top && top > Math.min(Math.min(corners[0], corners[1]), Math.min(corners[2], corners[3]))) {
                    /*
                     * The highest side of a sloped tile, with nothing higher
                     * beyond it, gets a straight cap along that side.
                     */
                    boolean falls = other == null || Math.max(Math.max(other[0], other[1]), Math.max(other[2], other[3])) <= edge[0];
                    // Falls when there is no roof beyond, or none of it rises above this side.
                    if (falls) {
                        add(out, cap, ridge.shape(RoofRidgeBlock.Shape.STRAIGHT).axis(axisOf(side)).edge(edgeOf(side))
                                        .a(Math.min(3, edge[0])),
                                flush[0], flush[1], flush[2], flush[3]);
                    }
                }
            } else if (open) {
                // An open sloped side gets a verge, a and b its two corners in west-to-east or
                // north-to-south order.
                add(out, cap, ridge.shape(RoofRidgeBlock.Shape.VERGE).axis(axisOf(side)).edge(edgeOf(side)).a(edge[0]).b(edge[1]),
                        flush[0], flush[1], flush[2], flush[3]);
            }
        }

        /*
         * A centred ridge over a flat tile whose neighbours on both sides of an
         * axis are no higher, at least one of them falling away.
         */
        if (corners[0] == corners[1] && corners[1] == corners[2] && corners[2] == corners[3]) {
            for (RoofRidgeBlock.Axis axis : new RoofRidgeBlock.Axis[]{RoofRidgeBlock.Axis.X, RoofRidgeBlock.Axis.Z}) {
                // An X ridge is bounded by the north and south neighbours, a Z ridge by west and
                // east. Both axes can be offered.
                Direction probe = axis == RoofRidgeBlock.Axis.X ? Direction.NORTH : Direction.WEST;
                int[] before = neighbour(level, tilePos, probe);
                int[] after = neighbour(level, tilePos, probe.getOpposite());
                // Both neighbours must exist, neither may rise above the tile, and at least one
                // must dip below it.
                if (before != null && after != null
                        && max(before) <= corners[0] && max(after) <= corners[0]
                        && (min(before) < corners[0] || min(after) < corners[0])) {
                    add(out, cap, ridge.shape(RoofRidgeBlock.Shape.STRAIGHT).axis(axis).edge(RoofRidgeBlock.Edge.CENTER)
                                    .a(Math.min(3, corners[0])),
                            axis == RoofRidgeBlock.Axis.X ? 0 : 8, axis == RoofRidgeBlock.Axis.X ? 8 : 0,
                            axis == RoofRidgeBlock.Axis.X ? 16 : 8, axis == RoofRidgeBlock.Axis.X ? 8 : 16);
                }
            }
        }
        return out;
    }

    private static int max(int[] v) {
        return Math.max(Math.max(v[0], v[1]), Math.max(v[2], v[3]));
    }

    private static int min(int[] v) {
        return Math.min(Math.min(v[0], v[1]), Math.min(v[2], v[3]));
    }

    /** The fitting variant whose line is nearest a point, or null if none fits. */
    public static BlockState nearest(BlockGetter level, BlockPos capPos, BlockState cap, double px, double pz) {
        Fit best = null;
        // Ties keep the earlier fit, so list order decides: junctions, peak, hips, sides north to
        // west, then centred ridges. No fits gives null.
        for (Fit fit : fits(level, capPos, cap)) {
            if (best == null || fit.distance(px, pz) < best.distance(px, pz)) {
                best = fit;
            }
        }
        return best == null ? null : best.state();
    }

    /**
     * Every fitting variant, followed by each straight one again with a
     * negative and then a positive end.
     */
    public static List<BlockState> cycle(BlockGetter level, BlockPos capPos, BlockState cap) {
        List<BlockState> out = new ArrayList<>();
        List<Fit> fits = fits(level, capPos, cap);
        for (Fit fit : fits) {
            out.add(fit.state());
        }
        // Each straight fit appears twice more, with a negative then a positive end; the first
        // pass holds it with End.NONE.
        for (Fit fit : fits) {
            BlockState state = fit.state();
            if (RoofRidgeBlock.variant(state).shape == RoofRidgeBlock.Shape.STRAIGHT) {
                out.add(state.setValue(RoofRidgeBlock.VARIANT, RoofRidgeBlock.variant(state).withEnd(RoofRidgeBlock.End.NEG)));
                out.add(state.setValue(RoofRidgeBlock.VARIANT, RoofRidgeBlock.variant(state).withEnd(RoofRidgeBlock.End.POS)));
            }
        }
        return out;
    }
}
