package net.mcreator.bleachcraft.faction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.faction.FactionIdentity.Faction;
import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * One overall four-faction loyalty spread per character, with sync to its owner.
 *
 * <ul>
 *   <li>the spread lives on the player's {@code PersistentData} under
 *       {@link #KEY}, encoded against the active character;</li>
 *   <li>player kills apply {@link FactionStandingRules} to the killer's spread;</li>
 *   <li>the spread goes to the owner as a {@link FactionStandingPayload} on
 *       login/respawn and whenever it changes.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class FactionStanding {
	/** Character-scoped persistent-data tag. */
	public static final String KEY = "bc_faction_loyalty";

	/** Server re-checks for drift every 20 ticks (1 Hz) and syncs changes. */
	static final int SYNC_CHECK_TICKS = 20;

	/** Last spread sent per player, for change detection. */
	private static final Map<UUID, FactionLoyalty> LAST_SENT = new ConcurrentHashMap<>();

	private FactionStanding() {
	}

	/** Overall spread, authoritative from persistent data. */
	public static FactionLoyalty get(ServerPlayer player) {
		// A missing tag reads as ZERO rather than decoding an empty compound; a null player also
		// gets ZERO.
		if (player == null || !player.getPersistentData().contains(KEY)) return FactionLoyalty.ZERO;
		// Decoded against the player's active character slot.
		return FactionLoyalty.decode(player.getPersistentData().getCompoundOrEmpty(KEY),
				Souls.activeCharacterId(player));
	}

	/**
	 * The player's standing with {@code faction} as {@link FactionStandingRules#effective}
	 * reads it: negatives that don't matter for the player's identity read 0.
	 */
	public static int effective(ServerPlayer player, Faction faction) {
		// The player's identity is resolved on every call, so a race change takes effect at once
		// without touching the stored spread.
		return FactionStandingRules.effective(Factions.ofPlayer(player), get(player), faction);
	}

	/** Whether {@code player}'s negative standing with {@code faction} matters: false for a
	 *  pure Hollow (see {@link FactionStandingRules#negativesMatter}). */
	public static boolean standingMatters(ServerPlayer player, Faction faction) {
		return FactionStandingRules.negativesMatter(Factions.ofPlayer(player), faction);
	}

	/** Authoritative set, synced. */
	public static void set(ServerPlayer player, FactionLoyalty loyalty) {
		if (player == null || loyalty == null) return;
		// Encoding against the active character ties the stored spread to that slot; get() decodes
		// it against whichever slot is then active.
		player.getPersistentData().put(KEY, loyalty.encode(Souls.activeCharacterId(player)));
		// Syncing here also records the value in LAST_SENT, so the next tick check sees no drift.
		sync(player);
	}

	/** Convenience add; returns the new spread. */
	public static FactionLoyalty add(ServerPlayer player, FactionLoyalty delta) {
		// Read-modify-write on the server thread; two adds from other threads could lose one
		// update.
		FactionLoyalty next = get(player).plus(delta);
		set(player, next);
		return next;
	}

	/** Reset to all-zero. */
	public static void reset(ServerPlayer player) {
		if (player == null) return;
		// Removing the tag rather than writing ZERO lets get() fall back to ZERO through its
		// missing-key branch.
		player.getPersistentData().remove(KEY);
		sync(player);
	}

	/**
	 * Send the overall spread to the owner. No-op when the player has no
	 * connection.
	 */
	public static void sync(ServerPlayer player) {
		if (player == null || player.connection == null) return;
		FactionLoyalty v = get(player);
		// Recorded before sending, so the drift check compares against this value even if the send
		// is dropped.
		LAST_SENT.put(player.getUUID(), v);
		PacketDistributor.sendToPlayer(player, new FactionStandingPayload(v));
	}

	/** The killing player: the damage source's entity, or else the victim's
	 *  kill credit. */
	static @Nullable ServerPlayer killerOf(LivingDeathEvent event) {
		Entity direct = event.getSource() == null ? null : event.getSource().getEntity();
		// A direct player source wins over kill credit, so a projectile or melee hit is attributed
		// to the shooter or attacker.
		if (direct instanceof ServerPlayer sp) return sp;
		// Kill credit covers deaths from fall, fire or mobs after a player last hurt the victim.
		return (event.getEntity().getKillCredit() instanceof ServerPlayer credited) ? credited : null;
	}

	/**
	 * Kill consequences: when a player kills another entity, read both identities
	 * and apply {@link FactionStandingRules} to the killer's spread. An outcome
	 * with no change is a no-op (no mutation, no sync).
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		// Standing is authoritative on the server only; a client-side death event must not mutate
		// or sync.
		if (dead == null || dead.level().isClientSide()) return;
		ServerPlayer killer = killerOf(event);
		// Suicide gives no standing change, because killer and victim would share every faction.
		if (killer == null || killer == dead) return;

		net.mcreator.bleachcraft.faction.FactionIdentity killerId = Factions.ofPlayer(killer);
		net.mcreator.bleachcraft.faction.FactionIdentity victimId = Factions.of(dead);
		var outcome = net.mcreator.bleachcraft.faction.FactionStandingRules.apply(
				killerId, victimId, Factions.ownFactionLoyalty(dead));
		// Zero-delta outcomes skip add(), so no write and no packet go out.
		if (outcome.none()) return;

		FactionLoyalty after = add(killer, outcome.delta());
		BleachcraftMod.LOGGER.debug("Faction: {} ({}) killed {} ({}): {} {} -> {}",
				killer.getGameProfile().name(), killerId, dead.getType(), victimId,
				outcome.rule(), outcome.delta(), after);
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Carry the spread over to the new player entity.
		if (!event.getOriginal().getPersistentData().contains(KEY)) return;
		// The compound is copied so the old and new player entities never share one mutable tag.
		event.getEntity().getPersistentData().put(KEY, event.getOriginal().getPersistentData().getCompoundOrEmpty(KEY).copy());
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// The client view starts at ZERO, so the first sync must happen on login.
		if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropping the entry means the next login always syncs, even if the stored value is
		// unchanged.
		LAST_SENT.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// 1 Hz drift check: syncs whenever the stored spread differs from the
		// last one sent.
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		// tickCount is per entity, so players are checked on staggered ticks rather than all at
		// once.
		if ((sp.tickCount % SYNC_CHECK_TICKS) != 0) return;
		FactionLoyalty current = get(sp);
		// A missing LAST_SENT entry is null, which never equals a spread, so the first check
		// always syncs.
		if (!current.equals(LAST_SENT.get(sp.getUUID()))) sync(sp);
	}
}
