// Stand-in for the host (net.minecraft.core.registries): the members the mods call; not the real library.
package net.minecraft.core.registries;

public class Registries {
}
