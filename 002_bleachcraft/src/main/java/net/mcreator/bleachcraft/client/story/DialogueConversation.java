package net.mcreator.bleachcraft.client.story;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.story.core.DialogueSegmentPayload;
import net.mcreator.bleachcraft.story.core.DialogueSegmentPayload.Line;
import net.mcreator.bleachcraft.story.core.DialogueSegmentPayload.Who;
import net.mcreator.bleachcraft.world.tutorial.TutorialConversation;
import net.mcreator.bleachcraft.world.tutorial.TutorialScript;
import net.mcreator.bleachcraft.world.tutorial.TutorialScript.Framing;
import net.minecraft.client.resources.language.I18n;

import org.jspecify.annotations.Nullable;

/**
 * Adapts the server's {@link DialogueSegmentPayload} to the generic
 * {@link TutorialConversation}: payload lines become speaker beats, replies become
 * player beats, and family lines become single-beat conversations grouped with
 * this one.
 */
public final class DialogueConversation implements TutorialConversation {
    private final Framing framing;
    private final List<TutorialScript.Beat> beats;
    private final List<Line> lines;
    /** Beat keys that are literal text rather than translation keys. */
    private final Set<String> literal;
    private final int maxLines;
    /** The conversation family: one conversation per family line plus this one,
     *  or {@code [this]} when there are no family lines. */
    private final List<DialogueConversation> family;
    private boolean locked;

    private DialogueConversation(Framing framing, List<TutorialScript.Beat> beats,
                                 List<Line> lines, Set<String> literal, int maxLines,
                                 @Nullable List<DialogueConversation> family) {
        this.framing = framing;
        this.beats = beats;
        this.lines = lines;
        this.literal = literal;
        this.maxLines = maxLines;
        // A null family means a single conversation, because the constructor cannot be handed a
        // list containing itself.
        this.family = family == null ? List.of(this) : family;
    }

    /** Adapt the payload. An out-of-range framing falls back to CINEMATIC; family
     *  lines each become their own conversation, and the main one is added last. */
    public static DialogueConversation of(DialogueSegmentPayload payload) {
        Framing[] frames = Framing.values();
        // A negative or too-large framing index falls back to CINEMATIC instead of throwing.
        Framing framing = payload.framing() >= 0 && payload.framing() < frames.length
            ? frames[payload.framing()] : Framing.CINEMATIC;
        Set<String> literal = new HashSet<>();
        List<TutorialScript.Beat> beats = new ArrayList<>();
        // The beat key is the line text itself. If the same text is literal anywhere, every beat
        // with that text is shown literally.
        for (Line line : payload.lines()) {
            beats.add(new TutorialScript.Beat(TutorialScript.Speaker.MAIDEN, line.text()));
            if (line.literal()) literal.add(line.text());
        }
        // Replies come after all lines, so beat index i matches payload line i only for i <
        // lines.size(). Reply beats get null from line().
        for (DialogueSegmentPayload.Reply reply : payload.replies()) {
            beats.add(new TutorialScript.Beat(TutorialScript.Speaker.PLAYER, reply.text()));
            if (reply.literal()) literal.add(reply.text());
        }
        List<DialogueConversation> family = new ArrayList<>();
        for (DialogueSegmentPayload.FamilyLine branch : payload.family()) {
            Set<String> branchLiteral = branch.literal() ? Set.of(branch.text()) : Set.of();
            // Branches have no payload lines, so their speaker name, title, voice and portrait
            // queries always return null or false.
            family.add(new DialogueConversation(framing,
                List.of(new TutorialScript.Beat(TutorialScript.Speaker.MAIDEN, branch.text())),
                List.of(), branchLiteral, branch.maxLines(), null));
        }
        // copyOf makes the beats and literal set unmodifiable snapshots of the builders.
        DialogueConversation box = new DialogueConversation(framing,
            List.copyOf(beats), payload.lines(), Set.copyOf(literal), payload.maxLines(), null);
        if (!family.isEmpty()) {
            family.add(box);
            // The conversation is rebuilt because family is final. The entry appended last is the
            // first instance, which has the same beats, lines, literal and maxLines but family
            // [itself].
            box = new DialogueConversation(framing, box.beats, box.lines, box.literal,
                box.maxLines, List.copyOf(family));
        }
        // locked is set only on the returned conversation, not on the family members.
        box.locked = payload.locked();
        return box;
    }

    /** The payload line at {@code index}, or null when out of range. */
    public DialogueSegmentPayload.@Nullable Line line(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    @Override public Framing framing() { return framing; }
    @Override public boolean endsInBlack() { return false; }
    @Override public List<TutorialScript.Beat> beats() { return beats; }
    @Override public List<? extends TutorialConversation> family() { return family; }
    @Override public int maxLines() { return maxLines; }

    @Override
    public String text(TutorialScript.Beat beat) {
        if (literal.contains(beat.key())) return beat.key();
        return I18n.get(beat.key());
    }

    @Override
    public @Nullable String speakerName(int index, TutorialScript.Beat beat) {
        Line line = line(index);
        if (line == null) return null;
        // Literal or empty names pass through; otherwise the name is a translation key.
        return line.nameLiteral() || line.name().isEmpty() ? line.name() : I18n.get(line.name());
    }

    @Override
    public @Nullable String speakerTitle(int index, TutorialScript.Beat beat) {
        Line line = line(index);
        if (line == null) return null;
        // An empty title stays empty. Any other title is always a translation key, since titles
        // have no literal flag.
        return line.title().isEmpty() ? "" : I18n.get(line.title());
    }

    @Override public boolean locked() { return locked; }

    @Override public boolean voiceAt(int index) {
        Line line = line(index);
        return line != null && line.who() == Who.VOICE;
    }

    /** True when the line at {@code index} has a portrait. */
    @Override public boolean portraitAt(int index) {
        Line line = line(index);
        return line != null && line.portrait() != 0;
    }
}
