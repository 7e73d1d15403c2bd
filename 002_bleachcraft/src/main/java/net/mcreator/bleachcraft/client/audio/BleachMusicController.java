package net.mcreator.bleachcraft.client.audio;

import com.mojang.blaze3d.audio.Channel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.bleachcraft.client.menu.BleachStartScreen;
import net.mcreator.bleachcraft.client.menu.TitleAudio;
import net.mcreator.bleachcraft.client.tutorial.TutorialMusic;
import net.mcreator.bleachcraft.mixin.MusicManagerAccessor;
import net.mcreator.bleachcraft.mixin.SoundEngineAccessor;
import net.mcreator.bleachcraft.mixin.SoundManagerAccessor;
import net.mcreator.bleachcraft.registry.BleachMusicRegistry;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

// Chooses and plays the mod's music for the zone the player is in: a settled track per zone,
// boss music over it during encounters, pausing, and a short history for going back.
// Control keys live in BleachMusicControls.
public final class BleachMusicController {

    /** Delay before the first track of a zone, in ticks. */
    private static final int MENU_START_MIN = 30, MENU_START_MAX = 80;
    private static final int WORLD_START_MIN = 60, WORLD_START_MAX = 160;

    /** Quiet gap between world tracks, in ticks. */
    private static final int WORLD_GAP_MIN = 6000, WORLD_GAP_MAX = 12000;
    /** Quiet gap between title screen tracks, in ticks. */
    private static final int MENU_GAP_MIN = 20, MENU_GAP_MAX = 600;

    /** Anything played this recently is passed over, so short rotations never repeat. */
    private static final int RECENT_LIMIT = 4;

    /** Delay before the first track after joining a world from the title screen, in ticks. */
    private static final int JOIN_START_MIN = 2400, JOIN_START_MAX = 4800;

    /**
     * When a zone has both its own music and generic groups to draw on, its own music takes
     * this share of picks.
     */
    static final float SIGNATURE_SHARE = 0.5f;

    /** Fade used when the playing track is handed over to another zone, in ticks. */
    private static final int ARRIVAL_FADE = 40;

    /** Delay before the next zone's track starts after a handover, in ticks. */
    private static final int ARRIVAL_START_MIN = 50, ARRIVAL_START_MAX = 80;

    /** Fades from the area track into boss music, in ticks. */
    private static final int AREA_TO_BOSS_FADE = 30, BOSS_FADE_IN = 40;

    /** Fade out of boss music, in ticks. */
    private static final int BOSS_FADE_OUT = 60;

    /** Quiet pause between the end of boss music and the next area track, in ticks. */
    private static final int AFTER_BOSS_START_MIN = 60, AFTER_BOSS_START_MAX = 100;
    private static final int AREA_FADE_IN = 40;

    /** Short gap between tracks in the necropolis, in ticks. */
    private static final int BOSS_GAP_MIN = 20, BOSS_GAP_MAX = 60;

    /**
     * Shared by all picks and delays.
     */
    private static final Random RANDOM = new Random();

    /** The track the necropolis always opens on. */
    static final String NECROPOLIS_OPENER = "choked";

    /**
     * Which zone these rules describe, NONE means no music at all.
     */
    public enum Theme {
        /**
         * The first argument is the zone's own group, and the rest are the groups it draws from.
         */
        NONE(null),
        MENU(null, BleachMusicRegistry.Group.MENU),
        OVERWORLD(null, BleachMusicRegistry.Group.CALM, BleachMusicRegistry.Group.PIANO, BleachMusicRegistry.Group.GAME),
        SOUL_SOCIETY(BleachMusicRegistry.Group.SOUL_SOCIETY, BleachMusicRegistry.Group.SOUL_SOCIETY,
                BleachMusicRegistry.Group.CALM, BleachMusicRegistry.Group.GAME, BleachMusicRegistry.Group.PIANO),
        HUECO_MUNDO(BleachMusicRegistry.Group.HUECO_MUNDO, BleachMusicRegistry.Group.HUECO_MUNDO),
        SILBERN(BleachMusicRegistry.Group.SILBERN, BleachMusicRegistry.Group.SILBERN,
                BleachMusicRegistry.Group.CALM, BleachMusicRegistry.Group.GAME, BleachMusicRegistry.Group.PIANO),
        NETHER(null, BleachMusicRegistry.Group.NETHER_HELL),
        END(null, BleachMusicRegistry.Group.END),
        /** While the player is inside the moonlit necropolis arena. */
        NECROPOLIS(BleachMusicRegistry.Group.NETHER_HELL, BleachMusicRegistry.Group.NETHER_HELL),
        /** The tutorial island; its music comes from {@link TutorialMusic}. */
        TUTORIAL(null);

