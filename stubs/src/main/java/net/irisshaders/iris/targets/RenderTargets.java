// Stand-in for the host (net.irisshaders.iris.targets): the members the mods call; not the real library.
package net.irisshaders.iris.targets;

public class RenderTargets {
}
