package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArenas;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The Inner-World Reroll's pool — the named worlds a roll can land on: a static catalog, filtered to what
 * is in-game, drawn and persisted on the player.
 *
 * <p>A world is in-game when its theme is in {@link InnerWorldThemeCatalog} and
 * {@link InnerWorldArenas#forTheme} has an arena for it.
 */
public final class InnerWorldPool {

    /** Story counter holding the rolled world's code (0 while none is rolled). */
    public static final String ROLLED_COUNTER = "inner_world.rolled";

    /** A catalog entry: persisted code, theme id, display name and colour. */
    public record World(int code, String themeId, String name, int colour) {

        /** The listing-card texture for this world — {@code textures/gui/inner_world_cards/<themeId>.png}. */
        public String cardTexture() {
            // e.g. "zangetsu" gives "textures/gui/inner_world_cards/zangetsu.png".
            return "textures/gui/inner_world_cards/" + themeId + ".png";
        }

        /** The world's display name key — {@code bleachcraft.inner_world.<themeId>}. */
        public String langKey() {
            // e.g. "sakanade" gives "bleachcraft.inner_world.sakanade".
            return "bleachcraft.inner_world." + themeId;
        }
    }

    /** The catalog; each world's code is what gets persisted per player. */
    public static final List<World> WORLDS = List.of(
            new World(1, "zangetsu", "Horizontal City", 0x5AA0FF),
            new World(2, "hyorinmaru", "Snow Desert", 0x96D2FF),
            new World(3, "kazeshini", "Tree and Mill", 0xD6B278),
            new World(4, "nozarashi", "Yachiru Forest", 0x8CD264),
            new World(5, "katen_kyokotsu", "Dark Swamp", 0x5ABEAA),
            new World(6, "sogyo_no_kotowari", "Infinite Ocean", 0xD28CE6),
            new World(7, "arrancar_dunes", "White Dunes", 0xECE4CE),
            new World(8, "arrancar_menos", "Menos Forest", 0xA0ACBA),
            new World(9, "arrancar_las_noches", "Las Noches", 0xC8D6F0),
            new World(10, "senbonzakura", "Sakura Garden", 0xE6A0D2),
            new World(11, "shinso", "Persimmon Field", 0xE8743C),
            new World(12, "hozukimaru", "Lantern Canyon", 0x78B4DC),
            new World(13, "halloween_graveyard", "Hallow's Rest", 0x8C78E6),
            new World(14, "halloween_pumpkin_patch", "Pumpkin Hollow", 0xF0A03C),
            new World(15, "sakanade", "The Inverted World", 0x8CC8F0)
    );

    private InnerWorldPool() {
    }

    /** A world is live in-game once it has a catalog theme AND an arena. */
    public static boolean inGame(String themeId) {
        // Both lookups must succeed. A theme that has only one of the two is not in-game.
        return InnerWorldThemeCatalog.byId(themeId) != null && InnerWorldArenas.forTheme(themeId) != null;
    }

    /** The worlds a roll can land on right now — the {@linkplain #inGame in-game ones}, in catalog order. */
    public static List<World> available() {
        return available(InnerWorldPool::inGame);
    }

    /** Filter the catalog to the subset accepted by {@code inGame}. */
    static List<World> available(Predicate<String> inGame) {
        List<World> out = new ArrayList<>();
        // Catalog order is kept, and pick's index is taken against this order.
        for (World world : WORLDS) if (inGame.test(world.themeId())) out.add(world);
        return out;
    }

    /** Pick from {@code pool} by the index {@code bound} yields; {@code null} when the pool is empty. */
    public static @Nullable World pick(List<World> pool, java.util.function.IntUnaryOperator bound) {
        // A null or empty pool yields null instead of throwing.
        if (pool == null || pool.isEmpty()) return null;
        // floorMod keeps any index in range, e.g. with 15 worlds -1 gives 14 and 17 gives 2.
        return pool.get(Math.floorMod(bound.applyAsInt(pool.size()), pool.size()));
    }

    public static @Nullable World byCode(int code) {
        // Codes are what players have persisted. They must stay unique and nonzero, since 0 finds
        // nothing and means "none", and renumbering changes every stored roll. The first match
        // wins.
        for (World world : WORLDS) if (world.code() == code) return world;
        return null;
    }

    /** The catalog entry for a theme id (trimmed, case-insensitive), or {@code null} when none matches. */
    public static @Nullable World byTheme(@Nullable String themeId) {
        if (themeId == null) return null;
        // Trimmed and folded with Locale.ROOT, e.g. " Zangetsu " gives "zangetsu".
        String id = themeId.trim().toLowerCase(java.util.Locale.ROOT);
        for (World world : WORLDS) if (world.themeId().equals(id)) return world;
        return null;
    }

    /** The player's stored world, or {@code null} when nothing is rolled (or an unknown code is stored). */
    public static @Nullable World stored(StoryState state) {
        // Counter 0 or an unlisted code gives null.
        return state == null ? null : byCode(state.counter(ROLLED_COUNTER));
    }

    /** The rolled world for {@code player} when it is live in-game, else {@code null}. */
    public static @Nullable World rolled(ServerPlayer player) {
        if (player == null) return null;
        World world = stored(StoryState.of(player));
        // A stored world that is no longer in-game is hidden but not cleared, so it becomes live
        // again once it returns.
        return world != null && inGame(world.themeId()) ? world : null;
    }

    /** Stores {@code world} (or clears, when {@code null}). */
    public static void store(StoryState state, @Nullable World world) {
        // 0 is the "none" value that stored reads back as null.
        state.set(ROLLED_COUNTER, world == null ? 0 : world.code());
    }

    /**
     * Draw a world for {@code player} from whatever is in-game right now and persist it. Returns
     * {@code null} when nothing's available; a redraw may land on the same world again.
     */
    public static @Nullable World roll(ServerPlayer player) {
        // nextInt(size) already yields 0..size-1, so floorMod leaves it unchanged. Any world,
        // including the current one, can be drawn.
        World world = pick(available(), player.getRandom()::nextInt);
        if (world == null) return null;
        store(StoryState.of(player), world);
        BleachcraftMod.LOGGER.info("Inner-World Reroll for {}: {}", player.getGameProfile().name(), world.themeId());
        return world;
    }

    /**
     * Admin override of the rolled world. {@code null} or {@code none} clears the roll; otherwise the id must
     * name a catalog world. Not gated on {@link #inGame}.
     *
     * @return {@code false} when the player is {@code null} or the id names no listed world.
     */
    public static boolean set(ServerPlayer player, @Nullable String themeId) {
        if (player == null) return false;
        // "none" matches trimmed and case-insensitively.
        if (themeId == null || "none".equalsIgnoreCase(themeId.trim())) {
            store(StoryState.of(player), null);
            return true;
        }
        World world = byTheme(themeId);
        if (world == null) return false;
        // This is stored even when not in-game. rolled() keeps it hidden until it is.
        store(StoryState.of(player), world);
        return true;
    }
}
