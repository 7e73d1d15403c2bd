// Stand-in for the host (net.irisshaders.iris.helpers): the members the mods call; not the real library.
package net.irisshaders.iris.helpers;

public class StringPair {
}
