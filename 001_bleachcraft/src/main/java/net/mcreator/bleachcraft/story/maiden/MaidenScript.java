/*
 * Builds the fixed conversation for each pairing of maiden and Kind as an ordered list of beats.
 * The maiden's lines come first, then the player's replies, taken from one of three key arrays.
 * The reply index constants are positions in those arrays, so a chosen answer is identified by
 * where its beat sits. byOrdinals rebuilds a script from numbers sent over the wire, and all()
 * enumerates every maiden-and-kind combination as the conversation family.
 */
package net.mcreator.bleachcraft.story.maiden;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.world.tutorial.TutorialConversation;
import net.mcreator.bleachcraft.world.tutorial.TutorialScript;

import org.jspecify.annotations.Nullable;

/**
 * The Soulweaver's conversation, written as a tutorial script: her lines are
 * spoken by the maiden, and the answers offered are the player's lines.
 */
public record MaidenScript(Maiden maiden, Kind kind, List<TutorialScript.Beat> beats)
        implements TutorialConversation {

    /** The pact offer's answers. */
    public static final int ACCEPT = 0;
    /**
     * These are indexes into PACT. MaidenRules.afterPact seals the pact only for ACCEPT, so any
     * other index, including NOT_YET, leaves it waiting.
     */
    public static final int NOT_YET = 1;

    /** The resting menu's answers. */
    public static final int GROW = 0;
    /**
     * These are indexes into MENU. MaidenRules.afterChoice maps GROW to the stat sheet and TALK to
     * more talk, and every other value leads to leaving.
     */
    public static final int TALK = 1;
    public static final int LEAVE = 2;

    /** The placed menu's answers; it has no "grow". */
    public static final int PLACED_CHOICE_TALK = 0;
    /**
     * These are indexes into PLACED. Because that array has no grow reply, talk moves to index 0
     * and leave to index 1.
     */
    public static final int PLACED_CHOICE_LEAVE = 1;

    static final String[] PACT = {
            "bleachcraft.maiden.reply.accept",
            "bleachcraft.maiden.reply.not_yet"
    };

    static final String[] MENU = {
            "bleachcraft.maiden.reply.grow",
            "bleachcraft.maiden.reply.talk",
            "bleachcraft.maiden.reply.leave"
    };

    static final String[] PLACED = {
            "bleachcraft.maiden.reply.talk",
            "bleachcraft.maiden.reply.leave"
    };

    /**
     * Prefix for the maiden's line keys: line("need") becomes "bleachcraft.maiden.line.need".
     */
    static final String LINE = "bleachcraft.maiden.line.";

    /**
     * Kind ordinals travel over the wire and are resolved by byOrdinals. Reordering or inserting
     * constants changes what already-sent numbers mean.
     */
    public enum Kind {
        FIRST,
        UNDECIDED,
        WAITING,
        SEALED,
        NEED,
        TALK,
        PLACED_NEED,
        PLACED_TALK;

        /**
         * FIRST and UNDECIDED end in the accept/not-yet replies.
         */
        public boolean offersPact() {
            return this == FIRST || this == UNDECIDED;
        }

        /**
         * WAITING belongs to none of the three reply groups, so it ends without any choice for the
         * player.
         */
        public boolean offersMenu() {
            return this == SEALED || this == NEED || this == TALK;
        }

        public boolean offersPlacedMenu() {
            return this == PLACED_NEED || this == PLACED_TALK;
        }
    }

    /**
     * A null maiden falls back to HOTARU, and a null kind falls back to NEED.
     */
    public static MaidenScript of(Maiden maiden, Kind kind) {
        Maiden m = maiden == null ? Maiden.HOTARU : maiden;
        Kind k = kind == null ? Kind.NEED : kind;
        List<TutorialScript.Beat> beats = new ArrayList<>();
        switch (k) {
            case FIRST -> {
                beats.add(line("greetings"));
                // This is the only beat that differs between maidens; it uses her own name line.
                beats.add(new TutorialScript.Beat(TutorialScript.Speaker.MAIDEN, m.nameLineKey()));
                beats.add(line("pact"));
                beats.add(line("power"));
                beats.add(line("along"));
                beats.add(line("accept"));
                replies(beats, PACT);
            }
            case UNDECIDED -> {
                beats.add(line("decided"));
                replies(beats, PACT);
            }
            case WAITING -> beats.add(line("waiting"));
            case SEALED -> {
                beats.add(line("sealed"));
                beats.add(line("souls"));
                replies(beats, MENU);
            }
            case NEED -> {
                beats.add(line("need"));
                replies(beats, MENU);
            }
            case TALK -> {
                beats.add(line("stronger"));
                beats.add(line("need"));
                replies(beats, MENU);
            }
            case PLACED_NEED -> {
                beats.add(line("need"));
                replies(beats, PLACED);
            }
            case PLACED_TALK -> {
                beats.add(line("stronger"));
                beats.add(line("need"));
                replies(beats, PLACED);
            }
        }
        // The copy is unmodifiable, so the record's beats cannot be altered once built.
        return new MaidenScript(m, k, List.copyOf(beats));
    }

    private static TutorialScript.Beat line(String key) {
        return new TutorialScript.Beat(TutorialScript.Speaker.MAIDEN, LINE + key);
    }

    /**
     * Replies are always appended after her lines, so for n keys they are the last n beats, in the
     * array's order.
     */
    private static void replies(List<TutorialScript.Beat> beats, String[] keys) {
        for (String key : keys) {
            beats.add(new TutorialScript.Beat(TutorialScript.Speaker.PLAYER, key));
        }
    }

    /** Resolves a script from the wire's ordinals, or null if either is out of range. */
    public static @Nullable MaidenScript byOrdinals(int maidenOrdinal, int kindOrdinal) {
        Kind[] kinds = Kind.values();
        Maiden m = Maiden.byOrdinal(maidenOrdinal);
        // Example: with eight kinds, valid ordinals are 0 to 7, so kindOrdinal 8 or -1 gives null,
        // as does an unknown maiden ordinal.
        if (m == null || kindOrdinal < 0 || kindOrdinal >= kinds.length) return null;
        return of(m, kinds[kindOrdinal]);
    }

    /** Every script the maiden can ever speak. */
    public static List<MaidenScript> all() {
        // Builds maidens × 8 kinds, in maiden order, creating a new script for each pairing on
        // every call.
        List<MaidenScript> all = new ArrayList<>();
        for (Maiden maiden : Maiden.values()) {
            for (Kind kind : Kind.values()) {
                all.add(of(maiden, kind));
            }
        }
        return all;
    }

    @Override
    public TutorialScript.Framing framing() {
        return TutorialScript.Framing.CINEMATIC;
    }

    @Override
    public boolean endsInBlack() {
        return false;
    }

    @Override
    public List<? extends TutorialConversation> family() {
        return all();
    }

    @Override
    public int maxLines() {
        return kind == Kind.SEALED ? 3 : 2;
    }

    @Override
    public @Nullable String speakerKey(TutorialScript.Speaker who) {
        // Only maiden beats get a speaker name; player reply beats return null.
        return who == TutorialScript.Speaker.MAIDEN ? maiden.nameKey() : null;
    }

    @Override
    public @Nullable String titleKey(TutorialScript.Speaker who) {
        return who == TutorialScript.Speaker.MAIDEN ? maiden.titleKey() : null;
    }
}
