// Stand-in for the host (net.irisshaders.iris.shaderpack.option): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.option;

import net.irisshaders.iris.shaderpack.option.values.OptionValues;

/** A pack's declared options and the values chosen for them. */
public class ShaderPackOptions {
    private final OptionSet optionSet;
    private final OptionValues optionValues;

    public ShaderPackOptions(OptionSet optionSet, OptionValues optionValues) {
        this.optionSet = optionSet;
        this.optionValues = optionValues;
    }

    public OptionSet getOptionSet() {
        return this.optionSet;
    }

    public OptionValues getOptionValues() {
        return this.optionValues;
    }
}
