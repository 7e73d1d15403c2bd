// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.PerlinSimplexNoise;

/** A biome: whether it rains (or snows, when cold), how warm it is, what spawns and generates in it. */
public class Biome {
    public static final PerlinSimplexNoise BIOME_INFO_NOISE = new PerlinSimplexNoise(RandomSource.create(2345L), 1);
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature)).apply(instance, Biome::new));
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);
    public static final Codec<HolderSet<Biome>> LIST_CODEC = RegistryCodecs.homogeneousList(Registries.BIOME, DIRECT_CODEC);
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(true, 0.8F));
    private final boolean hasPrecipitation;
    private final float baseTemperature;
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings(List.of(), List.of());
    private final MobSpawnSettings mobSettings = new MobSpawnSettings(Map.of());

    public Biome(boolean hasPrecipitation, float baseTemperature) {
        this.hasPrecipitation = hasPrecipitation;
        this.baseTemperature = baseTemperature;
    }

    /** The biome of a level whose generator names none: mild, with rain. */
    public static Holder<Biome> plains() {
        return PLAINS;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /**
     * Only the base temperature counts here; height and the sea level are ignored. The game cools
     * the air with height above sea level, so high ground snows sooner there.
     */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        return !hasPrecipitation ? Precipitation.NONE : baseTemperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    /** Whether snow settles at the position when it snows: a cold biome, an empty block and a sturdy top below. */
    public boolean shouldSnow(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return getPrecipitationAt(pos, level.getSeaLevel()) == Precipitation.SNOW && level.getBlockState(pos).isAir()
                && level.getBlockState(below).isFaceSturdy(level, below, net.minecraft.core.Direction.UP);
    }

    /** Whether still water at the position turns to ice: a cold biome and a water source (the neighbours are not asked). */
    public boolean shouldFreeze(net.minecraft.world.level.LevelReader level, BlockPos pos, boolean checkNeighbors) {
        // The game also needs block light below 10, and when checkNeighbors is set, at least one
        // horizontal neighbour that is not water.
        return baseTemperature < 0.15F && level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.WATER)
                && level.getFluidState(pos).isSource();
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** What falls from the sky. */
    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
