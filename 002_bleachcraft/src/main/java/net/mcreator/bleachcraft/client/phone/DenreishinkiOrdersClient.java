package net.mcreator.bleachcraft.client.phone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.PhoneInputClient;
import net.mcreator.bleachcraft.client.order.OrderPlaceNames;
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
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the denreishinki orders: turns the order board into phone list entries, detects
 * newly offered orders and posted reports, and announces them with a notice and a ring, or hands
 * them to the orders screen when it is open.
 *
 * <p>Only shinigami orders are listed, and only shinigami players are notified.
 */
public final class DenreishinkiOrdersClient {
  private static final Identifier LAYER =
      Identifier.fromNamespaceAndPath("bleachcraft", "denreishinki_order_notice");
  private static final long NOTICE_MS = 7000L;

  /** Order keys ({@code key|questId}) already seen, for detecting newly offered orders. */
  private static final Set<String> SEEN_KEYS = new HashSet<>();

  /**
   * -1 means no board has been seen since joining or logging out.
   */
  private static int seenRevision = -1;
  private static int seenReport = -1;
  private static boolean primed = false;
  /**
   * Only the latest event is kept. A newer one overwrites an unread one.
   */
  private static @Nullable String pendingIncoming = null;
  private static @Nullable PhoneReport pendingReport = null;

  /** The order notice currently shown. {@code null} = idle. */
  private record Notice(String priority, String sender, String title, long shownAt) {}

  private static @Nullable Notice notice;

  /**
   * Ticks into the incoming-order ring: a ring at tick 0 and {@link #RING_STEP}, then an urgent
   * ring at twice {@link #RING_STEP}, after which it stops. {@code -1} = idle.
   */
  private static int callTick = -1;

  private static final int RING_STEP = 30; // 1.5s between bursts

  private DenreishinkiOrdersClient() {}

  public static void register(IEventBus modBus) {
    modBus.addListener(DenreishinkiOrdersClient::onRegisterGuiLayers);
    NeoForge.EVENT_BUS.addListener(DenreishinkiOrdersClient::onTick);
    NeoForge.EVENT_BUS.addListener(
        (ClientPlayerNetworkEvent.LoggingOut e) -> reset()); // drop the stale board
  }

  /**
   * Also clears primed, so the first board after the next login is recorded silently.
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
    callTick = -1;
  }

  // --- incoming call ring ----------------------------------------------------

  /** Starts the escalating ring burst for an incoming call. */
  static void startCall() {
    // Restarting during a ring begins the schedule again from the first ring.
    callTick = 0;
  }

  /**
   * Drives the ring: a call ring twice, then an urgent one. Stops early when the player is gone
   * or dead.
   */
  private static void tickCall(Minecraft mc) {
    if (callTick < 0) return;
    if (mc.player == null || mc.player.isDeadOrDying() || mc.player.isRemoved()) {
      callTick = -1;
      return;
    }
    // Rings at ticks 0 and 30, then the urgent ring at tick 60. At 20 ticks a second, that is 0 s,
    // 1.5 s and 3 s.
    if (callTick == 0 || callTick == RING_STEP) {
      playOwn(BleachSounds.DENREISHINKI_RING.get(), 0.9F);
    } else if (callTick == RING_STEP * 2) {
      playOwn(BleachSounds.DENREISHINKI_RING_URGENT.get(), 0.9F);
      callTick = -1; // the urgent ring is the last
      return;
    }
    callTick++;
  }

