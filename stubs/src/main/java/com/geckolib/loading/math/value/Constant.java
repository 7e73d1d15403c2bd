// Stand-in for the host (com.geckolib.loading.math.value): the members the mods call; not the real library.
package com.geckolib.loading.math.value;

import com.geckolib.loading.math.MathValue;

public record Constant(double value) implements MathValue {
    @Override
    public double get() {
        return this.value;
    }
}
