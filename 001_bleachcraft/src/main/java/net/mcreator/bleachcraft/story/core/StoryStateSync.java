package net.mcreator.bleachcraft.story.core;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The sync channel: marks a player dirty when the ledger is written (via
 * {@link StoryState#markDirty()}) and flushes at most one packet per player per
 * tick, so many writes in one tick still cost a single packet. It also polls
 * the stored compound every {@link #CHECK_TICKS} ticks to catch changes made
 * without the ledger.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class StoryStateSync {
	/**
	 * How often, in ticks, the stored compound is compared against the last one
	 * sent, to catch writes that bypassed the ledger.
	 */
	static final int CHECK_TICKS = 20;

	private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();
	private static final Map<UUID, CompoundTag> LAST_SENT = new ConcurrentHashMap<>();

	private StoryStateSync() {
	}

	/** Schedule a resync; the tick loop sends it once per tick per player. */
	static void dirty(ServerPlayer player) {
		// Dirty entries are keyed by UUID, so repeated writes in one tick collapse into a single
		// pending send.
		DIRTY.add(player.getUUID());
	}

	/** Send one player the whole ledger immediately. */
	public static void sync(ServerPlayer player) {
		if (player == null || player.connection == null || player.hasDisconnected())
			return; // not connected; nothing to send
		// Cleared before the ledger is read, so a write made during this sync marks the player
		// dirty again.
		DIRTY.remove(player.getUUID());
		// StoryState.of may migrate legacy keys and re-mark the player dirty, which costs one
		// extra packet on the next tick.
		CompoundTag tag = StoryState.of(player).copyTag();
		// The recorded copy is what the poll compares against, not the live compound.
		LAST_SENT.put(player.getUUID(), tag);
		PacketDistributor.sendToPlayer(player, new StoryStatePayload(tag));
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (DIRTY.contains(player.getUUID())) { // a ledger write is pending
			sync(player);
		} else if (player.tickCount % CHECK_TICKS == 0) { // periodic check for changes made outside the ledger
			CompoundTag now = player.getPersistentData().getCompound(StoryState.KEY).orElse(null);
			CompoundTag sent = LAST_SENT.get(player.getUUID());
			// A missing record or missing compound always resyncs. sync() then creates the root
			// through StoryState.of, so the next poll has both.
			if (sent == null || now == null || !now.equals(sent))
				sync(player);
		}
	}

	// The ledger lives in the player's persistent data; copy it to the new player
	// entity on clone so the story is not lost on death.
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		CompoundTag original = event.getOriginal().getPersistentData();
		// Copied so the new entity never shares a compound with the discarded one.
		if (original.contains(StoryState.KEY))
			event.getEntity().getPersistentData()
					.put(StoryState.KEY, original.getCompoundOrEmpty(StoryState.KEY).copy());
	}

	// Logins: the client mirror rebuilds from the compound.
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			sync(player);
	}

	// The respawned player is sent the ledger carried over by the clone.
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			sync(player);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		DIRTY.remove(event.getEntity().getUUID());
		// Dropping both entries makes the next login start with no record, and the poll resends.
		LAST_SENT.remove(event.getEntity().getUUID());
	}
}
