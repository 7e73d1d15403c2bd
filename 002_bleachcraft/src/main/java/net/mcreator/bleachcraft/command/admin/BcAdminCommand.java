/*
 * Registers the /bcadmin command tree, which lets admin-level operators inspect and edit a
 * player's Bleach inventory. Each subcommand resolves the target player from its arguments and
 * calls one BleachInventoryService operation. It then pushes the returned snapshot to that player
 * through BleachNetwork, so the client copy follows the server. The open subcommand also asks the
 * client to show the screen; the edit and sync subcommands send the snapshot without that request.
 * Tab completion for keys and items comes from the two suggestion providers held in static fields.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashSet;
import java.util.Set;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryKeys;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryService.Result;
import net.mcreator.bleachcraft.inventory.ElementBagRules;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class BcAdminCommand extends BleachCommand {
   /**
    * Offers each known virtual key in full and, when it has a namespace prefix, also without it.
    * The set is rebuilt by virtualKeySuggestions on every completion request.
    */
   private static final SuggestionProvider<CommandSourceStack> VIRTUAL_KEY_SUGGESTIONS = (context, builder) -> {
      for (String key : virtualKeySuggestions()) {
         builder.suggest(key);
      }

      return builder.buildFuture();
   };
   /**
    * Suggests one physical item in both short and namespaced form. Suggestions do not restrict
    * input, so other text can still be typed.
    */
   private static final SuggestionProvider<CommandSourceStack> PHYSICAL_ITEM_SUGGESTIONS = (context, builder) -> {
      builder.suggest("arrancar_mask_reroll");
      builder.suggest("bleachcraft:arrancar_mask_reroll");
      return builder.buildFuture();
   };

   private BcAdminCommand() {
   }

   /**
    * The admin permission check sits on the root literal, so every subcommand below inherits it.
    * Running /bcadmin with no subcommand only prints the pointer to the inventory tools.
    */
   public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      dispatcher.register(
         (LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)Commands.literal("bcadmin")
               .requires(Commands.hasPermission(Commands.LEVEL_ADMINS)))
            .executes(context -> describeRoot((CommandSourceStack)context.getSource())))
            .then(inventoryRoot())
      );
   }

   /**
    * The count comes from the server's whole player list, not from the source's own level.
    */
   private static int describeRoot(CommandSourceStack source) {
      int players = source.getServer().getPlayerList().getPlayers().size();
      return success(source, "Bleach admin inventory tools are available under /bcadmin inventory. Online players: " + players + ".");
   }

   /**
    * Builds the inventory branch. EntityArgument.getPlayer throws a command error for a target
    * that cannot be resolved, so in that case no inventory call runs.
    */
   private static LiteralArgumentBuilder<CommandSourceStack> inventoryRoot() {
      return Commands.literal(
                     "inventory"
                  )
                  .then(
                     Commands.literal("open")
                        .then(
                           Commands.argument("player", EntityArgument.player())
                              .executes(
                                 context -> {
                                    ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                    // open and sync both request a fresh snapshot. They differ
                                    // only in the attached text and in whether the client is asked
                                    // to open the screen.
                                    Result result = BleachInventoryService.openSnapshot(player, "Opened by admin.");
                                    // This is the only call that passes true, so open is the one
                                    // subcommand that asks the client to show the inventory
                                    // screen.
                                    sendSnapshot(player, result, true);
                                    return success(context.getSource(), "Opened Bleach inventory for " + player.getName().getString());
                                 }
                              )
                        )
                  )
               .then(
                  Commands.literal("givevirtual")
                     .then(
                        Commands.argument("player", EntityArgument.player())
                           .then(
                              Commands.argument("key", StringArgumentType.word())
                                 .suggests(VIRTUAL_KEY_SUGGESTIONS)
                                 .then(
                                    Commands.argument("count", IntegerArgumentType.integer(1))
                                       .executes(
                                          context -> {
                                             ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                             String key = StringArgumentType.getString(context, "key");
                                             // Brigadier rejects counts below 1 before this lambda
                                             // runs, so givevirtual always asks for at least one
                                             // item.
                                             int count = IntegerArgumentType.getInteger(context, "count");
                                             Result result = BleachInventoryService.addVirtualItemCount(player, key, count);
                                             return feedbackAndSync(context.getSource(), player, result);
                                          }
                                       )
                                 )
                           )
                     )
               )
            .then(
               Commands.literal("setvirtual")
                  .then(
                     Commands.argument("player", EntityArgument.player())
                        .then(
                           Commands.argument("key", StringArgumentType.word())
                              .suggests(VIRTUAL_KEY_SUGGESTIONS)
                              .then(
                                 Commands.argument("count", IntegerArgumentType.integer(0))
                                    .executes(
                                       context -> {
                                          ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                          String key = StringArgumentType.getString(context, "key");
                                          // Unlike givevirtual, the lower bound here is 0, so a
                                          // count of zero reaches setVirtualItemCount.
                                          int count = IntegerArgumentType.getInteger(context, "count");
                                          Result result = BleachInventoryService.setVirtualItemCount(player, key, count);
                                          return feedbackAndSync(context.getSource(), player, result);
                                       }
                                    )
                              )
                        )
                  )
            )
         .then(
            Commands.literal("storeheld")
               .then(
                  Commands.argument("player", EntityArgument.player())
                     .executes(
                        context -> {
                           ServerPlayer player = EntityArgument.getPlayer(context, "player");
                           // Only the player is needed here; the service decides what to store and
                           // reports the outcome in the Result message.
                           Result result = BleachInventoryService.storeHeldItem(player);
                           return feedbackAndSync(context.getSource(), player, result);
                        }
                     )
               )
         )
      .then(
         Commands.literal("withdraw")
            .then(
               Commands.argument("player", EntityArgument.player())
                  .then(
                     Commands.argument("item", StringArgumentType.string())
                        .suggests(PHYSICAL_ITEM_SUGGESTIONS)
                        .then(
                           Commands.argument("count", IntegerArgumentType.integer(1))
                              .executes(
                                 context -> {
                                    ServerPlayer player = EntityArgument.getPlayer(context, "player");
                                    // string() takes either a bare word or a double-quoted value,
                                    // while the key arguments above use word().
                                    String item = StringArgumentType.getString(context, "item");
                                    int count = IntegerArgumentType.getInteger(context, "count");
                                    Result result = BleachInventoryService.withdrawPhysical(player, item, count);
                                    return feedbackAndSync(context.getSource(), player, result);
                                 }
                              )
                        )
                  )
            )
      )
   .then(
      Commands.literal("dump")
         .then(
            Commands.argument("player", EntityArgument.player())
               .executes(context -> dumpInventory(context.getSource(), EntityArgument.getPlayer(context, "player")))
         )
   )
.then(
   Commands.literal("sync")
      .then(
         Commands.argument("player", EntityArgument.player())
            .executes(
               context -> {
                  ServerPlayer player = EntityArgument.getPlayer(context, "player");
                  Result result = BleachInventoryService.openSnapshot(player, "Inventory sync pushed.");
                  // openScreen is false, so this pushes the data without asking the client to open
                  // the screen.
                  sendSnapshot(player, result, false);
                  return success(context.getSource(), "Synced inventory data for " + player.getName().getString());
               }
            )
      )
);
   }

   /**
    * Prints sizes and flags rather than contents, for example "[BleachInv Dump] <name> virtual=3,
    * physical=0, gear=2, outfit=(none), elements=5, weapon=stored, offhand=(empty)". A null or
    * empty outfit id shows as (none).
    */
   private static int dumpInventory(CommandSourceStack source, ServerPlayer player) {
      BleachInventoryData data = BleachInventoryService.getData(player);
      String outfit = data.getOutfitEquipped();
      return success(
         source,
         "[BleachInv Dump] "
            + player.getName().getString()
            + " virtual="
            + data.getVirtualItems().size()
            + ", physical="
            + data.getPhysicalItems().size()
            + ", gear="
            + data.getGearSlots().size()
            + ", outfit="
            + (outfit != null && !outfit.isEmpty() ? outfit : "(none)")
            + ", elements="
            + ElementBagRules.count(data.getElementStorage())
            + ", weapon="
            + (data.getWeaponSlot().isEmpty() ? "(empty)" : "stored")
            + ", offhand="
            + (data.getOffhandWeaponSlot().isEmpty() ? "(empty)" : "stored")
      );
   }

   /**
    * The message is computed once, then used both in the client packet and in the operator
    * feedback. The snapshot is sent before the feedback line.
    */
   private static int feedbackAndSync(CommandSourceStack source, ServerPlayer player, Result result) {
      String message = safeMessage(result);
      sendSnapshot(player, result, false);
      return success(source, message);
   }

   /**
    * openScreen is passed straight into the packet. The text that goes with the snapshot is the
    * same fallback-checked message the operator sees.
    */
   private static void sendSnapshot(ServerPlayer player, Result result, boolean openScreen) {
      BleachNetwork.sendBleachInventorySnapshotTo(player, result.getSnapshot(), safeMessage(result), openScreen);
   }

   /**
    * Falls back to "Done." when the result is null or its message is null or empty, so neither the
    * feedback nor the packet carries a null or blank message.
    */
   private static String safeMessage(Result result) {
      return result != null && result.getMessage() != null && !result.getMessage().isEmpty() ? result.getMessage() : "Done.";
   }

   /**
    * For a key such as "ns:key" this adds "ns:key" and then "key". A key whose only colon is its
    * last character, such as "ns:", adds just itself.
    */
   private static Set<String> virtualKeySuggestions() {
      // LinkedHashSet drops a short form that repeats an earlier entry and keeps insertion order
      // for the suggestion list.
      Set<String> keys = new LinkedHashSet<>();

      for (String key : BleachInventoryKeys.ALL_KNOWN_VIRTUAL_KEYS) {
         keys.add(key);
         // 58 is the char code of ':'. indexOf finds the first occurrence, so "a:b:c" yields the
         // short form "b:c".
         int colon = key.indexOf(58);
         if (colon >= 0 && colon + 1 < key.length()) {
            keys.add(key.substring(colon + 1));
         }
      }

      return keys;
   }
}
