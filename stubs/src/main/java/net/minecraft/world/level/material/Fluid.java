// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid (none, water, lava), with the tags it is in. */
public class Fluid {
    private final FluidState defaultState;
    private final int tickDelay;
    private final Set<String> tags;

    Fluid(int tickDelay, Set<String> tags) {
        this.tickDelay = tickDelay;
        this.tags = tags;
        this.defaultState = new FluidState(this, 0, false);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    /**
     * The level is ignored here, so each fluid always waits its fixed delay; in the game, lava
     * flows faster in the Nether.
     */
    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }

    /** Whether the other fluid is this one, or its source or flowing form. */
    public boolean isSame(Fluid other) {
        return other == this;
    }

    /** Whether the fluid is in the tag: water in minecraft:water, lava in minecraft:lava. */
    boolean is(TagKey<Fluid> tag) {
        return tag.location().getNamespace().equals("minecraft") && tags.contains(tag.location().getPath());
    }

    /** The block a state of this fluid stands as when it is placed alone. */
    BlockState createLegacyBlock(FluidState state) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
