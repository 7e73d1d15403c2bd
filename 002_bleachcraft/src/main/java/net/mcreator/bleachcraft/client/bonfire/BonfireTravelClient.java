/*
 * Client-side handler for bonfire payloads. open shows the travel screen only when a local player
 * exists. waypoints replaces the cached list of lit bonfires for one dimension in a concurrent map
 * and forwards that list to the map waypoints. lit reads the cache back, giving an empty list for
 * a dimension never received.
 */
package net.mcreator.bleachcraft.client.bonfire;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.world.bonfire.BonfireTravelEntry;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelListPayload;
import net.mcreator.bleachcraft.world.bonfire.BonfireWaypointsPayload;
import net.minecraft.client.Minecraft;

public final class BonfireTravelClient {
	// Lit bonfires, keyed by dimension id.
	private static final Map<String, List<BonfireTravelEntry>> LIT = new ConcurrentHashMap<>();

	private BonfireTravelClient() {
	}

	public static void open(BonfireTravelListPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		// With no local player the payload is dropped and no screen opens.
		if (minecraft.player == null)
			return;
		minecraft.gui.setScreen(new BonfireTravelScreen(payload));
	}

	/** Stores the dimension's lit bonfires and passes them on to the map waypoints. */
	public static void waypoints(BonfireWaypointsPayload payload) {
		LIT.put(payload.dimension(), payload.entries());
		XaeroBonfireWaypoints.update(payload.dimension(), payload.entries());
	}

	public static List<BonfireTravelEntry> lit(String dimension) {
		return LIT.getOrDefault(dimension, List.of());
	}
}
