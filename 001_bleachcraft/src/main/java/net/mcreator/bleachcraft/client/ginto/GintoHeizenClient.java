package net.mcreator.bleachcraft.client.ginto;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoHeizenMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoKitMath;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Quaternionf;

/**
 * Client side of Heizen: a summoned block that hovers, launches along the
 * {@link GintoHeizenMath} arc toward the caster's aim, strikes and crumbles, plus the
 * impact effect at the landing point. Until the server commits the aim, the arc
 * follows the caster's live shoulder aim.
 */
public final class GintoHeizenClient {

	/** The summoned block — summon, hover, launch, impact, crumble. */
	public static final GintoModel BLOCK = GintoModel.of("heizen_block", "heizen_block_glow",
			GeckoMaterialLayers.Mode.CEL,
			Map.of("cel_", GeckoMaterialLayers.Mode.CEL, "solid_", GeckoMaterialLayers.Mode.SOLID,
					"lit_", GeckoMaterialLayers.Mode.LIT),
			Set.of(GeckoMaterialLayers.Mode.CEL, GeckoMaterialLayers.Mode.LIT));

	/** The effect played at the impact point. */
	public static final GintoModel IMPACT = GintoModel.of("heizen_impact", "heizen_impact_glow",
			GeckoMaterialLayers.Mode.CEL,
			Map.of("cel_", GeckoMaterialLayers.Mode.CEL, "solid_", GeckoMaterialLayers.Mode.SOLID,
					"lit_", GeckoMaterialLayers.Mode.LIT),
			Set.of(GeckoMaterialLayers.Mode.CEL, GeckoMaterialLayers.Mode.SOLID, GeckoMaterialLayers.Mode.LIT));

	/** Glow strength of the white tint. */
	static final float GLOW = 0.90f;

	/** Seconds each cue's sound starts ahead of its phase. */
	static final double SUMMON_HIT = 0.020, LAUNCH_HIT = 0, IMPACT_HIT = 0.03, CRUMBLE_HIT = 0.03;

	private GintoHeizenClient() {}

	/**
	 * One live Heizen cast on this client. Its timing comes from a Schedule in seconds since
	 * startTick, and every phase check compares against it.
	 */
	static final class Cast implements GintoClient.CastView {
		final int casterId;
		final long startTick;
		final Vec3 feet; // the cast's anchor
		final float yaw; // server-sent facing
		final Vec3 facing; // horizontal launch direction
		GintoHeizenMath.Plan plan; // latest estimate (re-planned off the live aim)
		GintoHeizenMath.Schedule sc;
		Quaternionf blockRotation, impactRotation; // rebuilt with each plan
		final GeckoMaterialLayers.Look look;
		Vec3 aimPrev, aimNow; // the aim, as sampled by the last two ticks
		boolean struck; // the server's committed aim arrived - the plan is final
		final GintoVfxObject block = new GintoVfxObject();
		final GintoVfxObject impact = new GintoVfxObject();
		final Set<String> played = new HashSet<>();
		/** {@code NaN} until cancelled - the arc stops dead. */
		double cancelAt = Double.NaN;
		Vec3 cancelTip;

		/**
		 * The open cue seeds both aim samples with the same point, so the first frame's blend has
		 * nothing to interpolate and draws the opening plan as is.
		 */
		Cast(ClientLevel level, GintoCuePayload open) {
			casterId = open.casterId();
			startTick = open.startTick();
			feet = open.anchor();
			yaw = open.yaw();
			facing = open.pointAt(0, GintoKitMath.lookFlat(yaw));
			aimPrev = aimNow = open.point();
			setPlan(open.point());
			// The look is built after setPlan because it needs only the caster, while the facing
			// and freeze lines below need sc from the plan.
			look = GintoClient.lit(GintoClient.look(level, casterId), 0xFFFFFF, GLOW);
			// The caster keeps facing and stays put until the launch.
			GintoClient.trackFacing(casterId, startTick + GintoKitMath.ticks(sc.launch()));
			GintoClient.freezeLocal(casterId, startTick + GintoKitMath.ticks(sc.launch()));
		}

		/** Re-place the whole arc around an aim point and rebuild the rotations to match. */
		void setPlan(Vec3 target) {
			// The arc is always planned from the cast's anchor and fixed horizontal facing. Only
			// the target moves between re-plans.
			plan = GintoHeizenMath.launchPlan(feet, facing, target, 0.3);
			sc = GintoHeizenMath.schedule(plan, 0.3);
			blockRotation = GintoKit.euler(plan.euler());
			// The impact effect turns with the horizontal part of the launch direction only, so it
			// stays level on the ground however steep the arc is.
			impactRotation = GintoKit.yaw(GintoKitMath.faceYawBb(new Vec3(plan.dir().x, 0, plan.dir().z)));
		}

