/*
 * Holds a roof-tile brush as an immutable record of four corner levels, a fold diagonal, a lift
 * flag and four edge flags. It converts the brush to and from tile block states and a packed int.
 * pack() and unpack() carry it as a 15-bit value, which HammerMenu sends as a menu button id
 * offset by BUTTON. The with and toggle methods return changed copies. apply() writes the shape
 * into a tile state, and applyEdges() then stores per-side overrides in the level.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hammer brush for roof tiles: corner levels (0..2), fold direction, lift,
 * and per-side open edges (automatic or set by the player).
 */
public record HammerBrush(int nw, int ne, int se, int sw, boolean foldNeSw, boolean lift, boolean autoEdges,
                          boolean north, boolean east, boolean south, boolean west) {
    /**
     * South corners sit at level 1 and north corners at 0, with automatic edges. It packs to 1104:
     * 16 for se, 64 for sw and 1024 for autoEdges.
     */
    public static final HammerBrush DEFAULT = new HammerBrush(0, 0, 1, 1, false, false, true, false, false, false, false);
    /**
     * Offset between a packed brush and its menu button id. The largest packed value, 32767, gives
     * id 33767, inside HammerMenu's brush range, which ends below 33768.
     */
    public static final int BUTTON = 1000;

    public record Preset(String name, HammerBrush brush) {
    }

    /**
     * One-click presets: flat, slopes rising in each of the four directions,
     * and hip/valley corners, each at 22.5 and 45 degrees.
     */
    public static final List<Preset> PRESETS = presets();

    /**
     * Builds 25 presets in order: flat, eight slopes, then sixteen corners. describe() reports the
     * first preset whose shape matches.
     */
    private static List<Preset> presets() {
        List<Preset> out = new ArrayList<>();
        out.add(new Preset("Flat", of(0, 0, 0, 0, false)));
        String[] dirs = {"north", "east", "south", "west"};
        // r is the corner level: 1 for the 22.5° pitch and 2 for the 45° pitch.
        for (int r : new int[]{1, 2}) {
            String pitch = r == 1 ? "22.5°" : "45°";
            out.add(new Preset(pitch + " slope rising " + dirs[0], of(r, r, 0, 0, false)));
            out.add(new Preset(pitch + " slope rising " + dirs[1], of(0, r, r, 0, false)));
            out.add(new Preset(pitch + " slope rising " + dirs[2], of(0, 0, r, r, false)));
            out.add(new Preset(pitch + " slope rising " + dirs[3], of(r, 0, 0, r, false)));
        }
        for (int r : new int[]{1, 2}) {
            String pitch = r == 1 ? "22.5°" : "45°";
            out.add(new Preset(pitch + " hip corner, north-west", of(0, 0, r, 0, false)));
            out.add(new Preset(pitch + " hip corner, north-east", of(0, 0, 0, r, true)));
            out.add(new Preset(pitch + " hip corner, south-east", of(r, 0, 0, 0, false)));
            out.add(new Preset(pitch + " hip corner, south-west", of(0, r, 0, 0, true)));
            out.add(new Preset(pitch + " valley, north-west", of(0, r, r, r, false)));
            out.add(new Preset(pitch + " valley, north-east", of(r, 0, r, r, true)));
            out.add(new Preset(pitch + " valley, south-east", of(r, r, 0, r, false)));
            out.add(new Preset(pitch + " valley, south-west", of(r, r, r, 0, true)));
        }
        return List.copyOf(out);
    }

    /** Preset brushes keep automatic edges. */
    private static HammerBrush of(int nw, int ne, int se, int sw, boolean foldNeSw) {
        // Lift is off and all edge flags are false, so a preset sets only corners and fold.
        return new HammerBrush(nw, ne, se, sw, foldNeSw, false, true, false, false, false, false);
    }

    public int pack() {
        // Layout: bits 0-1 nw, 2-3 ne, 4-5 se, 6-7 sw, 8 fold, 9 lift, 10 autoEdges, and 11-14
        // north, east, south, west. A corner level above 3 would spill into the next field.
        return nw | (ne << 2) | (se << 4) | (sw << 6) | (foldNeSw ? 1 << 8 : 0) | (lift ? 1 << 9 : 0)
                | (autoEdges ? 1 << 10 : 0)
                | (north ? 1 << 11 : 0) | (east ? 1 << 12 : 0) | (south ? 1 << 13 : 0) | (west ? 1 << 14 : 0);
    }

    public static HammerBrush unpack(int p) {
        // Each corner field is clamped to 2, so a raw 3 reads as 2, and bits above 14 are ignored.
        // Example: 1104 unpacks to DEFAULT.
        return new HammerBrush(Math.min(2, p & 3), Math.min(2, (p >> 2) & 3), Math.min(2, (p >> 4) & 3),
                Math.min(2, (p >> 6) & 3), (p & (1 << 8)) != 0, (p & (1 << 9)) != 0, (p & (1 << 10)) != 0,
                (p & (1 << 11)) != 0, (p & (1 << 12)) != 0, (p & (1 << 13)) != 0, (p & (1 << 14)) != 0);
    }

    /** Corner level by index: {@code [NW, NE, SE, SW]}. */
    public int corner(int i) {
        // Any index other than 0 to 2 yields sw.
        return switch (i) {
            case 0 -> nw;
            case 1 -> ne;
            case 2 -> se;
            default -> sw;
        };
    }

    public HammerBrush withCorner(int i, int h) {
        // An index outside 0 to 3 returns an equal copy. h is stored as given, although pack() has
        // only two bits for it.
        return new HammerBrush(
                i == 0 ? h : nw, i == 1 ? h : ne, i == 2 ? h : se, i == 3 ? h : sw,
                foldNeSw, lift, autoEdges, north, east, south, west);
    }

    /** Edge setting for one side. */
    public boolean edge(Direction d) {
        // UP and DOWN fall to the default branch and report west.
        return switch (d) {
            case NORTH -> north;
            case EAST -> east;
            case SOUTH -> south;
            default -> west;
        };
    }

    /** Flips one side; the player now owns it ({@link #autoEdges} off). */
    public HammerBrush toggleEdge(Direction d) {
        // XOR flips only the flag for d. A vertical direction flips none but still switches
        // autoEdges off.
        return new HammerBrush(nw, ne, se, sw, foldNeSw, lift, false,
                north ^ (d == Direction.NORTH), east ^ (d == Direction.EAST),
                south ^ (d == Direction.SOUTH), west ^ (d == Direction.WEST));
    }

    public HammerBrush withFold(boolean neSw) {
        return new HammerBrush(nw, ne, se, sw, neSw, lift, autoEdges, north, east, south, west);
    }

    public HammerBrush withLift(boolean on) {
        return new HammerBrush(nw, ne, se, sw, foldNeSw, on, autoEdges, north, east, south, west);
    }

    public HammerBrush withAutoEdges(boolean on) {
        return new HammerBrush(nw, ne, se, sw, foldNeSw, lift, on, north, east, south, west);
    }

    /** Preset-match comparison: corner levels and fold only. */
    public boolean sameShape(HammerBrush o) {
        // Lift and edges are ignored, so a lifted or edged brush still matches its preset.
        return nw == o.nw && ne == o.ne && se == o.se && sw == o.sw && foldNeSw == o.foldNeSw;
    }

    /** Index over corner levels and fold. */
    public int icon() {
        // Corners act as base-3 digits and fold as the lowest bit, giving values 0 to 161.
        // Example: DEFAULT gives ((0·3+0)·3+1)·3+1 = 4, and 4 times 2 = 8.
        return ((((nw * 3 + ne) * 3 + se) * 3 + sw) * 2) + (foldNeSw ? 1 : 0);
    }

    /** Applies corner levels, fold and lift to a roof tile state. */
    public BlockState apply(BlockState tile) {
        // Edges are not part of the block state here; applyEdges() writes them to the level.
        return tile
                .setValue(RoofTileBlock.NW, nw)
                .setValue(RoofTileBlock.NE, ne)
                .setValue(RoofTileBlock.SE, se)
                .setValue(RoofTileBlock.SW, sw)
                .setValue(RoofTileBlock.SPLIT, foldNeSw ? RoofTileBlock.Fold.NE_SW : RoofTileBlock.Fold.NW_SE)
                .setValue(RoofTileBlock.LIFT, lift);
    }

    /** Writes the edge overrides at the position; with autoEdges they are cleared. */
    public void applyEdges(Level level, BlockPos pos) {
        // An automatic brush removes any stored overrides, so the tile falls back to the auto
        // rule.
        if (autoEdges) {
            RoofTileBlock.clearEdges(level, pos);
            return;
        }
        BlockState tile = level.getBlockState(pos);
        // Blocks that are not roof tiles get no overrides.
        if (!RoofTileBlock.isRoof(tile)) return;
        // The array is ordered north, east, south, west and paired with RoofTileBlock.SIDES by
        // position, so both orders must agree.
        boolean[] want = {north, east, south, west};
        for (int i = 0; i < 4; i++) {
            Direction side = RoofTileBlock.SIDES.get(i);
            // Store only what differs from the auto rule.
            RoofTileBlock.setEdge(level, pos, side,
                    want[i] == RoofTileBlock.rule(tile, level, pos, side) ? null : want[i]);
        }
    }

    /** Reads a tile back into brush form. */
    public static HammerBrush of(BlockState tile, BlockGetter level, BlockPos pos) {
        // autoEdges comes back true, while the edge flags hold the open sides that
        // RoofTileBlock.open reports for the tile. A brush read this way shows the tile's current
        // edges but applies them in auto mode.
        return new HammerBrush(tile.getValue(RoofTileBlock.NW), tile.getValue(RoofTileBlock.NE),
                tile.getValue(RoofTileBlock.SE), tile.getValue(RoofTileBlock.SW),
                tile.getValue(RoofTileBlock.SPLIT) == RoofTileBlock.Fold.NE_SW,
                tile.getValue(RoofTileBlock.LIFT), true,
                RoofTileBlock.open(tile, level, pos, Direction.NORTH),
                RoofTileBlock.open(tile, level, pos, Direction.EAST),
                RoofTileBlock.open(tile, level, pos, Direction.SOUTH),
                RoofTileBlock.open(tile, level, pos, Direction.WEST));
    }

    public String describe() {
        // The name comes from the first preset with the same corners and fold, or is Custom if
        // none matches.
        String name = PRESETS.stream().filter(p -> p.brush().sameShape(this))
                .map(Preset::name).findFirst().orElse("Custom");
        // Manual edges list the open sides as letters, so north and east open gives NE. With no
        // letters the result shows as closed.
        String edges = autoEdges ? "auto" : (north ? "N" : "") + (east ? "E" : "")
                + (south ? "S" : "") + (west ? "W" : "");
        // Example: the 45° north slope, lifted, with manual edges N and E gives 45° slope rising
        // north, lifted ½ | edges NE.
        return name + (lift ? ", lifted ½" : "") + " | edges " + (edges.isEmpty() ? "closed" : edges);
    }
}
