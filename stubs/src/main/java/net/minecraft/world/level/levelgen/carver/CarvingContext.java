// Stand-in for the host (net.minecraft.world.level.levelgen.carver): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.world.level.levelgen.RandomState;

/** What a carver may read while it carves: the noise state of the level. */
public record CarvingContext(RandomState randomState) {
}
