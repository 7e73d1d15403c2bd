// Stand-in for the host (com.geckolib.cache): the members the mods call; not the real library.
package com.geckolib.cache;

public class BakedModelCache {
}
