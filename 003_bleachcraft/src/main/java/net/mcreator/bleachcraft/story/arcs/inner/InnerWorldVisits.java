package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.mcreator.bleachcraft.world.inner.InnerWorldSlots;
import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The generic visit runner: {@link #enter enter(player, arena, visit)} plus
 * death and relog rules. A {@link Visit} supplies only the narration —
 * ARRIVE / LOST / END.
 *
 * Rules:
 * <ul>
 *   <li>DEATH inside: cancelled, left at 1 HP and briefly invulnerable;
 *       {@link Visit#lost} is called (by default the player leaves);</li>
 *   <li>LOGOUT: the visit ends and the slot is released; the home position
 *       stays stored and {@link #returnIfStranded} sends the player home on
 *       the next login;</li>
 *   <li>{@link #leave} ends a visit and returns the player home.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class InnerWorldVisits {

    private InnerWorldVisits() {
    }

    /** The narration + outcome of one visit. */
    public interface Visit {
        /** Short stable key for the log line. */
        String key();

        /** Called once the visitor has been teleported into the arena. */
        default void arrived(ServerPlayer player, PlacedArena arena) {
        }

        /** DEATH inside — the trial is lost. Default: just leave (return home). */
        default void lost(ServerPlayer player, PlacedArena arena) {
            // Default death outcome; visits that override lost must end the visit themselves or
            // the player stays at 1 HP in the arena.
            leave(player);
        }

        /** Called when the visit ends; {@code loggedOut} when it ended by logout. */
        default void ended(ServerPlayer player, boolean loggedOut) {
        }
    }

    /**
     * Holds both so arena lookups never need the theme catalog again.
     */
    private record Live(Visit visit, PlacedArena arena) {
    }

    /** Visitor → live visit. */
    private static final Map<UUID, Live> LIVE =
            new ConcurrentHashMap<>();

    /** The {@link InnerWorldThemeCatalog} id an element places to; unknown elements pick one by hash. */
    public static String themeFor(@Nullable String element) {
        // Null maps to the empty string and then to a hashed pick, so it never returns null.
        String id = element == null ? "" : element.trim().toLowerCase(Locale.ROOT);
        if (InnerWorldThemeCatalog.byId(id) != null) {
            return id;
        }
        List<String> ported = List.of("zangetsu", "hyorinmaru", "nozarashi",
                "kazeshini", "katen_kyokotsu", "sogyo_no_kotowari");
        // floorMod keeps the index non-negative for negative hash codes; the same element always
        // maps to the same theme.
        return ported.get(Math.floorMod(id.hashCode(), ported.size()));
    }

    /** The {@link PlacedArena} of a catalog theme's island (null for an unknown id). */
    public static @Nullable PlacedArena arenaOf(String themeId) {
        InnerWorldTheme theme = InnerWorldThemeCatalog.byId(themeId);
        return theme == null ? null
                : new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
    }

    /** Player spawn (spirit-side when flagged) as an inner world position in an arena. */
    public static Vec3 spawn(PlacedArena arena, boolean spirit) {
        InnerWorldArena world = arena.arena();
        // Without an arena plan, the player stands 8 blocks toward +z and the spirit 8 toward -z,
        // both at lab height 1.
        double[] lab = world == null ? new double[]{0, 1, spirit ? -8 : 8}
                : spirit ? ArenaPlans.get(world).spiritSpawn() : ArenaPlans.get(world).playerSpawn();
        return arena.labToWorld(lab);
    }

    /** Yaw facing another position (spawn → spirit). */
    public static float yawToward(Vec3 from, Vec3 to) {
        // Minecraft yaw has 0 facing +z, hence the 90-degree shift from atan2's +x origin.
        return (float) (Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)) - 90.0);
    }

    /** True while the player is in a visit. */
    public static boolean active(ServerPlayer player) {
        return player != null && LIVE.containsKey(player.getUUID());
    }

    /** The player's visit, or null outside one. */
    public static @Nullable Visit visit(ServerPlayer player) {
        Live live = player == null ? null : LIVE.get(player.getUUID());
        return live == null ? null : live.visit();
    }

    /** The player's visit arena, or null outside one. */
    public static @Nullable PlacedArena arena(ServerPlayer player) {
        Live live = player == null ? null : LIVE.get(player.getUUID());
        return live == null ? null : live.arena();
    }

    /** Enter by catalog theme id (resolves + delegates). */
    public static boolean enter(ServerPlayer player, String themeId, Visit visit) {
        return enter(player, arenaOf(themeId), visit);
    }

    /**
     * Begin a visit in an arena: ends any previous visit, stores the home
     * position when coming from outside the inner world, fades, and after the
     * fade teleports the visitor in and calls {@link Visit#arrived}. Returns
     * false when the inner world or the arena is missing.
     */
    public static boolean enter(ServerPlayer player, @Nullable PlacedArena arena, Visit visit) {
        if (player == null || visit == null) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel inner = server.getLevel(BleachDimensions.INNER_WORLD);
        String themeId = arena == null ? "?" : arena.themeId();
        if (inner == null || arena == null) {
            BleachcraftMod.LOGGER.warn("Inner world visit {}: no world or theme '{}'",
                    visit.key(), themeId);
            return false;
        }
        // Removed before ended is called so the old visit's hooks see no live visit.
        Live old = LIVE.remove(player.getUUID());
        if (old != null) {
            old.visit().ended(player, false);
        }
        Meditation.clear(player);
        // A visit begun from inside the inner world keeps the home stored on the first entry.
        if (!player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
            storeReturn(player);
        }
        // Registered before the fade so death and logout rules apply during it.
        LIVE.put(player.getUUID(), new Live(visit, arena));
        SitePreload.warm(inner, BlockPos.containing(spawn(arena, false)));
        PacketDistributor.sendToPlayer(player,
                TutorialCuePayload.fade(FADE_OUT, FADE_HOLD, FADE_IN));
        // Runs two ticks after the fade-out; a leave or newer visit in between makes the identity
        // check skip the teleport.
        Meditation.later(player, FADE_OUT + 2, p -> {
            Live live = LIVE.get(p.getUUID());
            if (live == null || live.visit() != visit) {
                return;
            }
            respawn(p);
            BleachcraftMod.LOGGER.info("Inner world visit {} entered by {} ({})",
                    visit.key(), p.getGameProfile().name(), themeId);
            visit.arrived(p, arena);
        });
        return true;
    }

    /**
     * (Re)teleport the visitor to their arena's player spawn, facing their
     * spirit, fully healed.
     */
    public static void respawn(ServerPlayer player) {
        Live live = player == null ? null : LIVE.get(player.getUUID());
        if (live == null) {
            return;
        }
        ServerLevel inner = player.level().getServer().getLevel(BleachDimensions.INNER_WORLD);
        if (inner == null) {
            return;
        }
        Vec3 to = spawn(live.arena(), false);
        float yaw = yawToward(to, spawn(live.arena(), true));
        // The chunk is loaded first so the teleport does not land in an unloaded chunk.
        inner.getChunk(BlockPos.containing(to)); // sync load ahead of the teleport
        // Lets this teleport pass the arena guard's crossing check.
        InnerWorldArenaGuard.allowCrossing(player);
        player.teleportTo(inner, to.x, to.y, to.z, Set.of(), yaw, 0, true);
        player.setDeltaMovement(Vec3.ZERO);
        player.setHealth(player.getMaxHealth());
        player.clearFire();
        player.fallDistance = 0;
    }

    // ---------------- return ----------------

    public static final String RETURN_KEY = "bc_inner_return";

    static void storeReturn(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dim", player.level().dimension().identifier().toString());
        tag.putDouble("x", player.getX());
        tag.putDouble("y", player.getY());
        tag.putDouble("z", player.getZ());
        tag.putFloat("yaw", player.getYRot());
        tag.putFloat("pitch", player.getXRot());
        player.getPersistentData().put(RETURN_KEY, tag);
    }

    /** Ends the visit: fade, return home, then release the slot. */
    public static void leave(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Removed immediately, so the visit counts as over during the fade.
        Live live = LIVE.remove(player.getUUID());
        warmReturn(player);
        PacketDistributor.sendToPlayer(player,
                TutorialCuePayload.fade(FADE_OUT, FADE_HOLD, FADE_IN));
        // After the fade: return home and release the slot, unless a new visit
        // started in the meantime.
        Meditation.later(player, FADE_OUT + 2, p -> {
            // A visit started during the fade has already claimed the slot and keeps the player
            // and the stored home, so neither the return nor the release runs here.
            if (!LIVE.containsKey(p.getUUID())) {
                returnHome(p);
                InnerWorldSlots.release(p.getUUID());
            }
            if (live != null) {
                BleachcraftMod.LOGGER.info("Inner world visit {} left by {}",
                        live.visit().key(), p.getGameProfile().name());
                live.visit().ended(p, false);
            }
        });
    }

    /** Pre-load the chunks the return fade is about to teleport onto. */
    static void warmReturn(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(RETURN_KEY);
        // A missing or unparsable dimension skips preloading; returnHome then falls back to the
        // overworld spawn.
        Identifier id = tag.contains("dim") ? Identifier.tryParse(tag.getStringOr("dim", "")) : null;
        ServerLevel level = id == null ? null
                : player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level != null) {
            SitePreload.warm(level,
                    BlockPos.containing(tag.getDoubleOr("x", 0),
                            tag.getDoubleOr("y", 80), tag.getDoubleOr("z", 0)));
        }
    }

    /** Teleport to the stored home (or the overworld spawn) and clear the marker. */
    static void returnHome(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(RETURN_KEY);
        ServerLevel level = null;
        if (tag.contains("dim")) {
            Identifier id = Identifier.tryParse(tag.getStringOr("dim", ""));
            if (id != null) {
                level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            }
        }
        Vec3 to;
        float yaw;
        float pitch;
        // Used when no home is stored or its dimension no longer exists.
        if (level == null) {
            level = server.overworld();
            BlockPos spawn = level.getRespawnData().pos();
            to = Vec3.atBottomCenterOf(spawn);
            yaw = 0;
            pitch = 0;
        } else {
            to = new Vec3(tag.getDoubleOr("x", 0),
                    tag.getDoubleOr("y", 80), tag.getDoubleOr("z", 0));
            yaw = tag.getFloatOr("yaw", 0);
            pitch = tag.getFloatOr("pitch", 0);
        }
        // Cleared before the teleport so a later login finds no stale home.
        player.getPersistentData().remove(RETURN_KEY);
        level.getChunk(BlockPos.containing(to));
        InnerWorldArenaGuard.allowCrossing(player);
        player.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, pitch, true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
    }

    // ---------------- events ----------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // Only server players have visits; other entities keep vanilla death.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Live live = LIVE.get(player.getUUID());
        // A live visit whose player is outside the inner world, such as during the entry fade,
        // dies normally.
        if (live == null || !player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
            return;
        }
        // HIGH priority so the death is cancelled before normal-priority handlers see it.
        event.setCanceled(true);
        player.setHealth(1);
        // Sixty ticks of invulnerability, three seconds at 20 ticks per second.
        player.invulnerableTime = 60;
        BleachcraftMod.LOGGER.info("Inner world visit {}: {} lost",
                live.visit().key(), player.getGameProfile().name());
        live.visit().lost(player, live.arena());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Logout leaves the stored home in place, so the next login can send the player back.
        Live live = LIVE.remove(player.getUUID());
        InnerWorldSlots.release(player.getUUID());
        if (live != null) {
            live.visit().ended(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            returnIfStranded(player);
        }
    }

    /** Send home a player found in the inner world with no live visit but a stored home. */
    public static void returnIfStranded(ServerPlayer player) {
        if (player == null) {
            return;
        }
        Level level = player.level();
        if (!level.dimension().equals(BleachDimensions.INNER_WORLD)
                || LIVE.containsKey(player.getUUID())) {
            return;
        }
        if (!player.getPersistentData().contains(RETURN_KEY)) {
            return;
        }
        // Give the level a moment before teleporting.
        Meditation.later(player, 20, InnerWorldVisits::returnHome);
    }

    /**
     * Visits do not survive a restart; logins then use the stored home.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        LIVE.clear();
    }

    /**
     * Fade timings in ticks; teleports run at FADE_OUT + 2 = 14, inside the 18-tick hold.
     */
    public static final int FADE_OUT = 12;
    public static final int FADE_HOLD = 18;
    public static final int FADE_IN = 24;
}
