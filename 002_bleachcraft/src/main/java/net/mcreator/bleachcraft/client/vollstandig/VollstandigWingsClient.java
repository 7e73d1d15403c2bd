package net.mcreator.bleachcraft.client.vollstandig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.deathdealing.HassheinWings;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoProps;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Vector3f;

/**
 * Client state for the Vollstandig Gecko VFX: one phase machine per player whose clips and
 * timings come from the current schrift's {@link VollstandigCutscene} section, plus the
 * cutscene staff prop on the right arm.
 */
public final class VollstandigWingsClient {

	private VollstandigWingsClient() {
	}

	/** Model of the EXPLODE wings. */
	public static final GintoModel WINGS = model("vollstandig_explode");

	/** Mount for the body/head models. */
	static final GintoVfxRenderer.Mount MOUNT = new GintoVfxRenderer.Mount(
			new Vector3f(0.0f, -1.5f, 0.0f), null, 1.0f);

	/**
	 * Keyed by entity id and kept only while that player's cutscene runs.
	 */
	private static final Map<Integer, GintoVfxObject> STAFF_OBJECTS = new HashMap<>();

	/** Mount for props on the right arm. */
	static final GintoVfxRenderer.Mount ARM_MOUNT = new GintoVfxRenderer.Mount(
			new Vector3f(-0.3125f, -1.375f, 0.0f), null, 1.0f);

	/** Seconds the EXPLODE wings stay in combat after the last combat activity. */
	static final double COMBAT_HOLD = 4.0;

	/** Schrift letters with dedicated handling. */
	private static final String EXPLODE = "E";
	private static final String UNDERBELLY = "U";
	private static final String ZOMBIE = "Z";

	/** Groups the body/head models attach to. */
	private static final List<String> BODY_AND_HEAD = List.of("bipedBody", "bipedHead");
	/** Halo models attach to the head only. */
	private static final List<String> HEAD_ONLY = List.of("bipedHead");

	/** Model cache, keyed by model name (plus schrift for the U/Z palettes). */
	private static final Map<String, GintoModel> MODELS = new HashMap<>(Map.of(WINGS.name(), WINGS));
	/**
	 * Keyed by entity id. An entry lives from the first wanted frame until its dissolve ends or
	 * `clear()` runs.
	 */
	private static final Map<Integer, State> STATES = new HashMap<>();

	enum Phase {
		FORM,
		IDLE,
		FLARE,
		FLARED,
		SETTLE,
		DISSOLVE
	}

	static GintoModel model(String name, String schrift) {
		if (UNDERBELLY.equals(schrift))
			return model(name).withReiatsuDescriptor(ReiatsuReduxRouting.UNDERBELLY_VFX);
		if (ZOMBIE.equals(schrift))
			return model(name).withReiatsuDescriptor(ReiatsuReduxRouting.ZOMBIE_VFX);
		return model(name);
	}

	/** REIATSU-layered model with its own reiatsu mask; the explode wings get their own descriptor. */
	static GintoModel model(String name) {
		return GintoModel.of(name, null, GeckoMaterialLayers.Mode.REIATSU, Map.of(),
				Set.of(GeckoMaterialLayers.Mode.REIATSU)).withReiatsuMask(name + "_reiatsu_mask").withReiatsuDescriptor(
						"vollstandig_explode".equals(name)
								? ReiatsuReduxRouting.EXPLODE_VFX
								: ReiatsuShaderDescriptor.vollstandigVfx());
	}

	// ---- Wings phase machine ----

	/** The schrift letter whose visual should show, or null when the player is not transformed. */
	static String wanted(AbstractClientPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		// A player with no variables, no schrift, or neither the transform-visuals flag nor
		// Vollstandig shows nothing.
		if (v == null || !v.Schrift || !(v.VollstandigTransformVisuals || v.Vollstandig))
			return null;
		String letter = normalize(v.CurrentSchrift);
		return letter.isEmpty() ? null : letter;
	}

	/** Trims, strips surrounding quotes and upper-cases a schrift letter. */
	static String normalize(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim();
		// Quotes are stripped only when they wrap the value. "\" e \"" becomes "E", and a lone
		// "\"" is kept.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1).trim();
		return value.toUpperCase(Locale.ROOT);
	}

	/** This player's wing props plus the cutscene staff prop, if any. */
	public static List<GintoProps.Prop> props(AbstractClientPlayer player, float partial) {
		List<GintoProps.Prop> wings = wingProps(player, partial);
		GintoProps.Prop staff = staffProp(player, partial);
		if (staff == null)
			return wings;
		List<GintoProps.Prop> out = new ArrayList<>(wings);
		out.add(staff);
		return out;
	}

