/*
 * Defines the academy cast as id constants, builds each appearance through the two look helpers,
 * and wraps each in a Shinigami story definition through human. ALL lists the fifteen definitions;
 * IDS is derived from ALL in a static block, and a second static block fills PROFILES with a brain
 * profile for each of those fifteen ids. The static blocks rely on Java's top-to-bottom
 * initializer order, since both read fields declared above them. The public lookups profile,
 * isAcademy and fighter all accept null and answer null or false for it.
 */
package net.mcreator.bleachcraft.story.academy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;

import org.jspecify.annotations.Nullable;

/**
 * The Academy arc's cast: look, story definition and brain profile for each NPC.
 */
public final class AcademyNpcs {

	/**
	 * RECRUITER is declared here but has no definition in ALL, so it is not in IDS and has no
	 * profile.
	 */
	public static final String YAMAMOTO = "yamamoto";
	public static final String ONABARA = "onabara";
	public static final String HISAGI = "hisagi";
	public static final String KIRA = "kira";
	public static final String RENJI = "renji";
	public static final String HINAMORI = "hinamori";
	public static final String UKITAKE = "ukitake";
	public static final String ISANE = "isane";
	public static final String TOMOE = "tomoe";
	public static final String DAICHI = "daichi";
	public static final String SENA = "sena";
	public static final String GATEKEEPER = "academy_gatekeeper";
	public static final String KOTARO = "kotaro";
	public static final String AYA = "aya";
	public static final String JIN = "jin";
	public static final String RECRUITER = "gotei_recruiter";

	// Outfit slot strings.
	private static final String SHIHAKUSHO =
		"slots|torso=shihakusho_kimono;legs=shihakusho_hakama";
	private static final String SLEEVELESS =
		"slots|torso=shihakusho_sleeveless;legs=shihakusho_hakama";
	private static final String CAPTAIN =
		"slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain";
	private static final String TRAINEE =
		"slots|torso=trainee_kimono;legs=trainee_hakama";

	/**
	 * Every look built by the helpers below carries this weapon; no caller can pick another.
	 */
	private static final Maiden.Look.Weapon KATANA = Maiden.Look.Weapon.ZANPAKUTO;
	/**
	 * D is passed for every NpcLook argument the helpers leave unset, including tattoo in the
	 * shorter overload.
	 */
	private static final int D = -1;

	private static NpcLook look(boolean female, int hair, int hairRgb, int eyes, int eyeRgb,
								int mouth, int skinRgb, String slots, String rank,
								int squad, int sheath) {
		// The eleven-argument overload has no tattoo and forwards D in its place. Yamamoto, Hisagi
		// and Renji call the twelve-argument form, with tattoo values 15, 12 and 14.
		return look(female, hair, hairRgb, eyes, eyeRgb, mouth, D, skinRgb, slots, rank, squad, sheath);
	}

	private static NpcLook look(boolean female, int hair, int hairRgb, int eyes, int eyeRgb,
								int mouth, int tattoo, int skinRgb, String slots, String rank,
								int squad, int sheath) {
		// Scale 1.0, the weapon, the "Shinigami" string and the empty list are fixed here.
		// Colours, outfit slots, rank, squad and sheath come from the caller.
		return new NpcLook(female, hair, hairRgb, eyes, eyeRgb, mouth, tattoo, 1.0,
			skinRgb, slots, KATANA, "Shinigami", rank, 0, 0, D, sheath, D, D, List.of(), 0, squad);
	}

	// ---------------------------------------------------------------- Teachers

	/** Head Captain Yamamoto. */
	public static final NpcLook YAMAMOTO_LOOK = look(false, 6, 14341838, 36, 2762274, 38, 15, 14266252,
		CAPTAIN, "Head Captain", 1, 2760214);
	/**
	 * The eleven-number looks use the no-tattoo overload. The empty rank string is passed as given
	 * for the untitled staff.
	 */
	public static final NpcLook ONABARA_LOOK = look(false, 30, 1972758, 1, 3812386, 12, 14859416, SHIHAKUSHO, "", 0, 2236446);
	public static final NpcLook HISAGI_LOOK = look(false, 0, 1315864, 27, 4869208, 29, 12, 15123104, SLEEVELESS, "Lieutenant", 9, 1842210);
	public static final NpcLook KIRA_LOOK = look(false, 29, 15259796, 24, 6979232, 14, 15783612, SHIHAKUSHO, "Lieutenant", 3, 2764346);
	public static final NpcLook RENJI_LOOK = look(false, 28, 12592682, 32, 6960164, 34, 14, 15122072, SHIHAKUSHO, "Lieutenant", 6, 3807770);
	public static final NpcLook HINAMORI_LOOK = look(true, 2, 2760216, 2, 5913128, 27, 16046272, SHIHAKUSHO, "Lieutenant", 5, 3023400);
	public static final NpcLook UKITAKE_LOOK = look(false, 1, 15263976, 33, 6978138, 35, 16769220, CAPTAIN, "Captain", 13, 1976868);
	public static final NpcLook ISANE_LOOK = look(true, 3, 13159640, 2, 6974072, 27, 15914692, SHIHAKUSHO, "Lieutenant", 4, 2763316);

