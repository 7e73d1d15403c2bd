package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Covering a planned footprint with roof tiles, one per column, whose corner heights are taken
 *  from a height function in half-blocks. */
public final class RoofLayout {
    private RoofLayout() {}

    /** A sampled height; the origin is the footprint's world corner. */
    @FunctionalInterface
    public interface Height {
        double at(double x, double z);
    }

    /** Place one {@link RoofTileBlock} per column and return the positions placed, in order. */
    public static List<BlockPos> place(Level level, BlockPos origin,
                                       Block tile, Iterable<int[]> columns, Height h) {
        var placed = new ArrayList<BlockPos>();
        for (int[] c : columns) {
            int x = c[0];
            int z = c[1];
            // Each corner is rounded to a whole number of half-blocks.
            int nw = (int) Math.round(h.at(x, z));
            int ne = (int) Math.round(h.at(x + 1, z));
            int se = (int) Math.round(h.at(x + 1, z + 1));
            int sw = (int) Math.round(h.at(x, z + 1));
            int min = Math.min(Math.min(nw, ne), Math.min(se, sw));

            // off always equals min, so the lowest corner ends up at 0 and the others sit above
            // it. E.g. min = 7 gives base 3 with LIFT; min = -3 gives base -2 with LIFT, because
            // floorMod is used.
            int base = Math.floorDiv(min, 2);
            boolean lift = Math.floorMod(min, 2) == 1;
            int off = base * 2 + (lift ? 1 : 0);

            // The fold takes the diagonal whose midpoint best matches the height at the centre.
            double centre = h.at(x + 0.5, z + 0.5);
            // On a tie, NW_SE is chosen.
            RoofTileBlock.Fold split = Math.abs((nw + se) / 2.0 - centre) <= Math.abs((ne + sw) / 2.0 - centre)
                    ? RoofTileBlock.Fold.NW_SE : RoofTileBlock.Fold.NE_SW;

            BlockState state = tile.defaultBlockState()
                    .setValue(RoofTileBlock.NW, nw - off)
                    .setValue(RoofTileBlock.NE, ne - off)
                    .setValue(RoofTileBlock.SE, se - off)
                    .setValue(RoofTileBlock.SW, sw - off)
                    .setValue(RoofTileBlock.SPLIT, split)
                    .setValue(RoofTileBlock.LIFT, lift);
            BlockPos pos = origin.offset(x, base, z);
            // Flag 2: send to clients without neighbour updates.
            level.setBlock(pos, state, 2);
            placed.add(pos);
        }
        return placed;
    }
}
