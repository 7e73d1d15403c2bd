// Stand-in for the host (net.minecraft.world.scores): the members the mods call; not the real library.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** A score kept per player, shown under its display name. */
public class Objective {
    private final String name;
    private final Component displayName;

    public Objective(String name, Component displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
}
