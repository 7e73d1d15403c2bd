// Stand-in for the host (net.minecraft.world.level.levelgen.structure.structures): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A structure assembled from a start pool by joining pieces at their jigsaw blocks, up to a size. The stand-in
 * generates no terrain, so it assembles nothing: it never starts.
 */
public final class JigsawStructure extends Structure {
    /**
     * Only settings, start_pool and size are read in this stub; Minecraft's codec also has
     * start_height, max_distance_from_center and other fields.
     */
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance),
            Identifier.CODEC.fieldOf("start_pool").forGetter(structure -> structure.startPool),
            Codec.intRange(0, 20).fieldOf("size").forGetter(structure -> structure.maxDepth)).apply(instance, JigsawStructure::new));
    public static final StructureType<JigsawStructure> TYPE = () -> CODEC;
    private final Identifier startPool;
    private final int maxDepth;

    public JigsawStructure(StructureSettings settings, Identifier startPool, int maxDepth) {
        super(settings);
        this.startPool = startPool;
        this.maxDepth = maxDepth;
    }

    public StructureSettings getModifiedStructureSettings() {
        return settings;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        return Optional.empty();
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
