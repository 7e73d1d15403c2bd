// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** The screen reader; off here, so nothing is said. */
public class GameNarrator {
    /**
     * Always false, unlike the real narrator when narration is on.
     */
    public boolean isActive() { return false; }

    public void saySystemNow(Component message) { }
}
