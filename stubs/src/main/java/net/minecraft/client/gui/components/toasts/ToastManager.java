// Stand-in for the host (net.minecraft.client.gui.components.toasts): the members the mods call; not the real library.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
