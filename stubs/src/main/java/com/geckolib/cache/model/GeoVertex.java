// Stand-in for the host (com.geckolib.cache.model): the members the mods call; not the real library.
package com.geckolib.cache.model;

public class GeoVertex {
}
