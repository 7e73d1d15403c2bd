/*
 * Adds a two-value glazing state to the arch-bars furniture block and lets a glass item reglaze
 * the whole window at once. Using an item whose registry path contains "glass" picks CLEAR or
 * SMOKE from that path, and the server then writes the value into each cell of the assembly. Cells
 * are found from the root position and the rotated assembly offsets. partState copies the root's
 * glazing into every cell state the parent builds. Other items fall through to the parent's
 * interaction.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Rose window built on the arch bars, whose panes can be reglazed clear or
 * smoked by using a glass item on it.
 */
public final class SilbernRoseWindowBlock extends ArchBarsBlock {
	public static final String ID = "silbern_rose_window_5";

	/**
	 * Kept on every cell, not only the root, so each block renders its own pane; values serialize
	 * as "clear" and "smoke".
	 */
	public static final EnumProperty<Glazing> GLAZED = EnumProperty.create("glazed", Glazing.class);

	/**
	 * Glazing is not a codec field; the codec rebuilds the block from the design id string, the
	 * part index and the block properties, looking the design up by id.
	 */
	public static final MapCodec<SilbernRoseWindowBlock> ROSE_CODEC = RecordCodecBuilder.mapCodec(i ->
			i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
					Codec.INT.fieldOf("part").forGetter(MultiFurnitureBlock::part),
					propertiesCodec()).apply(i, (design, part, props) ->
					new SilbernRoseWindowBlock(FurnitureDesign.get(design), part, props)));

	public SilbernRoseWindowBlock(FurnitureDesign design, int part, Properties properties) {
		super(design, part, properties);
		// The parent's default state already carries GLAZED because createBlockStateDefinition
		// runs while the block is constructed; new windows start CLEAR.
		registerDefaultState(defaultBlockState().setValue(GLAZED, Glazing.CLEAR));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return ROSE_CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(GLAZED);
	}

	/** Every cell carries the whole window's glazing: one answer to any pane. */
	@Override
	public BlockState partState(int part, BlockState root) {
		BlockState state = super.partState(part, root);
		// The guard stops setValue from throwing if the parent hands back a state that lacks
		// GLAZED.
		return state.hasProperty(GLAZED) ? state.setValue(GLAZED, root.getValue(GLAZED)) : state;
	}

	/** {@code null} for anything that isn't a glass item. */
	@Nullable
	public static Glazing glazing(ItemStack stack) {
		if (stack.isEmpty()) return null;
		String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
		if (!path.contains("glass")) return null;
		// Matching is by substring: "tinted_glass" and "black_stained_glass" give SMOKE,
		// "glass_pane" gives CLEAR, and "light_gray_stained_glass" also gives SMOKE because it
		// contains "gray".
		return path.contains("tinted") || path.contains("smoke") || path.contains("black")
				|| path.contains("gray") ? Glazing.SMOKE : Glazing.CLEAR;
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		Glazing target = glazing(stack);
		if (target == null) return super.useItemOn(stack, state, level, pos, player, hand, hit);
		// Both sides return SUCCESS, but only the server changes the blocks; clients see the new
		// glazing when the state syncs.
		if (!level.isClientSide()) setGlazed(level, pos, state, target);
		return InteractionResult.SUCCESS;
	}

	/** Reglaze every pane of the assembly, without neighbour updates. */
	public void setGlazed(Level level, BlockPos pos, BlockState state, Glazing glazed) {
		Direction facing = state.getValue(FACING);
		BlockPos root = root(pos, facing);
		for (int i = 0; i < assembly().count(); i++) {
			// Cells that are no longer this block are skipped, and cells already at the target
			// value are not rewritten.
			BlockPos at = root.offset(FurnitureAssemblies.rotate(assembly().offset(i), facing));
			BlockState s = level.getBlockState(at);
			if (s.getBlock() instanceof SilbernRoseWindowBlock && s.getValue(GLAZED) != glazed) {
				level.setBlock(at, s.setValue(GLAZED, glazed), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
			}
		}
	}

	/** Kind of glass set in the window's panes. */
	public enum Glazing implements StringRepresentable {
		CLEAR,
		SMOKE;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
