// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The single-player world list; the mod reads the list by field name. */
public class SelectWorldScreen extends Screen {
    protected final Screen lastScreen;
    protected EditBox searchBox;
    private WorldSelectionList list;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        searchBox = new EditBox(font, width / 2 - 100, 22, 200, 20, Component.translatable("selectWorld.search"));
        list = new WorldSelectionList(this, minecraft);
        // The world list is built but never added, so unlike Minecraft's it is neither drawn nor
        // clickable.
        addWidget(searchBox);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