	/** Staff prop on the right arm while the cutscene's staff track is visible. */
	private static GintoProps.Prop staffProp(AbstractClientPlayer player, float partial) {
		if (!(player.level() instanceof ClientLevel level))
			return null;
		int id = player.getId();
		long start = VollstandigCutsceneClient.startTickOf(id);
		if (start < 0) {
			// With no cutscene running, the staff object is dropped so the next cutscene starts
			// with a new one.
			STAFF_OBJECTS.remove(id);
			return null;
		}
		VollstandigCutscene data = VollstandigCutscene.get();
		VollstandigCutscene.Section section = data.section(VollstandigCutsceneClient.schriftOf(id));
		VollstandigCutscene.Staff staff = section == null ? null : section.staff();
		// Seconds since the cutscene started, at 20 ticks per second.
		double s = (level.getGameTime() + partial - start) / 20.0;
		// Slots are clip name, seconds, looping and visible. Nothing is picked once the cutscene
		// has run its full length.
		Object[] pick = staff == null ? null : s >= data.length ? null : staff.pick(s);
		if (pick == null || !(boolean) pick[3])
			return null;
		GintoModel model = MODELS.computeIfAbsent(staff.model(), VollstandigWingsClient::model);
		GintoVfxObject object = STAFF_OBJECTS.computeIfAbsent(id, key -> new GintoVfxObject());
		GeckoMaterialLayers.Look look = VollstandigCutsceneClient.look(level, id, player);
		String clipName = (String) pick[0];
		double seconds = (double) pick[1];
		boolean looping = (boolean) pick[2];
		return new GintoProps.Prop("bipedRightArm", model, object, ctx -> new GintoVfxRenderer.Frame(
				clipName, seconds, looping, null, 0.0, false, null, null, null, ARM_MOUNT, look, null,
				1.0f, 15728880, 0.0, "bipedRightArm", null));
	}

	private static List<GintoProps.Prop> wingProps(AbstractClientPlayer player, float partial) {
		if (!(player.level() instanceof ClientLevel level))
			return List.of();
		double now = level.getGameTime() + partial;
		VollstandigCutscene data = VollstandigCutscene.get();
		int id = player.getId();

		State st = STATES.get(id);
		String letter = wanted(player);
		boolean wanted = letter != null;

		// a different schrift drops the old state; a fresh one is built below.
		if (st != null && wanted && !letter.equals(st.schrift)) {
			STATES.remove(id);
			st = null;
		}
		if (st == null) {
			if (!wanted)
				return List.of();
			VollstandigCutscene.Section section = data.section(letter);
			if (section == null)
				return List.of();
			st = new State(letter, section);
			// FRESH state: the form starts at the cutscene's release point, or now without a cutscene.
			st.phase = Phase.FORM;
			long start = VollstandigCutsceneClient.startTickOf(id);
			double release = start >= 0 ? start + section.at() * 20.0 : now;
			// Clamped so `since` never lies ahead of `now` and the form playhead never goes
			// negative. With start tick 1000, `at()` 2.5 s and now 1020, the release tick is 1050,
			// so the form starts at 1020.
			st.since = Math.min(now, release);
			st.release = st.since;
			// already transformed without a cutscene: skip straight to idle.
			BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
			if (start < 0 && v != null && v.Vollstandig) {
				st.phase = Phase.IDLE;
				st.since = now;
				// Backdated by the form length (28 ticks at the 1.4 s default) so the bone and
				// ring timelines, which count from `release`, open past their form part.
				st.release = now - section.len("form", 1.4) * 20.0;
			}
			STATES.put(id, st);
		}

		VollstandigCutscene.Section sec = st.section;
		double form = sec.len("form", 1.4);
		double idle = sec.len("idle", 2.4);
		double dissolve = sec.len("dissolve", 0.9);
		double flare = sec.len("flare", 0.4);
		double flared = sec.len("flared", 1.6);
		double settle = sec.len("settle", 0.5);
		boolean explode = st.explode();

		if (!wanted && st.phase != Phase.DISSOLVE) {
			st.phase = Phase.DISSOLVE;
			st.since = now;
		}
		// A player who transforms again mid-dissolve re-forms from now, and the bone and ring
		// timelines restart with it.
		if (wanted && st.phase == Phase.DISSOLVE) {
			st.phase = Phase.FORM;
			st.since = now;
			st.release = now;
		}

		// combat (EXPLODE letter only): hurt, swinging, or a visionary animation that is not a
		// Vollstandig one.
		boolean combat = false;
		if (explode) {
			VisionaryAnimationClient.Entry clip =
					VisionaryAnimationClient.getActiveState(id, level.getGameTime());
			// The transformation's own "vollstandig_" animations do not count as combat.
			if (player.hurtTime > 0 || player.swinging
					|| (clip != null && !clip.animationName.isEmpty()
					&& !clip.animationName.startsWith("vollstandig_")))
				st.lastCombat = now;
			// Combat holds for 80 ticks after the last activity. The starting `lastCombat` of
			// -1.0e9 keeps a new state out of combat.
			combat = now - st.lastCombat < COMBAT_HOLD * 20.0;
		}

		double s = (now - st.since) / 20.0;
		switch (st.phase) {
			case FORM -> {
				if (s >= form)
					next(st, combat ? Phase.FLARE : Phase.IDLE, st.since + form * 20.0);
			}
			case IDLE -> {
				if (combat)
					next(st, Phase.FLARE, now);
			}
			case FLARE -> {
				if (s >= flare)
					next(st, Phase.FLARED, st.since + flare * 20.0);
			}
			case FLARED -> {
				if (!combat)
					next(st, Phase.SETTLE, now);
			}
			case SETTLE -> {
				if (s >= settle)
					next(st, combat ? Phase.FLARE : Phase.IDLE, st.since + settle * 20.0);
			}
			case DISSOLVE -> {
				// A finished dissolve removes the state, so the next call either builds a fresh
				// one or returns nothing.
				if (s >= dissolve) {
					STATES.remove(id);
					return List.of();
				}
			}
		}

		// current clip + playhead from (phase, since) — loops keep playing, phase
		// transitions restart the clip.
		double t = Math.max(0, (now - st.since) / 20.0);
		String name;
		boolean loop = false;
		switch (st.phase) {
			case FORM -> name = sec.form();
			case IDLE -> {
				name = sec.idle();
				// The idle and flared clips loop by wrapping the playhead. With idle at 2.4 s, 5.0
				// s plays as 0.2 s.
				t = t % idle;
				loop = true;
			}
			case FLARE -> name = "vollstandig_explode_flare";
			case FLARED -> {
				name = "vollstandig_explode_flared";
				t = t % flared;
				loop = true;
			}
			case SETTLE -> name = "vollstandig_explode_settle";
			default -> name = sec.dissolve();
		}

		// U and Z get their own cached model with their reiatsu palette.
		String schrift = st.schrift;
		GintoModel model = MODELS.computeIfAbsent(
				UNDERBELLY.equals(schrift) || ZOMBIE.equals(schrift) ? sec.model() + "#" + schrift : sec.model(),
				key -> model(sec.model(), schrift));
		GeckoMaterialLayers.Look look = VollstandigCutsceneClient.look(level, id, player);
		// Effectively final copies, because the frame lambda cannot capture the reassigned `name`,
		// `t` and `loop`.
		String clipName = name;
		double seconds = t;
		boolean looping = loop;
		GintoVfxObject object = st.object;
		// The halo attaches to the head only. Every other model is added once per group, and both
		// copies share one object.
		List<String> groups = sec.model().equals("vollstandig_halo") ? HEAD_ONLY : BODY_AND_HEAD;
		List<GintoProps.Prop> out = new ArrayList<>(groups.size());
		for (String group : groups)
			out.add(new GintoProps.Prop(group, model, object, ctx -> new GintoVfxRenderer.Frame(
					clipName, seconds, looping, null, 0.0,
					false, null, null, null, MOUNT, look, null,
					1.0f, 15728880, 0.0, group, null)));
		return out;
	}

