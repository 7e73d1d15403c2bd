// Stand-in for the host (net.minecraft.client.quickplay): the members the mods call; not the real library.
package net.minecraft.client.quickplay;

import java.nio.file.Files;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * The game's quick-play option, {@code --quickPlaySingleplayer NAME}: the client opens the single-player world of that
 * folder of saves/ as soon as it has started. The stand-in's worlds are superflat and keep no level file, so a world
 * that is not there yet is made (survival, commands allowed).
 */
public final class QuickPlay {
    private QuickPlay() { }

    public static void connect(Minecraft minecraft, String singleplayerWorld) {
        // Any folder counts as a world here; Minecraft checks for the world's level data.
        if (Files.isDirectory(minecraft.gameDirectory.toPath().resolve("saves").resolve(singleplayerWorld))) {
            minecraft.createWorldOpenFlows().openWorld(singleplayerWorld, () -> minecraft.gui.setScreen(new TitleScreen()));
            return;
        }
        // Minecraft shows an error screen instead of making a world that is missing.
        minecraft.createWorldOpenFlows().createFreshLevel(singleplayerWorld,
                new LevelSettings(singleplayerWorld, GameType.SURVIVAL, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
                new WorldOptions(0L, true, false), registries -> null, new TitleScreen());
    }
}
