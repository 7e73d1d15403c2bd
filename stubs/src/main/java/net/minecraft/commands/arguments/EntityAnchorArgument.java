// Stand-in for the host (net.minecraft.commands.arguments): the members the mods call; not the real library.
package net.minecraft.commands.arguments;

/** Which point of an entity a command aims from or at. */
public class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    /** The entity's feet or its eyes. */
    public enum Anchor {
        FEET, EYES
    }
}
