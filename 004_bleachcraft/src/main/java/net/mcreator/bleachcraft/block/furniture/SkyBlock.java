/*
 * Defines a SpecialBlock that shows a sky and exposes two adjustable settings through settings():
 * light and time of day. one, many and title supply its labels.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A special block showing a sky, with settings for its light level and time of day. */
public final class SkyBlock extends SpecialBlock {
    /**
     * 0 is day and 1 is dusk, as the Setting labels below show.
     */
    public static final IntegerProperty TIME = IntegerProperty.create("time", 0, 1);

    public static final MapCodec<SkyBlock> CODEC = simpleCodec(SkyBlock::new);

    /**
     * Each Setting pairs a property with functions that turn a value into a short label and a
     * description. LIGHT comes from SpecialBlock.
     */
    private static final List<Setting> SETTINGS = List.of(
            new Setting("light", "Light", LIGHT, String::valueOf,
                    v -> "Light " + v + ": the light the sky gives off (0 is dark, 15 is full daylight)."),
            new Setting("time", "Time", TIME, v -> v == 0 ? "Day" : "Dusk",
                    v -> v == 0 ? "A blue midday sky with white clouds."
                            : "A low sun, orange haze and lit cloud edges.")
    );

    public SkyBlock(Properties properties) {
        super(properties);
        // The default is full light, 15, and daytime, applied on top of whatever faces sets.
        registerDefaultState(faces(defaultBlockState()).setValue(LIGHT, 15).setValue(TIME, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super registers the shared properties, including LIGHT, which the constructor and
        // settings rely on.
        super.createBlockStateDefinition(builder);
        builder.add(TIME);
    }

    @Override
    public List<Setting> settings() {
        return SETTINGS;
    }

    @Override
    public String one() {
        return "sky block";
    }

    @Override
    public String many() {
        return "sky blocks";
    }

    @Override
    public String title() {
        return "Sky";
    }
}
