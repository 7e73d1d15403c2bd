// Stand-in for the host (com.geckolib.cache.model.cuboid): the members the mods call; not the real library.
package com.geckolib.cache.model.cuboid;

public class CuboidGeoBone {
}
