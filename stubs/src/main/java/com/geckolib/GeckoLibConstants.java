// Stand-in for the host (com.geckolib): the members the mods call; not the real library.
package com.geckolib;

public class GeckoLibConstants {
}
