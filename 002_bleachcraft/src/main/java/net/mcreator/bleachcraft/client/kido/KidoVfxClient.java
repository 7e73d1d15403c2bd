/*
 * Plays kido spell effects on the client from cue payloads. accept() turns each cue into shared
 * static state: timed Play entries in PLAYS, generic kido_burst impacts in IMPACTS and camera
 * shakes in HIT_SHAKES. tick() fires due sounds, eases aims and expires entries. Each frame,
 * place() resolves every play's keyframes through a Frame into world transforms, and extract,
 * buildBatch and submit draw those results as particles, batched cubes, callouts and shader
 * materials. camera() sums the shakes. All state is dropped when the level object changes or the
 * player logs out, and the event listeners exist only after ensureRegistered() has run, which
 * accept() calls first.
 */
package net.mcreator.bleachcraft.client.kido;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.render.reiatsu.KidoPipelines;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.network.KidoCuePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side playback of Kido spell effects from cue payloads: timeline
 * instances, impact bursts, cue sounds and camera shake.
 */
public final class KidoVfxClient {

	/** Plays farther than this from the camera are not drawn. */
	private static final double RENDER_DISTANCE = 160;
	/** Upper bound on concurrent plays; the oldest is dropped first. */
	private static final int MAX_PLAYS = 48;
	/**
	 * Converts the summed shake envelope into degrees before camera() clamps it. For example, an
	 * envelope sum of 1.0 adds 1.6 degrees of pitch.
	 */
	private static final double SHAKE_DEGREES = 1.6;
	/** Distance at which spell shakes fade out completely. */
	private static final double SHAKE_REACH = 48;

	// Goryu material palette.
	private static final int GT_DEEP = 0xA8560C;
	/**
	 * goryuBlock() writes each of these as an RGB row through display(). Only the last two rows
	 * carry a nonzero weight (0.8 and 0.25).
	 */
	private static final int GT_GOLD = 0xE8A01E;
	private static final int GT_HOT = 0xF6B42C;
	private static final int GT_CREAM = 0xFFF3C8;
	private static final int GT_LINE = 0x5A3C0C;
	private static final int GT_SKY = 0x1C2850;
	/** Earth colour of heave impacts and ground bursts. */
	private static final int GROUND = 0xB9AD98;

	/**
	 * One running effect. It is either a cast built from a charge or release cue, or a per-hit
	 * replay that owns its own instance list in fx. All timing counts game ticks from start.
	 */
	private static final class Play {
		final KidoTimelines.Spell spell;
		final int caster;
		final boolean charge;
		final long start;
		final Vec3 origin;
		/**
		 * Not final: retarget cues overwrite it, along with aim.
		 */
		float yaw;
		// Latest server aim, and the eased aim of the previous and current tick.
		Vec3 aim;
		/**
		 * tick() sets aimFrom to the previous aimTo and moves aimTo 45% of the way towards aim, so
		 * aimAt() can interpolate between two consecutive eased ticks.
		 */
		Vec3 aimFrom;
		Vec3 aimTo;
		final int targetId;
		final int seed;
		// Per-sound played flags.
		final boolean[] played;
		// Held prelude length of a charge without its own clips; 0 otherwise.
		double shift;
		// Local strike time per dragon, NaN until its hit cue arrives.
		final double[] dragonHit = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
		// Self-contained hit replay and its lifetime.
		List<KidoTimelines.Instance> fx;
		/**
		 * Latest end over the fx instances, set only by the replay constructor; it stays 0 for
		 * cast plays, which never read it.
		 */
		private float fxEnd;
		/**
		 * Caster size from MoveScale at cue time. Frame treats any value other than exactly 1.0 as
		 * a scaled caster.
		 */
		final double scale;
		final Fit fit;
		// Where the cue pointed; follow() falls back to it once the target has left.
		final Vec3 cueAim;

		/**
		 * Every aim field starts at the cue's aim, so the first drawn frame has nothing to ease.
		 * The caster lookup goes through the current level, and MoveScale receives null when no
		 * level exists.
		 */
		Play(KidoTimelines.Spell spell, KidoCuePayload p, boolean charge, long start) {
			this.spell = spell;
			caster = p.casterId();
			this.charge = charge;
			this.start = start;
			origin = p.origin();
			yaw = p.yaw();
			Vec3 vec = p.aim();
			aimTo = vec;
			aimFrom = vec;
			aim = vec;
			targetId = p.targetId();
			seed = p.seed();
			// One flag per spell sound. The release branch in accept() pre-marks sounds whose time
			// has already passed.
			played = new boolean[spell.sounds().size()];
			ClientLevel level = Minecraft.getInstance().level;
			scale = MoveScale.of(level == null ? null : level.getEntity(p.casterId()));
			fit = KidoVfxClient.fit(spell.id(), scale);
			cueAim = p.aim();
		}

		/** A per-hit effect: owns its geometry, replays from {@code start}. */
		Play(Play cast, List<KidoTimelines.Instance> fx, Vec3 at, long start, float face) {
			// Takes spell, caster, seed, scale and fit from the cast, and puts origin and every
			// aim on the hit point. A targetId of -1 keeps follow() from ever moving this replay.
			spell = cast.spell;
			caster = cast.caster;
			charge = false;
			this.start = start;
			origin = at;
			yaw = face;
			aimTo = at;
			aimFrom = at;
			aim = at;
			targetId = -1;
			seed = cast.seed;
			played = new boolean[spell.sounds().size()];
			Arrays.fill(played, true);   // the hit cue owns the sound
			scale = cast.scale;
			fit = cast.fit;
			cueAim = at;
			this.fx = fx;
			// The replay lives until its latest instance ends, plus the margin added in end().
			for (KidoTimelines.Instance inst : fx) {
				fxEnd = Math.max(fxEnd, inst.end());
			}
		}

		/** Spell-local seconds since the play's start tick. */
		double time(double now) {
			// 20 ticks per second. For example, now = start + 30 gives 1.5 s. The result is
			// negative while start lies in the future.
			return (now - start) / 20.0;
		}

		double end() {
			// Cast plays linger 0.5 s past the spell's end and replays 0.1 s past their last
			// instance; tick() removes a play once its time exceeds this.
			return fx != null ? fxEnd + 0.1 : spell.end() + 0.5;
		}

		/** Aim for this frame, interpolated between the last two ticks. */
		Vec3 aimAt(float pt) {
			// pt is the partial tick in 0..1; at 0 this returns aimFrom and at 1 it returns aimTo.
			return aimFrom.lerp(aimTo, pt);
		}
	}

	/**
	 * Per-spell placement for scaled casters.
	 *
	 * @param follow seconds from cast start during which the aim tracks the
	 *               target; 0 keeps the cue's aim.
	 */
	private record Fit(double height, double place, double size, boolean child, double follow) {
	}

	private static Fit fit(String id, double m) {
		// Unknown ids place and size everything by the caster scale m. rikujokoro uses the damped
		// bindFit for both; at m = 2 that is 1.125. sai ignores m for placement and size.
		return switch (id) {
			case "byakurai" -> new Fit(0, 1, m, false, 0.55);
			case "sai" -> new Fit(0, 1, 1, false, 0.35);
			case "sokatsui" -> new Fit(1.16, m, m, false, 0);
			case "rikujokoro" -> new Fit(1, bindFit(m), bindFit(m), true, 1.0);
			default -> new Fit(0, m, m, false, 0);
		};
	}

	/** Damped caster scale for bound effects. */
	static double bindFit(double m) {
		// Keeps one eighth of the deviation from 1: m = 3 gives 1.25 and m = 0.5 gives 0.9375.
		return 1.0 + (m - 1.0) / 8.0;
	}

	/**
	 * Seconds a landed dragon takes to dissolve; place() keeps it drawn until hit + 0.35 + 0.05.
	 */
	private static final double DRAGON_DISSOLVE = 0.35;
	/**
	 * Extra seconds added to the scheduled arrival in dragonLanded() when no hit cue has arrived
	 * for that dragon.
	 */
	private static final double DRAGON_GRACE = 0.4;
	/**
	 * Matches the five dragonHit slots and the dragon_0..dragon_4 clip names accepted by
	 * dragonIndex().
	 */
	private static final int DRAGONS = 5;

	/** Growth of goryutenmetsu hit replays and senju_koten_taiho aim instances around the aim. */
	private static final float RANGE_GROW = 1.2f;

	/**
	 * Kept in insertion order. add() drops from the front, and the retarget and hit branches scan
	 * from the back so that they find the newest matching play.
	 */
	private static final List<Play> PLAYS = new ArrayList<>();
	/** Minimum hold shift for a charge without its own clips to play a prelude. */
	private static final double PRELUDE_MIN = 1.0;
	/** Length of the prelude's looped tail. */
	private static final double PRELUDE_LOOP = 0.8;

	/** Generic kido_burst impacts, each with its own clock. */
	private record Impact(String clip, double length, Vec3 at, float scale, int rgb,
						  long start, float yaw) {
	}

