// Stand-in for the host (net.irisshaders.iris.vertices.views): the members the mods call; not the real library.
package net.irisshaders.iris.vertices.views;

public interface QuadView {
}
