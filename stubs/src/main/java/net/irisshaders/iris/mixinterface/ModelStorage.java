// Stand-in for the host (net.irisshaders.iris.mixinterface): the members the mods call; not the real library.
package net.irisshaders.iris.mixinterface;

/** What Iris stores on a submitted model: whether it came from a block entity, and how to make its ids current. */
public interface ModelStorage {
    boolean iris$wasBE();

    void iris$set();
}