	/**
	 * Trimmed to 64 entries by hit() before it adds new ones, and emptied by tick() as entries age
	 * out.
	 */
	private static final List<Impact> IMPACTS = new ArrayList<>();

	/**
	 * Trimmed to the 32 newest entries after each hit; tick() drops an entry 0.1 s after its
	 * duration.
	 */
	private static final List<double[]> HIT_SHAKES = new ArrayList<>();   // startTick, strength, duration, x, y, z
	// Sound events keyed by name: built once, reused for every play.
	private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();
	// Model+clip keys already prebaked.
	private static final Set<String> PREBAKED = new HashSet<>();
	/**
	 * Shared shell for both flashstep model names. Only extract() draws it; buildBatch() and
	 * submit() skip flashstep instances.
	 */
	private static final GintoModel FLASHSTEP = GintoModel.of("flashstep_pixel", null,
			GeckoMaterialLayers.Mode.LIT, Map.of(),
			Set.of(GeckoMaterialLayers.Mode.LIT));
	/**
	 * Set before the listeners are added, so only the first ensureRegistered() call registers
	 * them.
	 */
	private static boolean registered;
	/**
	 * The level whose effects the lists currently hold. Meeting any other level object clears them
	 * in ensureLevel().
	 */
	private static ClientLevel activeLevel;

	private KidoVfxClient() {
	}

