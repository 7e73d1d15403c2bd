/*
 * Client half of one Wolke cast. A Cast is built from the opening cue and updated by the BLAST and
 * HIT cues. It is ticked once per game tick for timed sounds, the caster freeze and trail smoke,
 * and asked each frame for hand props, world objects and camera shake, all timed by seconds since
 * startTick. The played set gates one-shot events, and fields written by cues (blast,
 * towardCaster, pulled, contact, stabbed) steer what tick and extract draw; extract also stores
 * the toss arc that the crack phase reuses. stop ends the hum loop and releases the facing and
 * freeze holds.
 */
package net.mcreator.bleachcraft.client.ginto;

import static net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers.Mode.LIT;
import static net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers.Mode.METAL;
import static net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers.Mode.SOLID;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoSmoke;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoWolkeMath;
import net.mcreator.bleachcraft.client.vfx.CombatImpactClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Quaternionf;

public final class GintoWolkeClient {
	/** Tint of the kit's lit parts. */
	public static final int KIT_LIT = 0xAADEFF;

	public static final float GLOW = 0.7f;

	public static final GintoModel BLAST = GintoModel.of("wolke_blast", "wolke_blast_glow", LIT,
			Map.of("lit_", LIT, "solid_", SOLID), Set.of(LIT, SOLID));
	public static final GintoModel TRAIL = GintoModel.of("wolke_trail", "wolke_trail_glow", LIT,
			Map.of("lit_", LIT), Set.of(LIT));
	public static final GintoModel STAB = GintoModel.of("wolke_stab", "wolke_stab_glow", LIT,
			Map.of("lit_", LIT), Set.of(LIT));

	public static final GintoModel KIT_TUBE = GintoModel.variant("ginto_tube_wolke", "ginto_tube",
			"ginto_tube", "ginto_tube_wolke_glow", METAL, Map.of("rei_", LIT), Set.of(METAL, LIT));
	public static final GintoModel KIT_SPLASH = GintoModel.variant("ginto_splash_wolke",
			"ginto_splash", "ginto_splash", "ginto_splash_wolke_glow", LIT, Map.of(), Set.of(LIT));

	public static final List<GintoModel> MODELS = List.of(BLAST, TRAIL, STAB, KIT_TUBE, KIT_SPLASH);

	/** Material layers drawn for the blast. */
	static final Set<GeckoMaterialLayers.Mode> BLAST_DRAWN = Set.of(LIT);

	static final double THROW_HIT = 0.06;
	static final double BLAST_HIT = 0.12;
	static final double PULL_HIT = 0.4;
	static final double STAB_HIT = 0.02;
	static final double KIT_DRAW_HIT = 0.07;
	static final double KIT_CRACK_HIT = 0.02;
	/** How long the caster's facing is held, in seconds. */
	static final double FACING_END = 1.87;

	private GintoWolkeClient() {}

	/**
	 * Per-cast state: final fields come from the opening cue, and the mutable ones are filled in
	 * by later cues and by rendering.
	 */
	static final class Cast implements GintoClient.CastView {
		final int casterId;
		final long startTick;
		final Vec3 feet;
		final float yaw;
		/** Initial aim point; the blast point starts here until the blast cue moves it. */
		final Vec3 aim;
		final boolean whiff;

		final GeckoMaterialLayers.Look wolkeLook;
		final GeckoMaterialLayers.Look kitLook;
		final GeckoMaterialLayers.Look bladeLook;
		final GintoVfxObject heldTube = new GintoVfxObject();
		final GintoVfxObject tube = new GintoVfxObject();
		final GintoVfxObject splash = new GintoVfxObject();
		final GintoVfxObject blastFx = new GintoVfxObject();
		final GintoVfxObject trailFx = new GintoVfxObject();
		final GintoVfxObject stabFx = new GintoVfxObject();
		final GintoVfxObject hilt = new GintoVfxObject();
		final GintoVfxObject blade = new GintoVfxObject();

