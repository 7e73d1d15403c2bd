// Stand-in for the host (net.minecraft.client.gui.components.debug): the members the mods call; not the real library.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

/** The ids of the debug overlay's entries. */
public final class DebugScreenEntries {
    public static final Identifier ENTITY_HITBOXES = Identifier.fromNamespaceAndPath("minecraft", "entity_hitboxes");

    private DebugScreenEntries() { }
}
