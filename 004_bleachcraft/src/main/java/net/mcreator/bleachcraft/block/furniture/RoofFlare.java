package net.mcreator.bleachcraft.block.furniture;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A flared roof: a ring of tiles between radius {@code r0} and {@code r1} that rises towards the
 *  inner edge, with a drum tower filling the inside where the skirt gets too steep. */
public final class RoofFlare {

    /** Largest base radius a flare may have, in blocks. */
    public static final int MAX_RADIUS = 48;

    private RoofFlare() {}

    /** One flare: centred at ({@code cx}, {@code cz}), spanning radii {@code r0} to {@code r1},
     *  rising {@code h} blocks above the eave at {@code eaveY}. */
    public record Options(double cx, double cz, double r0, double r1, double h, int eaveY,
                          String family, BlockState drum, @Nullable BlockState drumFull,
                          @Nullable String bandFamily, int bandEvery) {}

    /** The slope used to decide where the skirt gives way to the drum tower. */
    public static final double SLOPE = 1.0 / Math.sqrt(2.0);

    /** Default flare height for the given radii, at least half a block. */
    public static double defaultHeight(double r0, double r1) {
        // Whole blocks of run, halved, then floored at half a block; e.g. r0 = 2, r1 = 10 gives
        // floor(8 / 1.414) / 2 = 5 / 2 = 2.5, and r1 - r0 = 1 gives 0, raised to 0.5.
        return Math.max(0.5, Math.floor((r1 - r0) / Math.sqrt(2.0)) / 2.0);
    }

