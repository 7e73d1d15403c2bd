package net.mcreator.bleachcraft.faction;

import org.jspecify.annotations.Nullable;

/**
 * What someone is: an optional MAIN faction plus a SUB faction. A null sub
 * is normalised to {@link SubFaction#NONE}.
 */
public record FactionIdentity(@Nullable Faction main, SubFaction sub) {
	/** The empty identity. */
	public static final FactionIdentity NONE = new FactionIdentity(null, SubFaction.NONE);

	public FactionIdentity {
		// Callers may pass a null sub, but sub is never null after construction.
		if (sub == null) sub = SubFaction.NONE;
	}

	public static FactionIdentity of(Faction main) {
		return new FactionIdentity(main, SubFaction.NONE);
	}

	public static FactionIdentity of(Faction main, SubFaction sub) {
		return new FactionIdentity(main, sub);
	}

	public boolean none() {
		// True only when both parts are empty; HUMAN alone does not count as none.
		return main == null && sub == SubFaction.NONE;
	}

	public enum Faction {
		SHINIGAMI, HOLLOW, FULLBRINGER, QUINCY
	}

	public enum SubFaction {
		NONE, VIZARD, ARRANCAR, HUMAN
	}
}
