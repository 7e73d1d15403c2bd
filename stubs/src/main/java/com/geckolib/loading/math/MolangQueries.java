// Stand-in for the host (com.geckolib.loading.math): the members the mods call; not the real library.
package com.geckolib.loading.math;

public class MolangQueries {
    public static class Actor<A> {
    }
}
