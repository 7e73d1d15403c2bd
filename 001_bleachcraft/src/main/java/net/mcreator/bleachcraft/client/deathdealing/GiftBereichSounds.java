package net.mcreator.bleachcraft.client.deathdealing;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Gift: Bereich's client-side audio.
 *
 * Two things happen here:
 *  - the ambient loop, faded in while the camera is inside any dome and faded
 *    out once it leaves; it keeps playing (silently fading) while the camera
 *    stays within KEEP_NEAR of a dome's wall;
 *  - the death-dealing sound on a dome's death tick, played once per dome:
 *    a plain stereo source when the camera is inside the dome, otherwise a
 *    mono source placed on the wall point facing the camera, and nothing at
 *    all beyond DEATH_REACH of the wall.
 *
 * Runs on the client game thread.
 */
public final class GiftBereichSounds {
	/** The ambient loop's full volume. */
	private static final float AMBIENT_GAIN = 1.0f;
	/** Nominal fade length of the ambient loop. */
	private static final float AMBIENT_FADE = 0.25f;
	/** Per-tick blend step toward the target volume (1 - e^-0.6). */
	private static final float AMBIENT_STEP = (float) (1.0 - Math.exp(-0.6000000000000001));
	/** The loop keeps running while the camera is this close to a dome's wall. */
	private static final double KEEP_NEAR = 48.0;
	/** Beyond this distance outside the wall the death sound is not played. */
	private static final double DEATH_REACH = 32.0;
	/** Volume of the mono death sound played outside the dome. */
	private static final float DEATH_MONO_VOLUME = 2.0f;
	/** Ticks after the death tick during which the death sound may still fire. */
	private static final long DEATH_WINDOW = 40;
	/** Bound on the played set, so old keys eventually age out. */
	private static final int MAX_PLAYED = 32;

	/** The one ambient loop shared by every dome in this level. */
	private static Ambient ambient;
	/** Camera inside any dome this tick. */
	private static boolean inside;
	/** Camera within KEEP_NEAR of any dome's wall this tick. */
	private static boolean near;
	/** The level the current state and the dedup set belong to. */
	private static ClientLevel activeLevel;
	/** Death keys already sounded, so each death plays only once. */
	private static final Set<String> PLAYED = new LinkedHashSet<>();

	private GiftBereichSounds() {
	}

