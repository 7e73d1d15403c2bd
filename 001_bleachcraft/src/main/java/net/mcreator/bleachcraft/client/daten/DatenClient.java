package net.mcreator.bleachcraft.client.daten;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.daten.DatenInputPayload;
import net.mcreator.bleachcraft.daten.DatenStatePayload;
import net.mcreator.bleachcraft.daten.DatenTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client-side glue for the Daten Book.
 *
 * State lives in a map keyed by player, not in a field, so every player's book is
 * tracked on its own and the renderer asks the map for whoever it is drawing.
 */
public final class DatenClient {
    /** Latest state per wearer, under ONE rule: a higher token is newer. */
    private static final Map<UUID, DatenStatePayload> STATES = new HashMap<>();
    /**
     * Tick listener that turns bodies to face where the head looks. It is registered
     * only while a book is out and dropped again once none is.
     */
    private static final BodyFollow BODY_FOLLOW = new BodyFollow();
    private static boolean following;

    private DatenClient() {}

    public static void register(IEventBus modBus) {
        // Logging out drops every state along with the world it belonged to.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            // Only client-side leaves drop an entry; a player who walks out of range loses their
            // book state and needs a fresh state packet to show it again.
            if (event.getLevel().isClientSide()) STATES.remove(event.getEntity().getUUID());
        });
        // Runs first so use/attack with the book equipped is swallowed before anything
        // else sees it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DatenClient::interaction);
        DatenOrdersClient.register(modBus);
    }

    /** Adopt a state, preferring whatever has the higher token. Equality does nothing. */
    public static void accept(DatenStatePayload payload) {
        if (payload == null || payload.playerId() == null) return;
        DatenStatePayload current = STATES.get(payload.playerId());
        // A state whose token is equal to or lower than the stored one is ignored, so a late or
        // repeated packet can never roll a newer state back.
        if (current != null && payload.token() <= current.token()) return;
        STATES.put(payload.playerId(), payload);
        // Any state with an action starts the body-follow listener; only the tick listener turns
        // it off again, once no entry is still equipped.
        if (payload.action() != DatenTimeline.Action.NONE) {
            follow(true);
        }
    }

    /** Logging out: the world behind every entry is gone. */
    public static void clear() {
        STATES.clear();
        follow(false);
    }

    // ===== Renderer queries: take the player, answer from the map =====

    private static double gameTime() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, time reads as 0, so phases are measured against the start of the
        // world's clock.
        return mc.level == null ? 0.0D : mc.level.getGameTime();
    }

    /** Where a player's timeline sits at the given game time, or null without a state. */
    public static DatenTimeline.@Nullable Frame frame(@Nullable UUID playerId, double gameTime) {
        DatenStatePayload state = playerId == null ? null : STATES.get(playerId);
        if (state == null) return null;
        // Elapsed time is taken from the game time passed in by the caller, not the level's clock,
        // so the renderer can pass a partial-tick time for smooth frames.
        return DatenTimeline.frame(state.action(), gameTime - state.startGameTime());
    }

    public static DatenTimeline.@Nullable Action action(@Nullable UUID playerId) {
        DatenStatePayload state = playerId == null ? null : STATES.get(playerId);
        return state == null ? null : state.action();
    }

    public static DatenTimeline.Phase phase(@Nullable UUID playerId) {
        DatenStatePayload state = playerId == null ? null : STATES.get(playerId);
        // A player without a state reads as GONE, so isEquipped and isOpen are false for unknown
        // or null ids.
        return state == null ? DatenTimeline.Phase.GONE
                : DatenTimeline.phase(state.action(), gameTime() - state.startGameTime());
    }

    public static boolean isEquipped(@Nullable UUID playerId) {
        return phase(playerId).equipped();
    }

    public static boolean isOpen(@Nullable UUID playerId) {
        return phase(playerId).open();
    }

    public static boolean isOwned(@Nullable UUID playerId) {
        DatenStatePayload state = playerId == null ? null : STATES.get(playerId);
        return state != null && state.owned();
    }

    /** Whether the local player's effective race is Quincy. */
    public static boolean localIsQuincy() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && "quincy".equals(
                RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage));
    }

    // ===== Input =====

    /**
     * The local equip key. With a fresh courier notice up (and the book not leaving) it
     * opens the orders board; otherwise it asks the server to toggle the book.
     * Returns whether the key was handled.
     */
    public static boolean onEquipKey() {
        Minecraft mc = Minecraft.getInstance();
        // Returning false when the player is absent or not Quincy lets the key fall through to its
        // other uses.
        if (mc.player == null || !localIsQuincy()) return false;
        // The notice only opens the board while the book is not on its way out; otherwise the
        // press toggles the book.
        if (DatenOrdersClient.noticeUp() && !phase(mc.player.getUUID()).leaving()) {
            ClientPacketDistributor.sendToServer(new DatenInputPayload(DatenInputPayload.Action.OPEN));
            DatenOrdersScreen.open();
        } else {
            ClientPacketDistributor.sendToServer(new DatenInputPayload(DatenInputPayload.Action.TOGGLE));
        }
        return true;
    }

    /**
     * With the book equipped, use and attack never reach the world: both are cancelled
     * without a swing. A use with no screen open opens the orders board, guarded
     * against repeats within 300ms.
     */
    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !isEquipped(mc.player.getUUID())) return;
        if (!event.isUseItem() && !event.isAttack()) return;
        // Cancelling alone would still swing the arm, so the swing is switched off first.
        event.setSwingHand(false);
        event.setCanceled(true);
        if (event.isUseItem() && mc.gui.screen() == null) {
            long now = System.currentTimeMillis();
            // The stamp is updated even on a repeat, so holding use keeps pushing the 300ms window
            // forward and opens the board only once.
            boolean fresh = now - lastUseMs > 300;
            lastUseMs = now;
            if (fresh && !phase(mc.player.getUUID()).leaving()) {
                ClientPacketDistributor.sendToServer(new DatenInputPayload(DatenInputPayload.Action.OPEN));
                DatenOrdersScreen.open();
            }
        }
    }

    private static long lastUseMs;

    // ===== Following your own body =====

    /** Registers or drops the body-follow tick listener; does nothing if already in that state. */
    private static void follow(boolean on) {
        // Guards against registering the same listener twice or unregistering one that is not
        // registered.
        if (on == following) return;
        following = on;
        if (on) NeoForge.EVENT_BUS.register(BODY_FOLLOW);
        else NeoForge.EVENT_BUS.unregister(BODY_FOLLOW);
    }

    /** Turns every player with an equipped book to face their head each client tick. */
    public static final class BodyFollow {
        @SubscribeEvent
        public void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Without a level there is nothing to turn, so the listener removes itself.
            if (mc.level == null) {
                follow(false);
                return;
            }
            boolean any = false;
            double now = mc.level.getGameTime();
            var it = STATES.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                DatenStatePayload state = entry.getValue();
                DatenTimeline.Phase phase = DatenTimeline.phase(state.action(), now - state.startGameTime());
                if (!phase.equipped()) {
                    // The local player's own entry is kept; other players' finished
                    // entries are dropped.
                    if (mc.player != null && entry.getKey().equals(mc.player.getUUID())) continue;
                    // Removing through the iterator keeps the loop valid while the map shrinks.
                    it.remove();
                    continue;
                }
                any = true;
                Player player = mc.level.getPlayerByUUID(entry.getKey());
                if (player != null) player.yBodyRot = player.getYHeadRot();
            }
            // Unregistering from inside its own tick is done once no entry is still equipped.
            if (!any) follow(false);
        }
    }
}
