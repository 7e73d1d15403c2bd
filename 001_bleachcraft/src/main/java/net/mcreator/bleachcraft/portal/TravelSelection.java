package net.mcreator.bleachcraft.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The travel-selector confirmation.
 *
 * <p>Flow: {@link #open} stores a short-lived {@link Pending} record keyed by
 * player + token, builds the segment snapshot via {@code DimensionUnlocks.segments}
 * and sends the GUI open payload. The client GUI answers with the chosen
 * destination id; {@link #choose} re-validates everything server-side — the pending
 * token, the expiry, that the player is still in the same dimension with the same
 * portal type, the destination, and the unlock predicate
 * ({@code DimensionUnlocks.isUnlocked}) — before handing the destination to that
 * portal type's travel path:
 * Senkaimon → {@code PortalTravelService.openSenkaimon},
 * Garganta → {@code GargantaTravelService.tryOpen},
 * Shadows → {@code ShadowsTravelService.tryOpen}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TravelSelection {

    private TravelSelection() {}

    /** A choice must arrive within this many ticks of the open (2 minutes). */
    private static final long ANSWER_TICKS = 2400L;

    /** The single outstanding selection per player, keyed by player UUID. */
    private record Pending(int token, PortalType type, ResourceKey<Level> dimension,
                           long expires) {}

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static int nextToken = 1;

    /** Begin a selection: cache the pending record and open the GUI on the client. */
    static void open(ServerPlayer player, PortalType type) {
        int token = nextToken++;
        // The counter wraps back to 1 after 1,000,000, so tokens stay positive; a wrapped value
        // could only match a pending record that is still the one stored for that player.
        if (nextToken > 1_000_000) nextToken = 1;
        // Putting replaces any earlier pending record, so opening again makes the older GUI's
        // token stale and its answer is ignored.
        PENDING.put(player.getUUID(), new Pending(token, type,
                player.level().dimension(), player.level().getGameTime() + ANSWER_TICKS));

        List<TravelSelectorOpenPayload.Segment> segments = new ArrayList<>();
        for (DimensionUnlocks.Segment s : DimensionUnlocks.segments(player)) {
            // Segment state as sent to the client: 0 open, 1 locked, 2 current dimension.
            int state = switch (s.state()) {
                case OPEN -> 0;
                case LOCKED -> 1;
                case HERE -> 2;
            };
            segments.add(new TravelSelectorOpenPayload.Segment(s.destination().id, state,
                    s.need() == null ? "" : s.need().langKey(),
                    s.need() == null ? "" : s.need().english()));
        }
        // The client receives only the token and the segment snapshot; choose re-derives
        // everything else from the stored record.
        PacketDistributor.sendToPlayer(player, new TravelSelectorOpenPayload(token, type.getIndex(), segments));
    }

    /**
     * Client answer. The client GUI is not trusted, so every condition is
     * checked again here.
     */
    public static void choose(ServerPlayer player, int token, String destinationId) {
        Pending pending = PENDING.get(player.getUUID());
        if (pending == null || pending.token() != token) return;
        // Removed before any further check, so a replayed or second answer with the same token
        // finds nothing and returns.
        PENDING.remove(player.getUUID()); // one-shot, win or lose

        if (destinationId == null || destinationId.isEmpty()) return;
        // The portal type is re-resolved here because the player may have left the portal or
        // switched type since the GUI opened.
        if (player.level().getGameTime() > pending.expires()
                || !player.level().dimension().equals(pending.dimension())
                || PortalTravelService.resolvePortalType(player) != pending.type()) {
            status(player, "gui.bleachcraft.travel.status.expired",
                    "That travel choice has expired.");
            return;
        }
        DimensionUnlocks.Destination destination = DimensionUnlocks.Destination.byId(destinationId);
        // An unknown id or the current dimension ends the choice silently, with no status line.
        if (destination == null || destination.key.equals(player.level().dimension())) return;
        if (!DimensionUnlocks.isUnlocked(player, destination)) {
            // Re-derive the exact need for the status line.
            DimensionUnlocks.Need need = DimensionUnlocks.need(player, destination);
            status(player,
                    need == null ? "gui.bleachcraft.travel.locked" : need.langKey(),
                    need == null ? "LOCKED" : need.english());
            return;
        }
        // The destination must be loaded on this server; an unlocked but absent level reports
        // unavailable instead of travelling.
        if (player.level().getServer().getLevel(destination.key) == null) {
            status(player, "gui.bleachcraft.travel.status.unavailable",
                    "That dimension is unavailable.");
            return;
        }

        // Each portal type hands off to its own travel path; the default arm does nothing.
        switch (pending.type) {
            case SENKAIMON -> PortalTravelService.openSenkaimon(player, destination.key);
            case GARGANTA -> GargantaTravelService.tryOpen(player, destination.key);
            case SHADOWS -> ShadowsTravelService.tryOpen(player, destination.key);
            default -> {
            }
        }
    }

    private static void status(ServerPlayer player, String key, String fallback) {
        player.sendSystemMessage(
                Component.translatableWithFallback(key, fallback),
                true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the pending choice so a later login cannot answer a selection opened in an
        // earlier session.
        PENDING.remove(event.getEntity().getUUID());
    }
}
