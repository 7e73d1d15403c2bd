// Stand-in for the host (net.minecraft.client.gui.screens.inventory): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The creative inventory: the creative tabs above it (a button of each tab's title) and the first items of the open tab
 * in five rows of nine slots. The last tab opened stays open the next time.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(), player.getInventory(), Component.empty(), 195, 136);
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            // Each tab is a text button here, while Minecraft draws tabs as icon tabs around the
            // panel.
            addRenderableWidget(Button.builder(tab.getDisplayName(), button -> selectTab(tab)).bounds(x, topPos - 28, 26, 28).build());
            if (selectedTab == null) selectedTab = tab;
            x += 28;
        }
        if (selectedTab != null) selectTab(selectedTab);
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        int slot = 0;
        menu.items.clearContent();
        for (ItemStack stack : tab.getDisplayItems()) {
            // Stops after 45 items, and the rest of the tab cannot be reached; Minecraft scrolls
            // through the whole tab.
            if (slot == menu.items.getContainerSize()) break;
            menu.items.setItem(slot++, stack.copy());
        }
    }

    /** The menu of the creative inventory, on the client only: the items shown of the open tab. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        final SimpleContainer items = new SimpleContainer(45);

        ItemPickerMenu() {
            super(null, 0);
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 9; col++) addSlot(new Slot(items, col + row * 9, 9 + col * 18, 18 + row * 18));
        }

        @Override public boolean stillValid(Player player) { return true; }
        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    }
}
