package net.mcreator.bleachcraft.client.daten;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.PhoneInputClient;
import net.mcreator.bleachcraft.client.daten.book.DatenOrder;
import net.mcreator.bleachcraft.client.daten.book.DatenPages;
import net.mcreator.bleachcraft.client.daten.book.DatenReport;
import net.mcreator.bleachcraft.client.daten.book.DatenSender;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Quincy-only order tracking on the client: projects the synced order board into the
 * book's shape, picks up new orders and reports as they arrive, and shows the courier
 * notice for them.
 */
public final class DatenOrdersClient {

    /** The faction whose orders this client tracks. */
    public static final String FACTION = "quincy";

    private static final Identifier LAYER =
            Identifier.fromNamespaceAndPath("bleachcraft", "daten_courier_notice");
    /** How long the courier notice stays up. */
    private static final long NOTICE_MS = 7000L;
    private static final Set<String> SEEN_KEYS = new HashSet<>();
    private static final Map<String, String[]> SIGNED = new HashMap<>();
    private static int seenRevision = -1;
    private static int seenReport = -1;
    private static boolean primed;
    private static @Nullable String pendingIncoming;
    private static @Nullable DatenReport pendingReport;
    private static @Nullable DatenReport lastReport;
    private static @Nullable Notice notice;

    private DatenOrdersClient() {}

    static void register(IEventBus modBus) {
        modBus.addListener(DatenOrdersClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> reset());
    }

    /** Forgets all board tracking, pending hand-overs and the notice. */
    private static void reset() {
        SEEN_KEYS.clear();
        SIGNED.clear();
        seenRevision = -1;
        seenReport = -1;
        primed = false;
        pendingIncoming = null;
        pendingReport = null;
        lastReport = null;
        notice = null;
        DatenOrdersScreen.forget();
    }

    // ===== Reads projected from the synced board =====

    private static boolean ours(OrderBoardPayload.Entry e) {
        return FACTION.equals(e.faction());
    }

    /** The Quincy orders on the synced board, in the book's shape. */
    public static List<DatenOrder> orders() {
        Minecraft mc = Minecraft.getInstance();
        OrderBoardPayload board = OrderBoardPayload.clientView();
        // Seconds since the board arrived, used to count each timer down locally between syncs;
        // for example 90 seconds left and 2.5 seconds elapsed shows 87.5.
        double elapsed = (System.nanoTime() - OrderBoardPayload.clientReceivedAt()) / 1_000_000_000.0;
        List<DatenOrder> out = new ArrayList<>();
        for (OrderBoardPayload.Entry e : board.entries()) {
            if (!ours(e)) continue;
            int distance = 0;
            double bearing = 0.0;
            // Distance and bearing only mean something in the same dimension; elsewhere they stay
            // 0 and the place reads as unknown.
            boolean here = mc.player != null && mc.level != null
                    && mc.level.dimension().identifier().toString().equals(e.dimension());
            if (here) {
                // The 0.5 offsets aim at the middle of the target block.
                double dx = e.x() + 0.5 - mc.player.getX();
                double dz = e.z() + 0.5 - mc.player.getZ();
                distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                // atan2 of dx and negative dz gives 0 for north, which is negative z, and turns
                // clockwise toward east.
                bearing = Math.atan2(dx, -dz);
            }
            String place = here
                    ? placeName(e.biome())
                    : Component.translatable("order.bleachcraft.place.unknown").getString();
            // A zero or negative reward is left blank; the locale-independent format gives 12,500
            // for 12500.
            String souls = e.souls() > 0 ? String.format(Locale.ROOT, "%,d", e.souls()) : "";
            // Positive standing gets an explicit plus sign, such as +3; negative numbers already
            // carry their minus.
            String standing = e.standing() != 0 ? (e.standing() > 0 ? "+" : "") + e.standing() : "";
            // Rewards worded in full: souls and faction standing.
            List<String> rewards = new ArrayList<>();
            if (!souls.isEmpty()) {
                rewards.add(Component.translatable("order.bleachcraft.reward.souls", souls).getString());
            }
            if (!standing.isEmpty()) {
                rewards.add(Component.translatable(
                        "daten.bleachcraft.reward.standing", standing).getString());
            }
            // Clamped so a timer that ran out between syncs reads 0, not negative.
            double left = Math.max(0, e.secondsLeft() - elapsed);
            out.add(new DatenOrder(
                    e.questId(), DatenOrder.bookKind(e.kind()),
                    e.difficulty(), e.priority(),
                    text(e.title()), place, sender(e.sender()),
                    text(e.goal()), e.have(), e.need(), left,
                    distance, bearing,
                    rewards, souls, standing, e.accepted() ? "active" : "offered",
                    text(e.brief()), e.shared()));
        }
        return out;
    }

