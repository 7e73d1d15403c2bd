// Stand-in for the host (net.minecraft.server.permissions): the members the mods call; not the real library.
package net.minecraft.server.permissions;

/** Something a permission set may allow. */
public interface Permission {
    /** Allowed at or above an operator level. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
