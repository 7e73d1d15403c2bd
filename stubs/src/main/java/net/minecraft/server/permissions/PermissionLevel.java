// Stand-in for the host (net.minecraft.server.permissions): the members the mods call; not the real library.
package net.minecraft.server.permissions;

/** The operator levels, from everyone to the server's owners. */
public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return ordinal() >= other.ordinal();
    }
}
