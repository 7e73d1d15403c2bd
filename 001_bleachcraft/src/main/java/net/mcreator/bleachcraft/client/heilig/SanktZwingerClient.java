/*
 * Runs the client side of Sankt Zwinger casts. Network payloads create, update, cancel or clear
 * one Cast per caster entity id in a shared map, and the first payload registers the event
 * listeners that drive those casts. Each client tick follows targets, fires timed one-shot sounds
 * and drops finished casts. Level-render extraction turns each visible effect piece into a filled
 * render state stored under a context key, and the custom-geometry submit step replays those
 * states through cached renderers. A camera listener adds decaying shake, two highest-priority
 * input listeners root the local player during their own cast, and a level change or logout resets
 * everything.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.SanktZwingerMath;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.SanktZwingerPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Quaternionf;

public final class SanktZwingerClient {
	private SanktZwingerClient() {
	}

	/**
	 * Holds an immutable list of VfxSubmission for one frame; extract resets it to null first, so
	 * a frame with nothing to draw never replays the previous frame's states.
	 */
	private static final ContextKey<List<Object>> FRAMES = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "sankt_zwinger_frames"));
	/**
	 * Keyed by caster entity id, so a caster never has more than one live cast; new casters are
	 * refused once MAX_CASTS entries exist.
	 */
	private static final Map<Integer, Cast> ACTIVE = new HashMap<>();
	/**
	 * Renderers are created on demand per kind by renderer(), one cache per layer, and reused
	 * across casts and frames.
	 */
	private static final Map<SanktZwingerVfxRenderer.Kind, SanktZwingerVfxRenderer> REIATSU = new EnumMap<>(SanktZwingerVfxRenderer.Kind.class);
	private static final Map<SanktZwingerVfxRenderer.Kind, SanktZwingerVfxRenderer> LIT = new EnumMap<>(SanktZwingerVfxRenderer.Kind.class);
	/**
	 * The level the current casts belong to; any other level seen by ensureLevel wipes all casts
	 * first.
	 */
	private static ClientLevel activeLevel;
	private static boolean registered;
	/**
	 * Game tick until which the local player stays rooted; Long.MIN_VALUE means not rooted,
	 * because every game time compares as later.
	 */
	private static long casterFreezeUntil = Long.MIN_VALUE;

	static final int MAX_CASTS = 16;
	/**
	 * In blocks; always compared squared against squared distances.
	 */
	static final double RENDER_DISTANCE = 192;
	static final double CAST_HIT = 0.90;
	static final double PIERCE_HIT = 0.12;
	/**
	 * Seconds before a strike's scheduled time at which its impact sound is played.
	 */
	static final double STRIKE_HIT = 0.12;
	/**
	 * Cull box around the ward centre: 27 blocks wide on X and Z, from 1 block below to 18 above.
	 */
	static final double CULL_HALF_WIDTH = 13.5;
	static final double CULL_BELOW = 1;
	static final double CULL_ABOVE = 18;

	/**
	 * Game-level or payload absence makes this a no-op. rootedEnd is the start tick plus the tick
	 * count SanktZwingerMath gives for 2.2 seconds, shared by the facing hold and the local root.
	 */
	public static void accept(SanktZwingerPayload payload) {
		ensureRegistered();
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || payload == null)
			return;
		ensureLevel(level);
		int id = payload.casterId();
		long rootedEnd = payload.startTick() + SanktZwingerMath.ticks(2.2);

		switch (payload.phase()) {
			// Any previous cast by this caster is stopped and removed before the cap check, so
			// restarting an existing cast never fails for lack of room.
			case START -> {
				Cast old = ACTIVE.remove(id);
				if (old != null)
					old.stop(mc);
				if (ACTIVE.size() >= MAX_CASTS)
					return;
				ACTIVE.put(id, new Cast(level, payload));
				AbilityFacingHold.hold(id, payload.yaw(), 0, rootedEnd);
				if (mc.player != null && mc.player.getId() == id)
					casterFreezeUntil = rootedEnd;
			}
			// A cast missing here or started at another tick is rebuilt from this payload, so late
			// joiners still see the effect; the cap only refuses when no cast existed. END only
			// ensures presence, and only STRIKE adds strikes.
			case STRIKE, END -> {
				Cast cast = ACTIVE.get(id);
				if (cast == null || cast.startTick != payload.startTick()) {
					if (cast != null)
						cast.stop(mc);
					if (ACTIVE.size() >= MAX_CASTS && cast == null)
						return;
					cast = new Cast(level, payload);
					ACTIVE.put(id, cast);
				}
				if (payload.phase() == SanktZwingerPayload.Phase.STRIKE)
					cast.strike(level, payload);
			}
			// The cast stays in the map so its cancel animation and sound can finish; tick removes
			// it one second after the cancel moment.
			case CANCEL -> {
				Cast cast = ACTIVE.get(id);
				if (cast != null)
					cast.cancel(payload.gameTime(), mc);
				AbilityFacingHold.release(id);
				if (mc.player != null && mc.player.getId() == id)
					casterFreezeUntil = Long.MIN_VALUE;
			}
			// Unlike CANCEL, the cast is dropped at once with no cancel visuals.
			case CLEAR -> {
				Cast cast = ACTIVE.remove(id);
				if (cast != null)
					cast.stop(mc);
				AbilityFacingHold.release(id);
				if (mc.player != null && mc.player.getId() == id)
					casterFreezeUntil = Long.MIN_VALUE;
			}
		}
	}

	/**
	 * Any layer other than LIT uses the REIATSU cache.
	 */
	static SanktZwingerVfxRenderer renderer(SanktZwingerVfxRenderer.Kind kind, SanktZwingerVfxRenderer.Layer layer) {
		if (layer == SanktZwingerVfxRenderer.Layer.LIT)
			return LIT.computeIfAbsent(kind, k -> new SanktZwingerVfxRenderer(k, SanktZwingerVfxRenderer.Layer.LIT));
		return REIATSU.computeIfAbsent(kind, k -> new SanktZwingerVfxRenderer(k, SanktZwingerVfxRenderer.Layer.REIATSU));
	}

	/**
	 * Yaw-only rotation taking the model's -Z forward onto the horizontal part of f: for f =
	 * (0,0,1) the angle is atan2(-0,-1) = π, a half turn.
	 */
	static Quaternionf facing(Vec3 f) {
		return new Quaternionf().rotationY((float) Math.atan2(-f.x, -f.z));
	}

	/**
	 * Copies the frame and appends the yaw on its local side, so the extra turn is measured
	 * relative to the ward's facing.
	 */
	static Quaternionf turned(Quaternionf frame, double yawDeg) {
		return new Quaternionf(frame).rotateY((float) Math.toRadians(yawDeg));
	}

	/**
	 * The flag is set before listeners are added, so later payloads never register duplicates; the
	 * freeze listeners use HIGHEST priority to act before normal-priority listeners.
	 */
	private static void ensureRegistered() {
		if (registered)
			return;
		registered = true;

		NeoForge.EVENT_BUS.addListener(SanktZwingerClient::tick);
		NeoForge.EVENT_BUS.addListener(SanktZwingerClient::extract);
		NeoForge.EVENT_BUS.addListener(SanktZwingerClient::submit);
		NeoForge.EVENT_BUS.addListener(SanktZwingerClient::camera);
		NeoForge.EVENT_BUS.addListener(SanktZwingerClient::logout);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SanktZwingerClient::freezeMovement);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SanktZwingerClient::freezeInteraction);
	}

	/** True while the living local player is still rooted by their own cast. */
	private static boolean localFrozen() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || !mc.player.isAlive())
			return false;
		return mc.level.getGameTime() < casterFreezeUntil;
	}

	/**
	 * Clears both the key flags and, through LichtSchildRushClient, the analogue move vector, so
	 * neither source moves the rooted player.
	 */
	private static void freezeMovement(MovementInputUpdateEvent event) {
		if (!localFrozen())
			return;
		event.getInput().keyPresses = Input.EMPTY;
		LichtSchildRushClient.zeroMoveVector(event.getInput());
	}

	/**
	 * Cancels attack, use and pick while rooted, without the swing animation; nothing is
	 * suppressed while a screen is open.
	 */
	private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!localFrozen() || Minecraft.getInstance().gui.screen() != null)
			return;
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/**
	 * No level means the session ended, so all state is cleared. While paused nothing expires and
	 * no sounds fire; removal goes through the iterator so the map can shrink during the loop.
	 */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		if (mc.isPaused())
			return;
		double now = mc.level.getGameTime();
		Iterator<Map.Entry<Integer, Cast>> casts = ACTIVE.entrySet().iterator();
		while (casts.hasNext()) {
			Cast cast = casts.next().getValue();
			if (cast.finished(now)) {
				cast.stop(mc);
				casts.remove();
				continue;
			}
			cast.track(mc.level, now);
			cast.tickEvents(mc, now);
		}
	}

	/**
	 * Sums every cast's shake at the eye, scales it by the configured strength and caps it at 3
	 * degrees; for example a 0.06 kick at strength 1 gives 0.72 degrees. Three sines of unrelated
	 * frequencies drive pitch, yaw and a 40% roll so the motion does not repeat visibly.
	 */
	private static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.level != activeLevel || mc.isPaused() || ACTIVE.isEmpty())
			return;
		double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
		if (strength <= 0)
			return;
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 eye = event.getCamera().position();
		double amplitude = 0;
		for (Cast cast : ACTIVE.values())
			amplitude += cast.shake(now, eye);
		if (amplitude <= 1.0e-4)
			return;
		double w = now * 4.5;
		double degrees = Math.min(3, amplitude * 12 * strength);
		event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1) * degrees));
		event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
		event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2) * degrees * 0.4));
	}

	/**
	 * Builds states during extraction using the interpolated game time and camera position; an
	 * empty result leaves FRAMES null so submit skips the frame.
	 */
	private static void extract(ExtractLevelRenderStateEvent event) {
		event.getRenderState().setRenderData(FRAMES, null);
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
			return;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partial;
		Vec3 camera = event.getCamera().position();
		List<Object> out = new ArrayList<>();
		for (Cast cast : ACTIVE.values())
			cast.extract(out, event, now, partial, camera);
		if (!out.isEmpty())
			event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
	}

	/**
	 * Only VfxSubmission entries are drawn, each with the renderer matching its kind and layer.
	 */
	private static void submit(SubmitCustomGeometryEvent event) {
		List<Object> frames = event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null)
			return;
		CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
		PoseStack pose = event.getPoseStack();
		SubmitNodeCollector collector = event.getSubmitNodeCollector();
		for (Object frame : frames)
			if (frame instanceof VfxSubmission vfx)
				renderer(vfx.kind, vfx.layer).performRenderPass(vfx.state, pose, collector, cameraState);
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * Switching level drops every cast from the old one before adopting the new level.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	/**
	 * Stops every cast's loop sound and facing hold, then forgets the level and unroots the local
	 * player; used on logout, level change and level loss.
	 */
	static void clear() {
		Minecraft mc = Minecraft.getInstance();
		for (Cast cast : ACTIVE.values())
			cast.stop(mc);
		ACTIVE.clear();
		activeLevel = null;
		casterFreezeUntil = Long.MIN_VALUE;
	}

	/**
	 * Carries a render state already filled during extract, so submit needs no access to the Cast.
	 */
	private record VfxSubmission(SanktZwingerVfxRenderer.Kind kind, SanktZwingerVfxRenderer.Layer layer, GeoRenderState state) {
	}

	/**
	 * One strike per target per strike index k. Its effect starts 0.1 s before strikeTime(k) and
	 * lasts 1.2 s; only the payload's first target is loud, so multi-target strikes get one
	 * full-volume sound and quieter ones at 0.55.
	 */
	private static final class Strike {
		final int k;
		final int targetId;
		final double start;
		final boolean loud;
		Vec3 at;
		final SanktZwingerVfxObject object = new SanktZwingerVfxObject();

		Strike(int k, int targetId, Vec3 at, boolean loud) {
			this.k = k;
			this.targetId = targetId;
			this.at = at;
			this.loud = loud;
			this.start = SanktZwingerMath.strikeTime(k) - 0.1;
		}
	}

	/**
	 * Ward shown around a protected ally. fadeAt defaults to 18.0, the cast's end; done() allows
	 * 0.4 s past fadeAt, the same fade length extract passes to phase3.
	 */
	private static final class AllyRing {
		final double start;
		double fadeAt = 18.0;
		Vec3 at;
		final SanktZwingerVfxObject object = new SanktZwingerVfxObject();

		AllyRing(double start, Vec3 at) {
			this.start = start;
			this.at = at;
		}

		boolean done(double s) {
			return s >= fadeAt + 0.4;
		}
	}

	/**
	 * Timing inside a cast is in seconds since startTick. The cull box, rotation and centre are
	 * fixed at creation from the payload frame.
	 */
	private static final class Cast {
		final int id;
		final long startTick;
		final SanktZwingerMath.Frame frame;
		final Quaternionf wardRotation;
		final Vec3 centre;
		final Vec3 casterFeet;
		final AABB cullBox;

		final SanktZwingerVfxObject bands = new SanktZwingerVfxObject();
		final SanktZwingerVfxObject sigil = new SanktZwingerVfxObject();
		final SanktZwingerVfxObject halo = new SanktZwingerVfxObject();
		final SanktZwingerVfxObject[] columns = new SanktZwingerVfxObject[10];
		final List<Strike> strikes = new ArrayList<>();
		final Map<Integer, AllyRing> allies = new LinkedHashMap<>();
		final Set<String> played = new HashSet<>();

		/**
		 * NaN means not cancelled; otherwise the cancel moment in cast seconds.
		 */
		double cancelSeconds = Double.NaN;
		HoldLoop loop;
		/**
		 * Defaults apply when the caster is not a loaded living entity; otherwise its appearance
		 * supplies the profile and a 24-bit colour with alpha masked off.
		 */
		ReiatsuProfileSnapshot profile = ReiatsuProfileSnapshot.capture(null);
		int color = 0x00BFFF;

		Cast(ClientLevel level, SanktZwingerPayload payload) {
			this.id = payload.casterId();
			this.startTick = payload.startTick();
			this.frame = payload.frame();
			this.centre = frame.centre();
			this.casterFeet = centre;
			this.wardRotation = facing(frame.f());
			this.cullBox = new AABB(centre.x - CULL_HALF_WIDTH, centre.y - CULL_BELOW,
					centre.z - CULL_HALF_WIDTH, centre.x + CULL_HALF_WIDTH,
					centre.y + CULL_ABOVE, centre.z + CULL_HALF_WIDTH);
			for (int i = 0; i < columns.length; i++)
				columns[i] = new SanktZwingerVfxObject();
			Entity caster = level.getEntity(id);
			if (caster instanceof LivingEntity living) {
				AppearanceVariables appearance = AppearanceVariables.get(living);
				profile = ReiatsuProfileSnapshot.capture(appearance);
				color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
			}
		}

		/**
		 * Accepts fractional ticks; for example now = startTick + 51 gives 2.55 s, when the halo
		 * forms.
		 */
		double seconds(double now) {
			return (now - startTick) / 20.0;
		}

		boolean cancelled(double s) {
			return !Double.isNaN(cancelSeconds) && s >= cancelSeconds;
		}

		/**
		 * targetIds and targets are parallel lists. Allies no longer listed get fadeAt =
		 * min(fadeAt, max(s, start + 0.4)), so a ring finishes its form first and never fades
		 * later than already set. For example, a ring started at 2.9 and dropped at s = 3.0 fades
		 * at 3.3.
		 */
		void strike(ClientLevel level, SanktZwingerPayload payload) {
			double s = seconds(level.getGameTime());
			int k = payload.strike();
			for (int n = 0; n < payload.targetIds().size(); n++)
				strikes.add(new Strike(k, payload.targetIds().get(n), payload.targets().get(n), n == 0));
			Set<Integer> protectedNow = new HashSet<>(payload.allyIds());
			for (Map.Entry<Integer, AllyRing> entry : allies.entrySet())
				if (!protectedNow.contains(entry.getKey()))
					entry.getValue().fadeAt = Math.min(entry.getValue().fadeAt, Math.max(s, entry.getValue().start + 0.4));
			for (int ally : payload.allyIds()) {
				AllyRing ring = allies.get(ally);
				// An existing ring is only replaced once it has faded out completely.
				if (ring != null && (ring.fadeAt >= 18.0 || !ring.done(s)))
					continue;
				// An unloaded ally's ring is placed at the ward centre until tracking finds it;
				// new rings never start before 2.9 s.
				Entity entity = level.getEntity(ally);
				allies.put(ally, new AllyRing(Math.max(s, 2.9),
						entity != null ? entity.position() : centre));
			}
		}

		/**
		 * A cancel tick earlier than the start clamps to 0 seconds.
		 */
		void cancel(long tick, Minecraft mc) {
			cancelSeconds = Math.max(0, (tick - startTick) / 20.0);
			stopLoop(mc);
			play(BleachSounds.HEILIG_SANKT_ZWINGER_CANCEL, casterFeet.add(0, 1, 0), 1, 1);
		}

		/**
		 * A cancelled cast lives one second past its cancel moment; otherwise it lives 0.5 s past
		 * castEnd. A start more than 40 s ahead of the level clock also counts as finished.
		 */
		boolean finished(double now) {
			double s = seconds(now);
			if (!Double.isNaN(cancelSeconds))
				return s > cancelSeconds + 1.0;
			return s > SanktZwingerMath.castEnd() + 0.5 || s < -40;
		}

		void stop(Minecraft mc) {
			stopLoop(mc);
			AbilityFacingHold.release(id);
		}

		void stopLoop(Minecraft mc) {
			if (loop != null && mc != null)
				mc.getSoundManager().stop(loop);
			loop = null;
		}

		/**
		 * Strikes are dropped 1.2 s after they start, matching their visible window. Before its
		 * strike time each strike follows its living target, then freezes where it lands. Allies
		 * are tracked the same way, with finished rings removed first.
		 */
		void track(ClientLevel level, double now) {
			double s = seconds(now);
			strikes.removeIf(strike -> s > strike.start + 1.2);
			for (Strike strike : strikes) {
				if (s >= SanktZwingerMath.strikeTime(strike.k))
					continue;
				Entity target = level.getEntity(strike.targetId);
				if (target != null && target.isAlive())
					strike.at = target.position();
			}
			allies.values().removeIf(ring -> ring.done(s));
			for (Map.Entry<Integer, AllyRing> entry : allies.entrySet()) {
				Entity ally = level.getEntity(entry.getKey());
				if (ally != null && ally.isAlive())
					entry.getValue().at = ally.position();
			}
		}

		/**
		 * Fires at most once per key. The key is marked once its time passes, but it only fires
		 * within 0.5 s of that time, so a cast joined late at s = 3.0 skips the 0.9 s pierce
		 * instead of playing every past sound together.
		 */
		boolean due(String key, double at, double s) {
			if (s < at || played.contains(key))
				return false;
			played.add(key);
			return s - at < 0.5;
		}

		/**
		 * The hold loop starts once, between 2.55 s and 18.0 s, matching its fade-in. Strike keys
		 * include both the index and the target, so each target's impact sounds once.
		 */
		void tickEvents(Minecraft mc, double now) {
			double s = seconds(now);
			// No one-shot is ever issued after the cancel moment.
			if (mc.level == null || cancelled(s))
				return;
			if (due("cast", 0, s))
				play(BleachSounds.HEILIG_SANKT_ZWINGER_CAST, casterFeet.add(0, 1.2, 0), 1, 1);
			if (due("pierce", 0.9, s))
				play(BleachSounds.HEILIG_SANKT_ZWINGER_PIERCE, centre.add(0, 0.5, 0), 1, 1);
			if (due("etch", 1.02, s))
				play(BleachSounds.HEILIG_SANKT_ZWINGER_ETCH, centre.add(0, 0.5, 0), 0.9f, 1);
			if (due("rise", 1.85, s))
				play(BleachSounds.HEILIG_SANKT_ZWINGER_RISE, frame.toWorld(SanktZwingerMath.columnPos(0)).add(0, 4, 0), 1, 1);
			if (s >= 2.55 && s < 18.0 && loop == null && !played.contains("loop")) {
				played.add("loop");
				loop = new HoldLoop(this);
				mc.getSoundManager().play(loop);
			}
			for (int n = 0; n < strikes.size(); n++) {
				Strike strike = strikes.get(n);
				if (due("strike" + strike.k + "_" + strike.targetId, SanktZwingerMath.strikeTime(strike.k) - STRIKE_HIT, s))
					play(BleachSounds.HEILIG_SANKT_ZWINGER_STRIKE, strike.at.add(0, 1, 0), strike.loud ? 1f : 0.55f, 1);
			}
			if (due("end", 18.0, s))
				play(BleachSounds.HEILIG_SANKT_ZWINGER_END, centre.add(0, 2, 0), 1, 1);
		}

		/**
		 * Linear-decay kicks are added for the etch at 1.02 s, each column rise (the first one
		 * stronger), each strike index present and the end at 18.0. The total is scaled by a
		 * falloff that reaches zero at 32 blocks, for example 0.5 at 16 blocks.
		 */
		double shake(double now, Vec3 eye) {
			double s = seconds(now);
			if (cancelled(s))
				return 0;
			double falloff = Math.max(0, 1 - eye.distanceTo(centre) / 32);
			if (falloff <= 0)
				return 0;
			double a = kick(s, 1.02, 0.06, 0.3);
			for (int i = 0; i < 10; i++)
				a += kick(s, SanktZwingerMath.columnRiseAt(i), i == 0 ? 0.08 : 0.04, 0.3);
			// Bitmask of strike indices, so several targets on one index add a single kick; only
			// indices 0 to 4 are read back.
			int struck = 0;
			for (Strike strike : strikes)
				struck |= 1 << strike.k;
			for (int k = 0; k < 5; k++)
				if ((struck & (1 << k)) != 0)
					a += kick(s, SanktZwingerMath.strikeTime(k), 0.06, 0.25);
			a += kick(s, 18.0, 0.05, 0.4);
			return a * falloff;
		}

		/**
		 * Triangle pulse, full at age 0 and zero at length; for example at s = 1.17 and at = 1.02,
		 * amplitude 0.06 over 0.3 gives 0.03.
		 */
		private static double kick(double s, double at, double amplitude, double length) {
			double age = s - at;
			return age < 0 || age >= length ? 0 : amplitude * (1 - age / length);
		}

		/**
		 * Ward pieces draw only while the cull box is in the frustum; rings and strikes are culled
		 * against their own boxes because they can lie outside it.
		 */
		void extract(List<Object> out, ExtractLevelRenderStateEvent event, double now, float partial, Vec3 camera) {
			double s = seconds(now);
			if (s < 0 || centre.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE)
				return;
			boolean wardVisible = event.getFrustum().isVisible(cullBox);
			if (wardVisible) {
				// After a cancel at or past 0.25 s, when the bands appear, the shoot clip runs
				// (capped at 0.5 s) until the cancel moment, then the cancel clip for 0.3 s.
				if (!Double.isNaN(cancelSeconds)) {
					if (cancelSeconds >= 0.25 && s < cancelSeconds + 0.3) {
						if (s < cancelSeconds)
							add(out, bands, SanktZwingerVfxRenderer.Kind.BANDS, "sankt_zwinger_bands_shoot", Math.min(s - 0.25, 0.5), false, centre, wardRotation, camera, partial);
						else
							add(out, bands, SanktZwingerVfxRenderer.Kind.BANDS, "sankt_zwinger_bands_cancel", s - cancelSeconds, false, centre, wardRotation, camera, partial);
					}
				} else {
					three(out, bands, SanktZwingerVfxRenderer.Kind.BANDS, s,
							0.25, 0.5, 0.8,
							0.9, 0.5,
							"sankt_zwinger_bands_shoot", "sankt_zwinger_bands_hold", "sankt_zwinger_bands_drive", centre, wardRotation, camera, partial);
				}
			}

			// Once cancelled, no sigil, columns, halo, rings or strikes are drawn.
			if (cancelled(s) || !Double.isNaN(cancelSeconds))
				return;
			if (wardVisible) {
				three(out, sigil, SanktZwingerVfxRenderer.Kind.SIGIL, s,
						1.02, 1.25, 2.4,
						18.2, 1.2,
						"sankt_zwinger_sigil_erupt", "sankt_zwinger_sigil_hold", "sankt_zwinger_sigil_fade", centre, wardRotation, camera, partial);

				// Each column rises at its own time, with cross or hagal clips, at its frame-local
				// position turned by its own yaw.
				for (int i = 0; i < 10; i++) {
					boolean cross = SanktZwingerMath.isCrossColumn(i);
					String p = cross ? "sankt_zwinger_column_cross" : "sankt_zwinger_column_hagal";
					three(out, columns[i], cross ? SanktZwingerVfxRenderer.Kind.COLUMN_CROSS : SanktZwingerVfxRenderer.Kind.COLUMN_HAGAL, s,
							SanktZwingerMath.columnRiseAt(i), 0.75, 1.2,
							18.0, 1.0,
							p + "_erupt", p + "_hold", p + "_crumble",
							frame.toWorld(SanktZwingerMath.columnPos(i)), turned(wardRotation, SanktZwingerMath.columnYaw(i)), camera, partial);
				}

				three(out, halo, SanktZwingerVfxRenderer.Kind.HALO, s,
						2.55, 0.4, 4.8,
						18.0, 0.8,
						"sankt_zwinger_halo_form", "sankt_zwinger_halo_hold", "sankt_zwinger_halo_dissolve", centre, wardRotation, camera, partial);
			}

			// Rings use the ally's interpolated position when alive, otherwise the last tracked
			// one, drawn 0.02 blocks above it with no rotation.
			for (Map.Entry<Integer, AllyRing> entry : allies.entrySet()) {
				AllyRing ring = entry.getValue();
				Entity ally = event.getLevel().getEntity(entry.getKey());
				Vec3 at = ally != null && ally.isAlive() ? ally.getPosition(partial) : ring.at;
				double[] pick = SanktZwingerMath.phase3(s, ring.start, 0.4, 6.0, ring.fadeAt, 0.4);
				if (pick == null || !event.getFrustum().isVisible(new AABB(at, at).inflate(2.0)))
					continue;
				String clip = pick[0] == 0 ? "sankt_zwinger_ward_form" : pick[0] == 1 ? "sankt_zwinger_ward_hold" : "sankt_zwinger_ward_fade";
				add(out, ring.object, SanktZwingerVfxRenderer.Kind.WARD, clip, pick[1], pick[0] == 1, at.add(0, 0.02, 0), null, camera, partial);
			}

			// The strike's cull box spans 3 blocks each way and 16 blocks up; its yaw points from
			// the ward centre toward the strike point.
			for (Strike strike : strikes) {
				double age = s - strike.start;
				if (age < 0 || age >= 1.2
						|| !event.getFrustum().isVisible(new AABB(strike.at, strike.at).inflate(3, 0, 3).expandTowards(0, 16, 0)))
					continue;
				add(out, strike.object, SanktZwingerVfxRenderer.Kind.STRIKE, "sankt_zwinger_strike", age, false, strike.at,
						new Quaternionf().rotationY((float) Math.toRadians(SanktZwingerMath.strikeYaw(centre, strike.at))), camera, partial);
			}
		}

		/**
		 * phase3 returns null outside the window, or the phase (0 in, 1 hold, 2 out) and the
		 * seconds into it; only the hold phase loops.
		 */
		void three(List<Object> out, SanktZwingerVfxObject object, SanktZwingerVfxRenderer.Kind kind, double s,
				double start, double inLen, double loopLen, double outAt, double outLen,
				String in, String hold, String close, Vec3 position, Quaternionf rotation, Vec3 camera, float partial) {
			double[] pick = SanktZwingerMath.phase3(s, start, inLen, loopLen, outAt, outLen);
			if (pick == null)
				return;
			String clip = pick[0] == 0 ? in : pick[0] == 1 ? hold : close;
			add(out, object, kind, clip, pick[1], pick[0] == 1, position, rotation, camera, partial);
		}

		/**
		 * Skips non-finite or too-distant positions and clamps clip time at 0. Each layer the kind
		 * draws gets its own submission, filled now from the object's state.
		 */
		void add(List<Object> out, SanktZwingerVfxObject object, SanktZwingerVfxRenderer.Kind kind, String clip, double seconds,
				boolean loop, Vec3 position, Quaternionf rotation, Vec3 camera, float partial) {
			if (position == null || !position.isFinite())
				return;
			double distanceSq = position.distanceToSqr(camera);
			if (distanceSq > RENDER_DISTANCE * RENDER_DISTANCE)
				return;
			SanktZwingerVfxRenderer.Frame vfx = new SanktZwingerVfxRenderer.Frame(
					kind.name(), clip, Math.max(0, seconds), loop,
					position, rotation, null, color, profile, 1, distanceSq);
			for (SanktZwingerVfxRenderer.Layer layer : SanktZwingerVfxRenderer.Layer.values())
				if (kind.has(layer)) {
					SanktZwingerVfxRenderer renderer = renderer(kind, layer);
					out.add(new VfxSubmission(kind, layer, renderer.fillRenderState(object, vfx, renderer.createRenderState(object, vfx), partial)));
				}
		}
	}

	/**
	 * Returns null and plays nothing for an unbound sound or a null point; otherwise it plays a
	 * non-looping positional sound with linear attenuation.
	 */
	private static SoundInstance play(DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 point, float volume, float pitch) {
		if (sound == null || !sound.isBound() || point == null)
			return null;
		SimpleSoundInstance instance = new SimpleSoundInstance(
				sound.value().location(), SoundSource.PLAYERS,
				volume, pitch, RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR,
				point.x, point.y, point.z, false);
		Minecraft.getInstance().getSoundManager().play(instance);
		return instance;
	}

	/**
	 * Looping bed 3 blocks above the centre, with its volume set by the cast's timeline each tick.
	 */
	private static final class HoldLoop extends AbstractTickableSoundInstance {
		private final Cast cast;

		HoldLoop(Cast cast) {
			super(BleachSounds.HEILIG_SANKT_ZWINGER_HOLD_LOOP.get(), SoundSource.PLAYERS, RandomSource.create());
			this.cast = cast;
			this.looping = true;
			this.delay = 0;
			this.volume = 0.01f;
			this.pitch = 1;
			this.attenuation = SoundInstance.Attenuation.LINEAR;
			this.x = cast.centre.x;
			this.y = cast.centre.y + 3;
			this.z = cast.centre.z;
		}

		@Override
		public void tick() {
			ClientLevel level = Minecraft.getInstance().level;
			// Stops when the level changes or this cast is no longer the map entry for its caster.
			if (level == null || level != activeLevel || ACTIVE.get(cast.id) != cast) {
				stop();
				return;
			}
			double s = cast.seconds(level.getGameTime());
			// Fades in over 0.5 s from 2.55 s and out over the 0.4 s before 18.0; for example s =
			// 2.8 gives 0.7 × 0.5 = 0.35. The 0.001 floor together with canStartSilent keeps the
			// sound running while nearly inaudible.
			double in = Math.clamp((s - 2.55) / 0.5, 0, 1);
			double outFade = Math.clamp((18.0 - s) / 0.4, 0, 1);
			volume = (float) Math.max(0.001, 0.7 * in * outFade);
			if (s >= 18.0 || cast.cancelled(s))
				stop();
		}

		@Override
		public boolean canStartSilent() {
			return true;
		}
	}
}
