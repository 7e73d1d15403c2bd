// Stand-in for the host (net.irisshaders.iris.vertices): the members the mods call; not the real library.
package net.irisshaders.iris.vertices;

public class ImmediateState {
}
