/*
 * Registers the /bcreiatsu command tree, which reads and changes the Reiatsu shader diagnostic
 * settings. Each branch reads its word argument and resolves it through the ReiatsuDebugState
 * lookups or a fixed ReiatsuBloomMode constant. It then applies the change and replies to the
 * command source. Feature flags and blend mode live in one shared ReiatsuDebugState snapshot,
 * while bloom mode is held by ReiatsuBloomMode. Unknown names raise one of three syntax exceptions
 * whose messages list the valid values.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public final class ReiatsuDebugCommand {
   /**
    * Shared exception types: create() builds a new CommandSyntaxException with the fixed message
    * each time, which is why the lookups below pass UNKNOWN_...::create to orElseThrow.
    */
   private static final SimpleCommandExceptionType UNKNOWN_FEATURE = new SimpleCommandExceptionType(
         Component.literal("Unknown Reiatsu Shader feature. Run /bcreiatsu status for valid names."));
   private static final SimpleCommandExceptionType UNKNOWN_LAYER = new SimpleCommandExceptionType(
         Component.literal("Unknown Reiatsu Shader layer. Use layer1, layer2, layer3, or all."));
   private static final SimpleCommandExceptionType UNKNOWN_BLEND = new SimpleCommandExceptionType(
         Component.literal("Unknown Reiatsu Shader blend mode. Use default or translucent."));

   private ReiatsuDebugCommand() {
   }

   public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
      // The bare root and the status literal both run status, so /bcreiatsu alone prints the
      // report. The bloom literal switches ReiatsuBloomMode, while enable bloom or disable bloom
      // flips the BLOOM feature bit, and these are separate settings. Suggestions list only the
      // declared names, so the aliases alpha and additive work but are never offered.
      dispatcher.register(Commands.literal("bcreiatsu").executes(ReiatsuDebugCommand::status)
            .then(Commands.literal("status").executes(ReiatsuDebugCommand::status))
            .then(Commands.literal("pipeline").executes(ReiatsuDebugCommand::pipeline))
            .then(Commands.literal("bloom")
                  .then(Commands.literal("reference")
                        .executes(context -> setBloomMode(context, ReiatsuBloomMode.REFERENCE)))
                  .then(Commands.literal("enhanced")
                        .executes(context -> setBloomMode(context, ReiatsuBloomMode.ENHANCED))))
            .then(Commands.literal("reset").executes(ReiatsuDebugCommand::reset))
            .then(Commands.literal("enable").then(Commands.argument("feature", StringArgumentType.word())
                  .suggests((context, builder) -> suggestFeatures(builder, true))
                  .executes(context -> setFeature(context, true))))
            .then(Commands.literal("disable").then(Commands.argument("feature", StringArgumentType.word())
                  .suggests((context, builder) -> suggestFeatures(builder, true))
                  .executes(context -> setFeature(context, false))))
            .then(Commands
                  .literal("toggle").then(Commands.argument("feature", StringArgumentType.word())
                        .suggests((context, builder) -> suggestFeatures(builder, true))
                        .executes(ReiatsuDebugCommand::toggleFeature)))
            .then(Commands
                  .literal("solo").then(Commands.argument("layer", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider
                              .suggest(List.of("layer1", "layer2", "layer3", "all"), builder))
                        .executes(ReiatsuDebugCommand::soloLayer)))
            .then(Commands
                  .literal("blend").then(Commands.argument("mode", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider
                              .suggest(ReiatsuDebugState.blendModeNames(), builder))
                        .executes(ReiatsuDebugCommand::setBlendMode))));
   }

   /**
    * Restores the default snapshot, then prints the full status report and returns its result (1)
    * as the success count.
    */
   private static int reset(CommandContext<CommandSourceStack> context) {
      ReiatsuDebugState.reset();
      send(context, "Reiatsu Shader diagnostics reset to production defaults.");
      return status(context);
   }

   /**
    * The reset command does not call this, so bloom mode keeps its value across /bcreiatsu reset.
    */
   private static int setBloomMode(CommandContext<CommandSourceStack> context, ReiatsuBloomMode mode) {
      ReiatsuBloomMode.set(mode);
      send(context, "Reiatsu bloom mode: " + mode.commandName());
      return 1;
   }

   private static int setFeature(CommandContext<CommandSourceStack> context, boolean enabled)
         throws CommandSyntaxException {
      String name = StringArgumentType.getString(context, "feature");
      // all is checked first because it is not a Feature name. The comparison ignores case, as
      // findFeature does, so ALL and All also match.
      if ("all".equalsIgnoreCase(name)) {
         ReiatsuDebugState.setAll(enabled);
         send(context, "Reiatsu Shader all features " + state(enabled) + '.');
         return 1;
      }
      // findFeature lowercases the input and also accepts alpha for the feature named
      // alpha_weight. Any other unknown word throws UNKNOWN_FEATURE, which brigadier reports as a
      // command error.
      ReiatsuDebugState.Feature feature = ReiatsuDebugState.findFeature(name).orElseThrow(UNKNOWN_FEATURE::create);
      ReiatsuDebugState.set(feature, enabled);
      send(context, "Reiatsu Shader " + feature.commandName() + ' ' + state(enabled) + '.');
      return 1;
   }

   private static int toggleFeature(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      String name = StringArgumentType.getString(context, "feature");
      if ("all".equalsIgnoreCase(name)) {
         // Toggling all depends on the whole mask: if every feature is on, all turn off, otherwise
         // all turn on. Example: with 20 of 21 on, allEnabled() is false, so setAll(true) switches
         // every feature on.
         ReiatsuDebugState.Snapshot before = ReiatsuDebugState.snapshot();
         ReiatsuDebugState.Snapshot after = ReiatsuDebugState.setAll(!before.allEnabled());
         send(context, "Reiatsu Shader all features " + state(after.allEnabled()) + '.');
         return 1;
      }
      ReiatsuDebugState.Feature feature = ReiatsuDebugState.findFeature(name).orElseThrow(UNKNOWN_FEATURE::create);
      // The reply reads the bit from the snapshot that toggle returned, not from a fresh read, so
      // it reports the value this call produced.
      ReiatsuDebugState.Snapshot after = ReiatsuDebugState.toggle(feature);
      send(context, "Reiatsu Shader " + feature.commandName() + ' ' + state(after.enabled(feature)) + '.');
      return 1;
   }

   private static int soloLayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      String layer = StringArgumentType.getString(context, "layer");
      // Here all only re-enables the three layer bits, and every other feature keeps its current
      // state.
      if ("all".equalsIgnoreCase(layer)) {
         ReiatsuDebugState.enableAllLayers();
         send(context, "Reiatsu Shader all atlas layers enabled.");
         return 1;
      }
      // Only layer1, layer2 and layer3 pass the filter. A valid non-layer name such as mask is
      // rejected with UNKNOWN_LAYER, and because this check runs first, soloLayer's
      // IllegalArgumentException is never reached from this command.
      ReiatsuDebugState.Feature feature = ReiatsuDebugState.findFeature(layer)
            .filter(candidate -> candidate == ReiatsuDebugState.Feature.LAYER1
                  || candidate == ReiatsuDebugState.Feature.LAYER2
                  || candidate == ReiatsuDebugState.Feature.LAYER3)
            .orElseThrow(UNKNOWN_LAYER::create);
      // Turns the chosen layer on and the other two layers off, and leaves every non-layer feature
      // unchanged.
      ReiatsuDebugState.soloLayer(feature);
      send(context, "Reiatsu Shader isolated to " + feature.commandName() + '.');
      return 1;
   }

   private static int setBlendMode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      String name = StringArgumentType.getString(context, "mode");
      // additive is also accepted and resolves to the default mode.
      ReiatsuDebugState.BlendMode mode = ReiatsuDebugState.findBlendMode(name).orElseThrow(UNKNOWN_BLEND::create);
      ReiatsuDebugState.setBlendMode(mode);
      send(context, "Reiatsu Shader blend mode set to " + mode.commandName() + '.');
      return 1;
   }

   /**
    * Takes one snapshot so every line describes the same state. The five groups list each of the
    * 21 Feature constants exactly once, so a newly added Feature must be placed in a group here or
    * it will never be shown.
    */
   private static int status(CommandContext<CommandSourceStack> context) {
      ReiatsuDebugState.Snapshot state = ReiatsuDebugState.snapshot();
      send(context, "Reiatsu Shader diagnostics: blend=" + state.blendMode().commandName()
            + " bloom=" + ReiatsuBloomMode.current().commandName());
      send(context, statusLine(state, "passes", ReiatsuDebugState.Feature.MATERIAL,
            ReiatsuDebugState.Feature.OUTLINE, ReiatsuDebugState.Feature.BLOOM));
      send(context, statusLine(state, "sampling", ReiatsuDebugState.Feature.ATLAS,
            ReiatsuDebugState.Feature.LAYER1, ReiatsuDebugState.Feature.LAYER2,
            ReiatsuDebugState.Feature.LAYER3, ReiatsuDebugState.Feature.JITTER));
      send(context, statusLine(state, "motion", ReiatsuDebugState.Feature.MOTION,
            ReiatsuDebugState.Feature.HOTSPOT, ReiatsuDebugState.Feature.DISTORTION,
            ReiatsuDebugState.Feature.PULSE, ReiatsuDebugState.Feature.SPARKLE,
            ReiatsuDebugState.Feature.LIGHT));
      send(context, statusLine(state, "color", ReiatsuDebugState.Feature.FALLOFF,
            ReiatsuDebugState.Feature.ADAPTIVE, ReiatsuDebugState.Feature.HUE,
            ReiatsuDebugState.Feature.CONTRAST, ReiatsuDebugState.Feature.VIBRANCY));
      send(context, statusLine(state, "coverage", ReiatsuDebugState.Feature.MASK,
            ReiatsuDebugState.Feature.ALPHA));
      return 1;
   }

   /**
    * Prints the counters returned by ReiatsuShaderClient.pipelineStats() on three lines and
    * changes no state.
    */
   private static int pipeline(CommandContext<CommandSourceStack> context) {
      ReiatsuFeatureRenderer.PipelineStats stats = ReiatsuShaderClient.pipelineStats();
      send(context, "Reiatsu Shader frame " + stats.frame()
            + ": draws=" + stats.geometryDraws()
            + " sparkles=" + stats.sparkleDraws()
            + " lights=" + stats.lightDraws()
            + " geometryPasses=" + stats.geometryPasses()
            + " postPasses=" + stats.postPasses());
      send(context, "composites: world=" + stats.worldComposites()
            + " firstPerson=" + stats.firstPersonComposites()
            + " gui=" + stats.guiComposites());
      send(context, "targets: cachedOutputs=" + stats.cachedOutputs()
            + " lifetimeAllocations=" + stats.targetAllocations()
            + " bytes=" + stats.targetBytes()
            + " submissions=" + stats.submissions());
      return 1;
   }

   private static String statusLine(ReiatsuDebugState.Snapshot state, String group,
         ReiatsuDebugState.Feature... features) {
      // Builds a line such as "passes: material=on outline=on bloom=off", with the features in the
      // order they were passed.
      List<String> values = new ArrayList<>(features.length);
      for (ReiatsuDebugState.Feature feature : features) {
         values.add(feature.commandName() + '=' + (state.enabled(feature) ? "on" : "off"));
      }
      return group + ": " + String.join(" ", values);
   }

   private static CompletableFuture<Suggestions> suggestFeatures(SuggestionsBuilder builder,
         boolean includeAll) {
      // The list is copied because featureNames() returns a Stream.toList() result, which is
      // unmodifiable and would reject the added "all".
      List<String> names = new ArrayList<>(ReiatsuDebugState.featureNames());
      if (includeAll) {
         names.add("all");
      }
      return SharedSuggestionProvider.suggest(names, builder);
   }

   private static String state(boolean enabled) {
      return enabled ? "enabled" : "disabled";
   }

   /**
    * Passing false sends the message to this source only and does not broadcast it to other
    * operators. The supplier builds the component lazily.
    */
   private static void send(CommandContext<CommandSourceStack> context, String message) {
      context.getSource().sendSuccess(() -> Component.literal(message), false);
   }
}
