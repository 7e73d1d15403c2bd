// Stand-in for the host (net.minecraft.client.gui.screens.inventory): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;

/** The survival inventory screen of a player, over his inventory menu; in creative the creative inventory opens in its place. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
    }

    @Override
    protected void init() {
        if (minecraft.gameMode.getPlayerMode() == GameType.CREATIVE) minecraft.gui.setScreen(new CreativeModeInventoryScreen(minecraft.player));
        else super.init();
    }

    /** The crafting grid's title alone; the inventory has no label of its own here. */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
    }
}
