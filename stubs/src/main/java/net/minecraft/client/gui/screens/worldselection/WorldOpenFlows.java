// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Creating and opening single-player worlds (folders of saves/): the client's integrated server starts on the world
 * and Dev joins it, while the loading message shows.
 */
public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        minecraft.gui.setScreen(new GenericMessageScreen(Component.translatable("createWorld.preparing")));
        // The dimensions function and parent screen go unused here, and only the seed of the
        // options is passed on, whereas the game builds the new world's dimensions from them.
        minecraft.doWorldLoad(levelId, settings, options.seed());
    }

    public void openWorld(String levelId, Runnable onCancel) {
        minecraft.gui.setScreen(new GenericMessageScreen(Component.translatable("selectWorld.data_read")));
        minecraft.doWorldLoad(levelId, null, 0L);
    }
}
