package net.mcreator.bleachcraft.world.tutorial;

import java.util.List;

/**
 * The tutorial's authored script: one immutable list of beats per act.
 */
public enum TutorialScript implements TutorialConversation {

    /**
     * Beat order is the order in which lines are shown; the constant order sets ordinals used by
     * byOrdinal.
     */
    OPENING(Framing.BLACK, true,
            voice("opening.1"),
            reply("opening.2"),
            voice("opening.3"),
            reply("opening.4"),
            voice("opening.5"),
            voice("opening.6"),
            voice("opening.7")),

    WEAPON(Framing.WORLD, false,
           voice("weapon.1"),
           voice("weapon.2")),

    HOLLOW(Framing.WORLD, false,
           voice("hollow.1"),
           voice("hollow.2"),
           reply("hollow.3"),
           voice("hollow.4")),

    PRESSURE(Framing.WORLD, false,
             voice("pressure.1"),
             voice("pressure.2")),

    SOMEBODY(Framing.WORLD, false,
             voice("somebody.1"),
             voice("somebody.2")),

    YUME(Framing.CINEMATIC, false,
         yume("yume.1"),
         yume("yume.2")),

    YUME_FALLS(Framing.CINEMATIC, false,
               yume("falls.1")),

    /**
     * Repeats the LEAVE lines at the end, so changes to one need matching changes to the other.
     */
    YUME_WINS(Framing.WORLD, false,
              voice("lost.1"),
              voice("lost.2"),
              voice("lost.3"),
              voice("leave.1"),
              reply("leave.2"),
              reply("leave.3")),

    LEAVE(Framing.WORLD, false,
          voice("leave.1"),
          reply("leave.2"),
          reply("leave.3")),

    GOODBYE(Framing.WORLD, true,
            voice("souls.1"),
            voice("souls.2"),
            voice("souls.3"),
            voice("souls.4"),
            voice("goodbye.1"));

    /** Who says a line. */
    public enum Speaker {
        VOICE,
        YUME,
        PLAYER,
        MAIDEN
    }

    /** What camera a conversation needs. */
    public enum Framing {
        BLACK,
        WORLD,
        CINEMATIC
    }

    /** One line of a conversation. */
    public record Beat(Speaker speaker, String key) {
        /**
         * The language key of the line: keys under {@code bleachcraft.} are used as they are, other
         * keys are placed under {@code bleachcraft.tutorial.line.}.
         */
        public String langKey() {
            // Keys with the mod prefix are used as they are; any other key is placed under the
            // tutorial line prefix.
            return key.startsWith("bleachcraft.") ? key : "bleachcraft.tutorial.line." + key;
        }

        /** Whether the player says this line. */
        public boolean isReply() {
            return speaker == Speaker.PLAYER;
        }
    }

    private final Framing framing;
    private final boolean endsInBlack;
    private final List<Beat> beats;

    TutorialScript(Framing framing, boolean endsInBlack, Beat... beats) {
        this.framing = framing;
        this.endsInBlack = endsInBlack;
        // Copied into an immutable list, so the varargs array cannot change the script later.
        this.beats = List.of(beats);
    }

    @Override public Framing framing() { return framing; }
    @Override public boolean endsInBlack() { return endsInBlack; }
    @Override public List<Beat> beats() { return beats; }
    @Override public List<? extends TutorialConversation> family() { return List.of(values()); }

    /** Null for an ordinal no enum constant owns or a negative one. */
    public static TutorialScript byOrdinal(int ordinal) {
        TutorialScript[] all = values();
        // Unlike TutorialShot.byOrdinal, an out-of-range value gives null, not a default.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }

    private static Beat voice(String key) { return new Beat(Speaker.VOICE, key); }
    private static Beat yume(String key) { return new Beat(Speaker.YUME, key); }
    private static Beat reply(String key) { return new Beat(Speaker.PLAYER, key); }
}
