// Stand-in for the host (net.minecraft.client.input): the members the mods call; not the real library.
package net.minecraft.client.input;


/** A mouse click at a position, with its button and modifiers. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}
