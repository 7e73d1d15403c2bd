package net.mcreator.bleachcraft.block.furniture;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The palette menu: opens a screen to pick a region and one of its palettes, whose blocks are then
 * put into the hotbar.
 */
public final class RegionPaletteItem extends Item {
    public static final String NAME = "Region Palette";
    /**
     * Throws until registration assigns the real supplier.
     */
    public static Supplier<Item> ITEM = () -> {
	throw new IllegalStateException("Region Palette not registered");
    };
    /** Opens the screen client-side. */
    public static Runnable OPEN = () -> {};

    public RegionPaletteItem(Item.Properties properties) {
	super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
	// A dial use takes precedence and opens no screen.
	if (UniversalToolItem.dial(level, player, hand))
	    return InteractionResult.SUCCESS;
	if (level.isClientSide())
	    OPEN.run();
	return InteractionResult.SUCCESS;
    }

    /**
     * Fill the hotbar's empty and block slots with a palette — creative-only. The slot holding the
     * palette in the main hand is left alone.
     */
    static void fill(ServerPlayer player, int region, int palette) {
	// The held slot is skipped so the palette is never overwritten. When it is held in the off
	// hand, all nine hotbar slots are open.
	int here = player.getMainHandItem().getItem() instanceof RegionPaletteItem
	    ? player.getInventory().getSelectedSlot() : -1;
	// The request is ignored unless a palette is held in either hand.
	if (here < 0 && !(player.getOffhandItem().getItem() instanceof RegionPaletteItem))
	    return;
	var chosen = RegionPalettes.get(region, palette);
	// Out-of-range indices stop here without a message.
	if (chosen == null)
	    return;
	if (!player.getAbilities().instabuild) {
	    BuilderHammerItem.say(player, "Region Palette: fills the hotbar in creative only");
	    return;
	}
	List<ItemStack> stacks = chosen.stacks();
	Inventory inv = player.getInventory();
	int next = 0;
	// Only empty slots and block items are replaced; tools and other items stay. Stacks go in
	// order, leftover open slots are emptied, and surplus stacks are dropped. With 4 stacks and 7
	// open slots, 3 slots end up empty.
	for (int slot = 0; slot < 9; slot++) {
	    var current = inv.getItem(slot);
	    if (slot == here || !(current.isEmpty() || current.getItem() instanceof BlockItem))
		continue;
	    inv.setItem(slot, next < stacks.size() ? stacks.get(next++) : ItemStack.EMPTY);
	}
	inv.setChanged();
	// The count is of resolved stacks, which can be fewer than the palette's entries.
	BuilderHammerItem.say(player, "Region Palette: "
	    + RegionPalettes.REGIONS.get(region).title() + " · " + chosen.name() + " (" + stacks.size() + " blocks)");
    }
}
