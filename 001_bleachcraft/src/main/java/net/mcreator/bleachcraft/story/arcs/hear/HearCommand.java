/*
 * Registers the operator-only /bchear command tree for testing Arc 3, with one subcommand per test
 * step. Each subcommand resolves the executing player through getPlayerOrException, so a
 * non-player source fails with a syntax error. The subcommands then call HearArc, Meditation,
 * SpiritDuel or QuestService. Replies go through say, which sends the text back to the source and
 * reports success.
 */
package net.mcreator.bleachcraft.story.arcs.hear;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritDuel;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator test commands for Arc 3: show status, set the Oasis gate and start the arc, credit quest
 * interactions, request meditation, set the meditation seconds, force the spirit duel win, and place
 * the reishi points.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HearCommand {
    private HearCommand() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // The permission requirement sits on the root literal, so every subcommand below it needs
        // gamemaster level.
        event.getDispatcher().register(Commands.literal("bchear")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status").executes(c -> say(c.getSource(),
                        HearArc.describe(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("gate").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Any main faction other than QUINCY, Shinigami included, is treated as the
                    // Shinigami route.
                    boolean quincy = Factions.ofPlayer(p).main() == FactionIdentity.Faction.QUINCY;
                    // The Oasis flag must be set before tryStart, so that the arc's start check
                    // sees the gate as passed.
                    StoryState.of(p).setFlag(quincy ? "quincy_oasis.complete" : "shinigami_oasis.complete", true);
                    HearArc.tryStart(p);
                    // The status text is built after tryStart, so it shows whether the arc
                    // actually began.
                    return say(c.getSource(), "Arc 3 gate set; " + HearArc.describe(p));
                }))
                .then(Commands.literal("credit")
                        .then(Commands.argument("key", StringArgumentType.word())
                                .executes(c -> credit(c.getSource(), StringArgumentType.getString(c, "key"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 100))
                                        .executes(c -> credit(c.getSource(),
                                                StringArgumentType.getString(c, "key"),
                                                IntegerArgumentType.getInteger(c, "count"))))))
                .then(Commands.literal("meditate").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Meditation.request(p);
                    // Reports the active meditation key read back after the request, which shows
                    // whether the request took effect.
                    return say(c.getSource(), "meditating=" + Meditation.activeKey(p));
                }))
                .then(Commands.literal("seconds").then(Commands.argument("n", IntegerArgumentType.integer(0, 600))
                        .executes(c -> {
                            // Brigadier rejects values outside 0 to 600 before this line runs, so
                            // qaSeconds only receives that range.
                            Meditation.qaSeconds(IntegerArgumentType.getInteger(c, "n"));
                            return say(c.getSource(), "meditation seconds " + IntegerArgumentType.getInteger(c, "n"));
                        })))
                .then(Commands.literal("win").executes(c -> say(c.getSource(),
                        "spirit kneels: " + SpiritDuel.qaDefeat(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("points").executes(c -> say(c.getSource(),
                        "reishi points " + HearArc.placeReishiPoints(c.getSource().getPlayerOrException())))));
    }

    private static int credit(CommandSourceStack source, String key, int count) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int credited = 0;
        // Each loop pass feeds one interaction to QuestService, and only calls that return true
        // are counted. For example, a count of 5 with three accepted calls reports "credited 3/5".
        // With no count argument, count is 1.
        for (int i = 0; i < count; i++) if (QuestService.onInteract(p, key)) credited++;
        return say(source, "credited " + credited + "/" + count + " " + key + "; " + HearArc.describe(p));
    }

    private static int say(CommandSourceStack source, String text) {
        // The false argument keeps the reply from being broadcast to other operators. Returning 1
        // marks the command as a single success.
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }
}
