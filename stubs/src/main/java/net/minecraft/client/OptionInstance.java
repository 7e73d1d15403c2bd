// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** One option: its caption, value set, current value and the callback run when it changes. */
public class OptionInstance<T> {
    public final Component caption;
    public final Function<T, Component> toString;
    private final TooltipSupplier<T> tooltip;
    private final ValueSet<T> values;
    private final T initialValue;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = value -> toString.toString(this.caption, value);
        this.values = values;
        this.initialValue = initialValue;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip, boolean initialValue,
            Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip,
                (caption, value) -> Component.translatable(value ? "options.on" : "options.off"), BOOLEAN_VALUES, initialValue,
                onValueUpdate);
    }

    public static <T> TooltipSupplier<T> noTooltip() { return value -> null; }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
        Tooltip tooltip = Tooltip.create(message);
        return value -> tooltip;
    }

    public T get() { return value; }

    public void set(T next) {
        // An invalid value falls back to the initial value silently here; Minecraft also logs it
        // as an illegal option value.
        T valid = values.validateValue(next).orElse(initialValue);
        if (!valid.equals(value)) {
            value = valid;
            onValueUpdate.accept(valid);
        }
    }

    public ValueSet<T> values() { return values; }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option may take. */
    public interface ValueSet<T> {
        Optional<T> validateValue(T value);
    }

    /** A value set shown as a button that steps through a list. */
    public interface CycleableValueSet<T> extends ValueSet<T> {
        CycleButton.ValueListSupplier<T> valueListSupplier();

        default ValueSetter<T> valueSetter() { return OptionInstance::set; }

        @FunctionalInterface
        interface ValueSetter<T> {
            void set(OptionInstance<T> option, T value);
        }
    }

    /** A value set shown as a slider over 0..1. */
    public interface SliderableValueSet<T> extends ValueSet<T> {
        double toSliderValue(T value);

        T fromSliderValue(double slider);

        default Optional<T> next(T current) { return Optional.empty(); }

        default Optional<T> previous(T current) { return Optional.empty(); }
    }

    /** A value set that can show either way. */
    public interface SliderableOrCyclableValueSet<T> extends CycleableValueSet<T>, SliderableValueSet<T> {
        boolean createCycleButton();
    }

    public static final CycleableValueSet<Boolean> BOOLEAN_VALUES = new CycleableValueSet<>() {
        @Override
        public CycleButton.ValueListSupplier<Boolean> valueListSupplier() { return () -> List.of(Boolean.TRUE, Boolean.FALSE); }

        @Override
        public Optional<Boolean> validateValue(Boolean value) { return Optional.ofNullable(value); }
    };

    /** Whole numbers from min to max, as a slider that steps by one. */
    public record IntRange(int minInclusive, int maxInclusive) implements SliderableValueSet<Integer> {
        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value != null && value >= minInclusive && value <= maxInclusive ? Optional.of(value) : Optional.empty();
        }

        @Override
        public double toSliderValue(Integer value) {
            return maxInclusive == minInclusive ? 0.0 : (value - minInclusive) / (double) (maxInclusive - minInclusive);
        }

        @Override
        public Integer fromSliderValue(double slider) {
            return (int) Math.round(minInclusive + slider * (maxInclusive - minInclusive));
        }

        @Override
        public Optional<Integer> next(Integer current) { return current < maxInclusive ? Optional.of(current + 1) : Optional.empty(); }

        @Override
        public Optional<Integer> previous(Integer current) { return current > minInclusive ? Optional.of(current - 1) : Optional.empty(); }
    }

    /** Doubles from 0 to 1. */
    public enum UnitDouble implements SliderableValueSet<Double> {
        INSTANCE;

        @Override
        public Optional<Double> validateValue(Double value) {
            return value != null && value >= 0.0 && value <= 1.0 ? Optional.of(value) : Optional.empty();
        }

        @Override
        public double toSliderValue(Double value) { return value; }

        @Override
        public Double fromSliderValue(double slider) { return slider; }
    }

    /** A fixed list of values, stepped through by a button. */
    public record Enum<T>(List<T> values) implements CycleableValueSet<T> {
        @Override
        public CycleButton.ValueListSupplier<T> valueListSupplier() { return () -> values; }

        @Override
        public Optional<T> validateValue(T value) { return values.contains(value) ? Optional.of(value) : Optional.empty(); }
    }
}
