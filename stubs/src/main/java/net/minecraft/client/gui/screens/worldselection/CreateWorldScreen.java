// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The create-world screen: its choices, and going back. */
public class CreateWorldScreen extends Screen {
    private final Runnable onClose;
    private final WorldCreationUiState uiState;

    protected CreateWorldScreen(Minecraft minecraft, Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
        this.uiState = new WorldCreationUiState(minecraft.gameDirectory.toPath().resolve("saves"));
    }

    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(minecraft, onClose));
    }

    public WorldCreationUiState getUiState() { return uiState; }

    public void popScreen() { onClose.run(); }

    @Override
    public void onClose() { popScreen(); }
}
