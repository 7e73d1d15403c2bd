/*
 * Pillows in one block stack in layers, and the LAYERS value picks the outline from a table built
 * once for the class. Holding the same pillow item lets canBeReplaced accept a click on an
 * existing pillow, and getStateForPlacement then returns that pillow with one more layer. lift
 * tells other code how much higher the top sits than a single layer.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Pillows that stack up to four layers in one block, each layer a quarter block high.
 */
public final class PillowBlock extends FacingFurnitureBlock {
	public static final int MAX = 4;
	public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, MAX);

	public static final MapCodec<PillowBlock> PILLOW_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
			propertiesCodec()).apply(instance, (design, p) -> new PillowBlock(FurnitureDesign.get(design), p)));

	/**
	 * Sized MAX + 1 so a layer count indexes it directly; slot 0 stays null because LAYERS never
	 * goes below 1.
	 */
	private static final VoxelShape[] SHAPES = new VoxelShape[MAX + 1];

	static {
		for (int n = 1; n <= MAX; n++)
			SHAPES[n] = Block.box(1, 0, 1, 15, n * 4, 15);
	}

	public PillowBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		// Builds on the parent's default state, so its facing value is kept and only the layer
		// count is set.
		registerDefaultState(defaultBlockState().setValue(LAYERS, 1));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return PILLOW_CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(LAYERS);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES[state.getValue(LAYERS)];
	}

	/**
	 * Using the same pillow item without sneaking adds a layer, like snow layers.
	 */
	@Override
	protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
		// Sneaking or holding another item keeps the ordinary replacement rules.
		if (context.isSecondaryUseActive() || !context.getItemInHand().is(asItem()))
			return super.canBeReplaced(state, context);
		// A full stack of MAX layers also falls back to the ordinary rules.
		return state.getValue(LAYERS) < MAX || super.canBeReplaced(state, context);
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState here = context.getLevel().getBlockState(context.getClickedPos());
		// The clicked cell holds this pillow only when canBeReplaced let the click merge into it;
		// min keeps the count at MAX or below.
		if (here.is(this))
			return here.setValue(LAYERS, Math.min(MAX, here.getValue(LAYERS) + 1));
		return super.getStateForPlacement(context);
	}

	/**
	 * Height added by the layers above the first, in blocks; 0 for other blocks.
	 */
	public static double lift(BlockState state) {
		// Three layers give (3 - 1) * 4 = 8, then 8 / 16.0 = 0.5 blocks.
		return state.getBlock() instanceof PillowBlock
				? (state.getValue(LAYERS) - 1) * 4 / 16.0
				: 0;
	}
}
