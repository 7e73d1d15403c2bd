// Stand-in for the host (net.caffeinemc.mods.sodium.api.util): the members the mods call; not the real library.
package net.caffeinemc.mods.sodium.api.util;

public class NormI8 {
}
