package net.mcreator.bleachcraft.story.halloween;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Operator controls for starting and running Giselle encounters.
 */
final class GiselleCommand {
    /** Fixed spawn point of the arena. */
    static final Vec3 ARENA_SPAWN = new Vec3(0.5d, 73d, -65555.5d);

    /**
     * A start issued within this distance of the arena places her at {@link #ARENA_SPAWN}.
     */
    static final double ARENA_REACH = 300d;

    /**
     * Radius around her spawn in which players count as fighters.
     */
    static final double FIGHTERS = 96d;

    /** So she raises in front of the asker, not on top of them. */
    static final double AHEAD = 12d;

    private GiselleCommand() {}

    /**
     * Register the /bcgiselle command.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Level 2 permission. Brigadier limits the phase argument to 2..5, so the default branch
        // in phase() only ever sees 5.
        dispatcher.register(Commands.literal("bcgiselle").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("start").executes(GiselleCommand::start))
                .then(Commands.literal("phase").then(Commands.argument("line", IntegerArgumentType.integer(2, 5))
                        .executes(context -> phase(context, IntegerArgumentType.getInteger(context, "line")))))
                .then(Commands.literal("dismiss").executes(GiselleCommand::dismiss))
                .then(Commands.literal("status").executes(GiselleCommand::status)));
    }

    /**
     * Start a Giselle fight for everyone near the asker.
     */
    private static int start(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();
        Vec3 spawn;
        // The distance is three-dimensional, so height above or below the arena counts toward the
        // 300.
        if (at.distanceTo(ARENA_SPAWN) <= ARENA_REACH) {
            spawn = ARENA_SPAWN;
        } else {
            // Away from the arena she rises ahead of the asker, on the ground if one is found.
            Entity by = source.getEntity();
            // The vertical look component is dropped, so pitch does not lift or sink the spawn. A
            // source with no entity faces +Z.
            Vec3 forward = by == null ? new Vec3(0d, 0d, 1d) : by.getLookAngle().multiply(1d, 0d, 1d);
            // Looking straight up or down leaves an almost zero horizontal vector. Falling back to
            // +Z gives, from (10, 64, 10), a spawn at (10, 64, 22).
            forward = forward.lengthSqr() < 1e-6 ? new Vec3(0d, 0d, 1d) : forward.normalize();
            spawn = at.add(forward.scale(AHEAD));
            double y = GintoServer.groundAt(level, spawn.x, spawn.z, spawn.y + 6d, 16d);
            // A non-finite result means no ground was found, and the spawn keeps the asker's
            // height.
            if (Double.isFinite(y)) {
                spawn = new Vec3(spawn.x, y, spawn.z);
            }
        }
        // An effectively final copy for the lambdas. The supplier re-queries players within 96
        // blocks each time it is called, so the roster changes as players come and go.
        Vec3 centre = spawn;
        try {
            GiselleBossApi.start(level, spawn, () -> near(level, centre), participants -> {
                List<String> names = new ArrayList<>();
                for (ServerPlayer p : participants)
                    names.add(p.getName().getString());
                Component line = Component.literal(
                        "Giselle defeated. Participants: " + (names.isEmpty() ? "none" : String.join(", ", names)));
                // The announcement goes to whoever is near at defeat time, not to the participants
                // list.
                for (ServerPlayer p : near(level, centre))
                    p.sendSystemMessage(line);
            });
        } catch (RuntimeException e) {
            // Catches both a missing starter and a failed placement. Returning 0 marks the command
            // as failed.
            source.sendFailure(Component.literal("Could not start the fight: " + e.getMessage()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Giselle rises at " + Math.round(centre.x) + ", "
                + Math.round(centre.y) + ", " + Math.round(centre.z)), true);
        return 1;
    }

    /**
     * Players within {@link #FIGHTERS} of a point.
     */
    private static List<ServerPlayer> near(ServerLevel level, Vec3 centre) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (p.position().distanceTo(centre) <= FIGHTERS)
                out.add(p);
        return out;
    }

    /**
     * Set every running fight to the share for the given phase line.
     */
    private static int phase(CommandContext<CommandSourceStack> context, int line) {
        double share = switch (line) {
            case 2 -> 0.69;
            case 3 -> 0.54;
            case 4 -> 0.33999999999999997;
            default -> 0.09000000000000001;
        };
        List<GiselleFight> fights = GiselleBoss.fights();
        for (GiselleFight f : fights)
            f.setShare(share);
        context.getSource().sendSuccess(() -> Component
                .literal(fights.size() + " fight(s) set to " + Math.round(share * 100d) + "%"), true);
        // The result is the number of fights touched, 0 when none are running.
        return fights.size();
    }

    /**
     * Dismiss every running fight.
     */
    private static int dismiss(CommandContext<CommandSourceStack> context) {
        List<GiselleFight> fights = GiselleBoss.fights();
        for (GiselleFight f : fights)
            f.dismiss();
        context.getSource()
                .sendSuccess(() -> Component.literal("Dismissed " + fights.size() + " fight(s)"), true);
        return fights.size();
    }

    /**
     * Report the number of fights and each fight's status.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        List<GiselleFight> fights = GiselleBoss.fights();
        context.getSource().sendSuccess(() -> Component.literal(fights.size() + " fight(s)"), false);
        for (GiselleFight f : fights)
            context.getSource().sendSuccess(() -> Component.literal(" " + f.status()), false);
        return fights.size();
    }
}
