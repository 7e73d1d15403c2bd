/*
 * Keeps each column sign's section state in step with the signs directly above and below it.
 * Placement takes a facing, copied from a clicked sign of the same block through
 * SignBoardBlock.continued or else from the superclass, and then fit reads the vertical
 * neighbours. Each later vertical neighbour update reruns fit, while horizontal neighbours never
 * affect the section.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * A sign that stacks with blocks of the same kind and facing into a vertical column. Each cell
 * records whether it stands alone or at the top, middle or bottom of the column.
 */
public final class SignColumnBlock extends FacingFurnitureBlock {
	public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

	public static final MapCodec<SignColumnBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
			propertiesCodec())
			.apply(i, (design, props) -> new SignColumnBlock(FurnitureDesign.get(design), props)));

	public SignColumnBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		// The section can be set here because createBlockStateDefinition already added it during
		// the superclass constructor.
		registerDefaultState(defaultBlockState().setValue(SECTION, Section.SINGLE));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(SECTION);
	}

	/**
	 * Joins only the same block with the same facing, so a turned sign or a sign of a different
	 * design above starts a new column.
	 */
	private boolean joins(LevelReader level, BlockPos at, Direction facing) {
		BlockState other = level.getBlockState(at);
		return other.is(this) && other.getValue(FACING) == facing;
	}

	/** The section a cell takes given the column segments standing above and below it. */
	BlockState fit(BlockState state, LevelReader level, BlockPos pos) {
		Direction facing = state.getValue(FACING);
		boolean above = joins(level, pos.above(), facing);
		boolean below = joins(level, pos.below(), facing);
		// A joining sign above makes this cell the bottom of its column, and one below makes it
		// the top. For example, a three-high column reads bottom, middle, top from the ground up.
		return state.setValue(SECTION, above && below ? Section.MIDDLE
				: above ? Section.BOTTOM : below ? Section.TOP : Section.SINGLE);
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Direction continuing = SignBoardBlock.continued(this, context);
		// Clicking onto an existing column sign copies its facing, so stacking keeps the column
		// joined even when the player faces another way.
		BlockState state = continuing != null ? defaultBlockState().setValue(FACING, continuing)
				: super.getStateForPlacement(context);
		// A null from the superclass cancels placement and is passed on unchanged.
		return state == null ? null : fit(state, context.getLevel(), context.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
			BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// The direction is the side the change came from, and only up and down can alter the
		// section.
		return direction.getAxis().isVertical() ? fit(state, level, pos) : state;
	}

	public enum Section implements StringRepresentable {
		SINGLE, TOP, MIDDLE, BOTTOM;

		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
