// Stand-in for the host (net.irisshaders.iris.shaderpack.option.values): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.option.values;

import java.util.Map;

import net.irisshaders.iris.shaderpack.option.OptionSet;

/** The values chosen for a pack's options; an option not chosen keeps its default. */
public class OptionValues {
    private final OptionSet optionSet;
    private final Map<String, Boolean> booleanValues;

    public OptionValues(OptionSet optionSet, Map<String, Boolean> booleanValues) {
        this.optionSet = optionSet;
        this.booleanValues = booleanValues;
    }

    public boolean getBooleanValueOrDefault(String name) {
        Boolean value = this.booleanValues.get(name);
        return value != null ? value : this.optionSet.getBooleanDefault(name);
    }
}
