package net.mcreator.bleachcraft.block.furniture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A railing. Used on a stair that carries rails, it sets that stair's left or right rail slot to this
 * railing's style instead of placing a block; elsewhere it places like a normal block item.
 */
public final class RailingItem extends FurnitureBlockItem {
    public RailingItem(Block block, Item.Properties properties) {
	super(block, properties);
    }

    public RailStyle style() {
	return ((RailingBlock) getBlock()).style();
    }

    /**
     * The stair state after this railing is attached at {@code click} on {@code face} of the stair at
     * {@code pos} — or null when the stair carries no rails, the face runs across the stair, or the
     * touched slot already has this style.
     */
    public @Nullable BlockState attachTo(BlockState stair, BlockPos pos, Direction face, Vec3 click) {
	// Anything but a rail-carrying BleachStairBlock gives null.
	if (!(stair.getBlock() instanceof BleachStairBlock) || !BleachStairBlock.carriesRails(stair))
	    return null;
	var facing = stair.getValue(BleachStairBlock.FACING);
	// A side face across the stair is refused here; useOn sends that click on to plain block
	// placement.
	if (face.getAxis().isHorizontal() && face.getAxis() != facing.getAxis())
	    return null;
	var left = facing.getCounterClockWise();
	var hit = click.subtract(Vec3.atCenterOf(pos));
	// This is the same test as rail placement: the offset toward the stair's left, with dead
	// centre counting as LEFT.
	var sideIndex = hit.x * left.getStepX() + hit.z * left.getStepZ() >= 0 ? RailingBlock.Side.LEFT : RailingBlock.Side.RIGHT;
	EnumProperty<RailStyle> slot = sideIndex == RailingBlock.Side.LEFT
	    ? BleachStairBlock.RAIL_LEFT
	    : BleachStairBlock.RAIL_RIGHT;
	// Re-applying the same style changes nothing, so no item is used.
	if (stair.getValue(slot) == style())
	    return null;
	return stair.setValue(slot, style());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
	Level level = context.getLevel();
	var pos = context.getClickedPos();
	var state = level.getBlockState(pos);
	if (state.getBlock() instanceof BleachStairBlock) {
	    var placed = attachTo(state, pos, context.getClickedFace(), context.getClickLocation());
	    var facing = context.getClickedFace();
	    // True exactly for the faces attachTo refuses by axis.
	    var sloped = facing.getAxis().isHorizontal() && facing.getAxis()
		!= state.getValue(BleachStairBlock.FACING).getAxis();
	    if (placed != null) {
		// Only the server changes the block and takes the item; both sides return SUCCESS. Flag 3
		// updates neighbours and sends the change to clients.
		if (!level.isClientSide()) {
		    level.setBlock(pos, placed, 3);
		    SoundType type = placed.getSoundType();
		    // A volume of 1.0 plays at 1.0, and a pitch of 1.0 plays at 0.8.
		    level.playSound(null, pos, type.getPlaceSound(), SoundSource.BLOCKS,
			(type.getVolume() + 1) / 2, type.getPitch() * 0.8f);
		    level.gameEvent(context.getPlayer(), GameEvent.BLOCK_CHANGE, pos);
		    // Creative keeps the item. A use with no player always consumes one.
		    if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)
			context.getItemInHand().shrink(1);
		}
		return InteractionResult.SUCCESS;
	    } else if (!sloped) {
		// Any other refusal on a stair is a FAIL, so nothing is placed on it.
		return InteractionResult.FAIL;
	    }
	    // A side face across the stair falls through to plain block placement.
	}
	return super.useOn(context);
    }

}