        /** The zone's own group, or {@code null} when it has none. */
        final BleachMusicRegistry.Group signature;
        /** Everything this zone may draw from. */
        final BleachMusicRegistry.Group[] groups;

        Theme(BleachMusicRegistry.Group signature, BleachMusicRegistry.Group... groups) {
            this.signature = signature;
            this.groups = groups;
        }
    }

    /** The zone that owns the current music. */
    private static Theme activeTheme = Theme.NONE;

    /**
     * The track this zone settled on. Changes only when the zone does, or when it plays out.
     */
    private static Music selected;
    /** Whether {@link #selected} has been heard playing. */
    private static boolean started;
    /** Quiet ticks left before {@link #selected} may start. */
    private static int countdown;
    /** Whether the next track to start fades in instead of cutting in. */
    private static boolean fadeInNext;

    /** Set when boss music just ended, so the next area track waits and fades in. */
    private static boolean afterBoss;

    /** The boss music playing, {@code null} outside an encounter. */
    private static Music bossMusic;

    /** Tracks played recently, newest first. */
    private static final List<Identifier> RECENT = new ArrayList<>();

    /** Cached {@link Music} instances by track and context. */
    private static final Map<String, Music> MUSIC = new HashMap<>();

    private static final int HISTORY_LIMIT = 16;
    /** Tracks played before {@link #selected}, newest first. */
    private static final List<Music> HISTORY = new ArrayList<>();

    /** Whether the music channel is held paused. */
    private static boolean paused;

    /** Our own tick counter. */
    private static long clock;
    /** Clock value until which the next world track stays quiet. */
    private static long quietUntil;

    private BleachMusicController() {
    }

    public static void onSelectMusic(SelectMusicEvent event) {
        MusicManager manager = Minecraft.getInstance().getMusicManager();
        if (bossMusic != null) {
            // While paused, boss music is offered only while it still holds its paused channel.
            // Offering null keeps the music manager from starting it again under the pause.
            event.setMusic(paused && !manager.isPlayingMusic(bossMusic) ? null : bossMusic);
            return;
        }

        // A paused track that has lost its channel is held back the same way until play is
        // pressed.
        boolean held = paused && selected != null && !manager.isPlayingMusic(selected);
        // The settled track is offered only after its countdown has run out. Until then null keeps
        // the music manager quiet.
        event.setMusic(activeTheme != Theme.NONE && selected != null && countdown <= 0 && !held
                ? selected : null);
    }

    /** Whether these rules are running and there is a track to control. */
    public static boolean controllable() {
        return activeTheme != Theme.NONE && current() != null;
    }

    /** Whether music is held paused. */
    public static boolean paused() {
        return paused;
    }

    /** The track in charge: the boss music while it plays, the area's otherwise. */
    private static Music current() {
        return bossMusic != null ? bossMusic : selected;
    }

