// Stand-in for the host (net.minecraft.client.gui.screens.inventory): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The creative inventory; its menu holds the items of the open tab. */
public class CreativeModeInventoryScreen extends Screen implements MenuAccess<AbstractContainerMenu> {
    private final AbstractContainerMenu menu;

    public CreativeModeInventoryScreen(Player player, AbstractContainerMenu menu) {
        super(Component.empty());
        this.menu = menu;
    }

    @Override
    public AbstractContainerMenu getMenu() { return menu; }
}
