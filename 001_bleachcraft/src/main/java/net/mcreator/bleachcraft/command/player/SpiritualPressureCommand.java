/*
 * Registers /spiritualpressure, which requires admin permission and starts or stops the
 * SpiritualPressureEffectService effect on the caller or on selected players. Self forms call
 * trigger with the given or default values. Target forms call triggerAll with look index 1 and the
 * source entity as origin. The look forms turn a look name into an index through lookIndex and
 * otherwise use fixed values. Optional arguments nest, and each depth has its own executes that
 * fills the missing values with 200 ticks, strength 1.0 and sound on.
 */
package net.mcreator.bleachcraft.command.player;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.effect.SpiritualPressureEffectService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** {@code /spiritualpressure} (admins only). Self or targets, with optional look. */
public final class SpiritualPressureCommand extends BleachCommand {
    private SpiritualPressureCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Literal children stop and look sit beside the durationTicks argument. For example,
        // /spiritualpressure 100 runs runSelf(100, 1.0, true) and /spiritualpressure 100 0.5 false
        // runs runSelf(100, 0.5, false). Brigadier rejects durations outside 1 to 12000 ticks and
        // strengths outside 0.0 to 1.0 before any executor runs. The target branch repeats the
        // same shape under a players selector, so /spiritualpressure target @a 100 0.5 runs
        // runTargets for every matched player with sound on.
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("spiritualpressure")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .executes(context -> runSelf(context.getSource(), 200, 1.0F, true))
                .then(Commands.literal("stop")
                        .executes(context -> stopSelf(context.getSource())))
                .then(Commands.literal("look")
                        .then(Commands.argument("look", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        SpiritualPressureEffectService.LOOK_IDS, builder))
                                .executes(context -> runLook(context.getSource(), null,
                                        StringArgumentType.getString(context, "look")))))
                .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 12000))
                        .executes(context -> runSelf(context.getSource(),
                                IntegerArgumentType.getInteger(context, "durationTicks"), 1.0F, true))
                        .then(Commands.argument("strength", FloatArgumentType.floatArg(0.0F, 1.0F))
                                .executes(context -> runSelf(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "durationTicks"),
                                        FloatArgumentType.getFloat(context, "strength"), true))
                                .then(Commands.argument("sfx", BoolArgumentType.bool())
                                        .executes(context -> runSelf(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "durationTicks"),
                                                FloatArgumentType.getFloat(context, "strength"),
                                                BoolArgumentType.getBool(context, "sfx"))))))
                .then(Commands.literal("target")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> runTargets(context.getSource(),
                                        EntityArgument.getPlayers(context, "targets"), 200, 1.0F, true))
                                .then(Commands.literal("stop")
                                        .executes(context -> stopTargets(context.getSource(),
                                                EntityArgument.getPlayers(context, "targets"))))
                                .then(Commands.literal("look")
                                        .then(Commands.argument("look", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        SpiritualPressureEffectService.LOOK_IDS, builder))
                                                .executes(context -> runLook(context.getSource(),
                                                        EntityArgument.getPlayers(context, "targets"),
                                                        StringArgumentType.getString(context, "look")))))
                                .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 12000))
                                        .executes(context -> runTargets(context.getSource(),
                                                EntityArgument.getPlayers(context, "targets"),
                                                IntegerArgumentType.getInteger(context, "durationTicks"), 1.0F, true))
                                        .then(Commands.argument("strength", FloatArgumentType.floatArg(0.0F, 1.0F))
                                                .executes(context -> runTargets(context.getSource(),
                                                        EntityArgument.getPlayers(context, "targets"),
                                                        IntegerArgumentType.getInteger(context, "durationTicks"),
                                                        FloatArgumentType.getFloat(context, "strength"), true))
                                                .then(Commands.argument("sfx", BoolArgumentType.bool())
                                                        .executes(context -> runTargets(context.getSource(),
                                                                EntityArgument.getPlayers(context, "targets"),
                                                                IntegerArgumentType.getInteger(context, "durationTicks"),
                                                                FloatArgumentType.getFloat(context, "strength"),
                                                                BoolArgumentType.getBool(context, "sfx"))))))));
        dispatcher.register(command);
    }

    /**
     * Only this path calls trigger rather than triggerAll, and it passes no look index or origin
     * entity. The reply echoes the values, for example "duration=200t, strength=1.0, sfx=true" for
     * the bare command.
     */
    private static int runSelf(CommandSourceStack source, int durationTicks, float strength, boolean playSfx) throws CommandSyntaxException {
        SpiritualPressureEffectService.trigger(source.getPlayerOrException(), durationTicks, strength, playSfx);
        return success(source, "Triggered spiritual pressure effect: duration=" + durationTicks + "t, strength=" + strength
                + ", sfx=" + playSfx);
    }

    private static int runLook(CommandSourceStack source, Collection<ServerPlayer> targets, String lookId) throws CommandSyntaxException {
        // A negative index means the name is unknown. The failure text lists the four accepted
        // names directly rather than reading them from LOOK_IDS.
        int look = SpiritualPressureEffectService.lookIndex(lookId);
        if (look < 0) {
            source.sendFailure(Component.literal("Unknown look: " + lookId + " (light, default, overwhelming, captain)"));
            return 0;
        }
        // getEntity is null when a non-entity source such as the console runs the command, and
        // that null is passed on as the origin.
        Entity from = source.getEntity();
        // A null targets collection marks the self form. Only then is the caller resolved, which
        // throws for non-player sources.
        Collection<ServerPlayer> to = targets != null ? targets : List.of(source.getPlayerOrException());
        // Duration, strength and sound are fixed at 200, 1.0 and true here; only the look varies.
        SpiritualPressureEffectService.triggerAll(to, 200, 1.0F, true, look, from);
        // The reply reads the look name back from LOOK_IDS at the index lookIndex returned.
        return success(source, "Triggered spiritual pressure (" + SpiritualPressureEffectService.LOOK_IDS[look]
                + ") for " + to.size() + " target(s).");
    }

    /**
     * No CommandSyntaxException is declared because the selector has already resolved the targets.
     * The look index is fixed at 1 for every target form.
     */
    private static int runTargets(CommandSourceStack source, Collection<ServerPlayer> targets, int durationTicks, float strength, boolean playSfx) {
        SpiritualPressureEffectService.triggerAll(targets, durationTicks, strength, playSfx, 1, source.getEntity());
        return success(source, "Triggered spiritual pressure effect for " + targets.size() + " target(s).");
    }

    /**
     * Clears only the caller's effect. Non-player sources fail in getPlayerOrException before
     * anything is cleared.
     */
    private static int stopSelf(CommandSourceStack source) throws CommandSyntaxException {
        SpiritualPressureEffectService.clear(source.getPlayerOrException());
        return success(source, "Stopped spiritual pressure effect.");
    }

    private static int stopTargets(CommandSourceStack source, Collection<ServerPlayer> targets) {
        // Each selected player is cleared in turn, and the reply reports the selector's count. For
        // example, three matched players give "3 target(s)".
        for (ServerPlayer target : targets) {
            SpiritualPressureEffectService.clear(target);
        }
        return success(source, "Stopped spiritual pressure effect for " + targets.size() + " target(s).");
    }
}
