/*
 * Runs a container menu that has no item slots; its data slots mirror the plan stored on the
 * planner stack held in one hand. On the server, sync reads the plan, its trace and whether undo
 * and redo are available into the slots. It runs at construction, before every broadcastChanges
 * and after each button press. The client reads the values back through the two get methods.
 * Button presses go to BuildPlannerItem.button only while the same item is still in that hand.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The planner GUI: a handful of buttons. Every value it shows is read live from the held item. */
public final class BuildPlannerMenu extends AbstractContainerMenu {

	/**
	 * Throws until registration replaces it, so building the menu before then fails in the super
	 * call.
	 */
	public static Supplier<MenuType<BuildPlannerMenu>> TYPE = () -> {
		throw new IllegalStateException("Build planner menu not registered");
	};

	/** The synced plan values; the option values follow them in the data slots. */
	public enum Value { MODE, POINTS, CLOSED, UNDO, REDO }

	private final InteractionHand hand;
	private final Player player;
	private final Item item;
	/**
	 * Layout: Value entries first, by ordinal, then each Option offset by Value.values().length;
	 * with five values, the first option sits at index 5.
	 */
	private final DataSlot[] slots = new DataSlot[Value.values().length + BuildPlannerItem.Option.values().length];

	public BuildPlannerMenu(int id, Inventory inventory) {
		this(id, inventory, InteractionHand.MAIN_HAND);
	}

	public BuildPlannerMenu(int id, Inventory inventory, InteractionHand hand) {
		super(TYPE.get(), id);
		this.hand = hand;
		player = inventory.player;
		// Remembered at open time so later checks can spot a stack that changed hands.
		item = player.getItemInHand(hand).getItem();
		for (int i = 0; i < slots.length; i++)
			addDataSlot(slots[i] = DataSlot.standalone());
		sync();
	}

	public int get(Value value) {
		return slots[value.ordinal()].get();
	}

	public int get(BuildPlannerItem.Option option) {
		return slots[Value.values().length + option.ordinal()].get();
	}

	private ItemStack planner() {
		return player.getItemInHand(hand);
	}

	private void sync() {
		// The client's slots are filled only by server sync.
		if (player.level().isClientSide())
			return;
		var plan = BuildPlannerItem.Plan.of(planner());
		var trace = plan.trace();
		slots[Value.MODE.ordinal()].set(plan.mode.ordinal());
		slots[Value.POINTS.ordinal()].set(trace.points.size());
		slots[Value.CLOSED.ordinal()].set(trace.closed ? 1 : 0);
		slots[Value.UNDO.ordinal()].set(BuildPlannerItem.canUndo(player) ? 1 : 0);
		slots[Value.REDO.ordinal()].set(BuildPlannerItem.canRedo(player) ? 1 : 0);
		for (var option : BuildPlannerItem.Option.values())
			slots[Value.values().length + option.ordinal()].set(plan.traces.get(option.mode).get(option));
	}

	@Override
	public void broadcastChanges() {
		// Syncing before super lets the refreshed values go out in this same broadcast.
		sync();
		super.broadcastChanges();
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		var stack = player.getItemInHand(hand);
		// The stack could change hands while the screen is open; never act on the wrong one.
		if (stack.getItem() != item || !(player.level() instanceof ServerLevel level))
			return false;
		BuildPlannerItem.say(player, BuildPlannerItem.button(level, player, stack, id));
		sync();
		// Pushes the button's changes to the held stack out to the client.
		player.inventoryMenu.broadcastChanges();
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// There are no item slots, so shift-click moves nothing.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// Closes the screen once the hand is empty or holds another item.
		return !player.getItemInHand(hand).isEmpty() && player.getItemInHand(hand).getItem() == item;
	}
}
