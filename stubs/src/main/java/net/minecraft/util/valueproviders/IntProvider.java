// Stand-in for the host (net.minecraft.util.valueproviders): the members the mods call; not the real library.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Gives an int, perhaps a random one, within bounds. */
public abstract class IntProvider {
    public abstract int sample(RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}
