/*
 * Picks the HUD waypoint for a player's open objective. It returns `NONE` when there is no
 * objective or the player is not in Hueco Mundo. Otherwise it asks the Garganta gate and then the
 * decree wall whether they lead there.
 */
package net.mcreator.bleachcraft.story.lasnoches;

import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Waypoints toward the Las Noches places in Hueco Mundo. */
public final class LasNochesPlaces {
	private LasNochesPlaces() {}

	/** The place the HUD should point at for this player's open objective. */
	public static QuestWaypointPayload waypoint(ServerPlayer player, QuestDefinition.@Nullable Objective objective) {
		if (objective == null || !BleachDimensions.HUECO_MUNDO.equals(player.level().dimension()))
			return QuestWaypointPayload.NONE;
		// The gate is checked first, so if both places lead, the waypoint points at the gate.
		if (GargantaGate.leads(player, objective))
			return at(LasNochesSpots.GARGANTA_GATE);
		if (DecreeWall.leads(player, objective))
			return at(LasNochesSpots.DECREE_WALL);
		return QuestWaypointPayload.NONE;
	}

	static QuestWaypointPayload at(LasNochesSpots.Spot spot) {
		return new QuestWaypointPayload(true, BleachDimensions.HUECO_MUNDO.identifier().toString(),
				spot.x(), spot.y(), spot.z());
	}
}
