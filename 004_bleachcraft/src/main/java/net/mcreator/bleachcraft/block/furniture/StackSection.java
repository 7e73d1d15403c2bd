package net.mcreator.bleachcraft.block.furniture;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Where a block sits inside a vertical stack of connecting blocks.
 */
public enum StackSection implements StringRepresentable {
    SINGLE,
    BOTTOM,
    MIDDLE,
    TOP;

    public static final EnumProperty<StackSection> PROPERTY =
            EnumProperty.create("section", StackSection.class);

    /** The section for a block that does/does not connect below / above. */
    public static StackSection of(boolean down, boolean up) {
        // For example, of(false, true) gives BOTTOM, a block that connects only upward.
        return down && up ? MIDDLE : up ? BOTTOM : down ? TOP : SINGLE;
    }

    @Override
    public String getSerializedName() {
        // Values are stored in the blockstate in lowercase, such as "middle".
        return name().toLowerCase(Locale.ROOT);
    }
}
