/*
 * Routes scripted NPC Schrift calls to one of three per-ability handlers: ExplodeNpc,
 * DeathdealingNpc and VisionaryNpc. Each is asked in that fixed order whether it knows the ability
 * name, and the first handler that claims a name wins. Vollständig starts go to VisionaryNpc's
 * Limitless path for the exact letter V and to NpcVollstandig for any other letter. While a
 * release from either is running, further starts are blocked and ready reports false. Teardown
 * goes through clear, which resets every handler and then NpcSchriftState.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.List;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingNpc;
import net.mcreator.bleachcraft.ability.explode.ExplodeNpc;
import net.mcreator.bleachcraft.ability.visionary.VisionaryNpc;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Dispatcher for scripted NPC Schrift ability use and the NPC Vollständig sequence. */
public final class NpcSchriftCaster {

	private NpcSchriftCaster() {
	}

	public static boolean knows(String ability) {
		return ExplodeNpc.knows(ability) || DeathdealingNpc.knows(ability)
				|| VisionaryNpc.knows(ability);
	}

	public static boolean use(LivingEntity npc, String ability, @Nullable LivingEntity target) {
		// Only the server side acts; a null or client-side NPC gets false without any handler
		// being consulted.
		if (npc == null || npc.level().isClientSide()) return false;
		if (ExplodeNpc.knows(ability)) return ExplodeNpc.use(npc, ability, target);
		if (DeathdealingNpc.knows(ability)) return DeathdealingNpc.use(npc, ability, target);
		if (VisionaryNpc.knows(ability)) return VisionaryNpc.use(npc, ability, target);
		return false;
	}

	public static boolean ready(LivingEntity npc, String ability) {
		// An NPC held by a release sequence is never ready, whatever its handler's cooldown says.
		if (npc == null || releasing(npc)) return false;
		if (ExplodeNpc.knows(ability)) return ExplodeNpc.ready(npc, ability);
		if (DeathdealingNpc.knows(ability)) return DeathdealingNpc.ready(npc, ability);
		if (VisionaryNpc.knows(ability)) return VisionaryNpc.ready(npc, ability);
		return false;
	}

	public static boolean active(LivingEntity npc, String ability) {
		// Unlike use and ready, active and moving pass npc straight through with no null or side
		// check.
		if (ExplodeNpc.knows(ability)) return ExplodeNpc.active(npc);
		if (DeathdealingNpc.knows(ability)) return DeathdealingNpc.active(npc);
		if (VisionaryNpc.knows(ability)) return VisionaryNpc.active(npc);
		return false;
	}

	public static boolean moving(LivingEntity npc, String ability) {
		if (ExplodeNpc.knows(ability)) return ExplodeNpc.moving(npc);
		if (DeathdealingNpc.knows(ability)) return DeathdealingNpc.moving(npc);
		if (VisionaryNpc.knows(ability)) return VisionaryNpc.moving(npc);
		return false;
	}

	public static int cooldownTicks(String ability) {
		if (ExplodeNpc.knows(ability)) return ExplodeNpc.cooldownTicks(ability);
		if (DeathdealingNpc.knows(ability)) return DeathdealingNpc.cooldownTicks(ability);
		if (VisionaryNpc.knows(ability)) return VisionaryNpc.cooldownTicks(ability);
		// Ability names that no handler claims fall back to 400 ticks.
		return 400;
	}

	public static void clear(LivingEntity npc) {
		if (npc == null || npc.level().isClientSide()) return;
		ExplodeNpc.clear(npc);
		DeathdealingNpc.clear(npc);
		VisionaryNpc.clear(npc);
		NpcVollstandig.clear(npc);
		NpcSchriftState.clear(npc);
	}

	public static boolean startVollstandig(
			LivingEntity npc, String letter, List<ServerPlayer> viewers) {
		// Players are rejected before the letter is examined. The exact string V picks Limitless,
		// while any other string, lowercase v included, reaches NpcVollstandig.start, which
		// normalises it and accepts only E or D.
		if (npc == null || npc instanceof ServerPlayer || npc.level().isClientSide()) return false;
		if (NpcSchriftState.vollstandig(npc) || releasing(npc)) return false;
		return "V".equals(letter)
				? VisionaryNpc.startLimitless(npc, viewers)
				: NpcVollstandig.start(npc, letter, viewers);
	}

	public static boolean releasing(LivingEntity npc) {
		return NpcVollstandig.releasing(npc) || VisionaryNpc.limitlessReleasing(npc);
	}

	public static int releaseTicks(String letter) {
		return "V".equals(letter)
				? VisionaryNpc.limitlessReleaseTicks()
				: NpcVollstandig.releaseTicks(letter);
	}

	public static boolean vollstandig(LivingEntity npc) {
		return NpcSchriftState.vollstandig(npc);
	}

	/** Enhanced hop; only applies while the NPC holds the D form. */
	public static void hop(LivingEntity npc, Vec3 from, Vec3 to) {
		// NpcSchriftState.letter never returns null, so an untransformed NPC simply gets no
		// enhanced hop.
		if ("D".equals(NpcSchriftState.letter(npc))) {
			DeathdealingNpc.enhancedHop(npc, from, to);
		}
	}
}
