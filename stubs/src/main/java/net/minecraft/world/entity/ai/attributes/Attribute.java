// Stand-in for the host (net.minecraft.world.entity.ai.attributes): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.attributes;

/** A number an entity has (health, speed, ...), with its default and bounds. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public double sanitizeValue(double value) {
        // Missing and NaN values fall to min and others are held within min to max here, as in
        // Minecraft's RangedAttribute; there the base Attribute returns the value unchanged.
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }

    @Override
    public String toString() { return descriptionId; }
}
