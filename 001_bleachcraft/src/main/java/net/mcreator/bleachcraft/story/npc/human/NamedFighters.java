/*
 * Holds fixed appearance and dialogue data for the named duel fighters as static constants. Each
 * fighter pairs an NpcLook, built from positional arguments with D filling unused positions, with
 * a Voice of engage lines, surge lines, a yield line and a win line. voice and spentLine map a kit
 * id to this data by string prefix, so every kit id beginning with a fighter's name shares that
 * fighter's lines.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;

import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;

import org.jspecify.annotations.Nullable;

/**
 * The named duel fighters. Each is a {@link NpcLook} plus a {@link Voice}; voices
 * are looked up by kit id prefix.
 */
final class NamedFighters {
    private NamedFighters() {}

    /**
     * Components are the engage and surge line lists plus single yield and wins lines; the lists
     * are built with List.of, so they cannot be modified after construction.
     */
    record Voice(List<String> engage, List<String> surge, String yield, String wins) {
        /** The line spoken when the fighter yields. */
        public String yieldLine() {
            // Returns the yield component, the same value the record's generated yield() accessor
            // holds.
            return yield;
        }
    }

    /** Unset marker. */
    private static final int D = -1;
    /**
     * Shared slot string for the kimono and hakama pair; captain looks append a torso_outer entry
     * to it, while ICHIGO_LOOK and AIZEN_LOOK spell out the same text inline.
     */
    private static final String SHIHAKUSHO = "slots|torso=shihakusho_kimono;legs=shihakusho_hakama";

    // === Shinigami ===========================================================
    static final NpcLook ICHIGO_LOOK = new NpcLook(false, 0, 15762988, 0,
            6175264, 16, D, 1.0, 15320738, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama",
            Maiden.Look.Weapon.GREATSWORD, "Shinigami", "", 0, 0, 4033535, D, D, D,
            List.of(), 0, 0);
    static final NpcLook BYAKUYA_LOOK = new NpcLook(false, 1, 1447452, 1, 4870756, 12, D, 1.0, 15784132,
            SHIHAKUSHO + ";torso_outer=sixth_div_captain",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain", 0, 0, 16052991, 2368554, 10128484, D, List.of(), 0,
            6);
    static final NpcLook HITSUGAYA_LOOK = new NpcLook(false, 0, 15265522, 0, 3057312, 12, D, 1.0, 15915200,
            SHIHAKUSHO + ";torso_outer=fifth_div_captain",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain", 0, 0, 13169407, 1979448, 11120053, D, List.of(), 0,
            10);

    // === Arrancar ============================================================
    private static String garb(String who) {
        // For who = "starrk" this yields
        // slots|torso=arrancar_garb_starrk_torso;legs=arrancar_garb_starrk_pants.
        return "slots|torso=arrancar_garb_" + who + "_torso;legs=arrancar_garb_" + who + "_pants";
    }

    /**
     * STARRK_LOOK and ASKIN_LOOK are the only looks passing a number instead of D in the seventh
     * position (10 and 7 respectively).
     */
    static final NpcLook STARRK_LOOK = new NpcLook(false, 32, 3877408, 15, 8163238, 28, 10, 1.0, 15255976,
            garb("starrk"), Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "",
            1, 8, 6262271, D, D, D, List.of(), 0);
    static final NpcLook HARRIBEL_LOOK = new NpcLook(true, 3, 15255648, 7, 4103790, 18, D, 1.0, 10251082,
            garb("harribel"), Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "", 7,
            0, 16763196, D, D, D, List.of(), 0);
    static final NpcLook GRIMMJOW_LOOK = new NpcLook(false, 16, 4699622, 11, 3651800, 25, D, 1.0, 15782582,
            garb("grimmjow"), Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "",
            2, 3, 3123455, 10475760, D,
            10475760, List.of(), 0);

    // === Quincy ==============================================================
    static final NpcLook URYU_LOOK = new NpcLook(false, 29, 1843248, 1, 3428474, 12, D, 1.0, 15916230,
            "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants", Maiden.Look.Weapon.QUINCY_BOW, "Quincy",
            "", 0, 0, 9425151, D, D, D, List.of(), 0);

    private static String uniform(String who) {
        // Quincy variant of garb: uniform("askin") gives
        // slots|torso=askin_uniform_shirt;legs=askin_uniform_pants, the same pattern URYU_LOOK
        // writes out literally.
        return "slots|torso=" + who + "_uniform_shirt;legs=" + who + "_uniform_pants";
    }

    static final NpcLook BAMBIETTA_LOOK = new NpcLook(true, 9, 1512734, 7, 7031436, 22, D, 1.0, 16047304,
            uniform("bambietta"), Maiden.Look.Weapon.ZANPAKUTO, "Quincy", "",
            0, 0, 16734792, D,
            D, D, List.of(), 0);
    static final NpcLook ASKIN_LOOK = new NpcLook(false, 12, 2827810, 10, 9071680, 21, 7, 1.0, 15386792,
            uniform("askin"), Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "",
            0, 0, 10185727, D, D, D, List.of(), 0);
    static final NpcLook GREMMY_LOOK = new NpcLook(false, 11, 14275306, 8, 8030408, 24, D, 1.0, 16179924,
            uniform("gremmy"), Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "",
            0, 0, 12572927, D, D, D, List.of(), 0);