	/** Bone frame for the current section, or null when it has no bones or nothing is active. */
	public static ZombieBones.Frame bones(AbstractClientPlayer player, float partial) {
		if (!(player.level() instanceof ClientLevel level))
			return null;
		State st = STATES.get(player.getId());
		if (st == null || st.section.bones() == null)
			return null;
		double now = level.getGameTime() + partial;
		VollstandigCutscene.Section sec = st.section;
		// -1 means the section is not dissolving.
		double dissolve = st.phase == Phase.DISSOLVE ? Math.max(0, (now - st.since) / 20.0) : -1.0;
		return new ZombieBones.Frame(sec.bones(), Math.max(0, (now - st.release) / 20.0), dissolve,
				sec.len("form", 1.4), sec.len("idle", 2.6), sec.len("dissolve", 0.9),
				VollstandigCutsceneClient.look(level, player.getId(), player));
	}

	/** Ring frame for the current section, or null when it has no rings or nothing is active. */
	public static UnderbellyRings.Frame rings(AbstractClientPlayer player, float partial) {
		if (!(player.level() instanceof ClientLevel level))
			return null;
		State st = STATES.get(player.getId());
		if (st == null || st.section.rings() == null)
			return null;
		double now = level.getGameTime() + partial;
		VollstandigCutscene.Section sec = st.section;
		double dissolve = st.phase == Phase.DISSOLVE ? Math.max(0, (now - st.since) / 20.0) : -1.0;
		return new UnderbellyRings.Frame(sec.rings(), Math.max(0, (now - st.release) / 20.0), dissolve,
				sec.len("form", 1.4), sec.len("idle", 2.4), sec.len("dissolve", 0.9),
				VollstandigCutsceneClient.look(level, player.getId(), player));
	}

	private static void next(State st, Phase phase, double since) {
		st.phase = phase;
		st.since = since;
	}

	/** Drops all cached per-player state. */
	public static void clear() {
		STATES.clear();
		STAFF_OBJECTS.clear();
		HassheinWings.clear();
	}

	static final class State {
		final String schrift;
		final VollstandigCutscene.Section section;
		final GintoVfxObject object = new GintoVfxObject();
		Phase phase;
		double since;
		double release;
		/** Last tick with combat activity. */
		double lastCombat = -1.0e9;

		State(String schrift, VollstandigCutscene.Section section) {
			this.schrift = schrift;
			this.section = section;
		}

		/** True for the EXPLODE letter on the wings model. */
		boolean explode() {
			// EXPLODE combat handling needs both the E letter and the wings model.
			return EXPLODE.equals(schrift)
					&& section.model().equals(WINGS.name());
		}
	}
}
