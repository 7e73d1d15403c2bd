// Stand-in for the host (net.irisshaders.iris.shaderpack.option): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.option;

import java.util.Map;

/** The options a pack declares: boolean options by name, with their defaults. */
public class OptionSet {
    private final Map<String, Boolean> booleanOptions;

    public OptionSet(Map<String, Boolean> booleanOptions) {
        this.booleanOptions = booleanOptions;
    }

    public boolean isBooleanOption(String name) {
        return this.booleanOptions.containsKey(name);
    }

    public boolean getBooleanDefault(String name) {
        return this.booleanOptions.getOrDefault(name, false);
    }
}
