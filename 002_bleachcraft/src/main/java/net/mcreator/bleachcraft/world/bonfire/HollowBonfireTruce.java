package net.mcreator.bleachcraft.world.bonfire;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.ability.hollow.SummonLoyalty;
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Wild hollows leave a player beside a bonfire alone, unless that player
 * provoked them.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowBonfireTruce {
	/** The sanctuary radius around a bonfire. */
	public static final double RADIUS = 16.0;
	/** How far to look for players beside a fire. */
	private static final double SEEK_PLAYERS = 40.0;
	/** Extra clearance past RADIUS, so they don't hover at the edge and flicker. */
	private static final double BACK_OFF_MARGIN = 6.0;
	/** Re-truce cadence (ticks): per-mob, throttled so it's cheap on big crowds. */
	private static final int CHECK_TICKS = 10;

	private HollowBonfireTruce() {}

	/**
	 * A wild hollow the truce applies to: a hollow Mob that is not Acidwire or
	 * Fishbone D, not a story encounter mob, and has no scripted owner.
	 */
	private static boolean isWildHollow(Entity e) {
		if (!(e instanceof Mob)) return false;
		if (!(e instanceof HollowClassified)
				&& !(e instanceof AbstractStaticHollowEntity)
				&& !(e instanceof ProceduralHollowEntity.CustomEntity)) return false;
		if (e instanceof AcidwireEntity || e instanceof FishboneDEntity) return false;
		if (KillCreditResolver.isLegacyStoryEncounterMob(e)) return false;
		return e.getPersistentData().getStringOr("bc_scripted_owner", "").isBlank();
	}

	/**
	 * Nearest bonfire within RADIUS of the player, or null. Memoized per player
	 * and tick, so one tick scans the index once per player.
	 */
	private record NearMemo(ServerLevel level, long tick, BlockPos fire) {}
	/**
	 * Weak keys let an entry vanish once its player object is gone. A new tick or another level
	 * forces a rescan.
	 */
	private static final Map<ServerPlayer, NearMemo> NEAR = new WeakHashMap<>();

	private static BlockPos bonfireNear(ServerPlayer player) {
		if (player.isSpectator() || !(player.level() instanceof ServerLevel level)) return null;
		long now = level.getGameTime();
		NearMemo memo = NEAR.get(player);
		if (memo != null && memo.level() == level && memo.tick() == now) return memo.fire();
		BlockPos fire = BonfireIndex.nearestWithin(level, player.position(), RADIUS);
		NEAR.put(player, new NearMemo(level, now, fire));
		return fire;
	}

	/** Per-player provocation: player UUID -> tick the grace ends. */
	private static final String PROVOKERS_KEY = "bc_bonfire_provokers";
	private static final String PROVOKER_KEY = "bc_bonfire_provoker";
	private static final String PROVOKED_UNTIL_KEY = "bc_bonfire_provoked_until";
	/** Combat grace lasts twenty seconds, then the sanctuary closes again. */
	private static final long PROVOKE_TICKS = 400L;

	/** True only while this hollow itself was recently attacked by this player. */
	public static boolean provokedBy(Entity hollow, ServerPlayer player) {
		long now = hollow.level().getGameTime();
		CompoundTag data = hollow.getPersistentData();
		String id = player.getUUID().toString();
		// The per-player map is checked first, then the single-provoker fields kept from older
		// saves.
		if (data.contains(PROVOKERS_KEY)
				&& data.getCompoundOrEmpty(PROVOKERS_KEY).getLongOr(id, 0L) > now) {
			return true;
		}
		// Keep old saves and older runtime grace intact.
		return data.getLongOr(PROVOKED_UNTIL_KEY, 0L) > now
				&& id.equals(data.getStringOr(PROVOKER_KEY, ""));
	}

	public static void provoke(Mob hollow, ServerPlayer player) {
		long now = hollow.level().getGameTime();
		CompoundTag data = hollow.getPersistentData();
		CompoundTag stored = data.getCompoundOrEmpty(PROVOKERS_KEY);
		// Edits go to a copy that replaces the stored tag in one put.
		CompoundTag provokers = stored.copy();
		// Promote an old single entry instead of erasing that player's grace.
		String oldId = data.getStringOr(PROVOKER_KEY, "");
		long oldUntil = data.getLongOr(PROVOKED_UNTIL_KEY, 0L);
		// An old entry is promoted only if still active and later than any map entry for that
		// player.
		if (!oldId.isEmpty() && oldUntil > now
				&& provokers.getLongOr(oldId, 0L) < oldUntil) {
			provokers.putLong(oldId, oldUntil);
		}
		data.remove(PROVOKER_KEY);
		data.remove(PROVOKED_UNTIL_KEY);

		// Expiry is evaluated only here, at the hit that can create pursuit.
		for (String key : List.copyOf(provokers.keySet())) {
			if (provokers.getLongOr(key, 0L) <= now) provokers.remove(key);
		}
		// Each hit restarts the grace: 400 ticks, twenty seconds at twenty ticks per second.
		provokers.putLong(player.getUUID().toString(), now + PROVOKE_TICKS);
		data.put(PROVOKERS_KEY, provokers);
	}

	// Cancels a wild hollow targeting an unprovoked player beside a bonfire.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onTarget(LivingChangeTargetEvent event) {
		if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer p)) return;
		if (!isWildHollow(event.getEntity())) return;
		if (provokedBy(event.getEntity(), p)) return;
		if (bonfireNear(p) != null) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDamage(LivingIncomingDamageEvent event) {
		// Only block aggression TOWARD the player. Cancelling the whole hit would
		// also stop the player's own swing from ever connecting -- you couldn't
		// strike a hollow you had already provoked.
		Entity src = event.getSource().getEntity();
		// Only the hollow's damage to an unprovoked player is cancelled; the player's own hits
		// still land.
		if (event.getEntity() instanceof ServerPlayer p
				&& isWildHollow(src)
				&& !provokedBy(src, p)
				&& bonfireNear(p) != null) {
			event.setCanceled(true);
			return;
		}

		// Hitting one beside a bonfire provokes it: it turns on the attacker.
		if (event.getEntity() instanceof Mob hollow && isWildHollow(hollow)) {
			ServerPlayer attacker = attacker(event.getSource(), hollow);
			// Hits far from any fire record no provocation.
			if (attacker != null && bonfireNear(attacker) != null) {
				provoke(hollow, attacker);
				if (hollow.getTarget() != attacker) hollow.setTarget(attacker);
			}
		}
	}

	/**
	 * The player behind the damage: direct credit, an owned pet, or a summon's
	 * saved owner.
	 */
	public static ServerPlayer attacker(DamageSource source, LivingEntity hollow) {
		ServerPlayer direct = KillCreditResolver.resolveDirectDamagePlayer(source, hollow);
		// Outside a server level, the direct result, possibly null, is final.
		if (direct != null || !(hollow.level() instanceof ServerLevel level)) return direct;

		// Both the causing and the direct entity are tried. An owned pet wins over a summon's
		// owner tag.
		for (Entity entity : new Entity[] {source.getEntity(), source.getDirectEntity()}) {
			if (entity instanceof OwnableEntity ownable
					&& ownable.getOwner() instanceof ServerPlayer owner) {
				return owner;
			}
			String ownerId = SummonLoyalty.ownerOf(entity);
			if (ownerId.isEmpty()) continue;
			try {
				ServerPlayer byTag = level.getServer().getPlayerList()
						.getPlayer(UUID.fromString(ownerId));
				if (byTag != null) return byTag;
			} catch (IllegalArgumentException ignored) {
			}
		}
		return null;
	}

	/**
	 * Every CHECK_TICKS per mob ((tickCount + id) % CHECK_TICKS): drops an
	 * unprovoked target beside a bonfire and walks the mob out past the
	 * sanctuary's edge.
	 */
	@SubscribeEvent
	public static void onTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
		// Adding the id spreads mobs over the ten ticks: id 3 checks when tickCount is 7, 17, 27
		// and so on.
		if (((mob.tickCount + mob.getId()) % CHECK_TICKS) != 0) return;
		if (!isWildHollow(mob)) return;

		// Only when actually hunting a player inside a sanctuary does this intervene.
		if (mob.getTarget() instanceof ServerPlayer t && bonfireNear(t) != null) {
			// A provoked hollow keeps its target and is not pushed back.
			if (provokedBy(mob, t)) return;
			mob.setTarget(null);
		}

		// Nearest player within SEEK_PLAYERS who is beside a bonfire.
		ServerPlayer nearest = null; BlockPos fire = null; double best = Double.MAX_VALUE;
		for (ServerPlayer p : level.players()) {
			double d = p.distanceToSqr(mob);
			// Compared squared, 40 × 40 = 1600. Players no closer than the current best are
			// skipped before the index scan.
			if (d > SEEK_PLAYERS * SEEK_PLAYERS || d >= best) continue;
			BlockPos b = bonfireNear(p);
			if (b != null) { best = d; nearest = p; fire = b; }
		}
		if (nearest == null) return; // no player beside a recorded hearth
		Vec3 center = Vec3.atCenterOf(fire);
		// Mobs well clear of the fire are left alone.
		Vec3 toCenter = mob.position().subtract(center);
		toCenter = new Vec3(toCenter.x, 0, toCenter.z);
		// Beyond 22 horizontal blocks (16 + 6) the mob is left alone.
		if (toCenter.length() > RADIUS + BACK_OFF_MARGIN) return;
		// A mob on the fire's centre is sent away from the player, or along +X if it stands on the
		// player too.
		if (toCenter.lengthSqr() < 1.0E-4) toCenter = mob.position().subtract(nearest.position());
		if (toCenter.lengthSqr() < 1.0E-4) toCenter = new Vec3(1, 0, 0);
		Vec3 dir = toCenter.normalize();
		// The goal lies 22 blocks from the centre along that direction. A mob 5 blocks east is
		// sent 22 blocks east.
		Vec3 goal = center.add(dir.scale(RADIUS + BACK_OFF_MARGIN));
		mob.setTarget(null);
		mob.getNavigation().moveTo(goal.x, mob.getY(), goal.z, 1.15);
	}
}
