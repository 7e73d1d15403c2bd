package net.mcreator.bleachcraft.block.furniture;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The chisel: sets the tile size used by {@link TileBlock}. Using it opens the
 * chisel GUI; sneak-using it on a laid tile re-lays that tile field at the
 * chisel's size.
 */
public final class ChiselItem extends Item {
    public ChiselItem(Properties properties) {
        super(properties);
    }

    /**
     * Reads through TileBlock.size, the same call that reads tile stacks, so chisel and tiles
     * agree on a stack's size.
     */
    public static int size(ItemStack chisel) {
        return TileBlock.size(chisel);
    }

    public static void setSize(ItemStack chisel, int size) {
        // Unlike cut, a size of 1 is still stored and labelled here, so a chisel always shows its
        // size.
        CustomData.update(DataComponents.CUSTOM_DATA, chisel, tag -> tag.putInt("tile_size", size));
        chisel.set(DataComponents.LORE, new ItemLore(List.of(label(size))));
    }

    public static Component label(int size) {
        // Size 4 gives "Tile size 4 × 4".
        return Component.literal("Tile size " + size + " \u00d7 " + size);
    }

    /**
     * Re-cut a tile stack at {@code size}. A size of 1 or less clears the
     * stored size and the lore line.
     */
    public static void cut(ItemStack tiles, int size) {
        if (size <= 1) {
            CustomData.update(DataComponents.CUSTOM_DATA, tiles, tag -> tag.remove("tile_size"));
            // Drops the emptied component entirely so the stack ends with no custom data, like a
            // tile stack that was never cut.
            if (tiles.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).isEmpty())
                tiles.remove(DataComponents.CUSTOM_DATA);
            tiles.remove(DataComponents.LORE);
        } else {
            CustomData.update(DataComponents.CUSTOM_DATA, tiles, tag -> tag.putInt("tile_size", size));
            tiles.set(DataComponents.LORE, new ItemLore(List.of(label(size))));
        }
    }

    private static InteractionResult open(Level level, Player player, InteractionHand hand) {
        // The menu is opened on the server only; SUCCESS is still returned on the client so both
        // sides agree the use was handled.
        if (!level.isClientSide()) {
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ChiselMenu(id, inventory, hand), Component.literal("Chisel")));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Sneak-use converts the chisel through {@link ArchitectsToolItem#convert}
     * when that succeeds; otherwise the chisel GUI opens.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Sneaking only tries the conversion; if it fails, the GUI opens as on a plain use.
        if (player.isSecondaryUseActive() && ArchitectsToolItem.convert(player, hand))
            return InteractionResult.SUCCESS;
        return open(level, player, hand);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // A use with no player behind it does nothing.
        if (player == null) return InteractionResult.PASS;

        // SNEAK + use on a tile: re-lay its tile field at the chisel's size.
        if (player.isSecondaryUseActive() && level.getBlockState(pos).getBlock() instanceof TileBlock tile) {
            if (!level.isClientSide()) {
                // The size is read once here and captured, so the undo label and the re-lay use
                // the same value.
                int n = size(context.getItemInHand());
                // The field is collected before the re-lay runs, so the affected set is built from
                // the cells as they are laid now.
                List<BlockPos> filled = tile.layField(level, pos);
                // Undo covers the relaid cells and their horizontal neighbours.
                LinkedHashSet<BlockPos> affected = new LinkedHashSet<>(filled);
                for (BlockPos p : filled)
                    for (Direction d : Direction.Plane.HORIZONTAL)
                        affected.add(p.relative(d));
                ArchitectUndo.record("chisel", player, level, affected, "re-lay at " + n + " × " + n, ItemStack.EMPTY, () -> {
                    int laid = tile.relay(level, pos, n);
                    player.sendOverlayMessage(Component.literal("Chisel: " + laid + " tiles re-laid at " + n + " × " + n));
                });
            }
            return InteractionResult.SUCCESS;
        }

        // Sneak-use on anything that is not a tile still opens the GUI.
        return open(level, player, context.getHand());
    }
}
