package net.mcreator.bleachcraft.zanpakuto;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.ZanpakutoStageDissolvePayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side authority for one-shot stage dissolve effects. It keeps active
 * payloads so players who begin tracking a caster during the animation
 * still receive the same timestamp the server used.
 */
public final class ZanpakutoStageDissolve {
	public static final int DEFAULT_DURATION_TICKS = 9;

	/**
	 * Keyed by holder UUID, so a new broadcast for the same entity replaces the earlier payload.
	 * Entries leave on cancel, on leaving the level, or when a late tracker finds them expired.
	 */
	private static final Map<UUID, ZanpakutoStageDissolvePayload> PENDING = new HashMap<>();

	private ZanpakutoStageDissolve() {
	}

	public static void broadcast(LivingEntity player, ItemStack from, ItemStack to, int delayTicks, int durationTicks) {
		// Empty stacks are reserved for burn-away payloads, so a swap with an empty side is not
		// sent at all.
		if (player == null || from == null || to == null || from.isEmpty() || to.isEmpty()) return;
		long start = ZanpakutoStageDissolvePayload.startAfter(player.level().getGameTime(), delayTicks);
		ZanpakutoStageDissolvePayload payload = new ZanpakutoStageDissolvePayload(player.getUUID(), from, to, start,
				durationTicks);
		PENDING.put(player.getUUID(), payload);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
	}

	public static void burnAway(ServerPlayer player, int delayTicks, int durationTicks) {
		if (player == null) return;
		long start = ZanpakutoStageDissolvePayload.startAfter(player.level().getGameTime(), delayTicks);
		// Empty stacks signal a burn-away instead of a part swap.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new ZanpakutoStageDissolvePayload(player.getUUID(), ItemStack.EMPTY, ItemStack.EMPTY, start, durationTicks));
	}

	public static void broadcast(LivingEntity player, ItemStack from, ItemStack to) {
		broadcast(player, from, to, 0, DEFAULT_DURATION_TICKS);
	}

	/**
	 * Drops the pending payload and, if it is still running, re-sends it as a
	 * one-tick payload so clients end the effect immediately.
	 */
	public static void cancel(LivingEntity player) {
		if (player == null) return;
		ZanpakutoStageDissolvePayload pending = PENDING.remove(player.getUUID());
		// Nothing is re-sent once the game time has reached the payload's end, since clients have
		// already finished it.
		if (pending == null || player.level().getGameTime() >= pending.end()) return;
		// Start 0 with duration 1 puts the end in the past, so receiving clients stop the effect
		// at once.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new ZanpakutoStageDissolvePayload(pending.holder(), pending.from(), pending.to(), 0L, 1));
	}

	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer receiver)
				|| !(event.getTarget() instanceof LivingEntity holder)) return;
		ZanpakutoStageDissolvePayload payload = PENDING.get(holder.getUUID());
		if (payload == null) return;
		if (holder.level().getGameTime() >= payload.end()) {
			// The two-argument remove drops the entry only if it is still this payload, leaving a
			// newer one untouched.
			PENDING.remove(holder.getUUID(), payload);
			return;
		}
		// Resends the stored payload, so the late tracker gets the same start tick as everyone
		// else.
		PacketDistributor.sendToPlayer(receiver, payload);
	}

	public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
		// Only the server fills the map, so client-side leave events are skipped.
		if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity entity) {
			PENDING.remove(entity.getUUID());
		}
	}
}
