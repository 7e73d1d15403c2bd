/*
 * Registers one admin-only command tree under two roots, /bcdimension and /bcdim, for moving
 * players between dimensions. The tp, home, enter and leave subcommands and a bare destination
 * form each resolve a dimension key through BleachDimensions, call DimensionTravelHelper, and
 * report the outcome to the command source. The destination "home" is resolved separately for each
 * player from that player's race, so one command can send several players to different dimensions.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class DimensionTravelCommand extends BleachCommand {

   /**
    * Serves as the suggestion list and the help text in error messages; whether a name is accepted
    * depends on BleachDimensions.byId, not on this list.
    */
   private static final List<String> DESTINATIONS = List.of("home", "overworld", "soul_society", "hueco_mundo", "silbern", "inner_world");
   /**
    * Theme names offered for enter. A theme is only validated and echoed in the message; every
    * accepted theme sends the player to the same INNER_WORLD key.
    */
   private static final List<String> INNER_WORLD_THEMES = List.of("current", "senbonzakura", "zangetsu");

   private DimensionTravelCommand() {
   }

   public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      // Each root gets its own full copy of the tree rather than a redirect, so both behave
      // identically.
      registerRoot(dispatcher, "bcdimension");
      registerRoot(dispatcher, "bcdim");
   }

   private static void registerRoot(CommandDispatcher<CommandSourceStack> dispatcher, String root) {
      // Brigadier tries a matching literal child before the free "destination" word, so tp, home,
      // enter and leave never reach that argument; a bare "home" is handled by the home literal.
      // tp, enter and leave take exactly one player, while home and the destination form accept
      // several.
      dispatcher.register(Commands.literal(root)
            .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
            .then(Commands.literal("tp")
                  .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("dimension", StringArgumentType.word())
                              .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DESTINATIONS, builder))
                              .executes(ctx -> teleportDefault(ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player"),
                                    StringArgumentType.getString(ctx, "dimension")))
                              .then(Commands.argument("x", IntegerArgumentType.integer())
                                    .then(Commands.argument("y", IntegerArgumentType.integer())
                                          .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .executes(ctx -> teleportCoordinates(ctx.getSource(),
                                                      EntityArgument.getPlayer(ctx, "player"),
                                                      StringArgumentType.getString(ctx, "dimension"),
                                                      IntegerArgumentType.getInteger(ctx, "x"),
                                                      IntegerArgumentType.getInteger(ctx, "y"),
                                                      IntegerArgumentType.getInteger(ctx, "z")))))))))
            .then(Commands.literal("home")
                  .executes(ctx -> travel(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException()), "home"))
                  .then(Commands.argument("player", EntityArgument.players())
                        .executes(ctx -> travel(ctx.getSource(), EntityArgument.getPlayers(ctx, "player"), "home"))))
            .then(Commands.literal("enter")
                  .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> enterInnerWorld(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "current"))
                        .then(Commands.argument("theme", StringArgumentType.word())
                              .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(INNER_WORLD_THEMES, builder))
                              .executes(ctx -> enterInnerWorld(ctx.getSource(),
                                    EntityArgument.getPlayer(ctx, "player"),
                                    StringArgumentType.getString(ctx, "theme"))))))
            .then(Commands.literal("leave")
                  .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> leaveInnerWorld(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.argument("destination", StringArgumentType.word())
                  .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DESTINATIONS, builder))
                  .executes(ctx -> travel(ctx.getSource(),
                        List.of(ctx.getSource().getPlayerOrException()),
                        StringArgumentType.getString(ctx, "destination")))
                  .then(Commands.argument("target", EntityArgument.players())
                        .executes(ctx -> travel(ctx.getSource(),
                              EntityArgument.getPlayers(ctx, "target"),
                              StringArgumentType.getString(ctx, "destination"))))));
   }

   /**
    * Resolves the name through byId only, with no per-player home lookup as in travel.
    */
   private static int teleportDefault(CommandSourceStack source, ServerPlayer player, String dimension) {
      ResourceKey<Level> target = BleachDimensions.byId(dimension);
      if (target == null) {
         return error(source, "Unknown dimension: " + dimension + ". Use: " + String.join(", ", DESTINATIONS));
      }
      if (!DimensionTravelHelper.teleportTo(player, target)) {
         return error(source, "Failed to teleport " + player.getName().getString() + " to " + dimension + ".");
      }
      return success(source, "Teleported " + player.getName().getString() + " to " + dimension + ".");
   }

   /**
    * The coordinates are passed as a block position exactly as typed; integer() sets no bounds, so
    * any int value reaches teleportToExact.
    */
   private static int teleportCoordinates(CommandSourceStack source, ServerPlayer player, String dimension, int x, int y, int z) {
      ResourceKey<Level> target = BleachDimensions.byId(dimension);
      if (target == null) {
         return error(source, "Unknown dimension: " + dimension + ". Use: " + String.join(", ", DESTINATIONS));
      }
      BlockPos pos = new BlockPos(x, y, z);
      if (!DimensionTravelHelper.teleportToExact(player, target, pos)) {
         return error(source, "Failed to teleport " + player.getName().getString() + " to " + dimension
               + " at " + x + " " + y + " " + z + ".");
      }
      return success(source, "Teleported " + player.getName().getString() + " to " + dimension
            + " at " + x + " " + y + " " + z + ".");
   }

   /**
    * Example: "Zangetsu" normalizes to "zangetsu" and is accepted, while "Zan-getsu" becomes
    * "zan_getsu" and is rejected before any teleport.
    */
   private static int enterInnerWorld(CommandSourceStack source, ServerPlayer player, String theme) {
      String normalizedTheme = normalizeTheme(theme);
      if (!("current".equals(normalizedTheme) || INNER_WORLD_THEMES.contains(normalizedTheme))) {
         return error(source, "Unknown inner-world theme: " + theme + ".");
      }
      // The theme does not change the destination; it only changes the success message below.
      if (!DimensionTravelHelper.teleportTo(player, BleachDimensions.INNER_WORLD)) {
         return error(source, "Failed to send " + player.getName().getString() + " to the inner world.");
      }
      if ("current".equals(normalizedTheme)) {
         return success(source, "Sent " + player.getName().getString() + " to their current inner world.");
      }
      return success(source, "Sent " + player.getName().getString() + " to inner world: " + normalizedTheme + ".");
   }

   private static int leaveInnerWorld(CommandSourceStack source, ServerPlayer player) {
      // Only a player currently in INNER_WORLD can leave; anyone else gets an error and stays
      // where they are.
      if (!BleachDimensions.INNER_WORLD.equals(player.level().dimension())) {
         return error(source, player.getName().getString() + " is already in their fallback destination.");
      }
      // The failure message shows the stored race, or an empty string when the variables or the
      // race are missing.
      if (!DimensionTravelHelper.teleportToHomeDimension(player)) {
         return error(source, player.getName().getString() + " has no home dimension (race: " + race(player) + ").");
      }
      return success(source, "Returned " + player.getName().getString() + " from their inner world.");
   }

   /**
    * Each player is resolved and teleported separately, so one failure does not stop the rest. An
    * unresolvable destination sends a failure message for that player, a failed teleport is
    * skipped silently, and each moved player is told the dimension name. With three targets and
    * one success it reports "Moved 1 player(s)"; with none moved it returns 0 and sends no
    * summary.
    */
   private static int travel(CommandSourceStack source, Collection<ServerPlayer> players, String destination) {
      int moved = 0;
      for (ServerPlayer player : players) {
         ResourceKey<Level> target = resolveDestination(player, destination);
         if (target == null) {
            source.sendFailure(Component.literal("Unknown or unavailable BleachCraft dimension: " + destination));
            continue;
         }
         if (DimensionTravelHelper.teleportTo(player, target)) {
            moved++;
            player.sendSystemMessage(Component.literal("Traveled to " + BleachDimensions.displayName(target) + "."));
         }
      }
      return moved > 0 ? success(source, "Moved " + moved + " player(s) to " + destination + ".") : 0;
   }

   private static ResourceKey<Level> resolveDestination(ServerPlayer player, String destination) {
      // "home" is matched ignoring case, while other names go to byId exactly as typed. A player
      // without variables resolves to null and is reported as unknown.
      if ("home".equalsIgnoreCase(destination)) {
         BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
         return vars == null ? null : BleachDimensions.getHomeDimension(vars.Race);
      }
      return BleachDimensions.byId(destination);
   }

   private static String normalizeTheme(String theme) {
      // Null falls back to "current". Hyphens become underscores, but spaces are kept.
      return theme == null ? "current" : theme.trim().toLowerCase(Locale.ROOT).replace('-', '_');
   }

   private static String race(ServerPlayer player) {
      BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
      // Returns an empty string instead of null so the error message in leaveInnerWorld always has
      // text to show.
      return vars != null && vars.Race != null ? vars.Race : "";
   }
}
