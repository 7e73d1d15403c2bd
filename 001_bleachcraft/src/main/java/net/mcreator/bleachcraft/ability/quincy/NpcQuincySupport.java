/*
 * Provides the small pieces Quincy arts need to run for either kind of caster: narrowing the
 * caster to a server player when it is one, the damage source it deals, who it may hit, and a
 * report posted when an art lands. Damage and the NPC hit gate come from KendoCaster, and the ally
 * rules from Allies.
 */
package net.mcreator.bleachcraft.ability.quincy;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.party.Allies;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * What the Quincy arts need to run for NPC casters as well as players: the caster as a player when
 * it is one, the damage source it deals, who it may hit, and the report of a landed art.
 */
public final class NpcQuincySupport {
	private NpcQuincySupport() {
	}

	/** The caster as a server player, or null for an NPC. */
	public static @Nullable ServerPlayer player(LivingEntity caster) {
		// A pattern-matching instanceof, so a null caster or any non-player gives null.
		return caster instanceof ServerPlayer player ? player : null;
	}

	/** A player attack for a player caster, a mob attack for anyone else. */
	public static DamageSource attackSource(LivingEntity caster) {
		// Uses the same source as the kendo arts, so Quincy damage is attributed the same way.
		return KendoCaster.damageSource(caster);
	}

	/**
	 * A living target other than the caster that the caster may harm: not a spectator or creative
	 * player, not an ally or teammate, and for an NPC caster one its own gate allows.
	 */
	public static boolean isValidTarget(LivingEntity caster, LivingEntity target) {
		// Cheap identity and state checks come first, then the ally and harm rules, with the
		// caster's own gate last.
		if (caster == null || target == null || caster == target || !target.isAlive() || target.isSpectator())
			return false;
		// Both must pass: the target must not be an ally, and it must be open to harm.
		if (Allies.isAlly(caster, target) || !Allies.canHarm(caster, target))
			return false;
		return KendoCaster.mayHit(caster, target);
	}

	/** Reports that the caster's art landed on the target, for listeners such as NPC duel brains. */
	public static void landed(LivingEntity caster, String art, LivingEntity target) {
		// Posts a QuincyArtHitEvent; the order of arguments there is caster, target, art.
		QuincyArtHitEvent.post(caster, target, art);
	}
}
