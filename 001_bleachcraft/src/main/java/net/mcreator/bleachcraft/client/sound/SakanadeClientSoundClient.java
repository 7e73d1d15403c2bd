/*
 * Plays a sound named by a registry id on the local player, from the client. Blank, unparseable or
 * unregistered ids are dropped with a debug log. Nothing plays when there is no player.
 */
package net.mcreator.bleachcraft.client.sound;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SakanadeClientSoundClient {
	private SakanadeClientSoundClient() {
	}

	public static void play(String soundId, float volume, float pitch) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) {
			return;
		}

		Identifier id = parseSoundId(soundId);
		if (id == null) {
			BleachcraftMod.LOGGER.debug("Ignoring invalid Sakanade client sound id '{}'", soundId);
			return;
		}

		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(id);
		if (sound == null) {
			BleachcraftMod.LOGGER.debug("Ignoring missing Sakanade client sound '{}'", id);
			return;
		}
		minecraft.player.playSound(sound, volume, pitch);
	}

	private static Identifier parseSoundId(String raw) {
		// Null is treated like blank. Example: " Foo_Bar " becomes "bleachcraft:foo_bar". An id
		// that already has a namespace keeps it, but is lowercased too.
		String normalized = raw == null ? "" : raw.trim();
		if (normalized.isEmpty()) {
			return null;
		}
		if (!normalized.contains(":")) {
			normalized = "bleachcraft:" + normalized;
		}
		return Identifier.tryParse(normalized.toLowerCase(Locale.ROOT));
	}
}
