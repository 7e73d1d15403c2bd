// Stand-in for the host (com.geckolib.loading.math.value): the members the mods call; not the real library.
package com.geckolib.loading.math.value;

public class Constant {
}
