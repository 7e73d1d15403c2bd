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
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.jspecify.annotations.Nullable;

/**
 * Arrancar inner worlds (see {@link InnerWorldVisits}).
 *
 * <p>A freshly-Torn Arrancar draws one of three places, stored as a story counter. A rolled
 * {@link InnerWorldPool} world takes precedence over the drawn place when one is live.
 *
 * <p>Meditation offers a free entry: kneel {@link #FREE_SECONDS} seconds to step in, and kneel again inside
 * the free visit to step back out.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarInnerWorlds {

    /** The three places, in draw order — the stored counter is the index plus one. */
    public static final List<String> VARIANTS = List.of(
            "arrancar_dunes",
            "arrancar_menos",
            "arrancar_las_noches"
    );

    /** Story counter holding the drawn place (index + 1, 0 while none is drawn). */
    public static final String VARIANT_COUNTER = "arrancar.inner_world";

    /** Seconds of kneeling before the free entry or exit fires. */
    public static final int FREE_SECONDS = 5;

    /** Headroom used when an arena reports no ceiling, and the upper clamp otherwise. */
    public static final int OPEN_HEIGHT = 182;

    /** Headroom in Menos Forest outside the central ring. */
    public static final int MENOS_RING_HEIGHT = 56;

    /** The visit a free meditation opens — a fixed token compared by identity. */
    public static final InnerWorldVisits.Visit FREE_VISIT = () -> "arrancar_inner_free";

    /** The free entry, registered as a fallback meditation provider. */
    private static final Meditation.Provider FREE_PROVIDER = ArrancarInnerWorlds::freeVisit;

    private ArrancarInnerWorlds() {
    }

    /** The drawn place id, or {@code null} while nothing is drawn (or an unknown index is stored). */
    public static @Nullable String variant(ServerPlayer player) {
        // A null player reads as counter 0, meaning nothing drawn.
        int v = player == null ? 0 : StoryState.of(player).counter(VARIANT_COUNTER);
        // The counter is 1-based, e.g. 2 gives "arrancar_menos". 0 and anything above 3 give null.
        return v >= 1 && v <= VARIANTS.size() ? VARIANTS.get(v - 1) : null;
    }

    /**
     * Draw the place for {@code player} once and keep it; returns the already drawn place when there is one.
     */
    public static String assign(ServerPlayer player) {
        String have = variant(player);
        // A place is drawn only once, so repeated Tears or calls to worldFor never redraw it.
        if (have != null) return have;
        // nextInt(3) yields 0..2, so the stored value is 1..3 and 0 keeps meaning "none drawn".
        int v = 1 + player.getRandom().nextInt(VARIANTS.size());
        StoryState.of(player).set(VARIANT_COUNTER, v);
        BleachcraftMod.LOGGER.info("Arrancar inner world for {}: {}", player.getGameProfile().name(), VARIANTS.get(v - 1));
        return VARIANTS.get(v - 1);
    }

    /**
     * Admin override. Accepts the full id or the word after {@code arrancar_} (e.g. {@code dunes},
     * {@code las_noches}); returns {@code false} and changes nothing when it names none of the three.
     */
    public static boolean setVariant(ServerPlayer player, String variant) {
        String id = resolve(variant);
        if (player == null || id == null) return false;
        // resolve only returns listed ids, so indexOf is never -1 and the stored value is never 0.
        StoryState.of(player).set(VARIANT_COUNTER, VARIANTS.indexOf(id) + 1);
        return true;
    }

    /** {@code "dunes"} / {@code "Arrancar_Dunes"} → {@code "arrancar_dunes"}; {@code null} when it names none of the three. */
    static @Nullable String resolve(@Nullable String variant) {
        if (variant == null) return null;
        // Locale.ROOT keeps case folding independent of the server's default locale.
        String v = variant.trim().toLowerCase(java.util.Locale.ROOT);
        if (VARIANTS.contains(v)) return v;
        // The short form gets the prefix, e.g. "las_noches" gives "arrancar_las_noches".
        return VARIANTS.contains("arrancar_" + v) ? "arrancar_" + v : null;
    }

    /** The theme to place for {@code player}: the live rolled world, else the drawn place (drawing one if needed). */
    public static String worldFor(ServerPlayer player) {
        InnerWorldPool.World rolled = InnerWorldPool.rolled(player);
        // When no live rolled world exists, this persists a fresh draw as a side effect.
        return rolled != null ? rolled.themeId() : assign(player);
    }

    /** Drawn on the Tear. */
    @SubscribeEvent
    public static void onTear(HollowMaskTornEvent event) {
        assign(event.player());
    }

    /** True when the player's variables mark them as Arrancar. */
    public static boolean isArrancar(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // Missing variables count as not Arrancar.
        return vars != null && CeroSkills.isArrancar(vars);
    }

    /**
     * Step {@code player} into their place — claim a player-bound slot for {@link #worldFor} and enter it
     * with {@code visit}. The slot is released again if the entry fails.
     */
    public static boolean enter(ServerPlayer player, InnerWorldVisits.Visit visit) {
        if (player == null || visit == null) return false;
        // The slot is bound to the player's UUID. A null result means no slot could be claimed,
        // and nothing is entered.
        PlacedArena arena = InnerWorldSlots.claim(player.getUUID(), worldFor(player));
        if (arena == null) return false;
        if (!InnerWorldVisits.enter(player, arena, visit)) {
            // Teleport refused — don't strand the player holding a booked slot they never entered.
            InnerWorldSlots.release(player.getUUID());
            return false;
        }
        return true;
    }

    // ---- Visit delegates ----

    /** The arena {@code player} is visiting, or {@code null}. */
    public static @Nullable PlacedArena arena(ServerPlayer player) {
        return InnerWorldVisits.arena(player);
    }

    /** Where the player lands inside. */
    public static Vec3 playerSpawn(PlacedArena arena) {
        return InnerWorldVisits.spawn(arena, false);
    }

    /** Where the boss stands. */
    public static Vec3 bossSpawn(PlacedArena arena) {
        return InnerWorldVisits.spawn(arena, true);
    }

    /** The arena's own centre at y 73. */
    public static Vec3 centre(PlacedArena arena) {
        // The height is fixed at 73 whatever the arena's layout.
        return new Vec3(arena.centerX(), 73.0, arena.centerZ());
    }

    /**
     * The headroom at {@code (x, z)} in {@code arena}. Outside Menos Forest it is two below the arena's
     * ceiling, clamped to [4, {@link #OPEN_HEIGHT}], or {@link #OPEN_HEIGHT} when there is no ceiling.
     * Menos Forest uses distance from centre instead.
     */
    public static int clearHeight(PlacedArena arena, double x, double z) {
        if (!"arrancar_menos".equals(arena.themeId())) {
            InnerWorldArena world = arena.arena();
            // An arena with no InnerWorldArena is treated as having no ceiling.
            int ceiling = world == null ? Integer.MAX_VALUE : world.ceilingClear();
            // Examples: a ceiling of 100 gives 98, a ceiling of 5 gives 4, and a ceiling of 300
            // gives 182.
            return ceiling == Integer.MAX_VALUE ? OPEN_HEIGHT : Math.max(4, Math.min(OPEN_HEIGHT, ceiling - 2));
        }
        // Within 30 blocks of centre the sky is open; beyond it the ring height applies.
        double r = Math.hypot(x - arena.centerX(), z - arena.centerZ());
        // Exactly 30 blocks from centre already counts as the ring.
        return r < 30.0 ? OPEN_HEIGHT : MENOS_RING_HEIGHT;
    }

    /** True while {@code player} is in the inner-world dimension inside one of these places or their rolled world. */
    public static boolean inside(ServerPlayer player) {
        PlacedArena arena = arena(player);
        InnerWorldPool.World rolled = InnerWorldPool.rolled(player);
        // All three checks must hold. A recorded arena alone is not enough while the player is in
        // another dimension.
        return arena != null
                && (VARIANTS.contains(arena.themeId()) || (rolled != null && rolled.themeId().equals(arena.themeId())))
                && player.level().dimension().equals(BleachDimensions.INNER_WORLD);
    }

    // ---- Free meditation entry ----

    /**
     * The free Arrancar meditation: inside the free visit it leads back out; outside the inner-world dimension
     * with no visit it leads in; otherwise nothing.
     */
    private static Meditation.@Nullable Spec freeVisit(ServerPlayer player) {
        if (!isArrancar(player)) return null;
        InnerWorldVisits.Visit current = InnerWorldVisits.visit(player);
        // This is an identity check, so only this exact FREE_VISIT instance counts. Another Visit
        // returning the same string does not.
        if (current == FREE_VISIT) {
            return new Meditation.Spec("arrancar_inner_leave", Meditation.Variant.PLAIN, Meditation.Pose.SIT, FREE_SECONDS, "",
                    (p, spec) -> InnerWorldVisits.leave(p));
        }
        // Inside the dimension, or during any other visit, no free spec is offered.
        if (current == null && !player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
            return new Meditation.Spec("arrancar_inner_enter", Meditation.Variant.PLAIN, Meditation.Pose.SIT, FREE_SECONDS, "",
                    (p, spec) -> enter(p, FREE_VISIT));
        }
        return null;
    }

    // ---- Wiring ----

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The provider is added on every server start.
        Meditation.addFallbackProvider(FREE_PROVIDER);
    }
}
