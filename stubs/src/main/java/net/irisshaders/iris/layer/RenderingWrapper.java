// Stand-in for the host (net.irisshaders.iris.layer): the members the mods call; not the real library.
package net.irisshaders.iris.layer;

/** What Iris runs around a draw of a wrapped render type: its state set up before, cleared after. */
public interface RenderingWrapper {
    void setup();

    void clear();
}
