// Stand-in for the host (net.irisshaders.iris.mixinterface): the members the mods call; not the real library.
package net.irisshaders.iris.mixinterface;

public class ModelStorage {
}
