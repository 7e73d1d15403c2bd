// Stand-in for the host (net.neoforged.neoforge.common): the members the mods call; not the real library.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue<A> {
    }
    public static class DoubleValue {
    }
    public static class IntValue {
    }
}
