// Stand-in for the host (com.geckolib.cache.model): the members the mods call; not the real library.
package com.geckolib.cache.model;

/** One corner of a quad: position in model pixels and texture coordinates (0 to 1). */
public record GeoVertex(float posX, float posY, float posZ, float texU, float texV) {
}
