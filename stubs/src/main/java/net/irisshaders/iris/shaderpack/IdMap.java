// Stand-in for the host (net.irisshaders.iris.shaderpack): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.List;

import net.irisshaders.iris.shaderpack.materialmap.BlockEntry;

/** A pack's block.properties: the blocks each material id stands for. */
public class IdMap {
    private final Int2ObjectLinkedOpenHashMap<List<BlockEntry>> blockProperties = new Int2ObjectLinkedOpenHashMap<>();

    public Int2ObjectLinkedOpenHashMap<List<BlockEntry>> getBlockProperties() {
        return this.blockProperties;
    }
}
