// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldOptions;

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

    /**
     * Creates the world as chosen: in its target folder of saves/, with its game mode, difficulty, commands and seed (a
     * number, else the text's hash, else a random one).
     */
    private void onCreate() {
        String seed = uiState.getSeed().trim();
        long value;
        try {
            value = seed.isEmpty() ? new java.util.Random().nextLong() : Long.parseLong(seed);
        } catch (NumberFormatException e) {
            value = seed.hashCode();
        }
        LevelSettings settings = new LevelSettings(uiState.getName().trim(), uiState.getGameMode().gameType,
                new LevelSettings.DifficultySettings(uiState.getDifficulty(), uiState.isHardcore(), false), uiState.isAllowCommands(),
                uiState.getSettings().dataConfiguration());
        minecraft.createWorldOpenFlows().createFreshLevel(uiState.getTargetFolder(), settings,
                new WorldOptions(value, uiState.isGenerateStructures(), uiState.isBonusChest()), registries -> null, this);
    }

    @Override
    public void onClose() { popScreen(); }
}
