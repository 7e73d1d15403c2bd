// Stand-in for the host (net.minecraft.world): the members the mods call; not the real library.
package net.minecraft.world;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum Difficulty {
    PEACEFUL(0),
    EASY(1),
    NORMAL(2),
    HARD(3);

    private final int id;

    Difficulty(int id) {
        this.id = id;
    }

    public int getId() { return id; }
    public String getKey() { return name().toLowerCase(Locale.ROOT); }
    public Component getDisplayName() { return Component.translatable("options.difficulty." + getKey()); }
    public Component getInfo() { return Component.translatable("options.difficulty." + getKey() + ".info"); }
}
