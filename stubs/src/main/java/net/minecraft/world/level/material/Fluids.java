// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

/** The game's fluids. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid(0, Set.of());
    private static final FlowingFluid[] WATERS = FlowingFluid.create(5, Set.of("water"), () -> (LiquidBlock) Blocks.WATER);
    private static final FlowingFluid[] LAVAS = FlowingFluid.create(30, Set.of("lava"), () -> (LiquidBlock) Blocks.LAVA);
    public static final FlowingFluid WATER = WATERS[0];
    public static final FlowingFluid FLOWING_WATER = WATERS[1];
    /**
     * Only water, flowing water and lava are public here; the game also has FLOWING_LAVA.
     */
    public static final FlowingFluid LAVA = LAVAS[0];

    private Fluids() {
    }

}
