package net.mcreator.bleachcraft.client.audio;

import com.mojang.blaze3d.audio.Channel;

import java.util.ArrayList;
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
import net.minecraft.client.Minecraft;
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

/**
 * Switches the mod's music tracks by area. Each area leads with its signature
 * group, blended with the shared calm/game/piano groups.
 *
 * Each new track follows a randomized start delay, and an ended track is
 * followed by a quiet gap (five to ten minutes in a world). Changing area
 * fades the old track out and the new one in. Picking is done in {@link #choose}.
 */
public final class BleachMusicController {

	private BleachMusicController() {
	}

	public enum Theme {
		// No music of its own: Dangai, the start screen and the death screen.
		NONE(null),
		// The menu plays its own group, with short random rests between songs.
		MENU(null, BleachMusicRegistry.Group.MENU),
		// The Overworld mixes calm, piano and game.
		OVERWORLD(null, BleachMusicRegistry.Group.CALM, BleachMusicRegistry.Group.PIANO, BleachMusicRegistry.Group.GAME),
		// Each major area leads with its own signature group
		SOUL_SOCIETY(BleachMusicRegistry.Group.SOUL_SOCIETY, BleachMusicRegistry.Group.SOUL_SOCIETY, BleachMusicRegistry.Group.CALM, BleachMusicRegistry.Group.GAME, BleachMusicRegistry.Group.PIANO),
		HUECO_MUNDO(BleachMusicRegistry.Group.HUECO_MUNDO, BleachMusicRegistry.Group.HUECO_MUNDO),
		SILBERN(BleachMusicRegistry.Group.SILBERN, BleachMusicRegistry.Group.SILBERN, BleachMusicRegistry.Group.CALM, BleachMusicRegistry.Group.GAME, BleachMusicRegistry.Group.PIANO),
		// Nether and End fall back to the overworld groups when they have no playable tracks
		NETHER(null, BleachMusicRegistry.Group.NETHER_HELL),
		END(null, BleachMusicRegistry.Group.END),
		// Tutorial Island's music is cued by TutorialMusic
		TUTORIAL(null);

		// The area's own group, preferred on arrival and in SIGNATURE_SHARE of later picks.
		final BleachMusicRegistry.Group signature;
		final BleachMusicRegistry.Group[] groups;

		Theme(BleachMusicRegistry.Group signature, BleachMusicRegistry.Group... groups) {
			this.signature = signature;
			this.groups = groups;
		}
	}

	static final float SIGNATURE_SHARE = 0.5F;

	// Every new track follows a pause first. Right when you enter an area the
	// wait is randomized again.
	private static final int MENU_START_MIN = 30, MENU_START_MAX = 80;
	private static final int WORLD_START_MIN = 60, WORLD_START_MAX = 160;
	// Waits after a track, at 20 TPS: between 5 minutes and 10 minutes.
	private static final int WORLD_GAP_MIN = 6000, WORLD_GAP_MAX = 12000;
	// The menu may play more often, but still with a rest between tracks.
	private static final int MENU_GAP_MIN = 20, MENU_GAP_MAX = 600;
	private static final int RECENT_LIMIT = 4;
	// Joining a world from the menu waits much longer: two to four minutes.
	private static final int JOIN_START_MIN = 2400, JOIN_START_MAX = 4800;
	// Arriving in a new area fades out the song from the old one first.
	private static final int ARRIVAL_FADE = 40;
	// Delay before the new area's track starts after an arrival fade.
	private static final int ARRIVAL_START_MIN = 50, ARRIVAL_START_MAX = 80;
	// Boss music fades the area track out quickly; the way back in fades in.
	private static final int AREA_TO_BOSS_FADE = 30;
	private static final int BOSS_FADE_IN = 40;
	private static final int BOSS_FADE_OUT = 60;
	// Once the boss is gone, the area track starts again soon.
	private static final int AFTER_BOSS_START_MIN = 60, AFTER_BOSS_START_MAX = 100;
	// Ordinary area tracks fade in like ARRIVAL fades out.
	private static final int AREA_FADE_IN = 40;
	// Boss tracks pause shorter than the usual next-track gap.
	private static final int BOSS_GAP_MIN = 20, BOSS_GAP_MAX = 60;
	private static final Random RANDOM = new Random();

