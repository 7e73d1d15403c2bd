// Stand-in for the host (net.minecraft.world.item.context): the members the mods call; not the real library.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Placing a block with no player: at the position, facing the given direction. */
public class DirectionalPlaceContext extends BlockPlaceContext {
    private final Direction direction;

    public DirectionalPlaceContext(Level level, BlockPos pos, Direction direction, ItemStack stack, Direction face) {
        super(level, null, InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atBottomCenterOf(pos), face, pos, false));
        this.direction = direction;
    }

    @Override public BlockPos getClickedPos() { return getHitResult().getBlockPos(); }
    @Override public Direction getNearestLookingDirection() { return Direction.DOWN; }
    @Override public Direction getNearestLookingVerticalDirection() { return direction == Direction.UP ? Direction.UP : Direction.DOWN; }
    @Override public Direction getHorizontalDirection() { return direction.getAxis() == Direction.Axis.Y ? Direction.NORTH : direction; }
    @Override public boolean isSecondaryUseActive() { return false; }
    @Override public float getRotation() { return direction.get2DDataValue() * 90; }
}