  /** Plays a sound in the player's own ear (category {@code PLAYERS}), not as a 3D source. */
  private static void playOwn(SoundEvent sound, float volume) {
    // No attenuation and a relative position keep the sound at the listener wherever the player
    // stands.
    Minecraft.getInstance()
        .getSoundManager()
        .play(
            new SimpleSoundInstance(
                sound.location(),
                SoundSource.PLAYERS,
                volume,
                1.0F,
                RandomSource.create(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0D,
                0.0D,
                0.0D,
                true));
  }

  // --- state for DenreishinkiOrdersScreen -------------------------------------

  /** The shinigami orders on the client's order board, as phone list entries. */
  public static List<PhoneOrder> orders() {
    Minecraft mc = Minecraft.getInstance();
    OrderBoardPayload board = OrderBoardPayload.clientView();
    // clientReceivedAt must be a System.nanoTime reading for this difference to be in nanoseconds.
    double elapsed = (System.nanoTime() - OrderBoardPayload.clientReceivedAt()) / 1.0e9;
    List<PhoneOrder> out = new ArrayList<>();
    for (OrderBoardPayload.Entry e : board.entries()) {
      // Only shinigami orders belong on the phone.
      if (!"shinigami".equals(e.faction())) continue;
      int distance = 0;
      double bearing = 0;
      // Distance and bearing are only computed in the order's dimension. Elsewhere they stay 0.
      boolean here =
          mc.player != null
              && mc.level != null
              && mc.level.dimension().identifier().toString().equals(e.dimension());
      if (here) {
        // The +0.5 aims at the block centre. Distance is horizontal only, so dx 3 and dz 4 give 5.
        double dx = (e.x() + 0.5) - mc.player.getX();
        double dz = (e.z() + 0.5) - mc.player.getZ();
        distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        // 0 when the target lies north (negative z) and increases clockwise, so due east gives
        // π/2.
        bearing = Math.atan2(dx, -dz);
      }
      String place = OrderPlaceNames.name(e.dimension(), e.biome(), here);
      List<String> rewards = new ArrayList<>();
      if (e.souls() > 0) {
        rewards.add(
            Component.translatable(
                    "order.bleachcraft.reward.souls",
                    String.format(Locale.ROOT, "%,d", e.souls()))
                .getString());
      }
      if (e.standing() != 0) {
        rewards.add(
            Component.translatable("order.bleachcraft.reward.standing", e.standing()).getString());
      }
      // Counts down locally from the server's figure. 120 s left with 30.4 s elapsed gives 90. It
      // never drops below 0.
      int left = (int) Math.max(0, Math.round(e.secondsLeft() - elapsed));
      out.add(
          new PhoneOrder(
              e.questId(),
              e.kind(),
              e.difficulty(),
              e.priority(),
              text(e.title()),
              place,
              text(e.sender()),
              text("order.bleachcraft.squad"),
              text(e.goal()),
              e.have(),
              e.need(),
              left,
              distance,
              bearing,
              rewards,
              e.accepted() ? "active" : "offered",
              text(e.brief()),
              e.shared()));
    }
    return out;
  }

  /** Translates a key to the current language; a null or empty key gives an empty string. */
  private static String text(String key) {
    return (key == null || key.isEmpty()) ? "" : Component.translatable(key).getString();
  }

  /** The quest id of the first accepted order, or empty if none is accepted. */
  public static String tracked() {
    // The first accepted order in board order.
    for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
      if (e.accepted()) {
        return e.questId();
      }
    }
    return "";
  }

