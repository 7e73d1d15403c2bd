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
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.human.GoteiRecruiter;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;
import net.mcreator.bleachcraft.story.oasis.OasisNpcs;
import net.mcreator.bleachcraft.story.trainee.TraineeNpcs;

import org.jspecify.annotations.Nullable;

/**
 * The named, world-placeable characters: Yume, the three maidens and the other story rosters.
 */
public final class StoryNpcs
{
	/** Yume's own loyalty value. */
	public static final int YUME_OWN_LOYALTY = -100;

	/** The look Yume is placed with. */
	public static final NpcLook YUME_LOOK = new NpcLook(
			false,
			14,
			0x14100E,
			5,
			0x7C6896,
			12,
			-1,
			1.0,
			0xECCCAA,
			"slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain",
			Maiden.Look.Weapon.ZANPAKUTO,
			"Shinigami",
			"",
			0,
			0,
			0xAA96DC,
			0x281E2C,
			0xB6A988,
			0x221D1A,
			List.of("shihakusho_kimono", "shihakusho_hakama"),
			1);

	/** Yume, who is not a maiden. */
	public static final StoryNpcDefinition YUME = new StoryNpcDefinition(
			"yume",
			"bleachcraft.tutorial.speaker.yume",
			"bleachcraft.tutorial.speaker.yume.title",
			NpcKind.BOSS,
			FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI),
			YUME_OWN_LOYALTY,
			YUME_LOOK,
			StoryNpcDefinition.Body.YUME,
			null);

	// The maidens carry their own names, title and look.
	public static final StoryNpcDefinition HOTARU =
			maiden(Maiden.HOTARU, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI));

	public static final StoryNpcDefinition CENIZA =
			maiden(Maiden.CENIZA,
					FactionIdentity.of(FactionIdentity.Faction.HOLLOW, FactionIdentity.SubFaction.ARRANCAR));

	public static final StoryNpcDefinition LIESEL =
			maiden(Maiden.LIESEL, FactionIdentity.of(FactionIdentity.Faction.QUINCY));

	private static final Map<String, StoryNpcDefinition> BY_ID;

	static
	{
		Map<String, StoryNpcDefinition> all = new LinkedHashMap<>();
		// Mutable so the other rosters can be appended.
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
		// Ids must be unique across every roster; a clash fails class loading instead of one NPC
		// quietly replacing another.
		for (StoryNpcDefinition definition : every)
			if (all.put(definition.id(), definition) != null)
				throw new IllegalStateException("Two story NPCs share the id " + definition.id());
		// The map is wrapped unmodifiable so the rosters are fixed after loading; all() and ids()
		// give callers their own copies.
		BY_ID = Collections.unmodifiableMap(all);
	}

	private StoryNpcs()
	{
	}

	/**
	 * The story NPC whose look and voice follow a maiden's: {@link NpcKind#PASSIVE}, with the given
	 * faction and no loyalty.
	 */
	private static StoryNpcDefinition maiden(Maiden maiden, FactionIdentity faction)
	{
		return new StoryNpcDefinition(
				maiden.id(),
				maiden.nameKey(),
				maiden.titleKey(),
				NpcKind.PASSIVE,
				faction,
				0,
				NpcLook.of(maiden.look()),
				StoryNpcDefinition.Body.MAIDEN,
				maiden);
	}

	/**
	 * Look an NPC up by its id, case-insensitively. Returns {@code null} for a missing or unknown id.
	 */
	public static @Nullable StoryNpcDefinition byId(@Nullable String id)
	{
		if (id == null)
			return null;
		// The lookup trims and lowercases with the root locale, so " Yume " finds yume; stored ids
		// have to be lowercase for this to match.
		return BY_ID.get(id.trim().toLowerCase(Locale.ROOT));
	}

	/** Every registered NPC, in registration order. */
	public static List<StoryNpcDefinition> all()
	{
		// A fresh mutable list each call, so callers may change it without touching the registry.
		return new ArrayList<>(BY_ID.values());
	}

	/** Every registered id. */
	public static List<String> ids()
	{
		return List.copyOf(BY_ID.keySet());
	}

	/**
	 * The story NPC for a maiden; a missing maiden counts as Hotaru.
	 */
	public static StoryNpcDefinition of(Maiden maiden)
	{
		// The switch covers every maiden, so a new Maiden constant will not compile until it is
		// mapped here.
		return switch (maiden == null ? Maiden.HOTARU : maiden)
		{
			case HOTARU -> HOTARU;
			case CENIZA -> CENIZA;
			case LIESEL -> LIESEL;
		};
	}
}
