/*
 * Registers /bclasnoches, at game-master permission level, to check and start placement of the Las
 * Noches layout in the Hueco Mundo level. status combines three facts: whether the layout is
 * present, whether the level's HuecoMundoArrivalData records a placement, and the placer's
 * progress. place on its own only prints a warning. place confirm and place again start
 * LasNochesPlacer, which spreads the work over ticks and streams its progress lines back.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesPlacer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * /bclasnoches: reports the state of Las Noches and places it into the Hueco Mundo world
 * through LasNochesPlacer, after the operator confirms.
 */
public final class LasNochesCommand {

    private LasNochesCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register((LiteralArgumentBuilder<CommandSourceStack>) Commands.literal("bclasnoches")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(((LiteralArgumentBuilder) ((LiteralArgumentBuilder) Commands.literal("place")
                        .executes(ctx -> explain(ctx.getSource())))
                        .then(Commands.literal("confirm")
                                .executes(ctx -> place(ctx.getSource(), false))))
                        .then(Commands.literal("again")
                                .executes(ctx -> place(ctx.getSource(), true)))));
    }

    /**
     * Returns null when the Hueco Mundo level is not loaded on this server; both callers check for
     * that.
     */
    private static ServerLevel hueco(CommandSourceStack source) {
        return source.getServer().getLevel(BleachDimensions.HUECO_MUNDO);
    }

    private static int status(CommandSourceStack source) {
        ServerLevel world = hueco(source);
        // A missing level counts as not placed rather than failing the command.
        boolean placed = world != null && HuecoMundoArrivalData.get(world).lasNochesPlaced();
        // The false flag keeps the report with the caller instead of broadcasting it to other
        // operators.
        source.sendSuccess(() -> Component.literal(
                "Las Noches: " + (LasNochesCityLayout.present() ? "in this build" : "not exported yet")
                        + ", " + (placed ? "placed in this world" : "not placed by command")
                        + ", placer " + LasNochesPlacer.progress()
                        + ". Arrival " + LasNochesCityLayout.arrival().toShortString() + "."), false);
        return 1;
    }

    private static int explain(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(
                        "Builds Las Noches into this world's Hueco Mundo (X-576..575, Z-512..447): "
                                + "clears the dunes above Y91 inside the footprint and writes the palace. "
                                + "It cannot be undone: take a backup, then run /bclasnoches place confirm."),
                false);
        return 1;
    }

    /**
     * Checks run in order: layout present, level loaded, no placement already running, and, unless
     * again is set, no earlier placement recorded. The first check that fails sends its message
     * and returns 0.
     */
    private static int place(CommandSourceStack source, boolean again) {
        ServerLevel world = hueco(source);
        if (!LasNochesCityLayout.present()) {
            source.sendFailure(Component.literal("Las Noches is not in this build yet (no exported sections)."));
            return 0;
        }
        if (world == null) {
            source.sendFailure(Component.literal("Hueco Mundo is not loaded."));
            return 0;
        }
        if (LasNochesPlacer.busy()) {
            source.sendFailure(Component.literal("Las Noches: a placement is still running (" + LasNochesPlacer.progress() + ")."));
            return 0;
        }
        if (!again && HuecoMundoArrivalData.get(world).lasNochesPlaced()) {
            source.sendFailure(Component.literal("Las Noches is already placed in this world. /bclasnoches place again writes it once more (its entities are added again too)."));
            return 0;
        }
        // start returns the number of chunks to be placed. Each line it reports is sent with
        // broadcast on, so other operators see it too. The callback keeps the source for use on
        // later ticks.
        int chunks = LasNochesPlacer.start(world, line -> source.sendSuccess(() -> Component.literal(line), true));
        source.sendSuccess(() -> Component.literal("Las Noches: placing " + chunks + " chunks, a few per tick."), true);
        return 1;
    }
}
