package net.mcreator.bleachcraft.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.bonfire.BonfireRecall;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side half of the portal travel chooser: remembers, per player, which portal
 * attempt last asked the question (type + origin dimension + an expiry), sends the menu
 * the destination states, and validates the player's choice before committing.
 * Destinations never come from the packet alone: a destination that is still locked is
 * refused here.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TravelSelection {
	/** Selection entries: {@link DimensionUnlocks.Destination} ids, or this prefix for a
	 *  Silbern place. */
	public static final String PLACE_PREFIX = "silbern:";

	/** Prefix for a bonfire recall to a destination. */
	public static final String BONFIRE_PREFIX = "bonfire:";

	/** How long an answer is accepted after the menu was opened. */
	private static final long ANSWER_TICKS = 20L * 120L;

	/**
	 * Token ties an answer to the menu it came from; expiry is in game-time ticks of the asking
	 * dimension.
	 */
	private record Pending(int token, PortalType type, ResourceKey<Level> dimension, long expires) {}

	/**
	 * One pending question per player. A newer menu replaces the older one, so an answer to the
	 * older menu fails the token check.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	private static int nextToken = 1;

	private TravelSelection() {}

	/** Remembers the pending choice and sends the menu. */
	static void open(ServerPlayer player, PortalType type) {
		// Tokens run from 1 to 1,000,000 and then wrap, so a token is never 0. After 1,000,000 is
		// handed out, nextToken becomes 1,000,001, which is past the cap and resets to 1.
		int token = nextToken++;
		if (nextToken > 1_000_000) {
			nextToken = 1;
		}
		// The expiry is now + 2400 ticks, which is 120 seconds at 20 ticks per second.
		PENDING.put(player.getUUID(), new Pending(token, type, player.level().dimension(),
				player.level().getGameTime() + ANSWER_TICKS));

		List<TravelSelectorOpenPayload.Segment> segments = new ArrayList<>();
		for (DimensionUnlocks.Segment s : DimensionUnlocks.segments(player)) {
			// Wire codes the menu reads: 0 open, 1 locked, 2 current dimension.
			int state = switch (s.state()) {
				case OPEN -> 0;
				case LOCKED -> 1;
				case HERE -> 2;
			};
			segments.add(new TravelSelectorOpenPayload.Segment(
					s.destination().id,
					state,
					s.need() == null ? "" : s.need().langKey(),
					s.need() == null ? "" : s.need().english(),
					// Locked destinations offer no bonfire recall.
					s.state() == DimensionUnlocks.State.LOCKED
							? ""
							: BonfireRecall.offer(player, s.destination().key)));
		}
		// Only Shadows sends the Silbern place mask; every other type sends 0.
		PacketDistributor.sendToPlayer(player,
				new TravelSelectorOpenPayload(token, type.getIndex(), segments,
						type == PortalType.SHADOWS ? SilbernPlaces.mask(player) : 0));
	}

	/** The answer: {@code choice} is a destination id, a Silbern place id behind
	 *  {@link #PLACE_PREFIX}, a destination id behind {@link #BONFIRE_PREFIX}, or empty (cancel). */
	public static void choose(ServerPlayer player, int token, String choice) {
		Pending pending = PENDING.get(player.getUUID());
		if (pending == null || pending.token() != token) {
			return;
		}
		// Cleared before any check, so a token is answered at most once, even when the choice is
		// then refused.
		PENDING.remove(player.getUUID());
		// An empty choice is a cancel; the pending entry is already gone.
		if (choice == null || choice.isEmpty()) {
			return;
		}
		// Still in time, still in the dimension that asked, and still the same portal type.
		if (player.level().getGameTime() > pending.expires()
				|| !player.level().dimension().equals(pending.dimension())
				|| PortalTravelService.resolvePortalType(player) != pending.type()) {
			status(player, "gui.bleachcraft.travel.status.expired", "That travel choice has expired.");
			return;
		}
		if (choice.startsWith(PLACE_PREFIX)) {
			choosePlace(player, pending.type(), choice.substring(PLACE_PREFIX.length()));
			return;
		}
		if (choice.startsWith(BONFIRE_PREFIX)) {
			chooseBonfire(player, pending.type(), choice.substring(BONFIRE_PREFIX.length()));
			return;
		}
		DimensionUnlocks.Destination dest = DimensionUnlocks.Destination.byId(choice);
		// An unknown id, or the dimension the player is already in, is dropped without a message.
		if (dest == null || dest.key.equals(player.level().dimension())) {
			return;
		}
		// The server's unlock map is the authority, whatever the client believed.
		if (!DimensionUnlocks.isUnlocked(player, dest)) {
			DimensionUnlocks.Need need = DimensionUnlocks.need(player, dest);
			status(player, need == null ? "gui.bleachcraft.travel.locked" : need.langKey(),
					need == null ? "LOCKED" : need.english());
			return;
		}
		// Unlocked, but the level is not loaded on this server.
		if (player.level().getServer().getLevel(dest.key) == null) {
			status(player, "gui.bleachcraft.travel.status.unavailable", "That dimension is unavailable.");
			return;
		}
		// The pending type picks the travel path; the packet never names one.
		switch (pending.type()) {
			case SENKAIMON -> PortalTravelService.openSenkaimon(player, dest.key);
			case GARGANTA -> GargantaTravelService.tryOpen(player, dest.key);
			case SHADOWS -> ShadowsTravelService.tryOpen(player, dest.key);
		}
	}

	private static void choosePlace(ServerPlayer player, PortalType type, String placeId) {
		SilbernPlaces.Place place = SilbernPlaces.Place.byId(placeId);
		// Only a Shadows selection with a known place and at least one found place goes on.
		if (type != PortalType.SHADOWS || place == null
				|| SilbernPlaces.mask(player) == 0) {
			return;
		}
		if (!SilbernPlaces.isOpen(player, place)) {
			status(player, "gui.bleachcraft.travel.place.locked", "Not found yet.");
			return;
		}
		if (player.level().getServer().getLevel(BleachDimensions.SILBERN) == null) {
			status(player, "gui.bleachcraft.travel.status.unavailable", "That dimension is unavailable.");
			return;
		}
		ShadowsTravelService.tryOpenPlace(player, place);
	}

	/** A bonfire leg: the travel is the bonfire recall itself. Travel requirements are
	 *  re-checked here. */
	private static void chooseBonfire(ServerPlayer player, PortalType type, String destId) {
		DimensionUnlocks.Destination destination = DimensionUnlocks.Destination.byId(destId);
		if (destination == null) {
			return;
		}
		// The current dimension is always allowed; any other must be unlocked.
		if (!destination.key.equals(player.level().dimension())
				&& !DimensionUnlocks.isUnlocked(player, destination)) {
			return;
		}
		// Bonfire legs use the Senkaimon travel rules and the shared cooldown, whatever the portal
		// type.
		if (!SenkaimonTravelPolicy.canTravel(player.isAlive(), player.isSpectator(),
				PortalTravelService.isInCombat(player))
				|| PortalTravelService.getCooldownRemaining(player) > 0) {
			status(player, "gui.bleachcraft.travel.status.busy", "You cannot travel right now.");
			return;
		}
		if (BonfireRecall.travel(player, destination.key)) {
			// Cooldown starts only on a successful travel.
			PortalTravelService.startCooldown(player, type.getCooldownTicks());
		}
	}

	private static void status(ServerPlayer player, String key, String fallback) {
		// true shows the message on the action bar instead of in chat.
		player.sendSystemMessage(Component.translatableWithFallback(key, fallback), true);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logging out drops the pending entry, so a stale token cannot be answered after
		// reconnecting.
		PENDING.remove(event.getEntity().getUUID());
	}
}
