// Stand-in for the host (net.minecraft.client.gui.components): the members the mods call; not the real library.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A button that steps through a list of values; Shift steps backwards. */
public class CycleButton<T> extends AbstractButton {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private T value;

    public CycleButton(int x, int y, int width, int height, Component caption, List<T> values, T value,
            Function<T, Component> valueText) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.values = values;
        this.valueText = valueText;
        setValue(value);
    }

    public T getValue() { return value; }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.empty().append(caption).append(": ").append(valueText.apply(value)));
    }

    @Override
    public void onPress(InputWithModifiers input) {
        int at = Math.max(0, values.indexOf(value));
        setValue(values.get(Math.floorMod(at + (input.hasShiftDown() ? -1 : 1), values.size())));
    }

    /** The values a cycling option offers. */
    @FunctionalInterface
    public interface ValueListSupplier<T> {
        List<T> getSelectedList();
    }
}
