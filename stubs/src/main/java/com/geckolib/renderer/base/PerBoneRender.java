// Stand-in for the host (com.geckolib.renderer.base): the members the mods call; not the real library.
package com.geckolib.renderer.base;

public class PerBoneRender<A> {
}
