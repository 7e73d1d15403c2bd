package net.mcreator.bleachcraft.world.tutorial;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A conversation made of {@link TutorialScript.Beat beats}, with hooks for how each line is named,
 * titled, shown and voiced.
 */
public interface TutorialConversation {

    /** The camera framing this conversation needs. */
    TutorialScript.Framing framing();

    /** Whether the conversation ends on black. */
    boolean endsInBlack();

    /** The lines of the conversation, in order. */
    List<TutorialScript.Beat> beats();

    /** The conversations this one belongs with. Default: just this one. */
    default List<? extends TutorialConversation> family() {
        // Overridden by TutorialScript to return every script constant.
        return List.of(this);
    }

    /** Line limit for this conversation; 2 by default. */
    default int maxLines() {
        return 2;
    }

    /** Name key for a speaker. {@code null} means the default. */
    default @Nullable String speakerKey(TutorialScript.Speaker speaker) {
        return null;
    }

    /** Title key for a speaker. {@code null} means none. */
    default @Nullable String titleKey(TutorialScript.Speaker speaker) {
        return null;
    }

    /** The text of a beat; by default its translated language key. */
    default String text(TutorialScript.Beat beat) {
        // Resolved on the calling side at the time of the call, so it follows the current
        // language.
        return Component.translatable(beat.langKey()).getString();
    }

    /** Per-line speaker name override. */
    default @Nullable String speakerName(int sourceIndex, TutorialScript.Beat beat) {
        return null;
    }

    /** Per-line speaker title override. */
    default @Nullable String speakerTitle(int sourceIndex, TutorialScript.Beat beat) {
        return null;
    }

    /** Whether the line at this index shows a portrait. */
    default boolean portraitAt(int sourceIndex) {
        return true;
    }

    /** Whether the line at this index is voiced. */
    default boolean voiceAt(int sourceIndex) {
        return false;
    }
}