	/**
	 * KidoSekienton receives every cue before the level check and clears stale state. start is the
	 * server tick the effect should begin on.
	 */
	public static void accept(KidoCuePayload p) {
		ensureRegistered();
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || p == null) return;
		KidoSekienton.accept(p);
		ensureLevel(level);
		long now = level.getGameTime();
		long start = p.startTick();
		// A start tick too far in the future is clamped to now.
		if (start > now + 20) start = now;
		// Cue kinds: 0 charge, 1 release, 2 retarget, 3 hit, 4 cancel. Other kinds are ignored.
		switch (p.kind()) {
			case 0 -> {   // charge
				// A charge more than 20 ticks old also restarts now, so its loop begins fresh and
				// not midway.
				if (now - start > 20) start = now;
				KidoTimelines.Spell spell = KidoTimelines.get(p.spell());
				// Any earlier charge of this caster is removed before the spell lookup, so even an
				// unknown spell id clears a held charge.
				PLAYS.removeIf(q -> q.caster == p.casterId() && q.charge);
				if (spell == null) return;
				// A spell without charge clips shows a prelude of its normal instances only if
				// KidoAim reports a hold shift of at least PRELUDE_MIN. For example, a shift of
				// 0.6 shows nothing.
				if (spell.charge().isEmpty()) {
					KidoAim.Spec aim = KidoAim.spec(spell.id());
					if (aim == null || aim.shift() < PRELUDE_MIN) return;
					Play pre = new Play(spell, p, true, start);
					pre.shift = aim.shift();
					add(pre);
					prebake(spell.instances());
					return;
				}
				add(new Play(spell, p, true, start));
				prebake(spell.charge());
			}
			case 1 -> {   // release
				KidoTimelines.Spell spell = KidoTimelines.get(p.spell());
				// A released spell replaces its own held charge.
				PLAYS.removeIf(q -> q.caster == p.casterId()
						&& (q.charge || q.spell.id().equals(p.spell())));
				if (spell == null) return;
				// Example: with spell.end() = 2.0 s and a cue 50 ticks (2.5 s) old, start becomes
				// now and the whole spell plays from its beginning.
				if ((now - start) / 20.0 > spell.end()) start = now;  // stale: spawn fresh
				Play play = new Play(spell, p, false, start);
				// Sounds whose time already passed are not replayed.
				double t = (now - start) / 20.0 - 0.05;
				// The 0.05 s slack keeps a sound keyed just at the join point. With start 10 ticks
				// ago, t = 0.45, so a sound at 0.40 is marked as played and one at 0.47 still
				// plays.
				for (int i = 0; i < play.played.length; i++) {
					if (spell.sounds().get(i).t() < t) play.played[i] = true;
				}
				add(play);
				prebake(spell.instances());
				// Only the local player's own casts drive the cinematic camera, and only for
				// spells it covers.
				if (mc.player != null && p.casterId() == mc.player.getId()
						&& KidoCinematicCamera.covers(spell.id())) {
					KidoCinematicCamera.start(spell.id(), p.origin(), p.yaw(), p.aim());
				}
			}
			case 2 -> {   // retarget
				// Updates only the newest cast play (not a charge, not a replay) of this caster
				// and spell. tick() then eases aimTo towards the new aim.
				for (int i = PLAYS.size() - 1; i >= 0; i--) {
					Play q = PLAYS.get(i);
					if (q.caster == p.casterId() && !q.charge && q.fx == null
							&& q.spell.id().equals(p.spell())) {
						q.aim = p.aim();
						q.yaw = p.yaw();
						break;
					}
				}
			}
			case 3 -> {   // hit
				// value(1) is the strike index here; hit() reads the same value as the charge
				// level.
				int strike = Math.round(p.value(1));
				Play dragon = null;
				for (int i = PLAYS.size() - 1; i >= 0; i--) {
					Play q = PLAYS.get(i);
					if (q.caster == p.casterId() && !q.charge && q.fx == null
							&& q.spell.id().equals(p.spell())) {
						dragon = q;
						// Per-dragon dissolve anchor in spell-local time.
						if (strike >= 0 && strike < DRAGONS && Double.isNaN(q.dragonHit[strike])) {
							q.dragonHit[strike] = q.time(now);
						}
						break;
					}
				}
				// With no matching cast, dragon stays null and hit() falls back to the generic
				// impacts.
				hit(level, p, now, dragon);
			}
			case 4 -> {   // cancel
				// An empty spell name cancels every play of this caster, hit replays included.
				PLAYS.removeIf(q ->
						q.caster == p.casterId()
						&& (p.spell().isEmpty() || q.spell.id().equals(p.spell())));
				if (mc.player != null && p.casterId() == mc.player.getId()) {
					KidoCinematicCamera.cancel(p.spell());
				}
			}
			default -> {
			}
		}
	}

	private static void add(Play play) {
		while (PLAYS.size() >= MAX_PLAYS) PLAYS.removeFirst();
		PLAYS.add(play);
	}

	/**
	 * The model#clip key makes each clip prebake once. clear() leaves PREBAKED intact, so a clip
	 * is not prebaked again after a level change.
	 */
	private static void prebake(List<KidoTimelines.Instance> instances) {
		for (KidoTimelines.Instance inst : instances) {
			if (!PREBAKED.add(inst.model() + "#" + inst.clip())) continue;
			if (isFlashstep(inst)) {
				ExplodeParticleBridge.prebake(FLASHSTEP, inst.clip(), inst.length());
			} else {
				// The baked clip is not kept here; extract(), buildBatch() and submit() fetch it
				// again with the same arguments.
				KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
				ExplodeParticleBridge.prebake(KidoModels.pixel(inst.model()),
						inst.clip(), inst.length());
			}
		}
	}

	/**
	 * Strike cue: replays the spell's hit effect at the aim point, or falls
	 * back to generic kido_burst impacts, then fires the hit sounds and shake.
	 */
	private static void hit(ClientLevel level, KidoCuePayload p, long start, Play cast) {
		// Payload values: 0 is the action type, 1 the charge level, 2 the radius (2 when not
		// positive).
		int actionType = Math.round(p.value(0));
		int chargeLevel = Math.round(p.value(1));
		float radius = p.value(2) > 0 ? p.value(2) : 2.0f;
		int tint = KidoModels.reiatsu(level, p.casterId());
		// Masks a mix of seed and charge level to 16 bits and maps it onto 0..2π radians. The same
		// seed and level always give the same turn; a masked 16384 gives π/2.
		float spin = (float) (((p.seed() * 7919L + chargeLevel * 104729L) & 0xffff)
				/ 65536.0 * Math.PI * 2.0);
		Vec3 c = p.aim();
		while (IMPACTS.size() > 64) IMPACTS.removeFirst();
		// Levels 0 to 3 count as intermediate strikes; negative values and values from 4 up count
		// as the final strike.
		boolean finalStrike = chargeLevel < 0 || chargeLevel >= 4;
		KidoTimelines.Spell impactSpell = KidoTimelines.get(p.spell());
		List<KidoTimelines.Instance> hitEffect = impactSpell == null ? List.of()
				: finalStrike ? impactSpell.hitFxFinal() : impactSpell.hitFx();
		// The replay path needs both a matching cast and a hit effect list; otherwise the generic
		// impacts below play.
		if (cast != null && !hitEffect.isEmpty()) {
			double dx = cast.aim.x - cast.origin.x, dz = cast.aim.z - cast.origin.z;
			// Faces the replay along the cast's horizontal origin-to-aim direction when that is
			// longer than 0.25 blocks (0.0625 squared); otherwise it keeps the cast yaw. An aim
			// due +z gives 0° and one due +x gives -90°.
			float face = dx * dx + dz * dz > 0.0625
					? (float) Math.toDegrees(Math.atan2(-dx, dz)) : cast.yaw;
			add(new Play(cast, hitEffect, c, start, face));
			prebake(hitEffect);
			if (actionType == 1) {
				// Ground action replays still get a particle burst, at twice the radius.
				ExplodeParticleBridge.burst(level, c.add(0, 0.2, 0), radius * 2.0, GROUND);
			}
			actionType = -1;   // the replay is the hit; skip the generic impacts
		}
		// Action 1 gives a ground heave, a tinted small burst and a particle burst. Action 2 gives
		// a white shock and a tinted burst. Any other value except -1 gives one small burst.
		switch (actionType) {
			case 1 -> {
				IMPACTS.add(new Impact("heave", 1.2, c, radius, GROUND, start, spin));
				IMPACTS.add(new Impact("burst_small", 0.5,
						c.add(0, 0.3, 0), radius * 0.6f, tint, start, spin));
				ExplodeParticleBridge.burst(level,
						c.add(0, 0.2, 0), radius * 0.9, GROUND);
			}
			case 2 -> {
				IMPACTS.add(new Impact("shock", 0.4, c, radius, 0xFFFFFF, start, spin));
				IMPACTS.add(new Impact("burst", 0.8, c, radius * 0.8f, tint, start, spin));
			}
			case -1 -> {
			}
			default -> IMPACTS.add(new Impact("burst_small", 0.5, c, radius * 0.7f, tint, start, spin));
		}
		GintoModel burst = KidoModels.pixel("kido_burst");
		// All four impact clips are prebaked once at 1.2 s, the longest impact length used here.
		for (String clip : new String[] {"heave", "burst_small", "shock", "burst"}) {
			if (PREBAKED.add("kido_burst#" + clip)) {
				ExplodeParticleBridge.prebake(burst, clip, 1.2);
			}
		}
		// A final strike without its own replay adds a fixed-size shock and heave; the heave turns
		// by the opposite spin.
		if (finalStrike && hitEffect.isEmpty()) {
			IMPACTS.add(new Impact("shock", 0.4, c, 3.6f, 0xFFFFFF, start, spin));
			IMPACTS.add(new Impact("heave", 1.2, c, 2.64f, GROUND, start, -spin));
		}
		KidoTimelines.Spell spell = KidoTimelines.get(p.spell());
		// Sounds play at the aim point, and shakes start at the arrival tick passed in as start.
		KidoTimelines.HitCue cue = spell == null ? null : spell.hitCue();
		if (cue == null) return;
		for (KidoTimelines.CueSound s : cue.sounds()) {
			sound(level, c, s.key(), s.rate(), s.gain());
		}
		if (cue.shake() > 0.0f) {
			// Layout matches the HIT_SHAKES entry: start tick, strength, duration, then the world
			// position used for distance fading.
			HIT_SHAKES.add(new double[] {start, cue.shake(), cue.shakeDur(), c.x, c.y, c.z});
		}
		if (finalStrike) {
			for (KidoTimelines.CueSound s : cue.finalSounds()) {
				sound(level, c, s.key(), s.rate(), s.gain());
			}
			if (cue.finalShake() > 0.0f) {
				HIT_SHAKES.add(new double[] {start, cue.finalShake(), cue.finalDur(),
						c.x, c.y, c.z});
			}
		}
		while (HIT_SHAKES.size() > 32) HIT_SHAKES.removeFirst();
	}

	/**
	 * True while any play or impact exists; pending hit shakes alone do not count.
	 */
	static boolean active() {
		return !PLAYS.isEmpty() || !IMPACTS.isEmpty();
	}

	/**
	 * Logging out clears all state through clear().
	 */
	public static void ensureRegistered() {
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(KidoVfxClient::extract);
		NeoForge.EVENT_BUS.addListener(KidoVfxClient::submit);
		NeoForge.EVENT_BUS.addListener(KidoVfxClient::tick);
		NeoForge.EVENT_BUS.addListener(KidoVfxClient::camera);
		KidoVfxBatch.ensureRegistered();
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
	}

	/**
	 * Compares by identity: any different level object drops every play, impact and shake and
	 * resets the cinematic camera.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			KidoCinematicCamera.reset();
			PLAYS.clear();
			IMPACTS.clear();
			HIT_SHAKES.clear();
			activeLevel = level;
		}
	}

	/**
	 * Unlike ensureLevel(), also drops the baked clips and forgets the active level, so the next
	 * level always counts as new.
	 */
	private static void clear() {
		KidoCinematicCamera.reset();
		PLAYS.clear();
		IMPACTS.clear();
		HIT_SHAKES.clear();
		KidoBakedClips.clear();
		activeLevel = null;
	}

	/** Fire sounds once their time passes; expire plays after their tail. */
	private static void tick(ClientTickEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		// The cinematic camera still ticks while paused; plays, sounds and expiry do not.
		KidoCinematicCamera.tick();
		if (mc.isPaused()) return;
		double now = mc.level.getGameTime();
		Iterator<Play> it = PLAYS.iterator();
		while (it.hasNext()) {
			Play p = it.next();
			double t = p.time(now);
			if (p.charge) {
				// Charges end after 60 s or as soon as the caster entity is gone.
				if (t > 60 || mc.level.getEntity(p.caster) == null) {
					it.remove();
					continue;
				}
				// Prelude charges only fire the sounds before the hold point.
				if (p.shift > 0) {
					List<KidoTimelines.Sound> ss = p.spell.sounds();
					for (int i = 0; i < ss.size(); i++) {
						KidoTimelines.Sound s = ss.get(i);
						if (p.played[i]) continue;
						// A prelude fires only sounds keyed before its hold point. Ones missed by
						// more than 0.5 s are marked without playing, and sounds follow the
						// caster's current position instead of the cast origin.
						if (s.t() >= p.shift) continue;
						if (t < s.t()) continue;
						p.played[i] = true;
						Entity caster = mc.level.getEntity(p.caster);
						if (caster != null && t - s.t() <= 0.5) {
							sound(mc.level, caster.position(), s.key(), s.rate(), s.gain());
						}
					}
				}
				continue;
			}
			if (t > p.end()) {
				it.remove();
				continue;
			}
			// follow() runs first so that a newly tracked aim is eased on this same tick.
			follow(mc.level, p, t);
			// Ease the drawn aim towards the latest server aim.
			p.aimFrom = p.aimTo;
			// Each tick closes 45% of the gap: a 10-block gap shrinks to 5.5, then to 3.025.
			p.aimTo = p.aimTo.lerp(p.aim, 0.45);
			List<KidoTimelines.Sound> ss = p.spell.sounds();
			for (int i = 0; i < ss.size(); i++) {
				KidoTimelines.Sound s = ss.get(i);
				if (p.played[i] || t < s.t()) continue;
				p.played[i] = true;
				if (t - s.t() > 0.5) continue;   // joined after its key: don't replay
				sound(mc.level, p.origin, s.key(), s.rate(), s.gain());
			}
		}
		// Impacts are removed 0.1 s after their length; extract() already stops drawing them at
		// their length.
		IMPACTS.removeIf(imp -> (now - imp.start()) / 20.0 > imp.length() + 0.1);
		HIT_SHAKES.removeIf(s -> (now - s[0]) / 20.0 > s[2] + 0.1);
	}

	/** Scaled casters: keep the aim on the target while it is still where the cue pointed. */
	private static void follow(ClientLevel level, Play p, double t) {
		// Only a scaled caster's cast with a positive follow window, a known target and t within
		// that window tracks anything; byakurai, for example, tracks for 0.55 s. After the window,
		// aim keeps its last value.
		if (p.scale != 1.0 && !(p.fit.follow() <= 0.0) && p.targetId >= 0 && p.fx == null
				&& !(t > p.fit.follow())) {
			// The aim stays on a living target while DodgeRule.stillThere accepts it within 1.6 ×
			// scale of the cue aim; otherwise it returns to the cue aim.
			p.aim = level.getEntity(p.targetId) instanceof LivingEntity target
					&& DodgeRule.stillThere(target, p.cueAim, 1.6 * p.scale) ? target.position() : p.cueAim;
		}
	}

	private static void sound(ClientLevel level, Vec3 at,
							  String key, float rate, float gain) {
		// Null or empty keys play nothing.
		if (key == null || key.isEmpty()) return;
		SoundEvent ev = SOUNDS.computeIfAbsent(key, k -> {
			// For example, "sfx/boom" becomes "sfx_boom", then "kido_sfx_boom", and without a
			// colon it resolves to bleachcraft:kido_sfx_boom. SOUNDS caches the event per key.
			String loc = k.replace('/', '_');
			if (loc.startsWith("sfx_")) loc = "kido_" + loc;
			Identifier rl = loc.contains(":")
					? Identifier.parse(loc) : Identifier.fromNamespaceAndPath("bleachcraft", loc);
			return SoundEvent.createVariableRangeEvent(rl);
		});
		// Volume is floored at 0.01 and pitch is clamped to 0.5..2.
		level.playLocalSound(at.x, at.y, at.z, ev,
				SoundSource.PLAYERS, Math.max(0.01f, gain), Math.clamp(rate, 0.5f, 2.0f), false);
	}

	/**
	 * Camera shake from spell and hit cues, fading with the camera's distance
	 * and scaled by the impact shake strength setting.
	 */
	private static void camera(ViewportEvent.ComputeCameraAngles e) {
		Minecraft mc = Minecraft.getInstance();
		// Skipped while the level differs from activeLevel, since the lists may still belong to
		// the previous level.
		if (mc.level == null || mc.level != activeLevel || mc.isPaused() || (PLAYS.isEmpty() && HIT_SHAKES.isEmpty())) return;
		// The configured strength scales every shake; a value of 0 or below turns shaking off.
		double intensity = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
		if (intensity <= 0) return;
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + partial;
		Vec3 cam = e.getCamera().position();
		double[] sum = new double[3];   // pitch, yaw, roll
		for (Play p : PLAYS) {
			if (p.charge || p.fx != null) continue;
			double t = p.time(now);
			// Uses the nearer of cast origin and current aim. Fading is linear to SHAKE_REACH: at
			// 24 blocks atten is 0.5, which addShake squares to 0.25.
			double dist = Math.min(cam.distanceTo(p.origin), cam.distanceTo(p.aimAt(partial)));
			double atten = Math.max(0, 1.0 - dist / SHAKE_REACH);
			if (atten <= 0) continue;
			for (KidoTimelines.Shake s : p.spell.shakes()) {
				addShake(sum, t, s.t(), s.strength(), s.duration(), atten, intensity);
			}
		}
		for (double[] s : HIT_SHAKES) {
			// Hit shakes start at their own tick and count as t0 = 0.
			double t = ((now - s[0]) / 20.0);
			double atten = Math.max(0, 1.0 - cam.distanceTo(new Vec3(s[3], s[4], s[5])) / SHAKE_REACH);
			if (atten <= 0) continue;
			addShake(sum, t, 0, s[1], s[2], atten, intensity);
		}
		if (sum[0] == 0 && sum[1] == 0 && sum[2] == 0) return;
		// Per-axis limits after conversion: ±2.5° for pitch and yaw, ±1.5° for roll.
		e.setPitch(e.getPitch() + (float) Math.clamp(sum[0] * SHAKE_DEGREES, -2.5, 2.5));
		e.setYaw(e.getYaw() + (float) Math.clamp(sum[1] * SHAKE_DEGREES, -2.5, 2.5));
		e.setRoll(e.getRoll() + (float) Math.clamp(sum[2] * SHAKE_DEGREES, -1.5, 1.5));
	}

	private static void addShake(double[] sum, double t, double t0, double s, double duration, double atten, double intensity) {
		// u is progress through the shake, and durations below 0.05 s count as 0.05. Outside 0..1
		// the shake adds nothing.
		double u = (t - t0) / Math.max(0.05, duration);
		if (u < 0 || u > 1) return;
		// Quadratic fade: s = 1, u = 0.5, atten = 1 and intensity = 1 give 0.25.
		double e = s * (1 - u) * (1 - u) * atten * atten * intensity;
		// Envelope × incommensurate sines: organic, never periodic.
		double w = (t - t0) * 60 + t0 * 13;
		sum[0] += e * Math.sin(w * 1.07);
		sum[1] += e * Math.sin(w * 0.83 + 1.7);
		sum[2] += e * 0.6 * Math.sin(w * 1.31 + 3.1);
	}

	/**
	 * Maps timeline-local positions of one play into the world: line spells
	 * stretch their authored range onto the actual distance to the aim, and
	 * scaled casters place parts by the spell's {@link Fit}.
	 */
	private record Frame(Vec3 origin, Quaternionf rot, boolean line, double d, double range,
						 double rise, Vec3 aim, float tx, float tz, double s, Fit fit) {

		boolean scaled() { return s != 1.0; }

		/**
		 * Unscaled placement: aim parts rotate about the aim, line parts remap their depth onto
		 * the real distance, and the rest rotate rigidly about the origin.
		 */
		Vec3 point(KidoTimelines.Instance inst, float lx, float ly, float lz) {
			if (scaled()) return scaledPoint(inst, lx, ly, lz);
			if (inst.onAim()) {
				Vector3f v = rot.transform(new Vector3f(lx, ly, lz));
				return aim.add(v.x, v.y, v.z);
			}
			// Line cast: the authored range is remapped onto the distance to the aim.
			if (line && !inst.body()) {
				// With range 10 and d 20: zScene 5 maps to 10, zScene 12 maps to 22, and negative
				// values (behind the caster) stay as they are. rise lifts y in step with progress
				// towards the range.
				double zScene = -lz;
				double mapped = zScene < 0 ? zScene
						: zScene <= range ? zScene * d / range
						: d + (zScene - range);
				double y = ly + rise * Math.clamp(zScene / range, 0, 1);
				Vector3f v = rot.transform(new Vector3f(lx, (float) y, (float) -mapped));
				return origin.add(v.x, v.y, v.z);
			}
			Vector3f v = rot.transform(new Vector3f(lx, ly, lz));
			return origin.add(v.x, v.y, v.z);
		}

		/** Z stretch of stretchable instances on a line cast. */
		float stretch(KidoTimelines.Instance inst) {
			// Example: d 20 over range 10 stretches z by 2; non-line or non-stretch parts keep 1.
			return inst.stretch() && line ? (float) (d / range) : 1f;
		}

		/**
		 * Charges are never line frames, so every non-aim charge part counts as on the caster.
		 */
		boolean onCaster(KidoTimelines.Instance inst) {
			return !inst.onAim() && (!line || inst.body());
		}

		/**
		 * For child fits (rikujokoro), every part not on the caster is placed at the target.
		 */
		boolean onTarget(KidoTimelines.Instance inst) {
			return inst.onAim() || (fit.child() && !onCaster(inst));
		}

		/**
		 * Caster parts scale by s about the origin. Target parts scale by place p about the aim,
		 * with heights pivoting around fit.height h: h = 1.16, p = 2 and ly = 2.16 give 3.16.
		 */
		Vec3 scaledPoint(KidoTimelines.Instance inst, float lx, float ly, float lz) {
			double h = fit.height(), p = fit.place();
			if (onCaster(inst)) {
				Vector3f v = rot.transform(new Vector3f((float) (lx * s),
						(float) (ly * s), (float) (lz * s)));
				return origin.add(v.x, v.y, v.z);
			}
			if (onTarget(inst)) {
				// Aim parts are already relative to the aim; other parts are first shifted by the
				// authored target position (tx, tz).
				double sx = inst.onAim() ? lx : lx - tx;
				double sz = inst.onAim() ? lz : lz - tz;
				Vector3f v = rot.transform(new Vector3f((float) (sx * p),
						(float) (h + (ly - h) * p), (float) (sz * p)));
				return aim.add(v.x, v.y, v.z);
			}
			// In between, blend from caster scale to target placement along the range.
			double zScene = -lz;
			double u = Math.clamp(zScene / range, 0, 1);
			// Behind the caster, depth scales by s; within the range it stretches to d; past the
			// range, the extra depth scales by p. Width, height and size blend by u from caster
			// scale to target placement.
			double mapped = zScene < 0 ? zScene * s
					: zScene <= range ? zScene * d / range
					: d + (zScene - range) * p;
			double y = Mth.lerp(u, ly * s, h + (ly - h) * p) + rise * u;
			Vector3f v = rot.transform(
					new Vector3f((float) (lx * Mth.lerp(u, s, p)), (float) y,
							(float) -mapped));
			return origin.add(v.x, v.y, v.z);
		}

		/** Size factor for an instance part under a scaled caster. */
		double grow(KidoTimelines.Instance inst, float lz) {
			// Mirrors scaledPoint()'s three cases, so a part's size follows the same blend as its
			// position.
			if (onCaster(inst)) return s;
			if (onTarget(inst)) return fit.size();
			return Mth.lerp(Math.clamp(-lz / range, 0, 1), s, fit.size());
		}

		/** World beam end at the target for a given local x/y. */
		Vec3 beamEnd(float lx, float ly) {
			// Applies the on-target transform at zero depth, so the beam ends level with the aim.
			double h = fit.height(), p = fit.place();
			Vector3f v = rot.transform(new Vector3f(
					(float) ((lx - tx) * p), (float) (h + (ly - h) * p), 0f));
			return aim.add(v.x, v.y, v.z);
		}
	}

	private static Quaternionf facing(double yaw) {
		// Rotates about Y by 180° − yaw; yaw 0 gives 180°.
		return new Quaternionf().rotateY((float) Math.toRadians(180.0 - yaw));
	}

	/**
	 * Returns null only for a charge whose caster is missing, in which case place() draws nothing.
	 */
	private static Frame frame(Play p, ClientLevel level, float partial) {
		KidoTimelines.Spell spec = p.spell;
		if (p.charge) {
			Entity caster = level.getEntity(p.caster);
			if (caster == null) return null;
			// Charges turn with the body's interpolated rotation; non-living casters keep the cue
			// yaw.
			float yaw = caster instanceof LivingEntity le
					? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : p.yaw;
			Vec3 at = caster.getPosition(partial);
			// Charges ride the body; no line to fit, no rise.
			return new Frame(at, facing(yaw), false, spec.range(), spec.range(), 0,
					at, spec.targetX(), spec.targetZ(), p.scale, p.fit);
		}
		Vec3 aim = p.aimAt(partial);
		double dx = aim.x - p.origin.x, dz = aim.z - p.origin.z;
		double d = Math.sqrt(dx * dx + dz * dz);
		// fitLine spells face the current aim once it is more than 0.25 blocks away horizontally.
		// d below 1 is taken as 1, so stretch() never falls below 1/range.
		double yaw = spec.fitLine() && d > 0.25 ? Math.toDegrees(Math.atan2(-dx, dz)) : p.yaw;
		double fitD = Math.max(1.0, d);
		// Tenran's cast follows the caster.
		Vec3 origin = p.origin;
		if (p.fx == null && "tenran".equals(spec.id()) && level.getEntity(p.caster) instanceof LivingEntity le) {
			origin = le.getPosition(partial);
		}
		// rise is the aim's height above the cue origin, applied only to line spells.
		return new Frame(origin, facing(yaw), spec.fitLine(), fitD, spec.range(),
				spec.fitLine() ? aim.y - p.origin.y : 0, aim, spec.targetX(), spec.targetZ(),
				p.scale, p.fit);
	}

	/** One resolved keyframe: world transform, fade and shader inputs, ready to draw. */
	private record Placed(KidoTimelines.Instance inst, Vec3 at, Quaternionf rot, Vector3f scale,
						  double age, float fade, int rgb, float[] shTint,
						  float[] ghost, float[] wave, KidoTimelines.GtSample gt,
						  int reiatsu) {
	}

	/** Keyframe interpolation at spell-local time t — shared by both draw paths. */
	private static List<Placed> place(Play p, ClientLevel level, float partial, double now) {
		List<Placed> out = new ArrayList<>();
		Frame f = frame(p, level, partial);
		if (f == null) return out;
		// A start tick in the future gives negative t, and nothing is drawn yet.
		double t = p.time(now);
		if (t < 0) return out;
		// Prelude charges loop their last stretch before the hold point.
		if (p.charge && p.shift > 0) {
			// The prelude holds by looping its last PRELUDE_LOOP seconds: with shift 2.0 and t 3.1
			// it shows 1.2 + (1.1 % 0.8) = 1.5, cycling through 1.2..2.0.
			if (t >= p.shift) t = p.shift - PRELUDE_LOOP + (t - p.shift) % PRELUDE_LOOP;
		} else if (p.charge) {
			// Clipped charges loop their charge clips every chargePeriod.
			t %= p.spell.chargePeriod();
		}
		int reiatsu = KidoModels.reiatsu(level, p.caster);
		// Replays draw their own fx, clipped charges draw their charge clips, and casts and
		// preludes draw the spell's instances.
		for (KidoTimelines.Instance inst : p.fx != null ? p.fx
				: p.charge && p.shift <= 0
				? p.spell.charge() : p.spell.instances()) {
			KidoTimelines.Sample[] s = inst.samples();
			// Dragons stay until their own hit, then dissolve.
			int dragon = p.charge || inst.onAim() || !"kido_dragon".equals(inst.model())
					? -1 : dragonIndex(inst.clip());
			double hit = dragon >= 0 ? dragonLanded(p, dragon, t) : Double.NaN;
			// Other instances end 0.05 s after t1. A dragon holds with no end until it lands, then
			// lasts through the dissolve.
			double end = dragon < 0 ? inst.t1() + 0.05f
					: Double.isNaN(hit)
							? Double.MAX_VALUE   // not landed yet: hold
							: hit + DRAGON_DISSOLVE + 0.05;
			// Drawing may start up to 0.05 s before the first sample, but never before t0.
			if (t < Math.max(inst.t0(), s[0].t() - 0.05f) || t > end) continue;
			double age = t - inst.t0();
			// Non-looping non-dragons stop 0.05 s after their clip length; a dragon's age is
			// clamped to its length, so it freezes on its last frame while it waits to land.
			if (age < 0 || (dragon < 0 && !inst.loop() && age > inst.length() + 0.05)) continue;
			if (dragon >= 0) age = Math.min(age, inst.length());
			int i = 0;
			while (i + 1 < s.length && s[i + 1].t() <= t) i++;
			KidoTimelines.Sample a = s[i], b = s[Math.min(s.length - 1, i + 1)];
			float k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0;
			float lx = Mth.lerp(k, a.x(), b.x()), ly = Mth.lerp(k, a.y(), b.y()), lz = Mth.lerp(k, a.z(), b.z());
			Vec3 at = f.point(inst, lx, ly, lz);
			Quaternionf rot = new Quaternionf(a.qx(), a.qy(), a.qz(), a.qw())
					.nlerp(new Quaternionf(b.qx(), b.qy(), b.qz(), b.qw()), k);
			// The frame rotation is applied on the left, turning the authored local rotation into
			// world space.
			rot = new Quaternionf(f.rot()).mul(rot);
			Vector3f scale = new Vector3f(Mth.lerp(k, a.sx(), b.sx()), Mth.lerp(k, a.sy(), b.sy()),
					Mth.lerp(k, a.sz(), b.sz()));
			float sz = f.stretch(inst);
			// Marks z stretches that must not be multiplied by the scaled-caster growth; they are
			// divided back out further down.
			boolean cubeAxis = inst.stretch() && f.line();
			if ("kido_dragon".equals(inst.model()) && !inst.onAim() && !p.charge) {
				// Turn the dragon's path about its spawn point so it heads for the
				// current aim, stretching it to the actual distance.
				Vec3 spawn = f.point(inst, s[0].x(), s[0].y(), s[0].z());
				// Compares the authored spawn-to-target direction, rotated into the world, with
				// the real spawn-to-aim direction. The path turns about the spawn between the two
				// and its z stretches by their ratio: 8 authored and 16 real give 2, while 40 is
				// clamped to 4.
				Vector3f labToTarget = f.rot().transform(new Vector3f(
						f.tx() - s[0].x(), 0, f.tz() - s[0].z()));
				Vec3 worldToTarget = f.aim().subtract(spawn);
				double from = Math.sqrt(labToTarget.x * labToTarget.x + labToTarget.z * labToTarget.z);
				double to = Math.sqrt(worldToTarget.x * worldToTarget.x + worldToTarget.z * worldToTarget.z);
				// Both directions must exceed 0.5 blocks horizontally; shorter ones leave the path
				// as authored.
				if (from > 0.5 && to > 0.5) {
					Quaternionf correction = new Quaternionf().rotationTo(
							labToTarget.x, 0, labToTarget.z,
							(float) worldToTarget.x, 0, (float) worldToTarget.z);
					Vector3f offset = correction.transform(new Vector3f(
							(float) (at.x - spawn.x), (float) (at.y - spawn.y), (float) (at.z - spawn.z)));
					at = spawn.add(offset.x, offset.y, offset.z);
					rot = correction.mul(rot);
					sz = (float) Math.clamp(to / from, 0.25, 4.0);
					cubeAxis = true;
				}
			}
			if (f.scaled()) {
				double grow = f.grow(inst, lz);
				scale.mul((float) grow);
				// Stretched line parts: point the local -Z axis at the beam end and
				// stretch to its length.
				if (inst.stretch() && f.line() && !inst.onAim()) {
					Vec3 tip = f.beamEnd(lx, ly);
					Vec3 seen = tip.subtract(at);
					// have is the authored depth to the target and want the real distance to the
					// beam end: want 12 and have 6 stretch by 2.
					double want = seen.length(), have = Math.abs(lz - f.tz());
					if (have > 0.5 && want > 0.25) {
						Vector3f axis = rot.transform(new Vector3f(0, 0, -1));
						rot = new Quaternionf().rotationTo(
								axis.x, axis.y, axis.z,
								(float) (seen.x / want), (float) (seen.y / want), (float) (seen.z / want)).mul(rot);
						sz = (float) (want / have);
					}
				}
				// The z axis was already multiplied by grow, so dividing sz by it leaves z at
				// exactly the computed stretch.
				if (cubeAxis) sz /= (float) grow;
			}
			scale.z *= sz;
			// Pushes positions away from the aim by RANGE_GROW and enlarges the parts: a part 5
			// blocks from the aim moves to 6.
			if (!p.charge && (p.fx != null ? "goryutenmetsu".equals(p.spell.id())
					: inst.onAim() && "senju_koten_taiho".equals(p.spell.id()))) {
				at = f.aim().add(at.subtract(f.aim()).scale(RANGE_GROW));
				scale.mul(RANGE_GROW);
			}
			float fade = Mth.lerp(k, a.fade(), b.fade());
			// Reiatsu-tinted instances take the caster's colour for both the draw colour and the
			// shader tint.
			int rgb = inst.reiatsuTint() ? reiatsu
					: (inst.rgb() );
			// kido_goryu_ground always takes the caster's reiatsu as its shader tint.
			int sh = inst.reiatsuTint() || "kido_goryu_ground".equals(inst.model()) ? reiatsu
					: inst.shRgb() >= 0 ? inst.shRgb() : rgb;
			// Both parameter vectors and the gt sample are interpolated at the same spell-local
			// time as the keyframes.
			float[][] wave = params(inst.params(), t);
			KidoTimelines.GtSample gt = gt(inst.gt(), t);
			if (dragon >= 0 && gt != null) {
				// After landing: f0 carries the dissolve progress, flash a short pulse.
				double land = Double.isNaN(hit) ? -1 : t - hit;
				float u0 = land < 0 ? 0 : (float) Math.clamp(land / DRAGON_DISSOLVE, 0, 1);
				float flash = land < 0 ? 0 : (float) Math.max(0, 1 - Math.abs(land - 0.06) / 0.16);
				gt = new KidoTimelines.GtSample(gt.t(), u0, gt.f1(), gt.f2(), gt.f3(), flash);
			}
			out.add(new Placed(inst, at, rot, scale, age, fade, rgb, linear(sh),
					wave[0], wave[1], gt, reiatsu));
		}
		return out;
	}

	private static int dragonIndex(String clip) {
		// Requires exactly "dragon_" plus one digit 0..4: "dragon_7" and "dragon_12" both give -1.
		if (clip == null || !clip.startsWith("dragon_") || clip.length() != 8) return -1;
		int n = clip.charAt(7) - '0';
		return n >= 0 && n < DRAGONS ? n : -1;
	}

	/** Landing time of a dragon: its hit cue, or a fixed schedule when none arrived. */
	private static double dragonLanded(Play p, int dragon, double localTime) {
		if (!Double.isNaN(p.dragonHit[dragon])) return p.dragonHit[dragon];
		// Scheduled fallback: dragon 2 lands at 3.0 + 0.28 + 0.4 = 3.68 s. Before that the result
		// is NaN, and place() keeps the dragon held.
		double arrival = 3.0 + 0.14 * dragon + DRAGON_GRACE;
		return localTime >= arrival ? arrival : Double.NaN;
	}

	private static float[][] params(KidoTimelines.Params[] ps, double t) {
		// With no keys, both vectors are all zeros; otherwise keys are interpolated with the same
		// scan as place().
		if (ps.length == 0) return new float[][] {new float[4], new float[4]};
		int i = 0;
		while (i + 1 < ps.length && ps[i + 1].t() <= t) i++;
		KidoTimelines.Params a = ps[i], b = ps[Math.min(ps.length - 1, i + 1)];
		float k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0;
		float[] p = new float[4], p2 = new float[4];
		for (int i2 = 0; i2 < 4; i2++) {
			p[i2] = Mth.lerp(k, a.p()[i2], b.p()[i2]);
			p2[i2] = Mth.lerp(k, a.p2()[i2], b.p2()[i2]);
		}
		return new float[][] {p, p2};
	}

	private static KidoTimelines.GtSample gt(KidoTimelines.GtSample[] gs, double t) {
		// Null when the instance has no gt samples. The result's t field carries the current time,
		// not a key time.
		if (gs.length == 0) return null;
		int i = 0;
		while (i + 1 < gs.length && gs[i + 1].t() <= t) i++;
		KidoTimelines.GtSample a = gs[i], b = gs[Math.min(gs.length - 1, i + 1)];
		float k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0;
		return new KidoTimelines.GtSample((float) t, Mth.lerp(k, a.f0(), b.f0()),
				Mth.lerp(k, a.f1(), b.f1()), Mth.lerp(k, a.f2(), b.f2()), Mth.lerp(k, a.f3(), b.f3()),
				Mth.lerp(k, a.flash(), b.flash()));
	}

	/** sRGB packed int → linear floats. */
	private static float[] linear(int rgb) {
		// Standard sRGB decoding per channel; a channel of 0.5 gives about 0.214.
		return new float[] {lin(((rgb >> 16) & 0xFF) / 255f), lin(((rgb >> 8) & 0xFF) / 255f),
				lin((rgb & 0xFF) / 255f)};
	}

	private static float lin(float c) {
		return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
	}

	private static boolean isFlashstep(KidoTimelines.Instance inst) {
		return "flashstep".equals(inst.model())
				|| "flashstep_pixel".equals(inst.model());
	}

	private static boolean near(Play p, Vec3 cam) {
		double r2 = RENDER_DISTANCE * RENDER_DISTANCE;
		// Close enough if either the cast origin or the eased aim is within RENDER_DISTANCE of the
		// camera.
		return p.origin.distanceToSqr(cam) < r2 || p.aimTo.distanceToSqr(cam) < r2;
	}

	/** Record particle draws while world state is still open. */
	private static void extract(ExtractLevelRenderStateEvent e) {
		// Only the current client level is drawn, and the particle path runs only while
		// ExplodeParticleBridge batching is enabled.
		if (!(e.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level) {
			return;
		}
		ensureLevel(level);
		if ((PLAYS.isEmpty() && IMPACTS.isEmpty()) || !ExplodeParticleBridge.batchEnabled()) {
			return;
		}
		float partial = e.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = level.getGameTime() + partial;
		Vec3 cam = e.getCamera().position();
		for (Play play : PLAYS) {
			if (!near(play, cam)) continue;
			for (Placed drawn : place(play, level, partial, now)) {
				KidoTimelines.Instance inst = drawn.inst();
				boolean flashstep = isFlashstep(inst);
				GintoModel shell;
				if (flashstep) {
					shell = FLASHSTEP;
				} else {
					// A clip not yet baked (null) still draws as particles.
					var baked = KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
					// Only clips with unrouted cubes are drawn as particles.
					if (baked != null && !hasRoute(baked, -1)) continue;
					shell = KidoModels.pixel(inst.model());
				}
				// Negative ages are clamped to 0 so a part drawn early shows its first frame.
				ExplodeParticleBridge.drawGlowing(shell, inst.clip(), inst.length(), inst.loop(),
						Math.max(0, drawn.age()), drawn.at(), drawn.rot(), drawn.scale(),
						drawn.rgb(), inst.glow(), 0, drawn.fade());
			}
		}
		GintoModel burst = KidoModels.pixel("kido_burst");
		// Impacts turn about Y by their spin and draw with a fixed glow of 0.45 and full fade.
		for (Impact impact : IMPACTS) {
			double age = (now - impact.start()) / 20.0;
			if (age < 0 || age > impact.length()) continue;
			ExplodeParticleBridge.drawGlowing(burst, impact.clip(), impact.length(), false,
					age, impact.at(), new Quaternionf().rotateY(impact.yaw()),
					new Vector3f(impact.scale(), impact.scale(), impact.scale()),
					impact.rgb(), 0.45f, 0, 1f);
		}
	}

	/**
	 * Distinct route ids per baked clip. Weak keys let an entry go with its clip object.
	 */
	private static final Map<KidoBakedClips.Baked, int[]> ROUTES =
			new WeakHashMap<>();

	/** Whether the clip has a cube on {@code route}; Integer.MIN_VALUE matches any kind route. */
	private static boolean hasRoute(KidoBakedClips.Baked baked, int route) {
		// The distinct routes are collected once per clip; later calls only scan the small cached
		// array.
		int[] routes = ROUTES.computeIfAbsent(baked, bake -> {
			Set<Integer> found = new HashSet<>();
			for (KidoBakedClips.Cube cube : bake.cubes()) found.add(cube.route());
			return found.stream().mapToInt(Integer::intValue).toArray();
		});
		for (int candidate : routes) {
			if (candidate == route
					|| route == Integer.MIN_VALUE && KidoModels.isKind(candidate)) return true;
		}
		return false;
	}

	/**
	 * Draws the kind-route cubes of every nearby placed instance, skipping flashstep, unbaked and
	 * empty clips. Each cube gets the two animation steps and the blend for its age. Cast plays
	 * that have a callout also draw their callout panels.
	 */
	static void buildBatch(ClientLevel level, double now, float partial,
						  CameraRenderState camera) {
		Vec3 cam = camera.pos;
		for (Play play : PLAYS) {
			if (!near(play, cam)) continue;
			for (Placed drawn : place(play, level, partial, now)) {
				KidoTimelines.Instance inst = drawn.inst();
				if (isFlashstep(inst)) continue;
				var baked = KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
				if (baked == null || baked.empty() || !hasRoute(baked, Integer.MIN_VALUE)) continue;
				// stepAt() writes the two step indices and the blend weight into these arrays.
				int[] step = new int[2];
				float[] blend = new float[1];
				baked.stepAt(drawn.age(), inst.loop(), step, blend);
				Identifier texture = KidoModels.texture(inst.model());
				var cubes = baked.cubes();
				for (int i = 0; i < cubes.length; i++) {
					if (!KidoModels.isKind(cubes[i].route())) continue;
					KidoVfxBatch.cube(texture, cubes[i].route(), baked, i, step[0], step[1],
							blend[0], drawn.at(), drawn.rot(), drawn.scale(), drawn.shTint(),
							drawn.fade(), (float) drawn.age(), drawn.ghost(), drawn.wave());
				}
			}
			if (!play.charge && play.fx == null && play.spell.callout() != null) {
				callout(play, level, partial, now, cam);
			}
		}
	}

	/**
	 * Spell-name callout panels around the caster: each part flies in from
	 * its side, recoils, holds and plays its sprite sheet's burn-out frames.
	 */
	private static void callout(Play p, ClientLevel level, float partial, double now, Vec3 cam) {
		KidoTimelines.Callout c = p.spell.callout();
		double t = p.time(now);
		float size = (float) p.scale;
		Entity caster = level.getEntity(p.caster);
		Vec3 feet = caster != null ? caster.getPosition(partial) : p.origin;
		Quaternionf rot = frame(p, level, partial).rot();
		Vector3f rightAxis = rot.transform(new Vector3f(1, 0, 0));
		Vector3f forwardAxis = rot.transform(new Vector3f(0, 0, -1));
		Vector3f upAxis = new Vector3f(0, 1, 0);
		for (KidoTimelines.CalloutPart cp : c.parts()) {
			KidoTimelines.Sheet s = KidoTimelines.sheet(cp.sprite());
			if (s == null || s.frames() <= 0) continue;
			float hold = cp.hold() >= 0 ? cp.hold() : s.hold();
			// Clip the hold so the whole part fits within calloutMaxLife.
			hold = Math.min(hold, Math.max(0, KidoTimelines.calloutMaxLife - cp.delay() - s.intro() - s.burn()));
			// a is time since the part starts: intro, then hold, then burn. With an intro of 0.3 s
			// and 6 intro frames, a = 0.15 shows frame 3.
			double a = t - c.t0() - cp.delay();
			if (a < 0 || a >= s.intro() + hold + s.burn()) continue;
			int frame;
			if (a < s.intro()) {
				frame = Math.min(s.introFrames() - 1, (int) (a / Math.max(0.01f, s.intro()) * s.introFrames()));
			} else if (a < s.intro() + hold || s.burnFrames() == 0) {
				frame = s.introFrames() - 1;
			} else {
				frame = s.introFrames() + Math.min(s.burnFrames() - 1,
						(int) ((a - s.intro() - hold) / Math.max(0.01f, s.burn()) * s.burnFrames()));
			}
			// A zero side counts as +1 (right).
			float side = Math.signum(cp.side()) == 0 ? 1 : Math.signum(cp.side());
			Vector3f home = new Vector3f(rightAxis).mul(s.homeRight())
					.add(new Vector3f(upAxis).mul(s.homeUp()))
					.add(new Vector3f(forwardAxis).mul(s.homeFwd()));
			Vector3f from = s.drop()
					? new Vector3f(upAxis).mul(s.from())
					: new Vector3f(rightAxis).mul(side * s.from());
			float ease = KidoTimelines.calloutFlight;   // from → home in calloutFlight seconds
			float kk = (float) Math.min(1.0, a / ease);
			// Cubic ease: the part starts at home + from and reaches home. At kk = 0.5, e = 0.125,
			// so 87.5% of the offset remains.
			float e = kk * kk * kk;
			float roll = s.roll() + side * (float) Math.toRadians(5) * (1 - e);
			Vector3f pos = new Vector3f(home).add(new Vector3f(from).mul(1 - e));
			double post = a - ease;                                 // damped recoil after arrival
			if (post > 0) {
				// The recoil decays as exp(-13·post); after 0.1 s its amplitude is about 0.27.
				float osc = (float) (Math.exp(-post * 13) * Math.sin(post * 42));
				pos.add(new Vector3f(from).normalize().mul(-s.recoil() * osc));
				roll -= side * (float) Math.toRadians(7) * osc;
			}
			if (size != 1) pos.mul(size);
			Quaternionf plane = new Quaternionf(rot).rotateY(-side * s.turn()).rotateZ(roll);
			Vector3f normal = plane.transform(new Vector3f(0, 0, 1));
			// Vertices are camera-relative: caster feet minus camera, plus the panel offset.
			float cx = (float) (feet.x - cam.x) + pos.x;
			float cy = (float) (feet.y - cam.y) + pos.y;
			float cz = (float) (feet.z - cam.z) + pos.z;
			// Wind the quad so its front faces the camera on either side.
			boolean toward = normal.x * (-cx) + normal.y * (-cy) + normal.z * (-cz) >= 0;
			float hw = s.sizeW() / 2 * size, hh = s.sizeH() / 2 * size;
			// Frames are stacked vertically: with 10 frames, frame 3 covers v 0.3..0.4.
			float va = (float) frame / s.frames(), vb = (float) (frame + 1) / s.frames();
			float[] v = new float[12];
			float[][] cornerScene = toward
					? new float[][] {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}}
					: new float[][] {{hw, -hh}, {-hw, -hh}, {-hw, hh}, {hw, hh}};
			for (int k = 0; k < 4; k++) {
				Vector3f local = plane.transform(new Vector3f(cornerScene[k][0], cornerScene[k][1], 0));
				v[k * 3] = cx + local.x;
				v[k * 3 + 1] = cy + local.y;
				v[k * 3 + 2] = cz + local.z;
			}
			float[] uv = {0, vb, 1, vb, 1, va, 0, va};   // frames stacked vertically in the sheet
			KidoVfxBatch.calloutQuad(Identifier.parse(s.texture()), v, uv, 1f);
		}
	}

	/**
	 * Pending clips bake before the early return, so baking continues with no plays. The debris
	 * submits regardless of the shader setting, but the kurohitsugi and Goryu route draws need
	 * KidoPipelines enabled.
	 */
	private static void submit(SubmitCustomGeometryEvent e) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		CameraRenderState cam =
				e.getLevelRenderState().cameraRenderState;
		if (cam == null) return;
		SubmitNodeCollector out = e.getSubmitNodeCollector();
		// Bake pending clips even while idle.
		if (KidoBakedClips.hasPending()) KidoBakedClips.bakePending(out, cam);
		if (PLAYS.isEmpty()) return;
		boolean shader = KidoPipelines.enabled();
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + partial;
		Vec3 cam0 = cam.pos;
		for (Play p : PLAYS) {
			if (!near(p, cam0)) continue;
			try {   // one failing play must not break the other plays' draws
				if (shader && !p.charge && p.fx == null && p.spell.kuro().length > 0) {
					kurohitsugi(out, p, partial, now, cam0);
				}
				for (Placed d : place(p, mc.level, partial, now)) {
					KidoTimelines.Instance inst = d.inst();
					if (isFlashstep(inst)) continue;
					KidoBakedClips.Baked baked = KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
					if (baked == null || baked.empty()) continue;
					if ("kido_goryu_ground".equals(inst.model())) {
						Entity caster = mc.level.getEntity(p.caster);
						// The launch variant applies while the caster stands more than one block
						// above the cast origin.
						boolean launch = caster != null && caster.getY() - p.origin.y > 1;
						KidoGoryuDebris.submit(out, e.getPoseStack(), p, mc.level, baked,
								Math.max(0, d.age()), inst.loop(), d.at(), d.rot(),
								d.scale(), cam0, launch);
					}
					if (!shader) continue;
					for (int route = 100; route <= 102; route++) {
						if (hasRoute(baked, route)) goryu(out, d, baked, route, cam0);
					}
				}
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.warn(
					"Kido VFX: {} material draw failed: {}", p.spell.id(), failure.toString());
			}
		}
	}

	private static void kurohitsugi(SubmitNodeCollector out, Play play, float partial,
						 double now, Vec3 camera) {
		KidoTimelines.Kuro[] keys = play.spell.kuro();
		double t = play.time(now);
		// Draws only between the first and last key times.
		if (t < keys[0].t() || t > keys[keys.length - 1].t()) return;
		int index = 0;
		while (index + 1 < keys.length && keys[index + 1].t() <= t) index++;
		KidoTimelines.Kuro left = keys[index];
		KidoTimelines.Kuro right = keys[Math.min(keys.length - 1, index + 1)];
		float k = right.t() > left.t()
				? (float) Math.clamp((t - left.t()) / (right.t() - left.t()), 0, 1) : 0;
		// rate switches at the next key instead of blending, and stab keeps growing from the left
		// key's value with elapsed time.
		float stab = left.stabTime() + (float) (t - left.t());
		KidoTimelines.Kuro row = new KidoTimelines.Kuro((float) t,
				Mth.lerp(k, left.progress(), right.progress()),
				k < 1 ? left.rate() : right.rate(), stab,
				Mth.lerp(k, left.crossDissolve(), right.crossDissolve()));
		ClientLevel level = Minecraft.getInstance().level;
		Frame frame = frame(play, level, partial);
		float yaw = frame == null ? 0
				: (float) (2 * Math.atan2(frame.rot().y, frame.rot().w));
		KidoKurohitsugi.submit(out, camera, play.spell.kuroPreset(), play.aimAt(partial),
				yaw, (float) (t + play.spell.shift()), row);
	}

	/** Submits the cubes of one Goryu material route (100..102) of a baked clip. */
	private static void goryu(SubmitNodeCollector out, Placed d, KidoBakedClips.Baked baked, int route, Vec3 camera) {
		// Routes 100, 101 and 102 map to kinds 0, 1 and 2. Kind 0 is drawn as the shell with the
		// camera-facing test in writeGoryu().
		int kind = route - 100;
		int[] step = new int[2];
		float[] blend = new float[1];
		baked.stepAt(d.age(), d.inst().loop(), step, blend);
		float[] a = baked.steps()[step[0]], b = baked.steps()[step[1]];
		float[] seamNormals = baked.rest();
		float k = blend[0];
		boolean rotate = "kido_dragon".equals(d.inst().model());
		Vec3 rel = d.at().subtract(camera);
		Quaternionf rot = d.rot();
		Vector3f scale = d.scale();
		// Heading of the rotated +Z axis about Y, passed to the material in radians.
		float yaw = (float) Math.atan2(2 * (rot.x * rot.z + rot.w * rot.y),
				1 - 2 * (rot.x * rot.x + rot.y * rot.y));
		KidoTimelines.GtSample gt = d.gt();
		boolean reiatsuTint = d.inst().reiatsuTint();
		int reiatsu = d.reiatsu();
		float[] material = goryuBlock((float) d.age(), d.fade(), kind,
				gt == null ? 0 : gt.flash(), gt, rel, yaw, reiatsuTint, reiatsu);
		// The route's cubes are gathered once here; the vertex writer reuses this list.
		List<KidoBakedClips.Cube> route2 = new ArrayList<>();
		for (KidoBakedClips.Cube cube : baked.cubes()) {
			if (cube.route() == route) route2.add(cube);
		}
		float[] uv = baked.uv();
		KidoShaderMaterial line = new KidoShaderMaterial(KidoPipelines.GORYU, "GoryuTenmetsu", material,
				KidoModels.texture(d.inst().model()),
				(pose, vertices) -> writeGoryu(vertices, route2, a, b, k, seamNormals, uv, rotate, rel, rot, scale, kind == 0),
				kind == 0);
		KidoShaderMaterial.submit(out, 47 + kind, line, rel.lengthSqr(), "kido_goryu_" + kind);
	}

	/**
	 * For each cube, vertices are blended between steps a and b by k, then scaled, rotated and
	 * made camera-relative. The centre of all a cube's vertices orients each quad's normal
	 * outwards. Every four vertices form one quad, whose normal is the cross product of edges 0→1
	 * and 0→3; degenerate quads are skipped.
	 */
	private static void writeGoryu(VertexConsumer out,
								   List<KidoBakedClips.Cube> route,
								   float[] a, float[] b, float k,
								   float[] seamNormals, float[] uv, boolean rotate, Vec3 rel, Quaternionf rot, Vector3f scale,
								   boolean shell) {
		Vector3f v = new Vector3f();
		float[] quad = new float[12];
		for (KidoBakedClips.Cube cube : route) {
			// Cube centre, used to orient each face's normal outwards.
			float cx = 0, cy = 0, cz = 0;
			for (int i = 0; i < cube.count(); i++) {
				int base = (cube.first() + i) * 3;
				rot.transform(v.set((a[base] + (b[base] - a[base]) * k) * scale.x,
						(a[base + 1] + (b[base + 1] - a[base + 1]) * k) * scale.y,
						(a[base + 2] + (b[base + 2] - a[base + 2]) * k) * scale.z));
				cx += v.x;
				cy += v.y;
				cz += v.z;
			}
			cx = cx / Math.max(1, cube.count()) + (float) rel.x;
			cy = cy / Math.max(1, cube.count()) + (float) rel.y;
			cz = cz / Math.max(1, cube.count()) + (float) rel.z;
			for (int i = 0; i + 4 <= cube.count(); i += 4) {
				for (int vert = 0; vert < 4; vert++) {
					int base = (cube.first() + i + vert) * 3;
					rot.transform(v.set((a[base] + (b[base] - a[base]) * k) * scale.x,
							(a[base + 1] + (b[base + 1] - a[base + 1]) * k) * scale.y,
							(a[base + 2] + (b[base + 2] - a[base + 2]) * k) * scale.z));
					quad[vert * 3] = v.x + (float) rel.x;
					quad[vert * 3 + 1] = v.y + (float) rel.y;
					quad[vert * 3 + 2] = v.z + (float) rel.z;
				}
				float ax = quad[3] - quad[0], ay = quad[4] - quad[1], az = quad[5] - quad[2];
				float bx = quad[9] - quad[0], by = quad[10] - quad[1], bz = quad[11] - quad[2];
				float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
				float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				if (length < 1e-10f) continue;
				nx /= length;
				ny /= length;
				nz /= length;
				float midX = (quad[0] + quad[6]) * 0.5f;
				float midY = (quad[1] + quad[7]) * 0.5f;
				float midZ = (quad[2] + quad[8]) * 0.5f;
				if ((midX - cx) * nx + (midY - cy) * ny + (midZ - cz) * nz < 0) {
					nx = -nx;
					ny = -ny;
					nz = -nz;
				}
				// The shell draws only faces turned towards the camera.
				if (shell && midX * nx + midY * ny + midZ * nz > 0) continue;
				for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
					int index = cube.first() + i + vertexIndex;
					float x = seamNormals == null ? 0 : seamNormals[index * 3];
					float y = seamNormals == null ? 0 : seamNormals[index * 3 + 1];
					float z = seamNormals == null ? 0 : seamNormals[index * 3 + 2];
					// Dragon rest normals map (x, y, z) to (x, -z, y).
					if (rotate) {
						float previous = y;
						y = -z;
						z = previous;
					}
					// Rest position packed as 16-bit fixed point into the overlay and light slots.
					int xi = Math.clamp(Math.round(x * 2048.0f),
							-32767, 32767);
					int yi = Math.clamp(Math.round(y * 2048.0f),
							-32767, 32767);
					int zi = Math.clamp(Math.round(z * 2048.0f),
							-32767, 32767);
					int slots = seamNormals == null ? 0 : xi & 0xffff | ((yi & 0xffff) << 16);
					int local = seamNormals == null ? 0xf000f0 : (zi & 0xffff) | 0x5a5a0000;
					out.addVertex(quad[vertexIndex * 3], quad[vertexIndex * 3 + 1],
							quad[vertexIndex * 3 + 2], 0xffffffff,
							uv[index * 2], uv[index * 2 + 1], slots, local, nx, ny, nz);
				}
			}
		}
	}

	private static float[] goryuBlock(float age, float fade, int kind, float charge,
									 KidoTimelines.GtSample gt, Vec3 rel, float yaw, boolean reiatsuTint,
									 int reiatsu) {
		// Fourteen vec4 rows written in a fixed order. The order must stay as it is, since row
		// positions are what tell the rows apart.
		float[] out = new float[14 * 4];
		int[] at = {0};
		Consumer<float[]> put = values -> {
			System.arraycopy(values, 0, out, at[0] * 4, 4);
			at[0]++;
		};
		put.accept(new float[] { age, fade, kind, charge });
		put.accept(new float[] { (float) rel.x, (float) rel.y, (float) rel.z, yaw });
		put.accept(new float[] { 4, 24, 0, 0 });
		put.accept(new float[] { 2.5f, 0.6f, 1, 12 });
		put.accept(gt == null ? new float[] { 0, 0, 0, 0 }
				: new float[] { gt.f0(), gt.f1(), gt.f2(), gt.f3() });
		// The six palette rows follow the gt row, with the weights given to display().
		put.accept(display(GT_DEEP, 0));
		put.accept(display(GT_GOLD, 0));
		put.accept(display(GT_HOT, 0));
		put.accept(display(GT_CREAM, 0));
		put.accept(display(GT_LINE, 0.8f));
		put.accept(display(GT_SKY, 0.25f));
		put.accept(new float[] { 0.6f, 0.6f, 0, 0 });
		// The reiatsu row is zero unless the instance takes the caster's tint.
		put.accept(reiatsuTint ? display(reiatsu, 1) : new float[] { 0, 0, 0, 0 });
		put.accept(new float[] { 0, 0, 1, 0 });
		return out;
	}

	private static float[] display(int color, float weight) {
		// Plain 0..1 channels with no sRGB decoding, unlike linear(): a channel of 0x80 gives
		// about 0.502.
		return new float[] { ((color >> 16) & 255) / 255.0f, ((color >> 8) & 255) / 255.0f,
				(color & 255) / 255.0f, weight };
	}
}
