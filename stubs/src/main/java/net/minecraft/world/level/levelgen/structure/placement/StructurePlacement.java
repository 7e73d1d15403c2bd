// Stand-in for the host (net.minecraft.world.level.levelgen.structure.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Vec3i;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Where the structures of a set may start: the fields every placement has, and the chunk test each kind adds. */
public abstract class StructurePlacement {
    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod, Float, Integer,
            Optional<ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> instance) {
        return instance.group(
                Vec3i.CODEC.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(placement -> ((StructurePlacement) placement).locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(placement -> ((StructurePlacement) placement).frequencyReductionMethod),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(placement -> ((StructurePlacement) placement).frequency),
                Codec.INT.fieldOf("salt").forGetter(placement -> ((StructurePlacement) placement).salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(placement -> ((StructurePlacement) placement).exclusionZone));
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public abstract StructurePlacementType<?> type();

    /** How a frequency below 1 thins out the placement chunks. */
    public enum FrequencyReductionMethod implements StringRepresentable {
        DEFAULT("default");

        /**
         * Every name decodes to DEFAULT in this stub; Minecraft's enum also has LEGACY_TYPE_1 to
         * LEGACY_TYPE_3, and its codec rejects names it does not know.
         */
        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.xmap(name -> DEFAULT, method -> method.name);
        private final String name;

        FrequencyReductionMethod(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Chunks near another structure set in which this one may not start. */
    public record ExclusionZone(String otherSet, int chunkCount) {
        /**
         * The other set is a plain string in this stub, where Minecraft's ExclusionZone holds a
         * structure set holder.
         */
        public static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount)).apply(instance, ExclusionZone::new));
    }
}
