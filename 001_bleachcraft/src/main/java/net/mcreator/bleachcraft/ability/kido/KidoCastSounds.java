/*
 * Chooses and plays Kido sounds on the server: a randomly picked spoken line for each spell, and a
 * generic or Hainawa cast effect. Voice selection normalizes the spell id, picks the female or
 * male pool from the caster's stored gender, and draws one cue with the level's random source.
 * Playback resolves the sound id through the BleachSounds Kido registry and plays it at a world
 * position. Cast effects fall back to the enchanting-table sound when their id is unbound, while
 * voices stay silent in that case. Both pools are built once at class load and wrapped as
 * unmodifiable maps.
 */
package net.mcreator.bleachcraft.ability.kido;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Server-side cast voice and release SFX selection.
 *
 * <p>Voices are picked on the server from per-gender pools keyed by spell id,
 * so every client hears the same line for a cast.</p>
 */
public final class KidoCastSounds {
	private static final String CAST_HAINAWA = "kido_cast_cast_hainawa";

	/**
	 * Pool for playGenericCast; each call draws one entry uniformly.
	 */
	private static final String[] GENERIC_CASTS = {
			"kido_cast_cast_kido1",
			"kido_cast_cast_kido2"
	};

	private static final Map<String, VoiceCue[]> MALE_VOICES = buildMaleVoices();
	private static final Map<String, VoiceCue[]> FEMALE_VOICES = buildFemaleVoices();

	private KidoCastSounds() {}

	/**
	 * One spoken line and its delay in ticks; playVoice in this class plays at once and never
	 * reads delayTicks.
	 */
	public static final class VoiceCue {
		/**
		 * Its null id makes hasSound false, so passing NONE to playVoice does nothing.
		 */
		public static final VoiceCue NONE = new VoiceCue(null, 0);
		public final String soundId;
		public final int delayTicks;

		private VoiceCue(String soundId, int delayTicks) {
			this.soundId = soundId;
			// Negative delays are clamped, so cue(id, -4) stores 0.
			this.delayTicks = Math.max(0, delayTicks);
		}

		public boolean hasSound() {
			// A blank id counts as no sound, the same as null.
			return soundId != null && !soundId.isBlank();
		}
	}

	/**
	 * Chooses one voice cue. Female casters resolve only through the female
	 * map and get no voice when it has none; they never inherit a male line.
	 */
	public static VoiceCue selectVoice(LivingEntity caster, String spellId) {
		String key = normalizeSpellId(spellId);
		// Null or blank ids normalize to empty and return NONE, and so does a caster whose level
		// is not a ServerLevel, so only the server picks a line.
		if (key.isEmpty() || caster == null || !(caster.level() instanceof ServerLevel level)) {
			return VoiceCue.NONE;
		}
		// Any gender other than "female", including blank or missing, uses the male pool.
		Map<String, VoiceCue[]> pool = isFemale(caster) ? FEMALE_VOICES : MALE_VOICES;
		VoiceCue[] options = pool.get(key);
		// A spell missing from the chosen pool, such as haien for a female caster, yields NONE.
		if (options == null || options.length == 0) return VoiceCue.NONE;
		// The pick is uniform: each of the three male shakkaho cues has a 1/3 chance.
		return options[level.getRandom().nextInt(options.length)];
	}

	public static void playVoice(LivingEntity caster, VoiceCue cue) {
		playVoice(caster, cue, 1.0F);
	}

