/*
 * Builds one fixed catalog of story character definitions when the class loads: Yume's hand-built
 * definition, three maiden definitions derived from their maiden constants, and the lists other
 * story groups supply. These are checked for duplicate ids and frozen into an insertion-ordered,
 * read-only map. Lookups go through that map, and list views are handed out as copies so callers
 * cannot change the catalog.
 */
package net.mcreator.bleachcraft.story.npc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.academy.AcademyNpcs;
import net.mcreator.bleachcraft.story.arcs.ArcNpcs;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Npcs;
import net.mcreator.bleachcraft.story.arcs.hear.HearNpcs;
import net.mcreator.bleachcraft.story.arcs.seat.SeatNpcs;
import net.mcreator.bleachcraft.story.arrancar.ArrancarNpcs;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.human.GoteiRecruiter;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;
import net.mcreator.bleachcraft.story.oasis.OasisNpcs;
import net.mcreator.bleachcraft.story.trainee.TraineeNpcs;

import org.jspecify.annotations.Nullable;

/// The catalog of authored story characters.
///
/// Every one of them is a [StoryNpcDefinition]: an id, name and title keys, a kind, a faction, a
/// loyalty, a look and a body. They are gathered here and looked up by id.
public final class StoryNpcs {
	/// Yume's fixed loyalty.
	public static final int YUME_OWN_LOYALTY = -100;

	/// Yume's own look.
	public static final NpcLook YUME_LOOK = new NpcLook(
			false, 0xE, 0x14100E, 5, 0x7C6896, 12, -1, 1.0, 0xECCCAA, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain",
			Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0, 0xAA96DC, 0x281E2C, 0xB6A988, 0x221D1A, List.of("shihakusho_kimono", "shihakusho_hakama"), 1);

	/**
	 * The maiden slot is null because the YUME body needs no maiden setup when placed.
	 */
	public static final StoryNpcDefinition YUME = new StoryNpcDefinition(
			"yume", "bleachcraft.tutorial.speaker.yume", "bleachcraft.tutorial.speaker.yume.title",
			NpcKind.BOSS, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI),
			YUME_OWN_LOYALTY, YUME_LOOK, StoryNpcDefinition.Body.YUME, null);

	/**
	 * Maiden characters come out passive, with loyalty 0 and a look converted from the maiden's
	 * own.
	 */
	public static final StoryNpcDefinition HOTARU = maiden(Maiden.HOTARU, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI));
	public static final StoryNpcDefinition CENIZA = maiden(Maiden.CENIZA, FactionIdentity.of(FactionIdentity.Faction.HOLLOW, FactionIdentity.SubFaction.ARRANCAR));
	public static final StoryNpcDefinition LIESEL = maiden(Maiden.LIESEL, FactionIdentity.of(FactionIdentity.Faction.QUINCY));

	private static final Map<String, StoryNpcDefinition> BY_ID;
	static {
		// Every authored character, gathered once; two sharing an id is an error.
		Map<String, StoryNpcDefinition> all = new LinkedHashMap<>();
		// The four fields above are declared before this block, so they are already set here. The
		// order of the adds fixes the map order that all() and ids() later return.
		List<StoryNpcDefinition> every = new ArrayList<>(List.of(YUME, HOTARU, CENIZA, LIESEL));
		every.addAll(PocNpcs.ALL);
		every.add(GoteiRecruiter.DEFINITION);
		every.addAll(AcademyNpcs.ALL);
		every.addAll(ArcNpcs.ALL);
		every.addAll(TraineeNpcs.ALL);
		every.addAll(OasisNpcs.ALL);
		every.addAll(Arc6Npcs.ALL);
		every.addAll(HearNpcs.ALL);
		every.addAll(SeatNpcs.ALL);
		every.addAll(ArrancarNpcs.ALL);
		for (StoryNpcDefinition definition : every) {
			// put returns the earlier definition for a repeated id, so a non-null result means a
			// clash. Throwing here fails class initialisation, and the catalog is then unusable.
			if (all.put(definition.id(), definition) != null)
				throw new IllegalStateException("Two story NPCs share the id " + definition.id());
		}
		BY_ID = Collections.unmodifiableMap(all);
	}

	private StoryNpcs() {}

	private static StoryNpcDefinition maiden(Maiden maiden, FactionIdentity faction) {
		return new StoryNpcDefinition(maiden.id(), maiden.nameKey(), maiden.titleKey(),
				NpcKind.PASSIVE, faction, 0, NpcLook.of(maiden.look()),
				StoryNpcDefinition.Body.MAIDEN, maiden);
	}

	public static @Nullable StoryNpcDefinition byId(@Nullable String id) {
		// Only the query is trimmed and lower-cased, so " YUME " finds an entry stored as "yume".
		// A null id returns null without touching the map.
		return id == null ? null : BY_ID.get(id.trim().toLowerCase(Locale.ROOT));
	}

	public static List<StoryNpcDefinition> all() {
		// Returns a fresh mutable list, while ids() returns an unmodifiable copy.
		return new ArrayList<>(BY_ID.values());
	}

	public static List<String> ids() {
		return List.copyOf(BY_ID.keySet());
	}

	/// The definition for a given maiden; null counts as Hotaru.
	public static StoryNpcDefinition of(Maiden maiden) {
		// The switch has no default, so it compiles only because it covers every maiden constant.
		return switch (maiden == null ? Maiden.HOTARU : maiden) {
			case HOTARU -> HOTARU;
			case CENIZA -> CENIZA;
			case LIESEL -> LIESEL;
		};
	}
}
