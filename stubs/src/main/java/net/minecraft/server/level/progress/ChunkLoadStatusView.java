// Stand-in for the host (net.minecraft.server.level.progress): the members the mods call; not the real library.
package net.minecraft.server.level.progress;

public class ChunkLoadStatusView {
}