    /** An order's sender, with its translated name when the language has one. */
    static DatenSender sender(String key) {
        // Without a translation the name stays empty instead of showing the raw key.
        String name = key == null || key.isEmpty() || !Language.getInstance().has(key)
                ? ""
                : text(key);
        return DatenSender.of(key, name);
    }

    private static String text(String key) {
        return key == null || key.isEmpty() ? "" : Component.translatable(key).getString();
    }

    /** A biome identifier read as the place it names. */
    private static String placeName(String biome) {
        Identifier id = biome == null || biome.isEmpty() ? null : Identifier.tryParse(biome);
        if (id == null) {
            return Component.translatable("order.bleachcraft.place.unknown").getString();
        }
        // A biome id like minecraft:cold/ocean becomes the key biome.minecraft.cold.ocean.
        return Component.translatable("biome." + id.getNamespace() + "." + id.getPath().replace('/', '.')).getString();
    }

    /** The accepted Quincy order's id, or "" when none is accepted. */
    public static String tracked() {
        for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
            if (ours(e) && e.accepted()) return e.questId();
        }
        return "";
    }

    // ===== Notices =====

    /** The order that arrived while the book was closed; taken once. */
    static @Nullable String takeIncoming() {
        String id = pendingIncoming;
        pendingIncoming = null;
        return id;
    }

    /** The report that arrived while the book was closed; taken once. */
    static @Nullable DatenReport takeReport() {
        DatenReport report = pendingReport;
        pendingReport = null;
        return report;
    }

    /** The most recent report, kept for re-reading. */
    static @Nullable DatenReport lastReport() {
        return lastReport;
    }

    /** Whether a courier notice is still fresh enough to open the book from. */
    static boolean noticeUp() {
        Notice shown = notice;
        // The notice can open the book for 7000ms after it was raised.
        return shown != null && System.currentTimeMillis() - shown.shownAt() <= NOTICE_MS;
    }

    /**
     * Checks the synced board for changes. Called every frame from the HUD layer, so the
     * unchanged path returns early.
     */
    static void process() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        int revision = OrderBoardPayload.clientRevision();
        // The revision comparison is the only gate, so an unchanged board costs one int check per
        // frame.
        if (revision == seenRevision) return;
        seenRevision = revision;
        OrderBoardPayload board = OrderBoardPayload.clientView();

        // Snapshot who signed what before this update, so a report for an order this
        // sync removes can still name its sender and kind.
        Map<String, String[]> previous = new HashMap<>(SIGNED);
        for (OrderBoardPayload.Entry e : board.entries()) {
            // Signatures are keyed by raw title and overwrite earlier ones, so two orders sharing
            // a title leave only the last.
            if (ours(e)) SIGNED.put(e.title(), new String[]{e.sender(), e.kind()});
        }

        // Without priming, everything on the board at login would raise notices and replay the
        // last report.
        if (!primed) {
            // First sync of the session: what is already on the board, and the current
            // report, count as seen.
            primed = true;
            for (OrderBoardPayload.Entry e : board.entries()) {
                if (ours(e)) SEEN_KEYS.add(e.key() + "|" + e.questId());
            }
            seenReport = board.report().seq();
            return;
        }

        DatenOrdersScreen open = mc.gui.screen() instanceof DatenOrdersScreen screen ? screen : null;

        for (OrderBoardPayload.Entry e : board.entries()) {
            if (!ours(e) || e.accepted()) continue;
            // Keyed by key and quest id together, so each pairing raises its notice only once per
            // session.
            if (!SEEN_KEYS.add(e.key() + "|" + e.questId())) continue;

            if (open != null) {
                // Already reading the book: hand the order straight to it.
                open.incoming(e.questId());
            } else {
                // Queue it for the next open and raise a courier notice.
                pendingIncoming = e.questId();
                notice = new Notice(e.questId(), e.difficulty(), e.priority(),
                        text(e.title()), System.currentTimeMillis());
                showNotice(notice);
                play(BleachSounds.DATEN_PAGE_TURN_1.get(), 0.7F, 1.0F);
            }
        }

        // The report fires once per new sequence number.
        OrderBoardPayload.ReportView report = board.report();
        if (report.seq() > seenReport) {
            seenReport = report.seq();
            // Sender and kind come from the snapshot by the report's title; when neither
            // is known they stay empty.
            String[] origin = previous.getOrDefault(report.title(), SIGNED.get(report.title()));
            // Without a known sender the report is still built for a Quincy player, with the kind
            // and sender left empty.
            if (origin != null || DatenClient.localIsQuincy()) {
                List<String> rewards = new ArrayList<>();
                if (report.souls() > 0) {
                    rewards.add(Component.translatable("order.bleachcraft.reward.souls",
                            "+" + String.format(Locale.ROOT, "%,d", report.souls())).getString());
                }
                if (report.standing() != 0) {
                    rewards.add(Component.translatable("daten.bleachcraft.reward.standing",
                            (report.standing() > 0 ? "+" : "") + report.standing()).getString());
                }
                String bonusKey = "order.bleachcraft.report.bonus";
                String bonus = Language.getInstance().has(bonusKey) ? text(bonusKey) : "";
                DatenReport book = new DatenReport(
                        text(report.title()),
                        DatenOrder.bookKind(origin == null ? "" : origin[1]),
                        report.difficulty(),
                        sender(origin == null ? "" : origin[0]),
                        rewards,
                        bonus);
                // Kept for re-reading; shown now if the book is open, otherwise queued.
                lastReport = book;
                if (open != null) open.report(book);
                else pendingReport = book;
                play(BleachSounds.STORY_ORDER_REPORT.get(), 0.8F, 1.0F);
            }
        }
    }

    /** Play a UI sound at the given volume and pitch. */
    static void play(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance
                        .forUI(sound, pitch, volume));
    }

    // ===== The courier notice =====

    private record Notice(String questId, String difficulty, String priority,
                          String title, long shownAt) {}

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CHAT, LAYER, DatenOrdersClient::render);
    }

    private static void showNotice(Notice shown) {
        String plate = Component.translatable(
                switch (shown.priority()) {
                    case "emergency" -> "screen.bleachcraft.quests.notify.directive_emergency";
                    case "urgent" -> "screen.bleachcraft.quests.notify.directive_urgent";
                    default -> "screen.bleachcraft.quests.notify.directive";
                }).getString();
        DatenPages.Difficulty d = DatenPages.difficulty(shown.difficulty());
        String from = Component.translatable("daten.bleachcraft.notify.courier").getString();
        // A trailing colon is dropped because a dash follows the sender's name.
        if (from.endsWith(":")) from = from.substring(0, from.length() - 1);
        String key = PhoneInputClient.equipKeyName();
        String hint = "[" + key + "] " + Component
                .translatable("daten.bleachcraft.notify.open").getString();
        QuestTrackerLayer.pushNotice("daten", plate, from + " - " + d.label(),
                shown.title(), hint, d.hud() & 0xFFFFFF);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        // Board polling piggybacks on this layer, so it runs every frame, even with no notice
        // shown.
        process();
        Notice shown = notice;
        Minecraft mc = Minecraft.getInstance();
        if (shown == null || mc.player == null) return;

        long age = System.currentTimeMillis() - shown.shownAt();
        boolean reading = mc.gui.screen() instanceof DatenOrdersScreen;
        // Notice state expires after 7000ms or as soon as the orders screen is open, whichever
        // comes first.
        if (age > NOTICE_MS || reading) {
            notice = null;
            // The book is open: clear the courier notices from the tracker.
            if (reading) QuestTrackerLayer.dropNotices("daten");
            return;
        }
    }

}
