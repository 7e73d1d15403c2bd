package net.mcreator.bleachcraft.story.quest;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.faction.FactionIdentity.Faction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Posts world boss orders to players' order boards, and takes them back.
 */
public final class WorldBossOrders {

    /**
     * The factions that can hand down a world boss order, in the order they are tried.
     */
    private static final List<Faction> GIVERS =
            List.of(Faction.SHINIGAMI, Faction.QUINCY, Faction.HOLLOW);

    /** The id of the order a {@linkplain Faction giver} posts for this boss. */
    public static String questId(String boss, Faction giver) {
        // For boss "x" and QUINCY this gives "order/worldboss/x_quincy". Locale.ROOT keeps the
        // lowercasing the same on every server locale.
        return "order/worldboss/" + boss + "_" + giver.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Who this player would be handed the order by: the first giver that {@linkplain OrderGates
     * would hand them one}. With no one, null.
     */
    public static @Nullable Faction giver(ServerPlayer player) {
        // The first match in GIVERS wins, so a player several factions would hand orders to always
        // gets the earlier one.
        for (Faction giver : GIVERS) {
            if (OrderGates.receives(player, giver)) {
                return giver;
            }
        }
        return null;
    }

    /**
     * Put this boss on offer to every online player. Returns how many players it was offered to.
     */
    public static int post(MinecraftServer server, String orderKey, String boss,
                           ServerLevel level, int x, int z) {
        int asked = 0;
        // Iterates a snapshot of the online players rather than the live list.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            if (offerTo(player, orderKey, boss, level, x, z)) {
                asked++;
            }
        }
        // The count covers only players actually offered, not everyone online.
        BleachcraftMod.LOGGER.info("World boss {} ({}) posted to {} players at {} {} {}",
                boss, orderKey, asked, level.dimension().identifier(), x, z);
        return asked;
    }

    /**
     * Offer this boss to one player. {@code false} for a player with no giver, when the giver has no
     * order for this boss, or when the player already holds an order under this key.
     */
    public static boolean offerTo(ServerPlayer player, String orderKey, String boss,
                                  ServerLevel level, int x, int z) {
        Faction giver = giver(player);
        if (giver == null) {
            return false;
        }
        QuestDefinition quest = QuestRegistry.get(questId(boss, giver));
        // This is checked before holds(), so a missing order definition logs once per player on
        // every post.
        if (quest == null || quest.order() == null) {
            BleachcraftMod.LOGGER.warn("World boss {}: no order {}", boss, questId(boss, giver));
            return false;
        }
        // A key already on the board or active blocks a second offer. A completed order under the
        // same key does not block one.
        if (holds(player, orderKey)) {
            return false;
        }
        OrderBoard board = OrderService.board(player);
        // Drop any earlier posting of this quest before posting it again.
        board.remove(quest.id());
        // An active copy of this quest is withdrawn so the new order replaces it.
        QuestLog log = QuestService.log(player);
        // Only an ACTIVE entry is withdrawn; a completed one is left in the log.
        if (log.get(quest.id()) != null && log.get(quest.id()).status() == QuestLog.Status.ACTIVE) {
            OrderService.withdraw(player, quest, log.get(quest.id()));
        }
        OrderService.Site site = new OrderService.Site(level.dimension().identifier().toString(),
                x, z, OrderService.biomeAt(level, x, z));
        OrderService.offer(player, board, quest, orderKey,
                site, level.getGameTime(), true, "");
        // Saved after the offer is added, so the removal above and the new posting persist
        // together.
        OrderService.save(player, board);
        return true;
    }

    /**
     * Does this player hold an order for this boss, posted or already accepted?
     */
    public static boolean holds(ServerPlayer player, String orderKey) {
        for (OrderBoard.Offer offer : OrderService.board(player).offers()) {
            if (orderKey.equals(offer.key())) {
                return true;
            }
        }
        // Only active log entries count as accepted.
        return accepted(player, orderKey);
    }

    /**
     * Whether an active quest in this player's log carries this order key.
     */
    public static boolean accepted(ServerPlayer player, String orderKey) {
        QuestLog log = QuestService.log(player);
        for (String id : log.active()) {
            QuestLog.Progress entry = log.get(id);
            if (entry != null && orderKey.equals(entry.orderKey())) {
                return true;
            }
        }
        return false;
    }

    /** Credit a takedown against someone's order for this boss, if they hold one. */
    public static boolean credit(ServerPlayer player, String orderKey) {
        return QuestService.creditOrder(player, orderKey, ObjectiveType.KILL);
    }

    /**
     * Take the order for this boss back, whether still posted on the board or already active in the
     * quest log. A {@code null} key withdraws every world-boss order this player holds.
     */
    public static void withdraw(ServerPlayer player, @Nullable String orderKey) {
        OrderBoard board = OrderService.board(player);
        boolean boardChanged = false;
        // Iterates a copy because board.remove changes the offers while the loop runs.
        for (OrderBoard.Offer offer : List.copyOf(board.offers())) {
            QuestDefinition def = QuestRegistry.get(offer.questId());
            if (def != null && def.order() != null && def.order().worldBoss()
                    && (orderKey == null || orderKey.equals(offer.key()))) {
                // Records whether any removal actually happened, so the board is saved only when
                // it changed.
                boardChanged |= board.remove(offer.questId());
            }
        }
        if (boardChanged) {
            OrderService.save(player, board);
        }

        QuestLog log = QuestService.log(player);
        boolean activeChanged = false;
        // Iterates a copy of the active ids so the loop does not depend on whether withdrawing
        // changes log.active().
        for (String questId : List.copyOf(log.active())) {
            QuestLog.Progress entry = log.get(questId);
            QuestDefinition def = QuestRegistry.get(questId);
            if (entry != null && def != null && def.order() != null && def.order().worldBoss()
                    && (orderKey == null || orderKey.equals(entry.orderKey()))) {
                OrderService.withdraw(player, def, entry);
                activeChanged = true;
            }
        }
        // One refresh covers both the board and the log changes.
        if (boardChanged || activeChanged) {
            OrderService.refresh(player);
        }
    }

    /** {@link #withdraw} for every online player. */
    public static void withdrawAll(MinecraftServer server, @Nullable String orderKey) {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            withdraw(player, orderKey);
        }
    }

    /**
     * Take away every world-boss order this player holds, posted or active, under a key other than
     * {@code currentKey}. Nothing is saved or refreshed when there is none.
     */
    public static void sweep(ServerPlayer player, @Nullable String currentKey) {
        OrderBoard board = OrderService.board(player);
        boolean stale = false;
        // The first two passes only detect, so a player with nothing stale causes no save or
        // refresh. A null currentKey matches no key, so every world-boss order counts as stale.
        for (OrderBoard.Offer offer : board.offers()) {
            QuestDefinition def = QuestRegistry.get(offer.questId());
            if (def != null && def.order() != null && def.order().worldBoss()
                    && !offer.key().equals(currentKey)) {
                stale = true;
            }
        }
        QuestLog log = QuestService.log(player);
        for (String questId : log.active()) {
            QuestLog.Progress entry = log.get(questId);
            QuestDefinition def = QuestRegistry.get(questId);
            if (entry != null && def != null && def.order() != null && def.order().worldBoss()
                    && !entry.orderKey().equals(currentKey)) {
                stale = true;
            }
        }
        if (!stale) {
            return;
        }
        // Removal runs over a copy of the offers, since board.remove changes them.
        for (OrderBoard.Offer offer : List.copyOf(board.offers())) {
            QuestDefinition def = QuestRegistry.get(offer.questId());
            if (def != null && def.order() != null && def.order().worldBoss()
                    && !offer.key().equals(currentKey)) {
                board.remove(offer.questId());
            }
        }
        // Once anything stale was found, the board is saved and the player refreshed even if only
        // the log changed.
        OrderService.save(player, board);
        for (String questId : List.copyOf(log.active())) {
            QuestLog.Progress entry = log.get(questId);
            QuestDefinition def = QuestRegistry.get(questId);
            if (entry != null && def != null && def.order() != null && def.order().worldBoss()
                    && !entry.orderKey().equals(currentKey)) {
                OrderService.withdraw(player, def, entry);
            }
        }
        OrderService.refresh(player);
    }

    private WorldBossOrders() {
    }
}
