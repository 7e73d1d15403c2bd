// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;

/** A player's game mode. */
public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Component getShortDisplayName() {
        return Component.translatable("gameMode." + name);
    }
}
