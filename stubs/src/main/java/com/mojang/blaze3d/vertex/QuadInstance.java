// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

/** The per-vertex light of the quad being written. */
public class QuadInstance {
    private final int[] lightCoords = new int[4];

    public int getLightCoords(int vertex) { return lightCoords[vertex]; }
    public void setLightCoords(int vertex, int light) { lightCoords[vertex] = light; }
}
