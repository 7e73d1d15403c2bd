// Stand-in for the host (com.geckolib.renderer): the members the mods call; not the real library.
package com.geckolib.renderer;

public class GeoReplacedEntityRenderer<A, B, C> {
}