	// What was last applied to the music.
	private static String activeKey = null;
	private static Theme activeTheme = Theme.NONE;
	private static Music selected;
	private static boolean started;
	// Ticks until the selected track starts.
	private static int countdown;
	// Whether the next track comes in with a fade: arriving in a new area
	// fades its music in after a short delay, right after the old one faded out.
	private static boolean fadeInNext;
	// Set for one fresh pull after a boss release, so the area track begins
	// sooner than the usual entering delay. Consumed like fadeInNext.
	private static boolean afterBoss;

	private static Music bossMusic;

	// Recently played tracks, newest first, shared across areas so a track
	// does not repeat right after crossing a border.
	private static final List<Identifier> RECENT = new ArrayList<>();
	// One cached Music per track and context (menu, world, boss).
	private static final Map<String, Music> MUSIC = new HashMap<>();

	// Tracks played so far, newest first, so controls can step back.
	private static final int HISTORY_LIMIT = 16;
	private static final List<Music> HISTORY = new ArrayList<>();

	private static boolean paused;

	// Tick counter and the tick until which the quiet gap after the last track
	// lasts; a theme change keeps the remaining quiet instead of starting a
	// new track right away.
	private static long clock;
	private static long quietUntil;

	public static void onSelectMusic(SelectMusicEvent event) {
		MusicManager manager = Minecraft.getInstance().getMusicManager();
		if (bossMusic != null) {
			// A paused boss keeps its place instead of falling back to an
			// area track.
			event.setMusic(paused && !manager.isPlayingMusic(bossMusic) ? null : bossMusic);
		} else {
			// A paused area track that has stopped is held back the same way, instead of being
			// handed to the engine again.
			boolean held = paused && selected != null && !manager.isPlayingMusic(selected);
			// Nothing is offered before the countdown runs out, so the engine cannot start the
			// selected track early.
			event.setMusic(activeTheme != Theme.NONE && selected != null && countdown <= 0 && !held ? selected : null);
		}
	}

	public static boolean controllable() {
		return activeTheme != Theme.NONE && current() != null;
	}

	public static boolean paused() {
		return paused;
	}

	private static Music current() {
		return bossMusic != null ? bossMusic : selected;
	}

	/**
	 * Bends the controller to a command. Play/pause is a pure pause: the track
	 * holds its place and carries on from there.
	 */
	static void command(Minecraft minecraft, BleachMusicControls.Command command) {
		if (!controllable())
			return;
		MusicManager music = minecraft.getMusicManager();
		Music track = current();
		// Whether the track is actually running in the music manager.
		boolean playing = music.isPlayingMusic(track);
		switch (command) {
			case PLAY_PAUSE -> {
				if (playing && !paused)
					pause(minecraft, true);
				else
					play(minecraft, track, playing);
			}
			case PLAY -> {
				// Already playing and not paused means there is nothing to do.
				if (paused || !playing)
					play(minecraft, track, playing);
			}
			case PAUSE -> {
				if (playing && !paused)
					pause(minecraft, true);
			}
			case NEXT -> {
				if (bossMusic != null)
					return;
				if (started) {
					// Only a track that actually began goes into the recent list and history.
					leave(selected);
					// activeTheme is never NONE here, so the client
					// tick that follows keeps this pick.
					Music next = pick(minecraft, activeTheme, creative(minecraft, activeTheme), false);
					if (next != null) {
						selected = next;
					}
				}
				// Runs even when no new pick was found, restarting the current track.
				startNow(minecraft, selected);
			}
			case PREVIOUS -> {
				if (bossMusic != null)
					return;
				if (!HISTORY.isEmpty()) {
					if (started) {
						// Only marked as recent, not pushed onto the history
						// being stepped back through.
						remember(selected);
					}
					// Taking the newest history entry removes it, so repeated PREVIOUS steps
					// further back.
					selected = HISTORY.removeFirst();
				}
				startNow(minecraft, selected);
			}
		}
	}

