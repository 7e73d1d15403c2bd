/*
 * Connects a roof planner item held in one hand to a container screen. On the server, sync reads
 * the item's plan into one integer data slot per Value entry, and the menu's data-slot syncing
 * carries those values to the client, where get reads them by ordinal. Button presses reach
 * clickMenuButton, which passes the id to RoofPlannerItem.button on the server, tells the player
 * the result and resyncs. broadcastChanges also resyncs first, so the slots follow edits to the
 * item, and the menu stays valid only while that hand carries a planner.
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
import net.minecraft.world.item.ItemStack;

/**
 * A roof planner's client state. Every value lives in the planner item: the menu mirrors it into
 * data slots, and button clicks go back through {@link #clickMenuButton}.
 */
public final class RoofPlannerMenu extends AbstractContainerMenu {
    /** Replaced with the registered menu type. */
    public static Supplier<MenuType<RoofPlannerMenu>> TYPE =
            () -> { throw new IllegalStateException("Roof planner menu not registered"); };

    private final Player player;
    /**
     * The stack is looked up again from this hand on each use rather than kept, so a changed stack
     * is seen on the next sync.
     */
    private final InteractionHand hand;

    public RoofPlannerMenu(int id, Inventory inventory) {
        // Uses the main hand when no hand is given.
        this(id, inventory, InteractionHand.MAIN_HAND);
    }

    public RoofPlannerMenu(int id, Inventory inventory, InteractionHand hand) {
        super(TYPE.get(), id);
        this.hand = hand;
        this.player = inventory.player;

        // The slots field initializer runs right after super returns, so the array is already
        // sized here. Slots are registered in ordinal order, which makes slot index equal
        // Value.ordinal().
        for (int i = 0; i < slots.length; i++) addDataSlot(slots[i] = DataSlot.standalone());
        // Fills the slots before the first broadcast; on the client this returns at once.
        sync();
    }

    public int get(Value v) {
        return slots[v.ordinal()].get();
    }

    private ItemStack planner() {
        return player.getItemInHand(hand);
    }

    /** Mirror the item onto the synced slots; server side only. */
    private void sync() {
        // Client slots are filled only by values synced from the server, so only the server reads
        // the item.
        if (player.level().isClientSide()) return;
        var p = RoofPlannerItem.Plan.of(planner());
        int n = p.points.size();
        set(Value.CLOSED, p.closed ? 1 : 0);
        set(Value.EDGES, p.closed ? n : 0);
        set(Value.SELECTED, p.selected);
        set(Value.END, p.closed ? p.ends[p.selected] : 0);
        set(Value.SPLIT, p.closed ? p.splits[p.selected] : 2);
        set(Value.PITCH, p.pitch);
        set(Value.OVERHANG, p.overhang);
        set(Value.DROP, p.drop);
        set(Value.SKIRT, p.skirt);
        set(Value.STEP, p.step);
        set(Value.FAMILY, p.family);
        set(Value.VERGES, p.verges ? 1 : 0);
        set(Value.HOLES, p.holes.size());
        set(Value.HOLE_MODE, p.holeMode ? 1 : 0);
        set(Value.POINTS, n);
        set(Value.UNDO, RoofPlannerItem.canUndo(player) ? 1 : 0);
        set(Value.REDO, RoofPlannerItem.canRedo(player) ? 1 : 0);
        set(Value.MODE, p.mode);
        set(Value.DOME_SET, p.domeSet ? 1 : 0);
        set(Value.RX, p.rx);
        set(Value.RZ, p.rz);
        set(Value.ROUND, p.round ? 1 : 0);
        set(Value.RISE2, (int) Math.rint(RoofDome.rise(p.domeOptions()) * 2));
        set(Value.RISE_AUTO, p.rise2 == 0 && p.profile == 0 ? 1 : 0);
        set(Value.PROFILE, p.profile);
        set(Value.DRUM, Math.max(0, RoofPlannerItem.DRUMS.indexOf(p.drum)));
        set(Value.OCULUS, p.oculus);
        set(Value.BAND, p.band);
        set(Value.BAND_EVERY, p.bandEvery);
        set(Value.DAYLIGHT, p.daylight ? 1 : 0);
        set(Value.FLARE_STAGE, p.flareStage);
        set(Value.R0, p.r0);
        set(Value.R1, p.r1);
        set(Value.FH2, (int) Math.rint(p.flareHeight() * 2));
        set(Value.FH_AUTO, p.fh2 == 0 ? 1 : 0);
        // Edge values only mean something for a closed outline; while open, LENGTH and SIDE keep
        // their last values. The selected edge runs to the next point, wrapping around, e.g. with
        // 4 points and selected 3, b is point 0; LENGTH is Manhattan, so (2,5) to (2,9) gives 4.
        if (p.closed) {
            int[] a = p.points.get(p.selected);
            int[] b = p.points.get((p.selected + 1) % n);
            set(Value.LENGTH, Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]));
            set(Value.SIDE, switch (RoofPlannerItem.side(p, p.selected)) {
                case "north" -> 0;
                case "east" -> 1;
                case "south" -> 2;
                // Covers "west" and any other string, both giving 3.
                default -> 3;
            });
        }
    }

    private void set(Value v, int value) {
        slots[v.ordinal()].set(value);
    }

    /** Re-read the item before every broadcast. */
    @Override
    public void broadcastChanges() {
        sync();
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        var stack = player.getItemInHand(hand);
        // Only the server changes the item; a client call, or a hand without a planner, is
        // refused.
        if (!RoofPlannerItem.carries(stack) || !(player.level() instanceof ServerLevel level)) return false;
        RoofPlannerItem.say(player, RoofPlannerItem.button(level, player, stack, id));
        // Resyncs at once so the next broadcast carries the change.
        sync();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return RoofPlannerItem.carries(player.getItemInHand(hand));
    }

    /** Every value the editor reads from the menu. Ordinal = slot index. */
    public enum Value {
        CLOSED, // 1 while the outline is closed
        EDGES, // edge count; 0 while open
        SELECTED, // the selected edge
        END,
        SPLIT,
        PITCH,
        OVERHANG,
        DROP,
        SKIRT,
        STEP,
        FAMILY,
        VERGES,
        HOLES, // number of holes
        HOLE_MODE,
        POINTS, // corners in the outline
        UNDO,
        LENGTH, // the selected edge's length
        SIDE, // the selected edge's side, 0..3 north/east/south/west
        MODE,
        DOME_SET,
        RX,
        RZ,
        ROUND,
        RISE2, // the dome's rise, in half-blocks
        RISE_AUTO,
        PROFILE,
        DRUM, // index into RoofPlannerItem.DRUMS
        OCULUS,
        BAND,
        BAND_EVERY,
        DAYLIGHT,
        FLARE_STAGE,
        R0,
        R1,
        FH2, // the flare's height, in half-blocks
        FH_AUTO,
        /**
         * Slot indices follow declaration order, so the client and server must share this enum's
         * order; inserting an entry shifts every later index.
         */
        REDO
    }

    /**
     * Sized from the enum so each Value owns exactly one slot.
     */
    private final DataSlot[] slots = new DataSlot[Value.values().length];
}
