/*
 * Counts down to an evolution trial for each player over repeated tick calls, then asks the
 * supplied start callback to begin it. Two concurrent maps keyed by player UUID hold the remaining
 * count and the game time before which a refused start may not be retried.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class HollowTrialAutoStart {
	static final int COUNTDOWN_SECONDS = 3;
	static final int RETRY_SECONDS = 30;
	private static final Map<UUID, Integer> COUNT = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> RETRY_AT = new ConcurrentHashMap<>();

	private HollowTrialAutoStart() {
	}

	public static void tick(ServerPlayer player, boolean ready, Predicate<ServerPlayer> start) {
		if (player == null)
			return;
		UUID id = player.getUUID();
		if (!ready) {
			COUNT.remove(id);
			RETRY_AT.remove(id);
			return;
		}
		// Losing eligibility resets only the count; a pending retry delay stays, unlike when ready
		// is false.
		if (!canBegin(player)) {
			COUNT.remove(id);
			return;
		}

		long now = player.level().getGameTime();
		if (RETRY_AT.getOrDefault(id, 0L) > now)
			return;

		// Without an entry the count starts at COUNTDOWN_SECONDS + 1, so calls show 3, 2, 1, and
		// the fourth reaches 0 and calls start.
		int left = COUNT.getOrDefault(id, COUNTDOWN_SECONDS + 1) - 1;
		if (left > 0) {
			COUNT.put(id, left);
			player.sendSystemMessage(Component.literal("Your evolution trial begins in " + left + "... survive!")
					.withStyle(ChatFormatting.GOLD), true);
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.6F, left <= 3 ? 1.4F : 1.0F);
			return;
		}

		COUNT.remove(id);
		// A refused start blocks countdowns for RETRY_SECONDS * 20, which is 600 game ticks; the
		// count is already cleared, so the next attempt restarts at 3.
		if (!start.test(player))
			RETRY_AT.put(id, now + RETRY_SECONDS * 20L);
	}

	private static boolean canBegin(ServerPlayer player) {
		return player.isAlive() && !player.isSpectator() && !CharacterFlowService.isHeld(player.getUUID());
	}
}
