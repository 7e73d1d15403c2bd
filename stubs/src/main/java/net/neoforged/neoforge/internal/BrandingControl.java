// Stand-in for the host (net.neoforged.neoforge.internal): the members the mods call; not the real library.
package net.neoforged.neoforge.internal;

public class BrandingControl {
}
