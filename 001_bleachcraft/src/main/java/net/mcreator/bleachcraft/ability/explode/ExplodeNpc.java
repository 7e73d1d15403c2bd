package net.mcreator.bleachcraft.ability.explode;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.entity.ExplodeReishiBombEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

// NPC entry points for the Explode kit: the same casts the player path uses,
// driven by a target instead of player input.
public final class ExplodeNpc {
	static final String SKILL = "explode";
	// Radius swept for the caster's leftover bombs when it is cleared.
	private static final double BOMB_SWEEP = 48.0;

	private ExplodeNpc() {}

	/** Explode ability ids only. */
	public static boolean knows(String id) {
		return ExplodeNpcMath.knows(id);
	}

	public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
		if (!GintoServer.npcCaster(caster) || !ready(caster, id)) return false;

		LivingEntity aimed = null;
		if (target != null) {
			aimed = switch (id) {
				case ExplodeNpcMath.KICK -> GintoServer.npcTarget(caster, target, ExplodeNpcMath.KICK_RANGE, true);
				case ExplodeNpcMath.BOMBING_RUN -> dashTarget(caster, target, 6.0);
				case ExplodeNpcMath.MELTDOWN -> GintoServer.npcTarget(caster, target, ExplodeNpcMath.MELTDOWN_LOOK_RANGE, true);
				case ExplodeNpcMath.PULVERIZE -> dashTarget(caster, target, 6.0);
				case ExplodeNpcMath.MIDNIGHT -> GintoServer.npcTarget(caster, target, 24.0, false);
				default -> null;
			};
			if (aimed == null) return false;
			// Turn toward the target first; the casts plan from the caster's facing.
			if (aimed.position().subtract(caster.position()).horizontalDistanceSqr() > 1.0e-4) {
				ExplodeReworkServer.face(caster, ExplodeKitMath.yawTo(caster.position(), aimed.position()));
			}
		}

		ExplodeCast prepared = switch (id) {
			case ExplodeNpcMath.KICK -> new ExplodeKick(caster, -1);
			case ExplodeNpcMath.BOMBING_RUN -> new ExplodeBombingRun(caster, -1);
			case ExplodeNpcMath.MELTDOWN -> new ExplodeMeltdown(caster, -1);
			case ExplodeNpcMath.PULVERIZE -> new ExplodePulverize(caster, -1);
			case ExplodeNpcMath.MIDNIGHT -> new ExplodeMidnight(caster, -1);
			default -> null;
		};
		// The cast is built before begin, so a refused start leaves no state behind.
		if (prepared == null || !ExplodeReworkServer.beginNpc(caster, prepared.npcTarget(aimed))) return false;
		// The kick keeps the caster marked busy for its first 22 ticks.
		if (ExplodeNpcMath.KICK.equals(id)) {
			// The busy mark is an absolute game tick: the cast's start tick plus 22.
			GintoServer.npcBusy(caster, SKILL, prepared.startTick + 22L);
		}
		return true;
	}

	public static boolean ready(LivingEntity caster, String id) {
		// Players never pass, so these NPC entry points cannot start a cast for them.
		if (caster == null || caster instanceof ServerPlayer) return false;
		if (!knows(id)) return false;
		// One cast at a time, and none while marked busy.
		if (ExplodeReworkServer.castOf(caster) != null || GintoServer.npcBusy(caster, SKILL)) return false;
		// Pulverize and Midnight need the Vollständig form.
		return !ExplodeNpcMath.formGated(id) || ExplodeReworkServer.vollstandig(caster);
	}

	public static boolean active(LivingEntity caster) {
		if (caster == null) return false;
		// A running NPC cast counts while it commits; otherwise the busy mark decides.
		ExplodeCast cast = ExplodeReworkServer.castOf(caster);
		// Cast age is derived from game time minus the start tick, the same age the cast steps
		// with.
		if (cast != null && cast.npc && cast.npcCommits((int) (caster.level().getGameTime() - cast.startTick))) return true;
		return GintoServer.npcBusy(caster, SKILL);
	}

	// Whether the caster's running NPC cast moves it.
	public static boolean moving(LivingEntity caster) {
		ExplodeCast cast = ExplodeReworkServer.castOf(caster);
		return cast != null && cast.npc && cast.movesCaster();
	}

	public static int cooldownTicks(String id) {
		return ExplodeNpcMath.cooldownTicks(id);
	}

	public static void clear(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)) return;
		GintoServer.npcFree(caster, SKILL);
		ExplodeReworkServer.clearNpc(caster);
		// Discard the caster's own bombs nearby.
		for (ExplodeReishiBombEntity bomb : level.getEntitiesOfClass(ExplodeReishiBombEntity.class,
				caster.getBoundingBox().inflate(BOMB_SWEEP), b -> b.ownedBy(caster))) {
			bomb.discard();
		}
	}

	// A valid target that is also within dash reach, or null.
	private static LivingEntity dashTarget(LivingEntity caster, LivingEntity target, double distance) {
		// The search reaches 4 blocks beyond dash distance, then inDashReach applies the tighter
		// check that counts target width.
		LivingEntity valid = GintoServer.npcTarget(caster, target, distance + 4.0, true);
		if (valid == null) return null;
		return ExplodeNpcMath.inDashReach(caster.position(), valid.position(),
				valid.getBbWidth(), distance) ? valid : null;
	}
}
