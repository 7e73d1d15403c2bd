// Stand-in for the host (net.irisshaders.iris.samplers): the members the mods call; not the real library.
package net.irisshaders.iris.samplers;

public class IrisSamplers {
}
