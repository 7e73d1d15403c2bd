// Stand-in for the host (net.irisshaders.iris): the members the mods call; not the real library.
package net.irisshaders.iris;

public class Iris {
}