		/**
		 * Names of one-shot events already fired; this class only adds to it, which keeps the
		 * freeze and the hum from starting twice.
		 */
		final Set<String> played = new HashSet<>();
		/**
		 * Target entity id, where a negative value means no target; the BLAST cue may replace it.
		 */
		int targetId;
		Vec3 blast;
		Quaternionf towardCaster;
		/**
		 * Toss arc, written by extract while the tube is in flight and kept afterwards for the
		 * crack tube's yaw.
		 */
		GintoKitMath.Arc arc;
		boolean blasted;
		Vec3 caster;
		float facing;
		boolean pulled;
		Vec3 trailAway;
		Vec3 lastTarget;
		/**
		 * Highest post-blast tick that shedTrail has handled, so each tick sheds at most once.
		 */
		int trailTick;
		Vec3 contact;
		Vec3 bladeDir;
		boolean stabbed;
		/**
		 * Handle of the blade hum loop, null before it starts and after stop.
		 */
		SoundInstance hum;

		Cast(ClientLevel level, GintoCuePayload payload) {
			casterId = payload.casterId();
			startTick = payload.startTick();
			feet = payload.anchor();
			yaw = payload.yaw();
			aim = payload.point();
			blast = aim;
			targetId = payload.targetId();
			// A first payload value above 0.5 marks a whiff, which pins the blast point at aim and
			// sends the tube along the whiff arc.
			whiff = payload.value(0, 1.0f) > 0.5f;
			// Faces the caster from the aim point until the blast cue updates it.
			towardCaster = GintoKit.yaw(GintoKitMath.faceYawBb(GintoWolkeMath.flatDir(blast, feet)));

			GeckoMaterialLayers.Look look = GintoClient.look(level, casterId);
			// Wolke effects glow white and kit parts glow in KIT_LIT, both built from the caster's
			// base look with the same GLOW strength.
			wolkeLook = GintoClient.lit(look, 0xFFFFFF, GLOW);
			kitLook = GintoClient.lit(look, KIT_LIT, GLOW);
			bladeLook = GintoSeeleSchneiderClient.bladeLook(level, casterId);

			// Holds the caster's yaw until FACING_END after the start; the BLAST cue renews the
			// hold with its own yaw and the same end tick.
			GintoClient.holdFacing(casterId, yaw, startTick + GintoKitMath.ticks(FACING_END));
		}

		@Override
		public int casterId() {
			return casterId;
		}

		@Override
		public long startTick() {
			return startTick;
		}

		double seconds(double now) {
			return GintoClient.seconds(startTick, now);
		}

		@Override
		public void cue(ClientLevel level, GintoCuePayload payload) {
			switch (payload.phase()) {
				case BLAST -> {
					blasted = true;
					caster = payload.anchor();
					facing = payload.yaw();
					targetId = payload.targetId();
					boolean close = payload.value(1, 0.0f) > 0.5f;
					// pulled needs a real target (id 0 or more), no close flag in the second value
					// and a positive third value; if any of these fails, no trail is drawn.
					pulled = targetId >= 0 && !close && payload.value(2, 0.0f) > 0.0f;
					// Point 0 is where the trail starts and point 2 is the final blast point; when
					// absent, they fall back to aim and to the current blast point.
					Vec3 firstPoint = payload.pointAt(0, aim);
					blast = payload.pointAt(2, blast);
					// Recomputed here because both the blast point and the caster position may
					// have moved since construction.
					towardCaster = GintoKit.yaw(GintoKitMath.faceYawBb(GintoWolkeMath.flatDir(blast, caster)));
					trailAway = GintoWolkeMath.flatDir(caster, firstPoint);
					lastTarget = firstPoint;
					GintoClient.holdFacing(casterId, facing, startTick + GintoKitMath.ticks(FACING_END));
				}
				case HIT -> {
					// An empty id set means the stab missed.
					contact = payload.point();
					// facing is still 0 if no BLAST cue came first, so the fallback blade
					// direction then comes from yaw 0.
					bladeDir = payload.pointAt(0, GintoWolkeMath.bladeDir(facing));
					stabbed = !payload.ids().isEmpty();
					// The puff sits 0.4 below the contact and is scheduled for the tick at 1.03 s,
					// the same time the stab effect starts in extract; its seed mixes the start
					// tick and the caster id.
					if (stabbed) CombatImpactClient.puff(contact.add(0, -0.4, 0), startTick + GintoWolkeMath.tickOf(1.03),
							startTick * 31 + casterId, GintoSmoke.WOLKE_STAB);
				}
				default -> {
				}
			}
		}

