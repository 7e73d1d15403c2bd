// Stand-in for the host (com.mojang.logging): the members the mods call; not the real library.
package com.mojang.logging;

public class LogUtils {
}
