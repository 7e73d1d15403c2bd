// Stand-in for the host (com.geckolib.event.entity): the members the mods call; not the real library.
package com.geckolib.event.entity;

public class CompileEntityRenderStateEvent {
}