		@Override
		public boolean finished(double now) {
			double drawn = seconds(now);
			// Ends 3 s after the start; the -40 s bound also drops a cast whose start tick lies
			// far ahead of the clock.
			return drawn > 3.0 || drawn < -40.0;
		}

		Vec3 casterPos(ClientLevel level, float partial) {
			Entity e = level.getEntity(casterId);
			// Falls back to the cue's feet position when the caster is not loaded on this client.
			return e != null ? e.getPosition(partial) : feet;
		}

		/** The aim point, tracking the target until the blast cue or a whiff fixes it. */
		Vec3 blastPoint(ClientLevel level) {
			if (blasted || whiff) return blast;
			Entity e = targetId >= 0 ? level.getEntity(targetId) : null;
			// Before the BLAST cue, a non-whiff cast re-aims at the target's current position on
			// every call; if the target is not loaded, the last blast point is kept.
			return e == null ? blast : GintoWolkeMath.blastPoint(casterPos(level, 0), e.position());
		}

		@Override
		public void tick(Minecraft mc, ClientLevel level, double now) {
			double seconds = seconds(now);
			// Sounds played at the hand sit 1.2 above the caster's feet.
			Vec3 hand = casterPos(level, 0).add(0, 1.2, 0);
			// Freezes the caster locally from 0.55 s until 1.27 s after the start.
			if (seconds >= 0.55 && !played.contains("freeze")) {
				played.add("freeze");
				GintoClient.freezeLocal(casterId, startTick + GintoKitMath.ticks(1.27));
			}

			shedTrail(level);

			Vec3 b = blastPoint(level);
			// The one-shot sounds below are not listed in time order; each has its own threshold,
			// so throw at 0.24 s plays before toss at 0.3 s.
			if (GintoClient.due(played, "draw", 0.03, seconds))
				GintoClient.play(BleachSounds.GINTO_COMMON_DRAW, hand, 0.9f);
			if (GintoClient.due(played, "toss", 0.3, seconds))
				GintoClient.play(BleachSounds.GINTO_COMMON_TOSS, hand, 0.9f);
			if (GintoClient.due(played, "throw", 0.24, seconds))
				GintoClient.play(BleachSounds.GINTO_WOLKE_THROW, hand, 1.0f);
			if (GintoClient.due(played, "crack", 0.61, seconds))
				GintoClient.play(BleachSounds.GINTO_COMMON_CRACK, b, 1.0f);
			if (GintoClient.due(played, "blast", 0.51, seconds))
				GintoClient.play(BleachSounds.GINTO_WOLKE_BLAST, b, 1.2f);
			// A whiff has no pull sound; otherwise it plays at the target's chest height, or at
			// the blast point when the target is not loaded.
			if (!whiff && GintoClient.due(played, "pull", 0.63, seconds)) {
				Entity e = level.getEntity(targetId);
				GintoClient.play(BleachSounds.GINTO_WOLKE_PULL, e != null ? e.position().add(0, 1.0, 0) : b, 1.0f);
			}

			if (GintoClient.due(played, "holster_draw", 0.5800000000000001, seconds))
				GintoClient.play(BleachSounds.GINTO_COMMON_DRAW, hand, 0.9f);
			if (GintoClient.due(played, "ignite", 0.8, seconds))
				GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_IGNITE, hand, 1.0f);
			// The hum starts only inside its 0.85 to 1.32 s window, so a cast first ticked after
			// 1.32 s never starts it; suppliers let the loop follow the caster's position and
			// elapsed time live.
			if (seconds >= 0.85 && seconds < 1.32 && !played.contains("hum")) {
				played.add("hum");
				hum = GintoClient.loop(BleachSounds.GINTO_COMMON_SEELE_HUM_LOOP,
						() -> casterPos(level, 0).add(0, 1.2, 0),
						() -> seconds(level.getGameTime()), 0.85, 1.32, 0.7f, () -> true);
			}
			// Plays only when the HIT cue reported stabbed ids.
			if (stabbed && GintoClient.due(played, "stab", 1.01, seconds))
				GintoClient.play(BleachSounds.GINTO_WOLKE_STAB, contact, 1.0f);
			if (GintoClient.due(played, "dissolve", 1.32, seconds))
				GintoClient.play(BleachSounds.GINTO_COMMON_SEELE_DISSOLVE, hand, 0.9f);
		}

