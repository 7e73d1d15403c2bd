package net.mcreator.bleachcraft.block.furniture;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * Domes: a sphere cap over an elliptical footprint. Where the sphere is wide
 * enough, the cap springs from a drum (tambour) wall built of chamfer courses,
 * and the shell meets the drum at a ledge.
 */
public final class RoofDome {
    private RoofDome() {}

    /** The cap curves: circular segments and the true hemisphere. */
    public static final List<String> PROFILES = List.of("segmental", "hemisphere");

    /** The tambour's default course. */
    public static final String DEFAULT_DRUM = "bleachcraft:las_noches_wall_chamfer";

    /** Largest dome radius in blocks. */
    public static final int MAX_RADIUS = 48;

    public record Options(
            double cx, double cz, double rx, double rz, int eaveY, int drop,
            @Nullable Double rise, String profile,
            String family, BlockState drum, @Nullable BlockState drumFull,
            int drumWall,
            double oculus, @Nullable String bandFamily, int bandEvery,
            boolean daylight) {}

    /**
     * A block id resolved for the drum. A bad id falls back to the default
     * chamfer course.
     */
    public static BlockState drum(String id) {
        // tryParse gives null for a malformed id; a well-formed but unregistered id also takes the
        // default.
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.BLOCK.containsKey(key)
                ? BuiltInRegistries.BLOCK.getValue(key).defaultBlockState()
                : BuiltInRegistries.BLOCK
                        .getValue(Identifier.parse(DEFAULT_DRUM)).defaultBlockState();
    }

    /**
     * Crown rise above the eave for a footprint. Segmental rises default to
     * half the smaller semi-axis unless given;
     * hemispheres use (rx + rz) / 2.
     */
    public static double rise(Options o) {
        // Semi-axes are clamped to at least 1. For rx 6 and rz 4 with no rise, a segmental rise is
        // min(6,4)/2 = 2 and a hemisphere rise is (6+4)/2 = 5. Rise is never below 0.5, so h is
        // positive below.
        double rx = Math.max(1, o.rx());
        double rz = Math.max(1, o.rz());
        return o.profile().equals("hemisphere")
                ? (rx + rz) / 2.0
                : Math.max(0.5, o.rise() != null ? o.rise() : Math.min(rx, rz) / 2.0);
    }

    // ---- plan ------------------------------------------------------------

