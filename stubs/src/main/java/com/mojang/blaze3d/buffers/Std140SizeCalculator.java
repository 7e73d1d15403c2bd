// Stand-in for the host (com.mojang.blaze3d.buffers): the members the mods call; not the real library.
package com.mojang.blaze3d.buffers;

/** Adds up the size of a std140 uniform block. */
public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator align(int alignment) {
        size = (size + alignment - 1) / alignment * alignment;
        return this;
    }

    public Std140SizeCalculator putFloat() { align(4).size += 4; return this; }
    public Std140SizeCalculator putInt() { align(4).size += 4; return this; }
    public Std140SizeCalculator putVec2() { align(8).size += 8; return this; }
    public Std140SizeCalculator putVec3() { align(16).size += 12; return this; }
    public Std140SizeCalculator putVec4() { align(16).size += 16; return this; }
    public Std140SizeCalculator putIVec4() { align(16).size += 16; return this; }
    public Std140SizeCalculator putMat4f() { align(16).size += 64; return this; }

    public int get() { return size; }
}
