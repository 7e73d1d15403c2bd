package net.mcreator.bleachcraft.faction;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.faction.FactionIdentity.Faction;
import net.mcreator.bleachcraft.faction.FactionIdentity.SubFaction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Entity -> faction identity resolution. Players resolve by their race,
 * {@link FactionMember} entities by their own declaration, and any other entity
 * by the assignment for its type id.
 */
public final class Factions {
	private Factions() {
	}

	/** The canonical identity of any entity (players included). */
	public static FactionIdentity of(@Nullable Entity entity) {
		if (entity == null) return FactionIdentity.NONE;
		// Players are matched first, so a player that also implements FactionMember still resolves
		// by race.
		if (entity instanceof Player player) return ofPlayer(player);
		if (entity instanceof FactionMember member) {
			FactionIdentity declared = member.factionIdentity();
			return declared == null ? FactionIdentity.NONE : declared;
		}
		// Entities that are neither players nor members fall back to their type id, which may be
		// null.
		return FactionAssignments.of(typeId(entity)).identity();
	}

	/**
	 * The entity's standing in its own main faction; 0 when it has no main.
	 * Used as the victim's own loyalty in the kill rules.
	 */
	public static int ownFactionLoyalty(@Nullable Entity entity) {
		if (entity == null) return 0;
		if (entity instanceof ServerPlayer sp) {
			// Players read their effective standing, so ignored negatives count as 0.
			FactionIdentity id = ofPlayer(sp);
			Faction main = FactionStandingRules.mainOf(id);
			// For a player victim, the renegade test uses this clamped value, so a pure Hollow
			// never counts as a renegade.
			return main == null ? 0 : FactionStandingRules.effective(id, FactionStanding.get(sp), main);
		}
		if (entity instanceof FactionMember member) return member.ownFactionLoyalty();
		return FactionAssignments.of(typeId(entity)).ownFactionLoyalty();
	}

	/**
	 * Identity of a player without a finished character or with a human race:
	 * no main faction, human sub-faction.
	 */
	public static final FactionIdentity LOST_SOUL = new FactionIdentity(null, SubFaction.HUMAN);

	/**
	 * A player's attribution identity, read from the persisted race vocabulary. Vizards are read as
	 * {@code SHINIGAMI + VIZARD}.
	 */
	public static FactionIdentity ofPlayer(Player player) {
		// Players whose character isn't complete count as lost souls.
		if (player instanceof ServerPlayer sp && !characterComplete(sp)) return LOST_SOUL;
		BleachcraftModVariables.PlayerVariables v =
				BleachcraftModVariables.get(player);
		// Without player variables the identity is NONE, so kills give no change.
		return v == null ? FactionIdentity.NONE
				: ofRace(v.Race, v.Rank, v.ArrancarStage, v.VizardUnlocked);
	}

	/** The race-string half of {@link #ofPlayer}. */
	public static FactionIdentity ofRace(@Nullable String race, @Nullable String rank,
			double arrancarStage, boolean vizardUnlocked) {
		String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
		// Substring tests come before the resolver, so any race containing "vizard" or "fullbring"
		// wins regardless of rank or stage.
		if (r.contains("vizard")) {
			return FactionIdentity.of(Faction.SHINIGAMI, SubFaction.VIZARD);
		}
		if (r.contains("fullbring")) {
			return FactionIdentity.of(Faction.FULLBRINGER);
		}
		// Otherwise go by the effective race, which takes the arrancar stage into account.
		return switch (RaceStateResolver.resolveEffectiveRace(race, rank, arrancarStage)) {
			case "shinigami" -> vizardUnlocked
					? FactionIdentity.of(Faction.SHINIGAMI, SubFaction.VIZARD)
					: FactionIdentity.of(Faction.SHINIGAMI);
			case "arrancar" -> FactionIdentity.of(Faction.HOLLOW, SubFaction.ARRANCAR);
			case "hollow" -> FactionIdentity.of(Faction.HOLLOW);
			case "quincy" -> FactionIdentity.of(Faction.QUINCY);
			// An empty or human race maps to LOST_SOUL, which the rules treat as a human victim.
			case "human", "" -> LOST_SOUL;
			default -> FactionIdentity.NONE;
		};
	}

	/**
	 * True when the player has no active character slot, the active slot is
	 * empty, or its character creation is complete; false while creation is
	 * unfinished or when the slot data can't be read.
	 */
	static boolean characterComplete(ServerPlayer sp) {
		try {
			var slots = CharacterSlotsSavedData.get(sp.level())
					.get(sp.getUUID());
			// With no slots or no active slot the player is treated as complete and read by race.
			if (slots == null || slots.activeSlot() < 0) return true;
			var snap = slots.slot(slots.activeSlot());
			return snap == null || !snap.occupied()
					|| snap.creationStage() == CharacterSlotSnapshot.CreationStage.COMPLETE;
		} catch (RuntimeException unreadable) {
			// An unreadable slot makes the player a lost soul rather than failing the death event.
			return false;
		}
	}

	static @Nullable String typeId(Entity entity) {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		// A null id lets FactionAssignments decide the identity for an unregistered type.
		return id == null ? null : id.toString();
	}
}
