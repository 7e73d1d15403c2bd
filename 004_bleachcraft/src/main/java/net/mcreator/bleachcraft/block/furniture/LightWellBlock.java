/*
 * Light well block whose depth and light level are block-state properties that can be edited as
 * settings. A DEPTH value is a code, and blocks() turns it into the depth in blocks that the
 * setting text shows. SETTINGS pairs each property with a formatter for its value and a
 * description of what that value does.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A light well, with its depth and light level set through its settings.
 */
public final class LightWellBlock extends SpecialBlock {
    /** How deep the well looks, encoded as read out by {@link #blocks(int)}. */
    public static final IntegerProperty DEPTH = IntegerProperty.create("depth", 1, 104);

    /**
     * Built with only the block properties; the state definition comes from the class itself.
     */
    public static final MapCodec<LightWellBlock> CODEC = simpleCodec(LightWellBlock::new);

    /** The depth in blocks a {@code DEPTH} value stands for: half-block steps up to 8, whole blocks above. */
    public static String blocks(int code) {
        // Above 8 each step is a whole block and the scale carries on from 8: code 9 gives "5" and
        // code 104 gives "100".
        if (code > 8) {
            return String.valueOf(code - 4);
        }
        // Up to 8 each step is half a block: code 3 gives "1.5", code 4 gives "2" and code 8 gives
        // "4".
        return code % 2 == 0 ? String.valueOf(code / 2) : (code / 2) + ".5";
    }

    /**
     * The depth text uses "block" only for code 2, which is the single case that reads as 1.
     */
    private static final List<Setting> SETTINGS = List.of(new Setting("depth", "Depth", DEPTH, LightWellBlock::blocks,
            v -> "How deep the wells look: " + blocks(v) + (v == 2 ? " block" : " blocks")
                    + ". Neighbours of another depth step down to them."),
            new Setting("light", "Light", LIGHT, String::valueOf,
                    v -> "Light " + v + ": the light the wells give off, and how bright their glow is (0 is dark, 15 is full)."));

    public LightWellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is depth code 4, which reads as 2 blocks, with light 12.
        registerDefaultState(faces(defaultBlockState()).setValue(DEPTH, 4).setValue(LIGHT, 12));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are added first, and DEPTH joins them; the default state above
        // sets values on both.
        super.createBlockStateDefinition(builder);
        builder.add(DEPTH);
    }

    @Override
    public List<Setting> settings() {
        return SETTINGS;
    }

    @Override
    public String one() {
        return "light well";
    }

    @Override
    public String many() {
        return "light wells";
    }

    @Override
    public String title() {
        return "Light wells";
    }
}
