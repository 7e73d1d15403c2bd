// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something shown over every screen, such as the resource-reload progress. */
public abstract class Overlay implements Renderable {
}
