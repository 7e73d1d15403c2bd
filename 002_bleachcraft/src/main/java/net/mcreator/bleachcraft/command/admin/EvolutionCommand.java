/*
 * Registers the admin-only /evolution command, which moves a Hollow player through rank-based
 * evolution steps or hands off to ArrancarFastTrack. The next, set and skip handlers read the rank
 * from HollowForms.rankIndex. They stop with an error for a negative rank or for rank 5 and above,
 * and otherwise act through UnlockHollowCommand. next advances one step via nextPath, set applies
 * a named path, and skip goes straight to tear, which calls makeTear with a white or water
 * variant. Each form without a player argument targets the executing player.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * /evolution ... : moves a hollow along its evolution (next, set, skip) or fast-tracks it to an Arrancar.
 */
public final class EvolutionCommand extends BleachCommand {
   private EvolutionCommand() {
   }

   public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      // Forms without a player argument use getPlayerOrException, so they fail when the source has
      // no player, such as the server console. For set, the path comes before the optional player:
      // /evolution set <path> <player>. The arrancar branch only forwards to ArrancarFastTrack,
      // passing null when auto has no vasto or pick has no body. The body suggestions list beast
      // bodies, then "gillian", then adjuchas and vasto bodies.
      dispatcher.register(
         (LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder) Commands.literal(
                  "evolution"
               ).requires(Commands.hasPermission(Commands.LEVEL_ADMINS)))
               .then(
                  ((LiteralArgumentBuilder) Commands.literal("next")
                        .executes(context -> next(context.getSource(), context.getSource().getPlayerOrException())))
                     .then(
                        Commands.argument("player", EntityArgument.player())
                           .executes(context -> next(context.getSource(), EntityArgument.getPlayer(context, "player")))
                     )
               ))
            .then(
               Commands.literal("set")
                  .then(
                     ((RequiredArgumentBuilder) Commands.argument("path", StringArgumentType.word())
                           .suggests(
                              (context, builder) -> SharedSuggestionProvider.suggest(UnlockHollowCommand.evolutionPathIds(), builder)
                           )
                           .executes(
                              context -> set(
                                 context.getSource(),
                                 context.getSource().getPlayerOrException(),
                                 StringArgumentType.getString(context, "path")
                              )
                           ))
                        .then(
                           Commands.argument("player", EntityArgument.player())
                              .executes(
                                 context -> set(
                                    context.getSource(),
                                    EntityArgument.getPlayer(context, "player"),
                                    StringArgumentType.getString(context, "path")
                                 )
                              )
                        )
                  )
            ))
         .then(
               ((LiteralArgumentBuilder) Commands.literal("skip")
                     .executes(context -> skip(context.getSource(), context.getSource().getPlayerOrException())))
                  .then(
                     Commands.argument("player", EntityArgument.player())
                        .executes(context -> skip(context.getSource(), EntityArgument.getPlayer(context, "player")))
                  )
            ))
   .then(
   Commands.literal("arrancar")
         .then(
            ((LiteralArgumentBuilder) Commands.literal("auto")
                  .executes(
                     context -> ArrancarFastTrack.auto(
                        context.getSource(), context.getSource().getPlayerOrException(), null
                     )
                  ))
               .then(
                  ((RequiredArgumentBuilder) Commands.argument("vasto", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("water", "white"), builder))
                        .executes(
                           context -> ArrancarFastTrack.auto(
                              context.getSource(),
                              context.getSource().getPlayerOrException(),
                              StringArgumentType.getString(context, "vasto")
                           )
                        ))
                     .then(
                        Commands.argument("player", EntityArgument.player())
                           .executes(
                              context -> ArrancarFastTrack.auto(
                                 context.getSource(),
                                 EntityArgument.getPlayer(context, "player"),
                                 StringArgumentType.getString(context, "vasto")
                              )
                           )
                     )
               )
         )
         .then(
            ((LiteralArgumentBuilder) Commands.literal("pick")
                  .executes(
                     context -> ArrancarFastTrack.pick(
                        context.getSource(), context.getSource().getPlayerOrException(), null
                     )
                  ))
               .then(
                  Commands.argument("body", StringArgumentType.word())
                     .suggests(
                        (context, builder) -> SharedSuggestionProvider.suggest(
                           Stream.of(ArrancarFastTrack.BEAST_BODIES, List.of("gillian"), ArrancarFastTrack.ADJUCHAS_BODIES, ArrancarFastTrack.VASTO_BODIES)
                              .flatMap(Collection::stream),
                           builder
                        )
                     )
                     .executes(
                        context -> ArrancarFastTrack.pick(
                           context.getSource(),
                           context.getSource().getPlayerOrException(),
                           StringArgumentType.getString(context, "body")
                        )
                     )
               )
         )
));
   }

   // The path a hollow of the given rank advances to; ranks without a next path give null.
   static String nextPath(int rankIndex) {
      // next deals with rank 4 and above itself, so from there this is only reached with 0 to 3.
      // For example, rank 2 gives "adjuchas", and rank 3 always gives "vasto_water"; next never
      // yields any other path at that step.
      return switch (rankIndex) {
         case 0 -> "mindless";
         case 1 -> "gillian";
         case 2 -> "adjuchas";
         case 3 -> "vasto_water";
         default -> null;
      };
   }

   /**
    * Sends the error itself and returns true only for a negative rank, which is treated as not a
    * Hollow. Callers then return 0 without a second message.
    */
   private static boolean refuse(CommandSourceStack source, ServerPlayer player, int rank) {
      String name = player.getGameProfile().name();
      if (rank < 0) {
         error(source, name + " is not a Hollow, there is no evolution to change.");
         return true;
      } else {
         return false;
      }
   }

   /**
    * Worked case: rank 1 passes refuse and is below 4, so nextPath(1) gives "gillian", which
    * setEvolutionPath applies. Rank 4 has no next path, so it tears the mask instead.
    */
   private static int next(CommandSourceStack source, ServerPlayer player) {
      int rank = HollowForms.rankIndex(player);
      if (refuse(source, player, rank)) {
         return 0;
      } else {
         String name = player.getGameProfile().name();
         // next, set and skip all treat rank 5 or higher as Arrancar and refuse it.
         if (rank >= 5) {
            return error(source, name + " is already an Arrancar, the evolution is over.");
         } else if (rank == 4) {
            return tear(source, player);
         } else {
            // A null return is reported as a failure; any other value is shown as the form the
            // player reached.
            String shown = UnlockHollowCommand.setEvolutionPath(player, nextPath(rank));
            return shown == null ? error(source, "Could not advance " + name + ".") : success(source, name + " evolved to " + shown + ".");
         }
      }
   }

   /**
    * Unlike next, set gives rank 4 no special case: any rank from 0 to 4 passes the path through.
    * An unrecognised path gets an error listing every id from evolutionPathIds.
    */
   private static int set(CommandSourceStack source, ServerPlayer player, String path) {
      int rank = HollowForms.rankIndex(player);
      if (refuse(source, player, rank)) {
         return 0;
      } else {
         String name = player.getGameProfile().name();
         if (rank >= 5) {
            return error(source, name + " is already an Arrancar, there is no path to switch.");
         } else {
            String shown = UnlockHollowCommand.setEvolutionPath(player, path);
            return shown == null
               ? error(source, "Unknown path: " + path + ". Use one of: " + String.join(", ", UnlockHollowCommand.evolutionPathIds()))
               : success(source, name + " is now " + shown + ".");
         }
      }
   }

   /**
    * Jumps from any Hollow rank below 5 straight to the tear. For example, rank 0 goes to tear
    * without passing through the intermediate paths.
    */
   private static int skip(CommandSourceStack source, ServerPlayer player) {
      int rank = HollowForms.rankIndex(player);
      if (refuse(source, player, rank)) {
         return 0;
      } else if (rank >= 5) {
         return error(source, player.getGameProfile().name() + " is already an Arrancar, the evolution is over.");
      } else {
         return tear(source, player);
      }
   }

   /**
    * Tears the mask: white if the hollow's Vasto variant is vasto_white, water otherwise.
    */
   private static int tear(CommandSourceStack source, ServerPlayer player) {
      // A missing progress record counts as not white, so the tear uses water.
      VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
      boolean white = progress != null && "vasto_white".equals(HollowFormTypes.normalize(progress.variant));
      UnlockHollowCommand.makeTear(source, List.of(player), white ? "white" : "water");
      // Returns 1 whatever makeTear does with the source and player it was given.
      return 1;
   }
}