    /**
     * Applies one of {@link BleachMusicControls}' commands to whatever is playing.
     */
    static void command(Minecraft minecraft, BleachMusicControls.Command command) {
        if (!controllable()) return;

        MusicManager music = minecraft.getMusicManager();
        Music track = current();
        boolean playing = music.isPlayingMusic(track);

        switch (command) {
            case PLAY_PAUSE -> {
                if (playing && !paused) pause(minecraft, true);
                else play(minecraft, track, playing);
            }
            case PLAY -> {
                if (!paused && playing) return;
                play(minecraft, track, playing);
            }
            case PAUSE -> {
                if (playing && !paused) pause(minecraft, true);
            }
            case NEXT -> {
                // Boss music cannot be skipped.
                if (bossMusic != null) return;
                // Once started, the current track goes into history and a fresh pick replaces it.
                // A track still waiting on its countdown is just started now. If the pick finds
                // nothing, the same track restarts.
                if (started) {
                    leave(selected);
                    Music next = pick(minecraft, activeTheme, creative(minecraft, activeTheme), false);
                    if (next != null) selected = next;
                }
                startNow(minecraft, selected);
            }
            case PREVIOUS -> {
                if (bossMusic != null) return;
                if (!HISTORY.isEmpty()) {
                    // The current track goes only to the recent list, not back into history, so
                    // each step back shortens the history by one.
                    if (started) remember(selected);
                    selected = HISTORY.removeFirst();
                }
                startNow(minecraft, selected);
            }
        }
    }

    /** Resumes a paused track that is still playing, otherwise starts it. */
    private static void play(Minecraft minecraft, Music track, boolean playing) {
        // A track still on its channel is unpaused, so it resumes where it stopped.
        if (playing) pause(minecraft, false);
        else startNow(minecraft, track);
    }

    /**
     * Starts {@code music} right away, releasing the title audio and clearing any pending delay.
     */
    private static void startNow(Minecraft minecraft, Music music) {
        TitleAudio.release();
        paused = false;
        // Cleared so the tick marks it started only after the manager reports it playing.
        started = false;
        countdown = 0;
        fadeInNext = false;

        MusicManager manager = minecraft.getMusicManager();
        // Stopping first makes startPlaying replace whatever is on the music channel.
        manager.stopPlaying();
        manager.startPlaying(music);
    }

    /**
     * Re-applies the pause to the music channel while paused.
     */
    public static void holdPause() {
        if (paused) channel(Minecraft.getInstance(), true);
    }

    private static void pause(Minecraft minecraft, boolean pause) {
        paused = pause;
        channel(minecraft, pause);
    }

    /** Pauses or unpauses the sound channel the current music plays on. */
    private static void channel(Minecraft minecraft, boolean pause) {
        // No current music or no channel yet for it means there is nothing to pause.
        SoundInstance current = ((MusicManagerAccessor) minecraft.getMusicManager()).bleachcraft$currentMusic();
        if (current == null) return;

        SoundEngine engine = ((SoundManagerAccessor) minecraft.getSoundManager()).bleachcraft$soundEngine();
        ChannelAccess.ChannelHandle handle = ((SoundEngineAccessor) engine)
                .bleachcraft$instanceToChannel().get(current);
        if (handle != null) {
            handle.execute(pause ? Channel::pause : Channel::unpause);
        }
    }

