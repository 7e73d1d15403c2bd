package net.mcreator.bleachcraft.hollowform;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Sounds of a hollow form's melee steps: swings, stomp contacts and hits.
 * A step counts as a stomp for Menos or when its clip name contains
 * "stomp"; stomps sound on contact, other steps on swing and hit. Pitch
 * drops with the body's size.
 */
public final class HollowMeleeSounds {
	private HollowMeleeSounds() {
	}

	public static final int SWING_LEAD = 2;

	private static boolean stomp(HollowForm form, String clip) {
		return form == HollowForm.MENOS
				|| (clip != null && clip.contains("stomp"));
	}

	private static boolean heavy(HollowForm.Step step) {
		// Steps with damage of 1.3 or more take the heavier slash and impact sounds.
		return step.damage() >= 1.3f;
	}

	private static float pitch(Entity body, HollowForm form, float base) {
		// Height relative to a 1.8 player, clamped to 0.4..3, so tiny and huge bodies keep a
		// usable pitch.
		float relativeSize = Math.max(0.4f, Math.min(3.0f,
				body.getBbHeight() / 1.8f));
		// Pitch falls with the square root of size. Example: base 1.0 at 7.2 high gives relative
		// size 3 and pitch 1/sqrt 3, about 0.58. The random jitter below adds up to ±0.04.
		float sizePitch = Math.max(0.55f, Math.min(1.3f, base / (float) Math.sqrt(relativeSize)));
		return sizePitch + (body.getRandom().nextFloat() - 0.5f) * 0.08f;
	}

	public static void swing(ServerLevel level, Entity body, HollowForm form,
			int step, HollowForm.Step definition) {
		// Stomp steps stay silent on swing; contact plays their sound instead.
		if (definition == null || stomp(form, definition.clip())) return;
		SoundEvent sound = form == HollowForm.ADJUCHAS_PANTHER
				? BleachSounds.PANTERA_CLAW_SLASH.get()
				: heavy(definition) ? BleachSounds.GREATSWORD_SLASH.get(3).get()
						: form == HollowForm.BEAST_SCORPION
								? BleachSounds.KATANA_SLASH.get(3).get()
								: BleachSounds.KATANA_SLASH.get(step % 2 == 0 ? 0 : 1).get();
		level.playSound(null, body.getX(), body.getY() + body.getBbHeight() * 0.5,
				body.getZ(), sound, SoundSource.PLAYERS, 0.9f,
				pitch(body, form, heavy(definition) ? 0.9f : 1.0f));
	}

	public static void contact(ServerLevel level, Entity body, HollowForm form,
			HollowForm.Step definition) {
		// Only stomps sound on contact, at the body's feet.
		if (definition == null || !stomp(form, definition.clip())) return;
		SoundEvent sound = form == HollowForm.MENOS
				? BleachSounds.MENOS_STOMP.get()
				: BleachSounds.LARGE_IMPACT.get();
		level.playSound(null, body.getX(), body.getY(), body.getZ(), sound,
				SoundSource.PLAYERS, 1, pitch(body, form, 0.95f));
	}

	/** Impact sound at the target's chest; heavy steps add a large
	 * impact. */
	public static void hit(ServerLevel level, Entity body, HollowForm form,
			HollowForm.Step definition, Entity target) {
		// Stomps skip the hit sound, since their contact already played one.
		if (definition == null || target == null
				|| stomp(form, definition.clip())) return;
		double chest = target.getY() + target.getBbHeight() * 0.6;
		level.playSound(null, target.getX(), chest, target.getZ(),
				BleachSounds.KATANA_HIT_IMPACT.get(), SoundSource.PLAYERS, 0.9f,
				pitch(body, form, 1.0f));
		if (heavy(definition))
			level.playSound(null, target.getX(), chest, target.getZ(),
					BleachSounds.LARGE_IMPACT.get(), SoundSource.PLAYERS, 0.7f,
					pitch(body, form, 0.9f));
	}
}
