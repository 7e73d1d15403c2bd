package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jspecify.annotations.Nullable;

/**
 * Swaps a pillar shaft for the collar of matching width.
 */
public final class PillarCollar {
	/** Shaft design ids; the captured digit is the pillar width. */
	private static final Pattern SHAFT = Pattern.compile("las_noches_(?:v3|white)_pillar_(\\d)_shaft");

	/**
	 * Collar ids of every width begin with this, which isCollar relies on.
	 */
	public static final String ID = "las_noches_pillar_collar";

	private PillarCollar() {
	}

	public static boolean isCollar(Block block) {
		// Only the path is compared, so a block in any namespace whose path starts with the collar
		// id counts.
		return BuiltInRegistries.BLOCK.getKey(block).getPath().startsWith(ID);
	}

	/**
	 * The design id of a pillar's collar. Width 1 uses the unsuffixed key.
	 */
	public static String id(int width) {
		// id(1) is las_noches_pillar_collar and id(3) is las_noches_pillar_collar_3.
		return width == 1 ? ID : ID + '_' + width;
	}

	/**
	 * The width of the shaft in this state, or 0 if it is not a shaft.
	 */
	public static int shaftWidth(BlockState state) {
		if (!(state.getBlock() instanceof FacingFurnitureBlock f))
			return 0;
		Matcher m = SHAFT.matcher(f.design().id());
		// The pattern takes one digit, so widths run 1 to 9; a 0 reads the same as no shaft.
		return m.matches() ? Integer.parseInt(m.group(1)) : 0;
	}

	/**
	 * Using an item on a shaft replaces the whole shaft with its collar, consumes one
	 * of the held item and hands the shaft back, unless the player is in creative.
	 * Returns null when the clicked block is not a shaft with a registered collar.
	 */
	public static @Nullable InteractionResult clip(UseOnContext c) {
		Level level = c.getLevel();
		BlockPos pos = c.getClickedPos();
		BlockState state = level.getBlockState(pos);
		int width = shaftWidth(state);
		if (width == 0)
			return null;
		// Any result that is not a FacingFurnitureBlock leaves the use unhandled.
		Block collar = BuiltInRegistries.BLOCK.getValue(FurnitureBlockFactory.id(id(width)));
		if (!(collar instanceof FacingFurnitureBlock))
			return null;
		// The client reports success without changing blocks; the server does the swap.
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		// Facing and block are read before the shaft is cleared, because the state is gone
		// afterwards.
		Direction facing = state.getValue(FacingFurnitureBlock.FACING);
		Block shaft = state.getBlock();
		// A multi-block shaft is removed from its root over every cell of its assembly.
		BlockPos root = pos;
		Block shaftRoot = shaft;
		ArrayList<BlockPos> cells = new ArrayList<>();
		if (shaft instanceof MultiFurnitureBlock m) {
			root = m.root(pos, facing);
			// The root piece's item is what the player gets back, whichever cell was clicked.
			shaftRoot = m.block(0);
			FurnitureAssemblies.Assembly a = m.assembly();
			for (int i = 0; i < a.count(); i++)
				cells.add(root.offset(FurnitureAssemblies.rotate(a.offset(i), facing)));
		} else {
			cells.add(pos);
		}
		// Clear the root first, then whatever shaft cells are left.
		level.setBlock(root, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		// Only cells still holding a shaft of the same width are cleared. Other blocks inside the
		// footprint survive, and cells already gone are skipped.
		for (BlockPos at : cells)
			if (shaftWidth(level.getBlockState(at)) == width)
				level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		BlockState placed = collar.defaultBlockState().setValue(FacingFurnitureBlock.FACING, facing);
		// The collar takes the shaft's root position and facing.
		level.setBlock(root, placed, Block.UPDATE_ALL);
		if (collar instanceof MultiFurnitureBlock cm)
			cm.setPlacedBy(level, root, placed, c.getPlayer(), c.getItemInHand());
		SoundType sound = placed.getSoundType();
		// For example, a sound type with volume 1.0 and pitch 1.0 plays at volume 1.0 and pitch
		// 0.8.
		level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
				(sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
		level.gameEvent(c.getPlayer(), GameEvent.BLOCK_CHANGE, root);
		Player player = c.getPlayer();
		// Without a player the item is still used up, and the shaft is dropped at the clicked
		// position.
		if (player == null || !player.getAbilities().instabuild) {
			c.getItemInHand().shrink(1);
			ItemStack back = new ItemStack(shaftRoot.asItem());
			// A full inventory drops the shaft at the player instead.
			if (player == null)
				Block.popResource(level, pos, back);
			else if (!player.getInventory().add(back))
				player.drop(back, false);
		}
		return InteractionResult.SUCCESS;
	}
}
