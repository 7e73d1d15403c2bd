/*
 * Holds one signed loyalty value per faction as an immutable record. get and with switch on the
 * Faction enum, and add, plus and decode all go through with, so every result they produce passes
 * clamp. encode and decode pair the four counters with a character UUID, so stored standing only
 * loads for the character it was written for.
 */
package net.mcreator.bleachcraft.faction;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jspecify.annotations.Nullable;

/**
 * The four faction loyalty counters, each clamped to ±1,000,000.
 */
public record FactionLoyalty(int shinigami, int hollow, int fullbringer, int quincy) {
	public static final FactionLoyalty ZERO = new FactionLoyalty(0, 0, 0, 0);

	/** Per-axis cap: a million loyalty units. */
	public static final int LIMIT = 1_000_000;

	public int get(FactionIdentity.Faction faction) {
		return switch (faction) {
			case SHINIGAMI -> shinigami;
			case HOLLOW -> hollow;
			case FULLBRINGER -> fullbringer;
			case QUINCY -> quincy;
		};
	}

	/**
	 * Clamping happens here, so with(SHINIGAMI, 2_000_000) stores 1,000,000.
	 */
	public FactionLoyalty with(FactionIdentity.Faction faction, int value) {
		int v = clamp(value);
		return switch (faction) {
			case SHINIGAMI -> new FactionLoyalty(v, hollow, fullbringer, quincy);
			case HOLLOW -> new FactionLoyalty(shinigami, v, fullbringer, quincy);
			case FULLBRINGER -> new FactionLoyalty(shinigami, hollow, v, quincy);
			case QUINCY -> new FactionLoyalty(shinigami, hollow, fullbringer, v);
		};
	}

	/** Clamped add; a negative {@code amount} subtracts. */
	public FactionLoyalty add(FactionIdentity.Faction faction, int amount) {
		return with(faction, get(faction) + amount);
	}

	/**
	 * Adds each axis of delta in Faction order and clamps each one on its own; for example,
	 * 900,000 plus 200,000 gives 1,000,000.
	 */
	public FactionLoyalty plus(FactionLoyalty delta) {
		FactionLoyalty out = this;
		for (FactionIdentity.Faction faction : FactionIdentity.Faction.values())
			out = out.add(faction, delta.get(faction));
		return out;
	}

	public boolean isZero() {
		return equals(ZERO);
	}

	static int clamp(int value) {
		return Math.max(-LIMIT, Math.min(LIMIT, value));
	}

	/** Writes the four counters plus the character they belong to. */
	public CompoundTag encode(@Nullable UUID character) {
		var tag = new CompoundTag();
		for (FactionIdentity.Faction faction : FactionIdentity.Faction.values())
			tag.putInt(faction.name(), get(faction));
		// A null character becomes empty here and in decode alike, so a tag saved without a
		// character loads only when no character is active.
		tag.putString("Character", character == null ? "" : character.toString());
		return tag;
	}

	/** Absent or stamped for another character ⇒ ZERO. */
	public static FactionLoyalty decode(@Nullable CompoundTag tag,
			@Nullable UUID activeCharacter) {
		if (tag == null || tag.isEmpty()) return ZERO;
		String saved = tag.getStringOr("Character", "");
		String active = activeCharacter == null ? "" : activeCharacter.toString();
		if (!saved.equals(active)) return ZERO;
		FactionLoyalty out = ZERO;
		for (FactionIdentity.Faction faction : FactionIdentity.Faction.values())
			out = out.with(faction, tag.getIntOr(faction.name(), 0));
		return out;
	}
}
