/*
 * Registers the operator-only /bcinnerqa command, which builds every inner-world arena in a QA
 * world that is not the inner world, teleports a player to an arena's player or spirit spawn,
 * lists arenas with their plan sizes, and forgets the recorded QA arenas. The place subcommand
 * picks a chunk-aligned origin, gets a layout from InnerWorldQaPlacer and starts a placement that
 * reports progress lines back to the command source. Only one placement may run at a time. The tp
 * and list subcommands read arenas through InnerWorldArenaLocator, so they find what place
 * recorded until forget clears that record.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.InnerWorldPayloads;
import net.mcreator.bleachcraft.world.inner.InnerWorldQaArenas;
import net.mcreator.bleachcraft.world.inner.InnerWorldQaPlacer;
import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlan;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Inner world QA. Places all arenas at once near the player: {@code /bcinnerqa place}.
 * Targets a QA world (not the inner world itself); also teleports to, lists and forgets
 * the placed arenas.
 */
public final class InnerWorldQaCommand {

    /**
     * These names only feed the tp suggestions. The teleport method accepts any word, so a theme
     * missing here can still be typed and is matched against the arenas that were actually placed.
     */
    private static final List<String> THEMES = List.of("hyorinmaru", "kazeshini", "katen_kyokotsu",
            "sogyo_no_kotowari", "zangetsu", "senbonzakura", "arrancar_dunes", "arrancar_menos",
            "arrancar_las_noches");

    private InnerWorldQaCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without x and z, place takes its origin from the source position. Either way, every
        // subcommand needs gamemaster permission.
        dispatcher.register(Commands.literal("bcinnerqa")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("place")
                        .executes(c -> place(c.getSource(), null, null))
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(c -> place(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "x"),
                                                IntegerArgumentType.getInteger(c, "z"))))))
                .then(Commands.literal("tp")
                        .then(Commands.argument("theme", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(THEMES, b))
                                .executes(c -> teleport(c.getSource(),
                                        StringArgumentType.getString(c, "theme"), false))
                                .then(Commands.literal("spirit")
                                        .executes(c -> teleport(c.getSource(),
                                                StringArgumentType.getString(c, "theme"), true)))))
                .then(Commands.literal("list")
                        .executes(c -> list(c.getSource())))
                .then(Commands.literal("forget")
                        .executes(c -> forget(c.getSource()))));
    }

    private static int place(CommandSourceStack source, Integer x, Integer z) {
        ServerLevel level = source.getLevel();
        if (InnerWorldArenaLocator.isInnerWorld(level)) {
            source.sendFailure(Component.literal("Not in the inner world itself: use a marked void QA world."));
            return 0;
        }
        if (InnerWorldQaPlacer.busy()) {
            source.sendFailure(Component.literal("Inner world QA: a placement is still running."));
            return 0;
        }
        Vec3 at = source.getPosition();
        // The cast binds before the shifts, so the floored coordinate is snapped down to a
        // multiple of 16. For example, -5.3 floors to -6, -6 >> 4 is -1, and -1 << 4 is -16.
        // Explicit x and z values are used as given, without snapping.
        int ox = x != null ? x : (int) Math.floor(at.x) >> 4 << 4;
        int oz = z != null ? z : (int) Math.floor(at.z) >> 4 << 4;
        List<PlacedArena> arenas = InnerWorldQaPlacer.layout(ox, oz);
        // Each progress line goes only to the command source. The returned chunk count becomes
        // both the reported figure and the command's result value.
        int chunks = InnerWorldQaPlacer.start(level, arenas,
                line -> source.sendSuccess(() -> Component.literal(line), false));
        StringBuilder where = new StringBuilder();
        for (PlacedArena a : arenas) {
            where.append(a.themeId()).append(" (").append(a.centerX()).append(", ")
                    .append(a.centerZ()).append(") ");
        }
        source.sendSuccess(() -> Component.literal("Inner world QA: placing "
                + arenas.size() + " arenas, " + chunks + " chunks: " + where.toString().trim()), true);
        return chunks;
    }

    private static int teleport(CommandSourceStack source, String themeId, boolean spirit)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.level();
        PlacedArena arena = null;
        // In the inner world itself, the arena position comes from the theme catalog's island
        // centre rather than from recorded QA placements. An unknown id leaves arena null, which
        // leads to the failure message below.
        if (InnerWorldArenaLocator.isInnerWorld(level)) {
            InnerWorldTheme theme = InnerWorldThemeCatalog.byId(themeId);
            if (theme != null) {
                arena = new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
            }
        } else {
            // The loop has no break, so if several placed arenas share a theme id, the last one
            // wins.
            for (PlacedArena a : InnerWorldArenaLocator.qa(level)) {
                if (a.themeId().equals(themeId)) {
                    arena = a;
                }
            }
        }
        if (arena == null) {
            source.sendFailure(Component.literal("No " + themeId
                    + " arena in this world (place them with /bcinnerqa place)."));
            return 0;
        }
        InnerWorldArena world = arena.arena();
        // An arena whose arena() is null has no plan, and list shows it as "legacy". Its spawn
        // falls back to the lab point (0, 8, 0), which labToWorld then maps relative to that
        // arena.
        double[] lab = world == null ? new double[] { 0.0D, 8.0D, 0.0D }
                : (spirit ? ArenaPlans.get(world).spiritSpawn() : ArenaPlans.get(world).playerSpawn());
        Vec3 to = arena.labToWorld(lab);
        // face towards the arena's centre line, depending on which side of it the spawn lies
        float yaw = lab[2] < 0.0D ? 0.0F : 180.0F;
        // The guard is told to allow this player's crossing before the position changes, so this
        // call must stay ahead of teleportTo.
        InnerWorldArenaGuard.allowCrossing(player);
        // An empty relative-movement set makes the coordinates absolute, and the pitch is level.
        player.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, 0.0F, true);
        // The lambda below needs an effectively final copy, because arena is reassigned above.
        PlacedArena shown = arena;
        source.sendSuccess(() -> Component.literal("Inner world QA: " + shown.themeId()
                + (spirit ? " spirit" : " player") + " spawn "
                + String.format(Locale.ROOT, "%.1f %.1f %.1f", to.x, to.y, to.z)), false);
        return 1;
    }

    private static int list(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<PlacedArena> arenas = InnerWorldArenaLocator.all(level);
        if (arenas.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Inner world QA: no arenas in this world."), false);
            return 0;
        }
        for (PlacedArena a : arenas) {
            InnerWorldArena world = a.arena();
            // "legacy" marks arenas with no InnerWorldArena and therefore no plan to count.
            String plan = "legacy";
            if (world != null) {
                ArenaPlan p = ArenaPlans.get(world);
                plan = p.blockCount() + " blocks, " + p.setPieces().size() + " set pieces";
            }
            String line = a.themeId() + " at (" + a.centerX() + ", " + a.centerZ() + "): " + plan;
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // The number of listed arenas is the command result. It is 0 when the world has none.
        return arenas.size();
    }

    private static int forget(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // Only the record is cleared, not the placed blocks. Afterwards, tp outside the inner
        // world no longer finds these arenas, since it searches the QA record.
        InnerWorldQaArenas.forget(level);
        // The updated arena set is resent to every player right after the record changes, so the
        // players' arena data matches the cleared record.
        InnerWorldPayloads.sendArenasToAll(level);
        source.sendSuccess(() -> Component.literal("Inner world QA: arenas forgotten (their blocks stay)."), true);
        return 1;
    }
}
