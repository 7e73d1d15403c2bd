package net.mcreator.bleachcraft.block.furniture;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The tile planner's picker: chooses the two textures and one of the pattern
 * options, and stores the result as the plan on the carried planner.
 */
public final class TilePlannerMenu extends AbstractContainerMenu {

	/**
	 * Any use before registration replaces this supplier throws here, so constructing the menu
	 * that early fails at super(TYPE.get()).
	 */
	public static Supplier<MenuType<TilePlannerMenu>> TYPE = () -> {throw new IllegalStateException("Tile planner menu not registered");};

	/** Menu button ids: from 0 choose, from 16 primary, from 32 secondary. */
	public static final int CHOOSE = 0, PRIMARY = 16, SECONDARY = 32;

	private final InteractionHand hand;
	/**
	 * Synced menu state. Slots 0-5 hold x, y and z as low and high 16-bit
	 * halves, 6 and 7 the primary and secondary texture, and 8 the flags
	 * (1: ready, 2: ceiling).
	 */
	private final DataSlot[] data = new DataSlot[9];

	public TilePlannerMenu(int id, Inventory inv) {
		// Client-side constructor: pos is null, so all slots stay 0 and ready() is false. Every
		// button is refused until the server's values arrive.
		this(id, inv, InteractionHand.MAIN_HAND, null, false, 0, 1);
	}

	public TilePlannerMenu(int id, Inventory inv, InteractionHand hand, @Nullable BlockPos pos, boolean ceiling,
			int primary, int secondary) {
		super(TYPE.get(), id);
		this.hand = hand;
		for (int i = 0; i < data.length; i++)
			addDataSlot(data[i] = DataSlot.standalone());
		if (pos != null) {
			int[] v = {pos.getX(), pos.getY(), pos.getZ()};
			for (int i = 0; i < 3; i++) {
				// Each coordinate is split into two 16-bit halves so every part fits a synced
				// value. For example, x = -5 is stored as low 0xFFFB and high 0xFFFF.
				data[2 * i].set(v[i] & 0xFFFF);
				data[2 * i + 1].set((v[i] >>> 16) & 0xFFFF);
			}
			data[6].set(primary);
			data[7].set(secondary);
			data[8].set(1 | (ceiling ? 2 : 0));
		}
	}

	private int part(int i) {
		// The mask matters because a half above 0x7FFF may come back sign-extended after syncing.
		// Masked, 0xFFFB | (0xFFFF << 16) rebuilds -5.
		return data[i].get() & 0xFFFF;
	}

	public boolean ready() {
		return (data[8].get() & 1) != 0;
	}

	public boolean ceiling() {
		return (data[8].get() & 2) != 0;
	}

	public BlockPos pos() {
		return new BlockPos(part(0) | (part(1) << 16), part(2) | (part(3) << 16), part(4) | (part(5) << 16));
	}

	public int primary() {
		return data[6].get();
	}

	public int secondary() {
		return data[7].get();
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		ItemStack stack = player.getItemInHand(hand);
		if (!TilePlannerItem.carries(stack) || !ready())
			return false;
		int count = TilePlanner.tiles(ceiling()).size();
		if (id >= PRIMARY && id < PRIMARY + count) {
			int idx = id - PRIMARY;
			// Choosing the current secondary as primary swaps the two, so primary and secondary
			// always stay distinct.
			if (idx == secondary()) // a texture cannot be its own second texture
				data[7].set(primary());
			data[6].set(idx);
			return true;
		}
		if (id >= SECONDARY && id < SECONDARY + count) {
			int idx = id - SECONDARY;
			if (idx == primary())
				data[6].set(secondary());
			data[7].set(idx);
			return true;
		}
		// Only ids 0-13 pick a pattern. An id past the options actually offered is refused below.
		if (id < CHOOSE || id >= CHOOSE + 14)
			return false;

		TilePlanner.Area area = TilePlanner.select(player.level(), pos(), ceiling());
		List<TilePatterns.Option> options = TilePlanner.options(area, primary(), secondary());
		int choice = id - CHOOSE;
		if (choice >= options.size())
			return false;
		TilePatterns.Option chosen = options.get(choice);
		// The plan stores the option's index, not the option itself, so the options list must come
		// out in the same order when the plan is used.
		TilePlanner.setPlan(stack, new TilePlanner.Plan(pos(), ceiling(), primary(), secondary(), choice, chosen.label()));
		player.sendOverlayMessage(Component.literal("Tile planner: " + chosen.label()
				+ "; right-click inside the hologram to lay it"));
		return true;
	}

	// Nothing to move: the picker's textures are part of the plan, not items.

	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	public boolean stillValid(Player player) {
		return TilePlannerItem.carries(player.getItemInHand(hand));
	}
}
