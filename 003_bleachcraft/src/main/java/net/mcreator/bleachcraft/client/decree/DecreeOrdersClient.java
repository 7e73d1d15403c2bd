package net.mcreator.bleachcraft.client.decree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.client.PhoneInputClient;
import net.mcreator.bleachcraft.client.quest.QuestTrackerLayer;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The order-desk client model: turns the shared {@link OrderBoardPayload}
 * (filtered to this desk's faction) into player-relative {@link DecreeOrder}
 * rows, announces new offers and reports (sound, HUD notice or an open
 * screen's live update), and opens the desk on the equip key for arrancar.
 * All state is reset when the client logs out.
 */
public final class DecreeOrdersClient {

    /** The order faction this desk owns ({@link OrderBoardPayload.Entry#faction()}). */
    public static final String FACTION = "hollow";

    /** The notice HUD layer, registered above chat. */
    private static final Identifier LAYER =
            Identifier.fromNamespaceAndPath("bleachcraft", "decree_notice");

    /** How long a notice is kept before it is cleared. */
    private static final long NOTICE_MS = 7000L;

    /** "entry key|quest id" pairs already seen. */
    private static final Set<String> SEEN_KEYS = new HashSet<>();
    /** title -> [sender, kind, priority] of our board's orders, so a report can
     * still name its sender after the order has left the board. */
    private static final Map<String, String[]> SIGNED = new HashMap<>();
    /**
     * -1 means no revision handled yet, so the first revision seen is always processed.
     */
    private static int seenRevision = -1;
    /**
     * -1 lets the first board record its report seq without treating it as new.
     */
    private static int seenReport = -1;
    /**
     * False until the first board after login has been indexed without announcing it.
     */
    private static boolean primed;

    /** Quest id of an arrival announced while the desk was closed. */
    private static @Nullable String pendingIncoming;
    /**
     * Report produced while the desk was closed, handed over later by takeReport.
     */
    private static @Nullable DecreeOrder pendingReport;
    /** The latest report. */
    private static @Nullable DecreeOrder lastReport;

    /** When the current notice was shown; 0 when none. */
    private static long noticeAt;

    private DecreeOrdersClient() {
    }

    // ==================================================================
    // Registration
    // ==================================================================

    public static void register(IEventBus modBus) {
        // The notice layer is registered on the mod bus; logout reset goes on the game bus.
        modBus.addListener(DecreeOrdersClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(
                ClientPlayerNetworkEvent.LoggingOut.class, e -> reset());
    }

    /**
     * Clears every piece of cached state so a new login primes again and no stale offer or report
     * is announced.
     */
    private static void reset() {
        SEEN_KEYS.clear();
        SIGNED.clear();
        seenRevision = -1;
        seenReport = -1;
        primed = false;
        pendingIncoming = null;
        pendingReport = null;
        lastReport = null;
        noticeAt = 0L;
        DecreeScreen.forget();
    }

    // ==================================================================
    // The order model
    // ==================================================================

    private static boolean ours(OrderBoardPayload.Entry e) {
        return FACTION.equals(e.faction());
    }

    /** Whether the local player's effective race is arrancar. */
    public static boolean localIsArrancar() {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars != null && "arrancar".equals(
                RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage));
    }

    /**
     * The equip-key hook: opens the desk for an arrancar.
     * Returns whether it opened the desk.
     */
    public static boolean onEquipKey() {
        // Returns false without opening anything when there is no player or the race is not
        // arrancar.
        if (Minecraft.getInstance().player == null || !localIsArrancar()) {
            return false;
        }
        DecreeScreen.open();
        return true;
    }

    /** The sender's short id: the last dot-separated part of the key, {@code aizen} when empty. */
    static String senderId(String senderKey) {
        if (senderKey == null || senderKey.isEmpty()) {
            return "aizen";
        }
        int dot = senderKey.lastIndexOf('.');
        // For example "sender.bleachcraft.aizen" gives "aizen"; a key with no dot is returned as
        // is.
        return dot < 0 ? senderKey : senderKey.substring(dot + 1);
    }

    /** Resolve a language key to its localized text ("" for an empty key). */
    private static String text(String key) {
        return key == null || key.isEmpty() ? "" : Component.translatable(key).getString();
    }

    private static String kindLabel(String kind) {
        String qid = "decree.bleachcraft.kind." + kind;
        // Falls back to the raw kind id when the language has no entry for it.
        return Language.getInstance().has(qid) ? text(qid) : kind;
    }

    /** Localized place name: biome id -> {@code biome.<namespace>.<path>}. */
    private static String placeName(String biomeId) {
        // An empty, null or unparsable id gives the unknown-place text.
        Identifier id = biomeId == null || biomeId.isEmpty() ? null : Identifier.tryParse(biomeId);
        if (id == null) {
            return text("order.bleachcraft.place.unknown");
        }
        // Slashes in the path become dots, e.g. "minecraft:a/b" becomes "biome.minecraft.a.b".
        return Component.translatable("biome." + id.getNamespace() + "." + id.getPath().replace('/', '.')).getString();
    }

    public static List<DecreeOrder> orders() {
        Minecraft mc = Minecraft.getInstance();
        // Remaining time counts down from when the payload arrived.
        OrderBoardPayload board = OrderBoardPayload.clientView();
        // Seconds since the payload arrived, subtracted from each order's secondsLeft below.
        double ageS = (System.nanoTime() - OrderBoardPayload.clientReceivedAt()) / 1e9D;
        List<DecreeOrder> out = new ArrayList<>();
        for (OrderBoardPayload.Entry e : board.entries()) {
            if (!ours(e)) {
                continue;
            }
            int dist = -1;
            double bearing = 0.0D;
            // Distance and bearing are only computed in the same dimension; otherwise distance
            // stays -1 and bearing 0.
            boolean here = mc.player != null && mc.level != null
                    && mc.level.dimension().identifier().toString().equals(e.dimension());
            if (here) {
                // The +0.5 aims at the block centre; for example dx=3, dz=-4 gives distance 5.
                double dx = e.x() + 0.5D - mc.player.getX();
                double dz = e.z() + 0.5D - mc.player.getZ();
                dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                // 0 = towards negative z, +pi/2 = towards positive x
                bearing = Math.atan2(dx, -dz);
            }
            // Rows are rebuilt on every call, so time left and distance are current for each frame
            // drawn.
            out.add(new DecreeOrder(
                    e.questId(),
                    e.kind(),
                    kindLabel(e.kind()),
                    e.difficulty(),
                    e.priority(),
                    senderId(e.sender()),
                    text(e.sender()),
                    text(e.title()),
                    text(e.goal()),
                    e.have(),
                    e.need(),
                    here ? placeName(e.biome()) : text("order.bleachcraft.place.unknown"),
                    Math.max(0.0D, e.secondsLeft() - ageS),
                    dist,
                    bearing,
                    e.souls(),
                    e.standing(),
                    e.accepted() ? "active" : "offered",
                    e.shared()));
        }
        return out;
    }

    /** Quest id of the first accepted order on our board ("" when none). */
    public static String tracked() {
        // Returns the first accepted entry in board order; later accepted entries are ignored.
        for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
            if (ours(e) && e.accepted()) {
                return e.questId();
            }
        }
        return "";
    }

    /** Returns and clears the pending arrival. */
    static @Nullable String takeIncoming() {
        // Read-and-clear, so each arrival is handed to the screen at most once.
        String id = pendingIncoming;
        pendingIncoming = null;
        return id;
    }

    static @Nullable DecreeOrder takeReport() {
        // Read-and-clear, like takeIncoming; lastReport keeps the value for later reads.
        DecreeOrder r = pendingReport;
        pendingReport = null;
        return r;
    }

    static @Nullable DecreeOrder lastReport() {
        return lastReport;
    }

    // ==================================================================
    // Per-frame watcher
    // ==================================================================

    /**
     * Reacts to a new board revision: records who signed each order, indexes
     * the first board without announcing it, then announces new offers and a
     * new report.
     */
    static void process() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // The whole board is reprocessed only when the revision number changes, once per new
        // payload.
        int revision = OrderBoardPayload.clientRevision();
        if (revision == seenRevision) {
            return;
        }
        seenRevision = revision;
        OrderBoardPayload board = OrderBoardPayload.clientView();

        // remember who signed each title, so a report can still name its sender
        Map<String, String[]> prior = new HashMap<>(SIGNED);
        for (OrderBoardPayload.Entry e : board.entries()) {
            if (ours(e)) {
                // A later order with the same title overwrites the earlier signer; entries are
                // never removed until logout.
                SIGNED.put(e.title(), new String[]{e.sender(), e.kind(), e.priority()});
            }
        }

        // the first board is indexed instead of announced, so joining a world
        // doesn't replay the whole board as arrivals
        if (!primed) {
            primed = true;
            for (OrderBoardPayload.Entry e : board.entries()) {
                if (ours(e)) {
                    SEEN_KEYS.add(e.key() + "|" + e.questId());
                }
            }
            seenReport = board.report().seq();
            return;
        }

        // An open desk takes live updates directly; otherwise they are kept pending and a HUD
        // notice is shown.
        DecreeScreen open = mc.gui.screen() instanceof DecreeScreen s ? s : null;

        // 1) new offers on our board
        for (OrderBoardPayload.Entry e : board.entries()) {
            // Accepted orders are never announced as new offers.
            if (!ours(e) || e.accepted()) {
                continue;
            }
            // Set.add returns true only for an unseen key, so each offer is announced once per
            // login even across revisions.
            if (SEEN_KEYS.add(e.key() + "|" + e.questId())) {
                if (open != null) {
                    open.incoming(e.questId());
                } else {
                    // Only the last new offer while closed is kept pending; earlier ones in the
                    // same pass are overwritten.
                    pendingIncoming = e.questId();
                    showNotice(e);
                }
                play(BleachSounds.RACE_PICKER_TICK_GARGANTA.get(), 0.8F, 0.9F);
            }
        }

        // 2) a new report: shown when one of our orders signed it, or the
        // player is arrancar
        OrderBoardPayload.ReportView r = board.report();
        // Only a higher seq counts, so a repeated or older report is never announced twice.
        if (r.seq() > seenReport) {
            seenReport = r.seq();
            // The earlier signer wins; the just-recorded one is used only if the title was unknown
            // before.
            String[] mine = prior.getOrDefault(r.title(), SIGNED.get(r.title()));
            if (mine != null || localIsArrancar()) {
                // Without a known signer the sender key is empty, so senderId gives "aizen" and
                // the name text is empty.
                String senderKey = mine == null ? "" : mine[0];
                DecreeOrder done = new DecreeOrder(
                        "report:" + r.seq(),
                        mine == null ? "horde" : mine[1],
                        "",
                        r.difficulty(),
                        mine == null ? "routine" : mine[2],
                        senderId(senderKey),
                        text(senderKey),
                        text(r.title()),
                        "",
                        1, 1, "", 0.0D, -1, 0.0D,
                        r.souls(),
                        r.standing(),
                        "done", 0);
                lastReport = done;
                if (open != null) {
                    open.report(done);
                } else {
                    pendingReport = done;
                }
                play(BleachSounds.STORY_ORDER_REPORT.get(), 0.8F, 1.0F);
            }
        }
    }

    /** Plays a sound on the UI channel. */
    static void play(SoundEvent sound, float volume, float pitch) {
        // Note forUI takes pitch before volume, the reverse of this method's parameters.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // ==================================================================
    // The notice layer
    // ==================================================================

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CHAT, LAYER, DecreeOrdersClient::render);
    }

    /** Pushes a HUD notice for a fresh offer: a priority plate and colour,
     * sender and difficulty, the order title, and a hint naming the key that
     * opens the desk. */
    private static void showNotice(OrderBoardPayload.Entry e) {
        // Unknown priorities fall back to the routine title and colour.
        String titleKey = switch (e.priority()) {
            case "emergency" -> "screen.bleachcraft.quests.notify.decree_emergency";
            case "urgent" -> "screen.bleachcraft.quests.notify.decree_urgent";
            default -> "screen.bleachcraft.quests.notify.decree";
        };
        String title = text(titleKey);
        int color = switch (e.priority()) {
            case "emergency" -> 0xFF4848;
            case "urgent" -> 0xECD6A0;
            default -> 0xE2DCCC;
        };
        String sender = text(e.sender()) + " - " + DecreeFace.difficulty(e.difficulty()).label();
        String hint = "[" + PhoneInputClient.equipKeyName() + "] "
                + text("decree.bleachcraft.notify.read");
        QuestTrackerLayer.pushNotice("decree", title, sender, text(e.title()), hint, color);
        // Starts the expiry timer checked in render.
        noticeAt = System.currentTimeMillis();
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        // The watcher runs from the HUD layer, so boards are processed once per rendered frame.
        process();
        if (noticeAt == 0L) {
            return;
        }
        // while the desk is open the notice is dropped; otherwise it expires
        // after NOTICE_MS
        boolean consumed = Minecraft.getInstance().gui.screen() instanceof DecreeScreen;
        if (consumed) {
            QuestTrackerLayer.dropNotices("decree");
        }
        // For example a notice shown at t ms is cleared once the clock passes t+7000 ms, or at
        // once when the desk is open.
        if (consumed || System.currentTimeMillis() - noticeAt > NOTICE_MS) {
            noticeAt = 0L;
        }
    }
}
