/*
 * Adapts a dialogue payload into a tutorial conversation, so the tutorial player can show
 * server-sent dialogue. The factory `of` turns each payload line into a MAIDEN beat, then each
 * reply into a PLAYER beat, and keeps per-line speaker data only for the lines, not the replies.
 * Each family line becomes its own one-beat conversation. Beat text is translated unless its exact
 * string was marked literal.
 */
package net.mcreator.bleachcraft.client.story;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.story.core.DialogueSegmentPayload;
import net.mcreator.bleachcraft.world.tutorial.TutorialConversation;
import net.mcreator.bleachcraft.world.tutorial.TutorialScript;
import net.minecraft.client.resources.language.I18n;

import org.jspecify.annotations.Nullable;

/**
 * Presents a {@link DialogueSegmentPayload} as a {@link TutorialConversation}.
 */
public final class DialogueConversation implements TutorialConversation {
	private final TutorialScript.Framing framing;
	private final List<TutorialScript.Beat> beats;
	private final List<DialogueSegmentPayload.Line> lines;
	/**
	 * Texts marked literal, matched by exact string; if the same text appears once literal and
	 * once not, both are shown verbatim.
	 */
	private final Set<String> literal;
	private final int maxLines;
	/**
	 * Related conversations returned by `family()`; never null.
	 */
	private final List<DialogueConversation> family;

	private DialogueConversation(TutorialScript.Framing framing, List<TutorialScript.Beat> beats,
			List<DialogueSegmentPayload.Line> lines, Set<String> literal, int maxLines,
			@Nullable List<DialogueConversation> family) {
		this.framing = framing;
		this.beats = beats;
		this.lines = lines;
		this.literal = literal;
		this.maxLines = maxLines;
		// A null family means the conversation stands alone, so its family holds just itself.
		this.family = family == null ? List.of(this) : family;
	}

	public static DialogueConversation of(DialogueSegmentPayload payload) {
		TutorialScript.Framing[] framings = TutorialScript.Framing.values();
		// An out-of-range framing index falls back to CINEMATIC, so a bad payload value cannot
		// throw here.
		TutorialScript.Framing framing = payload.framing() >= 0 && payload.framing() < framings.length
				? framings[payload.framing()]
				: TutorialScript.Framing.CINEMATIC;
		Set<String> literal = new HashSet<>();
		List<TutorialScript.Beat> beats = new ArrayList<>();
		for (DialogueSegmentPayload.Line line : payload.lines()) {
			beats.add(new TutorialScript.Beat(TutorialScript.Speaker.MAIDEN, line.text()));
			if (line.literal())
				literal.add(line.text());
		}
		for (DialogueSegmentPayload.Reply reply : payload.replies()) {
			beats.add(new TutorialScript.Beat(TutorialScript.Speaker.PLAYER, reply.text()));
			if (reply.literal())
				literal.add(reply.text());
		}
		List<DialogueConversation> family = new ArrayList<>();
		// Each family line gets empty `lines`, so `speakerName`, `speakerTitle`, `voiceAt` and
		// `portraitAt` answer null or false for it.
		for (DialogueSegmentPayload.FamilyLine line : payload.family()) {
			Set<String> own = line.literal() ? Set.of(line.text()) : Set.of();
			family.add(new DialogueConversation(framing,
					List.of(new TutorialScript.Beat(TutorialScript.Speaker.MAIDEN, line.text())), List.of(), own,
					line.maxLines(), null));
		}
		// Beat indices follow payload lines first, so beat i matches `payload.lines()` only while
		// i < lines.size(). With 2 lines and 1 reply, beat 2 is the reply and `line(2)` is null.
		DialogueConversation box = new DialogueConversation(framing, List.copyOf(beats), payload.lines(),
				Set.copyOf(literal), payload.maxLines(), null);
		if (family.isEmpty())
			return box;
		family.add(box);
		// The main conversation is appended last to the family list, and the returned instance
		// carries the same beats and speaker data with that full family.
		return new DialogueConversation(framing, box.beats, box.lines, box.literal, box.maxLines, List.copyOf(family));
	}

	/**
	 * Returns null for negative indices and for indices past the lines, which includes every reply
	 * beat.
	 */
	public DialogueSegmentPayload.@Nullable Line line(int index) {
		return index >= 0 && index < lines.size() ? lines.get(index) : null;
	}

	@Override
	public TutorialScript.Framing framing() {
		return framing;
	}

	@Override
	public boolean endsInBlack() {
		return false;
	}

	@Override
	public List<TutorialScript.Beat> beats() {
		return beats;
	}

	@Override
	public List<? extends TutorialConversation> family() {
		return family;
	}

	@Override
	public int maxLines() {
		return maxLines;
	}

	@Override
	public String text(TutorialScript.Beat beat) {
		return literal.contains(beat.key()) ? beat.key() : I18n.get(beat.key());
	}

	@Override
	public @Nullable String speakerName(int index, TutorialScript.Beat beat) {
		DialogueSegmentPayload.Line line = line(index);
		if (line == null)
			return null;
		// Literal or empty names are returned as given; other names are translation keys.
		return line.nameLiteral() || line.name().isEmpty() ? line.name() : I18n.get(line.name());
	}

	@Override
	public @Nullable String speakerTitle(int index, TutorialScript.Beat beat) {
		DialogueSegmentPayload.Line line = line(index);
		if (line == null)
			return null;
		// An empty title gives "" rather than null, so callers can tell "line without title" from
		// "no line".
		return line.title().isEmpty() ? "" : I18n.get(line.title());
	}

	@Override
	public boolean voiceAt(int index) {
		DialogueSegmentPayload.Line line = line(index);
		return line != null && line.who() == DialogueSegmentPayload.Who.VOICE;
	}

	@Override
	public boolean portraitAt(int index) {
		DialogueSegmentPayload.Line line = line(index);
		// Any nonzero portrait value counts as having a portrait.
		return line != null && line.portrait() != 0;
	}
}
