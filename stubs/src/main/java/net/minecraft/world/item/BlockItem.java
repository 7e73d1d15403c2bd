// Stand-in for the host (net.minecraft.world.item): the members the mods call; not the real library.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** The item of a block: using it on a block places the block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        registerBlocks(BY_BLOCK, this);
    }

    public Block getBlock() { return block; }

    public void registerBlocks(Map<Block, Item> map, Item item) { map.put(block, item); }

    @Override
    public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }

    /**
     * Puts the block's placement state at the clicked place and uses one item up; when the loader's place event is
     * cancelled, the block that stood there is put back.
     */
    public InteractionResult place(BlockPlaceContext context) {
        context = updatePlacementContext(context);
        if (context == null || !context.canPlace()) return InteractionResult.FAIL;
        // Unlike the game, the state is not checked for survival at the spot or for entities in
        // the way, and no sound or block entity data follows the placement.
        BlockState state = block.getStateForPlacement(context);
        BlockSnapshot before = BlockSnapshot.create(context.getLevel().dimension(), context.getLevel(), context.getClickedPos());
        if (state == null || !context.getLevel().setBlock(context.getClickedPos(), state, 11)) return InteractionResult.FAIL;
        if (EventHooks.onBlockPlace(context.getPlayer(), before, context.getClickedFace())) {
            before.restore(Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        block.setPlacedBy(context.getLevel(), context.getClickedPos(), state, context.getPlayer(), context.getItemInHand());
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
