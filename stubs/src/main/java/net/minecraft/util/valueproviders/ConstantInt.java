// Stand-in for the host (net.minecraft.util.valueproviders): the members the mods call; not the real library.
package net.minecraft.util.valueproviders;

public class ConstantInt {
}
