/*
 * Registers an admin-only /setelement command that gives a combat element to the sender or a named
 * player, picking the field to write from the target's resolved race. Typed input is normalized,
 * then matched against a race-specific alias table: Shinigami (including any race text containing
 * "vizard") sets CurrentShikai, Quincy sets CurrentSchrift to a single letter, and Arrancar or
 * Hollow sets CurrentResurreccion. Each branch resets ability state before writing, fetches the
 * player variables again after the reset, and syncs them. Tab suggestions come from the same race
 * lookup plus the configured reroll pools.
 */
package net.mcreator.bleachcraft.command.race;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.reroll.RerollElementPoolConfig;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class SetElementCommand extends BleachCommand {

   /**
    * Canonical Shinigami ids, used as the final exact-match list in normalizeShinigamiElement, in
    * the error message and as built-in suggestions.
    */
   private static final String[] SHINIGAMI_ELEMENTS = new String[]{"senbonzakura", "zangetsu", "hyorinmaru"};
   private static final String[] ARRANCAR_ELEMENTS = new String[]{"pantera", "tiburon", "los_lobos"};
   /**
    * Pool ids skipped by addConfiguredOptions; they are compared after normalizeInput, so only
    * lowercase underscore forms need to be listed.
    */
   private static final java.util.Set<String> REMOVED_ELEMENTS = Set.of("nozarashi", "sakanade", "arrogante");
   /**
    * Used only for suggestions; normalizeQuincyElement stores the letters D, E and V, not these
    * words.
    */
   private static final String[] QUINCY_ELEMENTS = new String[]{"deathdealing", "explode", "visionary"};

   private SetElementCommand() {
   }

   public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      dispatcher.register(Commands.literal("setelement")
            .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
            .then(
                  Commands.argument("element", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                           // A console or other non-player source makes getPlayerOrException
                           // throw; the catch turns that, or any failure in optionsFor, into an
                           // empty suggestion list instead of an error while typing.
                           try {
                              var source = ctx.getSource();
                              ServerPlayer player = source.getPlayerOrException();
                              return SharedSuggestionProvider.suggest(optionsFor(player), builder);
                           } catch (Exception ignored) {
                              return SharedSuggestionProvider.suggest(Collections.emptyList(), builder);
                           }
                        })
                        .executes(ctx -> {
                           // Without the player argument the sender is the target, so this form
                           // fails for non-player sources.
                           ServerPlayer player = ctx.getSource().getPlayerOrException();
                           String input = StringArgumentType.getString(ctx, "element");
                           return setElement(ctx, player, input);
                        })
                        .then(
                              Commands.argument("player", EntityArgument.player())
                                    .executes(ctx -> {
                                       ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                       String input = StringArgumentType.getString(ctx, "element");
                                       return setElement(ctx, player, input);
                                    })
                        )
            )
      );
   }

   /**
    * The branch is chosen from the target's race, not the sender's. Only ids that the normalize
    * methods recognize are accepted, so a configured pool id offered as a suggestion is rejected
    * here unless it also appears in those tables.
    */
   private static int setElement(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String rawInput) {
      var vars = vars(player);
      if (vars == null) {
         return error(ctx.getSource(), "Failed: player variables not present.");
      }

      String raceKey = raceKey(vars);
      String input = normalizeInput(rawInput);

      // Example: "Hyourinmaru" becomes "hyourinmaru" in normalizeInput, then "hyorinmaru" in
      // normalizeShinigamiElement.
      if ("shinigami".equals(raceKey)) {
         String normalized = normalizeShinigamiElement(input);
         if (normalized == null) {
            return error(ctx.getSource(), "Invalid Shinigami element. Options: " + String.join(", ", SHINIGAMI_ELEMENTS));
         }
         // The reset runs before any field is written, and vars is fetched again afterward so the
         // writes go to the object returned after the reset; a null there aborts with nothing
         // written.
         AbilityStateResetService.prepareForPowerIdentityChange(player);
         vars = vars(player);
         if (vars == null) {
            return error(ctx.getSource(), "Failed to refresh player variables.");
         }
         vars.CurrentShikai = normalized;
         // The sync call comes only after both the element and its flag are set.
         vars.Shikai = true;
         vars.syncPlayerVariables(player);
         return success(ctx.getSource(), "Set " + player.getName().getString() + "'s element to " + CustomZanpakutoData.displayElement(normalized) + ".");
      }

      if ("quincy".equals(raceKey)) {
         String normalized = normalizeQuincyElement(input);
         if (normalized == null) {
            return error(ctx.getSource(), "Invalid Quincy element. Options: deathdealing, explode, visionary.");
         }
         AbilityStateResetService.prepareForPowerIdentityChange(player);
         vars = vars(player);
         if (vars == null) {
            return error(ctx.getSource(), "Failed to refresh player variables.");
         }
         // Stores one uppercase letter; for example "explosion" becomes "E". The message shows
         // that letter and SchriftAssignment's name for it.
         vars.CurrentSchrift = normalized;
         vars.Schrift = true;
         vars.syncPlayerVariables(player);
         return success(ctx.getSource(), "Set " + player.getName().getString() + "'s Schrift to " + normalized + " (" + SchriftAssignment.nameForLetter(normalized) + ").");
      }

      // Hollow and Arrancar share the Resurreccion path and the same alias table.
      if ("arrancar".equals(raceKey) || "hollow".equals(raceKey)) {
         String normalized = normalizeArrancarElement(input);
         if (normalized == null) {
            return error(ctx.getSource(), "Invalid Arrancar element. Options: " + String.join(", ", ARRANCAR_ELEMENTS));
         }
         AbilityStateResetService.prepareForPowerIdentityChange(player);
         vars = vars(player);
         if (vars == null) {
            return error(ctx.getSource(), "Failed to refresh player variables.");
         }
         vars.CurrentResurreccion = normalized;
         vars.Resurreccion = true;
         // Raises the stage to at least 1.0: a stage of 0.0 becomes 1.0, while 2.0 stays 2.0.
         if (vars.ArrancarStage < 1.0D) {
            vars.ArrancarStage = 1.0D;
         }
         vars.syncPlayerVariables(player);
         return success(ctx.getSource(), "Set " + player.getName().getString() + "'s Resurreccion to "
               + CustomZanpakutoData.displayElement(normalized) + ".");
      }

      // Reached for any other race key, including the empty string raceKey returns when variables
      // are missing.
      return error(ctx.getSource(), "Your current race has no settable combat element.");
   }

   /**
    * LinkedHashSet keeps the built-in ids first in declared order and drops duplicates that come
    * from the config pool. Quincy gets no configured options, and a race without an element gets
    * an empty set.
    */
   private static java.util.Set<String> optionsFor(ServerPlayer player) {
      var set = new LinkedHashSet<String>();
      var vars = vars(player);
      String raceKey = raceKey(vars);
      if ("shinigami".equals(raceKey)) {
         set.addAll(Arrays.asList(SHINIGAMI_ELEMENTS));
         addConfiguredOptions(set, "shinigami");
      } else if ("quincy".equals(raceKey)) {
         set.addAll(Arrays.asList(QUINCY_ELEMENTS));
      } else if ("arrancar".equals(raceKey) || "hollow".equals(raceKey)) {
         set.addAll(Arrays.asList(ARRANCAR_ELEMENTS));
         addConfiguredOptions(set, "arrancar");
      }
      return set;
   }

   /**
    * Config ids are normalized the same way as typed input, so "Los-Lobos" is offered as
    * "los_lobos". Null entries, empty ids and removed ids are left out.
    */
   private static void addConfiguredOptions(java.util.Set<String> out, String raceKey) {
      for (RerollElementPoolConfig.Entry entry : RerollElementPoolConfig.getPoolForRace(raceKey)) {
         if (entry == null) {
            continue;
         }
         String id = normalizeInput(entry.id);
         if (id.isEmpty() || REMOVED_ELEMENTS.contains(id)) {
            continue;
         }
         out.add(id);
      }
   }

   /**
    * Aliases are checked before the canonical list. Anything unmatched returns null, which
    * setElement reports as invalid.
    */
   private static String normalizeShinigamiElement(String input) {
      if ("senbon".equals(input)) {
         return "senbonzakura";
      }
      if ("hyourinmaru".equals(input) || "hyorin".equals(input)) {
         return "hyorinmaru";
      }
      for (String option : SHINIGAMI_ELEMENTS) {
         if (option.equals(input)) {
            return option;
         }
      }
      return null;
   }

   /**
    * "loslobos" and "los_lobo" map to "los_lobos", and canonical ids pass through unchanged.
    */
   private static String normalizeArrancarElement(String input) {
      if ("loslobos".equals(input) || "los_lobo".equals(input)) {
         return "los_lobos";
      }
      for (String option : ARRANCAR_ELEMENTS) {
         if (option.equals(input)) {
            return option;
         }
      }
      return null;
   }

   private static String normalizeQuincyElement(String input) {
      if ("d".equals(input) || "deathdealing".equals(input) || "death_dealing".equals(input) || "the_deathdealing".equals(input)) {
         return "D";
      }
      if ("e".equals(input) || "explode".equals(input) || "explosion".equals(input)) {
         return "E";
      }
      if ("v".equals(input) || "visionary".equals(input)) {
         return "V";
      }
      return null;
   }

   /**
    * Null becomes the empty string, which matches no element. Example: '  "Hyorin-Maru" ' is
    * trimmed and lowercased to '"hyorin-maru"', loses its quotes, and ends as "hyorin_maru". A
    * lone quote character is kept because of the length check.
    */
   private static String normalizeInput(String raw) {
      if (raw == null) {
         return "";
      }
      String value = raw.trim().toLowerCase(Locale.ROOT);
      if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
         value = value.substring(1, value.length() - 1);
      }
      return value.replace('-', '_').replace(' ', '_');
   }

   /**
    * Race text containing "vizard" maps to Shinigami before resolution, so those players use the
    * Shikai path. All other races go through RaceStateResolver with race, rank and Arrancar stage.
    */
   private static String raceKey(BleachcraftModVariables.PlayerVariables vars) {
      if (vars == null) {
         return "";
      }
      String rawRace = vars.Race == null ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
      if (rawRace.contains("vizard")) {
         return "shinigami";
      }
      return RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
   }

   /**
    * A null player yields null, which the callers treat the same as missing variables.
    */
   private static BleachcraftModVariables.PlayerVariables vars(ServerPlayer player) {
      return player == null ? null : BleachcraftModVariables.get(player);
   }
}
