package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/// The behaviour of a [HumanNpcEntity]: what it does each tick and how it reacts to combat events.
/// Every hook but [#tick] and [#state] does nothing by default.
interface HumanNpcBrain {

	/// Once per body tick. `now` is the game time.
	void tick(ServerLevel level, long now);

	/// The body was hurt by `attacker`.
	default void onHurt(ServerLevel level, LivingEntity attacker) {}

	/// Any damage the body takes, with its source, amount and attacker when there is one.
	default void onDamaged(ServerLevel level, @Nullable LivingEntity attacker,
			DamageSource source, float amount) {}

	/// The body played a kendo clip lasting `ticks`.
	default void onKendoClip(int ticks) {}

	/// The body died.
	default void onDeath(ServerLevel level) {}

	/// The body's attack was defended against; `parried` when it was parried.
	default void onAttackDefended(boolean parried) {}

	/// The body's guard was hit; `parried` when it parried the blow.
	default void onGuardHit(boolean parried) {}

	/// The body yields.
	default void onYield() {}

	/// Whether the body currently has hyper-armor.
	default boolean hyperArmored() { return false; }

	/// Whether the body holds its pitch.
	default boolean holdsPitch() { return false; }

	/// Whether the body absorbs a lethal blow of `amount`.
	default boolean absorbsLethal(ServerLevel level, float amount) { return false; }

	/// The action this brain is in.
	String state();
}
