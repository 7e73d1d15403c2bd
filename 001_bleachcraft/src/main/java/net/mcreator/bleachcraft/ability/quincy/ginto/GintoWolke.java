/*
 * Runs the Wolke cast, a timed throw-and-stab that a player or NPC starts once and a server tick
 * then drives to its end. tryUse and useNpc choose a target and call begin, which locks the
 * caster's abilities, plays the throw clip and stores a Cast in ACTIVE under the caster's UUID.
 * While that entry exists, a second cast by the same caster is refused. tick calls each Cast's
 * step every server tick: step fires the blast, pulls the target, dashes the caster in, strikes,
 * and finally releases the lock, after which the entry is dropped. clear ends a cast early and
 * sends a CLEAR cue.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyGintoAbility;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.BossControlPolicy;
import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.network.GintoCuePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class GintoWolke {
	static final String SKILL = "wolke", THROW_CLIP = "ginto_wolke_throw", STAB_CLIP = "ginto_wolke_stab";
	static final String RECOVER_CLIP = "ginto_wolke_recover", LOCK_SOURCE = "quincy_wolke";
	static final double COST = 10, WHIFF_PUSH = .55, WHIFF_LIFT = .3, PLAYER_SNAP = 1, PLAYER_CORRECTION = .5;
	/**
	 * One running cast per caster UUID. An entry here is what blocks a new cast; tick removes it
	 * when step finishes, and clear removes it early.
	 */
	private static final Map<UUID, Cast> ACTIVE = new ConcurrentHashMap<>();

	private GintoWolke() {
	}

	/**
	 * COST is charged only after the other checks pass, so a refused use costs nothing. A null
	 * pick makes the cast a whiff toward an aimed point.
	 */
	public static boolean tryUse(ServerPlayer p, int slot) {
		if (p == null || !(p.level() instanceof ServerLevel level) || ACTIVE.containsKey(p.getUUID())) return false;
		if (!GintoServer.spend(p, COST, "Wolke")) return false;
		begin(level, p, slot, pick(level, p, p.getEyePosition(1), GintoServer.look(p), p.position()));
		return true;
	}

	/**
	 * When a target is given, npcTarget vets it within range 14, and a rejected target cancels the
	 * use rather than falling back to a whiff. Slot -1 keeps hit from ever starting a cooldown for
	 * an NPC.
	 */
	public static boolean useNpc(LivingEntity caster, @Nullable LivingEntity target) {
		if (!GintoServer.npcCaster(caster) || ACTIVE.containsKey(caster.getUUID())) return false;
		ServerLevel level = (ServerLevel) caster.level();
		LivingEntity picked = target == null ? pick(level, caster, caster.getEyePosition(1), GintoServer.look(caster),
				caster.position()) : GintoServer.npcTarget(caster, target, 14, true);
		if (target != null && picked == null) return false;
		begin(level, caster, -1, picked);
		return true;
	}

	public static boolean npcActive(@Nullable LivingEntity caster) {
		return caster != null && ACTIVE.containsKey(caster.getUUID());
	}

	public static void npcClear(@Nullable LivingEntity caster) {
		clear(caster);
	}

	private static void begin(ServerLevel level, LivingEntity caster, int slot, @Nullable LivingEntity target) {
		float yaw = (float) GintoKitMath.wrapDeg(caster.getYRot());
		Vec3 feet = caster.position(), eye = caster.getEyePosition(1), look = GintoServer.look(caster);
		// The aim is chosen in this order: toward the target if there is one; else half a block
		// off a surface hit within 14 blocks; else the end of a 14-block look ray, set one block
		// above ground found there, or left as is when groundAt gives NaN.
		Vec3 aim;
		if (target != null) aim = GintoWolkeMath.blastPoint(feet, target.position());
		else {
			BlockHitResult hit = GintoServer.blockHit(caster, 14);
			if (hit != null) aim = hit.getLocation().add(GintoServer.normalOf(hit).scale(.5));
			else {
				Vec3 end = eye.add(look.scale(14));
				double g = GintoServer.groundAt(level, end.x, end.z, end.y, 16);
				aim = Double.isNaN(g) ? end : new Vec3(end.x, g + 1, end.z);
			}
		}
		long start = level.getGameTime();
		Cast cast = new Cast(level, start, slot, feet, yaw, target, aim);
		ACTIVE.put(caster.getUUID(), cast);
		// The lock lasts ticks(1.87), the same age at which step ends the cast normally.
		CombatControlService.apply(caster, caster, CombatControlRequest.softCc(GintoKitMath.ticks(1.87))
				.lockAbilities(true).source(LOCK_SOURCE).build());
		GintoServer.animate(caster, THROW_CLIP, GintoKitMath.ticks(.55));
		GintoServer.cue(caster, new GintoCuePayload(caster.getId(), GintoCuePayload.Spell.WOLKE,
				GintoCuePayload.Phase.START, start, start, feet, yaw, aim, target == null ? -1 : target.getId(),
				List.of(), List.of(), List.of(target == null ? 1f : 0f)));
	}

	@Nullable
	static LivingEntity pick(ServerLevel level, LivingEntity caster, Vec3 eye, Vec3 look, Vec3 feet) {
		// Each enemy within 16 blocks becomes a candidate whose id is its list index as a string.
		// The chosen id is parsed back to index the same list.
		List<LivingEntity> enemies = GintoServer.enemies(level, caster, new AABB(eye, eye)
				.inflate(16), e -> true);
		List<GintoWolkeMath.Candidate> candidates = new ArrayList<>();
		for (int i = 0; i < enemies.size(); i++) {
			LivingEntity e = enemies.get(i);
			candidates.add(new GintoWolkeMath.Candidate(Integer.toString(i), e.position(), e.getBbHeight(),
					CombatGeometry.visible(level, caster, eye, CombatGeometry.aimPoint(e, eye))));
		}
		GintoWolkeMath.Candidate best = GintoWolkeMath.pickForgiving(eye, look, feet, candidates);
		return best == null ? null : enemies.get(Integer.parseInt(best.id()));
	}

	/**
	 * A boss is a BossControlPolicy or a target whose CombatActionImmunity rejects knockback.
	 * blast then pulls it only its bossPull share of the way.
	 */
	static boolean boss(LivingEntity target) {
		return target instanceof BossControlPolicy || target instanceof CombatActionImmunity i
				&& i.rejectsCombatKnockback();
	}

	public static void tick(MinecraftServer server) {
		if (ACTIVE.isEmpty()) return;
		// An explicit iterator lets finished casts be removed during the walk. A caster that
		// cannot be resolved arrives as null, and step then ends its cast.
		Iterator<Map.Entry<UUID, Cast>> it = ACTIVE.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Cast> entry = it.next();
			LivingEntity caster = GintoServer.caster(server, entry.getValue().level, entry.getKey());
			if (entry.getValue().step(caster)) it.remove();
		}
	}

	public static void clearRuntimeState(ServerPlayer player) {
		clear(player);
	}

	/**
	 * Returns quietly when there is no running cast. Otherwise it releases the lock and sends
	 * CLEAR using the start data kept in the Cast.
	 */
	private static void clear(@Nullable LivingEntity caster) {
		if (caster == null) return;
		Cast cast = ACTIVE.remove(caster.getUUID());
		if (cast == null) return;
		GintoServer.releaseControl(caster, LOCK_SOURCE);
		GintoServer.cue(caster, GintoCuePayload.of(caster.getId(), GintoCuePayload.Spell.WOLKE,
				GintoCuePayload.Phase.CLEAR, cast.startTick, caster.level().getGameTime(), cast.feet, cast.yaw,
				cast.aim, -1));
	}

	/**
	 * Measures how far along the pull the target's box can travel before meeting blocks. It
	 * samples every quarter block on an arc lifted by 2.2·u·(1−u), which peaks at 0.55 at the
	 * midpoint. It returns the last clear fraction, or 1 when the whole path is clear. Example: a
	 * 1-block pull samples u = 0.25, 0.5, 0.75 and 1; a collision at 0.75 returns 0.5.
	 */
	static double sweep(ServerLevel level, LivingEntity target, Vec3 from, Vec3 to) {
		double length = to.subtract(from).length();
		int steps = Math.max(1, (int) Math.ceil(length / .25));
		AABB box = target.getBoundingBox().deflate(.1);
		double last = 0;
		for (int i = 1; i <= steps; i++) {
			double u = (double) i / steps;
			Vec3 p = from.add(to.subtract(from).scale(u)).add(0, 2.2 * u * (1 - u), 0);
			if (!level.noCollision(target, box.move(p.subtract(from)))) return last;
			last = u;
		}
		return 1;
	}

	static boolean onBlade(AABB box, Vec3 a, Vec3 b, double radius) {
		AABB inflated = box.inflate(radius);
		return inflated.contains(a) || inflated.contains(b) || inflated.clip(a, b).isPresent();
	}

	/**
	 * The fields fixed in the constructor feed the cues. The others are filled by blast and then
	 * read by moveTarget, dash and hit on later ticks.
	 */
	private static final class Cast {
		final ServerLevel level;
		final long startTick;
		final int slot;
		final Vec3 feet, aim;
		final float yaw;
		final LivingEntity picked;
		Vec3 caster, fwd, blast;
		float facing;
		/**
		 * dash keeps 0.9 on a whiff, because blast recomputes it only for a pulled target.
		 */
		double dash = .9, knock;
		/**
		 * target and path are set only when blast finds the picked entity still valid. While
		 * either is null, moveTarget does nothing.
		 */
		LivingEntity target;
		GintoWolkeMath.Path path;
		final List<LivingEntity> stabbed = new ArrayList<>();
		boolean stabClip, blasted, struck, recovering;

		Cast(ServerLevel level, long startTick, int slot, Vec3 feet, float yaw,
				@Nullable LivingEntity picked, Vec3 aim) {
			this.level = level;
			this.startTick = startTick;
			this.slot = slot;
			this.feet = feet;
			this.yaw = yaw;
			this.picked = picked;
			this.aim = aim;
		}

		boolean step(@Nullable LivingEntity self) {
			long age = level.getGameTime() - startTick;
			// Ends the cast with no further effects if the caster is gone, dead or in another
			// level, or if age is outside 0 to 60 ticks.
			if (self == null || self.level() != level || !self.isAlive() || age < 0 || age > 60) {
				if (self != null) GintoServer.releaseControl(self, LOCK_SOURCE);
				return true;
			}
			// Each phase fires once, guarded by its flag, when age reaches its time in seconds:
			// the stab clip at 0.55, the blast at 0.63, the strike at 1.03 and the recover clip at
			// 1.27.
			if (!stabClip && age >= GintoWolkeMath.tickOf(.55)) {
				stabClip = true;
				GintoServer.animate(self, STAB_CLIP, GintoKitMath.ticks(.72) + 1);
			}
			if (!blasted && age >= GintoWolkeMath.tickOf(.63)) {
				blasted = true;
				blast(self);
			}
			if (blasted) {
				moveTarget(age);
				dash(self, age);
			}
			if (!struck && age >= GintoWolkeMath.tickOf(1.03)) {
				struck = true;
				hit(self);
			}
			// For two ticks after the strike, the caster's horizontal motion and any upward motion
			// are cleared.
			if (struck && age < GintoWolkeMath.tickOf(1.03) + 2) {
				Vec3 v = self.getDeltaMovement();
				GintoServer.push(self, new Vec3(0, Math.min(0, v.y), 0));
			}
			if (!recovering && age >= GintoWolkeMath.tickOf(1.27)) {
				recovering = true;
				GintoServer.animate(self, RECOVER_CLIP, GintoKitMath.ticks(.6));
			}
			if (age >= GintoKitMath.ticks(1.87)) {
				GintoServer.releaseControl(self, LOCK_SOURCE);
				return true;
			}
			return false;
		}

		void blast(LivingEntity self) {
			caster = self.position();
			// On a whiff the blast lands at the stored aim and no one is pulled.
			boolean whiff = picked == null || !picked.isAlive() || picked.level() != level;
			Vec3 p0 = whiff ? aim : picked.position();
			blast = whiff ? aim : GintoWolkeMath.blastPoint(caster, p0);
			for (LivingEntity e : GintoServer.enemies(level, self, new AABB(blast, blast).inflate(3.5),
					x -> true)) {
				AABB box = e.getBoundingBox();
				// Damage falls off with the distance from the blast to the nearest point of each
				// enemy's box, found by clamping the blast into that box. A blast inside the box
				// gives distance 0.
				Vec3 q = new Vec3(Math.max(box.minX, Math.min(box.maxX, blast.x)),
						Math.max(box.minY, Math.min(box.maxY, blast.y)),
						Math.max(box.minZ, Math.min(box.maxZ, blast.z)));
				double damage = GintoWolkeMath.blastDamage(q.distanceTo(blast));
				if (damage <= 0) continue;
				if (GintoServer.damageInPlace(level, self, e, damage)) GintoHitEvent.post(self, e, SKILL);
				if (whiff && e.isAlive()) {
					Vec3 d = GintoWolkeMath.whiffKnock(e.position(), caster).normalize();
					GintoServer.push(e, new Vec3(d.x * WHIFF_PUSH, WHIFF_LIFT, d.z * WHIFF_PUSH));
				}
			}
			CombatImpactService.impact(level, self, "ginto_wolke", startTick, blast, 6, GintoSmoke.WOLKE_BLAST);
			fwd = GintoWolkeMath.flatDir(caster, p0);
			facing = (float) GintoKitMath.yawOf(fwd);
			Vec3 m = GintoWolkeMath.meetPoint(caster, fwd);
			boolean close = false;
			if (!whiff) {
				target = picked;
				boolean boss = GintoWolke.boss(picked);
				// The path uses the smaller of the boss share and the clear fraction from sweep,
				// so it stops at the first block in the way.
				double share = boss ? GintoWolkeMath.bossPull(p0, m) : 1;
				double clear = GintoWolke.sweep(level, picked, p0, m);
				path = GintoWolkeMath.pullPath(p0, m, Math.min(share, clear), caster);
				close = path.close();
				// For a close path, the dash covers the flat distance to the target. Otherwise it
				// runs to meet the path's end.
				dash = close ? GintoWolkeMath.dashFor(Math.hypot(p0.x - caster.x, p0.z - caster.z))
						: GintoWolkeMath.dashToMeet(caster, fwd, path.end(), boss);
				knock = GintoWolkeMath.knockFor(picked.getBbWidth(), picked.getBbHeight());
			}
			GintoServer.cue(self, new GintoCuePayload(self.getId(), GintoCuePayload.Spell.WOLKE,
					GintoCuePayload.Phase.BLAST, startTick, level.getGameTime(), caster, facing, m,
					target == null ? -1 : target.getId(), List.of(), path == null ? List.of(p0, p0, blast)
						: List.of(path.p0(), path.end(), blast), List.of((float) dash, close ? 1f : 0f,
							(float) (path == null ? 0 : path.blockedU()))));
		}

		double seconds(long age) {
			// 20 ticks make one second, so age 21 is 1.05 s, which falls inside the hold window.
			return age / 20.0;
		}

		void moveTarget(long age) {
			if (target == null || path == null || !target.isAlive() || target.level() != level) return;
			// The target moves only in four windows. It is pulled before 1.03 s when the path is
			// not close and has room to move. It is held from 1.03 to 1.13 s, and knocked from
			// 1.13 to 1.45 s, only if the stab hit it. It arrives on the exact 1.03 s tick.
			double t = seconds(age), next = seconds(age + 1);
			boolean pulling = !path.close() && t < 1.03 && path.blockedU() > 0;
			boolean holding = t >= 1.03 && t < 1.13 && stabbed.contains(target);
			boolean knocking = t >= 1.13 && t < 1.45 && stabbed.contains(target);
			boolean arriving = !path.close() && age == GintoWolkeMath.tickOf(1.03);
			if (!pulling && !holding && !knocking && !arriving) return;
			Vec3 now = GintoWolkeMath.targetAt(path, fwd, t, knock, .4);
			// While holding or arriving, then equals now, so the path adds no velocity.
			Vec3 then = GintoWolkeMath.targetAt(path, fwd, holding || arriving ? t : next, knock, .4);
			if (target instanceof ServerPlayer victim) {
				// A player still more than PLAYER_SNAP from the path end at arrival is teleported
				// there. In other cases the push is the path step plus half the gap to the
				// expected point, capped at length 1, and the knock window adds no correction.
				if (arriving && victim.position().distanceTo(path.end()) > PLAYER_SNAP) {
					victim.connection.teleport(path.end().x, path.end().y, path.end().z,
							victim.getYRot(), victim.getXRot());
					GintoServer.push(victim, Vec3.ZERO);
					return;
				}
				Vec3 drift = now.subtract(victim.position()).scale(PLAYER_CORRECTION);
				if (drift.length() > 1) drift = drift.normalize();
				GintoServer.push(victim, then.subtract(now).add(knocking ? Vec3.ZERO : drift));
				victim.resetFallDistance();
				return;
			}
			// During the knock, a mob stays put when its next spot would overlap blocks. In the
			// other windows it is set on the path without this check.
			if (knocking && !level.noCollision(target,
					target.getBoundingBox().move(now.subtract(target.position())).deflate(.001))) return;
			target.setPos(now.x, now.y, now.z);
			target.setDeltaMovement(Vec3.ZERO);
			target.resetFallDistance();
			target.hurtMarked = true;
		}

		void dash(LivingEntity self, long age) {
			double t = seconds(age), next = seconds(age + 1);
			// The dash runs only on ticks whose next second is after 0.87 s and whose current
			// second is before 1.03 s. Each step is the change in dashAt over one tick, so the
			// steps add up to the curve's change across the window.
			if (next <= .87 || t >= 1.03) return;
			double step = GintoWolkeMath.dashAt(next, dash) - GintoWolkeMath.dashAt(t, dash);
			GintoServer.dashStep(self, fwd.x * step, fwd.z * step);
		}

		void hit(LivingEntity self) {
			// The strike is placed where the dash was planned to end, not where the caster
			// actually stands. The blade segment runs from 0.75 behind the contact point to 0.8
			// ahead of it.
			Vec3 dashed = caster.add(fwd.scale(dash));
			Vec3 contact = GintoWolkeMath.contact(dashed, facing), blade = GintoWolkeMath.bladeDir(facing);
			Vec3 a = contact.subtract(blade.scale(.75)), b = contact.add(blade.scale(.8));
			List<Integer> ids = new ArrayList<>();
			List<LivingEntity> candidates = new ArrayList<>(GintoServer.enemies(level, self,
					new AABB(contact, contact).inflate(3), x -> true));
			// The target is tested even when it is outside the 3-block box. If its path arrives,
			// it is hit without the blade test; otherwise its box is tested at the path position
			// for 1.03 s.
			if (target != null && target.isAlive() && target.level() == level && !candidates.contains(target))
				candidates.add(target);
			for (LivingEntity e : candidates) {
				boolean carried = e == target && path != null && path.arrives();
				if (!carried) {
					AABB box = e.getBoundingBox();
					if (e == target && path != null)
						box = box.move(path.at(1.03).subtract(e.position()));
					if (!GintoWolke.onBlade(box, a, b, .3)) continue;
				}
				if (GintoServer.damageInPlace(level, self, e, 12)) {
					GintoHitEvent.post(self, e, SKILL);
					stabbed.add(e);
					NpcQuincySupport.landed(self, SKILL, e);
					// The cue carries at most 48 hit ids, but every entity hit is still added to
					// stabbed.
					if (ids.size() < 48) ids.add(e.getId());
					// Bystanders are pushed forward at 35% of their size-based knock. The target's
					// knock comes from moveTarget.
					if (e != target && e.isAlive()) {
						double k = GintoWolkeMath.knockFor(e.getBbWidth(), e.getBbHeight()) * .35;
						GintoServer.push(e, new Vec3(fwd.x * k, .3, fwd.z * k));
					}
				}
			}
			ServerPlayer player = NpcQuincySupport.player(self);
			// A cast that stabbed no one and has a positive slot and a player starts that slot's
			// cooldown, 160 ticks scaled by scaledCooldown.
			if (stabbed.isEmpty() && slot > 0 && player != null) {
				QuincyKidoAbilityDispatcher.startCooldownExternal(player, slot,
						QuincyGintoAbility.scaledCooldown(player, 160));
			}
			GintoServer.cue(self, new GintoCuePayload(self.getId(), GintoCuePayload.Spell.WOLKE,
					GintoCuePayload.Phase.HIT, startTick, level.getGameTime(), dashed, facing, contact,
					target == null ? -1 : target.getId(), ids, List.of(blade), List.of()));
		}
	}
}