    /**
     * Records what has just been playing, newest first.
     */
    private static void leave(Music music) {
        // Each Music appears once in the history, newest first. Beyond 16 entries the oldest are
        // dropped.
        remember(music);
        HISTORY.remove(music);
        HISTORY.addFirst(music);
        while (HISTORY.size() > HISTORY_LIMIT) {
            HISTORY.removeLast();
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getSoundManager() == null) return;

        DeathAudio.tick(minecraft);
        MusicFade.tick(minecraft);
        // The clock also runs during boss music, so quietUntil gaps keep elapsing in encounters.
        clock++;

        Theme theme = theme(minecraft);
        // NONE ends boss music without a fade. With no level it is the start screen, where pending
        // fades are dropped too.
        if (theme == Theme.NONE) {
            endBoss(minecraft, false);
            if (minecraft.level == null) {
                MusicFade.clear(minecraft);
            }
        } else if (bossTick(minecraft)) {
            // Boss music plays over the zone.
            return;
        }
        boolean creative = creative(minecraft, theme);
        // Creative mode is part of the key, so switching game mode counts as a zone change and
        // triggers a new pick. A null activeKey forces the same re-run.
        String key = theme + (creative ? "+creative" : "");

        if (!key.equals(activeKey)) {
            Theme previous = activeTheme;
            activeKey = key;
            activeTheme = theme;
            boolean playing = theme != Theme.NONE && selected != null && started
                    && minecraft.getMusicManager().isPlayingMusic(selected);

            // Joining from the title screen always drops the title track. The first pick waits
            // 2400 to 4800 ticks, about 2 to 4 minutes at 20 ticks a second. The necropolis waits
            // only 50 to 80.
            if (previous == Theme.MENU && theme != Theme.NONE && theme != Theme.MENU && !afterBoss) {
                // Title screen -> joining a world.
                if (selected != null && started) leave(selected);
                if (playing) MusicFade.fadeOutCurrent(minecraft, ARRIVAL_FADE);
                else minecraft.getMusicManager().stopPlaying();
                started = false;
                fadeInNext = false;
                selected = pick(minecraft, theme, creative, true);
                countdown = selected == null ? 0
                        : theme == Theme.NECROPOLIS
                        ? between(ARRIVAL_START_MIN, ARRIVAL_START_MAX)
                        : between(JOIN_START_MIN, JOIN_START_MAX);
                return;
            }

            // previous == theme means only the creative flag changed. Otherwise the track carries
            // over if the new zone accepts its group. music() keeps the same sound but takes the
            // new zone's gap settings.
            if (playing && (previous == theme
                    || carriesInto(theme, BleachMusicRegistry.Group.ofTrack(selected.sound().value().location())))) {
                // The playing track fits the new zone: keep it going.
                selected = music(selected.sound(), theme);
                return;
            }
            if (selected != null && started) leave(selected);
            started = false;
            selected = theme == Theme.NONE ? null : pick(minecraft, theme, creative, true);

            if (playing) {
                // Fade out the old zone's track and fade in the next one shortly after.
                MusicFade.fadeOutCurrent(minecraft, ARRIVAL_FADE);
                fadeInNext = true;
                countdown = selected == null ? 0 : between(ARRIVAL_START_MIN, ARRIVAL_START_MAX);
            } else {
                fadeInNext = afterBoss;
                countdown = selected == null
                        ? 0
                        : theme == Theme.NECROPOLIS
                        ? between(ARRIVAL_START_MIN, ARRIVAL_START_MAX)
                        : afterBoss ? between(AFTER_BOSS_START_MIN, AFTER_BOSS_START_MAX)
                        : (int) Math.max(startDelay(theme), Math.min(quietUntil - clock, WORLD_GAP_MAX));
                minecraft.getMusicManager().stopPlaying();
            }

            afterBoss = false;
        }

        if (selected == null) return;

        // started turns true only once the manager reports the track playing. The pause is
        // re-applied each tick because a newly assigned channel starts unpaused.
        if (minecraft.getMusicManager().isPlayingMusic(selected)) {
            started = true;
            if (paused) channel(minecraft, true);
            return;
        }

        // Started but no longer sounding means the track ended or was stopped. countdown is
        // already 0 here, so the new pick is offered through onSelectMusic at once, and the gap
        // comes from the delay bounds that music() built into the Music. quietUntil is read only
        // at the next zone change.
        if (started) {
            // The track finished: wait a gap, then play a new pick.
            quietUntil = clock + (theme == Theme.MENU ? between(MENU_GAP_MIN, MENU_GAP_MAX)
                    : theme == Theme.NECROPOLIS ? between(BOSS_GAP_MIN, BOSS_GAP_MAX)
                    : between(WORLD_GAP_MIN, WORLD_GAP_MAX));
            leave(selected);
            started = false;
            selected = pick(minecraft, theme, creative, false);
            return;
        }

        // Countdowns freeze while paused.
        if (paused || countdown <= 0) return;

        if (--countdown == 0) {
            // Wait while the title audio is still sounding.
            if (TitleAudio.sounding()) countdown = 20;
            else {
                minecraft.getMusicManager().startPlaying(selected);
                if (fadeInNext) MusicFade.fadeInCurrent(minecraft, AREA_FADE_IN);
                fadeInNext = false;
            }
        }
    }

