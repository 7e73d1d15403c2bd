package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The meditation system: stand on solid ground, sit or kneel, hold still for a while. Only the start
 * is generic; what completion means is decided by the listener of the spec.
 *
 * <p>Breaking is the same for every use: moving off the seat, taking or dealing a hit, or leaving the
 * world. Ink sessions additionally break when the ink is full.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Meditation {
    public enum Variant { PLAIN, INK }
    public enum Pose { SIT, KNEEL }
    public enum Reason { MOVED, ATTACKED, DAMAGED, CANCELLED, INK_FULL, LEFT, REPLACED }

    public interface Listener {
        void completed(ServerPlayer player, Spec spec);
        default void failed(ServerPlayer player, Spec spec, Reason reason) {}
    }

    public record Spec(String key, Variant variant, Pose pose, int seconds, String startLine, Listener listener) {
        public Spec {
            // Null fields are replaced with defaults and seconds is raised to at least 1, so a
            // session always lasts one second or more.
            key = key == null ? "" : key;
            variant = variant == null ? Variant.PLAIN : variant;
            pose = pose == null ? Pose.SIT : pose;
            seconds = Math.max(1, seconds);
            startLine = startLine == null ? "" : startLine;
        }
    }

    /** Asked in order when a player requests meditation; null declines. */
    @FunctionalInterface
    public interface Provider {
        @Nullable Spec spec(ServerPlayer player);
    }

    private record Session(Spec spec, Vec3 seat, long startTick, long endTick, int token) {}

    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
    private static final List<Provider> FALLBACKS = new CopyOnWriteArrayList<>();
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    private static int nextToken = 1;
    private static volatile int qaSeconds;
    /** How far, in blocks, the player may drift from the seat before the session counts as moved. */
    static final double SEAT_DRIFT = 0.6;
    static final int SIT_TICKS = 26;

    private Meditation() {}

    /** Adds a primary provider; duplicates are ignored. */
    public static void addProvider(Provider provider) {
        if (provider != null && !PROVIDERS.contains(provider)) PROVIDERS.add(provider);
    }

    /** A fallback tier, offered only when no primary provider claims the request. */
    public static void addFallbackProvider(Provider provider) {
        if (provider != null && !FALLBACKS.contains(provider)) FALLBACKS.add(provider);
    }

    public static void qaSeconds(int seconds) {
        // Negative values are stored as 0, which turns the override off.
        qaSeconds = Math.max(0, seconds);
    }

    public static boolean active(ServerPlayer player) {
        return player != null && SESSIONS.containsKey(player.getUUID());
    }

    /** Key of the running session, or empty when there is none. */
    public static String activeKey(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? "" : session.spec().key();
    }

    /** Toggle entry: a request while already meditating cancels the session. */
    public static void request(ServerPlayer player) {
        if (player == null || !player.isAlive()) return;
        if (active(player)) {
            cancel(player);
            return;
        }
        // Primary providers are asked before fallbacks, each in the order it was added; the first
        // non-null spec wins and later providers are not asked.
        for (Provider provider : Stream.concat(PROVIDERS.stream(), FALLBACKS.stream()).toList()) {
            Spec spec;
            try {
                spec = provider.spec(player);
            } catch (RuntimeException failure) {
                // A failing provider declines instead of taking the request down with it.
                BleachcraftMod.LOGGER.warn("Meditation provider failed for {}", player.getGameProfile().name(), failure);
                continue;
            }
            if (spec == null) continue;
            // Refuse to start while a hostile mob is targeting the player.
            if (hunted(player)) {
                player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.meditation.enemies", "Enemies are near. Clear them first.")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
            start(player, spec);
            return;
        }
        // Reached only when every provider declined or failed.
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.meditation.nothing", "There is nothing to meditate on right now.")
                .withStyle(ChatFormatting.GRAY), true);
    }

    /** Begins a session. False means it could not start (e.g. not on solid ground). */
    public static boolean start(ServerPlayer player, Spec spec) {
        // Starting needs a server level; on any other side this returns false without a message.
        if (player == null || spec == null || !(player.level() instanceof ServerLevel level)) return false;
        if (!player.onGround()) {
            player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.meditation.ground", "Stand on solid ground to meditate.")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // Any running session is removed before the new one is stored and told it was replaced, so
        // a listener never sees both sessions as live.
        Session old = SESSIONS.remove(player.getUUID());
        if (old != null) old.spec().listener().failed(player, old.spec(), Reason.REPLACED);
        // A positive QA override replaces the spec's length for every session; zero restores spec
        // lengths.
        int seconds = qaSeconds > 0 ? qaSeconds : spec.seconds();
        long now = level.getGameTime();
        // Each session gets a fresh token so delayed tasks from an earlier session can tell they
        // are stale and do nothing.
        int token = nextToken++;
        // Game time runs at 20 ticks per second, so 30 seconds gives an end tick 600 after the
        // start.
        Session session = new Session(spec, player.position(), now, now + seconds * 20L, token);
        SESSIONS.put(player.getUUID(), session);
        player.setDeltaMovement(Vec3.ZERO);
        String down = spec.pose() == Pose.KNEEL ? "quincy_kneel" : "meditate_sit_down";
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, down,
                spec.pose() == Pose.KNEEL ? seconds * 20 + 40 : 30, false, 1f);
        if (spec.pose() == Pose.SIT) {
            // The loop clip is sent only if the same session still runs; the token check stops a
            // cancelled or replaced session from reseating a player who started a new one.
            later(player, SIT_TICKS, target -> {
                Session now2 = SESSIONS.get(target.getUUID());
                if (now2 != null && now2.token() == token)
                    BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(target,
                            "meditate_sit_loop", seconds * 20 + 40, true, 1f);
            });
        }
        PacketDistributor.sendToPlayer(player, new MeditationPayloads.State(true, spec.variant(),
                spec.pose(), session.startTick(), session.endTick(), spec.startLine()));
        // The cast is safe because end minus start is seconds times 20 and seconds is at least 1.
        later(player, (int) (session.endTick() - now), target -> finish(target, token));
        BleachcraftMod.LOGGER.info("Meditation {} started for {} ({} s)", spec.key(), player.getGameProfile().name(), seconds);
        return true;
    }

    /** Whether a living hostile mob within {@code HUNTED_RANGE} blocks is targeting the player. */
    static final double HUNTED_RANGE = 20;
    /**
     * Only living mobs marked as enemies whose current target is this player count; a passive mob
     * or one chasing someone else does not block meditation.
     */
    static boolean hunted(ServerPlayer player) {
        return !player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(HUNTED_RANGE),
                        mob -> mob instanceof Enemy && mob.isAlive() && mob.getTarget() == player)
                .isEmpty();
    }

    private static void finish(ServerPlayer player, int token) {
        Session session = SESSIONS.get(player.getUUID());
        // A finish scheduled by an older session finds a different token and returns, so only the
        // session that scheduled it can complete.
        if (session == null || session.token() != token) return;
        SESSIONS.remove(player.getUUID());
        stand(player, session, false);
        BleachcraftMod.LOGGER.info("Meditation {} completed for {}", session.spec().key(), player.getGameProfile().name());
        session.spec().listener().completed(player, session.spec());
    }

    /** Ends any running session and reports the reason to its listener. */
    public static void breakOff(ServerPlayer player, Reason reason) {
        // Removing before the listener call means a listener that starts a new session or calls
        // breakOff again finds nothing left to break.
        Session session = player == null ? null : SESSIONS.remove(player.getUUID());
        if (session == null) return;
        // A player who left gets no stand clip or state packet, since the player is leaving the
        // world or this dimension.
        if (reason != Reason.LEFT) stand(player, session, true);
        if (reason == Reason.DAMAGED || reason == Reason.ATTACKED)
            player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.meditation.broken", "Your meditation was broken.")
                    .withStyle(ChatFormatting.GRAY), true);
        BleachcraftMod.LOGGER.info("Meditation {} broken for {}: {}", session.spec().key(), player.getGameProfile().name(), reason);
        session.spec().listener().failed(player, session.spec(), reason);
    }

    public static void cancel(ServerPlayer player) {
        breakOff(player, Reason.CANCELLED);
    }

    /** Unconditional reset: drops the session without stand animation or listener call. */
    public static void clear(ServerPlayer player) {
        // Unlike breakOff, no stand clip is sent and no listener is called; only the client state
        // is turned off.
        Session session = player == null ? null : SESSIONS.remove(player.getUUID());
        if (session != null) PacketDistributor.sendToPlayer(player, MeditationPayloads.State.OFF);
    }

    private static void stand(ServerPlayer player, Session session, boolean broken) {
        PacketDistributor.sendToPlayer(player, MeditationPayloads.State.OFF);
        // Kneel has no stand clip; an empty clip name is sent with a length of 0.
        String clip = session.spec().pose() == Pose.KNEEL ? ""
                : broken ? "meditate_sit_break" : "meditate_sit_stand";
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, clip, clip.isEmpty() ? 0 : 28, false, 1f);
    }

    /** Breaks an ink session once the ink is full. */
    static void onInkFull(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        // Plain sessions ignore ink filling up.
        if (session != null && session.spec().variant() == Variant.INK) breakOff(player, Reason.INK_FULL);
    }

    /** Drifting more than {@code SEAT_DRIFT} from the seat, or dying, breaks the session. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        // Squared distances are compared so no square root is needed; 0.6 blocks of drift gives a
        // limit of 0.36.
        if (player.position().distanceToSqr(session.seat()) > SEAT_DRIFT * SEAT_DRIFT || !player.isAlive())
            breakOff(player, Reason.MOVED);
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Zero-amount hits do not break meditation.
        if (event.getEntity() instanceof ServerPlayer player && SESSIONS.containsKey(player.getUUID())
                && event.getAmount() > 0) {
            BleachcraftMod.LOGGER.info(
                    "Meditation damage for {}: {} {} from {} (direct {}) at {}",
                    player.getGameProfile().name(),
                    event.getSource().getMsgId(),
                    event.getAmount(),
                    event.getSource().getEntity() == null ? "-" : event.getSource().getEntity().getType().getDescriptionId(),
                    event.getSource().getDirectEntity() == null ? "-" : event.getSource().getDirectEntity().getType().getDescriptionId(),
                    player.blockPosition().toShortString());
            breakOff(player, Reason.DAMAGED);
        }
        // Dealing a hit breaks the attacker's session too.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && SESSIONS.containsKey(attacker.getUUID()))
            breakOff(attacker, Reason.ATTACKED);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer server && SESSIONS.containsKey(server.getUUID()))
            breakOff(server, Reason.ATTACKED);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension counts as leaving, the same as logging out.
        if (event.getEntity() instanceof ServerPlayer player) breakOff(player, Reason.LEFT);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) breakOff(player, Reason.LEFT);
    }

    /** Resolves the player by UUID when the task runs, skipping players who are no longer online. */
    public static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // At least one tick of delay is always used. The player is looked up again by UUID when
        // the task runs, so a player who logged out and back in gets the task on the new player
        // object.
        KendoScheduler.runLater(server.overworld(), Math.max(1, ticks), () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now != null) action.accept(now);
        });
    }
}
