package net.mcreator.bleachcraft.story.core;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the whole {@link StoryState} blob to its own player whenever it changed.
 *
 * <p>A dirty mark triggers a sync on the player's next tick ({@link #dirty} +
 * {@link #sync}); in addition, every {@link #CHECK_TICKS} ticks the stored tag
 * is compared against the last sent one, so a writer that forgot to mark still
 * converges.
 *
 * <p>Lifecycle: death clones copy the state ({@link #onClone}); login and
 * respawn sync.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class StoryStateSync {
	/** Interval of the periodic change check. */
	static final int CHECK_TICKS = 20;

	/**
	 * Players whose story state changed since their last sync. Marking is a plain
	 * set insert, so it is safe to call mid-tick; the actual sync happens at the
	 * next {@link net.neoforged.neoforge.event.tick.PlayerTickEvent.Post}.
	 */
	private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();

	/** The tag last sent per player — the change-detection baseline. */
	private static final Map<UUID, CompoundTag> LAST_SENT = new ConcurrentHashMap<>();

	private StoryStateSync() {
	}

	/** Flag {@code player}'s state for sync on its next tick. */
	static void dirty(ServerPlayer player) {
		DIRTY.add(player.getUUID());
	}

	/** Send the live story state to {@code player} and remember exactly what was
	 *  sent. Does nothing without a live connection. */
	public static void sync(ServerPlayer player) {
		if (player == null || player.connection == null || player.hasDisconnected()) return;
		// Cleared before building the tag so a mark raised while sending queues a fresh sync.
		DIRTY.remove(player.getUUID());
		// StoryState.of may itself migrate legacy flags and mark dirty again, which causes one
		// extra sync on the next tick.
		CompoundTag tag = StoryState.of(player).copyTag();
		// Stores the copy that was sent, so later edits to the live tag differ from the baseline
		// and get detected.
		LAST_SENT.put(player.getUUID(), tag);
		PacketDistributor.sendToPlayer(player, new StoryStatePayload(tag));
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// A dirty player syncs every tick regardless of the check interval.
		if (DIRTY.contains(player.getUUID())) {
			sync(player);
		} else if (player.tickCount % CHECK_TICKS == 0) {
			// Safety net for writers that did not mark dirty: compare against the last sent tag.
			CompoundTag now = player.getPersistentData().getCompound(StoryState.KEY).orElse(null);
			CompoundTag sent = LAST_SENT.get(player.getUUID());
			// A missing baseline or missing blob forces a sync; with no blob this repeats every
			// check interval.
			if (sent == null || now == null || !now.equals(sent)) sync(player);
		}
	}

	/** Copies the story blob from the original body to the clone. */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		CompoundTag original = event.getOriginal().getPersistentData();
		// Without a stored blob the clone keeps whatever it already has.
		if (!original.contains(StoryState.KEY)) return;
		event.getEntity().getPersistentData().put(StoryState.KEY,
				original.getCompoundOrEmpty(StoryState.KEY).copy());
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) sync(player);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) sync(player);
	}

	/** Drops the last-sent baseline of {@code player} and marks it dirty. */
	public static void forget(UUID player) {
		LAST_SENT.remove(player);
		// The player is marked dirty so the next tick re-sends even when the tag is unchanged.
		DIRTY.add(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Both maps are keyed by UUID and are cleared on logout so they do not grow with departed
		// players.
		DIRTY.remove(event.getEntity().getUUID());
		LAST_SENT.remove(event.getEntity().getUUID());
	}
}