    private static String activeKey; // e.g. "OVERWORLD+creative"

    /**
     * Plays tutorial or boss music when cued; returns true while it is in charge.
     */
    private static boolean bossTick(Minecraft minecraft) {
        // Tutorial music takes precedence. Encounters are not checked on the tutorial island or in
        // the necropolis.
        Music cued = net.mcreator.bleachcraft.client.tutorial.TutorialMusic.current(minecraft);
        // No encounter music on the tutorial island or in the necropolis.
            Theme here = theme(minecraft);
            BossMusic.Encounter encounter =
                    cued != null || here == Theme.TUTORIAL
                            || here == Theme.NECROPOLIS
                    ? BossMusic.Encounter.NONE
                    : BossMusic.tick(minecraft);
        Music music = cued != null ? cued
                : (encounter == BossMusic.Encounter.NONE ? null : bossMusic(minecraft, encounter));
        if (music == null) {
            if (bossMusic != null) endBoss(minecraft, true);
            return false;
        }
        // Compared by reference. This works because bossMusic() caches its Music instances, so the
        // same cue gives the same instance every tick and boss music does not restart each tick.
        if (music != bossMusic) beginBoss(minecraft, music);

        if (paused && minecraft.getMusicManager().isPlayingMusic(bossMusic)) {
            channel(minecraft, true);
        }
        return true;
    }

    /**
     * Replaces the area track with {@code music}.
     */
    private static void beginBoss(Minecraft minecraft, Music music) {
        // Going from the area track into boss music fades over 30 ticks. Switching between two
        // boss tracks fades over 60.
        MusicFade.fadeOutCurrent(minecraft, bossMusic == null ? AREA_TO_BOSS_FADE : BOSS_FADE_OUT);

        if (selected != null && started) leave(selected);
        selected = null;
        started = false;
        countdown = 0;
        fadeInNext = false;

        afterBoss = false;
        // Clearing the key makes the zone rules apply again once boss music ends.
        activeKey = null;

        bossMusic = music;
        if (!paused) {
            minecraft.getMusicManager().startPlaying(music);
            MusicFade.fadeInCurrent(minecraft, BOSS_FADE_IN);
        }
    }

    /**
     * Ends boss music, fading it out when {@code fade} is set.
     */
    private static void endBoss(Minecraft minecraft, boolean fade) {
        BossMusic.reset();
        if (bossMusic == null) return;
        if (fade) {
            MusicFade.fadeOutCurrent(minecraft, BOSS_FADE_OUT);
            minecraft.gui.toastManager().hideNowPlayingToast();
            // Only the faded end sets afterBoss, so the next area track waits 60 to 100 ticks and
            // fades in. An unfaded end (zone NONE) does not.
            afterBoss = true;
        }
        bossMusic = null;
        activeKey = null; // the zone's rules are applied again on the next tick
    }

    /**
     * The first of the encounter's tracks that is registered and has a sound.
     */
    private static Music bossMusic(Minecraft minecraft, BossMusic.Encounter encounter) {
        for (BossMusic.Track track : encounter.tracks) {
            DeferredHolder<SoundEvent, SoundEvent> holder = BleachMusicRegistry.track(track.group(), track.name());
            if (holder == null || !holder.isBound()) continue;
            if (minecraft.getSoundManager().getSoundEvent(holder.getId()) == null) continue;
            // The "#boss" key keeps boss Music apart from the same track's area Music, with its
            // own 20 to 60 tick delay.
            return MUSIC.computeIfAbsent(holder.getId() + "#boss",
                    id -> new Music(holder, 20, 60, false));
        }
        return null;
    }

    /** Whether a track of {@code playing} may keep playing in {@code theme}. */
    static boolean carriesInto(Theme theme, BleachMusicRegistry.Group playing) {
        // A zone without its own group keeps any playing track. A zone with one keeps only tracks
        // of that group. For example, a SOUL_SOCIETY track carries into OVERWORLD, but only a
        // HUECO_MUNDO track carries into HUECO_MUNDO.
        return theme.signature == null || theme.signature == playing;
    }

