package net.mcreator.bleachcraft.worldgen.hueco.ruins;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * Hueco Mundo ruin kinds. Standalone kinds are built by
 * {@link HuecoDecorFeature}; structure kinds are skipped there.
 */
public enum HuecoRuinKind implements StringRepresentable {
	/**
	 * The columns are id, structure flag, radius and maxRelief.
	 */
	SHARDS("shards", false, 11, 0),
	SLABS("slabs", false, 9, 0),
	FALLEN_TREE("fallen_tree", false, 13, 0),
	SMALL_TREE("small_tree", false, 7, 0),
	MONOLITH("monolith", true, 9, 10),
	COLONNADE("colonnade", true, 19, 10),
	BURIED_BOX("buried_box", true, 33, 10),
	ARCH("arch", true, 18, 22),
	TOWER_STUMP("tower_stump", true, 17, 10),
	DOME_SHELL("dome_shell", true, 19, 10),
	WALL_GATE("wall_gate", true, 25, 10),
	FALLEN_TOWER("fallen_tower", true, 36, 12),
	CORRIDOR("corridor", true, 21, 10),
	SUNKEN_PLAZA("sunken_plaza", true, 18, 8);

	/**
	 * The codec reads and writes the id string, not the constant name.
	 */
	public static final Codec<HuecoRuinKind> CODEC = StringRepresentable.fromEnum(HuecoRuinKind::values);

	private final String id;
	/** Whether the kind is a structure rather than a decor feature ruin. */
	public final boolean structure;
	/** Horizontal reach in blocks, added to the feature's origin reserve. */
	public final int radius;
	public final int maxRelief;

	HuecoRuinKind(String id, boolean structure, int radius, int maxRelief) {
		this.id = id;
		this.structure = structure;
		this.radius = radius;
		this.maxRelief = maxRelief;
	}

	/**
	 * The scan is linear over all kinds. An unknown id returns the fallback as given, null
	 * included.
	 */
	public static HuecoRuinKind byId(String id, HuecoRuinKind fallback) {
		for (HuecoRuinKind k : values()) if (k.id.equals(id)) return k;
		return fallback;
	}

	@Override
	public String getSerializedName() {
		return id;
	}
}