	public static void playVoice(LivingEntity caster, VoiceCue cue, float volume) {
		// Null inputs, cues without a sound and client-side casters return without playing
		// anything.
		if (caster == null || cue == null || !cue.hasSound()
				|| !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		// Voices get no fallback, so an unregistered or unbound id plays nothing rather than the
		// placeholder.
		playKidoSound(level, caster.position(), cue.soundId, volume, 1.0F, false);
	}

	/**
	 * Returns the chosen cue, NONE included, so the caller knows which line was picked and its
	 * delay.
	 */
	public static VoiceCue playSelectedVoice(LivingEntity caster, String spellId) {
		return playSelectedVoice(caster, spellId, 1.0F);
	}

	public static VoiceCue playSelectedVoice(LivingEntity caster, String spellId, float volume) {
		VoiceCue cue = selectVoice(caster, spellId);
		playVoice(caster, cue, volume);
		return cue;
	}

	public static void playGenericCast(ServerLevel level, Vec3 pos, float volume, float pitch) {
		if (level == null || pos == null) return;
		// Unlike voices, this allows the fallback, so a cast effect always produces some sound.
		String soundId = GENERIC_CASTS[level.getRandom().nextInt(GENERIC_CASTS.length)];
		playKidoSound(level, pos, soundId, volume, pitch, true);
	}

	public static void playHainawaCast(ServerLevel level, Vec3 pos, float volume, float pitch) {
		if (level == null || pos == null) return;
		// The Hainawa clip plays at 0.5625 of the requested volume.
		playKidoSound(level, pos, CAST_HAINAWA, volume * 0.5625F, pitch, true);
	}

	/**
	 * Returns whether anything was played; the callers in this class ignore the result.
	 */
	private static boolean playKidoSound(ServerLevel level, Vec3 pos, String soundId,
			float volume, float pitch, boolean allowFallback) {
		SoundEvent sound = resolveKidoSound(soundId);
		if (sound == null && allowFallback) {
			sound = SoundEvents.ENCHANTMENT_TABLE_USE;
		}
		if (sound == null) return false;
		// A null player argument excludes no listener, so the caster hears the sound as well;
		// volume and pitch pass through unchanged.
		level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch);
		return true;
	}

	private static SoundEvent resolveKidoSound(String soundId) {
		// A missing key and a holder that is not yet bound both give null, so get() is only called
		// on a bound holder.
		DeferredHolder<SoundEvent, SoundEvent> sound = BleachSounds.KIDO_SOUNDS.get(soundId);
		return sound != null && sound.isBound() ? sound.get() : null;
	}

	/**
	 * Keys go through put, which normalizes them; the delays used here range from 16 to 30 ticks.
	 */
	private static Map<String, VoiceCue[]> buildMaleVoices() {
		Map<String, VoiceCue[]> map = new HashMap<>();

		put(map, "sho",
				cue("kido_voice_hado_male_hado1_sho_byakuya", 24));

		put(map, "byakurai",
				cue("kido_voice_hado_male_byakurai_aizen", 18),
				cue("kido_voice_hado_male_byakurai_byakuya", 18));
		put(map, "shakkaho",
				cue("kido_voice_hado_male_shakkaho_byakuya", 18),
				cue("kido_voice_hado_male_shakkaho_hisagi", 18),
				cue("kido_voice_hado_male_shakkaho_izuru", 18));
		put(map, "sokatsui",
				cue("kido_voice_hado_male_hado33_sokatsui_urahara", 24),
				cue("kido_voice_hado_male_sokatsui_byakuya", 18),
				cue("kido_voice_hado_male_sokatsui_byakuya2", 18),
				cue("kido_voice_hado_male_sokatsui_hisagi", 18));
		put(map, "haien",
				cue("kido_voice_hado_male_hado_54_tosen", 16),
				cue("kido_voice_hado_male_haien_aizen", 18),
				cue("kido_voice_hado_male_haien_aizen2", 18),
				cue("kido_voice_hado_male_haien_hisagi", 18),
				cue("kido_voice_hado_male_haien_tosen", 18));
		put(map, "tenran",
				cue("kido_voice_hado_male_hado_58_hisagi", 16),
				cue("kido_voice_hado_male_hado_58_izuru", 16),
				cue("kido_voice_hado_male_tenran_hisagi", 18),
				cue("kido_voice_hado_male_tenran_izuru", 18));
		put(map, "zangerin",
				cue("kido_voice_hado_male_hado_78_shunsui", 16),
				cue("kido_voice_hado_male_zangerin_shunsui", 18));
		put(map, "senju_koten_taiho",
				cue("kido_voice_hado_male_hado91_senju_koten_taiho_urahara", 30),
				cue("kido_voice_hado_male_senju_koten_taiho_aizen", 18));

		// Bakudo lines share this map with Hado lines because lookup uses the spell id alone.
		put(map, "hainawa",
				cue("kido_voice_bakudo_male_bakudo_4_izuru", 16),
				cue("kido_voice_bakudo_male_bakudo4_hainawa_izuru", 24),
				cue("kido_voice_hado_male_hainawa_hisagi", 18),
				cue("kido_voice_hado_male_hainawa_izuru", 18));
		put(map, "sekienton",
				cue("kido_voice_bakudo_male_bakudo21_sekienton_omaeda", 24));
		put(map, "enkosen",
				cue("kido_voice_bakudo_male_enkosen_izuru", 18));
		put(map, "rikujokoro",
				cue("kido_voice_bakudo_male_bakudo_61_byakuya", 16),
				cue("kido_voice_bakudo_male_bakudo61_rikujokoro_izuru", 24),
				cue("kido_voice_bakudo_male_rikujokoro_aizen", 18),
				cue("kido_voice_bakudo_male_rikujokoro_byakuya", 18));
		put(map, "kuyo_shibari",
				cue("kido_voice_bakudo_male_kuyo_shibari_urahara", 18));

		return Collections.unmodifiableMap(map);
	}