		/** Drops one smoke puff per tick behind a pulled target, for at most eight ticks, while it moves. */
		void shedTrail(ClientLevel level) {
			if (!pulled || trailAway == null) return;
			// n counts ticks since the blast at 0.63 s. For example, at 3 ticks with trailTick
			// below 3 and the target moved at least 0.05 since the last call, one puff seeded
			// startTick*131+3 is dropped.
			long blastTick = startTick + GintoWolkeMath.tickOf(0.63);
			int n = (int) (level.getGameTime() - blastTick);
			Entity e = level.getEntity(targetId);
			if (e == null) return;
			Vec3 p = e.position();
			if (n >= 1 && n <= 8 && n > trailTick) {
				trailTick = n;
				if (lastTarget != null && p.distanceTo(lastTarget) >= 0.05)
					CombatImpactClient.puff(p, level.getGameTime(), startTick * 131 + n, GintoSmoke.WOLKE_TRAIL);
			}
			// Updated on every call, even outside the eight-tick window, so movement is always
			// measured between consecutive ticks.
			lastTarget = p;
		}

		@Override
		public double shake(double now, Vec3 eye) {
			double seconds = seconds(now);
			// The blast kick falls off linearly with eye distance, reaching zero at 16 blocks; at
			// 8 blocks away it is halved.
			double shake = GintoClient.kick(seconds, 0.63, 0.05, 0.3) * Math.max(0, 1 - eye.distanceTo(blast) / 16);
			if (stabbed && contact != null)
				shake += GintoClient.kick(seconds, 1.03, 0.04, 0.2) * Math.max(0, 1 - eye.distanceTo(contact) / 16);
			return shake;
		}

		@Override
		public void props(GintoProps.Builder out, AbstractClientPlayer player, double now, float partial) {
			double seconds = seconds(now);
			int light = GintoClient.worldLight((ClientLevel) player.level(), player.position().add(0, 1, 0));

			// The tube held in the right hand before the toss.
			if (seconds >= 0.1 && seconds < 0.3) {
				GintoVfxRenderer.Frame frame = GintoClient.held("ginto_tube_held", (seconds - 0.1) % 1.6, true,
						GintoKit.Mounts.TUBE_RIGHT, kitLook, null, light);
				out.prop("rightItem", KIT_TUBE, heldTube, c -> frame);
			}
			GintoSeeleSchneiderClient.bladeInHand(out, hilt, blade, seconds, 0.65,
					0.8, 1.32, 1.55, bladeLook, light);
		}

