// Stand-in for the host (net.minecraft.util.valueproviders): the members the mods call; not the real library.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Always the same int. */
public class ConstantInt extends IntProvider {
    private final int value;

    private ConstantInt(int value) {
        this.value = value;
    }

    public static ConstantInt of(int value) {
        return new ConstantInt(value);
    }

    @Override
    public int sample(RandomSource random) {
        return value;
    }

    @Override
    public int getMinValue() {
        return value;
    }

    @Override
    public int getMaxValue() {
        return value;
    }
}