	/**
	 * Covers a different set from the male map: sai and hyapporankan exist only here, while sho,
	 * haien, zangerin and several others are absent.
	 */
	private static Map<String, VoiceCue[]> buildFemaleVoices() {
		Map<String, VoiceCue[]> map = new HashMap<>();

		put(map, "byakurai",
				cue("kido_voice_hado_female_hado_4_rukia", 16),
				cue("kido_voice_hado_female_byakurai_rukia", 18));
		put(map, "shakkaho",
				cue("kido_voice_hado_female_hado_31_rukia", 16),
				cue("kido_voice_hado_female_shakkaho_rukia", 18));
		put(map, "sokatsui",
				cue("kido_voice_hado_female_hado_33_rukia", 16),
				cue("kido_voice_hado_female_sokatsui_rukia", 18));
		put(map, "tenran",
				cue("kido_voice_hado_female_hado58_tenran_yoruichi", 24));

		put(map, "sai",
				cue("kido_voice_bakudo_female_bakudo1_sai_rukia", 24));
		put(map, "hyapporankan",
				cue("kido_voice_bakudo_female_bakudo62_hyapporankan_unohana", 24),
				cue("kido_voice_bakudo_female_hyapporankan_unohana", 18));

		return Collections.unmodifiableMap(map);
	}

	/**
	 * Players are checked against appearance data first, then against the general player variables
	 * if that is blank; other entities are checked against the persistent-data tag Gender, then
	 * gender.
	 */
	private static boolean isFemale(LivingEntity caster) {
		String gender = null;
		if (caster instanceof ServerPlayer player) {
			AppearanceVariables appearance = AppearanceVariables.get(player);
			if (appearance != null) gender = appearance.Gender;
			if (isBlank(gender)) {
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
				if (vars != null) gender = vars.Gender;
			}
		} else if (caster != null) {
			// The "" default keeps a missing tag blank, so the lowercase tag is tried next.
			gender = caster.getPersistentData().getStringOr("Gender", "");
			if (isBlank(gender)) gender = caster.getPersistentData().getStringOr("gender", "");
		}
		// The comparison is case-insensitive after trimming, so " Female " counts.
		return "female".equalsIgnoreCase(gender == null ? "" : gender.trim());
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static void put(Map<String, VoiceCue[]> map, String spellId, VoiceCue... cues) {
		// A repeated spell id replaces the earlier cues instead of merging with them.
		map.put(normalizeSpellId(spellId), cues);
	}

	private static VoiceCue cue(String soundId, int delayTicks) {
		return new VoiceCue(soundId, delayTicks);
	}

	/**
	 * The pools and the lookups share this normalization, so " Shakkaho" and "shakkaho" reach the
	 * same key.
	 */
	private static String normalizeSpellId(String spellId) {
		return spellId == null ? "" : spellId.trim().toLowerCase(Locale.ROOT);
	}
}
