/*
 * Runs grabs in which a living host carries a server player as a passenger. capture checks
 * eligibility, records a Session and mounts the victim. The host then calls tick with a new feet
 * anchor, and the victim is moved only while the path from the last accepted anchor stays clear;
 * otherwise the grab is released. Release searches for a clear landing spot and teleports the
 * victim there. If the victim had already left the host another way, the search is queued and
 * repeated on the next server tick, and lifecycle events end grabs from either the host's or the
 * victim's side.
 */
package net.mcreator.bleachcraft.combat.grab;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "bleachcraft")
public final class ControlledGrabService {
	/**
	 * Only damage whose source entity is a Mob is cancelled, so hits from players or sources with
	 * no entity still land on a player pinned by an active spider grab.
	 */
	@SubscribeEvent public static void protectPinnedPlayer(LivingIncomingDamageEvent event) { if (event.getEntity().getVehicle() instanceof SpiderHollowEntity spider && spider.isGrabActive() && event.getSource().getEntity() instanceof Mob) event.setCanceled(true); }
	/**
	 * Identity-keyed from host to session. canCapture keeps at most one session per host and one
	 * per victim.
	 */
	private static final Map<LivingEntity, Session> SESSIONS = new IdentityHashMap<>();
	/**
	 * Victims whose session ended after they had already dismounted. onTick consumes each entry
	 * once to place them again.
	 */
	private static final Map<ServerPlayer, PendingRelease> PENDING_RELEASES = new IdentityHashMap<>();
	private record PendingRelease(LivingEntity owner, ServerLevel level, Session session) {}

	private ControlledGrabService() {}

	public static boolean isHeld(LivingEntity victim) {
		// A null vehicle fails the instanceof test, so unmounted players are never held.
		return victim != null && victim.getVehicle() instanceof ControlledGrabHost host && host.isGrabActive();
	}

	public static ServerPlayer victim(LivingEntity owner) {
		Session session = SESSIONS.get(owner);
		return session == null ? null : session.victim;
	}

	public static boolean canCapture(LivingEntity owner, ServerPlayer victim) {
		// Rejects hosts that already carry a passenger or hold a session, victims already riding
		// or held elsewhere, and victims shielded by immunity, melee-armor protection or
		// invincibility frames.
		return owner instanceof ControlledGrabHost
				&& owner.isAlive() && !owner.isVehicle() && victim != null && victim.isAlive()
				&& !victim.isCreative() && !victim.isSpectator() && !victim.isPassenger()
				&& !victim.isRemoved() && owner.level() == victim.level() && owner.level() instanceof ServerLevel
				&& !SESSIONS.containsKey(owner) && !SESSIONS.values().stream().anyMatch(s -> s.victim == victim)
				&& !(victim instanceof CombatActionImmunity immunity && immunity.rejectsCombatControl())
				&& !net.mcreator.bleachcraft.combat.armor.CombatArmorService.protectsMeleeAttack(victim)
				&& !net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService.hasIFrames(victim);
	}

