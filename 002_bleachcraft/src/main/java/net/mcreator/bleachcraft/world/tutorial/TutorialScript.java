package net.mcreator.bleachcraft.world.tutorial;

import java.util.List;

/**
 * The pre-written tutorial dialogue: each scene's framing, who speaks each line, and a stable key per
 * line. Line keys follow the pattern {@code <scene>.<n>} and resolve under
 * {@code bleachcraft.tutorial.line.*} unless they are already full translation keys.
 */
public enum TutorialScript implements TutorialConversation {

    /**
     * Declaration order sets each scene's ordinal, which byOrdinal resolves. Adding or reordering
     * scenes changes which scene a stored ordinal names.
     */
    OPENING(Framing.BLACK, true,
            voice("opening.1"), reply("opening.2"), voice("opening.3"),
            reply("opening.4"), voice("opening.5"), voice("opening.6"), voice("opening.7")),

    WEAPON(Framing.WORLD, false, voice("weapon.1"), voice("weapon.2")),

    HOLLOW(Framing.WORLD, false, voice("hollow.1"), voice("hollow.2"), reply("hollow.3"), voice("hollow.4")),

    PRESSURE(Framing.WORLD, false, voice("pressure.1"), voice("pressure.2")),

    SOMEBODY(Framing.WORLD, false, voice("somebody.1"), voice("somebody.2")),

    YUME(Framing.CINEMATIC, false, yume("yume.1"), yume("yume.2")),

    YUME_FALLS(Framing.CINEMATIC, false, yume("falls.1")),

    /** The lost lines followed by the same exchange as {@link #LEAVE}. */
    YUME_WINS(Framing.WORLD, false,
            voice("lost.1"), voice("lost.2"), voice("lost.3"),
            voice("leave.1"), reply("leave.2"), reply("leave.3")),

    /**
     * YUME_WINS repeats these three beats, so a change to this exchange has to be made in both
     * scenes.
     */
    LEAVE(Framing.WORLD, false, voice("leave.1"), reply("leave.2"), reply("leave.3")),

    GOODBYE(Framing.WORLD, true,
            voice("souls.1"), voice("souls.2"), voice("souls.3"), voice("souls.4"),
            voice("airwalk.1"), voice("airwalk.2"),
            voice("goodbye.1")),

    /** The shortened version played on black: the souls and air-walk lines after a skip notice. */
    SKIPPED(Framing.BLACK, true,
            voice("skipped.1"),
            voice("souls.1"), voice("souls.2"), voice("souls.3"), voice("souls.4"),
            voice("airwalk.1"), voice("airwalk.2"));

    /** Key prefix of the air-walk lines. */
    public static final String AIR_WALK = "airwalk.";

    private final Framing framing;
    private final boolean endsInBlack;
    private final List<Beat> beats;

    /** Whose voice a line is spoken in. */
    public enum Speaker {
        VOICE,
        YUME,
        /** The watching player. */
        PLAYER,
        MAIDEN
    }

    /** How a scene is staged. */
    public enum Framing {
        /** Shown over black. */
        BLACK,
        /** Shown in the world. */
        WORLD,
        CINEMATIC
    }

    /** One spoken line: who speaks it, and the key that names it. */
    public record Beat(Speaker speaker, String key) {

        /**
         * The translation key this line renders with. A key that is already a full translation key
         * passes through untouched.
         */
        public String langKey() {
            // For example, "opening.1" renders as "bleachcraft.tutorial.line.opening.1". A key
            // already under "bleachcraft." is kept as it is.
            return key.startsWith("bleachcraft.") ? key : "bleachcraft.tutorial.line." + key;
        }

        /** Whether this is one of the player's own lines. */
        public boolean isReply() {
            return speaker == Speaker.PLAYER;
        }
    }

    TutorialScript(Framing framing, boolean endsInBlack, Beat... beats) {
        this.framing = framing;
        this.endsInBlack = endsInBlack;
        // List.of copies the array into an unmodifiable list and rejects null beats, so beats()
        // can return it directly.
        this.beats = List.of(beats);
    }

    @Override
    public Framing framing() {
        return framing;
    }

    @Override
    public boolean endsInBlack() {
        return endsInBlack;
    }

    @Override
    public List<Beat> beats() {
        return beats;
    }

    @Override
    public List<? extends TutorialConversation> family() {
        // Every scene in declaration order, so the family always covers the whole script.
        return List.of(values());
    }

    /// Resolves an ordinal back into a scene; `null` when the ordinal is out of range.
    public static TutorialScript byOrdinal(int ordinal) {
        TutorialScript[] scenes = values();
        // Negative ordinals and those past the last scene give null rather than throwing.
        return ordinal >= 0 && ordinal < scenes.length ? scenes[ordinal] : null;
    }

    private static Beat voice(String key) {
        return new Beat(Speaker.VOICE, key);
    }

    private static Beat yume(String key) {
        return new Beat(Speaker.YUME, key);
    }

    private static Beat reply(String key) {
        return new Beat(Speaker.PLAYER, key);
    }
}
