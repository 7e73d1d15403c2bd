/*
 * Plays the client-side sounds for drawing a spirit bow. A tick listener runs after each client
 * tick and checks whether the local player is using a spirit bow. When a draw starts it plays a
 * one-shot draw sound, with a 3-tick cooldown. It starts a looping charge sound once use reaches
 * 15 ticks, and an overcharge loop once use reaches 130 ticks. Static fields hold the live sound
 * instances and the previous tick's drawing state, and stopAll clears them whenever drawing ends,
 * the world or player is gone, or the game pauses. The tick listener is attached only after
 * register is called.
 */
package net.mcreator.bleachcraft.client.sound;

import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BowSoundManagerClient {
	private static final int DRAW_SOUND_TICKS = 15;
	/**
	 * Overcharge time counts only ticks past FULL_CHARGE_TICKS, so the overcharge loop needs 30 +
	 * 100 = 130 ticks of use.
	 */
	private static final int FULL_CHARGE_TICKS = 30;
	private static final int OVERCHARGE_TICKS = 100;
	private static final int MIN_DRAW_COOLDOWN_TICKS = 3;

	private static final float CHARGE_LOOP_BASE_PITCH = 0.85f;
	private static final float CHARGE_LOOP_PITCH_INCREMENT = 0.04f;
	private static final float CHARGE_LOOP_MAX_PITCH = 1.3f;

	private static final float CHARGE_LOOP_BASE_VOLUME = 0.35f;
	private static final float CHARGE_LOOP_VOLUME_INCREMENT = 0.03f;
	private static final float CHARGE_LOOP_MAX_VOLUME = 0.7f;

	private static final float OVERCHARGE_LOOP_BASE_PITCH = 0.9f;
	private static final float OVERCHARGE_LOOP_PITCH_INCREMENT = 0.02f;
	private static final float OVERCHARGE_LOOP_MAX_PITCH = 1.4f;

	private static final float OVERCHARGE_LOOP_VOLUME = 0.6f;

	private static SoundInstance drawSound;
	private static BowChargeLoopSound chargeLoopSound;
	private static BowOverchargeLoopSound overchargeLoopSound;

	private static boolean wasDrawing;
	/**
	 * Starting far in the past means the first draw passes the cooldown check: with tickCount 0, 0
	 * - (-100) = 100 >= 3.
	 */
	private static int lastDrawStartTick = -100;

	private BowSoundManagerClient() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(BowSoundManagerClient::onClientTick);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		// Resetting wasDrawing here means drawing after an unpause counts as a new draw, subject
		// to the cooldown.
		if (minecraft == null || minecraft.level == null || player == null || minecraft.isPaused()) {
			stopAll(minecraft);
			wasDrawing = false;
			return;
		}

		boolean drawing = isDrawingSpiritBow(player);
		if (!drawing) {
			// Sounds are stopped only on the change from drawing to not drawing, not on every idle
			// tick.
			if (wasDrawing) {
				stopAll(minecraft);
			}
			wasDrawing = false;
			return;
		}

		int now = player.tickCount;
		int useTicks = getUseTicks(player);
		// A draw begun within 3 ticks of the last start skips the draw sound, but wasDrawing still
		// becomes true below, so it is not retried on later ticks.
		if (!wasDrawing && now - lastDrawStartTick >= MIN_DRAW_COOLDOWN_TICKS) {
			stopAll(minecraft);
			lastDrawStartTick = now;
			drawSound = playNonSpatial(minecraft, BleachSounds.SPIRIT_BOW_DRAW.get(), 1.0f, 0.8f);
		}

		SoundManager soundManager = minecraft.getSoundManager();
		// The loop is recreated if it was never made, stopped itself, or is no longer active in
		// the sound manager. Otherwise the existing instance keeps adjusting itself.
		if (useTicks >= DRAW_SOUND_TICKS
				&& (chargeLoopSound == null || chargeLoopSound.isStopped() || !soundManager.isActive(chargeLoopSound))) {
			chargeLoopSound = new BowChargeLoopSound(BleachSounds.SPIRIT_BOW_CHARGE.get(), player);
			soundManager.play(chargeLoopSound);
		}

		// Example: useTicks 140 gives overchargeTicks 110, which is at least 100, so the
		// overcharge loop starts.
		int overchargeTicks = Math.max(0, useTicks - FULL_CHARGE_TICKS);
		if (overchargeTicks >= OVERCHARGE_TICKS
				&& (overchargeLoopSound == null || overchargeLoopSound.isStopped() || !soundManager.isActive(overchargeLoopSound))) {
			overchargeLoopSound = new BowOverchargeLoopSound(BleachSounds.SPIRIT_BOW_OVERCHARGE.get(), player);
			soundManager.play(overchargeLoopSound);
		}

		wasDrawing = true;
	}

	public static void cleanupAll() {
		stopAll(Minecraft.getInstance());
		wasDrawing = false;
	}

	/**
	 * Relative position at the origin with no attenuation plays the sound at the listener. Returns
	 * null and plays nothing when either argument is null.
	 */
	private static SoundInstance playNonSpatial(Minecraft minecraft, SoundEvent sound, float volume, float pitch) {
		if (minecraft == null || sound == null) {
			return null;
		}
		SimpleSoundInstance instance = new SimpleSoundInstance(sound.location(), SoundSource.PLAYERS, volume, pitch, RandomSource.create(),
				false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
		minecraft.getSoundManager().play(instance);
		return instance;
	}

	/**
	 * Fields are cleared even when minecraft is null, so the next draw always builds fresh
	 * instances.
	 */
	private static void stopAll(Minecraft minecraft) {
		if (minecraft != null && drawSound != null) {
			minecraft.getSoundManager().stop(drawSound);
		}
		drawSound = null;
		stopLoop(minecraft, chargeLoopSound);
		stopLoop(minecraft, overchargeLoopSound);
		chargeLoopSound = null;
		overchargeLoopSound = null;
	}

	private static void stopLoop(Minecraft minecraft, AbstractBowLoopSound sound) {
		if (sound == null) {
			return;
		}
		// Marking the instance stopped keeps its own tick from continuing, in addition to telling
		// the sound manager to stop it.
		sound.stopPlaying();
		if (minecraft != null) {
			minecraft.getSoundManager().stop(sound);
		}
	}

	private static boolean isDrawingSpiritBow(LocalPlayer player) {
		return player != null && player.isUsingItem() && SpiritBowItem.isSpiritBow(player.getUseItem());
	}

	private static int getUseTicks(LocalPlayer player) {
		return player == null ? 0 : Math.max(0, player.getTicksUsingItem());
	}

	/**
	 * Base for both loops. It tracks the player's position each tick and stops itself once the
	 * player dies or stops drawing a spirit bow. It starts at volume 0, and subclasses set pitch
	 * and fade-in volume from the use time.
	 */
	private abstract static class AbstractBowLoopSound extends AbstractTickableSoundInstance {
		protected final LocalPlayer player;
		private final int startTick;
		private int fadeTicks;

		private AbstractBowLoopSound(SoundEvent sound, LocalPlayer player) {
			super(sound, SoundSource.PLAYERS, RandomSource.create());
			this.player = player;
			this.startTick = player == null ? 0 : player.tickCount;
			this.looping = true;
			this.delay = 0;
			this.attenuation = SoundInstance.Attenuation.NONE;
			this.relative = true;
			this.volume = 0.0f;
			updatePosition();
		}

		@Override
		public void tick() {
			if (player == null || !player.isAlive() || !isDrawingSpiritBow(player)) {
				stop();
				return;
			}

			updatePosition();
			fadeTicks++;
			updateLoop(getUseTicks(player), Math.max(0, player.tickCount - startTick), fadeTicks);
		}

		/**
		 * useTicks is the player's total use time; activeTicks counts ticks since this instance
		 * was created; fadeTicks is 1 on the first update.
		 */
		protected abstract void updateLoop(int useTicks, int activeTicks, int fadeTicks);

		/**
		 * Scales target by the fade progress, clamped to 0..1. Example: target 0.35, duration 5,
		 * fadeTicks 2 gives 0.14. A duration of 0 is treated as 1.
		 */
		protected float fadeIn(float target, int fadeTicks, int duration) {
			return target * Mth.clamp((float) fadeTicks / Math.max(1, duration), 0.0f, 1.0f);
		}

		private void stopPlaying() {
			stop();
		}

		private void updatePosition() {
			if (player == null) {
				return;
			}
			this.x = player.getX();
			this.y = player.getY();
			this.z = player.getZ();
		}

		@Override
		public boolean canStartSilent() {
			return true;
		}
	}

	private static final class BowChargeLoopSound extends AbstractBowLoopSound {
		private BowChargeLoopSound(SoundEvent sound, LocalPlayer player) {
			super(sound, player);
			this.pitch = CHARGE_LOOP_BASE_PITCH;
		}

		@Override
		protected void updateLoop(int useTicks, int activeTicks, int fadeTicks) {
			// One step per 20 ticks past 15. Example: useTicks 75 gives 3 steps, so pitch 0.97 and
			// target volume 0.44. Both caps are reached at 12 steps, when useTicks is 255 or more.
			int loopsCompleted = Math.max(0, useTicks - DRAW_SOUND_TICKS) / 20;
			this.pitch = Math.min(CHARGE_LOOP_MAX_PITCH, CHARGE_LOOP_BASE_PITCH + loopsCompleted * CHARGE_LOOP_PITCH_INCREMENT);
			float targetVolume = Math.min(CHARGE_LOOP_MAX_VOLUME, CHARGE_LOOP_BASE_VOLUME + loopsCompleted * CHARGE_LOOP_VOLUME_INCREMENT);
			this.volume = fadeIn(targetVolume, fadeTicks, 5);
		}
	}

	private static final class BowOverchargeLoopSound extends AbstractBowLoopSound {
		private BowOverchargeLoopSound(SoundEvent sound, LocalPlayer player) {
			super(sound, player);
			this.pitch = OVERCHARGE_LOOP_BASE_PITCH;
		}

		@Override
		protected void updateLoop(int useTicks, int activeTicks, int fadeTicks) {
			int overchargeTicks = Math.max(0, useTicks - FULL_CHARGE_TICKS);
			// The loop stops itself if use time falls below the threshold.
			if (overchargeTicks < OVERCHARGE_TICKS) {
				stop();
				return;
			}
			// Steps count from this loop's creation, not from total use. Pitch reaches the 1.4 cap
			// after 25 steps, which is 625 active ticks.
			int loopsCompleted = activeTicks / 25;
			this.pitch = Math.min(OVERCHARGE_LOOP_MAX_PITCH, OVERCHARGE_LOOP_BASE_PITCH + loopsCompleted * OVERCHARGE_LOOP_PITCH_INCREMENT);
			this.volume = fadeIn(OVERCHARGE_LOOP_VOLUME, fadeTicks, 3);
		}
	}
}