		@Override
		public void extract(GintoClient.Sink out, ExtractLevelRenderStateEvent event, double now, float partial, Vec3 camera) {
			double seconds = seconds(now);
			ClientLevel level = event.getLevel();
			// Light value given to the splash, trail and stab, where the toss, crack and blast use
			// the world light at the blast point.
			int full = 15728880;
			Vec3 b = blastPoint(level);
			int light = GintoClient.worldLight(level, b);

			// The tube in flight along the toss arc.
			if (seconds >= 0.3 && seconds < 0.63) {
				// Recomputed every frame of the toss so the arc follows the caster and target; the
				// last one stays for the crack.
				arc = arc(level, b);
				Vec3 at = arc.point(seconds - 0.3);
				// Culled with a 1-block box around the tube; the 0.4 modulo never wraps because
				// the toss lasts only 0.33 s.
				if (out.visible(new AABB(at, at).inflate(1))) out.add(tube, KIT_TUBE, "ginto_tube_toss",
						(seconds - 0.3) % 0.4, true, at,
						GintoKit.yaw(GintoKitMath.tossYaw(arc)), null, kitLook, null, light);
			}
			// The crack, splash and blast share one 4-block culling box around the blast point.
			boolean blastVisible = out.visible(new AABB(b, b).inflate(4));
			if (seconds >= 0.63 && blastVisible) {
				double local = seconds - 0.63;
				if (local < 0.7) {
					// If no frame fell inside the toss window, arc is still null and the crack
					// tube faces along towardCaster instead.
					Quaternionf tubeYaw = arc == null ? towardCaster : GintoKit.yaw(GintoKitMath.tossYaw(arc));
					out.add(tube, KIT_TUBE, "ginto_tube_crack", local, false, b, tubeYaw, null, kitLook, null, light);
				}
				// Counted from 0.63 s, the crack tube shows for 0.7 s, the splash for 0.8 s and
				// the blast for 2.0 s.
				if (local < 0.8) out.add(splash, KIT_SPLASH, "ginto_splash", local, false, b, null, null, kitLook, null, full);
				if (local < 2.0) out.add(blastFx, BLAST, "wolke_blast", local, false, b, towardCaster, null, wolkeLook, null, light, BLAST_DRAWN);
			}

			if (pulled && seconds >= 0.63 && seconds < 1.1800000000000002) {
				Entity target = level.getEntity(targetId);
				if (target != null) {
					// The trail rides 0.9 above the pulled target at its interpolated position, is
					// not culled, and faces opposite to trailAway.
					Vec3 at = target.getPosition(partial).add(0, 0.9, 0);
					out.add(trailFx, TRAIL, "wolke_trail", seconds - 0.63, false, at,
							GintoKit.yaw(GintoKitMath.faceYawBb(trailAway.scale(-1))), null, wolkeLook, null, full);
				}
			}

			// Shown for 0.5 s from 1.03 s, only after a reported stab, and culled within 2 blocks
			// of the contact.
			if (stabbed && seconds >= 1.03 && seconds < 1.53 && out.visible(new AABB(contact, contact).inflate(2)))
				out.add(stabFx, STAB, "wolke_stab", seconds - 1.03, false, contact, stabRotation(contact, bladeDir), null, wolkeLook, null, full);
		}

		/** Points the stab's +Z against the blade direction, keeping it as upright as possible. */
		static Quaternionf stabRotation(Vec3 contact, Vec3 blade) {
			// Example: blade (1, 0, 0) gives z = (-1, 0, 0), y = (0, 1, 0) and x = y × z = (0, 0,
			// 1).
			Vec3 z = blade.scale(-1).normalize();
			// Removes z's share from world up and renormalises, so y is the upright axis at right
			// angles to z.
			Vec3 y = new Vec3(0, 1, 0).add(z.scale(-z.y)).normalize();
			return GintoKit.fromAxes(y.cross(z), y, z);
		}

		GintoKitMath.Arc arc(ClientLevel level, Vec3 b) {
			Entity caster = level.getEntity(casterId);
			Vec3 at = caster != null ? caster.position() : feet;
			// The release point uses the opening cue's yaw, not the BLAST cue's facing.
			Vec3 hand = GintoWolkeMath.releasePoint(at, yaw);
			Entity target = targetId >= 0 ? level.getEntity(targetId) : null;
			// A whiff or an unloaded target gets the whiff arc to b; otherwise the arc is aimed
			// using the target's position and bounding-box height.
			if (whiff || target == null) return GintoWolkeMath.whiffArc(hand, b);
			return GintoWolkeMath.throwArcTo(hand, b, target.position(), target.getBbHeight()).arc();
		}

		@Override
		public void stop(Minecraft mc) {
			GintoClient.stop(mc, hum);
			hum = null;
			// Releases the holds ending at FACING_END and at the 1.27 s freeze end, the same ticks
			// set in the constructor and in tick.
			GintoClient.releaseOwn(casterId, startTick + GintoKitMath.ticks(FACING_END),
					startTick + GintoKitMath.ticks(1.27));
		}
	}
}
