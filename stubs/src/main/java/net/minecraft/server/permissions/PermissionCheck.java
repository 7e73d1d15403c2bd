// Stand-in for the host (net.minecraft.server.permissions): the members the mods call; not the real library.
package net.minecraft.server.permissions;

/** A test of a permission set. */
@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    /** Passes when the set has the permission. */
    record Require(Permission permission) implements PermissionCheck {
        @Override
        public boolean check(PermissionSet permissions) {
            return permissions.hasPermission(permission);
        }
    }
}
