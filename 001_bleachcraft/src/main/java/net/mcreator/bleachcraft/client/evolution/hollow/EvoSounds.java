/*
 * Plays the evolution screen's UI sounds as UI sound instances, each at a fixed pitch and volume
 * unless the caller passes them. Hover ticks share one static timestamp, so at most one tick plays
 * per 28 ms whatever pitch is requested. `charge` hands back its instance so that `stop` can end
 * it later.
 */
package net.mcreator.bleachcraft.client.evolution.hollow;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;

public final class EvoSounds {
	/**
	 * `System.nanoTime` of the last tick that played; it starts at 0, so the first tick plays.
	 */
	private static long lastTick;

	private EvoSounds() {
	}

	public static void tick() {
		tick(1.0F);
	}

	public static void tick(float pitch) {
		long now = System.nanoTime();

		// 28,000,000 ns is 28 ms, so a second call 10 ms after the first is dropped. Comparing the
		// difference, rather than the raw values, stays correct even if `nanoTime` wraps.
		if (now - lastTick < 28_000_000L)
			return;

		lastTick = now;
		play(BleachSounds.UI_HOVER_TICK.get(), pitch, 0.9F);
	}

	public static void press() {
		play(BleachSounds.UI_BUTTON_MINOR.get(), 1.0F, 0.55F);
	}

	public static void focus() {
		play(BleachSounds.HOLLOW_EVOLUTION_FOCUS.get(), 1.0F, 0.9F);
	}

	public static void whoosh() {
		play(BleachSounds.HOLLOW_EVOLUTION_WHOOSH.get(), 1.0F, 0.7F);
	}

	public static void burst(float pitch, float volume) {
		play(BleachSounds.HOLLOW_EVOLUTION_BURST.get(), pitch, volume);
	}

	public static void reject() {
		play(BleachSounds.CHARACTER_NAME_REJECT.get(), 1.0F, 0.8F);
	}

	public static void roar() {
		play(BleachSounds.HOLLOW_ROAR.get(), 1.0F, 0.35F);
	}

	// Returns the instance so the caller can stop it later.
	public static SoundInstance charge() {
		return play(BleachSounds.HOLLOW_EVOLUTION_CHARGE.get(), 1.0F, 0.9F);
	}

	public static void stop(SoundInstance instance) {
		// A null instance is ignored, so callers may pass one that was never started.
		if (instance != null)
			Minecraft.getInstance().getSoundManager().stop(instance);
	}

	private static SoundInstance play(SoundEvent sound, float pitch, float volume) {
		SoundInstance instance = SimpleSoundInstance.forUI(sound, pitch, volume);
		Minecraft.getInstance().getSoundManager().play(instance);

		return instance;
	}
}
