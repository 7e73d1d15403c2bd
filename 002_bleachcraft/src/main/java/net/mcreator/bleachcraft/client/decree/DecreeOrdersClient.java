/*
 * Turns the shared order-board payload into decree rows for the board screen, and watches it for
 * newly arrived decrees and completion reports. A GUI layer above chat calls process() each time
 * it renders. process() works only when the payload revision changes. It takes in the first
 * payload silently, then treats each unseen, unaccepted hollow entry as an arrival and each higher
 * report sequence as a finished decree. Both go straight to an open DecreeScreen, or wait in
 * pending fields that the screen takes when it next opens. Logging out wipes all static state, so
 * the next session primes again.
 */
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
import net.mcreator.bleachcraft.client.order.OrderPlaceNames;
import net.mcreator.bleachcraft.client.quest.QuestTrackerLayer;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client-side wiring for the decree board: the arrival notice layer, payload diffing and the
 * order rows the board shows.
 */
public final class DecreeOrdersClient {
    /** Faction whose board entries belong to the decree board. */
    public static final String FACTION = "hollow";

    /**
     * Id of the GUI layer whose render callback drives process() and the notice timeout.
     */
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "decree_notice");
    /**
     * Lifetime of an arrival notice in milliseconds; render clears noticeAt once the wall clock
     * passes noticeAt plus this.
     */
    private static final long NOTICE_MS = 7_000;

    /** Every decree the player has already been handed, by key and quest id — arrivals are detected on this set. */
    private static final Set<String> SEEN_KEYS = new HashSet<>();
    /** Title key -> [sender key, kind, priority], kept so a report can be signed like its orders. */
    private static final Map<String, String[]> SIGNED = new HashMap<>();
    /** Last board-payload revision processed; the client reacts only when the payload changed. */
    private static int seenRevision = -1;

    /**
     * Sequence number of the last report handled; a report counts only when its seq is strictly
     * greater, and priming sets this to the payload's current seq.
     */
    private static int seenReport = -1;
    /** True once the first payload was absorbed silently — entering the world is not new paper. */
    private static boolean primed;

    /** A decree that arrived while the board was shut, read the next time it opens. */
    private static @Nullable String pendingIncoming;

    /**
     * Report built while the board was shut, handed over once by takeReport.
     */
    private static @Nullable DecreeOrder pendingReport;
    /**
     * Latest report, kept after it is taken so a reopened board can still show it.
     */
    private static @Nullable DecreeOrder lastReport;

    /** System-clock stamp of the latest arrival notice; it lapses after NOTICE_MS. */
    private static long noticeAt;

    private DecreeOrdersClient() {}

    /**
     * Without the logout reset, keys seen in one world would suppress arrivals in the next and the
     * first payload there would not be primed.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(DecreeOrdersClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut e) -> reset());
    }

    /**
     * Also replaces the screen's saved view, so tab, page and selection start fresh after logout.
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
        noticeAt = 0;
        DecreeScreen.forget();
    }

    /**
     * Constant-first equals, so a null faction simply does not match.
     */
    private static boolean ours(OrderBoardPayload.Entry e) {
        return FACTION.equals(e.faction());
    }

    /** Whether the local player's effective race is Arrancar. */
    public static boolean localIsArrancar() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
        if (v == null) return false;
        // The effective race comes from race, rank and arrancar stage together, so the stored Race
        // field alone does not decide this.
        String race = RaceStateResolver.resolveEffectiveRace(v.Race, v.Rank, v.ArrancarStage);
        return "arrancar".equals(race);
    }

    /** Opens the board for an Arrancar; false lets the key fall through. */
    public static boolean onEquipKey() {
        // Returning false with no player or a non-Arrancar lets the caller use the key for
        // something else.
        if (Minecraft.getInstance().player == null || !localIsArrancar()) return false;
        DecreeScreen.open();
        return true;
    }

    /** The last dot-separated segment of a sender key; {@code aizen} when there is no key. */
    static String senderId(String key) {
        // For example "x.y.gin" gives "gin", and a key with no dot is returned whole.
        if (key == null || key.isEmpty()) return "aizen";
        int dot = key.lastIndexOf('.');
        return dot < 0 ? key : key.substring(dot + 1);
    }

    private static String text(String key) {
        // Null or empty keys give an empty string rather than being passed to translation.
        return key == null || key.isEmpty() ? "" : Component.translatable(key).getString();
    }

    private static String kindLabel(String kind) {
        String key = "decree.bleachcraft.kind." + kind;
        // Falls back to the raw kind when no translation exists, so an untranslated kind "horde"
        // shows as "horde".
        return Language.getInstance().has(key) ? text(key) : kind;
    }

    private static String placeName(String dimension, String biome, boolean here) {
        // The flag passed on is true when the player stands in the entry's dimension or the biome
        // is already a mod place key.
        boolean placed = biome != null && biome.startsWith("order.bleachcraft.place.");
        return OrderPlaceNames.name(dimension, biome, here || placed);
    }

    private static String realm(String dimension, boolean here) {
        // Empty for the player's own dimension, a null dimension or one that does not parse; only
        // other dimensions get a display name.
        Identifier id = here || dimension == null ? null : Identifier.tryParse(dimension);
        return id == null ? "" : BleachDimensions.displayName(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** The board payload's decree entries, turned into the face's rows. */
    public static List<DecreeOrder> orders() {
        Minecraft mc = Minecraft.getInstance();
        OrderBoardPayload board = OrderBoardPayload.clientView();
        // Seconds since the payload reached the client; each row subtracts it from secondsLeft so
        // countdowns keep running between payloads.
        double elapsed = (System.nanoTime() - OrderBoardPayload.clientReceivedAt()) / 1.0e9;
        List<DecreeOrder> out = new ArrayList<>();
        for (OrderBoardPayload.Entry e : board.entries()) {
            if (!ours(e)) continue;
            // Distance -1 with bearing 0 marks an entry in another dimension; only same-dimension
            // entries are measured.
            int distance = -1;
            double bearing = 0;
            boolean here = mc.player != null && mc.level != null
                    && mc.level.dimension().identifier().toString().equals(e.dimension());
            if (here) {
                // The +0.5 aims at the block centre and y is ignored; target x=10, z=0 from a
                // player at (0.5, 0.5) gives dx=10, dz=-0.5, distance 10.
                double dx = e.x() + 0.5 - mc.player.getX();
                double dz = e.z() + 0.5 - mc.player.getZ();
                distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
                // atan2(dx, -dz) is 0 toward negative z and pi/2 toward positive x, so the bearing
                // runs clockwise from north.
                bearing = Math.atan2(dx, -dz);
            }
            // The sender gives both the short id and the translated name. State is "active" for
            // accepted entries, else "offered". Time left is clamped at zero.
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
                    placeName(e.dimension(), e.biome(), here),
                    Math.max(0, e.secondsLeft() - elapsed),
                    distance,
                    bearing,
                    e.souls(),
                    e.standing(),
                    e.accepted() ? "active" : "offered",
                    e.shared(),
                    realm(e.dimension(), here)));
        }
        return out;
    }

    /** The quest id of the first accepted decree, or empty when none is accepted. */
    public static String tracked() {
        // When several are accepted, payload order decides which one is tracked.
        for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
            if (ours(e) && e.accepted()) return e.questId();
        }
        return "";
    }

    /**
     * Read-and-clear, so one arrival opens the incoming page once.
     */
    static @Nullable String takeIncoming() {
        String id = pendingIncoming;
        pendingIncoming = null;
        return id;
    }

    static @Nullable DecreeOrder takeReport() {
        DecreeOrder report = pendingReport;
        pendingReport = null;
        return report;
    }

    /**
     * Unlike takeReport this does not clear the value.
     */
    static @Nullable DecreeOrder lastReport() {
        return lastReport;
    }

    /** Diffs the server's payload against what the player has already seen, once per payload revision. */
    static void process() {
        Minecraft mc = Minecraft.getInstance();
        // No player leaves seenRevision untouched, so the first frame with a player still
        // processes the current payload.
        if (mc.player == null) return;
        int revision = OrderBoardPayload.clientRevision();
        // This check keeps the per-frame call cheap when nothing has changed.
        if (revision == seenRevision) return;
        seenRevision = revision;
        OrderBoardPayload board = OrderBoardPayload.clientView();

        // Snapshot taken before this payload overwrites SIGNED, so a report whose decree has just
        // left the board can still be signed from the earlier data.
        Map<String, String[]> previous = new HashMap<>(SIGNED);
        for (OrderBoardPayload.Entry e : board.entries()) {
            // Keyed by raw title key; entries sharing a title keep the last one's signature.
            if (ours(e)) SIGNED.put(e.title(), new String[] {e.sender(), e.kind(), e.priority()});
        }

        if (!primed) {
            // Entering the world is not a new paper: every standing decree is old news.
            primed = true;
            for (OrderBoardPayload.Entry e : board.entries()) {
                if (ours(e)) SEEN_KEYS.add(e.key() + "|" + e.questId());
            }
            // A report already on the payload at login is taken as seen and never shown.
            seenReport = board.report().seq();
            return;
        }

        DecreeScreen open = mc.gui.screen() instanceof DecreeScreen screen ? screen : null;
        for (OrderBoardPayload.Entry e : board.entries()) {
            // Set.add returns false for a known key|questId pair, so each arrival is announced
            // once; accepted entries short-circuit before the add and are not recorded.
            if (!ours(e) || e.accepted() || !SEEN_KEYS.add(e.key() + "|" + e.questId())) continue;
            if (open != null) {
                open.incoming(e.questId());
            } else {
                // With the board shut only the last arrival in a revision stays pending, though
                // each one pushes its own notice and sound.
                pendingIncoming = e.questId();
                showNotice(e);
            }
            play(BleachSounds.RACE_PICKER_TICK_GARGANTA.get(), 0.8f, 0.9f);
        }

        OrderBoardPayload.ReportView report = board.report();
        if (report.seq() > seenReport) {
            seenReport = report.seq();
            // The earlier signature wins over the current one; signed is null only when neither
            // snapshot knows the title.
            String[] signed = previous.getOrDefault(report.title(), SIGNED.get(report.title()));
            if (signed == null && !localIsArrancar()) return; // not ours to sign and not ours to hold
            // Unsigned reports default to kind "horde", priority "routine" and an empty sender,
            // which senderId turns into "aizen".
            String sender = signed == null ? "" : signed[0];
            // Id "report:" plus seq, have and need 1/1, distance -1, and state "done", which is
            // neither offered nor active.
            DecreeOrder done = new DecreeOrder(
                    "report:" + report.seq(),
                    signed == null ? "horde" : signed[1],
                    "",
                    report.difficulty(),
                    signed == null ? "routine" : signed[2],
                    senderId(sender),
                    text(sender),
                    text(report.title()),
                    "", 1, 1, "", 0, -1, 0,
                    report.souls(),
                    report.standing(),
                    "done", 0, "");
            lastReport = done;
            if (open != null) {
                open.report(done);
            } else {
                pendingReport = done;
            }
            play(BleachSounds.ORDER_COMPLETE.get(), 0.8f, 1.0f);
        }
    }

    /**
     * forUI takes pitch before volume, hence the swapped order against this method's parameters.
     */
    static void play(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CHAT, LAYER, DecreeOrdersClient::render);
    }

    private static void showNotice(OrderBoardPayload.Entry e) {
        // Priority "urgent" and "emergency" get their own plate text and spine colour; every other
        // priority uses the plain decree plate.
        String plate =
                text(switch (e.priority()) {
                    case "urgent" -> "screen.bleachcraft.quests.notify.decree_urgent";
                    case "emergency" -> "screen.bleachcraft.quests.notify.decree_emergency";
                    default -> "screen.bleachcraft.quests.notify.decree";
                });
        int spine =
                switch (e.priority()) {
                    case "urgent" -> 0xECD6A0;
                    case "emergency" -> 0xFF4848;
                    default -> 0xE2DCCC;
                };
        String difficulty = DecreeFace.difficulty(e.difficulty()).label();
        // The hint names the bound equip key, the one that opens the board.
        String hint = "[" + PhoneInputClient.equipKeyName() + "] " + text("decree.bleachcraft.notify.read");
        QuestTrackerLayer.pushNotice(
                "decree", plate, text(e.sender()) + " - " + difficulty, text(e.title()), hint, spine);
        // Starts the NOTICE_MS window that render watches.
        noticeAt = System.currentTimeMillis();
    }

    /**
     * Draws nothing itself; it drives payload processing and notice expiry each time the layer
     * renders.
     */
    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        process();
        // Zero means no notice is live.
        if (noticeAt == 0) return;
        // Opening the board or the timeout ends the notice.
        boolean reading = Minecraft.getInstance().gui.screen() instanceof DecreeScreen;
        // Opening the board removes the notices tagged "decree" at once instead of waiting for the
        // timeout.
        if (reading) QuestTrackerLayer.dropNotices("decree");
        if (reading || System.currentTimeMillis() - noticeAt > NOTICE_MS) noticeAt = 0;
    }
}
