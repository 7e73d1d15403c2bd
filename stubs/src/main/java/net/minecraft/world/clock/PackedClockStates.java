// Stand-in for the host (net.minecraft.world.clock): the members the mods call; not the real library.
package net.minecraft.world.clock;

import java.util.Map;

import net.minecraft.core.Holder;

/** The ticks of every clock at one moment. */
public record PackedClockStates(Map<Holder<WorldClock>, Long> ticks) {
}
