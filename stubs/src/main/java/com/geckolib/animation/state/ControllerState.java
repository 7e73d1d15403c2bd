// Stand-in for the host (com.geckolib.animation.state): the members the mods call; not the real library.
package com.geckolib.animation.state;

public class ControllerState {
}
