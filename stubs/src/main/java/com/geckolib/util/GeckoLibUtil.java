// Stand-in for the host (com.geckolib.util): the members the mods call; not the real library.
package com.geckolib.util;

public class GeckoLibUtil {
}
