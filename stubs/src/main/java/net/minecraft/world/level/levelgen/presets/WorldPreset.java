// Stand-in for the host (net.minecraft.world.level.levelgen.presets): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.presets;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** A kind of new world (normal, flat, ...): the dimensions it has. */
public class WorldPreset {
    /** The stand-in's worlds have the three dimensions of the game, with no terrain generated. */
    public WorldDimensions createWorldDimensions() {
        // Every preset gives this same map here, where the game builds it from the preset's own
        // level stems.
        Map<ResourceKey<Level>, ChunkGenerator> dimensions = new LinkedHashMap<>();
        dimensions.put(Level.OVERWORLD, null);
        dimensions.put(Level.NETHER, null);
        dimensions.put(Level.END, null);
        return new WorldDimensions(dimensions);
    }
}
