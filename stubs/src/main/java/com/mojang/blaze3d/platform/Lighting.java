// Stand-in for the host (com.mojang.blaze3d.platform): the members the mods call; not the real library.
package com.mojang.blaze3d.platform;

/** The light directions used for entities and items in the GUI; the entry last set is kept. */
public class Lighting {
    private Entry current = Entry.LEVEL;

    /**
     * Only records the entry. The game's Lighting also sets up the light directions for that
     * entry.
     */
    public void setupFor(Entry entry) { this.current = entry; }

    public enum Entry {
        LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN
    }
}
