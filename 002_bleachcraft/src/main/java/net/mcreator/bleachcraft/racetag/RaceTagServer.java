package net.mcreator.bleachcraft.racetag;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side race-tag handling: rewrites every chat message with the sender's race tag
 * (replacing the vanilla line) and broadcasts the race roster to clients, only sending it when
 * the roster changes.
 *
 * <p>These run on the logical server, so they work in singleplayer and on dedicated servers alike.
 */
public final class RaceTagServer {
	/** How often, in ticks, to re-derive the roster to catch tag changes. */
	private static final int CHECK_TICKS = 20;

	/** The last roster broadcast — the dirty-check baseline. */
	private static Map<UUID, RaceTag> sent = Map.of();
	private static int tick;

	private RaceTagServer() {
	}

	/** Subscribe to chat, the periodic roster refresh, and the join/leave/stop lifecycle. */
	public static void register() {
		// LOWEST lets every other listener edit or cancel the message before it is rewritten here.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RaceTagServer::onChat);
		NeoForge.EVENT_BUS.addListener(RaceTagServer::onServerTick);
		NeoForge.EVENT_BUS.addListener(RaceTagServer::onLogin);
		NeoForge.EVENT_BUS.addListener(RaceTagServer::onLogout);
		NeoForge.EVENT_BUS.addListener(RaceTagServer::onStopped);
	}

	/** A player's race tag, resolved from their stored variables by {@link RaceTag#of}. */
	public static RaceTag tagOf(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return RaceTag.of(vars);
	}

	/**
	 * Rewrite the message into the tagged form and broadcast it. At {@code LOWEST} priority every other
	 * listener sees the message first, then this cancels the vanilla delivery and re-broadcasts it as
	 * a system message.
	 */
	private static void onChat(ServerChatEvent event) {
		// Respect a cancel from an earlier listener, so nothing is sent.
		if (event.isCanceled())
			return;
		ServerPlayer player = event.getPlayer();
		MinecraftServer server = player.level().getServer();
		if (server == null)
			return;
		// Use the message component, or the raw text when there is none.
		Component body = event.getMessage() == null
				? Component.literal(event.getRawText())
				: event.getMessage();
		// The profile name is used, so display-name decorations never appear in the head.
		Component tagged = tagOf(player).chatLine(Component.literal(player.getGameProfile().name()), body);
		// Canceling suppresses the vanilla line, and the tagged copy goes out instead. Overlay
		// false puts it in chat, not the action bar.
		event.setCanceled(true);
		server.getPlayerList().broadcastSystemMessage(tagged, false);
	}

	/** Periodically re-derive the roster and broadcast on change. */
	private static void onServerTick(ServerTickEvent.Post event) {
		// Pre-increment fires on the 20th tick, about once a second at 20 ticks per second.
		if (++tick < CHECK_TICKS)
			return;
		tick = 0;
		refresh(event.getServer(), null);
	}

	/** Broadcast the roster if it changed, or otherwise send it to the joiner alone. */
	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && player.level().getServer() != null)
			refresh(player.level().getServer(), player);
	}

	/** Drop a leaver from the roster and push it to everyone. */
	private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && player.level().getServer() != null) {
			MinecraftServer server = player.level().getServer();
			Map<UUID, RaceTag> now = current(server);
			// The leaver may still be listed while this event fires, so it is removed from the
			// snapshot before publishing.
			now.remove(player.getUUID());
			// Publishing also moves the baseline, so the next periodic check does not resend the
			// same roster.
			publish(now);
		}
	}

	/** Reset state on server stop so a relaunch re-broadcasts and the tick counter starts clean. */
	private static void onStopped(ServerStoppedEvent event) {
		// The static baseline outlives a server in the same process. Clearing it makes the next
		// server's first refresh always broadcast.
		sent = Map.of();
		tick = 0;
	}

	// ---- roster sync ----

	/** Snapshot every online player's tag, keyed by uuid. */
	private static Map<UUID, RaceTag> current(MinecraftServer server) {
		Map<UUID, RaceTag> now = new HashMap<>();
		for (ServerPlayer p : server.getPlayerList().getPlayers())
			now.put(p.getUUID(), tagOf(p));
		return now;
	}

	/**
	 * Re-derive the roster; broadcast it only if it changed, or (when {@code joiner} is non-null)
	 * send it to just that player if it didn't.
	 */
	private static void refresh(MinecraftServer server, ServerPlayer joiner) {
		Map<UUID, RaceTag> now = current(server);
		// Map equality compares entries, so a HashMap equals an immutable map with the same
		// contents.
		if (!now.equals(sent)) {
			publish(now);
		} else if (joiner != null) {
			// When the roster is unchanged, only the joiner lacks it. When it changed, publish
			// already reaches the joiner too.
			PacketDistributor.sendToPlayer(joiner, new RaceRosterPayload(now), new CustomPacketPayload[0]);
		}
	}

	/** Adopt {@code now} as the roster and push it to every player. */
	private static void publish(Map<UUID, RaceTag> now) {
		// The copy freezes the baseline, so callers mutating their map afterwards cannot change
		// it.
		sent = Map.copyOf(now);
		PacketDistributor.sendToAllPlayers(new RaceRosterPayload(sent), new CustomPacketPayload[0]);
	}
}