  /** The number of orders on the board that are not yet accepted. */
  public static int waiting() {
    int n = 0;
    for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
      if (!e.accepted()) {
        n++;
      }
    }
    return n;
  }

  /** Whether an emergency order on the board is still waiting to be accepted. */
  public static boolean emergencyWaiting() {
    for (OrderBoardPayload.Entry e : OrderBoardPayload.clientView().entries()) {
      if (!e.accepted() && e.priority().equals("emergency")) return true;
    }
    return false;
  }

  // --- UI-facing event drains ------------------------------------------------

  /** The quest id of the latest newly offered order, consumed on read. */
  static @Nullable String takeIncoming() {
    String id = pendingIncoming;
    pendingIncoming = null;
    return id;
  }

  /** The latest posted report, consumed on read. */
  static @Nullable PhoneReport takeReport() {
    PhoneReport report = pendingReport;
    pendingReport = null;
    return report;
  }

  // --- order/report edge detection -------------------------------------------

  private static void onTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    tickCall(mc);
    // The ring above still ticks without a player and stops itself in that case.
    if (mc.player == null) {
      return;
    }
    int revision = OrderBoardPayload.clientRevision();
    if (revision == seenRevision) {
      return; // nothing changed since last tick
    }
    seenRevision = revision;
    OrderBoardPayload board = OrderBoardPayload.clientView();

    // First board after joining: mark everything as seen so the existing board is not announced.
    if (!primed) {
      primed = true;
      for (OrderBoardPayload.Entry e : board.entries()) {
        SEEN_KEYS.add(e.key() + "|" + e.questId());
      }
      // Recording the current report too keeps an old report from being surfaced after joining.
      seenReport = board.report().seq();
      return;
    }
    // With the orders screen open, events go straight to it. Otherwise they are stashed for the
    // screen and announced.
    DenreishinkiOrdersScreen open =
        mc.gui.screen() instanceof DenreishinkiOrdersScreen screen ? screen : null;
    boolean phoneOwner =
        ShinigamiProgressionService.isShinigami(BleachcraftModVariables.get(mc.player));

    // A new, unaccepted, unseen shinigami order is announced to shinigami players.
    for (OrderBoardPayload.Entry e : board.entries()) {
      // Keys are marked seen before the owner and faction checks. Orders skipped now are therefore
      // never announced later. Accepted orders are not recorded, so one that returns unaccepted
      // counts as new.
      if (e.accepted() || !SEEN_KEYS.add(e.key() + "|" + e.questId())) {
        continue;
      }
      if (!phoneOwner) {
        continue;
      }
      if (!"shinigami".equals(e.faction())) {
        continue;
      }
      if (open != null) {
        open.incoming(e.questId());
      } else {
        // When several orders are new in one board, the last one wins and the ring restarts for
        // each.
        pendingIncoming = e.questId();
        notice = new Notice(e.priority(), text(e.sender()), text(e.title()), System.currentTimeMillis());
        showNotice(notice);
        startCall();
      }
    }

    // A report is surfaced once, when its sequence number rises.
    OrderBoardPayload.ReportView report = board.report();
    if (report.seq() > seenReport) {
      // Advanced before the owner check, so non-owners never receive this report later.
      seenReport = report.seq();
      if (!phoneOwner) {
        return;
      }

      List<String> rewards = new ArrayList<>();
      if (report.souls() > 0) {
        rewards.add(
            Component.translatable(
                    "order.bleachcraft.reward.souls",
                    String.format(Locale.ROOT, "%,d", report.souls()))
                .getString());
      }
      if (report.standing() != 0) {
        rewards.add(
            Component.translatable("order.bleachcraft.reward.standing", report.standing())
                .getString());
      }
      PhoneReport phone =
          new PhoneReport(
              text(report.title()),
              report.difficulty(),
              text("order.bleachcraft.squad"),
              rewards,
              "");
      if (open != null) {
        open.report(phone);
      } else {
        pendingReport = phone;
      }
      // The completion sound plays whether or not the screen is open.
      play(BleachSounds.ORDER_COMPLETE.get(), 0.8F);
    }
  }

  static void play(SoundEvent sound, float volume) {
    Minecraft.getInstance()
        .getSoundManager()
        .play(SimpleSoundInstance.forUI(sound, 1.0F, volume));
  }

  // --- HUD notice ------------------------------------------------------------

  private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
    event.registerAbove(VanillaGuiLayers.CHAT, LAYER, DenreishinkiOrdersClient::render);
  }

  /** Announces an order through the shared quest tracker notices, coloured by its priority. */
  private static void showNotice(Notice shown) {
    String plateKey =
        switch (shown.priority()) {
          case "emergency" -> "screen.bleachcraft.quests.notify.order_emergency";
          case "urgent" -> "screen.bleachcraft.quests.notify.order_urgent";
          default -> "screen.bleachcraft.quests.notify.order";
        };
    String plate = Component.translatable(plateKey).getString();
    int accent =
        shown.priority().equals("emergency")
            ? 0xFF4848
            : shown.priority().equals("urgent") ? 0xFFC040 : 0x4AE0DE;
    // The name of the key that equips the phone, shown in the answer hint.
    String key = PhoneInputClient.equipKeyName();
    QuestTrackerLayer.pushNotice(
        "denreishinki",
        plate,
        shown.sender(),
        shown.title(),
        Component.translatable("order.bleachcraft.notify.answer", key)
            .getString(),
        accent);
  }

  /**
   * This layer draws nothing itself. It only expires the notice pushed to the quest tracker.
   */
  private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
    Notice shown = notice;
    Minecraft mc = Minecraft.getInstance();
    if (shown == null || mc.player == null) return;
    // Both times come from System.currentTimeMillis, matching shownAt.
    long age = System.currentTimeMillis() - shown.shownAt();
    // The notice expires after NOTICE_MS, or as soon as the orders screen is open; an open
    // screen also drops the remaining denreishinki notices.
    boolean reading = mc.gui.screen() instanceof DenreishinkiOrdersScreen;
    if (age > NOTICE_MS || reading) {
      notice = null;
      if (reading) QuestTrackerLayer.dropNotices("denreishinki");
    }
  }

}
