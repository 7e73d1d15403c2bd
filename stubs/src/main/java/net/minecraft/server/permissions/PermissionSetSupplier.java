// Stand-in for the host (net.minecraft.server.permissions): the members the mods call; not the real library.
package net.minecraft.server.permissions;

/** Something that has a permission set (a player, a command source). */
public interface PermissionSetSupplier {
    PermissionSet permissions();
}
