/*
 * place first asks the block (a turn pillar, spiral stair or turn chair) for a redirected context,
 * and falls back to the original context when the block returns none. Shifted is that redirected
 * context: it reports a different clicked cell and can carry a facing for the block to keep.
 */
package net.mcreator.bleachcraft.block.furniture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The item of a furniture block. A placement that the block redirects (a pillar or spiral stacked
 * on the one below, a turn chair tucked into a round table end) is placed at the cell the block
 * names instead of the clicked one.
 */
public class FurnitureBlockItem extends BlockItem {
    public FurnitureBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * A placement moved to another cell. {@code facing} is the facing the moved piece keeps, or
     * null when the block picks its own.
     */
    public static final class Shifted extends BlockPlaceContext {
        private final BlockPos at;
        private final @Nullable Direction facing;

        public Shifted(BlockPlaceContext context, BlockPos at, @Nullable Direction facing) {
            // The new hit result keeps the original click point and face but targets at.
            // getClickedPos is overridden below, so the base class's face-offset logic cannot move
            // the cell away from at.
            super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                    new BlockHitResult(context.getClickLocation(), context.getClickedFace(), at, false));
            // at is stored immutable so that a mutable position the caller reuses cannot shift the
            // target afterwards.
            this.at = at.immutable();
            this.facing = facing;
        }

        public Shifted(BlockPlaceContext context, BlockPos at) {
            this(context, at, null);
        }

        @Override
        public BlockPos getClickedPos() {
            return at;
        }

        public @Nullable Direction facing() {
            return facing;
        }
    }

    /** The redirected placement the block asks for, or null for a plain one. */
    private @Nullable Shifted shifted(BlockPlaceContext context) {
        Block block = getBlock();
        // Block types are checked in this order, and any other block places normally.
        if (block instanceof TurnPillarBlock pillar)
            return pillar.stack(context);
        if (block instanceof SpiralStairBlock spiral)
            return spiral.stack(context);
        if (block instanceof TurnChairBlock chair)
            return chair.tuck(context);
        return null;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Shifted shifted = shifted(context);
        // A redirecting method may return null, which means a plain placement at the clicked cell.
        return super.place(shifted != null ? shifted : context);
    }
}
