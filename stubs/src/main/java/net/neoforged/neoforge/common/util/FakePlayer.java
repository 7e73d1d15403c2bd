// Stand-in for the host (net.neoforged.neoforge.common.util): the members the mods call; not the real library.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
