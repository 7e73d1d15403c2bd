// Stand-in for the host (net.neoforged.neoforge.client.settings): the members the mods call; not the real library.
package net.neoforged.neoforge.client.settings;

/** A modifier key that a key mapping may require. */
public enum KeyModifier {
    /**
     * Only the constants here; NeoForge's constants also tell whether the modifier is held.
     */
    CONTROL, SHIFT, ALT, NONE
}
