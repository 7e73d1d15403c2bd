// Stand-in for the host (net.minecraft.stats): the members the mods call; not the real library.
package net.minecraft.stats;

/** One statistic: its kind and what it counts. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
    /**
     * Plain digits only; the game's stat formats by its formatter, such as time or distance.
     */
    public String format(int value) { return Integer.toString(value); }

    @Override
    public String toString() { return "Stat{type=" + type.getDisplayName().getString() + ", value=" + value + "}"; }
}
