// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

public class StagedVertexBuffer {
    public static class Draw {
    }
    public static class ExecuteInfo {
    }
}
