package net.mcreator.bleachcraft.client.tutorial;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachMusicRegistry;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * The tutorial island's own music, chosen by the server for each phase.
 * <p>
 * The tracks come from an optional resource pack. Without it the island simply stays quiet,
 * and a one-line warning per track goes to the log.
 */
public final class TutorialMusic {
    // Delay range between two plays of a track, in ticks.
    private static final int REPEAT_GAP_MIN = 20;
    /**
     * Both gaps are handed to Music as its minimum and maximum delay.
     */
    private static final int REPEAT_GAP_MAX = 60;

    public enum Track {
        ARRIVAL(false, new Candidate(BleachMusicRegistry.Group.CALM, "diamond-dust")),
        YUME(false, new Candidate(BleachMusicRegistry.Group.GAME, "on-the-precipice-orchestra"));

        /**
         * True means every available candidate is gathered and one picked at random; false takes
         * the first available one.
         */
        final boolean random;
        final Candidate[] candidates;

        Track(boolean random, Candidate... candidates) {
            this.random = random;
            this.candidates = candidates;
        }
    }

    record Candidate(BleachMusicRegistry.Group group, String name) {
    }

    private static final Random RANDOM = new Random();
    /**
     * Tracks already warned about, so each missing track is logged only once per run.
     */
    private static final Set<Track> WARNED = EnumSet.noneOf(Track.class);

    private static @Nullable Track track;
    private static @Nullable Music music;

    private TutorialMusic() {
    }

    /**
     * Starts, or replaces, the track for the current phase. Asking again for the same track keeps
     * the one already chosen.
     */
    public static void play(Track next) {
        // A null request behaves like stop().
        if (next == null) {
            stop();
            return;
        }
        // A track that failed to resolve is tried again on the next request, since music is still
        // null.
        if (next == track && music != null) {
            return;
        }
        track = next;
        music = resolve(Minecraft.getInstance(), next);
    }

    public static void stop() {
        track = null;
        music = null;
    }

    /**
     * Receives a lower-case track name from the server. A name this client does not know stops
     * the music instead of leaving the old track playing.
     */
    public static void accept(String name) {
        for (Track candidate : Track.values()) {
            if (candidate.name().toLowerCase(Locale.ROOT).equals(name)) {
                play(candidate);
                return;
            }
        }
        stop();
    }

    /**
     * The music to play now, or {@code null} when no track is set or the player is not on the
     * island. Leaving the island stops the track.
     */
    public static @Nullable Music current(Minecraft mc) {
        if (track == null) {
            return null;
        }
        if (mc.level == null || !BleachDimensions.TUTORIAL_ISLAND.equals(mc.level.dimension())) {
            // Leaving the island clears the track, so returning does not restart it until the
            // server asks again.
            stop();
            return null;
        }
        return music;
    }

    public static String active() {
        // An empty string means no track is set.
        return track == null ? "" : track.name();
    }

    private static @Nullable Music resolve(Minecraft mc, Track chosen) {
        List<Holder<SoundEvent>> available = new ArrayList<>();
        for (Candidate candidate : chosen.candidates) {
            DeferredHolder<SoundEvent, SoundEvent> holder = BleachMusicRegistry.track(candidate.group(), candidate.name());
            // Only tracks that are registered and known to the sound manager are used.
            if (holder != null && holder.isBound()
                    && mc.getSoundManager().getSoundEvent(holder.getId()) != null) {
                available.add(holder);
                if (!chosen.random) {
                    break;
                }
            }
        }
        if (available.isEmpty()) {
            if (WARNED.add(chosen)) {
                BleachcraftMod.LOGGER.warn(
                        "[TutorialMusic] No track for {}: is the BleachCraft Music resource pack enabled?",
                        chosen);
            }
            return null;
        }
        Holder<SoundEvent> pick = available.get(RANDOM.nextInt(available.size()));
        // The final false means a playing track is not cut off when this music is chosen.
        return new Music(pick, REPEAT_GAP_MIN, REPEAT_GAP_MAX, false);
    }
}
