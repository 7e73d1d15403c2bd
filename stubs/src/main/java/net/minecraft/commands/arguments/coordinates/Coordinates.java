// Stand-in for the host (net.minecraft.commands.arguments.coordinates): the members the mods call; not the real library.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** A position typed in a command, perhaps relative to the source (~). */
@FunctionalInterface
public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);
}
