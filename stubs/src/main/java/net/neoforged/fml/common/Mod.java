// Stand-in for the host (net.neoforged.fml.common): the members the mods call; not the real library.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
}
