// Stand-in for the host (net.neoforged.neoforge.common): the members the mods call; not the real library.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** The loader's shared tags, in the "c" namespace that mods agree on. */
public class Tags {
    public static class Blocks {
        public static final TagKey<Block> COBBLESTONES = tag("cobblestones");
        public static final TagKey<Block> END_STONES = tag("end_stones");
        public static final TagKey<Block> GRAVELS = tag("gravels");
        public static final TagKey<Block> NETHERRACKS = tag("netherracks");
        public static final TagKey<Block> ORES = tag("ores");
        public static final TagKey<Block> SANDS = tag("sands");
        public static final TagKey<Block> SANDSTONE_BLOCKS = tag("sandstone/blocks");
        public static final TagKey<Block> STONES = tag("stones");

        private static TagKey<Block> tag(String name) {
            return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", name));
        }
    }
}