	public static boolean capture(LivingEntity owner, ServerPlayer victim) {
		if (!canCapture(owner, victim)) {
			return false;
		}
		// The capture point serves both as the fixed capture spot and as the first lastSafe
		// anchor.
		Session session = new Session(victim, victim.position());
		// Drops any queued re-placement from an earlier grab so onTick does not teleport the newly
		// captured victim.
		PENDING_RELEASES.remove(victim);
		SESSIONS.put(owner, session);
		List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> values = owner.getEntityData().getNonDefaultValues();
		// Pushes the host's non-default synced data to the victim before the mount, so that client
		// has the host's current values when riding starts.
		if (values != null) victim.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket(owner.getId(), values));
		// If mounting fails, the session is removed so a stale entry cannot block later captures
		// of this host or victim.
		if (!victim.startRiding(owner, true, true)) {
			SESSIONS.remove(owner);
			return false;
		}
		victim.stopUsingItem();
		victim.fallDistance = 0.0;
		return true;
	}

	/**
	 * Returns false when there is no session or the grab was just released. A caller can treat
	 * false as the grab having ended.
	 */
	public static boolean tick(LivingEntity owner, Vec3 anchorFeet, float facing) {
		Session session = SESSIONS.get(owner);
		if (session == null) {
			return false;
		}
		ServerPlayer victim = session.victim;
		if (!valid(owner, session) || !clearPath((ServerLevel) owner.level(), victim, session.lastSafe, anchorFeet)) {
			release(owner);
			return false;
		}
		// lastSafe advances only after validation and the path check, so it always holds the last
		// anchor that passed them.
		session.lastSafe = anchorFeet;
		victim.setDeltaMovement(Vec3.ZERO);
		victim.setPos(anchorFeet.x, anchorFeet.y, anchorFeet.z);
		victim.fallDistance = 0.0;
		((ServerLevel) owner.level()).getChunkSource().move(victim);
		return true;
	}

	private static boolean valid(LivingEntity owner, Session session) {
		// The final check fails once the victim has left the host another way. That release then
		// records externallyDismounted.
		return owner.isAlive() && !owner.isRemoved() && owner instanceof ControlledGrabHost host && host.isGrabActive()
				&& session.victim.isAlive() && !session.victim.isRemoved() && !session.victim.hasDisconnected()
				&& !session.victim.isCreative() && !session.victim.isSpectator()
				&& owner.level() == session.victim.level() && session.victim.getVehicle() == owner;
	}

	/**
	 * Unlike release, this keeps the victim where they stand if that spot is clear, and searches
	 * only otherwise.
	 */
	public static void drop(LivingEntity owner) {
		release(owner, true);
	}

	public static void release(LivingEntity owner) {
		release(owner, false);
	}

	private static void release(LivingEntity owner, boolean dropInPlace) {
		// Removing the session first makes a repeated call for the same host return at once.
		Session session = SESSIONS.remove(owner);
		if (session == null) {
			return;
		}
		ServerPlayer victim = session.victim;
		// Read before stopRiding, which would change the vehicle.
		boolean externallyDismounted = victim.getVehicle() != owner;
		Vec3 destination = session.lastSafe;
		if (owner.level() instanceof ServerLevel level && victim.level() == level) {
			destination = dropInPlace && clearAt(level, victim, victim.position()) ? victim.position() : releasePosition(level, owner, session);
		}
		if (victim.getVehicle() == owner) {
			victim.stopRiding();
		}
		// A null result from releasePosition leaves the victim wherever dismounting put them.
		if (!victim.isRemoved() && victim.level() == owner.level() && destination != null) {
			victim.setPos(destination.x, destination.y, destination.z);
			victim.connection.teleport(destination.x, destination.y, destination.z, victim.getYRot(), victim.getXRot());
		}
		if (!victim.isRemoved() && victim.level() == owner.level()) {
			victim.setDeltaMovement(Vec3.ZERO);
			victim.fallDistance = 0.0;
			// Only victims who were not riding the host at release time are queued for a second
			// placement in onTick.
			if (externallyDismounted && owner.level() instanceof ServerLevel level) {
				PENDING_RELEASES.put(victim, new PendingRelease(owner, level, session));
			}
		}
	}

	public static void releaseVictim(Entity victim) {
		if (victim instanceof ServerPlayer player) {
			PENDING_RELEASES.remove(player);
		}
		// Iterates a copy because release removes entries from SESSIONS.
		for (Map.Entry<LivingEntity, Session> entry : Map.copyOf(SESSIONS).entrySet()) {
			if (entry.getValue().victim == victim) {
				release(entry.getKey());
			}
		}
	}

	// Prefer a clear spot with solid footing near the capture point, in front of the owner
	// or at the last safe anchor; otherwise any clear spot nearby, then the surface heightmap.
	private static @Nullable Vec3 releasePosition(ServerLevel level, LivingEntity owner, Session session) {
		// Starts from the capture point, then 3 blocks ahead of the owner on the horizontal plane,
		// then the last safe anchor.
		for (Vec3 start : new Vec3[]{session.capture,
				owner.position().add(owner.getLookAngle().multiply(1, 0, 1).normalize().scale(3.0)),
				session.lastSafe}) {
			for (int radius = 0; radius <= 3; radius++) {
				// Radius 0 tests a single point. Larger radii test 8 directions 45° apart, so
				// radius 2 at index 1 offsets about (1.41, 1.41).
				for (int index = 0; index < (radius == 0 ? 1 : 8); index++) {
					double angle = index * Math.PI / 4.0;
					// Heights from one block above down to three below, with higher spots tried
					// first.
					for (int dy = 1; dy >= -3; dy--) {
						Vec3 candidate = start.add(Math.cos(angle) * radius, dy, Math.sin(angle) * radius);
						// The block 0.05 below the feet must have a collision shape, which gives
						// solid footing.
						BlockPos floor = BlockPos.containing(candidate.add(0, -0.05, 0));
						if (clearAt(level, session.victim, candidate)
								&& !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty())
							return candidate;
					}
				}
			}
		}
		if (clearAt(level, session.victim, session.lastSafe)) return session.lastSafe;
		if (clearAt(level, session.victim, session.victim.position())) return session.victim.position();
		// distinct avoids repeating a start, for example when the victim still stands at the
		// capture point.
		List<Vec3> starts = List.of(session.victim.position(),
				session.lastSafe, session.capture).stream().distinct().toList();
		for (Vec3 start : starts) {
			BlockPos center = BlockPos.containing(start);
			for (int radius = 0; radius <= 8; radius++) {
				for (int step = 0; step <= 32; step++) {
					// Alternates up and down: step 0→0, 1→+1, 2→-1, 3→+2, 4→-2, …, 31→+16, 32→-16.
					int dy = step == 0 ? 0 : (step + 1) / 2 * (step % 2 == 1 ? 1 : -1);
					for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
						// Only the square ring at exactly this Chebyshev radius, since inner rings
						// were covered by smaller radii.
						if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
						Vec3 candidate = new Vec3(center.getX() + dx + 0.5, center.getY() + dy, center.getZ() + dz + 0.5);
						if (clearAt(level, session.victim, candidate)) return candidate;
					}
				}
			}
		}
		// Last resort: one block above the top motion-blocking, non-leaf block in each column,
		// skipping columns whose chunk is not loaded.
		for (Vec3 start : starts) {
			BlockPos center = BlockPos.containing(start);
			for (int radius = 0; radius <= 8; radius++) {
				for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
					int x = center.getX() + dx;
					int z = center.getZ() + dz;
					// x >> 4 gives the chunk coordinate and x & 15 the local one. Both are correct
					// for negative x, since >> is arithmetic.
					var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
					if (chunk == null) continue;
					int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
					Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
					if (clearAt(level, session.victim, candidate)) return candidate;
				}
			}
		}
		return null;
	}

	private static boolean clearPath(ServerLevel level, ServerPlayer victim, Vec3 from, Vec3 to) {
		// Rejects non-finite targets and moves longer than 8 blocks, since 64 is the squared
		// distance.
		if (!Double.isFinite(to.lengthSqr()) || from.distanceToSqr(to) > 64.0) return false;
		// Samples at most every 0.2 blocks. A 1.0-block move gives 5 samples at 0.2 through 1.0,
		// and the start is not rechecked.
		int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.2));
		for (int i = 1; i <= steps; i++)
			if (!clearAt(level, victim, from.lerp(to, (double) i / steps))) return false;
		// After the box checks, a line of sight half a block above both feet points is also
		// required.
		return net.mcreator.bleachcraft.combat.CombatGeometry.visible(level, victim,
				from.add(0, 0.5, 0), to.add(0, 0.5, 0));
	}

	private static boolean clearAt(ServerLevel level, ServerPlayer victim, Vec3 feet) {
		// Moves the victim's current box to the given feet and shrinks it by 0.001, so merely
		// touching a block face does not count as collision.
		AABB box = victim.getBoundingBox().move(feet.subtract(victim.position())).deflate(1.0E-3);
		if (box.minY < level.getMinY() || box.maxY > level.getMaxY() + 1.0) return false;
		// Every chunk the box spans must already be loaded, because getChunkNow returns null
		// rather than loading one.
		for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++)
			for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++)
				if (level.getChunkSource().getChunkNow(x, z) == null) return false;
		return level.getWorldBorder().isWithinBounds(box)
				&& level.noCollision(victim, box) && !level.containsAnyLiquid(box);
	}

	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		// Skips both copies when nothing is tracked.
		if (SESSIONS.isEmpty() && PENDING_RELEASES.isEmpty()) return;
		for (Map.Entry<LivingEntity, Session> entry : Map.copyOf(SESSIONS).entrySet()) {
			// Catches grabs whose host stopped calling tick, for example after its grab state
			// turned off.
			if (!valid(entry.getKey(), entry.getValue())) {
				release(entry.getKey());
			}
		}
		for (Map.Entry<ServerPlayer, PendingRelease> entry : Map.copyOf(PENDING_RELEASES).entrySet()) {
			ServerPlayer victim = entry.getKey();
			// Each entry is removed before checking. A victim who fails the checks or has no
			// destination is dropped, not retried.
			PendingRelease pending = PENDING_RELEASES.remove(victim);
			if (pending == null || victim.isRemoved() || !victim.isAlive() || victim.hasDisconnected()
					|| victim.isPassenger() || victim.level() != pending.level || pending.owner.level() != pending.level) continue;
			Vec3 destination = releasePosition(pending.level, pending.owner, pending.session);
			if (destination == null) continue;
			// Only the network teleport is used here, unlike release, which also sets the position
			// directly.
			victim.connection.teleport(destination.x, destination.y, destination.z, victim.getYRot(), victim.getXRot());
			victim.setDeltaMovement(Vec3.ZERO);
			victim.fallDistance = 0.0;
		}
	}

	@SubscribeEvent public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) { releaseVictim(event.getEntity()); }
	@SubscribeEvent public static void onDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) { releaseVictim(event.getEntity()); }
	/**
	 * A dying entity may be a host, a victim or neither. Both calls do nothing when there is no
	 * match.
	 */
	@SubscribeEvent public static void onDeath(LivingDeathEvent event) { release(event.getEntity()); releaseVictim(event.getEntity()); }
	/**
	 * Client-side leave events are ignored, since sessions exist only on the server.
	 */
	@SubscribeEvent public static void onLeave(EntityLeaveLevelEvent event) { if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) { release(living); releaseVictim(living); } }

	/**
	 * victim and capture stay fixed for the session, while lastSafe is updated by tick and used as
	 * a release search start.
	 */
	private static final class Session {
		final ServerPlayer victim;
		final Vec3 capture;
		Vec3 lastSafe;
		Session(ServerPlayer victim, Vec3 capture) {
			this.victim = victim;
			this.capture = capture;
			this.lastSafe = capture;
		}
	}
}
