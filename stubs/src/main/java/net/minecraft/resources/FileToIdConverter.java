// Stand-in for the host (net.minecraft.resources): the members the mods call; not the real library.
package net.minecraft.resources;

public class FileToIdConverter {
}