	/**
	 * Hisagi and Renji are NEUTRAL among the teachers; every other teacher is PASSIVE.
	 */
	public static final StoryNpcDefinition YAMAMOTO_NPC = human(YAMAMOTO, NpcKind.PASSIVE, YAMAMOTO_LOOK);
	public static final StoryNpcDefinition ONABARA_NPC = human(ONABARA, NpcKind.PASSIVE, ONABARA_LOOK);
	public static final StoryNpcDefinition HISAGI_NPC = human(HISAGI, NpcKind.NEUTRAL, HISAGI_LOOK);
	public static final StoryNpcDefinition KIRA_NPC = human(KIRA, NpcKind.PASSIVE, KIRA_LOOK);
	public static final StoryNpcDefinition RENJI_NPC = human(RENJI, NpcKind.NEUTRAL, RENJI_LOOK);
	public static final StoryNpcDefinition HINAMORI_NPC = human(HINAMORI, NpcKind.PASSIVE, HINAMORI_LOOK);
	public static final StoryNpcDefinition UKITAKE_NPC = human(UKITAKE, NpcKind.PASSIVE, UKITAKE_LOOK);
	public static final StoryNpcDefinition ISANE_NPC = human(ISANE, NpcKind.PASSIVE, ISANE_LOOK);

	// --------------------------------------------------------------- Students

	public static final NpcLook TOMOE_LOOK = look(true, 8, 2366000, 23, 6965898, 13, 16178376, TRAINEE, "Academy Student", 0, 2760246);
	public static final NpcLook DAICHI_LOOK = look(false, 18, 4861470, 18, 4862496, 6, 14067840, TRAINEE, "Academy Student", 0, 3811866);
	public static final NpcLook SENA_LOOK = look(true, 22, 6958622, 17, 5916208, 5, 15782068, TRAINEE, "Academy Student", 0, 3808798);
	public static final NpcLook GATEKEEPER_LOOK = look(false, 12, 4868682, 10, 3815994, 21, 14200972, SHIHAKUSHO, "", 0, 2236962);
	public static final NpcLook KOTARO_LOOK = look(false, 17, 1710622, 16, 3816004, 4, 15255204, TRAINEE, "Academy Student", 0, 1973796);
	public static final NpcLook AYA_LOOK = look(true, 13, 3810328, 9, 5914672, 23, 15913660, TRAINEE, "Academy Student", 0, 2760218);
	public static final NpcLook JIN_LOOK = look(false, 15, 2235416, 14, 4864560, 3, 14727316, TRAINEE, "Academy Student", 0, 2761248);

	/**
	 * Daichi, Sena and Jin are the NEUTRAL students; the rest are PASSIVE.
	 */
	public static final StoryNpcDefinition TOMOE_NPC = human(TOMOE, NpcKind.PASSIVE, TOMOE_LOOK);
	public static final StoryNpcDefinition DAICHI_NPC = human(DAICHI, NpcKind.NEUTRAL, DAICHI_LOOK);
	public static final StoryNpcDefinition SENA_NPC = human(SENA, NpcKind.NEUTRAL, SENA_LOOK);
	public static final StoryNpcDefinition GATEKEEPER_NPC = human(GATEKEEPER, NpcKind.PASSIVE, GATEKEEPER_LOOK);
	public static final StoryNpcDefinition KOTARO_NPC = human(KOTARO, NpcKind.PASSIVE, KOTARO_LOOK);
	public static final StoryNpcDefinition AYA_NPC = human(AYA, NpcKind.PASSIVE, AYA_LOOK);
	public static final StoryNpcDefinition JIN_NPC = human(JIN, NpcKind.NEUTRAL, JIN_LOOK);

	/**
	 * This order decides the iteration order of IDS, because the LinkedHashSet keeps insertion
	 * order.
	 */
	public static final List<StoryNpcDefinition> ALL = List.of(
		YAMAMOTO_NPC, ONABARA_NPC, HISAGI_NPC, KIRA_NPC, RENJI_NPC, HINAMORI_NPC, UKITAKE_NPC,
		ISANE_NPC, TOMOE_NPC, DAICHI_NPC, SENA_NPC, GATEKEEPER_NPC, KOTARO_NPC, AYA_NPC, JIN_NPC);

