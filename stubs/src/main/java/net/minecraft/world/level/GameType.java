// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;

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

    public int getId() {
        return ordinal();
    }

    public static GameType byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : SURVIVAL;
    }

    /** What a player of this mode may do: build at once, take no damage, fly, build at all. */
    public void updatePlayerAbilities(Abilities abilities) {
        boolean creative = this == CREATIVE;
        boolean spectator = this == SPECTATOR;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.mayBuild = this != ADVENTURE && !spectator;
    }
}
