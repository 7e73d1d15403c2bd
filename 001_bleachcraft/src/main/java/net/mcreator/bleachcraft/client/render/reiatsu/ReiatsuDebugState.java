/*
 * Holds the current Reiatsu shader diagnostic settings as one immutable Snapshot inside an
 * AtomicReference: a bit mask with one bit per Feature, at the enum ordinal, plus a BlendMode.
 * Each mutator builds a new Snapshot from the current one through updateAndGet and returns it, so
 * the caller gets exactly the state its change produced. Readers see either the old snapshot or
 * the new one, never a partial update. Name lookups lowercase the input and map one alias each
 * before matching command names. The defaults are every feature on with the DEFAULT blend mode.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class ReiatsuDebugState {
   /**
    * With 21 features this is (1 << 21) - 1 = 2097151, the low 21 bits. The int mask can hold at
    * most 31 features, because at 32 the shift wraps and the value becomes 0. This field must stay
    * declared above CURRENT, since defaults() and the Snapshot constructor read it during class
    * initialization and would see 0, turning every feature off.
    */
   private static final int ALL_FEATURES = (1 << ReiatsuDebugState.Feature.values().length) - 1;
   private static final AtomicReference<ReiatsuDebugState.Snapshot> CURRENT = new AtomicReference<>(
         ReiatsuDebugState.Snapshot.defaults());
   /**
    * The names are computed once in enum order. Stream.toList() makes the list unmodifiable, so
    * callers must copy it before adding entries.
    */
   private static final List<String> FEATURE_NAMES = Arrays.stream(ReiatsuDebugState.Feature.values())
         .map(ReiatsuDebugState.Feature::commandName).toList();
   private static final List<String> BLEND_MODE_NAMES = Arrays.stream(ReiatsuDebugState.BlendMode.values())
         .map(ReiatsuDebugState.BlendMode::commandName).toList();

   private ReiatsuDebugState() {
   }

   public static ReiatsuDebugState.Snapshot snapshot() {
      return CURRENT.get();
   }

   public static ReiatsuDebugState.Snapshot reset() {
      ReiatsuDebugState.Snapshot defaults = ReiatsuDebugState.Snapshot.defaults();
      CURRENT.set(defaults);
      return defaults;
   }

   public static ReiatsuDebugState.Snapshot set(ReiatsuDebugState.Feature feature, boolean enabled) {
      Objects.requireNonNull(feature, "feature");
      // updateAndGet may rerun the lambda under contention, so the lambda must have no side
      // effects. Snapshot.with only builds a new record.
      return CURRENT.updateAndGet(current -> current.with(feature, enabled));
   }

   public static ReiatsuDebugState.Snapshot toggle(ReiatsuDebugState.Feature feature) {
      Objects.requireNonNull(feature, "feature");
      // The flip reads the bit from the same value it replaces, so two concurrent toggles cannot
      // both act on the old state.
      return CURRENT.updateAndGet(current -> current.with(feature, !current.enabled(feature)));
   }

   public static ReiatsuDebugState.Snapshot setAll(boolean enabled) {
      // 0 clears every bit and ALL_FEATURES sets every bit. The blend mode is kept either way.
      return CURRENT.updateAndGet(current -> current.withMask(enabled ? ALL_FEATURES : 0));
   }

   public static ReiatsuDebugState.Snapshot soloLayer(ReiatsuDebugState.Feature layer) {
      // Anything but the three layer features is rejected. This includes null, because null fails
      // all three comparisons.
      if (layer != ReiatsuDebugState.Feature.LAYER1
            && layer != ReiatsuDebugState.Feature.LAYER2
            && layer != ReiatsuDebugState.Feature.LAYER3) {
         throw new IllegalArgumentException(layer + " is not a Reiatsu Shader layer");
      }
      // Each with call turns a layer on only when it is the chosen one, so exactly one of the
      // three bits ends up set.
      return CURRENT.updateAndGet(current -> current
            .with(ReiatsuDebugState.Feature.LAYER1, layer == ReiatsuDebugState.Feature.LAYER1)
            .with(ReiatsuDebugState.Feature.LAYER2, layer == ReiatsuDebugState.Feature.LAYER2)
            .with(ReiatsuDebugState.Feature.LAYER3, layer == ReiatsuDebugState.Feature.LAYER3));
   }

   public static ReiatsuDebugState.Snapshot enableAllLayers() {
      return CURRENT.updateAndGet(current -> current
            .with(ReiatsuDebugState.Feature.LAYER1, true)
            .with(ReiatsuDebugState.Feature.LAYER2, true)
            .with(ReiatsuDebugState.Feature.LAYER3, true));
   }

   public static ReiatsuDebugState.Snapshot setBlendMode(ReiatsuDebugState.BlendMode blendMode) {
      Objects.requireNonNull(blendMode, "blendMode");
      return CURRENT.updateAndGet(current -> current.withBlendMode(blendMode));
   }

   public static Optional<ReiatsuDebugState.Feature> findFeature(String commandName) {
      // A null name becomes an empty string, which matches no command name, so the result is an
      // empty Optional.
      String normalized = normalize(commandName);
      // alpha is an alias for ALPHA, whose command name is alpha_weight. The alias is not in
      // featureNames().
      if ("alpha".equals(normalized)) {
         return Optional.of(ReiatsuDebugState.Feature.ALPHA);
      }
      return Arrays.stream(ReiatsuDebugState.Feature.values())
            .filter(feature -> feature.commandName().equals(normalized))
            .findFirst();
   }

   public static Optional<ReiatsuDebugState.BlendMode> findBlendMode(String commandName) {
      String normalized = normalize(commandName);
      // additive maps to DEFAULT. It is not a listed blend mode name.
      if ("additive".equals(normalized)) {
         return Optional.of(ReiatsuDebugState.BlendMode.DEFAULT);
      }
      return Arrays.stream(ReiatsuDebugState.BlendMode.values())
            .filter(mode -> mode.commandName().equals(normalized))
            .findFirst();
   }

   public static List<String> featureNames() {
      return FEATURE_NAMES;
   }

   public static List<String> blendModeNames() {
      return BLEND_MODE_NAMES;
   }

   private static String normalize(String value) {
      // Locale.ROOT makes the lowercasing independent of the user's locale, so names match the
      // same way everywhere.
      return value == null ? "" : value.toLowerCase(Locale.ROOT);
   }

   public static enum BlendMode {
      DEFAULT("default"),
      TRANSLUCENT("translucent");

      private final String commandName;

      private BlendMode(String commandName) {
         this.commandName = commandName;
      }

      public String commandName() {
         return this.commandName;
      }
   }

   /**
    * Bit positions come from declaration order through ordinal(), so inserting or reordering
    * constants changes which bit each one uses.
    */
   public static enum Feature {
      MATERIAL("material"),
      OUTLINE("outline"),
      BLOOM("bloom"),
      ATLAS("atlas"),
      LAYER1("layer1"),
      LAYER2("layer2"),
      LAYER3("layer3"),
      MOTION("motion"),
      JITTER("jitter"),
      HOTSPOT("hotspot"),
      FALLOFF("falloff"),
      ADAPTIVE("adaptive"),
      HUE("hue"),
      CONTRAST("contrast"),
      VIBRANCY("vibrancy"),
      PULSE("pulse"),
      DISTORTION("distortion"),
      SPARKLE("sparkle"),
      LIGHT("light"),
      MASK("mask"),
      ALPHA("alpha_weight");

      private final String commandName;

      private Feature(String commandName) {
         this.commandName = commandName;
      }

      public String commandName() {
         return this.commandName;
      }

      private int mask() {
         // Example: LAYER1 has ordinal 4, so its bit is 1 << 4 = 16.
         return 1 << this.ordinal();
      }
   }

   public static record Snapshot(
         int enabledMask,
         ReiatsuDebugState.BlendMode blendMode) {

      public Snapshot {
         // Bits above the last feature are dropped, so any mask passed in, even -1, is trimmed to
         // the defined features. This keeps allEnabled() exact.
         enabledMask &= ALL_FEATURES;
         blendMode = Objects.requireNonNull(blendMode, "blendMode");
      }

      public static ReiatsuDebugState.Snapshot defaults() {
         return new ReiatsuDebugState.Snapshot(ALL_FEATURES, ReiatsuDebugState.BlendMode.DEFAULT);
      }

      public boolean enabled(ReiatsuDebugState.Feature feature) {
         return (this.enabledMask & feature.mask()) != 0;
      }

      public boolean allEnabled() {
         // True only when every defined bit is set. A single feature turned off makes it false.
         return this.enabledMask == ALL_FEATURES;
      }

      private ReiatsuDebugState.Snapshot with(ReiatsuDebugState.Feature feature, boolean enabled) {
         // OR sets the feature's bit, and AND with its complement clears it, leaving the other
         // bits alone. Example: mask 31 with LAYER1 (16) disabled becomes 15.
         int mask = enabled ? this.enabledMask | feature.mask() : this.enabledMask & ~feature.mask();
         return new ReiatsuDebugState.Snapshot(mask, this.blendMode);
      }

      private ReiatsuDebugState.Snapshot withMask(int mask) {
         return new ReiatsuDebugState.Snapshot(mask, this.blendMode);
      }

      private ReiatsuDebugState.Snapshot withBlendMode(ReiatsuDebugState.BlendMode mode) {
         return new ReiatsuDebugState.Snapshot(this.enabledMask, mode);
      }
   }
}