	/** Ids of every academy NPC definition. */
	public static final Set<String> IDS;
	static {
		// This block must stay below ALL. Moved above it, the loop would read a still-null list
		// and throw during class initialization.
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		// A repeated id in ALL would collapse to one entry here, so IDS can hold fewer ids than
		// ALL has definitions.
		for (StoryNpcDefinition def : ALL) {
			ids.add(def.id());
		}
		// Wrapped read-only so callers cannot add ids to the set isAcademy checks.
		IDS = Collections.unmodifiableSet(ids);
	}

	// ---------------------------------------------------------------- Brains

	/** Dialogue ids live under {@code academy_<short>}. */
	public static String dialogue(String short_) {
		// dialogue("hisagi") gives "academy_hisagi", and dialogue("academy_hisagi") returns its
		// input unchanged. Applying it twice therefore never doubles the prefix.
		return short_.startsWith("academy_") ? short_ : "academy_" + short_;
	}

	/**
	 * Maps an NPC id to its brain profile. It is filled once in the static block below and read
	 * only through profile.
	 */
	private static final Map<String, PocNpcs.Profile> PROFILES = new LinkedHashMap<>();

	static {
		// Insertion follows ALL's order, and each of the fifteen ids gets exactly one profile. Any
		// id not listed here yields null from profile.
		passive(YAMAMOTO);
		passive(ONABARA);
		PROFILES.put(HISAGI, new PocNpcs.Profile(HISAGI, PocNpcs.Brain.SHINIGAMI_PATROL,
			dialogue("hisagi"), 120, 0.28));
		passive(KIRA);
		PROFILES.put(RENJI, new PocNpcs.Profile(RENJI, PocNpcs.Brain.SHINIGAMI_PATROL,
			dialogue("renji"), 90, 0.28));
		passive(HINAMORI);
		passive(UKITAKE);
		passive(ISANE);
		passive(TOMOE);
		PROFILES.put(DAICHI, new PocNpcs.Profile(DAICHI, PocNpcs.Brain.HAKUDA,
			dialogue("daichi"), 60, 0.25));
		PROFILES.put(SENA, new PocNpcs.Profile(SENA, PocNpcs.Brain.SHINIGAMI_PATROL,
			dialogue("sena"), 70, 0.27));
		passive(GATEKEEPER);
		// Kotaro and Aya both use the literal "academy_senior" rather than dialogue(id). They
		// share one dialogue instead of academy_kotaro and academy_aya.
		PROFILES.put(KOTARO, new PocNpcs.Profile(KOTARO, PocNpcs.Brain.PASSIVE,
			"academy_senior", 20, 0.25));
		PROFILES.put(AYA, new PocNpcs.Profile(AYA, PocNpcs.Brain.PASSIVE,
			"academy_senior", 20, 0.25));
		PROFILES.put(JIN, new PocNpcs.Profile(JIN, PocNpcs.Brain.SHINIGAMI_PATROL,
			dialogue("jin"), 70, 0.27));
	}

	private AcademyNpcs() {
	}

	/**
	 * Every id given here gets the PASSIVE brain, its academy_<id> dialogue, 20 and 0.25. A later
	 * put for the same id would replace this entry.
	 */
	private static void passive(String id) {
		PROFILES.put(id, new PocNpcs.Profile(id, PocNpcs.Brain.PASSIVE, dialogue(id), 20, 0.25));
	}

	/** A Shinigami-faction human NPC with lang keys under {@code bleachcraft.npc.<id>}. */
	private static StoryNpcDefinition human(String id, NpcKind kind, NpcLook look) {
		// For "kira" this yields keys "bleachcraft.npc.kira.name" and
		// "bleachcraft.npc.kira.title", the Shinigami faction, 0, a HUMAN body and null as the
		// last argument.
		return new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name",
			"bleachcraft.npc." + id + ".title", kind, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI),
			0, look, StoryNpcDefinition.Body.HUMAN, null);
	}

	public static PocNpcs.@Nullable Profile profile(@Nullable String id) {
		// A null id returns null without touching the map; an unknown id also returns null through
		// get.
		return id == null ? null : PROFILES.get(id);
	}

	public static boolean isAcademy(@Nullable String id) {
		// Membership follows IDS only, so isAcademy("gotei_recruiter") is false even though
		// RECRUITER is a constant here.
		return id != null && IDS.contains(id);
	}

	/** Academy NPCs that fight. */
	public static boolean fighter(@Nullable String id) {
		// Calling equals on the constants makes a null id answer false. The check is a fixed list
		// independent of PROFILES: Daichi has the HAKUDA brain and NEUTRAL kind but is not a
		// fighter here.
		return HISAGI.equals(id) || RENJI.equals(id) || SENA.equals(id) || JIN.equals(id);
	}
}
