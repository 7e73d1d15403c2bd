/*
 * Registers the admin-gated /bctutorial command tree. Each subcommand takes an optional player
 * argument and falls back to the command's own player when it is omitted. Every handler calls
 * CharacterFlowService, TutorialDirector or TutorialIslandService and turns their boolean answers
 * into an error or success reply through the BleachCommand helpers. finish and step first check
 * that the player is in the tutorial. restart, skip and visit depend on their own service call to
 * report failure, and status only reads state.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.mcreator.bleachcraft.worldgen.tutorial.TutorialIslandLayout;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * /bctutorial - admin-gated commands for operating the Tutorial Island.
 *
 * <ul>
 *   <li>{@code finish [player]} - end the tutorial as if it had been played out: character
 *       creation follows instead.</li>
 *   <li>{@code visit [player]} - send a player to their Tutorial Island spawn.</li>
 *   <li>{@code step <step> [player]} - jump to a tutorial step.</li>
 *   <li>{@code restart [player]} - start the character slot over.</li>
 *   <li>{@code skip [player]} - skip the current tutorial conversation.</li>
 *   <li>{@code status [player]} - where a player stands in the tutorial.</li>
 * </ul>
 */
public final class TutorialIslandCommand extends BleachCommand {

  private TutorialIslandCommand() {
  }

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The admin requirement on the root literal covers all six subcommands. Without a player
    // argument, getPlayerOrException is used, so a console must name a player.
    dispatcher.register(Commands.literal("bctutorial")
        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
        .then(Commands.literal("finish")
            .executes(ctx -> finish(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> finish(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
        .then(Commands.literal("visit")
            .executes(ctx -> visit(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> visit(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
        .then(Commands.literal("step")
            .then(Commands.argument("step", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(TutorialDirector.Step.values())
                        .map(step -> step.name().toLowerCase(Locale.ROOT)), builder))
                .executes(ctx -> step(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                    StringArgumentType.getString(ctx, "step")))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> step(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                        StringArgumentType.getString(ctx, "step"))))))
        .then(Commands.literal("restart")
            .executes(ctx -> restart(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> restart(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
        .then(Commands.literal("skip")
            .executes(ctx -> skip(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> skip(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
        .then(Commands.literal("status")
            .executes(ctx -> status(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> status(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))));
  }

  /**
   * The inTutorial check runs first so a player outside the tutorial gets its own message. A false
   * from finishTutorial is then reported as a temporary refusal.
   */
  private static int finish(CommandSourceStack source, ServerPlayer player) {
    if (!CharacterFlowService.inTutorial(player))
      return error(source, player.getGameProfile().name() + " is not in the tutorial.");
    if (!CharacterFlowService.finishTutorial(player))
      return error(source, "The tutorial could not be finished right now (close other screens and try again).");
    return success(source, player.getGameProfile().name() + " finished the tutorial: character creation is next.");
  }

  /**
   * The step text is echoed in the success message exactly as typed, not in its enum form.
   */
  private static int step(CommandSourceStack source, ServerPlayer player, String step) {
    if (!CharacterFlowService.inTutorial(player))
      return error(source, player.getGameProfile().name() + " is not in the tutorial.");
    // A false from jump is reported as an unknown step name.
    if (!TutorialDirector.jump(player, step))
      return error(source, "No such step: " + step + ".");
    return success(source, player.getGameProfile().name()
        + " is at the tutorial's " + step + " step.");
  }

  /**
   * There is no inTutorial check here, so a false from restartCharacter is the only failure path.
   */
  private static int restart(CommandSourceStack source, ServerPlayer player) {
    if (!CharacterFlowService.restartCharacter(player))
      return error(source, "The character could not be restarted right now "
          + "(close other screens and try again).");
    return success(source, player.getGameProfile().name()
        + "'s character slot starts over: the tutorial question is next.");
  }

  private static int skip(CommandSourceStack source, ServerPlayer player) {
    // A false from skipScene is read as the player not being in a conversation.
    if (!TutorialDirector.skipScene(player))
      return error(source, player.getGameProfile().name() + " is not in a tutorial conversation.");
    return success(source, "Skipped " + player.getGameProfile().name() + "'s conversation.");
  }

  private static int visit(CommandSourceStack source, ServerPlayer player) throws CommandSyntaxException {
    // The island level and layout are fetched on every call, and the spawn point is looked up by
    // the player's slot from TutorialIslandService.slot.
    ServerLevel island = TutorialIslandService.level(source.getServer());
    TutorialIslandLayout layout = TutorialIslandLayout.get();
    Vec3 spawn = layout.spawn(TutorialIslandService.slot(player));
    // The empty Set.of() means no relative-movement flags, so the coordinates are absolute. Yaw
    // comes from the layout and pitch is reset to 0.
    if (!player.teleportTo(island, spawn.x, spawn.y, spawn.z, Set.of(),
        layout.spawnYaw(), 0.0F, false))
      return error(source, "Tutorial Island could not be reached.");
    return success(source, "Sent " + player.getGameProfile().name() + " to Tutorial Island.");
  }

  /**
   * These are two separate checks, so a player can be reported in the tutorial but off the island,
   * or on the island but not in the tutorial. TutorialDirector.describe is called only when the
   * player is in the tutorial.
   */
  private static int status(CommandSourceStack source, ServerPlayer player) {
    boolean in = CharacterFlowService.inTutorial(player);
    boolean on = TutorialIslandService.isOnIsland(player);
    return success(source, player.getGameProfile().name()
        + (in ? " is a lost soul in the tutorial (" + TutorialDirector.describe(player) + ")" : " is not in the tutorial")
        + (on ? ", on Tutorial Island." : "."));
  }
}
