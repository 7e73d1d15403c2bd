// Stand-in for the host (net.neoforged.neoforgespi.language): the members the mods call; not the real library.
package net.neoforged.neoforgespi.language;

public class IModFileInfo {
}