		/**
		 * Where the caster is pointing right now: the nearest visible living entity on
		 * the shoulder-aim ray, else the block it hits, resolved to a landing point.
		 * {@code null} if the caster is missing or the ray has no length.
		 */
		Vec3 liveAim(ClientLevel level) {
			Entity caster = level.getEntity(casterId);
			if (caster == null) return null;
			Vec3 eye = caster.getEyePosition();
			Vec3 shot = ShoulderAim.look(caster, 1f);
			// A near-zero look vector cannot be normalised, so the ray is abandoned instead of
			// producing NaN.
			if (shot.lengthSqr() < 1e-6) return null;
			shot = shot.normalize();
			// Entity and block searches both stop 16 blocks along the ray.
			Vec3 far = eye.add(shot.scale(16));
			Entity who = null;
			double bestD = Double.POSITIVE_INFINITY;
			for (var c : level.getEntities(caster, new AABB(eye, far).inflate(1.5),
					e -> e instanceof LivingEntity l && l.isAlive() && !l.isSpectator())) {
				// The box grows by 0.5 so a near miss of a thin target still counts as on the ray.
				if (c.getBoundingBox().inflate(0.5).clip(eye, far).isEmpty()) continue;
				double d = eye.distanceTo(c.getBoundingBox().getCenter());
				if (d >= bestD) continue;
				// The line-of-sight check aims at 55% of the entity's height, not its feet, so low
				// terrain does not hide a visible target.
				Vec3 aim = c.position().add(0, c.getBbHeight() * 0.55, 0);
				if (level.clip(new ClipContext(eye, aim,
								ClipContext.Block.COLLIDER,
								ClipContext.Fluid.NONE, caster)).getType()
						!= HitResult.Type.MISS) continue;
				who = c;
				bestD = d;
			}
			// The block ray is cast only when no entity was picked. An entity target wins even if
			// a block lies beyond it.
			BlockHitResult block = who == null ? level.clip(new ClipContext(eye, far,
					ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, caster)) : null;
			boolean blockHit = block != null && block.getType() == HitResult.Type.BLOCK;
			Vec3 normal = blockHit
					? new Vec3(block.getDirection().getStepX(), block.getDirection().getStepY(), block.getDirection().getStepZ())
					: null;
			return GintoHeizenMath.resolveAim(eye, shot, feet, who == null ? null : who.position(),
							blockHit ? block.getLocation() : null, normal,
							(x, z, from) -> GintoServer.groundAt(level, x, z, from, 24))
					.centre();
		}

		/**
		 * The plan at this frame's partial tick: a linear blend between the two live
		 * estimates one tick apart, so a per-tick re-plan never reads as a step.
		 */
		GintoHeizenMath.Plan planAt(float partial) {
			// After the strike cue both samples hold the committed point, so blending is skipped
			// and the final plan is returned.
			if (struck) return plan;
			return GintoHeizenMath.launchPlan(feet, facing,
					aimPrev.add(aimNow.subtract(aimPrev).scale(partial)), 0.3);
		}

		@Override
		public int casterId() {
			return casterId;
		}

		@Override
		public long startTick() {
			return startTick;
		}

		double seconds(double gameTime) {
			return GintoClient.seconds(startTick, gameTime);
		}

		boolean cancelled() {
			return !Double.isNaN(cancelAt);
		}

		@Override
		public void cue(ClientLevel level, GintoCuePayload cue) {
			if (cue.phase() == GintoCuePayload.Phase.STRIKE && !cancelled()) {
				// The server's committed aim replaces the live estimate.
				struck = true;
				// Setting both samples stops planAt blending back toward a stale estimate.
				aimPrev = aimNow = cue.point();
				setPlan(cue.point());
				// The caster's facing is held until the committed plan's casterFree tick.
				GintoClient.holdFacing(casterId, cue.yaw(), startTick + GintoKitMath.ticks(sc.casterFree()));
				return;
			}
			// Only the first CANCEL applies. A strike that arrives after a cancel is ignored by
			// the check above.
			if (cue.phase() != GintoCuePayload.Phase.CANCEL || cancelled()) return;
			// Freeze the block where it is at the cancel moment.
			cancelAt = Math.max(0, GintoClient.seconds(startTick, cue.gameTime()));
			Vec3 held = GintoHeizenMath.blockTip(plan, sc, cancelAt);
			// blockTip can return null when the block is not placed at that time. The first tip of
			// the plan stands in for it.
			cancelTip = held != null ? held : plan.tip0();
			// Give the caster back facing and movement.
			GintoClient.releaseFacing(casterId);
			GintoClient.unfreezeLocal(casterId);
			// The crumble sound plays only if the block had already been summoned.
			if (cancelAt >= sc.summon()) GintoClient.play(BleachSounds.GINTO_HEIZEN_CRUMBLE, cancelTip, 0.9f);
		}

		@Override
		public boolean finished(double gameTime) {
			double t = seconds(gameTime);
			// A cancelled cast lasts the 0.8 s crumble plus 0.5 s of slack. An uncancelled one
			// ends 0.5 s after the schedule, or is dropped if the clock reads more than 40 s
			// before the start.
			if (cancelled()) return t > cancelAt + 0.8 + 0.5;
			return t > sc.end() + 0.5 || t < -40;
		}

