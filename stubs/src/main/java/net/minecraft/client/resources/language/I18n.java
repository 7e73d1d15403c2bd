// Stand-in for the host (net.minecraft.client.resources.language): the members the mods call; not the real library.
package net.minecraft.client.resources.language;

public class I18n {
}
