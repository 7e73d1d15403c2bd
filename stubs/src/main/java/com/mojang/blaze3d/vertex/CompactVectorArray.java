// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** A packed array of 3-component vectors. */
public class CompactVectorArray {
    private final float[] contents;

    public CompactVectorArray(int size) { this.contents = new float[size * 3]; }

    public int size() { return contents.length / 3; }

    public void set(int index, float x, float y, float z) {
        contents[index * 3] = x;
        contents[index * 3 + 1] = y;
        contents[index * 3 + 2] = z;
    }

    public Vector3f get(int index, Vector3f out) { return out.set(contents[index * 3], contents[index * 3 + 1], contents[index * 3 + 2]); }

    public float getX(int index) { return contents[index * 3]; }
    public float getY(int index) { return contents[index * 3 + 1]; }
    public float getZ(int index) { return contents[index * 3 + 2]; }
}
