// Stand-in for the host (net.minecraft.server.permissions): the members the mods call; not the real library.
package net.minecraft.server.permissions;

public class PermissionCheck {
}
