package net.mcreator.bleachcraft.block.furniture;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Handrail style, serialized by its lower-case name; unknown names map to
 * {@link #NONE}. */
public enum RailStyle implements StringRepresentable {
	/** No rail. */
	NONE,
	TIMBER,
	IRON,
	GLASS,
	STEEL,
	STONE;

	@Override
	public String getSerializedName() {
		// Locale.ROOT keeps serialized names the same under any default locale.
		return name().toLowerCase(Locale.ROOT);
	}

	public static RailStyle of(String name) {
		for (RailStyle s : values())
			if (s.getSerializedName().equals(name))
				return s;
		// Null or unknown names give NONE, so this never returns null.
		return NONE;
	}
}
