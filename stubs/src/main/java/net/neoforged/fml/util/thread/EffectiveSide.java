// Stand-in for the host (net.neoforged.fml.util.thread): the members the mods call; not the real library.
package net.neoforged.fml.util.thread;

public class EffectiveSide {
}
