// Stand-in for the host (net.neoforged.neoforge.client.gui.widget): the members the mods call; not the real library.
package net.neoforged.neoforge.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The button that opens the mod list. */
public final class ModsButton {
    private ModsButton() { }

    public static Button create(Screen parent) {
        return Button.builder(Component.translatable("fml.menu.mods"),
                button -> Minecraft.getInstance().gui.setScreen(new ModListScreen(parent))).bounds(0, 0, 98, 20).build();
    }

    /** The list of loaded mods. */
    public static class ModListScreen extends Screen {
        private final Screen parent;

        public ModListScreen(Screen parent) {
            super(Component.translatable("fml.menu.mods.title"));
            this.parent = parent;
        }

        @Override
        public void onClose() { minecraft.gui.setScreen(parent); }
    }
}