    private static final int[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    public static RoofPlan.Result plan(BlockGetter world, Options o) {
        // Needs r0 > 0 and r0 < r1 strictly, so the division by r1 - r0 in height() never sees
        // zero.
        if (!(0 < o.r0() && o.r0() < o.r1())) throw new IllegalArgumentException("A flare needs 0 < r0 < r1");
        if (o.r1() > MAX_RADIUS) throw new IllegalArgumentException("A flare's base radius is at most " + MAX_RADIUS + " blocks");
        // The centre splits into a whole-block origin and a fraction in [0, 1); e.g. cx = -3.5
        // gives ox = -4 and cx = 0.5. The loops work in these local coordinates.
        int ox = (int) Math.floor(o.cx()), oz = (int) Math.floor(o.cz());
        double cx = o.cx() - ox, cz = o.cz() - oz;
        double r0 = o.r0(), r1 = o.r1(), hh = o.h();
        int eaveY = o.eaveY();
        // The roof starts on top of the eave block.
        double eave = eaveY + 1;
        Block[] colours = RoofShell.blocks(o.family(), o.bandFamily(), o.bandEvery());

        // radius inside which the skirt is too steep and the drum tower takes over; none if it never is
        Double rs = 2 * hh > SLOPE * (r1 - r0) ? r1 - SLOPE * ((r1 - r0) * (r1 - r0)) / (2 * hh) : null;

        LinkedHashMap<BlockPos, BlockState> tiles = new LinkedHashMap<>(), fills = new LinkedHashMap<>();
        HashMap<Long, Integer> topAt = new HashMap<>();
        int tileCount = 0;
        // Empty, so lay() excludes no column for a drum.
        Set<BlockPos> noDrum = Set.of();

        // the skirt's tiles
        for (int z = (int) Math.floor(cz - r1); z < (int) Math.ceil(cz + r1); z++) {
            for (int x = (int) Math.floor(cx - r1); x < (int) Math.ceil(cx + r1); x++) {
                // Sampled at the column centre; a null centre means the column is outside the ring
                // and gets no tile.
                Double hcen = height(x + 0.5, z + 0.5, cx, cz, r0, r1, hh);
                if (hcen == null) continue;
                // Columns centred inside rs are left to the drum tower.
                if (rs != null && RoofShell.hypot(x + 0.5 - cx, z + 0.5 - cz) < rs) continue;

                int[] k = new int[4];
                for (int q = 0; q < CORNERS.length; q++) {
                    int di = CORNERS[q][0], dk = CORNERS[q][1];
                    // Each corner is sampled 0.01 block towards the column centre, so a corner
                    // lying exactly on r0 or r1 is read from this column's side.
                    Double hc = height(x + di + (0.5 - di) * 0.02, z + dk + (0.5 - dk) * 0.02, cx, cz, r0, r1, hh);
                    // A corner off the ring takes the full height hh inside r0 and 0 beyond r1.
                    double v = hc != null ? hc
                            : RoofShell.hypot(x + di - cx, z + dk - cz) < r0 ? hh : 0;
                    // Corner heights in half-blocks; e.g. eave 65 with v = 1.3 gives rint(132.6) =
                    // 133.
                    k[q] = (int) Math.rint((eave + v) * 2);
                }
                BlockPos pos = RoofShell.lay(world, ox + x, oz + z, k, eave + hcen,
                        colours[0], colours[1], o.bandEvery(), eave, true, noDrum, null, tiles, fills);
                // The laid tile's y per column, so the drum never reaches into or above a tile.
                topAt.put(ChamferRing.key(x, z), pos.getY());
                tileCount++;
            }
        }

        // the drum tower inside the skirt, below the tiles already laid
        LinkedHashMap<BlockPos, BlockState> out = new LinkedHashMap<>();
        // rs is where the skirt's slope 2·hh·(r1 − r)/(r1 − r0)² equals SLOPE; its steepest point
        // is r0, with slope 2·hh/(r1 − r0).
        if (rs != null) {
            // The centre is snapped to the nearest half block. Odd means a column's middle, and bx
            // is that column; even means a grid line, and bx is the column east of it. E.g. cx =
            // 0.5 gives hx2 = 1 and bx = 0; cx = 0.9 gives hx2 = 2 and bx = 1.
            long hx2 = (long) Math.rint(cx * 2), hz2 = (long) Math.rint(cz * 2);
            boolean hx = hx2 % 2 != 0, hz = hz2 % 2 != 0;
            int bx = (int) (hx ? Math.floorDiv(hx2 - 1, 2) : hx2 / 2);
            int bz = (int) (hz ? Math.floorDiv(hz2 - 1, 2) : hz2 / 2);
            RoofShell.Drum drum = RoofShell.drum(o.drum(), o.drumFull());
            Map<Long, ChamferRing.Cell> tower = ChamferRing.disc(r0, r0, hx, hz);
            for (int y = eaveY + 1; ; y++) {
                // Inverting h = hh·t² gives t = √u, so r is the skirt's radius at this layer's
                // top, capped at rs. The loop ends at the peak or once r is within 1/16 of r0.
                double u = (y + 1 - eave) / hh;
                if (u >= 1) break;
                double r = Math.min(rs, r1 - (r1 - r0) * Math.sqrt(u));
                if (r - r0 < 0.0625) break;
                for (ChamferRing.Cell c : RoofShell.within(r, hx, hz).values()) {
                    ChamferRing.Cell t = tower.get(ChamferRing.key(c.dx(), c.dz()));
                    if (t != null && t.full()) continue;
                    int qx = bx + c.dx(), qz = bz + c.dz();
                    Integer top = topAt.get(ChamferRing.key(qx, qz));
                    // A tile at or below this layer already covers the column.
                    if (top != null && top <= y) continue;
                    BlockState s = drum.state(c);
                    if (s != null) out.put(new BlockPos(ox + qx, y, oz + qz), s);
                }
            }
        }
        // Counted before the tiles go in. The tiles are added last, so a tile replaces any drum
        // block at the same position.
        int drumCount = out.size();
        out.putAll(tiles);
        return new RoofPlan.Result(Collections.unmodifiableMap(out),
                Collections.unmodifiableMap(fills), tileCount, drumCount, 0);
    }

    /** The flare's height above the eave at ({@code px}, {@code pz}), or null outside the ring. */
    private static @Nullable Double height(double px, double pz, double cx, double cz,
                                           double r0, double r1, double hh) {
        double r = RoofShell.hypot(px - cx, pz - cz);
        // A 1e-9 tolerance keeps points exactly on r0 or r1 inside the ring.
        if (r > r1 + 1e-9 || r < r0 - 1e-9) return null;
        double t = (r1 - r) / (r1 - r0);
        // Quadratic: hh at r0 and 0 at r1; e.g. r0 = 2, r1 = 6, hh = 4 and r = 4 give t = 0.5 and
        // height 1.
        return hh * t * t;
    }
}
