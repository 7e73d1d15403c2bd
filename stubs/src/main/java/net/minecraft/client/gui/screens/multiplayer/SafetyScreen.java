// Stand-in for the host (net.minecraft.client.gui.screens.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

/** The warning shown before multiplayer: proceed to the server list (the box ticked, the warning is skipped from then on), or go back. */
public class SafetyScreen extends Screen {
    protected final Screen lastScreen;
    private Checkbox skip;

    public SafetyScreen(Screen lastScreen) {
        super(Component.translatable("multiplayerWarning.header"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        skip = addRenderableWidget(Checkbox.builder(Component.translatable("multiplayerWarning.check"), font).pos(width / 2 - 75, height - 76).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.proceed"), button -> {
            if (skip.selected()) {
                minecraft.options.skipMultiplayerWarning = true;
                minecraft.options.save();
            }
            minecraft.gui.setScreen(new JoinMultiplayerScreen(lastScreen));
        }).bounds(width / 2 - 155, height - 48, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose()).bounds(width / 2 + 5, height - 48, 150, 20).build());
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
