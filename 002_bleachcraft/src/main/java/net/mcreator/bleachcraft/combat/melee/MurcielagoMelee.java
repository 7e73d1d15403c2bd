/*
 * Connects melee swings of the Murcielago family to the Murcielago move system. lanceHeld reads
 * the server move state for a server player and the client cast record in a client level, and
 * returns false otherwise. The swing hooks map a swing's animation clip to a move's m1 index and
 * pass the start or hit on only when that index is found.
 */
package net.mcreator.bleachcraft.combat.melee;

import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMovesServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MurcielagoMelee {
	private MurcielagoMelee() {
	}

	public static boolean lanceHeld(Player player) {
		if (player == null || player.level() == null)
			return false;
		if (player instanceof ServerPlayer server)
			return MurcielagoMovesServer.lanceHeld(server);
		return player.level().isClientSide()
				&& MurcielagoClientCasts.lanceHeld(player.getId(), player.level().getGameTime());
	}

	/**
	 * A swing needs the lance ready and no Murcielago move busy.
	 */
	static boolean swingAllowed(ServerPlayer player) {
		return player != null && MurcielagoMovesServer.lanceReady(player) && !MurcielagoMovesServer.busy(player);
	}

	static boolean isMurcielago(MeleeComboTimeline.Swing swing) {
		return swing != null && swing.profile().family() == MeleeProfile.Family.MURCIELAGO;
	}

	static int index(String clip) {
		MurcielagoMoves.Move move = MurcielagoMoves.Move.byClip(clip);
		// -1 marks a clip with no matching move, which both hooks skip.
		return move == null ? -1 : move.m1Index();
	}

	static void onSwingStart(ServerPlayer player, MeleeComboTimeline.Swing swing) {
		if (!isMurcielago(swing))
			return;
		int index = index(swing.animation().name());
		if (index >= 0)
			MurcielagoMovesServer.m1Swing(player, index);
	}

	static void onHit(ServerPlayer player, MeleeComboTimeline.Swing swing, LivingEntity target, Vec3 point) {
		if (!isMurcielago(swing) || target == null)
			return;
		int index = index(swing.animation().name());
		if (index >= 0)
			MurcielagoMovesServer.m1Hit(player, target, index, point);
	}
}