	/** Resumes the track if it still plays, otherwise starts it again. */
	private static void play(Minecraft minecraft, Music track, boolean playing) {
		if (playing)
			pause(minecraft, false);
		else
			// A track that no longer plays is started again, pause lifted.
			startNow(minecraft, track);
	}

	/** Switches the engine to a track at once and clears any pause. */
	private static void startNow(Minecraft minecraft, Music music) {
		// The player asking for music ends the title audio right away.
		TitleAudio.release();
		paused = false;
		started = false;
		countdown = 0;
		fadeInNext = false;
		MusicManager manager = minecraft.getMusicManager();
		// Drop silently, without fading: this is the player's own switching.
		manager.stopPlaying();
		manager.startPlaying(music);
	}

	/** Keeps a paused track from rising back while an overlay still counts down. */
	public static void holdPause() {
		if (paused)
			channel(Minecraft.getInstance(), true);
	}

	/** Pauses and resumes the track that is actually running. */
	private static void pause(Minecraft minecraft, boolean pause) {
		paused = pause;
		channel(minecraft, pause);
	}

	/** Freezes or resumes the playing track without changing the pause flag. */
	private static void channel(Minecraft minecraft, boolean pause) {
		SoundInstance current = ((MusicManagerAccessor) minecraft.getMusicManager()).bleachcraft$currentMusic();
		if (current == null)
			return;
		SoundEngine engine = ((SoundManagerAccessor) minecraft.getSoundManager()).bleachcraft$soundEngine();
		// The channel is looked up per sound instance; a sound without a channel, such as one not
		// yet started, is skipped.
		ChannelAccess.ChannelHandle handle = ((SoundEngineAccessor) engine).bleachcraft$instanceToChannel().get(current);
		if (handle != null)
			handle.execute(pause ? Channel::pause : Channel::unpause);
	}

