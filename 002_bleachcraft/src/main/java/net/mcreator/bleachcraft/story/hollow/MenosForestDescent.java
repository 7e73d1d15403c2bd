package net.mcreator.bleachcraft.story.hollow;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.entity.HuecoSpawnPlacement;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalService;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Takes a player the Menos Forest is open for down into the Menos Forest in Hueco Mundo.
 *
 * <p>A wanted player outside the forest is sent once, after a short settle, to the nearest
 * entrance. Afterwards, a player back in Hueco Mundo who stands at an entrance's mouth is taken in
 * again, unless they are still near the mouth they were last taken in through.</p>
 *
 * <p>The move is covered by a fade to black; the player is set down on a dry, clear floor in the
 * forest near the entrance's landing.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MenosForestDescent {

    /** Ticks between checks of one player: once a second. */
    static final int INTERVAL = 20;

    /** Horizontal distance from the mouth within which a player counts as standing at it. */
    static final double RANGE = 20.0;

    /** How far under the mouth a player may be and still count as standing at it. */
    static final double BELOW = 6.0;

    /** How far over the mouth a player may be and still count as standing at it. */
    static final double ABOVE = 24.0;

    /** Distance from the last mouth a player must reach before that mouth takes them in again. */
    static final double REARM = 48.0;

    /** The fade to black, in ticks. */
    static final int FADE_OUT = 12;

    /** The longest the screen is held black while the landing loads, in ticks. */
    static final int FADE_HOLD_MAX = 200;

    /** How long the sight takes to come back, in ticks. */
    static final int FADE_IN = 24;

    /** The black hold sent on arrival, in ticks. */
    static final int ARRIVAL_HOLD = 6;

    /** Offsets along the mouth-to-landing line tried for a landing spot. */
    static final int[] ALONG = {0, 8, 16, 24, 32};

    /** Offsets across the mouth-to-landing line tried for a landing spot. */
    static final int[] ACROSS = {0, -10, 10};

    /** The furthest a floor may sit above or below the landing, in blocks. */
    static final int FLOOR_SPAN = 20;

    /** The widest half-width a hollow form's body is given. */
    static final double BODY_HALF_WIDTH = 3.0;

    /** Ticks a player has to be wanted before they are sent to the forest. */
    static final long SETTLE = 100L;

    /** Set once the player has been sent to the forest. */
    static final String SENT = "hollow.menos_forest_sent";

    /** When each player was first seen wanted and not yet sent. */
    private static final Map<UUID, Long> WANTED_SINCE = new ConcurrentHashMap<>();

    /**
     * Players mid-descent. Ticking them meanwhile would start a second descent; the entry is
     * dropped on logout so it cannot outlive the session.
     */
    private static final Set<UUID> FADING = ConcurrentHashMap.newKeySet();

    /**
     * The mouth each player was last taken in through. That mouth does not take them in again
     * until they have moved {@link #REARM} blocks away from it or left Hueco Mundo.
     */
    private static final Map<UUID, BlockPos> TAKEN = new ConcurrentHashMap<>();

    private MenosForestDescent() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Overworld time is used so the stagger and the settle share one clock in every dimension.
        long now = server.overworld().getGameTime();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Staggered, so the whole roster is not scanned every single tick.
            if (Math.floorMod(now + player.getId(), INTERVAL) != 0) {
                continue;
            }
            // Failures are caught per player, so one failure does not skip the remaining players
            // this tick.
            try {
                tick(player);
            } catch (RuntimeException e) {
                BleachcraftMod.LOGGER.warn("Menos Forest descent for {} failed", player.getGameProfile().name(), e);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FADING.remove(event.getEntity().getUUID());
        TAKEN.remove(event.getEntity().getUUID());
        WANTED_SINCE.remove(event.getEntity().getUUID());
    }

    /** A respawn after death clears the sent flag, so the player can be sent again. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End is not a death, so the sent flag survives it.
        if (!event.isEndConquered() && event.getEntity() instanceof ServerPlayer player) {
            StoryState.of(player).setFlag(SENT, false);
            WANTED_SINCE.remove(player.getUUID());
        }
    }

    static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        if (FADING.contains(id)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel here)) {
            return;
        }

        boolean inHueco = BleachDimensions.HUECO_MUNDO.equals(here.dimension());
        // Leaving Hueco Mundo re-arms the last mouth.
        if (!inHueco) {
            TAKEN.remove(id);
        }

        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        // Never pulled out of a tournament bout or a trial fight.
        if (Tournament.inBout(player) || AizenTrial.inFight(player)) {
            return;
        }

        StoryState state = StoryState.of(player);
        if (!wanted(player)) {
            // Once the target is no longer open, the player is reset, so reopening it later sends
            // them again.
            state.setFlag(SENT, false);
            WANTED_SINCE.remove(id);
            return;
        }

        // Already in the forest.
        if (inHueco && here.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST)) {
            // Reaching the forest by any route counts as sent. From then on only standing at a
            // mouth takes the player in.
            state.setFlag(SENT, true);
            WANTED_SINCE.remove(id);
            return;
        }

        ServerLevel hueco = here.getServer().getLevel(BleachDimensions.HUECO_MUNDO);
        if (hueco == null) {
            return;
        }

        if (!state.flag(SENT)) {
            // Only sent from Hueco Mundo or the overworld.
            if (!inHueco && !Level.OVERWORLD.equals(here.dimension())) {
                return;
            }
            long now = here.getServer().overworld().getGameTime();
            // The settle counts from the first check that found the player wanted. With SETTLE 100
            // and checks every 20 ticks, they are sent at the first check 100 or more ticks later.
            long since = WANTED_SINCE.computeIfAbsent(id, k -> now);
            if (now < since) {
                // If game time moved backwards, the wait starts over from now. Otherwise it would
                // last until the clock caught up again.
                WANTED_SINCE.put(id, since = now);
            }
            if (now - since < SETTLE) {
                return;
            }
            MenosForestEntrances.Entrance entrance = nearest(player, hueco);
            if (entrance == null) {
                return;
            }
            // The flag is set before the move, so a slow or failed landing cannot trigger a second
            // automatic send.
            state.setFlag(SENT, true);
            WANTED_SINCE.remove(id);
            BleachcraftMod.LOGGER.info("Menos Forest: {} sent to the forest by {}",
                    player.getGameProfile().name(), entrance.landing().toShortString());
            takeIn(player, hueco, entrance);
            return;
        }

        // Already sent: only a player back in Hueco Mundo standing at a mouth is taken in again.
        if (!inHueco) {
            return;
        }

        MenosForestEntrances.Entrance entrance = MenosForestEntrances.nearest(hueco, player.getX(), player.getZ());
        if (entrance == null) {
            return;
        }

        BlockPos taken = TAKEN.get(id);
        if (taken != null) {
            // Only the remembered mouth is held back, and only within REARM blocks. A different
            // nearest mouth, or walking beyond REARM, forgets it.
            if (taken.equals(entrance.mouth()) && horizontal(entrance.mouth(), player.getX(), player.getZ()) <= REARM) {
                return;
            }
            TAKEN.remove(id);
        }
        if (!atMouth(entrance, player.getX(), player.getY(), player.getZ())) {
            return;
        }

        takeIn(player, hueco, entrance);
    }

    /**
     * The entrance nearest the player when they are in Hueco Mundo; otherwise the one nearest
     * Hueco Mundo's home position.
     */
    static MenosForestEntrances.@Nullable Entrance nearest(ServerPlayer player, ServerLevel hueco) {
        BlockPos from = BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())
                ? player.blockPosition() : HuecoMundoArrivalService.home(hueco);
        // The 0.5 measures from the block's centre, matching what horizontal does for the mouth.
        return MenosForestEntrances.nearest(hueco, from.getX() + 0.5, from.getZ() + 0.5);
    }

    /** Whether the Menos Forest is among the player's open hollow prey targets. */
    public static boolean wanted(ServerPlayer player) {
        return HollowPreySpawner.openTargets(player).contains("gillian_forest");
    }

    /** Within {@link #RANGE} of the mouth horizontally and between {@link #BELOW} and {@link #ABOVE} of it. */
    static boolean atMouth(MenosForestEntrances.Entrance entrance, double x, double y, double z) {
        BlockPos mouth = entrance.mouth();
        // The window is uneven. For a mouth at y 70 it accepts y 64 to 94.
        return horizontal(mouth, x, z) <= RANGE
                && y >= mouth.getY() - BELOW && y <= mouth.getY() + ABOVE;
    }

    /**
     * Fades the player out, waits for the landing to load, moves them and fades them back in.
     */
    static void takeIn(ServerPlayer player, ServerLevel level, MenosForestEntrances.Entrance entrance) {
        UUID id = player.getUUID();
        FADING.add(id);
        // The mouth is recorded before the move, so the player arriving near it is not taken in a
        // second time.
        TAKEN.put(id, entrance.mouth());
        PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(FADE_OUT, FADE_HOLD_MAX, FADE_IN));
        // The 14 is passed to SitePreload as given. The callback owns the rest of the descent, and
        // the player is skipped by tick until it runs or they log out.
        SitePreload.afterLoaded(player, level, entrance.landing(), 14, p -> {
            try {
                arrive(p, level, entrance);
            } finally {
                FADING.remove(p.getUUID());
                // Zero fade-out and a short hold replace the long FADE_HOLD_MAX hold, so sight
                // returns as soon as the move is done.
                PacketDistributor.sendToPlayer(p, TutorialCuePayload.fade(0, ARRIVAL_HOLD, FADE_IN));
            }
        });
    }

    /**
     * Sets the player down at a clear spot near the landing, or on the landing itself when none is
     * found, facing away from the mouth.
     */
    static void arrive(ServerPlayer player, ServerLevel level, MenosForestEntrances.Entrance entrance) {
        if (!player.isAlive()) {
            return;
        }
        BlockPos landing = entrance.landing();
        double dx = landing.getX() - entrance.mouth().getX();
        double dz = landing.getZ() - entrance.mouth().getZ();
        // The floor on length stops a divide by zero when the landing is straight below the mouth.
        // The direction then becomes zero and every offset falls on the landing.
        double length = Math.max(1.0e-6, Math.hypot(dx, dz));
        dx /= length;
        dz /= length;

        Vec3 to = spot(player, level, landing, dx, dz);
        if (to == null) {
            // The landing's chunk is loaded before the fallback teleport, since spot may have
            // skipped it as unloaded.
            level.getChunk(landing);
            to = Vec3.atBottomCenterOf(landing);
            BleachcraftMod.LOGGER.warn("Menos Forest descent: no clear spot for {} by {}, the landing itself",
                    player.getGameProfile().name(), landing.toShortString());
        }

        // Facing along the line from the mouth to the landing.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // With dx 0 and dz 1 the yaw is 90 - 90 = 0, which faces +Z, away from the mouth.
        player.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, 0f, true);
        // Motion and fall distance from before the move are dropped, so no fall damage is carried
        // into the landing.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0f;
        BleachcraftMod.LOGGER.info("Menos Forest descent: {} taken in at {}",
                player.getGameProfile().name(), BlockPos.containing(to).toShortString());

        HollowPreySpawner.markForest(player);
    }

    /**
     * A dry, clear floor in the Menos Forest for the player's body, searched at offsets along and
     * across the mouth-to-landing line, skipping columns that are not loaded.
     */
    static @Nullable Vec3 spot(ServerPlayer player, ServerLevel level, BlockPos landing, double dx, double dz) {
        AABB body = body(player);
        Vec3 feet = player.position();
        for (int along : ALONG) {
            for (int across : ACROSS) {
                // Offsets run along (dx, dz) and across it on (-dz, dx), starting two blocks above
                // the landing. For dx 1, dz 0, along 8 and across -10, the start is x+8, z-10.
                // Nearer points along the line are tried first, each centre before its sides.
                BlockPos start = BlockPos.containing(
                        landing.getX() + 0.5 + dx * along - dz * across,
                        landing.getY() + 2,
                        landing.getZ() + 0.5 + dz * along + dx * across);
                // The body is shifted so its feet sit on the candidate. A wide form can span
                // several chunks, so its whole footprint must be loaded.
                AABB column = body.move(Vec3.atBottomCenterOf(start).subtract(feet));
                if (!HuecoSpawnPlacement.footprintLoaded(level, column)) {
                    continue;
                }
                // A floor is accepted only within FLOOR_SPAN of the landing's height, in the Menos
                // Forest, and with the body fitting there dry.
                BlockPos floor = HuecoSpawnPlacement.nearestFloor(level, start, at ->
                        Math.abs(at.getY() - landing.getY()) <= FLOOR_SPAN
                                && level.getBiome(at).is(HollowPrey.MENOS_FOREST)
                                && HuecoSpawnPlacement.dryBodyClear(level, body.move(Vec3.atBottomCenterOf(at).subtract(feet))));
                if (floor != null) {
                    return Vec3.atBottomCenterOf(floor);
                }
            }
        }
        return null;
    }

    /**
     * The player's body for placement: their hitbox, or, in a hollow form, a box of the form's
     * extent, never narrower or lower than the hitbox and at most {@link #BODY_HALF_WIDTH} wide
     * each side.
     */
    public static AABB body(ServerPlayer player) {
        AABB hitbox = player.getBoundingBox();
        HollowForm form = HollowForms.resolve(player);
        if (form == null) {
            return hitbox;
        }
        HollowFormView.Extent extent = HollowFormView.extent(form);
        // A form radius of 5 gives 3. A radius of 0.1 with a 0.6-wide hitbox gives 0.3.
        double half = Math.clamp(extent.radius(), player.getBbWidth() * 0.5, BODY_HALF_WIDTH);
        double height = Math.max(extent.height(), player.getBbHeight());
        Vec3 feet = player.position();
        return new AABB(feet.x - half, feet.y, feet.z - half,
                feet.x + half, feet.y + height, feet.z + half);
    }

    private static double horizontal(BlockPos at, double x, double z) {
        return Math.hypot(at.getX() + 0.5 - x, at.getZ() + 0.5 - z);
    }
}
