/*
 * Declares the sound events of the bleachcraft namespace as deferred registry entries and hands
 * the resulting holders to the rest of the mod. Every constant, list element and map value goes
 * through sound(). sound() adds a named entry to the one SOUNDS register, with a supplier that
 * calls event() only when the registry is filled; event() then asks BleachSoundRanges whether that
 * name has a fixed audible range. Large families of related names are built from string arrays by
 * small loops that add a per-group prefix and keep the holders in read-only maps keyed by the
 * short name. All registration happens during static initialization in source order, so SOUNDS
 * must stay above every field that calls sound(), and each array must stay above the map built
 * from it.
 */
package net.mcreator.bleachcraft.registry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static-only class whose field initializers do all the work: loading the class runs them top to
 * bottom and queues every entry on SOUNDS in one pass. A DeferredRegister records names at once
 * but creates values lazily. So touching any field here queues the whole set, while the SoundEvent
 * objects only exist once the register is attached to the mod event bus and NeoForge populates the
 * sound-event registry.
 */
public final class BleachSounds {
	/**
	 * The one register for the class, bound to the sound-event registry and the bleachcraft
	 * namespace, so every name given to sound() becomes the id bleachcraft:<name>. It has to be
	 * the first static field. Static fields initialize in textual order, and any field above it
	 * that called sound() would find SOUNDS still null and fail class initialization with a
	 * NullPointerException. DeferredRegister rejects a second registration of the same name with
	 * an exception. So every string that reaches sound() must be unique across the whole class,
	 * including the prefixed strings built by the loops further down.
	 */
	public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "bleachcraft");

	/**
	 * Private constructor so the class cannot be instantiated; all state is static and is filled
	 * in during class initialization.
	 */
	private BleachSounds() {}

	/**
	 * Entry point for every registration in the class. It returns the holder straight away with
	 * its id already fixed, so a caller can store it in a static field, compare its id or put it
	 * in a map before the registry exists. Reading the SoundEvent out of the holder only works
	 * after the register has been populated; before that the holder has an id but no bound value.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
		// The supplier delays event(name) until NeoForge asks for the value. As a result
		// BleachSoundRanges is not consulted while this class initializes, only while the registry
		// is being filled. The lambda captures the same string used as the registry key, so the id
		// of the registry entry and the id stored inside the created SoundEvent are always equal
		// here. Passing a different string to event() would put one id's event under another id's
		// key.
		return SOUNDS.register(name, () -> event(name));
	}

	// Sounds with a configured fixed range use it; all others get a variable range.
	public static SoundEvent event(String name) {
		// Builds bleachcraft:<name> from the bare name. Identifier checks the path and only
		// accepts lowercase letters, digits, underscore, hyphen, dot and slash. A name with an
		// uppercase letter, a space or a non-ASCII character therefore throws here. Because of the
		// deferred supplier, that failure appears when the registry is populated, not when the
		// offending field is declared.
		var id = Identifier.fromNamespaceAndPath("bleachcraft", name);
		// The lookup key is the bare name without namespace, so BleachSoundRanges has to use
		// strings exactly as passed to sound(), such as tiburon_tsunami_crash_far or
		// pantera_roar_boom_1, with the group prefix included. The result is compared with null
		// below, so it is a reference type, and null means that no fixed range is configured for
		// the name.
		var range = BleachSoundRanges.fixedRange(name);
		// A variable-range event lets the distance at which it is heard grow with the volume it is
		// played at: at volume 2 it carries twice as far as at volume 1. A fixed-range event uses
		// the configured distance whatever the volume. For example, a name with no entry in
		// BleachSoundRanges gets the variable form. Giving that same name a range of 64 would make
		// it audible up to 64 blocks even when played quietly.
		return range == null ? SoundEvent.createVariableRangeEvent(id) : SoundEvent.createFixedRangeEvent(id, range);
	}

	/**
	 * Single-event constants begin here. Each field name is only a Java handle: the string
	 * argument alone sets the registered id. Renaming a field changes nothing in the registry,
	 * while editing a string changes the id that the namespace's sounds.json entry and every
	 * stored reference must match. The textual order of these declarations is also the order in
	 * which they are queued on SOUNDS.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> TITLE_LOGIN_MUSIC = sound("title_screen_login_music");
	public static final DeferredHolder<SoundEvent, SoundEvent> TITLE_BUTTON = sound("title_screen_button");
	public static final DeferredHolder<SoundEvent, SoundEvent> DEATH_SCREEN_THEME = sound("death_screen_theme");
	public static final DeferredHolder<SoundEvent, SoundEvent> UI_BUTTON_MINOR = sound("ui_button_minor");
	public static final DeferredHolder<SoundEvent, SoundEvent> UI_HOVER_TICK = sound("ui_hover_tick");
	public static final DeferredHolder<SoundEvent, SoundEvent> UI_INVENTORY_OPEN = sound("ui_inventory_open");
	public static final DeferredHolder<SoundEvent, SoundEvent> UI_INVENTORY_CLOSE = sound("ui_inventory_close");
	public static final DeferredHolder<SoundEvent, SoundEvent> UI_DENY = sound("ui_deny");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOOT_CRATE_INTERACT = sound("loot_crate_interact");
	/**
	 * Field name and id diverge here. LOOT_CRATE_OPEN registers loot_crate_open_death, and the
	 * special variant below appends _special to that id. A search for an asset named after the
	 * field alone will not find it; only the string argument is registered.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> LOOT_CRATE_OPEN = sound("loot_crate_open_death");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOOT_CRATE_OPEN_SPECIAL = sound("loot_crate_open_death_special");
	public static final DeferredHolder<SoundEvent, SoundEvent> UI_QUEST_MAP_SELECT = sound("ui_quest_map_select");
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_TEXT_BLIP = sound("story_text_blip");
	/**
	 * The story phone sounds are five separate events, not one event varied by pitch. Each can
	 * therefore point at different audio in sounds.json and receive its own range entry keyed by
	 * its full name.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_PHONE_BUZZ = sound("story_phone_buzz");
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_PHONE_CLOSE = sound("story_phone_close");
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_PHONE_KEY = sound("story_phone_key");
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_PHONE_OPEN = sound("story_phone_open");
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_PHONE_RING = sound("story_phone_ring");
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_ORDER_REPORT = sound("story_order_report");
	public static final DeferredHolder<SoundEvent, SoundEvent> DENREISHINKI_RING = sound("denreishinki_ring");
	/**
	 * The urgent ring is its own event with its own id, not a louder copy of denreishinki_ring.
	 * Its range is looked up under denreishinki_ring_urgent and may differ from the plain ring's.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DENREISHINKI_RING_URGENT = sound("denreishinki_ring_urgent");
	public static final DeferredHolder<SoundEvent, SoundEvent> STORY_CHAPTER_COMPLETE = sound("story_chapter_complete");
	public static final DeferredHolder<SoundEvent, SoundEvent> ORDER_COMPLETE = sound("order_complete");
	/**
	 * The two page-turn variants are plain constants with ids ending _0 and _1, not a list.
	 * Nothing in this class chooses between them, so any alternation has to be done by the code
	 * that plays them.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DATEN_PAGE_TURN_0 = sound("daten_page_turn_0");
	public static final DeferredHolder<SoundEvent, SoundEvent> DATEN_PAGE_TURN_1 = sound("daten_page_turn_1");
	public static final DeferredHolder<SoundEvent, SoundEvent> DATEN_TICK = sound("daten_tick");
	public static final DeferredHolder<SoundEvent, SoundEvent> DATEN_CONFIRM = sound("daten_confirm");
	public static final DeferredHolder<SoundEvent, SoundEvent> DATEN_PAPER = sound("daten_paper");
	public static final DeferredHolder<SoundEvent, SoundEvent> DATEN_BOOK_OPEN = sound("daten_book_open");
	/**
	 * The soul-crush effects are four events registered back to back. Each name gets its own
	 * BleachSoundRanges lookup, so one layer can be fixed-range while the others still scale with
	 * volume.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> SOULS_PICKUP = sound("souls_pickup");
	public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_CRUSH_IMPACT = sound("soul_crush_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_CRUSH_CRUNCH = sound("soul_crush_crunch");
	public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_CRUSH_WISPS = sound("soul_crush_wisps");
	public static final DeferredHolder<SoundEvent, SoundEvent> SOUL_CRUSH_DISSOLVE = sound("soul_crush_dissolve");

	/**
	 * Clan-roll sounds. The four reveal tiers after the tick, start, lock, skip and result events
	 * are one event per rarity name, so each tier can have its own audio and range.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_TICK = sound("clan_roll_tick");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_START = sound("clan_roll_start");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_LOCK = sound("clan_roll_lock");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_SKIP = sound("clan_roll_skip");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_RESULT = sound("clan_roll_result");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_REVEAL_COMMON = sound("clan_roll_reveal_common");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_REVEAL_RARE = sound("clan_roll_reveal_rare");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_REVEAL_LEGENDARY = sound("clan_roll_reveal_legendary");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAN_ROLL_REVEAL_MYTHICAL = sound("clan_roll_reveal_mythical");

	/**
	 * The hollow-evolution cues are separate events for focus, whoosh, charge and burst. As with
	 * the other single constants, the order here only affects queueing order on SOUNDS, not
	 * lookup.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HOLLOW_EVOLUTION_FOCUS = sound("hollow_evolution_focus");
	public static final DeferredHolder<SoundEvent, SoundEvent> HOLLOW_EVOLUTION_WHOOSH = sound("hollow_evolution_whoosh");
	public static final DeferredHolder<SoundEvent, SoundEvent> HOLLOW_EVOLUTION_CHARGE = sound("hollow_evolution_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> HOLLOW_EVOLUTION_BURST = sound("hollow_evolution_burst");

	/**
	 * The three character-name events share the character_name_ prefix and nothing else; there is
	 * no map for them, so they are reached only through these fields.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> CHARACTER_NAME_REJECT = sound("character_name_reject");
	public static final DeferredHolder<SoundEvent, SoundEvent> CHARACTER_NAME_LEAVE = sound("character_name_leave");
	public static final DeferredHolder<SoundEvent, SoundEvent> CHARACTER_NAME_FINISH = sound("character_name_finish");

	/**
	 * Race-picker ticks are split by suffix into three events. Code that builds these ids from a
	 * race string would have to match the exact suffixes senkaimon, garganta and schatten, because
	 * no map keyed by those suffixes exists.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> RACE_PICKER_TICK_SENKAIMON = sound("race_picker_tick_senkaimon");
	public static final DeferredHolder<SoundEvent, SoundEvent> RACE_PICKER_TICK_GARGANTA = sound("race_picker_tick_garganta");
	public static final DeferredHolder<SoundEvent, SoundEvent> RACE_PICKER_TICK_SCHATTEN = sound("race_picker_tick_schatten");

	/**
	 * Several older ids in this region run words together without underscores: flashstepsfx,
	 * sonidosfx, activatevizard and swooshsfx. They must stay exactly as written, since the id
	 * string is what both sounds.json and BleachSoundRanges are matched against.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> FLASHSTEP = sound("flashstepsfx");
	public static final DeferredHolder<SoundEvent, SoundEvent> SONIDO = sound("sonidosfx");
	public static final DeferredHolder<SoundEvent, SoundEvent> ACTIVATE_VIZARD = sound("activatevizard");
	/**
	 * The vizard mask events cover the mask's whole life, from materialize to release, as
	 * independent ids. Adding a stage means adding a constant here and a matching sounds.json
	 * entry under the same name.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> VIZARD_MASK_MATERIALIZE = sound("vizard_mask_materialize");
	public static final DeferredHolder<SoundEvent, SoundEvent> VIZARD_MASK_FORM = sound("vizard_mask_form");
	public static final DeferredHolder<SoundEvent, SoundEvent> VIZARD_MASK_COMPLETE = sound("vizard_mask_complete");
	public static final DeferredHolder<SoundEvent, SoundEvent> VIZARD_MASK_CRACK = sound("vizard_mask_crack");
	public static final DeferredHolder<SoundEvent, SoundEvent> VIZARD_MASK_SHATTER = sound("vizard_mask_shatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> VIZARD_MASK_RELEASE = sound("vizard_mask_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> GARMENT_TEAR_RIP = sound("garment_tear_rip");
	public static final DeferredHolder<SoundEvent, SoundEvent> GARMENT_TEAR_SHRED = sound("garment_tear_shred");
	public static final DeferredHolder<SoundEvent, SoundEvent> SWOOSH = sound("swooshsfx");
	/**
	 * Kendo technique sounds, one constant per phase of each move. The ids follow
	 * kendo_<move>_<phase>, but nothing here enforces that pattern; a new entry only needs a name
	 * that is unique and a valid Identifier path.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_STRIKE_CUT_1 = sound("kendo_strike_cut_1");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_STRIKE_CUT_2 = sound("kendo_strike_cut_2");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_STRIKE_FEINT = sound("kendo_strike_feint");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_THRUST_BRACE = sound("kendo_thrust_brace");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_THRUST_LUNGE = sound("kendo_thrust_lunge");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_THRUST_PIERCE = sound("kendo_thrust_pierce");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_TOBIKOMI_STEP = sound("kendo_tobikomi_step");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_TOBIKOMI_CUT_1 = sound("kendo_tobikomi_cut_1");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_TOBIKOMI_CUT_2 = sound("kendo_tobikomi_cut_2");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_TOBIKOMI_CUT_3 = sound("kendo_tobikomi_cut_3");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_TOBIKOMI_BLINK = sound("kendo_tobikomi_blink");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_TOBIKOMI_FINISH = sound("kendo_tobikomi_finish");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_SURIAGE_STANCE = sound("kendo_suriage_stance");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_SURIAGE_PARRY = sound("kendo_suriage_parry");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_SURIAGE_FLASH = sound("kendo_suriage_flash");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_SURIAGE_SLASH = sound("kendo_suriage_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_SURIAGE_BREAK = sound("kendo_suriage_break");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_HARAI_VANISH = sound("kendo_harai_vanish");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_HARAI_WINDUP = sound("kendo_harai_windup");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_HARAI_SLAM = sound("kendo_harai_slam");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_HARAI_IMPACT = sound("kendo_harai_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_DEBANA_CHARGE = sound("kendo_debana_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_DEBANA_SLASH = sound("kendo_debana_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_DEBANA_STAB = sound("kendo_debana_stab");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_DEBANA_DRAW = sound("kendo_debana_draw");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_DEBANA_ABSORB = sound("kendo_debana_absorb");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_UCHIOTOSHI_WINDUP = sound("kendo_uchiotoshi_windup");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_UCHIOTOSHI_SWEEP = sound("kendo_uchiotoshi_sweep");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_UCHIOTOSHI_LAUNCH = sound("kendo_uchiotoshi_launch");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_UCHIOTOSHI_LEAP = sound("kendo_uchiotoshi_leap");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_UCHIOTOSHI_HOLD = sound("kendo_uchiotoshi_hold");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_KAESHI_WINDUP = sound("kendo_kaeshi_windup");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_KAESHI_VANISH = sound("kendo_kaeshi_vanish");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_KAESHI_ARRIVE = sound("kendo_kaeshi_arrive");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_WAZA_ACTIVATE = sound("kendo_waza_activate");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_WAZA_HIT = sound("kendo_waza_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_WAZA_DRAIN = sound("kendo_waza_drain");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENDO_WAZA_END = sound("kendo_waza_end");
	/**
	 * List.of calls sound() three times in argument order and wraps the holders in an immutable
	 * list. Their indexes are fixed, with senbon_flower_melee_1 at index 0, and add or set on the
	 * list throws UnsupportedOperationException. Each element is still a separate registered
	 * event; the list only groups them for callers that want to index into them. This list is not
	 * one of those meleeSwing searches.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> SENBON_FLOWER_MELEE = List.of(sound("senbon_flower_melee_1"),
			sound("senbon_flower_melee_2"), sound("senbon_flower_melee_3"));
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_PETAL_SHRED = sound("senbon_petal_shred");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_VIOLENT_THORNS = sound("senbon_violent_thorns");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_SAKURA_VORTEX = sound("senbon_sakura_vortex");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_SENKEI = sound("senbon_senkei");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_IKKA_SENJINKA = sound("senbon_ikka_senjinka");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_GOKEI = sound("senbon_gokei");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_GOKEI_CRUSH = sound("senbon_gokei_crush");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_SHROUD = sound("senbon_shroud");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_SHROUD_COUNTER = sound("senbon_shroud_counter");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_HAKUTEIKEN = sound("senbon_hakuteiken");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_HAKUTEIKEN_STRIKE = sound("senbon_hakuteiken_strike");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_HAKUTEIKEN_FINISH = sound("senbon_hakuteiken_finish");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_SHUKEI_HAKUTEIKEN = sound("senbon_shukei_hakuteiken");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_BANKAI_RELEASE = sound("senbon_bankai_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_SHUKEI = sound("senbon_shukei");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_SHUKEI_SHATTER = sound("senbon_shukei_shatter");
	/**
	 * Five katana swing variants, each registered as its own event. This is the first list
	 * meleeSwing scans, so a swing added here is found by its id path with no other change. The
	 * position in the list only matters for index-based access.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> KATANA_SLASH = List.of(sound("katana_slash_diag_r2l"),
			sound("katana_slash_diag_l2r"), sound("katana_slash_vertical"), sound("katana_slash_dash"), sound("katana_slash_horizontal"));
	public static final DeferredHolder<SoundEvent, SoundEvent> KATANA_HIT_IMPACT = sound("katana_hit_impact");
	/**
	 * Five greatsword swings in a fixed order, scanned second by meleeSwing. greatsword_slash_spin
	 * sits between _2 and _3, so the numbered ids are not at the index their number suggests:
	 * greatsword_slash_3 is at index 3.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> GREATSWORD_SLASH = List.of(sound("greatsword_slash_1"),
			sound("greatsword_slash_2"), sound("greatsword_slash_spin"), sound("greatsword_slash_3"), sound("greatsword_slash_uppercut"));
	/**
	 * Four staff strikes, scanned last by meleeSwing. staff_strike_arc_b sits at index 1, right
	 * after its base arc.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> STAFF_STRIKE = List.of(sound("staff_strike_arc"), sound("staff_strike_arc_b"),
			sound("staff_strike_uppercut"), sound("staff_strike_corkscrew"));

	// Finds the katana, greatsword or staff swing sound whose id path equals the
	// given name; null if none matches.
	public static DeferredHolder<SoundEvent, SoundEvent> meleeSwing(String name) {
		// The outer List.of is built fresh on each call, and the search is a linear scan of at
		// most 14 holders: 5 katana, 5 greatsword and 4 staff. The id path of a DeferredHolder is
		// known as soon as it is created, so this lookup works even before the registry is
		// populated. Example: meleeSwing("staff_strike_uppercut") misses all ten katana and
		// greatsword entries and matches the third staff entry. The argument is on the right of
		// equals, so a null name simply fails every comparison.
		for (var sounds : List.of(KATANA_SLASH, GREATSWORD_SLASH, STAFF_STRIKE))
			for (var sound : sounds)
				if (sound.getId().getPath().equals(name))
					return sound;
		// Reached for any unmatched name. That includes a null argument, a name written with the
		// bleachcraft: namespace in front, and ids from SENBON_FLOWER_MELEE or SENBON_SHUKEI_M1,
		// which are not among the scanned lists. Callers therefore have to handle a null result.
		return null;
	}

	/**
	 * A four-step list, immutable and indexed from zero, so senbon_shukei_m1_4 is at index 3. It
	 * is declared after meleeSwing, but that has no effect: methods take no part in static
	 * initialization, and only the order of field initializers counts.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> SENBON_SHUKEI_M1 = List.of(sound("senbon_shukei_m1_1"), sound("senbon_shukei_m1_2"),
			sound("senbon_shukei_m1_3"), sound("senbon_shukei_m1_4"));
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBON_HEMORRHAGE = sound("senbon_hemorrhage");
	/**
	 * From here on, a run of single ids mixes joined words such as aura1, debanaslice,
	 * spiritualpressure and nozarashix with underscored forms. Each is registered exactly as
	 * spelled, and the field names do not mirror them; NOZARASHI_X, for instance, registers
	 * nozarashix.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> AURA1 = sound("aura1");
	public static final DeferredHolder<SoundEvent, SoundEvent> SLICE = sound("slice");
	public static final DeferredHolder<SoundEvent, SoundEvent> DEBANA_SLICE = sound("debanaslice");
	public static final DeferredHolder<SoundEvent, SoundEvent> SPIRITUAL_PRESSURE = sound("spiritualpressure");
	public static final DeferredHolder<SoundEvent, SoundEvent> LARGE_IMPACT = sound("large_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> COMBAT_PARRY = sound("combat_parry");
	public static final DeferredHolder<SoundEvent, SoundEvent> NOZARASHI_X = sound("nozarashix");
	public static final DeferredHolder<SoundEvent, SoundEvent> BANKAI_NOZARASHI = sound("bankainozarashi");
	public static final DeferredHolder<SoundEvent, SoundEvent> KENPACHI_YELL = sound("kenpachiyell");

	/**
	 * The NOZARASHI_G_ fields register the joined ids nozarashiginhale and nozarashigimpact, with
	 * no underscores after the prefix, so the id cannot be derived from the field name by
	 * lowercasing it.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> NOZARASHI_G_INHALE = sound("nozarashiginhale");
	public static final DeferredHolder<SoundEvent, SoundEvent> NOZARASHI_G_IMPACT = sound("nozarashigimpact");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAKANADE_DISTORTION = sound("sakanadedistortion");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAKANADE_ACTIVATE = sound("sakanadeactivate");

	/**
	 * bankaisakanade and bankai_shinji use different word orders and separators while sitting side
	 * by side. Each is matched in sounds.json and BleachSoundRanges by its literal string.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> BANKAI_SAKANADE = sound("bankaisakanade");
	public static final DeferredHolder<SoundEvent, SoundEvent> BANKAI_SHINJI = sound("bankai_shinji");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAKANADE_DASH = sound("sakanade_dash");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAKANADE_INVERSION = sound("sakanade_inversion");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAKANADE_INVERTED_POSITION = sound("sakanade_inverted_position");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAKANADE_SLASH = sound("sakanade_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> SAKANADE_SLASH_2 = sound("sakanade_slash_2");
	/**
	 * The senbonzakura_ ids form a separate family from the senbon_ ids above. For example,
	 * senbon_senkei, senbonzakura_senkei and the bare senkei are three different registered
	 * events, and the same holds for the ikka senjinka, sakura vortex and violent thorns names.
	 * The right one has to be picked by its exact id rather than by a shared word.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_KAGEYOSHI = sound("senbonzakurakageyoshi");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLOWER_SLICE = sound("flowerslice");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENKEI = sound("senkei");
	public static final DeferredHolder<SoundEvent, SoundEvent> IKKA_SENJINKA = sound("ikkasenjinka");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_ABILITY_HIT = sound("senbonzakura_ability_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_BANKAI_C = sound("senbonzakura_bankai_c");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_BANKAI_Z = sound("senbonzakura_bankai_z");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_GOKEI_SFX = sound("senbonzakura_gokei_sfx");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_IKKASENJINKA = sound("senbonzakura_ikkasenjinka");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_IMPALING_THORNS = sound("senbonzakura_impaling_thorns");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_IMPALING_THORNS_HIT = sound("senbonzakura_impaling_thorns_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_IMPALING_THORNS_IMPACT = sound("senbonzakura_impaling_thorns_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_SAKURA_VORTEX = sound("senbonzakura_sakura_vortex");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_SCATTER = sound("senbonzakura_scatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_SENKEI = sound("senbonzakura_senkei");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_SFX = sound("senbonzakura_sfx");
	/**
	 * The three slash ids end in a digit with no underscore (senbonzakura_slash1), unlike the
	 * list-based slashes elsewhere. They are plain constants and are not searched by meleeSwing.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_SLASH1 = sound("senbonzakura_slash1");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_SLASH2 = sound("senbonzakura_slash2");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_SLASH3 = sound("senbonzakura_slash3");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENBONZAKURA_VIOLENT_THORNS = sound("senbonzakura_violent_thorns");
	public static final DeferredHolder<SoundEvent, SoundEvent> HOLLOW_ROAR = sound("hollow_roar");
	public static final DeferredHolder<SoundEvent, SoundEvent> ARRANCAR_ROAR = sound("arrancarroar");
	public static final DeferredHolder<SoundEvent, SoundEvent> GARGANTA_SFX = sound("garganta_sfx");
	/**
	 * cero_basic, cero_short, cerotrigger and cero_metralleta are independent ids. The
	 * hollow_arts_cero entries built later are further separate events, so changing one cero
	 * sound's range does not touch the others.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> CERO_BASIC = sound("cero_basic");
	public static final DeferredHolder<SoundEvent, SoundEvent> CERO_SHORT = sound("cero_short");
	public static final DeferredHolder<SoundEvent, SoundEvent> CERO_TRIGGER = sound("cerotrigger");
	public static final DeferredHolder<SoundEvent, SoundEvent> CERO_METRALLETA = sound("cero_metralleta");
	public static final DeferredHolder<SoundEvent, SoundEvent> JUDGEMENT_STRIKES = sound("judgementstrikes");
	/**
	 * The fields use LOS_LOBOS_ while the ids use the joined prefix loslobos_. Assets or range
	 * entries written as los_lobos_ would match no registered id.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> LOS_LOBOS_TRANSFORM = sound("loslobos_transform");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOS_LOBOS_GUN_SHOT = sound("loslobos_gun_shot");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOS_LOBOS_CERO_TRIGGER = sound("loslobos_cero_trigger");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOS_LOBOS_METRALLETA = sound("loslobos_metralleta");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOS_LOBOS_JUDGING_STRIKES = sound("loslobos_judging_strikes");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOS_LOBOS_SONIDO = sound("loslobos_sonido");
	public static final DeferredHolder<SoundEvent, SoundEvent> LOS_LOBOS_BLADEDANCE_SLICE = sound("loslobos_bladedance_slice");
	public static final DeferredHolder<SoundEvent, SoundEvent> MENOS_STOMP = sound("menos_stomp");
	public static final DeferredHolder<SoundEvent, SoundEvent> LA_ESTOCADA_ANCHOR = sound("laestocadaanchor");
	public static final DeferredHolder<SoundEvent, SoundEvent> LA_ESTOCADA_DASH = sound("laestocadadash");
	/**
	 * These individually declared pantera_ ids share their prefix with the ids built from
	 * PANTERA_SOUND_NAMES further down, so the two sets must never overlap. For example, adding
	 * transform to that array would register pantera_transform a second time and abort class
	 * initialization.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> PANTERA_TRANSFORM = sound("pantera_transform");
	public static final DeferredHolder<SoundEvent, SoundEvent> PANTERA_SUPERSONIC_PIERCE = sound("pantera_supersonicpierce");
	public static final DeferredHolder<SoundEvent, SoundEvent> PANTERA_CLAW_PROJECTILE = sound("pantera_clawprojectile");
	public static final DeferredHolder<SoundEvent, SoundEvent> PANTERA_CLAW_SLASH = sound("pantera_clawslash");
	public static final DeferredHolder<SoundEvent, SoundEvent> PANTERA_SONIC_ROAR = sound("pantera_sonicroar");
	public static final DeferredHolder<SoundEvent, SoundEvent> PANTERA_DESGARRON = sound("pantera_desgarron");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_TRANSFORM = sound("tiburon_transform");
	public static final DeferredHolder<SoundEvent, SoundEvent> MURCIELAGO_TRANSFORM = sound("murcielago_transform");
	/**
	 * zangetsu_bankai_release and hyorin_bankai_release sit apart from the later zangetsu_ and
	 * hyorin_ blocks. A new id with either prefix has to be checked for uniqueness against these
	 * two as well as against the later blocks.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> ZANGETSU_BANKAI_RELEASE = sound("zangetsu_bankai_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_BANKAI_RELEASE = sound("hyorin_bankai_release");
	/**
	 * The fields end in _1 and _2 but the ids are tiburon_melee1 and tiburon_melee2, with no
	 * underscore before the digit.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_MELEE_1 = sound("tiburon_melee1");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_MELEE_2 = sound("tiburon_melee2");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_SEALED_MELEE = sound("tiburon_sealed_melee");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_LA_GOTA = sound("tiburon_la_gota");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_LA_GOTA_IMPACT = sound("tiburon_la_gota_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_REQUIEM_SINGLE = sound("tiburon_requiem_single");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_TRIDENT = sound("tiburon_trident");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_REVERB = sound("tiburon_reverb");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_WATERSPOUT = sound("tiburon_waterspout");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_CASCADA = sound("tiburon_cascada");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_CASCADA_IMPACT = sound("tiburon_cascada_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_TSUNAMI_RISE = sound("tiburon_tsunami_rise");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_TSUNAMI_RUSH = sound("tiburon_tsunami_rush");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_OLA_AZUL_COIL = sound("tiburon_ola_azul_coil");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_OLA_AZUL_LAUNCH = sound("tiburon_ola_azul_launch");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_OLA_AZUL_CUT = sound("tiburon_ola_azul_cut");
	/**
	 * The crash has a nearby and a _far event, registered separately. Each is looked up in
	 * BleachSoundRanges by its own name, so the distant layer can be given a different reach from
	 * the close one.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_TSUNAMI_CRASH = sound("tiburon_tsunami_crash");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_TSUNAMI_CRASH_FAR = sound("tiburon_tsunami_crash_far");
	public static final DeferredHolder<SoundEvent, SoundEvent> TIBURON_TSUNAMI_BREAK = sound("tiburon_tsunami_break");
	/**
	 * The spirit bow events cover draw, charge, release, overcharge and arrow impact as five
	 * independent ids. Nothing here ties them into a sequence, so the order of play is up to the
	 * calling code.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_BOW_DRAW = sound("spirit_bow_draw");
	public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_BOW_CHARGE = sound("spirit_bow_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_BOW_RELEASE = sound("spirit_bow_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_BOW_OVERCHARGE = sound("spirit_bow_overcharge");
	public static final DeferredHolder<SoundEvent, SoundEvent> SPIRIT_ARROW_IMPACT = sound("spirit_arrow_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> QUINCY_UNSHEATHE = sound("quincy_unsheathe");
	/**
	 * The blut_vene_anhaben_ ids here and the heilig_blut_vene_anhaben_ ids below are different
	 * events with different registered ids. Replacing one family's audio does not affect the
	 * other.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> BLUT_VENE_ANHABEN_IMPACT = sound("blut_vene_anhaben_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> BLUT_VENE_ANHABEN_SHATTER = sound("blut_vene_anhaben_shatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> BLUT_VENE_ANHABEN_CAST = sound("blut_vene_anhaben_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> BLUT_VENE_AMBIENT = sound("blut_vene_ambient");
	/**
	 * The Dangai cues are plain constants. The tense cues are numbered 1 to 8, but entries 6 and 7
	 * carry a _long suffix in both field and id. Code that builds these ids from a number would
	 * have to add that suffix for those two, or it would ask for ids that are not registered.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_AMBIENCE = sound("dangai_ambience");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_GHOST_1 = sound("dangai_ghost_1");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_GHOST_2 = sound("dangai_ghost_2");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_GHOST_3 = sound("dangai_ghost_3");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_1 = sound("dangai_tense_1");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_2 = sound("dangai_tense_2");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_3 = sound("dangai_tense_3");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_4 = sound("dangai_tense_4");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_5 = sound("dangai_tense_5");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_6_LONG = sound("dangai_tense_6_long");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_7_LONG = sound("dangai_tense_7_long");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_TENSE_8 = sound("dangai_tense_8");
	public static final DeferredHolder<SoundEvent, SoundEvent> DANGAI_PORTAL_NOTIFICATION = sound("dangai_portal_notification");
	/**
	 * The sankt_ and lichtschild_ ids here are a separate set from the heilig_sankt_ and
	 * heilig_licht_ ids that follow. sankt_zwinger_cast and heilig_sankt_zwinger_cast, for
	 * example, are both registered and are distinct events.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> SANKT_ZWINGER_CAST = sound("sankt_zwinger_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> SANKT_BOGEN_ACTIVATE = sound("sankt_bogen_activate");
	public static final DeferredHolder<SoundEvent, SoundEvent> SANKT_BOGEN_CANCEL = sound("sankt_bogen_cancel");
	public static final DeferredHolder<SoundEvent, SoundEvent> SANKT_BOGEN_IMPACT = sound("sankt_bogen_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> SANKT_BOGEN_FIRE = sound("sankt_bogen_fire");
	public static final DeferredHolder<SoundEvent, SoundEvent> LICHTSCHILD_ACTIVATE = sound("lichtschild_activate");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_SCHILD_FORM = sound("heilig_licht_schild_form");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_SCHILD_BLOCK = sound("heilig_licht_schild_block");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_SCHILD_SLAM = sound("heilig_licht_schild_slam");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_SCHILD_DISSOLVE = sound("heilig_licht_schild_dissolve");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_CAST = sound("heilig_licht_regen_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_RUSH = sound("heilig_licht_regen_rush");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_GESCHOSS_IMPACT = sound("heilig_geschoss_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_IMPACT = sound("heilig_licht_regen_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_FLIP = sound("heilig_licht_regen_flip");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_SIGIL = sound("heilig_licht_regen_sigil");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_VOLLEY = sound("heilig_licht_regen_volley");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_LOCK = sound("heilig_licht_regen_lock");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_BURST = sound("heilig_licht_regen_burst");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_LICHT_REGEN_FADE = sound("heilig_licht_regen_fade");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SCHATTEN_SINK = sound("heilig_schatten_sink");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SCHATTEN_EMERGE = sound("heilig_schatten_emerge");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SCHATTEN_STAB = sound("heilig_schatten_stab");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SCHATTEN_RIP = sound("heilig_schatten_rip");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SCHATTEN_KICK = sound("heilig_schatten_kick");
	public static final DeferredHolder<SoundEvent, SoundEvent> SCHATTEN_CAST = sound("schatten_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> SCHATTEN_ARRIVE = sound("schatten_arrive");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_PFEIL_STURM_CHARGE = sound("heilig_pfeil_sturm_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_PFEIL_STURM_RELEASE = sound("heilig_pfeil_sturm_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_PFEIL_STURM_IMPACT = sound("heilig_pfeil_sturm_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_PFEIL_STURM_VOLLEY = sound("heilig_pfeil_sturm_volley");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_PFEIL_STURM_HIT = sound("heilig_pfeil_sturm_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_PFEIL_STURM_DISSOLVE = sound("heilig_pfeil_sturm_dissolve");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_BLUT_VENE_ANHABEN_CAST = sound("heilig_blut_vene_anhaben_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_BLUT_VENE_ANHABEN_BLOCK = sound("heilig_blut_vene_anhaben_block");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_BLUT_VENE_ANHABEN_ERUPT = sound("heilig_blut_vene_anhaben_erupt");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_BLUT_VENE_ANHABEN_SHATTER = sound("heilig_blut_vene_anhaben_shatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_BLUT_VENE_ANHABEN_AMBIENT = sound("heilig_blut_vene_anhaben_ambient");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_CAST = sound("heilig_qual_kreis_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_ERUPT = sound("heilig_qual_kreis_erupt");
	/**
	 * Names ending in _loop are registered the same way as one-shot sounds. A SoundEvent carries
	 * no looping flag, so whether such a sound repeats depends on how it is played, not on
	 * anything declared here.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_BIND_LOOP = sound("heilig_qual_kreis_bind_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_FORM = sound("heilig_qual_kreis_form");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_RELEASE = sound("heilig_qual_kreis_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_HIT = sound("heilig_qual_kreis_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_DEBRIS_PULL = sound("heilig_qual_kreis_debris_pull");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_CRUSH = sound("heilig_qual_kreis_crush");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_QUAL_KREIS_CANCEL = sound("heilig_qual_kreis_cancel");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_CAST = sound("heilig_sankt_bogen_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_FORM = sound("heilig_sankt_bogen_form");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_NOCK = sound("heilig_sankt_bogen_nock");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_HOLD_LOOP = sound("heilig_sankt_bogen_hold_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_RELEASE = sound("heilig_sankt_bogen_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_FLIGHT = sound("heilig_sankt_bogen_flight");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_IMPACT = sound("heilig_sankt_bogen_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_BOGEN_CANCEL = sound("heilig_sankt_bogen_cancel");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_CAST = sound("heilig_sankt_zwinger_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_PIERCE = sound("heilig_sankt_zwinger_pierce");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_ETCH = sound("heilig_sankt_zwinger_etch");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_RISE = sound("heilig_sankt_zwinger_rise");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_HOLD_LOOP = sound("heilig_sankt_zwinger_hold_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_STRIKE = sound("heilig_sankt_zwinger_strike");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_END = sound("heilig_sankt_zwinger_end");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEILIG_SANKT_ZWINGER_CANCEL = sound("heilig_sankt_zwinger_cancel");
	/**
	 * The Ginto events are grouped by technique through prefixes such as ginto_common_,
	 * ginto_gritz_ and ginto_sprenger_, and they are plain constants rather than a map. A new
	 * technique therefore needs one field per sound.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_COMMON_DRAW = sound("ginto_common_draw");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_COMMON_TOSS = sound("ginto_common_toss");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_COMMON_CRACK = sound("ginto_common_crack");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_COMMON_POUR_LOOP = sound("ginto_common_pour_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_COMMON_SEELE_IGNITE = sound("ginto_common_seele_ignite");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_COMMON_SEELE_HUM_LOOP = sound("ginto_common_seele_hum_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_COMMON_SEELE_DISSOLVE = sound("ginto_common_seele_dissolve");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_HEIZEN_SUMMON = sound("ginto_heizen_summon");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_HEIZEN_LAUNCH = sound("ginto_heizen_launch");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_HEIZEN_IMPACT = sound("ginto_heizen_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_HEIZEN_CRUMBLE = sound("ginto_heizen_crumble");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GRITZ_CAST = sound("ginto_gritz_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GRITZ_WRAP = sound("ginto_gritz_wrap");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GRITZ_SEAL = sound("ginto_gritz_seal");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GRITZ_HOLD_LOOP = sound("ginto_gritz_hold_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GRITZ_SHATTER = sound("ginto_gritz_shatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GRITZ_BREAK = sound("ginto_gritz_break");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GELDSCHRANK_FIRE = sound("ginto_geldschrank_fire");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GELDSCHRANK_CUBE = sound("ginto_geldschrank_cube");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GELDSCHRANK_DRAIN_LOOP = sound("ginto_geldschrank_drain_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GELDSCHRANK_FLICK = sound("ginto_geldschrank_flick");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GELDSCHRANK_IMPLODE = sound("ginto_geldschrank_implode");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_GELDSCHRANK_BLAST = sound("ginto_geldschrank_blast");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SEELE_SCHNEIDER_DRAW = sound("ginto_seele_schneider_draw");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SEELE_SCHNEIDER_SLASH = sound("ginto_seele_schneider_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SEELE_SCHNEIDER_HIT = sound("ginto_seele_schneider_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SEELE_SCHNEIDER_DRAIN = sound("ginto_seele_schneider_drain");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SEELE_SCHNEIDER_FINISH = sound("ginto_seele_schneider_finish");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_WOLKE_THROW = sound("ginto_wolke_throw");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_WOLKE_BLAST = sound("ginto_wolke_blast");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_WOLKE_PULL = sound("ginto_wolke_pull");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_WOLKE_STAB = sound("ginto_wolke_stab");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_STAB = sound("ginto_sprenger_stab");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_RACE = sound("ginto_sprenger_race");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_SEAL = sound("ginto_sprenger_seal");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_BIND = sound("ginto_sprenger_bind");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_POUR = sound("ginto_sprenger_pour");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_CHARGE = sound("ginto_sprenger_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_BLAST = sound("ginto_sprenger_blast");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_DEBRIS = sound("ginto_sprenger_debris");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_SPRENGER_STUN = sound("ginto_sprenger_stun");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_RANSOTENGAI_EMIT = sound("ginto_ransotengai_emit");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_RANSOTENGAI_COIL = sound("ginto_ransotengai_coil");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_RANSOTENGAI_PULL = sound("ginto_ransotengai_pull");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_RANSOTENGAI_HOLD_LOOP = sound("ginto_ransotengai_hold_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_RANSOTENGAI_UNWIND = sound("ginto_ransotengai_unwind");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_RANSOTENGAI_KNEEL = sound("ginto_ransotengai_kneel");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_RIP = sound("ginto_letzt_stil_rip");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_ERUPT = sound("ginto_letzt_stil_erupt");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_WING_LOOP = sound("ginto_letzt_stil_wing_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_ABSORB_LOOP = sound("ginto_letzt_stil_absorb_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_CHARGE = sound("ginto_letzt_stil_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_FIRE = sound("ginto_letzt_stil_fire");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_IMPACT = sound("ginto_letzt_stil_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> GINTO_LETZT_STIL_END = sound("ginto_letzt_stil_end");
	/**
	 * The qual_kreis_ ids here are separate from the heilig_qual_kreis_ ids above; the two
	 * families can carry different audio and range settings.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> QUAL_KREIS_ACTIVATE = sound("qual_kreis_activate");
	public static final DeferredHolder<SoundEvent, SoundEvent> QUAL_KREIS_CANCEL = sound("qual_kreis_cancel");
	public static final DeferredHolder<SoundEvent, SoundEvent> QUAL_KREIS_LOCK = sound("qual_kreis_lock");
	public static final DeferredHolder<SoundEvent, SoundEvent> QUAL_KREIS_SHOOT = sound("qual_kreis_shoot");
	public static final DeferredHolder<SoundEvent, SoundEvent> GESCHOSS_ACTIVATE = sound("geschoss_activate");
	/**
	 * The gift_ ids are plain constants. The deathdealing_gift_ ids below are further distinct
	 * events, even where the technique word matches.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> GIFT_BALL_CAST = sound("gift_ball_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> GIFT_BALL_BREAK = sound("gift_ball_break");
	public static final DeferredHolder<SoundEvent, SoundEvent> GIFT_BAD_CAST = sound("gift_bad_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> LETHAL_DOSAGE_STUN = sound("lethal_dosage_stun");
	public static final DeferredHolder<SoundEvent, SoundEvent> GIFT_RING_CAST = sound("gift_ring_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> GIFT_BALL_DELUXE_CAST = sound("gift_ball_deluxe_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> GIFT_BEREICH_CAST = sound("gift_bereich_cast");
	/**
	 * The DD_ fields register ids that start with deathdealing_. Most come in pairs where the
	 * second id adds _mono. Each member of a pair is a separate event with its own range lookup,
	 * so the plain and _mono versions can be configured differently, and a missing _mono asset
	 * affects only that one id.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_ATOMIC_DING = sound("deathdealing_atomic_ding");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_ATOMIC_DING_MONO = sound("deathdealing_atomic_ding_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_ATOMIC_DING_2 = sound("deathdealing_atomic_ding_2");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_ATOMIC_DING_2_MONO = sound("deathdealing_atomic_ding_2_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_HIRENKYAKU_START = sound("deathdealing_hirenkyaku_start");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_HIRENKYAKU_START_MONO = sound("deathdealing_hirenkyaku_start_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GIFT_BALL_SPAWN_LAYER2 = sound("deathdealing_gift_ball_spawn_layer2");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GIFT_BALL_SPAWN_LAYER2_MONO = sound("deathdealing_gift_ball_spawn_layer2_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GIFT_RING_ACTIVATE = sound("deathdealing_gift_ring_activate");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GIFT_RING_ACTIVATE_MONO = sound("deathdealing_gift_ring_activate_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GIFT_RING_IMPACT = sound("deathdealing_gift_ring_impact");
	/**
	 * The overdrive impact is a separate event from the plain ring impact, and it has no _mono
	 * twin, unlike the neighbouring pairs.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GIFT_RING_IMPACT_OVERDRIVE = sound("deathdealing_gift_ring_impact_overdrive");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_LETHAL_OVERDRIVE_IMPACT = sound("deathdealing_lethal_overdrive_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GIFT_BAD_OVERDRIVE_EXPEL = sound("deathdealing_gift_bad_overdrive_expel");
	/**
	 * deathdealing_gbd_ambient_loop is registered without a _mono partner, while the death event
	 * below has one.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GBD_AMBIENT_LOOP = sound("deathdealing_gbd_ambient_loop");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GBD_DEATH_EVENT = sound("deathdealing_gbd_death_event");
	public static final DeferredHolder<SoundEvent, SoundEvent> DD_GBD_DEATH_EVENT_MONO = sound("deathdealing_gbd_death_event_mono");
	/**
	 * The underbelly morphine ids follow the same plain-then-_mono pairing. The cast and impact
	 * stages are two pairs, four registrations in all.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_MORPHINE_PATTERN_CAST = sound("underbelly_morphine_pattern_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_MORPHINE_PATTERN_CAST_MONO = sound("underbelly_morphine_pattern_cast_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_MORPHINE_PATTERN_IMPACT = sound("underbelly_morphine_pattern_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_MORPHINE_PATTERN_IMPACT_MONO = sound("underbelly_morphine_pattern_impact_mono");
	/**
	 * Seven glitch variants, a through g, each with a _mono twin, give fourteen separate
	 * registrations. They are plain constants rather than a list, so nothing here picks among
	 * them, and any random choice has to be made by calling code.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_A = sound("underbelly_glitch_sfx_1_a");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_A_MONO = sound("underbelly_glitch_sfx_1_a_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_B = sound("underbelly_glitch_sfx_1_b");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_B_MONO = sound("underbelly_glitch_sfx_1_b_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_C = sound("underbelly_glitch_sfx_1_c");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_C_MONO = sound("underbelly_glitch_sfx_1_c_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_D = sound("underbelly_glitch_sfx_1_d");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_D_MONO = sound("underbelly_glitch_sfx_1_d_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_E = sound("underbelly_glitch_sfx_1_e");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_E_MONO = sound("underbelly_glitch_sfx_1_e_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_F = sound("underbelly_glitch_sfx_1_f");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_F_MONO = sound("underbelly_glitch_sfx_1_f_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_G = sound("underbelly_glitch_sfx_1_g");
	public static final DeferredHolder<SoundEvent, SoundEvent> UNDERBELLY_GLITCH_SFX_1_G_MONO = sound("underbelly_glitch_sfx_1_g_mono");
	/**
	 * kido_sfx_shimmer shares the kido_sfx_ prefix with the four constants at the end of the
	 * class, but it is declared here. It is separate from the kido_blast_, kido_cast_ and
	 * kido_voice_ ids in KIDO_SOUND_EVENT_IDS.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> KIDO_SFX_SHIMMER = sound("kido_sfx_shimmer");
	/**
	 * The zombie events are one flat run of constants covering conversion, summons, attacks and
	 * dismissal. Only the blood splatter and skedaddle cut have _mono twins.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_CONVERT_BURST = sound("zombie_convert_burst");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_CONVERT_CRUNCH = sound("zombie_convert_crunch");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_RISE_CRACK = sound("zombie_rise_crack");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_END = sound("zombie_end");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_IMMUNE = sound("zombie_immune");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_RISEN_OUT = sound("zombie_risen_out");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_RISEN_IN = sound("zombie_risen_in");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SPLATTER = sound("zombie_splatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SPLATTER_LAND = sound("zombie_splatter_land");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_HEAL = sound("zombie_heal");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_DISMISS = sound("zombie_dismiss");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SINK = sound("zombie_sink");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SUMMON = sound("zombie_summon");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_PALM_CUT = sound("zombie_palm_cut");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BLOOD_SPLATTER = sound("zombie_blood_splatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BLOOD_SPLATTER_MONO = sound("zombie_blood_splatter_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SPRAY_HIT = sound("zombie_spray_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_ROOT = sound("zombie_root");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_WAVE_CAST = sound("zombie_wave_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_WAVE_BONES = sound("zombie_wave_bones");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_WAVE_HIT = sound("zombie_wave_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BOW_OUT = sound("zombie_bow_out");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_MUNCHY_IN = sound("zombie_munchy_in");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_WINGS = sound("zombie_wings");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_FLIGHT = sound("zombie_flight");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_CHOMP = sound("zombie_chomp");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BITE = sound("zombie_bite");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SKULLS_OUT = sound("zombie_skulls_out");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BOW_BACK = sound("zombie_bow_back");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SHAKE = sound("zombie_shake");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BOYS_IN = sound("zombie_boys_in");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SKEDADDLE_CUT = sound("zombie_skedaddle_cut");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_SKEDADDLE_CUT_MONO = sound("zombie_skedaddle_cut_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BOY_BOOM = sound("zombie_boy_boom");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BONES_LIE = sound("zombie_bones_lie");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_RECAST = sound("zombie_recast");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_BONES_FLY = sound("zombie_bones_fly");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_PIN = sound("zombie_pin");
	/**
	 * The ZG_ fields register ids starting with zangetsu_, and every one is followed by a _mono
	 * twin. The earlier ZANGETSU_BANKAI_RELEASE shares the zangetsu_ prefix but has no twin.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_GETSUGA_TENSHO = sound("zangetsu_getsuga_tensho");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_GETSUGA_TENSHO_MONO = sound("zangetsu_getsuga_tensho_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_COUNTER_STANCE = sound("zangetsu_counter_stance");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_COUNTER_STANCE_MONO = sound("zangetsu_counter_stance_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_COUNTER_SLASH = sound("zangetsu_counter_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_COUNTER_SLASH_MONO = sound("zangetsu_counter_slash_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_GETSUGA_CLEAVE = sound("zangetsu_getsuga_cleave");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_GETSUGA_CLEAVE_MONO = sound("zangetsu_getsuga_cleave_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_BLACK_GETSUGA = sound("zangetsu_black_getsuga");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_BLACK_GETSUGA_MONO = sound("zangetsu_black_getsuga_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_BLITZ_SLASH = sound("zangetsu_blitz_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_BLITZ_SLASH_MONO = sound("zangetsu_blitz_slash_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_GETSUGA_BLAST = sound("zangetsu_getsuga_blast");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_GETSUGA_BLAST_MONO = sound("zangetsu_getsuga_blast_mono");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_POINT_BLANK = sound("zangetsu_point_blank");
	public static final DeferredHolder<SoundEvent, SoundEvent> ZG_POINT_BLANK_MONO = sound("zangetsu_point_blank_mono");
	/**
	 * The vollstandig_ ids cover the transformation's start, its end and a heart riser as three
	 * events; the end event is not a reversed copy of the start and needs its own asset.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> VOLLSTANDIG_TRANSFORMATION = sound("vollstandig_transformation");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOLLSTANDIG_TRANSFORMATION_END = sound("vollstandig_transformation_end");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOLLSTANDIG_HEART_RISER = sound("vollstandig_heart_riser");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_METEOR = sound("visionary_meteor");
	/**
	 * A second meteor event with its own id, registered alongside visionary_meteor. Nothing here
	 * chooses between the two, so both need assets under their own names.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_METEOR_NONCOPYRIGHT = sound("visionary_meteor_noncopyright");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_COOKIE = sound("visionary_cookie");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_GUN_BARRAGE_LOAD = sound("visionary_gun_barrage_load");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_GUN_BARRAGE_SHOOT = sound("visionary_gun_barrage_shoot");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_MISSILES = sound("visionary_missiles");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_MISSILES_IMPACT = sound("visionary_missiles_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_PILLAR = sound("visionary_pillar");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_Z_ENHANCED = sound("visionary_z_enhanced");
	/**
	 * The meteor ambience, impact and heavy impact are three further separate ids, apart from the
	 * two meteor events above, so each can take its own range entry.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_METEOR_AMBIENCE = sound("visionary_meteor_ambience");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_METEOR_IMPACT = sound("visionary_meteor_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_METEOR_IMPACT_HEAVY = sound("visionary_meteor_impact_heavy");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_SPACE_POCKET = sound("visionary_space_pocket");
	public static final DeferredHolder<SoundEvent, SoundEvent> VISIONARY_BOMB_CLONE = sound("visionary_bomb_clone");
	/**
	 * The reishibomb_ ids are separate from the explode_ family that follows, even though both
	 * describe explosions.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> REISHIBOMB_ACTIVATE = sound("reishibomb_activate");
	public static final DeferredHolder<SoundEvent, SoundEvent> REISHIBOMB_EXPLODE = sound("reishibomb_explode");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_EXPLOSION_BIG = sound("explode_explosion_big");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_BOMB_FORM = sound("explode_bomb_form");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_KICK_LEAP = sound("explode_kick_leap");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_KICK_LAUNCH = sound("explode_kick_launch");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_BRUN_DASH = sound("explode_brun_dash");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_BRUN_SLASH = sound("explode_brun_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_BRUN_FINISH = sound("explode_brun_finish");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_BRUN_FLIP = sound("explode_brun_flip");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_BOMB_THROW = sound("explode_bomb_throw");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_MELT_SPIN = sound("explode_melt_spin");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_MELT_ORBS = sound("explode_melt_orbs");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_MELT_COMET = sound("explode_melt_comet");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_PULV_READY = sound("explode_pulv_ready");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_PULV_DASH = sound("explode_pulv_dash");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_PULV_PASS = sound("explode_pulv_pass");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_MIDNIGHT_LIFT = sound("explode_midnight_lift");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_MIDNIGHT_HOVER = sound("explode_midnight_hover");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_MIDNIGHT_RELEASE = sound("explode_midnight_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_MIDNIGHT_CHAIN = sound("explode_midnight_chain");
	/**
	 * The reload pair registers explode_reload_empty and explode_reload_done as two events.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_RELOAD_EMPTY = sound("explode_reload_empty");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_RELOAD_DONE = sound("explode_reload_done");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_G = sound("explode_g");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_G_RELEASE = sound("explode_g_release");
	public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE_R = sound("explode_r");
	/**
	 * The hyorin_ constants run to the end of the single-event section. Shatter, dragon and tenso
	 * names are split into many phase-specific ids rather than lists.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_FREEZE = sound("hyorin_freeze");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_FROST = sound("hyorin_frost");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHATTER_TOMB = sound("hyorin_shatter_tomb");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHATTER_FLOWER = sound("hyorin_shatter_flower");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHATTER_WALL = sound("hyorin_shatter_wall");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHATTER_SMALL = sound("hyorin_shatter_small");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SLASH = sound("hyorin_slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_WHOOSH_LEAP = sound("hyorin_whoosh_leap");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_WHOOSH_LUNGE = sound("hyorin_whoosh_lunge");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_COLOSSAL_BREAK = sound("hyorin_colossal_break");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_COLOSSAL_BREAK_2 = sound("hyorin_colossal_break_2");
	/**
	 * The _far colossal break is a separate event from the two close breaks, so it can carry its
	 * own range entry.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_COLOSSAL_BREAK_FAR = sound("hyorin_colossal_break_far");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_BANKAI_RAISE = sound("hyorin_bankai_raise");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_DRAGON_ROAR = sound("hyorin_dragon_roar");
	/**
	 * Each dragon roar and coil has a _shikai twin registered as its own event; the plain and
	 * _shikai ids are matched independently in sounds.json and BleachSoundRanges.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_DRAGON_ROAR_SHIKAI = sound("hyorin_dragon_roar_shikai");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_DRAGON_COIL = sound("hyorin_dragon_coil");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_DRAGON_COIL_SHIKAI = sound("hyorin_dragon_coil_shikai");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_ICE_FORM = sound("hyorin_ice_form");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_BANKAI_BURST = sound("hyorin_bankai_burst");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_BLOOM = sound("hyorin_bloom");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_BLOOM_SNOW = sound("hyorin_bloom_snow");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_WING_BEAT = sound("hyorin_wing_beat");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_PETAL_MELT = sound("hyorin_petal_melt");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_BANKAI_END = sound("hyorin_bankai_end");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_DRAGON_SHOOT = sound("hyorin_dragon_shoot");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_DRAGON_IMPACT = sound("hyorin_dragon_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHIHAI_WAVE = sound("hyorin_shihai_wave");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_RYUSENKA_BLOOM = sound("hyorin_ryusenka_bloom");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_HYOHEKI_WEAVE = sound("hyorin_hyoheki_weave");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_HYOHEKI_BLOCK = sound("hyorin_hyoheki_block");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_KOORI_SHEATH = sound("hyorin_koori_sheath");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_KOORI_WAVE = sound("hyorin_koori_wave");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_TENSO_CALL = sound("hyorin_tenso_call");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_TENSO_RAIN = sound("hyorin_tenso_rain");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_TENSO_SLEET = sound("hyorin_tenso_sleet");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_TENSO_SNOW = sound("hyorin_tenso_snow");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_TENSO_FREEZE = sound("hyorin_tenso_freeze");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHINKU_CHARGE = sound("hyorin_shinku_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHINKU_FIRE = sound("hyorin_shinku_fire");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHINKU_STREAM = sound("hyorin_shinku_stream");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_SHINKU_END = sound("hyorin_shinku_end");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_HYAKKASO_SKY = sound("hyorin_hyakkaso_sky");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_HYAKKASO_LIGHT = sound("hyorin_hyakkaso_light");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_HYAKKASO_TOWER = sound("hyorin_hyakkaso_tower");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_JUJIKA_ERUPT = sound("hyorin_jujika_erupt");
	public static final DeferredHolder<SoundEvent, SoundEvent> HYORIN_ZANHYO_FORM = sound("hyorin_zanhyo_form");

	/**
	 * Unlike the prefixed name arrays below, these strings are complete ids. They are passed to
	 * sound() unchanged and also serve as the keys of KIDO_SOUNDS. KIDO_SOUNDS is built from this
	 * array once, during class initialization, so assigning a different string to an element
	 * afterwards changes neither the registered ids nor the map.
	 */
	public static final String[] KIDO_SOUND_EVENT_IDS = {"kido_blast_blast_byakurai", "kido_blast_blast_kido_violent", "kido_blast_blast_kido1",
			"kido_blast_blast_kido2", "kido_blast_blast_kido3", "kido_blast_blast_kido4", "kido_blast_blast_kido5", "kido_blast_blast_kido6",
			"kido_blast_blast_kido7", "kido_blast_blast_kido8", "kido_blast_blast_kido9", "kido_blast_blast_tenran", "kido_blast_blast_zangerin",
			"kido_blast_blast_zangerin2", "kido_cast_cast_hainawa", "kido_cast_cast_kido1", "kido_cast_cast_kido2",
			"kido_voice_bakudo_female_bakudo1_sai_rukia", "kido_voice_bakudo_female_bakudo62_hyapporankan_unohana",
			"kido_voice_bakudo_female_hyapporankan_unohana", "kido_voice_bakudo_male_bakudo_4_izuru", "kido_voice_bakudo_male_bakudo_61_byakuya",
			"kido_voice_bakudo_male_bakudo21_sekienton_omaeda", "kido_voice_bakudo_male_bakudo4_hainawa_izuru",
			"kido_voice_bakudo_male_bakudo61_rikujokoro_izuru", "kido_voice_bakudo_male_enkosen_izuru", "kido_voice_bakudo_male_kuyo_shibari_urahara",
			"kido_voice_bakudo_male_rikujokoro_aizen", "kido_voice_bakudo_male_rikujokoro_byakuya", "kido_voice_hado_female_byakurai_rukia",
			"kido_voice_hado_female_hado_31_rukia", "kido_voice_hado_female_hado_33_rukia", "kido_voice_hado_female_hado_4_rukia",
			"kido_voice_hado_female_hado_73_rukia", "kido_voice_hado_female_hado58_tenran_yoruichi", "kido_voice_hado_female_shakkaho_rukia",
			"kido_voice_hado_female_sokatsui_rukia", "kido_voice_hado_female_soren_sokatsui_rukia", "kido_voice_hado_male_byakurai_aizen",
			"kido_voice_hado_male_byakurai_byakuya", "kido_voice_hado_male_hado_54_tosen", "kido_voice_hado_male_hado_58_hisagi",
			"kido_voice_hado_male_hado_58_izuru", "kido_voice_hado_male_hado_78_shunsui", "kido_voice_hado_male_hado_90_aizen",
			"kido_voice_hado_male_hado_90_aizen2", "kido_voice_hado_male_hado1_sho_byakuya", "kido_voice_hado_male_hado33_sokatsui_urahara",
			"kido_voice_hado_male_hado90_chant_pt2", "kido_voice_hado_male_hado90_kurohitsugi_aizen", "kido_voice_hado_male_hado91_senju_koten_taiho_urahara",
			"kido_voice_hado_male_haien_aizen", "kido_voice_hado_male_haien_aizen2", "kido_voice_hado_male_haien_hisagi",
			"kido_voice_hado_male_haien_tosen", "kido_voice_hado_male_hainawa_hisagi", "kido_voice_hado_male_hainawa_izuru",
			"kido_voice_hado_male_kurohitsugi_aizen", "kido_voice_hado_male_kurohitsugi_aizen_angry", "kido_voice_hado_male_kurohitsugi_aizen_full_incantation",
			"kido_voice_hado_male_raikoho_aizen", "kido_voice_hado_male_senju_koten_taiho_aizen", "kido_voice_hado_male_shakkaho_byakuya",
			"kido_voice_hado_male_shakkaho_hisagi", "kido_voice_hado_male_shakkaho_izuru", "kido_voice_hado_male_sokatsui_byakuya",
			"kido_voice_hado_male_sokatsui_byakuya2", "kido_voice_hado_male_sokatsui_hisagi", "kido_voice_hado_male_soren_sokatsui_aizen",
			"kido_voice_hado_male_soren_sokatsui_aizen2", "kido_voice_hado_male_tenran_hisagi", "kido_voice_hado_male_tenran_izuru",
			"kido_voice_hado_male_tsuzuri_raiden_hisagi", "kido_voice_hado_male_tsuzuri_raiden_izuru", "kido_voice_hado_male_zangerin_shunsui"};
	/**
	 * Filled by a static method call in a field initializer, so it runs at exactly this point in
	 * the top-to-bottom order, after KIDO_SOUND_EVENT_IDS has been set. If this field were moved
	 * above that array, the loop would iterate over null and class initialization would fail with
	 * a NullPointerException. The same placement rule applies to each later array and map pair.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> KIDO_SOUNDS = registerKidoSounds();

	/**
	 * Registers one entry per id and returns a read-only view. It is private and called only from
	 * the KIDO_SOUNDS initializer, so the kido ids are registered once, at that point in the
	 * initialization order.
	 */
	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerKidoSounds() {
		// LinkedHashMap keeps insertion order, so iterating KIDO_SOUNDS yields the entries in
		// array order; a plain HashMap would not guarantee any order.
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		// Each id is both the map key and the registry name. A repeated id in the array would call
		// sound() twice with the same name, and DeferredRegister would reject the second call. A
		// duplicate therefore shows up as a class initialization failure, not as a silently
		// overwritten map entry.
		for (var id : KIDO_SOUND_EVENT_IDS)
			sounds.put(id, sound(id));
		// The wrapped map is a local whose reference never leaves this method, so the returned
		// view is the only way to reach it; put or remove on it throws
		// UnsupportedOperationException. Looking up an id that is not in the array returns null.
		return Collections.unmodifiableMap(sounds);
	}

	// Pantera sounds, registered as "pantera_" + name.
	public static final String[] PANTERA_SOUND_NAMES = {"release_rake", "release_burst", "flame_column", "release_swap", "claw_ignite_1", "claw_ignite_2",
			"pierce_coil", "pierce_launch", "sonido_1", "sonido_2", "claw_rake_1", "claw_rake_2", "dart_shot_1", "dart_shot_2", "dart_shot_3",
			"crystal_blast_1", "crystal_blast_2", "crystal_blast_3", "strike_impale", "roar_inhale", "roar_1", "roar_2", "roar_3", "roar_boom_1",
			"roar_boom_2", "roar_boom_3", "leap", "tear_rake_1", "tear_rake_2", "tear_fly_1", "tear_fly_2", "tear_impact_1", "tear_impact_2"};
	/**
	 * Keys are the short names from the array; the values hold ids with the prefix added. Example:
	 * PANTERA_SOUNDS.get("roar_boom_2") returns the holder for bleachcraft:pantera_roar_boom_2,
	 * while get("pantera_roar_boom_2") returns null, because the keys never include the prefix.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> PANTERA_SOUNDS = registerPanteraSounds();

	/**
	 * Same pattern as registerKidoSounds, except that the map key and the registry name differ:
	 * the key is the array entry and the name is the prefixed string. BleachSoundRanges is asked
	 * about the full prefixed name when the entry is created, never about the short key.
	 */
	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerPanteraSounds() {
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		// The prefix is added before registration, so uniqueness is checked on the prefixed
		// string. This is why sonido_1 here and sonido in other groups never clash: each group's
		// prefix differs. It also means a name in this array must not equal the tail of an
		// individually declared pantera_ field.
		for (var name : PANTERA_SOUND_NAMES)
			sounds.put(name, sound("pantera_" + name));
		return Collections.unmodifiableMap(sounds);
	}

	// Shared Hollow-arts sounds, registered as "hollow_arts_" + name.
	public static final String[] HOLLOW_ARTS_SOUND_NAMES = {"cero", "cero_wide", "bala_shot_1", "bala_shot_2", "bala_shot_3", "bala_hit", "sonido_vanish",
			"sonido_arrive", "gran_rey_charge", "gran_rey_fire", "gran_rey_impact", "oscuras_charge", "oscuras_fire", "oscuras_impact", "escalon_1",
			"escalon_2", "escalon_3", "escalon_3_impact", "hierro_flex", "hierro_hit"};
	/**
	 * Example: key cero maps to bleachcraft:hollow_arts_cero, a different event from the
	 * standalone cero_basic and cero_short. Short names here can repeat names used in other
	 * groups, because the hollow_arts_ prefix keeps the registered ids apart.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> HOLLOW_ARTS_SOUNDS = registerHollowArtsSounds();

	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerHollowArtsSounds() {
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		// Built in array order like the other groups, so the escalon_ entries sit in the map in
		// the order 1, 2, 3 and then 3_impact.
		for (var name : HOLLOW_ARTS_SOUND_NAMES)
			sounds.put(name, sound("hollow_arts_" + name));
		return Collections.unmodifiableMap(sounds);
	}

	// Arrancar kendo sounds, registered as "arrancar_kendo_" + name.
	public static final String[] ARRANCAR_KENDO_SOUND_NAMES = {"wild_cut_slash_1", "wild_cut_slash_2", "wild_cut_slash_3", "wild_cut_chop", "wild_cut_hit_1",
			"wild_cut_hit_2", "colmillo_grab", "colmillo_snarl", "colmillo_bite", "colmillo_snap", "colmillo_tear", "rechazo_stance", "rechazo_catch",
			"rechazo_pierce", "rechazo_shove", "flebotomia_draw", "flebotomia_flood", "flebotomia_cut", "flebotomia_hit", "estocada_draw", "estocada_sonido",
			"estocada_plant", "estocada_pierce", "estocada_arrive", "estocada_tether", "estocada_reel", "estocada_return", "dia_leap", "dia_charge", "dia_cut",
			"dia_crescent", "dia_impact", "dia_land", "desgarro_swing_1", "desgarro_swing_2", "desgarro_swing_3", "desgarro_rip", "desgarro_hit",
			"corte_silence", "corte_vanish", "corte_ghost", "corte_flick", "corte_break", "corte_cut", "filo_charge", "filo_take", "filo_ignite", "filo_end",
			"filo_sear", "filo_ribbon"};
	/**
	 * The arrancar_kendo_ prefix is distinct from the kendo_ prefix of the KENDO_ constants, so
	 * estocada names here collide neither with any kendo_ id nor with the joined laestocada ids.
	 * Example: key dia_impact resolves to the id arrancar_kendo_dia_impact.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> ARRANCAR_KENDO_SOUNDS = registerArrancarKendoSounds();

	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerArrancarKendoSounds() {
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		// Only the prefix differs from the other loops; the key stays the bare array entry, so
		// callers look up wild_cut_slash_1, not arrancar_kendo_wild_cut_slash_1.
		for (var name : ARRANCAR_KENDO_SOUND_NAMES)
			sounds.put(name, sound("arrancar_kendo_" + name));
		return Collections.unmodifiableMap(sounds);
	}

	// Hozukimaru sounds, registered as "hozukimaru_" + name.
	public static final String[] HOZUKIMARU_SOUND_NAMES = {"release_clack", "release_shing", "lunge_rush", "lunge_pierce", "rebound_crack_1",
			"rebound_crack_2", "rebound_crack_3", "rip_stab", "rip_erupt", "thrust_1", "thrust_2", "thrust_3", "thrust_smash", "thrust_sweep",
			"vault_plant", "vault_whoosh", "vault_crash", "sakero_split", "sakero_cut", "rejoin_snap", "rejoin_shove", "leap", "leap_smash_1", "leap_smash_2",
			"chain_fling", "chain_lock", "reel_drag", "reel_uppercut", "windmill_spin", "windmill_hit_1", "windmill_hit_2", "windmill_lash", "catch_clang",
			"catch_clamp", "catch_slam", "spear_m1_1", "spear_m1_2", "spear_m1_3", "spear_m1_4", "split_m1_1", "split_m1_2", "split_m1_3", "split_m1_4",
			"split_m1_4b", "bankai_m1_1", "bankai_m1_2", "bankai_m1_3", "bankai_m1_4", "rising_dash", "rising_cut", "spade_leap", "spade_fall", "spade_crash",
			"onslaught_1", "onslaught_2", "onslaught_x", "wheel_spin", "wheel_hit_1", "wheel_hit_2", "wheel_slam", "wheel_erupt", "finale_charge", "finale_leap",
			"finale_roar", "finale_impact", "finale_sides", "finale_rise", "finale_geyser_1", "finale_geyser_2", "finale_shatter", "finale_embers",
			"bankai_slam", "bankai_tornado", "bankai_lightning_1", "bankai_lightning_2", "bankai_burst", "bankai_clank", "crest_full", "ointment"};
	/**
	 * Some keys here also appear in other groups; leap, for instance, is in PANTERA_SOUND_NAMES
	 * too. They stay apart because the maps are separate and the registered ids become
	 * hozukimaru_leap and pantera_leap. split_m1_4b is an extra entry under its own key, so code
	 * that steps through split_m1_1 to split_m1_4 by number will not reach it.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> HOZUKIMARU_SOUNDS = registerHozukimaruSounds();

	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerHozukimaruSounds() {
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		// Every key is registered with the hozukimaru_ prefix. A name added to the array therefore
		// needs a sounds.json entry under the prefixed form, for example hozukimaru_ointment for
		// the last entry.
		for (var name : HOZUKIMARU_SOUND_NAMES)
			sounds.put(name, sound("hozukimaru_" + name));
		return Collections.unmodifiableMap(sounds);
	}

	// Shinsō sounds, registered as "shinso_" + name.
	public static final String[] SHINSO_SOUND_NAMES = {"glint", "shing", "snap", "ext_long", "ext_long_back", "m1_cut_1", "m1_cut_2", "m1_cut_3", "m1_cut_4",
			"m1_stab", "sweep_hiss", "drag_cut", "gash", "impale", "impale_deep", "serpent_flick_1", "serpent_flick_2", "guard_clang", "shove_drive",
			"shove_skid", "wall_slam", "hairline", "buto_hit", "renjin_1", "renjin_2", "renjin_3", "renjin_storm", "flash_step", "pass_1", "pass_2",
			"stone_cut", "collapse", "korose_swell", "korose_burst", "korose_crumble", "rel_pressure", "rel_eyes", "rel_bed_1", "rel_ring", "rel_bed_2",
			"rel_sweep", "window_open", "window_close", "sliver"};
	/**
	 * The comment above spells the group name with a macron, but the registered prefix is plain
	 * ASCII shinso_, which is what Identifier accepts. Names shared with other groups, such as
	 * rel_pressure, which also appears in TIGRE_SOUND_NAMES, become distinct ids:
	 * shinso_rel_pressure and tigre_rel_pressure.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SHINSO_SOUNDS = registerShinsoSounds();

	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerShinsoSounds() {
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		for (var name : SHINSO_SOUND_NAMES)
			sounds.put(name, sound("shinso_" + name));
		return Collections.unmodifiableMap(sounds);
	}

	// Tigre sounds, registered as "tigre_" + name.
	public static final String[] TIGRE_SOUND_NAMES = {"rel_draw", "rel_pressure", "rel_growl", "rel_bite", "rel_shatter", "rel_burst", "rel_braid", "m1_cut_1",
			"m1_stab", "m1_lash", "m1_kick", "m1_cross", "m1_slam", "misil_charge", "misil_shot", "fang_hit", "fang_pin", "misil_regrow", "acecho_coil",
			"sonido", "acecho_cuts", "acecho_braid", "sonido_recast", "recast_cut", "cola_spin", "cola_suction", "cola_ring", "cola_pull", "tg_cut_1", "tg_cut_2",
			"tg_braid", "tg_rise", "tg_stab", "tg_cross", "tg_heel", "tg_launch", "tempestad_break", "sable_glow", "sable_surge", "sable_erupt", "sable_growl",
			"sable_pounce", "sable_cleave_1", "sable_cleave_2", "sable_rend", "sable_steam", "sable_armour"};
	/**
	 * Keys such as sonido and rel_draw are also used by GIRALDA_SOUND_NAMES. Each map resolves
	 * them to its own prefixed id, tigre_sonido or giralda_sonido, so the same short key gives
	 * different holders depending on the map asked.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> TIGRE_SOUNDS = registerTigreSounds();

	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerTigreSounds() {
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		// Each registration here happens after every shinso_ entry, because the SHINSO_SOUNDS
		// initializer above has already run by the time this loop executes.
		for (var name : TIGRE_SOUND_NAMES)
			sounds.put(name, sound("tigre_" + name));
		return Collections.unmodifiableMap(sounds);
	}

	// Giralda sounds, registered as "giralda_" + name.
	public static final String[] GIRALDA_SOUND_NAMES = {"rel_draw", "rel_tornado", "rel_burst", "rel_form", "rel_peck", "m1_fouette", "m1_chasse", "m1_pirouette",
			"m1_menton", "m1_axe", "m1_beak", "pic_kick", "beak_bite", "pic_reel", "doble_slam", "sonido", "paso_kick", "sonido_up", "air_spike", "air_land",
			"wall_splat", "cuello_grab", "cuello_knee", "cuello_round", "cuello_back", "baron_heel", "baron_kick", "baron_blade", "baron_counter", "blade_hit",
			"cero_swipe", "cero_arms", "cero_beam", "cero_hit", "ave_rise", "ave_columns", "ave_erupt", "ave_flurry", "ave_seize", "ave_baron", "ave_regrow"};
	/**
	 * Example: GIRALDA_SOUNDS.get("cero_beam") returns the holder for
	 * bleachcraft:giralda_cero_beam. That event has nothing to do with the hollow_arts_cero
	 * entries, even though both short names contain cero.
	 */
	public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> GIRALDA_SOUNDS = registerGiraldaSounds();

	private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerGiraldaSounds() {
		var sounds = new LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>>();
		// This is the last of the prefixed groups. Each one follows the same sequence: declare the
		// name array, then the map field whose initializer walks that array, then the private
		// builder.
		for (var name : GIRALDA_SOUND_NAMES)
			sounds.put(name, sound("giralda_" + name));
		return Collections.unmodifiableMap(sounds);
	}

	/**
	 * These closing constants are declared after all the maps, so they are queued on SOUNDS after
	 * every prefixed group. Their kido_sfx_ prefix keeps them apart from the full ids in
	 * KIDO_SOUND_EVENT_IDS, which start with kido_blast_, kido_cast_ or kido_voice_, and they join
	 * KIDO_SFX_SHIMMER, declared much earlier, as the kido_sfx_ set.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> KIDO_SFX_SLASH_HEAVY_1 = sound("kido_sfx_slash_heavy_1");
	public static final DeferredHolder<SoundEvent, SoundEvent> KIDO_SFX_WHOOSH_LOW = sound("kido_sfx_whoosh_low");
	public static final DeferredHolder<SoundEvent, SoundEvent> KIDO_SFX_HIT_PUNCH = sound("kido_sfx_hit_punch");
	public static final DeferredHolder<SoundEvent, SoundEvent> KIDO_SFX_STAB = sound("kido_sfx_stab");

}
