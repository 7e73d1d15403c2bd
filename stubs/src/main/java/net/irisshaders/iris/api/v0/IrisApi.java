// Stand-in for the host (net.irisshaders.iris.api.v0): the members the mods call; not the real library.
package net.irisshaders.iris.api.v0;

public class IrisApi {
}