    // Tile corners as (dx, dz) offsets, in order around the cell.
    private static final int[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    public static RoofPlan.Result plan(BlockGetter world, Options o) {
        // The centre splits into an integer origin and a fraction in [0,1); all cell maths uses
        // offsets from the origin. For example, cx -2.5 gives ox -3 and cx 0.5.
        int ox = (int) Math.floor(o.cx());
        int oz = (int) Math.floor(o.cz());
        double cx = o.cx() - ox;
        double cz = o.cz() - oz;
        double rx = Math.max(1, o.rx());
        double rz = Math.max(1, o.rz());
        // The check runs on the clamped radii, before anything is planned.
        if (rx > MAX_RADIUS || rz > MAX_RADIUS)
            throw new IllegalArgumentException("A dome's radius is at most " + MAX_RADIUS + " blocks");
        // The dome is a true sphere cap with base radius R and rise h:
        // ellipse points are scaled to that circle.
        double bigR = (rx + rz) / 2.0;
        double h = rise(o);
        int eaveY = o.eaveY();
        // Layer origin: above the eave course, lowered half a block per drop step.
        double eave = eaveY + 1 - o.drop() * 0.5;

        Block[] colours = RoofShell.blocks(o.family(), o.bandFamily(), o.bandEvery());
        Block shell = colours[0];
        Block bandTile = colours[1];
        // Sphere radius through rim and crown. Where rs / sqrt(2) lies inside
        // the footprint, the drum meets the cap at that radius (r1), its top
        // at the ledge height, counted in half blocks.
        double rs = (bigR * bigR + h * h) / (2 * h);
        Double r1 = rs / Math.sqrt(2) < bigR ? rs / Math.sqrt(2) : null;
        Integer ledge = r1 == null ? null
                : (int) Math.rint(2 * (eave + Math.sqrt(Math.max(0, rs * rs - r1 * r1)) - (rs - h)));

        // Drum cells keyed by footprint cell.
        Map<Long, BlockState> drums = new HashMap<>();
        RoofShell.Drum drum = RoofShell.drum(o.drum(), o.drumFull());
        // The drum needs at least one course between eaveY + 1 and the ledge row. r1 is tested
        // first, so the ledge is never unboxed while null.
        if (r1 != null && Math.floorDiv(ledge, 2) > eaveY + 1) {
            // Whole or half-block centres, doubled and rounded so the
            // class and origin are exact.
            long hx2 = (long) Math.rint(cx * 2);
            long hz2 = (long) Math.rint(cz * 2);
            boolean hx = hx2 % 2 != 0;
            boolean hz = hz2 % 2 != 0;
            int bx = (int) (hx ? Math.floorDiv(hx2 - 1, 2) : hx2 / 2);
            int bz = (int) (hz ? Math.floorDiv(hz2 - 1, 2) : hz2 / 2);
            // The drum is a ring of wall thickness t; a drum no wider than
            // its wall stays a solid disc.
            int t = Math.max(1, o.drumWall());
            Map<Long, ChamferRing.Cell> outer = ChamferRing.disc(rx, rz, hx, hz);
            Map<Long, ChamferRing.Cell> ring = Math.min(rx, rz) > t
                    ? ChamferRing.ringCells(outer, ChamferRing.disc(rx - t, rz - t, hx, hz), "outer")
                    : outer;
            for (ChamferRing.Cell c : ring.values()) {
                BlockState s = drum.state(c);
                // Cells for which the drum yields no state are left out.
                if (s != null)
                    drums.put(ChamferRing.key(bx + c.dx(), bz + c.dz()), s);
            }
        }

        LinkedHashMap<BlockPos, BlockState> out = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> tiles = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> fills = new LinkedHashMap<>();
        // Shell cells span the footprint plus the drum columns.
        int x0 = (int) Math.floor(cx - rx), x1 = (int) Math.ceil(cx + rx);
        int z0 = (int) Math.floor(cz - rz), z1 = (int) Math.ceil(cz + rz);
        for (long key : drums.keySet()) {
            // Keys are read back as dx in the high 32 bits and dz in the low 32 bits, which must
            // match ChamferRing.key. drums has entries only when the ledge is set.
            int dx = (int) (key >> 32), dz = (int) key;
            x0 = Math.min(x0, dx);
            x1 = Math.max(x1, dx + 1);
            z0 = Math.min(z0, dz);
            z1 = Math.max(z1, dz + 1);
            // Drum columns rise from above the eave to just under the ledge.
            for (int y = eaveY + 1; y < Math.floorDiv(ledge, 2); y++)
                out.put(new BlockPos(ox + dx, y, oz + dz), drums.get(key));
        }
        int tileCount = 0;
        // This snapshot holds only drum positions, taken before any tile is added.
        HashSet<BlockPos> drumCells = new HashSet<>(out.keySet());
        for (int dz = z0; dz < z1; dz++)
            for (int dx = x0; dx < x1; dx++) {
                boolean onDrum = drums.containsKey(ChamferRing.key(dx, dz));
                double rc = rho(dx + 0.5, dz + 0.5, cx, cz, rx, rz);
                if (rc > 1 && !onDrum)
                    continue;
                // The oculus: no tiles in the opening.
                if (o.oculus() > 0 && rc * bigR < o.oculus())
                    continue;
                // Tile corners: on a drum tile or outside r1 each corner follows
                // the shell but never drops below the ledge.
                int[] k = new int[4];
                double centre;
                if (r1 != null && (onDrum || rc * bigR > r1)) {
                    for (int q = 0; q < 4; q++) {
                        int ddx = CORNERS[q][0], ddz = CORNERS[q][1];
                        // Corners are pulled 0.01 toward the cell centre so rim corners still
                        // sample the shell. For cell dx 2, corner {1, 0} samples x 2.99.
                        double px = dx + ddx + (0.5 - ddx) * 0.02;
                        double pz = dz + ddz + (0.5 - ddz) * 0.02;
                        Double hc = height(px, pz, cx, cz, rx, rz, bigR, rs, h);
                        // Corner heights are in half blocks. Corners beyond r1 or past the rim sit
                        // on the ledge; those inside never drop below it.
                        k[q] = hc != null && rho(px, pz, cx, cz, rx, rz) * bigR <= r1
                                ? Math.max(ledge, (int) Math.rint(2 * (eave + hc)))
                                : ledge;
                    }
                    centre = ledge / 2.0;
                } else {
                    for (int q = 0; q < 4; q++) {
                        int ddx = CORNERS[q][0], ddz = CORNERS[q][1];
                        Double hc = height(dx + ddx + (0.5 - ddx) * 0.02, dz + ddz + (0.5 - ddz) * 0.02,
                                cx, cz, rx, rz, bigR, rs, h);
                        // Corners past the rim get the eave height.
                        k[q] = (int) Math.rint(2 * (eave + (hc == null ? 0.0 : hc)));
                    }
                    Double hm = height(dx + 0.5, dz + 0.5, cx, cz, rx, rz, bigR, rs, h);
                    centre = eave + (hm == null ? 0.0 : hm);
                }
                RoofShell.lay(world, ox + dx, oz + dz, k, centre, shell, bandTile, o.bandEvery(),
                    eave, false, drumCells, onDrum ? drum.full() : null, tiles, fills);
                tileCount++;
            }
        // This count is taken before tiles are merged, so it counts drum cells only.
        int drumCount = out.size();
        // Tiles go in after the drum and replace any drum cell they share.
        out.putAll(tiles);
        int lights = 0;
        if (o.daylight()) {
            BlockState light = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
            // Light columns sit every 8 blocks, starting 4 in from the footprint's bounding box.
            for (int dz = (int) Math.floor(cz - rz) + 4; dz < (int) Math.ceil(cz + rz); dz += 8)
                for (int dx = (int) Math.floor(cx - rx) + 4; dx < (int) Math.ceil(cx + rx); dx += 8) {
                    Double hc = height(dx + 0.5, dz + 0.5, cx, cz, rx, rz, bigR, rs, h);
                    if (hc == null)
                        continue;
                    // Lights hang six blocks under the shell, only into air.
                    int y = (int) Math.floor(eave + hc) - 6;
                    BlockPos pos = new BlockPos(ox + dx, y, oz + dz);
                    // Lights go only above the eave, off planned cells, and into air that is
                    // already in the world.
                    if (y > eaveY && !out.containsKey(pos) && world.getBlockState(pos).isAir()) {
                        out.put(pos, light);
                        lights++;
                    }
                }
        }
        return new RoofPlan.Result(Collections.unmodifiableMap(out), Collections.unmodifiableMap(fills),
                tileCount, drumCount, lights);
    }

    /** Normalized radius of a point (1.0 exactly under the eave ellipse). */
    private static double rho(double px, double pz, double cx, double cz, double rx, double rz) {
        return RoofShell.hypot((px - cx) / rx, (pz - cz) / rz);
    }

    /** Shell height over a point (null past rho 1); the sphere, not the ellipse. */
    private static @Nullable Double height(double px, double pz, double cx, double cz, double rx, double rz,
                                 double bigR, double rs, double h) {
        double r = rho(px, pz, cx, cz, rx, rz);
        // The small tolerance keeps rim points that round just past 1 on the shell.
        if (r > 1 + 1e-9)
            return null;
        double rr = r * bigR;
        // Because rs² − R² = (rs − h)², this gives h at the axis and 0 at the rim. The max with 0
        // absorbs rounding.
        return Math.sqrt(Math.max(0, rs * rs - rr * rr)) - (rs - h);
    }
}
