package net.mcreator.bleachcraft.world.tutorial;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The player's pickup clip in the tutorial and the weapon grab that goes with it.
 */
public final class TutorialPlayerClips {

    /** Animation id of the pickup clip. */
    public static final String PICK_UP = "tutorial_pick_up";
    /** Length of the pickup clip, in ticks. */
    public static final int PICK_UP_TICKS = 40;
    /** Tick of the pickup clip at which {@link #grab} is meant to fire. */
    public static final int PICK_UP_GRIP_TICKS = 17;

    private TutorialPlayerClips() {
    }

    /** Plays the pickup clip on the player, for the player and everyone tracking them. */
    public static void playPickUp(ServerPlayer player) {
        if (player != null && !player.isRemoved()) {
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, PICK_UP, PICK_UP_TICKS,
                    false, 1.0F);
        }
    }

    /** Puts {@code weapon} in the weapon slot and marks it drawn. */
    public static void grab(ServerPlayer player, ItemStack weapon) {
        // An empty or missing weapon does nothing, leaving the weapon slot untouched.
        if (player == null || player.isRemoved() || weapon == null || weapon.isEmpty()) return;
        BleachInventoryService.setWeaponSlot(player, weapon);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // With no player variables, the weapon is already slotted but not marked drawn or synced.
        if (variables == null) return;
        // The drawn state keeps a copy, separate from the stack in the slot.
        WeaponDrawStateManager.setDrawn(player.getUUID(), weapon.copy(), player.getInventory().getSelectedSlot());
        variables.WeaponSheathed = false;
        variables.syncPlayerVariables(player);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }
}
