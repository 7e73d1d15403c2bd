package net.mcreator.bleachcraft.world.tutorial;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Everything a Tutorial Island screen needs to know about one conversation.
 */
public interface TutorialConversation {
    TutorialScript.Framing framing();

    boolean endsInBlack();

    List<TutorialScript.Beat> beats();

    /** The conversations that can be shown on the same screen; by default just this one. */
    default List<? extends TutorialConversation> family() {
        // Screens showing several conversations override this.
        return List.of(this);
    }

    /** Lines of text shown at once. */
    default int maxLines() {
        return 2;
    }

    default boolean locked() {
        return false;
    }

    /**
     * Null means no translation key for that speaker.
     */
    default @Nullable String speakerKey(final TutorialScript.Speaker speaker) {
        return null;
    }

    default @Nullable String titleKey(final TutorialScript.Speaker speaker) {
        return null;
    }

    default String text(final TutorialScript.Beat beat) {
        // Resolved at call time, so the text follows the client's current language.
        return Component.translatable(beat.langKey()).getString();
    }

    /** Speaker name for the line at {@code index}, or null for none. */
    default @Nullable String speakerName(final int index, final TutorialScript.Beat beat) {
        return null;
    }

    /** Speaker title for the line at {@code index}, or null for none. */
    default @Nullable String speakerTitle(final int index, final TutorialScript.Beat beat) {
        return null;
    }

    /**
     * By default every line has a portrait and no voice.
     */
    default boolean portraitAt(final int index) {
        return true;
    }

    default boolean voiceAt(final int index) {
        return false;
    }
}
