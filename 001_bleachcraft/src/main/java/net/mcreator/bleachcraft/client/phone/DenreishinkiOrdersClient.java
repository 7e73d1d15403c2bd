/*
 * Turns the client's copy of the shared order board into phone orders and announces new requests.
 * On each client tick where the board revision has changed, onTick handles the board. The first
 * board after login is adopted silently. After that, new unaccepted Shinigami requests go straight
 * to an open DenreishinkiOrdersScreen, or otherwise become a pending incoming id with a HUD notice
 * and a sound, and a newer report sequence becomes a PhoneReport that is routed the same way.
 * orders, tracked, waiting and emergencyWaiting read the same board, and takeIncoming and
 * takeReport hand pending items to the screen once each. Logging out resets all of this state, so
 * the next session primes again.
 */
package net.mcreator.bleachcraft.client.phone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.PhoneInputClient;
import net.mcreator.bleachcraft.client.phone.orders.PhoneOrder;
import net.mcreator.bleachcraft.client.phone.orders.PhoneReport;
import net.mcreator.bleachcraft.client.quest.QuestTrackerLayer;
import net.mcreator.bleachcraft.progression.ShinigamiProgressionService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public final class DenreishinkiOrdersClient {
    private static final Identifier LAYER =
            Identifier.fromNamespaceAndPath("bleachcraft", "denreishinki_order_notice");
    /**
     * render discards the notice once it is older than this, 7 seconds.
     */
    private static final long NOTICE_MS = 7000L;

    /// Keys of requests already seen, so re-broadcasts of the same board
    /// never ring twice.
    private static final Set<String> SEEN_KEYS = new HashSet<>();
    /**
     * Last board revision onTick handled; reset sets it back to -1.
     */
    private static int seenRevision = -1;
    /**
     * Only a report whose sequence is above this value is announced.
     */
    private static int seenReport = -1;
    /**
     * Stays false until the first board after login has been adopted without any sound.
     */
    private static boolean primed;

    /// The id of a request that arrived while the phone screen was closed,
    /// waiting for its owner to open it.
    private static @Nullable String pendingIncoming;

    /// The most recent completed-task report, handed to the screen's report
    /// panel on open.
    private static @Nullable PhoneReport pendingReport;

    /// The arrival notice currently shown on the HUD.
    private record Notice(String priority, String sender, String title, long shownAt) {}

    /**
     * Set by onTick for a new request while the phone is closed, and cleared by render when it
     * times out or the phone screen opens.
     */
    private static @Nullable Notice notice;

    private DenreishinkiOrdersClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(DenreishinkiOrdersClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(DenreishinkiOrdersClient::onTick);
        // State must not outlive the client it was built for.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> reset());
    }

    /**
     * Clearing the client board as well means the next login waits for a fresh board, which is
     * then adopted silently because primed is false again.
     */
    private static void reset() {
        OrderBoardPayload.clearClient();
        SEEN_KEYS.clear();
        seenRevision = -1;
        seenReport = -1;
        primed = false;
        pendingIncoming = null;
        pendingReport = null;
        notice = null;
    }

    /// The shared order board rendered in the phone's visual shell.
    public static List<PhoneOrder> orders() {
        Minecraft mc = Minecraft.getInstance();
        OrderBoardPayload board = OrderBoardPayload.clientView();
        // Seconds since the board arrived, subtracted from each entry's secondsLeft so the
        // countdown keeps running between syncs: 120 seconds left with 30.4 elapsed rounds to 90,
        // and the result is clamped at 0.
        double elapsed = (System.nanoTime() - OrderBoardPayload.clientReceivedAt()) / 1_000_000_000.0D;
        List<PhoneOrder> out = new ArrayList<>();
        for (OrderBoardPayload.Entry entry : board.entries()) {
            // Only Shinigami requests reach this phone.
            if (!"shinigami".equals(entry.faction())) continue;
            int distance = 0;
            double bearing = 0.0D;
            // Dimensions match only when the player's dimension id string is exactly equal to the
            // entry's.
            boolean here = mc.player != null && mc.level != null
                    && mc.level.dimension().identifier().toString().equals(entry.dimension());
            if (here) {
                // Adding 0.5 measures to the centre of the target block rather than its corner.
                double dx = entry.x() + 0.5D - mc.player.getX();
                double dz = entry.z() + 0.5D - mc.player.getZ();
                distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                // With atan2(dx, -dz), a target due north (negative z) gives 0 and one due east
                // gives π/2, so the bearing turns clockwise from north in radians.
                bearing = Math.atan2(dx, -dz);
            }
            // Cross-dimension checkpoints have no meaningful straight line, so
            // distance and bearing stay zero and the place stays unknown.
            String place = here
                    ? placeName(entry.biome())
                    : Component.translatable("order.bleachcraft.place.unknown").getString();
            List<String> rewards = new ArrayList<>();
            // Souls are shown with grouping commas in Locale.ROOT, so 12500 becomes "12,500".
            if (entry.souls() > 0) {
                rewards.add(Component.translatable("order.bleachcraft.reward.souls",
                        String.format(Locale.ROOT, "%,d", entry.souls())).getString());
            }
            // Standing is listed when it is nonzero, so negative standing is shown as well.
            if (entry.standing() != 0) {
                rewards.add(Component.translatable("order.bleachcraft.reward.standing",
                        entry.standing()).getString());
            }
            int left = (int) Math.max(0L, Math.round(entry.secondsLeft() - elapsed));
            out.add(new PhoneOrder(entry.questId(), entry.kind(), entry.difficulty(),
                    entry.priority(), text(entry.title()), place, text(entry.sender()),
                    text("order.bleachcraft.squad"), text(entry.goal()),
                    entry.have(), entry.need(), left, distance, bearing, rewards,
                    entry.accepted() ? "active" : "offered", text(entry.brief()),
                    entry.shared()));
        }
        return out;
    }

    /**
     * A null or empty key gives an empty string instead of being translated.
     */
    private static String text(String key) {
        return key != null && !key.isEmpty() ? Component.translatable(key).getString() : "";
    }

    /// Biome ids resolve to their in-game name; missing or unparsable ids
    /// show "area unknown".
    private static String placeName(String biome) {
        Identifier id = biome == null || biome.isEmpty() ? null : Identifier.tryParse(biome);
        if (id == null) return Component.translatable("order.bleachcraft.place.unknown").getString();
        // The path's slashes become dots, so "minecraft:dark_forest" maps to the key
        // "biome.minecraft.dark_forest".
        String key = "biome." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        return Component.translatable(key).getString();
    }

    /// The first accepted request, or empty if none.
    public static String tracked() {
        // The first accepted entry in board order is returned, even if several are accepted.
        for (OrderBoardPayload.Entry entry : OrderBoardPayload.clientView().entries()) {
            if (entry.accepted()) return entry.questId();
        }
        return "";
    }

    /// Waiting (unaccepted) requests.
    public static int waiting() {
        int n = 0;
        for (OrderBoardPayload.Entry entry : OrderBoardPayload.clientView().entries()) {
            if (!entry.accepted()) n++;
        }
        return n;
    }

    public static boolean emergencyWaiting() {
        for (OrderBoardPayload.Entry entry : OrderBoardPayload.clientView().entries()) {
            if (!entry.accepted() && entry.priority().equals("emergency")) return true;
        }
        return false;
    }

    /// A request the screen must focus on once it opens (and not yet seen).
    static @Nullable String takeIncoming() {
        // Reading clears the value, so the screen gets each id only once. Only the latest arrival
        // is kept, because each new one overwrites the last.
        String id = pendingIncoming;
        pendingIncoming = null;
        return id;
    }

    static @Nullable PhoneReport takeReport() {
        PhoneReport report = pendingReport;
        pendingReport = null;
        return report;
    }

    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int revision = OrderBoardPayload.clientRevision();
        // A board re-sent with the same revision causes no work at all.
        if (revision == seenRevision) return;
        seenRevision = revision;
        OrderBoardPayload board = OrderBoardPayload.clientView();
        if (!primed) {
            // First view after login: adopt the board silently — open
            // checkpoints mid-adventure must not ring like a fresh post.
            primed = true;
            for (OrderBoardPayload.Entry entry : board.entries()) {
                // Entries are keyed as "key|questId", the same form the check below uses, so
                // everything already on the board at login counts as seen.
                SEEN_KEYS.add(entry.key() + "|" + entry.questId());
            }
            seenReport = board.report().seq();
            return;
        }
        DenreishinkiOrdersScreen open = mc.gui.screen() instanceof DenreishinkiOrdersScreen s ? s : null;
        boolean phoneOwner = ShinigamiProgressionService.isShinigami(
                BleachcraftModVariables.get(mc.player));
        for (OrderBoardPayload.Entry entry : board.entries()) {
            // Set.add returns false for a known key, so each key and quest pair is announced at
            // most once per session. Accepted entries are skipped before their key is recorded.
            if (entry.accepted() || !SEEN_KEYS.add(entry.key() + "|" + entry.questId())) continue;
            // Requests for other factions are marked seen above but never ring here.
            if (!phoneOwner || !"shinigami".equals(entry.faction())) continue;
            // With the phone open, the screen is told directly and there is no notice or sound.
            if (open != null) {
                open.incoming(entry.questId());
                continue;
            }
            // If several requests arrive in one tick, each plays a sound, but the pending id and
            // the notice end up holding the last one.
            pendingIncoming = entry.questId();
            notice = new Notice(entry.priority(), text(entry.sender()), text(entry.title()), System.currentTimeMillis());
            showNotice(notice);
            // Rings when the phone is equipped and buzzes otherwise.
            play(DenreishinkiClient.isEquipped(mc.player.getUUID())
                    ? BleachSounds.STORY_PHONE_RING.get()
                    : BleachSounds.STORY_PHONE_BUZZ.get(), 0.9F);
        }
        OrderBoardPayload.ReportView report = board.report();
        if (report.seq() > seenReport) {
            seenReport = report.seq();
            // The sequence is recorded before this check, so reports that arrive while the player
            // is not Shinigami are never shown later.
            if (!phoneOwner) return;
            List<String> rewards = new ArrayList<>();
            if (report.souls() > 0) {
                rewards.add(Component.translatable("order.bleachcraft.reward.souls",
                        String.format(Locale.ROOT, "%,d", report.souls())).getString());
            }
            if (report.standing() != 0) {
                rewards.add(Component.translatable("order.bleachcraft.reward.standing",
                        report.standing()).getString());
            }
            PhoneReport phone = new PhoneReport(text(report.title()), report.difficulty(),
                    text("order.bleachcraft.squad"), rewards, "");
            // Goes straight to an open phone screen, otherwise waits for takeReport.
            if (open != null) open.report(phone); else pendingReport = phone;
            play(BleachSounds.STORY_ORDER_REPORT.get(), 0.8F);
        }
    }

    static void play(SoundEvent sound, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0F, volume));
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CHAT, LAYER, DenreishinkiOrdersClient::render);
    }

    private static void showNotice(Notice shown) {
        // Any priority other than emergency or urgent uses the plain plate and the teal accent.
        String plateKey = switch (shown.priority()) {
            case "emergency" -> "screen.bleachcraft.quests.notify.order_emergency";
            case "urgent" -> "screen.bleachcraft.quests.notify.order_urgent";
            default -> "screen.bleachcraft.quests.notify.order";
        };
        String plate = Component.translatable(plateKey).getString();
        int accent = switch (shown.priority()) {
            case "emergency" -> 0xFF4848;
            case "urgent" -> 0xFFC040;
            default -> 0x4AE0DE;
        };
        String key = PhoneInputClient.equipKeyName();
        QuestTrackerLayer.pushNotice("denreishinki", plate, shown.sender(), shown.title(),
                Component.translatable("order.bleachcraft.notify.answer", key).getString(), accent);
    }

    /**
     * The banner is drawn through QuestTrackerLayer.pushNotice, so this layer draws nothing. It
     * only expires the notice stored here.
     */
    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Notice shown = notice;
        Minecraft mc = Minecraft.getInstance();
        if (shown == null || mc.player == null) return;
        long age = System.currentTimeMillis() - shown.shownAt();
        boolean reading = mc.gui.screen() instanceof DenreishinkiOrdersScreen;
        // The notice ends after 7 seconds, or as soon as the phone screen is open.
        if (age > NOTICE_MS || reading) {
            notice = null;
            // Opening the phone acknowledges the notice, so its tracker
            // banner is dropped as well.
            if (reading) QuestTrackerLayer.dropNotices("denreishinki");
        }
    }
}
