/*
 * Tracks ground attack warnings on the server and streams them to nearby players. show grounds and
 * clamps the request and takes a fresh id from a counter. It then stores a Live entry and sends
 * the show payload at once to every player in range. Each server tick, entries past their end
 * time, or whose level is no longer the server's level for that dimension, are dropped without a
 * cancel packet. Entries whose source is removed, has changed level or is dying are dropped with a
 * cancel to every player who got the show. Every JOIN_INTERVAL ticks, players who have newly come
 * into range receive the show once. All state is static, and the map is cleared when the server
 * stops.
 */
package net.mcreator.bleachcraft.combat.telegraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.network.GroundTelegraphPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "bleachcraft")
public final class GroundTelegraph {
	/**
	 * Sent to clients in the payload. show treats a null tier as RED.
	 */
	public enum Tier { RED, AMBER }

	/**
	 * Base view distance in blocks. inRange adds the shape's extent to it for the origin test.
	 */
	public static final double RANGE = 96.0;
	public static final int MAX_WINDUP = 600;
	public static final int MAX_ACTIVE = 1200;
	/**
	 * Extra ticks kept after the active period before the entry expires.
	 */
	private static final int LINGER = 10;
	private static final int JOIN_INTERVAL = 5;

	/**
	 * Starts at 1 so that 0 can mean "nothing shown". It is not reset on server stop, so ids keep
	 * rising for the life of the JVM.
	 */
	private static long nextId = 1;
	private static final Map<Long, Live> LIVE = new LinkedHashMap<>();

	private static final class Live {
		final ServerLevel level;
		final Entity source;
		final TelegraphShape shape;
		final GroundTelegraphPayload payload;
		final long end;
		/**
		 * UUIDs of players who already received the show payload. It prevents duplicate sends and
		 * decides who gets a cancel.
		 */
		final Set<UUID> sent = new HashSet<>();

		Live(ServerLevel level, Entity source, TelegraphShape shape, GroundTelegraphPayload payload, long end) {
			this.level = level;
			this.source = source;
			this.shape = shape;
			this.payload = payload;
			this.end = end;
		}
	}

	private GroundTelegraph() {
	}

	public static long show(ServerLevel level, Entity source, TelegraphShape shape, int windupTicks, int activeTicks) {
		return show(level, source, shape, windupTicks, activeTicks, Tier.RED);
	}

	public static long show(ServerLevel level, Entity source, TelegraphShape shape, int windupTicks, int activeTicks, Tier tier) {
		if (level == null || shape == null) {
			return 0;
		}

		TelegraphShape grounded = shape.grounded(level);
		// Out-of-range values are pulled into bounds, not rejected. For example, -5 becomes 0 and
		// 900 becomes 600.
		int windup = Math.clamp(windupTicks, 0, MAX_WINDUP);
		int active = Math.clamp(activeTicks, 0, MAX_ACTIVE);
		long id = nextId++;
		long now = level.getGameTime();

		GroundTelegraphPayload payload = GroundTelegraphPayload.show(id, source == null ? -1 : source.getId(), tier == null ? Tier.RED : tier, grounded, now, windup, active);
		// End tick is now + windup + at least 3 active ticks + LINGER. With now 1000, windup 30
		// and active 0, that gives 1000 + 30 + 3 + 10 = 1043, and the entry goes on the first tick
		// where game time exceeds 1043.
		Live live = new Live(level, source, grounded, payload, now + windup + Math.max(active, 3) + LINGER);
		LIVE.put(id, live);
		// The first send is immediate. Later sends happen only on join ticks in onServerTick.
		send(live);
		return id;
	}

	public static void cancel(ServerLevel level, Entity source, long id) {
		// Removes by id alone. An unknown or expired id does nothing and sends nothing.
		Live live = LIVE.remove(id);
		if (live != null) {
			sendCancel(live);
		}
	}

	public static void cancelAll(ServerLevel level, Entity source) {
		if (source == null) {
			return;
		}
		Iterator<Live> it = LIVE.values().iterator();
		while (it.hasNext()) {
			Live live = it.next();
			// Compares by identity, so only entries created with this exact entity object are
			// cancelled.
			if (live.source != source) {
				continue;
			}
			it.remove();
			sendCancel(live);
		}
	}

	public static boolean isLive(long id) {
		return LIVE.containsKey(id);
	}

	private static boolean inRange(Live live, ServerPlayer player) {
		// Example: with RANGE 96 and extent 10, a player within 106 blocks of the origin
		// qualifies. Squared distances avoid a square root.
		double reach = RANGE + live.shape.extent();
		if (player.position().distanceToSqr(live.shape.origin()) <= reach * reach) {
			return true;
		}
		// Fallback: players near a still-present source also receive it, even if they are far from
		// the shape's origin.
		return live.source != null && !live.source.isRemoved()
				&& player.position().distanceToSqr(live.source.position()) <= RANGE * RANGE;
	}

	private static void send(Live live) {
		for (ServerPlayer player : live.level.players()) {
			// Each player is sent the show at most once per telegraph, however many join ticks
			// pass.
			if (live.sent.contains(player.getUUID()) || !inRange(live, player)) {
				continue;
			}
			live.sent.add(player.getUUID());
			PacketDistributor.sendToPlayer(player, live.payload);
		}
	}

	private static void sendCancel(Live live) {
		GroundTelegraphPayload cancel = GroundTelegraphPayload.cancel(live.payload.id());
		// Only players still in the telegraph's level and recorded in sent get the cancel. Players
		// who have left that level receive nothing.
		for (ServerPlayer player : live.level.players()) {
			if (live.sent.contains(player.getUUID())) {
				PacketDistributor.sendToPlayer(player, cancel);
			}
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (LIVE.isEmpty()) {
			return;
		}
		// Catch-up sends run once every 5 server ticks. Expiry and source checks run on every
		// tick.
		boolean join = event.getServer().getTickCount() % JOIN_INTERVAL == 0;
		Iterator<Live> it = LIVE.values().iterator();
		while (it.hasNext()) {
			Live live = it.next();
			long now = live.level.getGameTime();
			// Also drops entries whose stored level is no longer the server's level for that
			// dimension. No cancel is sent on this path.
			if (now > live.end || event.getServer().getLevel(live.level.dimension()) != live.level) {
				it.remove();
				continue;
			}
			Entity source = live.source;
			// A vanished, relocated or dying source ends the warning early, and clients that saw
			// it are told to remove it.
			if (source != null && (source.isRemoved() || source.level() != live.level
					|| source instanceof LivingEntity living && living.isDeadOrDying())) {
				it.remove();
				sendCancel(live);
				continue;
			}
			if (join) {
				send(live);
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Drops all live entries. nextId keeps its value.
		LIVE.clear();
	}
}
