// Stand-in for the host (net.irisshaders.iris.shaderpack.option.values): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.option.values;

public class OptionValues {
}
