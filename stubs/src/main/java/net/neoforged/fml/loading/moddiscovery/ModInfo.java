// Stand-in for the host (net.neoforged.fml.loading.moddiscovery): the members the mods call; not the real library.
package net.neoforged.fml.loading.moddiscovery;

public class ModInfo {
}