	/** Client tick: walk the domes, maintain the loop, fire new deaths. */
	static void tick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		// With no level or player there is nothing to hear, so any running loop is stopped and the
		// dedup set dropped.
		if (level == null || player == null) {
			clear();
			return;
		}
		// A new level object means a new world, so death keys from the previous one must not
		// suppress a sound here.
		if (level != activeLevel) {
			clear(); // level change: PLAYED keys are worthless here
			activeLevel = level;
		}
		boolean in = false;
		boolean close = false;
		long now = level.getGameTime();
		// Domes backed by a live zone entity.
		for (Map.Entry<GiftBereichZoneEntity, GiftBereichDome> e :
				GiftBereichDome.snapshot().entrySet()) {
			GiftBereichZoneEntity zone = e.getKey();
			if (zone.level() != level)
				continue;
			// Each source reports 0, 1 or 2; OR-ing across all domes means one enclosing dome is
			// enough to fade the loop in.
			int r = dome(mc, e.getValue(), zone.getOwnerUUID(), zone.getStartTime(),
					zone.getDeathTime(), now);
			in |= r == 2;
			close |= r >= 1;
		}
		// Remote domes whose entity is not tracked by this client.
		for (GiftBereichRemoteDomes.Entry e :
				GiftBereichRemoteDomes.untracked(level)) {
			GiftBereichSource.Remote src = e.source;
			if (src == null)
				continue;
			int r = dome(mc, e.dome, src.owner(), src.startTime(),
					src.deathTime(), now);
			in |= r == 2;
			close |= r >= 1;
		}
		inside = in;
		near = close;
		if (in || close) {
			// A new loop is only started when none is active, so overlapping domes share one
			// instance instead of stacking.
			if (ambient == null || ambient.isStopped()
					|| !mc.getSoundManager().isActive(ambient)) {
				SoundEvent loop = sound(BleachSounds.DD_GBD_AMBIENT_LOOP);
				if (loop != null) {
					ambient = new Ambient(loop, level);
					mc.getSoundManager().play(ambient);
				}
			}
			// The volume itself is Ambient's to fade.
		}
	}

	/**
	 * Handles one dome this tick: fires its death sound once when its death
	 * tick is within the window, and reports where the camera is relative to it.
	 *
	 * @return 2 = camera inside the standing dome, 1 = within KEEP_NEAR of the
	 * wall, 0 = out of earshot
	 */
	private static int dome(Minecraft mc, GiftBereichDome dome, UUID owner, long start,
			long death, long now) {
		// Only a dome that has mostly formed counts as "inside".
		boolean standing = dome.present && dome.form > 0.5f;
		boolean in = standing && dome.inside;
		// The window opens 10 ticks before the death tick and closes 40 after it, so a dome whose
		// death tick arrives a little late or early still sounds once.
		if (death >= 0 && now - death >= -10 && now - death <= DEATH_WINDOW
				&& dome.present) {
			// Dedup key: owner + start + death tick.
			String key = owner + "/" + start + "/" + death;
			// Set.add returns false for a key already present, which is what stops a second play
			// within the window.
			if (PLAYED.add(key)) {
				trimPlayed();
				death(mc, dome, in);
			}
		}
		if (in)
			return 2;
		// With radius 20 and KEEP_NEAR 48 the camera counts as near while cameraDistance is below
		// 68, which keeps the loop alive while it fades.
		return dome.present && dome.cameraDistance < dome.r + KEEP_NEAR ? 1 : 0;
	}

	/**
	 * Plays the death sound.
	 *
	 * @param in camera inside the wall: a plain stereo source with no
	 *           attenuation; otherwise a mono source at the wall point on the
	 *           camera's side, skipped beyond DEATH_REACH
	 */
	private static void death(Minecraft mc, GiftBereichDome dome, boolean in) {
		if (in) {
			SoundEvent stereo = sound(BleachSounds.DD_GBD_DEATH_EVENT);
			if (stereo == null)
				return;
			mc.getSoundManager().play(new SimpleSoundInstance(stereo.location(), SoundSource.PLAYERS,
					1.0f, 1.0f, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE,
					0, 0, 0, true));
			return;
		}
		double d = dome.cameraDistance;
		// A distance near zero would make r / d blow up in the projection below, so that case is
		// skipped.
		if (d - dome.r > DEATH_REACH || d < 1.0e-3)
			return;
		SoundEvent mono = sound(BleachSounds.DD_GBD_DEATH_EVENT_MONO);
		if (mono == null)
			return;
		// Project the camera onto the wall along the ray from the dome centre.
		Vec3 ear = mc.gameRenderer.mainCamera().position();
		// Scaling the centre-to-camera offset by r / d lands on the wall: camera 40 blocks out on
		// a radius-20 dome gives k = 0.5, the midpoint.
		double k = dome.r / d;
		double x = dome.cx + (ear.x - dome.cx) * k;
		double y = dome.cy + (ear.y - dome.cy) * k;
		double z = dome.cz + (ear.z - dome.cz) * k;
		mc.getSoundManager().play(new SimpleSoundInstance(mono.location(),
				SoundSource.PLAYERS, DEATH_MONO_VOLUME, 1.0f, RandomSource.create(), false, 0,
				SoundInstance.Attenuation.LINEAR, x, y, z, false));
	}

	/**
	 * LinkedHashSet iterates in insertion order, so this drops the oldest keys first until at most
	 * MAX_PLAYED remain.
	 */
	private static void trimPlayed() {
		Iterator<String> it = PLAYED.iterator();
		while (PLAYED.size() > MAX_PLAYED && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	private static SoundEvent sound(DeferredHolder<SoundEvent, SoundEvent> holder) {
		// An unbound holder yields null so callers skip the sound instead of throwing.
		return holder != null && holder.isBound() ? holder.value() : null;
	}

	/** Leaving the level: stop the loop and drop all state. */
	static void clear() {
		if (ambient != null) {
			// The instance is marked stopped before the sound manager is told, so its own tick
			// cannot keep it alive.
			ambient.end();
			Minecraft.getInstance().getSoundManager().stop(ambient);
		}
		ambient = null;
		inside = false;
		near = false;
		activeLevel = null;
		PLAYED.clear();
	}

	/**
	 * The shared ambient loop: non-positional, starts silent and fades toward
	 * full volume while the camera is inside a dome, toward zero otherwise.
	 */
	private static final class Ambient extends AbstractTickableSoundInstance {
		private final ClientLevel level;

		Ambient(SoundEvent sound, ClientLevel level) {
			super(sound, SoundSource.PLAYERS, RandomSource.create());
			this.level = level;
			looping = true;
			delay = 0;
			volume = 0.0f;
			pitch = 1.0f;
			attenuation = SoundInstance.Attenuation.NONE;
			// Relative with no attenuation makes the loop play at the listener regardless of where
			// the camera is.
			relative = true;
			x = 0.0;
			y = 0.0;
			z = 0.0;
		}

		void end() {
			stop();
		}

		@Override
		public void tick() {
			// The loop kills itself if the level changed or a newer loop replaced it, so a stale
			// instance never lingers audibly.
			if (Minecraft.getInstance().level != level || ambient != this) {
				stop();
				return;
			}
			float target = inside ? AMBIENT_GAIN : 0.0f;
			// Exponential approach: each tick closes about 45% of the remaining gap, e.g. 0 to
			// 0.45 to 0.70 toward full volume.
			volume += (target - volume) * AMBIENT_STEP;
			if (Math.abs(target - volume) < 0.003f) {
				volume = target; // shed the long tail of the approach
			}
			// The loop only ends once fully silent and the camera is neither inside nor near, so
			// leaving does not cut it off abruptly.
			if (!inside && !near && volume <= 0.0f) {
				stop();
			}
		}

		@Override
		public boolean canStartSilent() {
			return true; // the loop starts at zero volume
		}
	}
}