	/** Marks a track as recently played and puts it at the front of the history. */
	private static void leave(Music music) {
		remember(music);
		// Removing first keeps each track only once in the history before it is moved to the
		// front.
		HISTORY.remove(music);
		HISTORY.addFirst(music);
		// Keeps at most HISTORY_LIMIT entries, dropping the oldest.
		while (HISTORY.size() > HISTORY_LIMIT)
			HISTORY.removeLast();
	}

	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getSoundManager() == null)
			return;
		DeathAudio.tick(minecraft);
		MusicFade.tick(minecraft);
		clock += 1;
		Theme theme = theme(minecraft);
		if (theme == Theme.NONE) {
			// No theme: boss music ends without a fade; without a level,
			// pending fades are cleared.
			endBoss(minecraft, false);
			if (minecraft.level == null)
				MusicFade.clear(minecraft);
		} else if (bossTick(minecraft))
			return;

		// Creative mode is part of the key, so switching game mode reselects
		// like a theme change.
		boolean creative = creative(minecraft, theme);
		String key = theme + (creative ? "+creative" : "");
		if (!key.equals(activeKey)) {
			Theme previous = activeTheme;
			activeKey = key;
			activeTheme = theme;
			// Whether our selected track is actually audible right now.
			boolean playing = theme != Theme.NONE && selected != null
					&& started && minecraft.getMusicManager().isPlayingMusic(selected);
			// afterBoss is excluded so that a boss ending right after joining from the menu takes
			// the short after-boss start instead of the long join wait.
			if (previous == Theme.MENU && theme != Theme.NONE && theme != Theme.MENU && !afterBoss) {
				// Joining a world from the menu: the menu track fades out and
				// the first area track waits long before it starts.
				if (selected != null && started) {
					leave(selected);
				}
				if (playing) {
					MusicFade.fadeOutCurrent(minecraft, ARRIVAL_FADE);
				} else {
					// With nothing audible there is nothing to fade, so the slot is simply
					// cleared.
					minecraft.getMusicManager().stopPlaying();
				}
				started = false;
				fadeInNext = false;
				selected = pick(minecraft, theme, creative, true);
				countdown = selected == null ? 0 : between(JOIN_START_MIN, JOIN_START_MAX);
				return;
			}
			// A song carries on across a theme change only while it is actually audible, and only
			// when the new theme has no signature group or the song belongs to it.
			if (playing && (previous == theme || carriesInto(theme, BleachMusicRegistry.Group.ofTrack(((SoundEvent) selected.sound().value()).location())))) {
				// The playing song fits the new theme: it plays on with the
				// new theme's timing instead of being replaced.
				selected = music(selected.sound(), theme == Theme.MENU);
				return;
			}

			if (selected != null && started) {
				leave(selected);
			}
			started = false;
			selected = theme == Theme.NONE ? null : pick(minecraft, theme, creative, true);
			if (playing) {
				// Arriving in a new area: the old song fades out and the new
				// one fades in after the short delay.
				MusicFade.fadeOutCurrent(minecraft, ARRIVAL_FADE);
				fadeInNext = true;
				countdown = selected == null ? 0 : between(ARRIVAL_START_MIN, ARRIVAL_START_MAX);
			} else {
				fadeInNext = afterBoss;
				countdown = selected == null ? 0 : afterBoss
						? between(AFTER_BOSS_START_MIN, AFTER_BOSS_START_MAX)
						: (int) Math.max(startDelay(theme), Math.min(quietUntil - clock, WORLD_GAP_MAX));
				// Nothing of ours is audible: clear the slot so the new track can begin.
				minecraft.getMusicManager().stopPlaying();
			}
			afterBoss = false;
		}

		if (selected == null)
			return;
		if (minecraft.getMusicManager().isPlayingMusic(selected)) {
			// Marks the track as begun, so once it is no longer playing the next tick treats it as
			// ended.
			started = true;
			// Keep a paused track frozen.
			if (paused)
				channel(minecraft, true);
			return;
		}
		if (started) {
			// The track has ended: start the quiet gap and pick the next one.
			quietUntil = clock + (theme == Theme.MENU ? between(MENU_GAP_MIN, MENU_GAP_MAX) : between(WORLD_GAP_MIN, WORLD_GAP_MAX));
			leave(selected);
			started = false;
			selected = pick(minecraft, theme, creative, false);
			return;
		}

		// The decrement only runs while countdown is positive, so a countdown of 0 never starts a
		// track from here; a pause freezes the countdown where it stands.
		if (!paused && countdown > 0 && --countdown == 0) {
			// Title audio still sounding: retry in a second.
			if (TitleAudio.sounding()) {
				// 20 ticks is one second at 20 TPS.
				countdown = 20;
			} else {
				minecraft.getMusicManager().startPlaying(selected);
				if (fadeInNext) {
					MusicFade.fadeInCurrent(minecraft, AREA_FADE_IN);
				}
				fadeInNext = false;
			}
		}
	}

	/**
	 * Drives boss and tutorial cue music, which takes over from the area track.
	 * Returns whether boss music drives this tick.
	 */
	private static boolean bossTick(Minecraft minecraft) {
		// Tutorial cues come first; the boss finder does not run on Tutorial Island.
		Music cued = TutorialMusic.current(minecraft);
		// Tutorial cues win over encounters, and encounters are never looked up on Tutorial
		// Island.
		BossMusic.Encounter encounter = cued == null && theme(minecraft) != Theme.TUTORIAL ? BossMusic.tick(minecraft) : BossMusic.Encounter.NONE;
		Music music = cued != null ? cued : encounter == BossMusic.Encounter.NONE ? null : bossMusic(minecraft, encounter);
		if (music == null) {
			if (bossMusic != null)
				endBoss(minecraft, true);
			return false;
		}
		// The cached boss Music is the same object for a repeated encounter, so this only fires on
		// a real change of track.
		if (music != bossMusic)
			beginBoss(minecraft, music);
		// Keep a paused boss track frozen.
		if (paused && minecraft.getMusicManager().isPlayingMusic(bossMusic))
			channel(minecraft, true);
		return true;
	}

	/** Fades out the current track and starts the boss track. */
	private static void beginBoss(Minecraft minecraft, Music music) {
		// Area music fades out faster than a previous boss track.
		MusicFade.fadeOutCurrent(minecraft, bossMusic == null ? AREA_TO_BOSS_FADE : BOSS_FADE_OUT);
		if (selected != null && started) {
			leave(selected);
		}
		selected = null;
		started = false;
		countdown = 0;
		fadeInNext = false;
		afterBoss = false;
		// Forces the theme to be re-evaluated once the boss music ends.
		activeKey = null;
		bossMusic = music;
		// While paused, the boss track waits to be resumed.
		if (!paused) {
			minecraft.getMusicManager().startPlaying(music);
			MusicFade.fadeInCurrent(minecraft, BOSS_FADE_IN);
		}
	}

	/** Releases the slot again and lets the area track come back in smoothly. */
	private static void endBoss(Minecraft minecraft, boolean fade) {
		BossMusic.reset();
		if (bossMusic == null)
			return;
		if (fade) {
			MusicFade.fadeOutCurrent(minecraft, BOSS_FADE_OUT);
			// The now-playing toast goes together with the fading boss track.
			minecraft.gui.toastManager().hideNowPlayingToast();
			// Picked up by the next theme change, which then fades the area track in after the
			// short after-boss delay.
			afterBoss = true;
		}
		bossMusic = null;
		// Same as in beginBoss: the next tick reselects the area track as if the theme had
		// changed.
		activeKey = null;
	}

	/**
	 * First track of the encounter that is registered and has a sound event.
	 * Cached per track, so repeated cues return the same object.
	 */
	private static Music bossMusic(Minecraft minecraft, BossMusic.Encounter encounter) {
		for (BossMusic.Track track : encounter.tracks) {
			var holder = BleachMusicRegistry.track(track.group(), track.name());
			if (holder == null || !holder.isBound() || minecraft.getSoundManager().getSoundEvent(holder.getId()) == null)
				continue;
			// Boss tracks are cached under their own key, apart from the menu and world entries
			// for the same sound.
			return MUSIC.computeIfAbsent(holder.getId() + "#boss", key -> new Music(holder, 20, 60, false));
		}
		return null;
	}

	/**
	 * Whether a song from this group plays on into the theme instead of making way:
	 * true when the theme has no signature group or the song belongs to it.
	 */
	static boolean carriesInto(Theme theme, BleachMusicRegistry.Group playing) {
		return theme.signature == null || theme.signature == playing;
	}

	/** Which theme the player is currently standing in, if any. */
	static Theme theme(Minecraft minecraft) {
		// The start screen and the death screen (DeathAudio) bring their own audio.
		if (minecraft.gui.screen() instanceof BleachStartScreen || DeathAudio.onDeathScreen(minecraft)) {
			return Theme.NONE;
		}
		if (minecraft.level == null)
			return Theme.MENU;
		return theme(minecraft.level.dimension());
	}

	/** All modded dimensions are handled explicitly; anything unknown follows the overworld. */
	static Theme theme(ResourceKey<Level> dimension) {
		if (BleachDimensions.DANGAI.equals(dimension))
			return Theme.NONE;
		if (BleachDimensions.TUTORIAL_ISLAND.equals(dimension))
			return Theme.TUTORIAL;
		if (BleachDimensions.SOUL_SOCIETY.equals(dimension))
			return Theme.SOUL_SOCIETY;
		if (BleachDimensions.HUECO_MUNDO.equals(dimension))
			return Theme.HUECO_MUNDO;
		if (BleachDimensions.SILBERN.equals(dimension))
			return Theme.SILBERN;
		if (Level.NETHER.equals(dimension))
			return Theme.NETHER;
		if (Level.END.equals(dimension))
			return Theme.END;
		return Theme.OVERWORLD;
	}

	/** Creative is a mode, not an area, so it mixes in instead of taking over. */
	private static boolean creative(Minecraft minecraft, Theme theme) {
		return theme != Theme.NONE && theme != Theme.MENU && theme != Theme.TUTORIAL
				&& minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() == GameType.CREATIVE;
	}

	/** Picks a track for the theme, with the creative group mixed in when in creative. */
	private static Music pick(Minecraft minecraft, Theme theme, boolean creative, boolean signatureFirst) {
		List<BleachMusicRegistry.Group> groups = new ArrayList<>(List.of(theme.groups));
		if (creative)
			groups.add(BleachMusicRegistry.Group.CREATIVE);
		List<Holder<SoundEvent>> pool = new ArrayList<>();
		addPlayable(minecraft, pool, groups.toArray(BleachMusicRegistry.Group[]::new));
		if (pool.isEmpty() && (theme == Theme.NETHER || theme == Theme.END)) {
			// Without playable tracks of their own, Nether and End use the overworld groups.
			groups = List.of(Theme.OVERWORLD.groups);
			addPlayable(minecraft, pool, Theme.OVERWORLD.groups);
		}
		List<Holder<SoundEvent>> own = new ArrayList<>();
		if (theme.signature != null)
			addPlayable(minecraft, own, theme.signature);
		List<Identifier> ids = pool.stream().map(holder -> ((SoundEvent) holder.value()).location()).toList();
		List<Identifier> ownIds = own.stream().map(holder -> ((SoundEvent) holder.value()).location()).toList();
		Identifier chosen = choose(ownIds, byGroup(ids, groups), RECENT, signatureFirst, RANDOM);
		if (chosen == null)
			return null;
		// ids was built from pool in the same order, so the index of the chosen id finds its
		// holder.
		Holder<SoundEvent> holder = pool.get(ids.indexOf(chosen));
		return music(holder, theme == Theme.MENU);
	}

	private static Music music(Holder<SoundEvent> holder, boolean menu) {
		return MUSIC.computeIfAbsent(((SoundEvent) holder.value()).location() + (menu ? "#menu" : "#world"),
				key -> new Music(holder, menu ? MENU_GAP_MIN : WORLD_GAP_MIN, menu ? MENU_GAP_MAX : WORLD_GAP_MAX, false));
	}

	/**
	 * Only hands in sound events that the sound manager actually knows: a
	 * missing sound must never become playable. Duplicates are skipped.
	 */
	private static void addPlayable(Minecraft minecraft, List<Holder<SoundEvent>> pool, BleachMusicRegistry.Group... groups) {
		for (BleachMusicRegistry.Group group : groups) {
			for (DeferredHolder<SoundEvent, SoundEvent> track : BleachMusicRegistry.tracks(group)) {
				// Skips unbound holders, sounds the manager does not know, and tracks already
				// added through another group.
				if (track.isBound() && minecraft.getSoundManager().getSoundEvent(track.getId()) != null && !pool.contains(track))
					pool.add(track);
			}
		}
	}

	/** Which track gets played, with the whole pool treated as a single group. */
	static Identifier choose(List<Identifier> own, List<Identifier> pool, List<Identifier> recent, boolean ownFirst, Random random) {
		// All tracks go under GAME, so the group weights make no difference to this overload.
		return choose(own, Map.of(BleachMusicRegistry.Group.GAME, pool), recent, ownFirst, random);
	}

	static Identifier choose(List<Identifier> own, Map<BleachMusicRegistry.Group, List<Identifier>> pool, List<Identifier> recent, boolean ownFirst, Random random) {
		// On arrival the area's own music goes first; otherwise it gets
		// SIGNATURE_SHARE of the picks.
		if (!own.isEmpty() && (ownFirst || random.nextFloat() < SIGNATURE_SHARE)) {
			Identifier chosen = choose(own, recent, random);
			if (chosen != null)
				return chosen;
		}
		List<Identifier> all = pool.values().stream().flatMap(List::stream).toList();
		if (all.isEmpty())
			return null;
		List<Identifier> fresh = new ArrayList<>(all);
		// As in choose(List, ...): with a small pool only the last track is
		// excluded, so the memory does not empty it
		if (all.size() > RECENT_LIMIT)
			fresh.removeAll(recent);
		else if (!recent.isEmpty() && fresh.size() > 1)
			fresh.remove(recent.getFirst());
		Map<BleachMusicRegistry.Group, List<Identifier>> open = new LinkedHashMap<>();
		for (Map.Entry<BleachMusicRegistry.Group, List<Identifier>> entry : pool.entrySet()) {
			List<Identifier> tracks = entry.getValue().stream().filter(fresh::contains).toList();
			if (!tracks.isEmpty())
				open.put(entry.getKey(), tracks);
		}
		if (open.isEmpty())
			// everything played recently, accept repeats before silencing instead
			return choose(all, recent, random);
		// Pick a group by weight, then a track within it.
		float total = 0;
		for (BleachMusicRegistry.Group group : open.keySet())
			total += weight(group);
		// Example: CALM, GAME and CREATIVE open give a total of 3 + 2 + 1 = 6; a roll below 3
		// picks CALM, below 5 GAME, otherwise CREATIVE.
		float roll = random.nextFloat() * total;
		List<Identifier> tracks = null;
		for (Map.Entry<BleachMusicRegistry.Group, List<Identifier>> entry : open.entrySet()) {
			tracks = entry.getValue();
			roll -= weight(entry.getKey());
			// If rounding leaves roll at or above zero after the last group, tracks still holds
			// the last group, so it is never null here.
			if (roll < 0)
				break;
		}
		return tracks.get(random.nextInt(tracks.size()));
	}

	/** Relative weight of a group when picking which group plays. */
	static float weight(BleachMusicRegistry.Group group) {
		return switch (group) {
			// Calm and piano play most often
			case CALM, PIANO -> 3;
			// Creative mixes in less often than the rest
			case CREATIVE -> 1;
			default -> 2;
		};
	}

	/** Sorts track ids into the theme's groups. */
	private static Map<BleachMusicRegistry.Group, List<Identifier>> byGroup(List<Identifier> ids, List<BleachMusicRegistry.Group> groups) {
		Map<BleachMusicRegistry.Group, List<Identifier>> split = new LinkedHashMap<>();
		for (Identifier id : ids) {
			BleachMusicRegistry.Group group = BleachMusicRegistry.Group.ofTrack(id);
			// Tracks outside the theme's groups count toward the first one.
			if (group == null || !groups.contains(group))
				group = groups.isEmpty() ? BleachMusicRegistry.Group.GAME : groups.getFirst();
			split.computeIfAbsent(group, key -> new ArrayList<>()).add(id);
		}
		return split;
	}

	/** Picks a track not recently played, falling back to the whole pool. */
	static Identifier choose(List<Identifier> pool, List<Identifier> recent, Random random) {
		if (pool.isEmpty())
			return null;
		List<Identifier> candidates = new ArrayList<>(pool);
		if (pool.size() > RECENT_LIMIT)
			candidates.removeAll(recent);
		else if (!recent.isEmpty() && candidates.size() > 1)
			candidates.remove(recent.getFirst());
		// Refills when removing recent tracks emptied the list, so a non-empty pool always yields
		// a track.
		if (candidates.isEmpty())
			candidates.addAll(pool);
		return candidates.get(random.nextInt(candidates.size()));
	}

	private static void remember(Music music) {
		Identifier id = ((SoundEvent) music.sound().value()).location();
		// Same move-to-front rule as the history, capped at RECENT_LIMIT entries.
		RECENT.remove(id);
		RECENT.addFirst(id);
		while (RECENT.size() > RECENT_LIMIT)
			RECENT.removeLast();
	}

	private static int startDelay(Theme theme) {
		return theme == Theme.MENU ? between(MENU_START_MIN, MENU_START_MAX) : between(WORLD_START_MIN, WORLD_START_MAX);
	}

	private static int between(int min, int max) {
		// Both ends are inclusive: between(20, 60) yields 41 possible values.
		return min + RANDOM.nextInt(max - min + 1);
	}

	/** Stops every sound source except music. */
	public static void stopAllButMusic(SoundManager sounds) {
		for (SoundSource source : SoundSource.values()) {
			if (source != SoundSource.MUSIC) {
				sounds.stop(null, source);
			}
		}
	}

	/** What the controller currently plays, as a key. */
	public static String activeTheme() {
		// Tutorial cues also occupy the boss slot, so they are reported first.
		String tutorial = TutorialMusic.active();
		// A boss track together with an active tutorial cue is reported as the tutorial; otherwise
		// an empty string means nothing has been applied yet.
		if (bossMusic != null && !tutorial.isEmpty())
			return "TUTORIAL:" + tutorial;
		return bossMusic != null ? "BOSS:" + BossMusic.active() : activeKey == null ? "" : activeKey;
	}
}