		@Override
		public void tick(Minecraft mc, ClientLevel level, double gameTime) {
			double t = seconds(gameTime);
			// Once cancelled, no re-plans or sounds are made.
			if (cancelled() && t >= cancelAt) return;
			// Until launch, ease the aim toward where the caster is pointing.
			if (!struck && t < sc.launch()) {
				Vec3 live = liveAim(level);
				if (live != null) {
					aimPrev = aimNow; // keep the previous reading to interpolate against
					// Each tick moves the aim 5% of the way to the live point, so a sharp turn of
					// the aim reads as a drift.
					aimNow = GintoHeizenMath.easeAim(aimNow, live, 0.05);
					setPlan(aimNow);
				}
			}
			Vec3 muzzle = feet.add(0, 1.2, 0);
			// Each key in played fires once. Sounds start the *_HIT lead in seconds before their
			// phase.
			if (GintoClient.due(played, "summon", sc.summon() - SUMMON_HIT, t))
				GintoClient.play(BleachSounds.GINTO_HEIZEN_SUMMON, plan.centre(), 1f);
			if (GintoClient.due(played, "launch", sc.launch() - LAUNCH_HIT, t))
				GintoClient.play(BleachSounds.GINTO_HEIZEN_LAUNCH, muzzle, 1f);
			if (GintoClient.due(played, "impact", sc.impact() - IMPACT_HIT, t))
				GintoClient.play(BleachSounds.GINTO_HEIZEN_IMPACT, plan.impact(), 1f);
			if (GintoClient.due(played, "crumble", sc.crumble() - CRUMBLE_HIT, t))
				GintoClient.play(BleachSounds.GINTO_HEIZEN_CRUMBLE, plan.impact(), 0.9f);
		}

		@Override
		public double shake(double gameTime, Vec3 cameraPos) {
			if (cancelled()) return 0;
			// Distance-faded: none beyond 24 blocks from the impact.
			double fade = Math.max(0, 1 - cameraPos.distanceTo(plan.impact()) / 24.0);
			if (fade <= 0) return 0;
			return GintoClient.kick(seconds(gameTime), sc.impact(), 0.06, 0.35) * fade;
		}

		@Override
		public void extract(GintoClient.Sink out, ExtractLevelRenderStateEvent event, double gameTime,
				float partial, Vec3 cameraPos) {
			double t = seconds(gameTime);
			if (t < 0) return; // not started yet
			ClientLevel level = event.getLevel();
			if (cancelled() && t >= cancelAt) {
				// Arc stopped: crumble where it was, only if it had been summoned.
				if (cancelAt >= sc.summon() && t < cancelAt + 0.8
						&& out.visible(new AABB(cancelTip, cancelTip).inflate(3))) {
					out.add(block, BLOCK, "heizen_block_crumble", t - cancelAt,
							false, cancelTip, blockRotation, null, look, null,
							15728880);
				}
				return;
			}

			// Drawn from the blended estimate, so the block tracks the aim per frame.
			GintoHeizenMath.Plan p = planAt(partial);
			// Once the aim is committed the block keeps the committed rotation.
			Quaternionf rot = struck ? blockRotation : GintoKit.euler(p.euler());
			Vec3 tip = GintoHeizenMath.blockTip(p, sc, t);
			if (tip != null && out.visible(new AABB(tip, tip).inflate(3))) {
				final String clip;
				final double time;
				final boolean loop;
				if (t < sc.summoned()) {
					clip = "heizen_block_summon"; time = t - sc.summon(); loop = false;
				} else if (t < sc.launch()) {
					// The hover clip loops every 0.6 s and the launch clip every 0.2 s, both timed
					// from the start of their own phase.
					clip = "heizen_block_hover"; time = (t - sc.summoned()) % 0.6; loop = true;
				} else if (t < sc.impact()) {
					clip = "heizen_block_launch"; time = (t - sc.launch()) % 0.2; loop = true;
				} else if (t < sc.crumble()) {
					clip = "heizen_block_impact"; time = t - sc.impact(); loop = false;
				} else {
					clip = "heizen_block_crumble"; time = t - sc.crumble(); loop = false;
				}
				out.add(block, BLOCK, clip, time, loop, tip, rot, null,
						look, null, 15728880);
			}
			// The culling box reaches 3 blocks above the impact so the tall effect is not culled
			// while its base is off-screen.
			if (t >= sc.impact() && t < sc.impactEnd()
					&& out.visible(new AABB(plan.impact(), plan.impact()).inflate(3.5, 1, 3.5).expandTowards(0, 3, 0)))
				out.add(impact, IMPACT, "heizen_impact", t - sc.impact(),
						false, plan.impact(), impactRotation, null, look, null,
						GintoClient.worldLight(level, plan.impact().add(0, 0.5, 0)));
		}

		@Override
		public void stop(Minecraft mc) {
			// Passes both the casterFree and launch ticks so this caster's holds can be released
			// when the cast stops.
			GintoClient.releaseOwn(casterId, startTick + GintoKitMath.ticks(sc.casterFree()),
					startTick + GintoKitMath.ticks(sc.launch()));
		}
	}
}
