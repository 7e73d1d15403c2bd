// Stand-in for the host (net.irisshaders.iris.layer): the members the mods call; not the real library.
package net.irisshaders.iris.layer;

public class WrappedPreparedRenderType {
}
