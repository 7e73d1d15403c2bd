// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Creating and opening single-player worlds. The stand-in client has no integrated server of its own:
 * the request is refused by reporting it, and the screen it came from stays open.
 */
public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        System.out.println("[client] cannot create world '" + levelId + "' without a game server");
        minecraft.gui.setScreen(parent);
    }

    public void openWorld(String levelId, Runnable onCancel) {
        System.out.println("[client] cannot open world '" + levelId + "' without a game server");
        onCancel.run();
    }
}
