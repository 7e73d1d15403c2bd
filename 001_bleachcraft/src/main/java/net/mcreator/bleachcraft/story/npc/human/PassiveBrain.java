package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Shopkeepers, villagers: keep the weapon sheathed, stay near home and turn toward nearby players.
 */
final class PassiveBrain implements HumanNpcBrain {
	/** How close a player must come before a passive turns to look at them. */
	static final double LOOK_RANGE = 6.0;

	/** Beyond home by more than this, walk back. */
	static final double HOME_SLACK = 1.5;

	/** Idle bookkeeping does not need to run every tick across many NPCs. */
	private static final int LOOK_EVERY = 5;

	private final HumanNpcEntity npc;

	PassiveBrain(HumanNpcEntity npc) {
		this.npc = npc;
	}

	@Override
	public void tick(ServerLevel level, long now) {
		npc.setDrawn(false);
		// Compares squared distances to skip a square root; the threshold is 1.5 blocks.
		if (npc.position().distanceToSqr(npc.home()) > HOME_SLACK * HOME_SLACK) {
			// Pathing is refreshed when navigation finishes, or once every 20 ticks in case it
			// stalls.
			if (npc.getNavigation().isDone() || (now % 20L) == 0L) {
				npc.runTo(npc.home().x, npc.home().y, npc.home().z, 0.8);
			}
			return;
		}
		npc.stationary();
		// Adding the entity id spreads the look checks of many NPCs over different ticks.
		if ((now + npc.getId()) % LOOK_EVERY != 0L) {
			return;
		}
		// Turn toward the nearest player, if they are not spectating and the npc is sent to them.
		Player nearest = level.getNearestPlayer(npc, LOOK_RANGE);
		// The cast assumes getNearestPlayer on a server level returns a ServerPlayer.
		if (nearest != null && !nearest.isSpectator() && npc.broadcastToPlayer((ServerPlayer) nearest)) {
			npc.turnToward(nearest, 50.0F);
		}
	}

	@Override
	public String state() {
		return "idle";
	}
}
