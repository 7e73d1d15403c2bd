package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMaskTornEvent;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.InnerWorldSlots;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Arrancar inner world: three variants placed as arenas in the shared
 * inner-world dimension.
 *
 * <ul>
 *   <li>{@code arrancar_dunes};
 *   <li>{@code arrancar_menos} — open up to the ceiling within 30 blocks of the
 *       centre, a y=56 deck beyond it ({@link #clearHeight});
 *   <li>{@code arrancar_las_noches}.
 * </ul>
 *
 * A mask tear assigns one at random, stored in the {@code arrancar.inner_world}
 * story counter. Any Arrancar may enter freely through the meditation fallback
 * provider ({@link #FREE_VISIT}).
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarInnerWorlds {

    /**
     * Order is stored: the counter holds index plus one, so reordering or inserting remaps every
     * saved player's variant.
     */
    public static final List<String> VARIANTS = List.of(
            "arrancar_dunes", "arrancar_menos", "arrancar_las_noches");

    public static final String VARIANT_COUNTER = "arrancar.inner_world";

    /** The free-visit seat duration. */
    public static final int FREE_SECONDS = 5;

    /** Clear height everywhere except the Menos deck. */
    public static final int OPEN_HEIGHT = 182;

    /** Menos deck height outside the ring. */
    public static final int MENOS_RING_HEIGHT = 56;

    /**
     * Compared by identity in freeVisit, so this single instance marks free visits; an equal-keyed
     * Visit would not match.
     */
    public static final InnerWorldVisits.Visit FREE_VISIT = () -> "arrancar_inner_free";

    private ArrancarInnerWorlds() {
    }

    // ---------------- assignment ----------------

    /** The assigned variant id, or null if never assigned. */
    public static @Nullable String variant(ServerPlayer player) {
        // A counter of 0 means unassigned; any value outside 1..3 is also treated as unassigned.
        int v = player == null ? 0 : StoryState.of(player).counter(VARIANT_COUNTER);
        return v >= 1 && v <= VARIANTS.size() ? VARIANTS.get(v - 1) : null;
    }

    /** Assigns a random variant if unassigned; returns the player's variant either way. */
    public static String assign(ServerPlayer player) {
        String have = variant(player);
        if (have != null) {
            return have;
        }
        // Yields 1..VARIANTS.size(), matching the one-based counter.
        int v = 1 + player.getRandom().nextInt(VARIANTS.size());
        StoryState.of(player).set(VARIANT_COUNTER, v);
        BleachcraftMod.LOGGER.info("Arrancar inner world for {}: {}",
                player.getGameProfile().name(), VARIANTS.get(v - 1));
        return VARIANTS.get(v - 1);
    }

    /** GM hook: force (or set) a variant; short names accepted. False on unknown id. */
    public static boolean setVariant(ServerPlayer player, String variant) {
        // Unknown ids leave the stored variant untouched.
        String id = resolve(variant);
        if (player == null || id == null) {
            return false;
        }
        // Overwrites unconditionally, unlike assign, which keeps an existing variant.
        StoryState.of(player).set(VARIANT_COUNTER, VARIANTS.indexOf(id) + 1);
        return true;
    }

    static @Nullable String resolve(@Nullable String variant) {
        if (variant == null) {
            return null;
        }
        // Example: " Menos " becomes "menos", then resolves to "arrancar_menos".
        String v = variant.trim().toLowerCase(Locale.ROOT);
        if (VARIANTS.contains(v)) {
            return v;
        }
        return VARIANTS.contains("arrancar_" + v) ? "arrancar_" + v : null;
    }

    /** The tear assigns a variant now. */
    @SubscribeEvent
    public static void onTear(HollowMaskTornEvent event) {
        // Tearing again keeps the first variant, since assign only writes when none is stored.
        assign(event.player());
    }

    // ---------------- entry ----------------

    /** True when the player has the Arrancar transform. */
    public static boolean isArrancar(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars != null && CeroSkills.isArrancar(vars);
    }

    /** Enters the player's variant at <em>their</em> slot of the shared dimension. */
    public static boolean enter(ServerPlayer player, InnerWorldVisits.Visit visit) {
        if (player == null || visit == null) {
            return false;
        }
        // Assigns a variant on first entry too, so a player who never tore a mask still gets one
        // here.
        PlacedArena arena = InnerWorldSlots.claim(
                player.getUUID(), ArrancarInnerWorlds.assign(player));
        if (arena == null) {
            return false;
        }
        // Releases the claimed slot so a failed entry does not hold it.
        if (!InnerWorldVisits.enter(player, arena, visit)) {
            InnerWorldSlots.release(player.getUUID());
            return false;
        }
        return true;
    }

    /** The player's current visit arena (null outside visits). */
    public static @Nullable PlacedArena arena(ServerPlayer player) {
        return InnerWorldVisits.arena(player);
    }

    /** Player spawn position in the arena. */
    public static Vec3 playerSpawn(PlacedArena arena) {
        return InnerWorldVisits.spawn(arena, false);
    }

    /** Spirit-side spawn position in the arena. */
    public static Vec3 bossSpawn(PlacedArena arena) {
        return InnerWorldVisits.spawn(arena, true);
    }

    /** The arena centre at y=73. */
    public static Vec3 centre(PlacedArena arena) {
        // Fixed y of 73 regardless of theme.
        return new Vec3(arena.centerX(), 73.0, arena.centerZ());
    }

    // ---------------- per-variant geometry ----------------

    /** Clear height at a position: the Menos variant drops to its deck beyond 30 blocks from the centre. */
    public static int clearHeight(PlacedArena arena, double x, double z) {
        if (!"arrancar_menos".equals(arena.themeId())) {
            return OPEN_HEIGHT;
        }
        // Horizontal distance only; y is ignored. Example: 30 blocks east of the centre is already
        // deck height 56.
        double r = Math.hypot(x - arena.centerX(), z - arena.centerZ());
        return r < 30.0 ? OPEN_HEIGHT : MENOS_RING_HEIGHT;
    }

    // ---------------- queries ----------------

    /** True while the player is in one of the Arrancar variant arenas in the inner world. */
    public static boolean inside(ServerPlayer player) {
        PlacedArena arena = arena(player);
        return arena != null && VARIANTS.contains(arena.themeId())
                && player.level().dimension().equals(BleachDimensions.INNER_WORLD);
    }

    // ---------------- free visit ----------------

    /** Registers the free-visit provider as a meditation fallback. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Added on each server start; whether repeated adds duplicate depends on Meditation.
        Meditation.addFallbackProvider(FREE_PROVIDER);
    }

    private static final Meditation.Provider FREE_PROVIDER = ArrancarInnerWorlds::freeVisit;

    /** Meditation seat for an Arrancar: enter from outside the inner world, or leave a free visit. */
    private static Meditation.@Nullable Spec freeVisit(ServerPlayer player) {
        if (!isArrancar(player)) {
            return null;
        }
        InnerWorldVisits.Visit current = InnerWorldVisits.visit(player);
        // A seat inside a free visit offers leaving; visits of other kinds get no seat from this
        // provider.
        if (current == FREE_VISIT) {
            return new Meditation.Spec("arrancar_inner_leave", Meditation.Variant.PLAIN,
                    Meditation.Pose.SIT, FREE_SECONDS, "", (p, spec) -> InnerWorldVisits.leave(p));
        }
        // Entering is offered only outside any visit and outside the inner world, so stranded
        // players do not re-enter from there.
        if (current == null && !player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
            return new Meditation.Spec("arrancar_inner_enter", Meditation.Variant.PLAIN,
                    Meditation.Pose.SIT, FREE_SECONDS, "", (p, spec) -> enter(p, FREE_VISIT));
        }
        return null;
    }
}
