// Stand-in for the host (net.irisshaders.iris.vertices.views): the members the mods call; not the real library.
package net.irisshaders.iris.vertices.views;

/** The four corners of a quad being written: position and texture coordinates. */
public interface QuadView {
    float x(int index);

    float y(int index);

    float z(int index);

    float u(int index);

    float v(int index);
}
