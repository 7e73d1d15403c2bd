/*
 * Picks where a world boss is called. It draws hubs in random order without repeats until it finds
 * one whose dimension the server has loaded, then places a point at a random angle and a random
 * distance between NEAR and FAR from that hub's centre. It returns null only after every hub's
 * dimension turns out to be unloaded.
 */
package net.mcreator.bleachcraft.story.worldboss;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Where a world boss may be called: a random point round one of three hubs, the Seireitei (round
 * Soul Society's battle arena), Silbern (round its arena) and the middle of Hueco Mundo, in a ring
 * far enough out that the dome never meets the fixed arenas.
 */
public final class WorldBossSites {
	/** The ring a random site falls in, in blocks from the hub. */
	static final int NEAR = 220;
	static final int FAR = 900;

	private record Hub(ResourceKey<Level> dimension, int x, int z) {
	}

	/**
	 * The order of this list does not bias the choice, because each draw picks evenly among the
	 * hubs still untried.
	 */
	private static final List<Hub> HUBS = List.of(
			new Hub(BleachDimensions.SOUL_SOCIETY, BattleArenaSites.SHINIGAMI.centreX(), BattleArenaSites.SHINIGAMI.centreZ()),
			new Hub(BleachDimensions.SILBERN, BattleArenaSites.SILBERN.centreX(), BattleArenaSites.SILBERN.centreZ()),
			new Hub(BleachDimensions.HUECO_MUNDO, 0, 0));

	private WorldBossSites() {
	}

	/** A site: the level and the column the arena is raised round. */
	public record Site(ServerLevel level, int x, int z) {
	}

	/** A random site in a random hub whose dimension is loaded, or null when none is. */
	public static @Nullable Site random(MinecraftServer server, RandomSource random) {
		// A mutable copy is needed because each tried hub is removed; the list made by List.of
		// cannot change.
		List<Hub> hubs = new ArrayList<>(HUBS);
		while (!hubs.isEmpty()) {
			// Removing the drawn hub means an unloaded dimension is tried at most once, so the
			// loop always ends.
			Hub hub = hubs.remove(random.nextInt(hubs.size()));
			ServerLevel level = server.getLevel(hub.dimension());
			if (level == null)
				continue;
			double angle = random.nextDouble() * Math.PI * 2;
			// The distance is spread evenly over the ring's width: a draw of 0.5 gives 220 + 0.5 *
			// 680 = 560 blocks.
			double distance = NEAR + random.nextDouble() * (FAR - NEAR);
			// The offsets are rounded to whole blocks; at angle 0 and distance 560 the site lies
			// 560 blocks toward +x from the hub, at the hub's z.
			return new Site(level, hub.x() + (int) Math.round(Math.cos(angle) * distance),
					hub.z() + (int) Math.round(Math.sin(angle) * distance));
		}
		return null;
	}
}