    /**
     * Shares the Shinigami Captain affiliation and the fifth_div_captain outer torso with
     * HITSUGAYA_LOOK, but writes its slot string out instead of building it from SHIHAKUSHO.
     */
    static final NpcLook AIZEN_LOOK = new NpcLook(false, 5, 6044194, 5, 7031342, 20, D, 1.0, 15651768,
            "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain",
            Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain", 0, 0, 12098815, 2368554, 10128484, D, List.of(), 0,
            5);

    // === VOICES ==========================================================

    static final Voice ICHIGO = new Voice(
            List.of("Alright. Show me what you've got.", "Don't hold back on my account."),
            List.of("I'm just getting started.", "I can see it now.", "I'm not going to lose here!"),
            "...You're good. That's enough for today.",
            "Get up when you're ready. We'll go again.");

    /**
     * Six voices pass an empty surge list (BYAKUYA, HITSUGAYA, HARRIBEL, URYU, GREMMY and AIZEN);
     * only ICHIGO, STARRK, GRIMMJOW, BAMBIETTA and ASKIN carry surge lines.
     */
    static final Voice BYAKUYA = new Voice(
            List.of("You will not touch me.", "Come, then."),
            List.of(),
            "Enough. You have shown me what you are.",
            "Your stance is careless. Correct it.");

    static final Voice HITSUGAYA = new Voice(
            List.of("Let's see what you can do.", "Keep your guard up."),
            List.of(),
            "That'll do. You read my Kido well.",
            "You're predictable. Fix that and come back.");

    static final Voice STARRK = new Voice(
            List.of("What a pain... Can't we just pretend?", "If you're not going all out, neither am I."),
            List.of("...Fine. I'll take this seriously.",
                    "I've seen that one already.", "Don't make me do this."),
            "Go home. I won't chase you.", "Stay down. It's easier.");

    static final Voice HARRIBEL = new Voice(
            List.of("Draw.", "Show me your resolve."),
            List.of(),
            "Enough.", "Your guard wavered. That is all it took.");

    static final Voice GRIMMJOW = new Voice(
            List.of("Finally, someone worth killing!", "Come on! Show me everything!"),
            List.of("That's more like it!", "Now you're worth my time!", "I'm the king!"),
            "Tch... next time I'll crush you.", "Is that all? Pathetic.");

    static final Voice URYU = new Voice(
            List.of("You picked the wrong Quincy to fight.", "Hirenkyaku. Try to keep up.",
                    "A Quincy needs nothing but his bow."),
            List.of(),
            "That's enough. You've made your point.",
            "Stay down. I have no reason to finish you.");

    static final Voice BAMBIETTA = new Voice(
            List.of("Ooh, a new toy. Try not to break too fast.",
                    "You showed up too early. Now you get to explode."),
            List.of("Don't you dare look down on me!",
                    "I'll blow this whole place apart!", "No... I don't lose! Not to you!"),
            "Tch. Go on, run.", "Pathetic. Stay down there.");
    static final Voice ASKIN = new Voice(
            List.of("Askin Nakk Le Vaar. Pleasure. Let's keep this short.",
                    "Hm. You're not going to be a pain, are you?"),
            List.of("I've had a taste of that one already.",
                    "You keep doing that. That's fatal, you know."),
            "Alright, alright. I give.", "See? Fatal. I did warn you.");
    static final Voice GREMMY = new Voice(
            List.of("Welcome to my stage. Shall we begin?",
                    "I won't even lift a finger."),
            List.of(), "Hm. I imagined that differently.",
            "You were never going to win. I imagined it.");

    static final Voice AIZEN = new Voice(
            List.of("Show me."),
            List.of(), "Enough.", "Again.");

    /** The kit's spent-move line, or an empty string when the kit has none. */
    static String spentLine(String kitId) {
        // The prefix test is case-sensitive, so "uryu_final" gets the line while "Uryu_final" gets
        // the empty string, as does every kit not starting with uryu.
        if (kitId.startsWith("uryu")) return "...So this is the price of the Final Form.";
        return "";
    }

    /**
     * Checks prefixes in a fixed order and returns the first match, so "grimmjow_pantera" gives
     * GRIMMJOW; an id matching none gives null, so callers need a null check. No listed prefix
     * begins another, so reordering the checks would not change any result.
     */
    static @Nullable Voice voice(String kitId) {
        if (kitId.startsWith("ichigo")) return ICHIGO;
        if (kitId.startsWith("byakuya")) return BYAKUYA;
        if (kitId.startsWith("hitsugaya")) return HITSUGAYA;
        if (kitId.startsWith("starrk")) return STARRK;
        if (kitId.startsWith("harribel")) return HARRIBEL;
        if (kitId.startsWith("grimmjow")) return GRIMMJOW;
        if (kitId.startsWith("uryu")) return URYU;
        if (kitId.startsWith("bambietta")) return BAMBIETTA;
        if (kitId.startsWith("askin")) return ASKIN;
        if (kitId.startsWith("gremmy")) return GREMMY;
        if (kitId.startsWith("aizen")) return AIZEN;
        return null;
    }
}
