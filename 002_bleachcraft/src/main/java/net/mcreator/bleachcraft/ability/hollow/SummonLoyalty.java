/*
 * Keeps owned summons loyal to the player whose UUID string they store under one of two
 * persistent-data keys. Event handlers cancel target changes and incoming damage between a summon
 * and its owner or another summon of the same owner. Every tenth tick of a summon's life it is
 * steered: first toward whoever recently hurt the owner, then kept on a still-valid current
 * target, else moved to the nearest valid target, preferring Hollows. Only
 * AbstractStaticHollowEntity instances can carry an owner.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class SummonLoyalty {

	/**
	 * Keys are checked in this order, and the first non-empty value is the owner.
	 */
	private static final String[] OWNER_KEYS = {"bc_menos_horde_owner", "bc_adjuchas_horned_echo_owner"};
	private static final double TARGET_RANGE = 38.0;
	private static final int RETARGET_TICKS = 10;
	private static final int DEFEND_TICKS = 100;

	private SummonLoyalty() {
	}

	public static String ownerOf(Entity entity) {
		if (!(entity instanceof AbstractStaticHollowEntity))
			return "";
		for (String key : OWNER_KEYS) {
			String owner = entity.getPersistentData().getStringOr(key, "");
			if (!owner.isEmpty())
				return owner;
		}
		return "";
	}

	/**
	 * Friendly means the target is the owner player (UUID string match) or another summon with the
	 * same owner string. An empty owner is never friendly.
	 */
	static boolean friendly(String owner, Entity target) {
		return target != null && !owner.isEmpty()
				&& (owner.equals(target.getUUID().toString()) || owner.equals(ownerOf(target)));
	}

	@SubscribeEvent
	public static void onChangeTarget(LivingChangeTargetEvent event) {
		String owner = ownerOf(event.getEntity());
		if (!owner.isEmpty() && friendly(owner, event.getNewAboutToBeSetTarget()))
			event.setCanceled(true);
	}

	/**
	 * The damage source's entity may be null, and then ownerOf returns an empty string and the
	 * damage goes through.
	 */
	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		String owner = ownerOf(event.getSource().getEntity());
		if (!owner.isEmpty() && friendly(owner, event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onTick(EntityTickEvent.Post event) {
		// Runs on the server only, once every RETARGET_TICKS ticks of the summon's own tick count.
		if (!(event.getEntity() instanceof AbstractStaticHollowEntity summon) || summon.tickCount % RETARGET_TICKS != 0
				|| !(summon.level() instanceof ServerLevel level))
			return;
		String owner = ownerOf(summon);
		if (owner.isEmpty())
			return;
		ServerPlayer player = player(level, owner);
		LivingEntity current = summon.getTarget();
		// An offline or unresolvable owner yields no attacker, so the defend step is skipped.
		LivingEntity attacker = player == null ? null : player.getLastHurtByMob();
		// The attacker takes priority only if it hurt the owner fewer than DEFEND_TICKS (100)
		// ticks ago, is in the summon's level within 38 blocks (compared squared, 1444) and passes
		// fair.
		if (attacker != null && attacker != current && player.tickCount - player.getLastHurtByMobTimestamp() < DEFEND_TICKS
				&& attacker.level() == level && attacker.distanceToSqr(summon) < TARGET_RANGE * TARGET_RANGE
				&& fair(player, owner, attacker)) {
			summon.setTarget(attacker);
			return;
		}
		// A current target that is still fair is kept, which avoids switching targets every check.
		if (current != null && fair(player, owner, current))
			return;
		LivingEntity next = nearest(level, player, owner, summon);
		// next may be null, which clears the summon's target when nothing valid is near.
		if (next != current)
			summon.setTarget(next);
	}

	static LivingEntity firstTarget(ServerLevel level, ServerPlayer player, Mob summon) {
		String owner = ownerOf(summon);
		return owner.isEmpty() ? null : nearest(level, player, owner, summon);
	}

	/**
	 * The owner string is parsed as a UUID. A malformed string gives null, the same result as an
	 * offline owner.
	 */
	private static ServerPlayer player(ServerLevel level, String owner) {
		try {
			return level.getServer().getPlayerList().getPlayer(UUID.fromString(owner));
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}

	/**
	 * Alive and not friendly are always required. The hostility check from TargetAssistService
	 * applies only when the owner is online and in the target's level.
	 */
	private static boolean fair(ServerPlayer player, String owner, LivingEntity target) {
		return target.isAlive() && !friendly(owner, target)
				&& (player == null || player.level() != target.level()
				|| TargetAssistService.isHostileTarget(player, target));
	}

	private static boolean hollow(LivingEntity entity) {
		return entity instanceof AbstractStaticHollowEntity
				|| entity instanceof ProceduralHollowEntity.CustomEntity
				|| entity instanceof HollowClassified;
	}

	private static LivingEntity nearest(ServerLevel level, ServerPlayer player, String owner, Mob summon) {
		// Without an online owner in this level no new target is chosen.
		if (player == null || player.level() != level)
			return null;
		// The vertical reach is Math.max(8.0, 17.1), which is 17.1 blocks, against 38 blocks
		// horizontally.
		AABB box = summon.getBoundingBox().inflate(TARGET_RANGE, Math.max(8.0, 17.1), TARGET_RANGE);
		LivingEntity bestHollow = null, bestOther = null;
		double hollowDistance = Double.MAX_VALUE, otherDistance = Double.MAX_VALUE;
		// Hollows are preferred over any other valid target
		for (LivingEntity candidate : CombatGeometry.livingEntities(level, player, box,
				entity -> entity != summon && fair(player, owner, entity))) {
			double distance = CombatGeometry.distanceToSqr(candidate, summon);
			// Two running minima are kept, and any Hollow wins even when farther. A Hollow at
			// squared distance 900 beats another mob at 25.
			if (hollow(candidate)) {
				if (distance < hollowDistance) {
					hollowDistance = distance;
					bestHollow = candidate;
				}
			} else if (distance < otherDistance) {
				otherDistance = distance;
				bestOther = candidate;
			}
		}
		return bestHollow != null ? bestHollow : bestOther;
	}
}