    /**
     * The zone the player is in; NONE on the start screen and the death screen.
     */
    static Theme theme(Minecraft minecraft) {
        // The start and death screens are checked before the level, and the necropolis before the
        // dimension, so they take precedence.
        if (minecraft.gui.screen() instanceof BleachStartScreen || DeathAudio.onDeathScreen(minecraft)) {
            return Theme.NONE;
        }
            if (minecraft.level == null) return Theme.MENU;
            if (minecraft.player != null && inNecropolis(minecraft)) return Theme.NECROPOLIS;
        return theme(minecraft.level.dimension());
    }

    /** Whether the player is inside the moonlit necropolis arena. */
    private static boolean inNecropolis(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (!InnerWorldArenaLocator.isInnerWorld(level)) return false;
        PlacedArena arena = InnerWorldArenaLocator.at(level, minecraft.player.getX(), minecraft.player.getZ());
        return arena != null && "moonlit_necropolis".equals(arena.themeId());
    }

    /** The zone for a dimension. */
    static Theme theme(ResourceKey<Level> dimension) {
        if (BleachDimensions.DANGAI.equals(dimension)) return Theme.NONE;
        if (BleachDimensions.TUTORIAL_ISLAND.equals(dimension)) return Theme.TUTORIAL;
        if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) return Theme.SOUL_SOCIETY;
        if (BleachDimensions.HUECO_MUNDO.equals(dimension)) return Theme.HUECO_MUNDO;
        if (BleachDimensions.SILBERN.equals(dimension)) return Theme.SILBERN;
        if (Level.NETHER.equals(dimension)) return Theme.NETHER;
        if (Level.END.equals(dimension)) return Theme.END;
        return Theme.OVERWORLD;
    }

    /**
     * Whether the player is in creative mode in a zone that adds creative music.
     */
    private static boolean creative(Minecraft minecraft, Theme theme) {
        return theme != Theme.NONE && theme != Theme.MENU && theme != Theme.TUTORIAL && theme != Theme.NECROPOLIS
                && minecraft.gameMode != null
                && minecraft.gameMode.getPlayerMode() == GameType.CREATIVE;
    }

    /**
     * Picks this zone's next track: its own music, sometimes, and the zone's groups otherwise.
     *
     * @param ownFirst  when the zone has its own music, pick from it first
     */
    private static Music pick(Minecraft minecraft, Theme theme, boolean creative, boolean ownFirst) {
        // Copied into a mutable list so CREATIVE can be added.
        List<BleachMusicRegistry.Group> groups = new ArrayList<>(List.of(theme.groups));
        if (creative) groups.add(BleachMusicRegistry.Group.CREATIVE);

        List<Holder<SoundEvent>> pool = new ArrayList<>();
        addPlayable(minecraft, pool, groups.toArray(BleachMusicRegistry.Group[]::new));
        // Only the Nether and End fall back. The groups are swapped too, so byGroup sorts the
        // fallback tracks by the overworld groups.
        if (pool.isEmpty() && (theme == Theme.NETHER || theme == Theme.END)) {
            // Nothing playable here: fall back to the overworld groups.
            groups = List.of(Theme.OVERWORLD.groups);
            addPlayable(minecraft, pool, Theme.OVERWORLD.groups);
        }

        List<Holder<SoundEvent>> own = new ArrayList<>();
        if (theme.signature != null) addPlayable(minecraft, own, theme.signature);
        // The necropolis always opens on NECROPOLIS_OPENER.
        if (theme == Theme.NECROPOLIS && ownFirst) {
            // Tried only on arrival (ownFirst). If the opener is missing, the normal pick follows.
            String opener = "music." + BleachMusicRegistry.Group.NETHER_HELL.id() + "." + NECROPOLIS_OPENER;
            for (Holder<SoundEvent> sound : own) {
                if (sound.value().location().getPath().equals(opener)) return music(sound, theme);
            }
        }
        List<Identifier> ids = pool.stream().map(sound -> sound.value().location()).toList();
        List<Identifier> ownIds = own.stream().map(sound -> sound.value().location()).toList();
        Identifier chosen =
                choose(ownIds, byGroup(ids, groups), RECENT, ownFirst, RANDOM);
        // A zone whose groups matched nothing playable stays silent.
        if (chosen == null) return null;
        // ids is parallel to pool, so the index maps the chosen id back to its holder.
        Holder<SoundEvent> sound = pool.get(ids.indexOf(chosen));
        return music(sound, theme);
    }

    /**
     * Splits track ids by their group; tracks outside {@code groups} go to the first group.
     */
    private static Map<BleachMusicRegistry.Group, List<Identifier>> byGroup(List<Identifier> ids,
                                                                            List<BleachMusicRegistry.Group> groups) {
        Map<BleachMusicRegistry.Group, List<Identifier>> split = new LinkedHashMap<>();
        for (Identifier id : ids) {
            BleachMusicRegistry.Group group = BleachMusicRegistry.Group.ofTrack(id);
            if (group == null || !groups.contains(group)) {
                // NONE has no groups, so the fallback there is GAME.
                group = groups.isEmpty() ? BleachMusicRegistry.Group.GAME : groups.getFirst();
            }
            split.computeIfAbsent(group, key -> new ArrayList<>()).add(id);
        }
        return split;
    }

    /**
     * Picks from the zone's own tracks or a single pool.
     */
    static Identifier choose(List<Identifier> own, List<Identifier> pool, List<Identifier> recent,
                             boolean ownFirst, Random random) {
        // A single group is wrapped under GAME. With one group its weight makes no difference.
        return choose(own, Map.of(BleachMusicRegistry.Group.GAME, pool), recent, ownFirst, random);
    }

    /**
     * Picks from the zone's own tracks with {@link #SIGNATURE_SHARE}, otherwise from the groups
     * by {@link #weight}, avoiding recent tracks.
     */
    static Identifier choose(List<Identifier> own, Map<BleachMusicRegistry.Group, List<Identifier>> pool,
                      List<Identifier> recent, boolean ownFirst, Random random) {
        // On arrival the zone's own music is always tried first. Later it gets SIGNATURE_SHARE of
        // the picks.
        if (!own.isEmpty() && (ownFirst || random.nextFloat() < SIGNATURE_SHARE)) {
            Identifier chosen = choose(own, recent, random);
            if (chosen != null) return chosen;
        }

        List<Identifier> all = pool.values().stream().flatMap(Collection::stream).toList();
        if (all.isEmpty()) return null;

        // With a short list only the last track is avoided.
        List<Identifier> fresh = new ArrayList<>(all);
        // With more than 4 tracks, every recent track is skipped. With at most 4, only the newest
        // is skipped, and only if another remains.
        if (all.size() > RECENT_LIMIT) fresh.removeAll(recent);
        else if (!recent.isEmpty() && fresh.size() > 1) fresh.remove(recent.getFirst());

        // Only groups with something fresh to play take part in the draw.
        Map<BleachMusicRegistry.Group, List<Identifier>> open = new LinkedHashMap<>();
        for (Map.Entry<BleachMusicRegistry.Group, List<Identifier>> entry : pool.entrySet()) {
            List<Identifier> tracks = entry.getValue().stream().filter(fresh::contains).toList();
            if (!tracks.isEmpty()) open.put(entry.getKey(), tracks);
        }
        // If the filter emptied every group, draw from all tracks.
        if (open.isEmpty()) return choose(all, recent, random);

        float total = 0;
        for (BleachMusicRegistry.Group group : open.keySet()) total += weight(group);
        // Overworld weights are CALM 3, PIANO 3, GAME 2, total 8. A roll of 5 leaves 2 after CALM
        // and -1 after PIANO, so PIANO is drawn. Creative adds CREATIVE 1, for a total of 9.
        float roll = random.nextFloat() * total;
        List<Identifier> drawn = null;
        for (Map.Entry<BleachMusicRegistry.Group, List<Identifier>> entry : open.entrySet()) {
            drawn = entry.getValue();
            roll -= weight(entry.getKey());
            if (roll < 0) break;
        }
        // If rounding leaves the roll at or above 0, the last group is used.
        return drawn.get(random.nextInt(drawn.size()));
    }

    /**
     * How often each group comes up relative to the others.
     */
    static float weight(BleachMusicRegistry.Group group) {
        return switch (group) {
            case CALM, PIANO -> 3;
            case CREATIVE -> 1;
            default -> 2;
        };
    }

    /** A random choice, avoiding whatever has just played. */
    static Identifier choose(List<Identifier> pool, List<Identifier> recent, Random random) {
        if (pool.isEmpty()) return null;

        List<Identifier> candidates = new ArrayList<>(pool);
        if (pool.size() > RECENT_LIMIT) {
            candidates.removeAll(recent);
        } else if (!recent.isEmpty() && candidates.size() > 1) {
            // With a small pool only the last track is avoided.
            candidates.remove(recent.getFirst());
        }
        // Refilled so a non-empty pool never yields null.
        if (candidates.isEmpty()) candidates.addAll(pool);

        return candidates.get(random.nextInt(candidates.size()));
    }

    /** Adds the registered tracks of {@code groups} that have a sound and are not yet in the pool. */
    private static void addPlayable(Minecraft minecraft, List<Holder<SoundEvent>> pool,
                                    BleachMusicRegistry.Group... groups) {
        for (BleachMusicRegistry.Group group : groups) {
            for (DeferredHolder<SoundEvent, SoundEvent> track : BleachMusicRegistry.tracks(group)) {
                if (!track.isBound()) continue;
                if (minecraft.getSoundManager().getSoundEvent(track.getId()) == null) continue;
                // A track listed under two groups is added once.
                if (!pool.contains(track)) pool.add(track);
            }
        }
    }

    private static Music music(Holder<SoundEvent> sound, Theme theme) {
        boolean menu = theme == Theme.MENU;
        // The necropolis plays its tracks nearly back to back.
        boolean backToBack = theme == Theme.NECROPOLIS;
        // One Music per sound and context. The menu uses 20 to 600 ticks between tracks, the
        // necropolis 20 to 60, and the world 6000 to 12000.
        String key = sound.value().location() + (menu ? "#menu" : backToBack ? "#necropolis" : "#world");
        return MUSIC.computeIfAbsent(key, id -> new Music(sound,
                menu ? MENU_GAP_MIN : backToBack ? BOSS_GAP_MIN : WORLD_GAP_MIN,
                menu ? MENU_GAP_MAX : backToBack ? BOSS_GAP_MAX : WORLD_GAP_MAX, false));
    }

    private static void remember(Music music) {
        Identifier id = music.sound().value().location();
        RECENT.remove(id);
        RECENT.addFirst(id);
        while (RECENT.size() > RECENT_LIMIT) RECENT.removeLast();
    }

    private static int startDelay(Theme theme) {
        return theme == Theme.MENU ? between(MENU_START_MIN, MENU_START_MAX) : between(WORLD_START_MIN, WORLD_START_MAX);
    }

    private static int between(int min, int max) {
        // Both bounds are inclusive, so between(50, 80) gives one of 31 values from 50 to 80.
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * Stops every sound source except music.
     */
    public static void stopAllButMusic(SoundManager sounds) {
        for (SoundSource source : SoundSource.values()) {
            // A null location stops every sound of that source.
            if (source != SoundSource.MUSIC) sounds.stop(null, source);
        }
    }

    /**
     * What is playing: the tutorial or boss track while one runs, otherwise the zone key.
     */
    public static String activeTheme() {
        String tracker = net.mcreator.bleachcraft.client.tutorial.TutorialMusic.active();
        // The tutorial label shows only while a cue is in charge and the tutorial reports a track.
        // Otherwise the boss label shows, then the zone key. The key is empty while it is null.
        if (bossMusic != null
                && !tracker.isEmpty()) return "TUTORIAL:" + tracker;
        if (bossMusic != null) return "BOSS:" + BossMusic.active();
        return activeKey == null ? "" : activeKey;
    }
}
