package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** A human NPC's mind: a per-tick think plus event reactions from the entity. */
interface HumanNpcBrain {

    /** Per-tick think. */
    void tick(ServerLevel level, long gameTime);

    /** Reaction to a hit landing. */
    default void onHurt(ServerLevel level, LivingEntity attacker) {
    }

    /** Reaction to any damage reaching the body. */
    default void onDamaged(ServerLevel level, @Nullable LivingEntity attacker, DamageSource source, float amount) {
    }

    default void onKendoClip(int clockTicks) {
    }

    /** The body died. */
    default void onDeath(ServerLevel level) {
    }

    /** One of this body's attacks was defended. */
    default void onAttackDefended(boolean parried) {
    }

    /** This body's guard took a hit. */
    default void onGuardHit(boolean parried) {
    }

    default void onYield() {
    }

    /** Whether the body ignores hit stagger. Default: no. */
    default boolean hyperArmored() {
        return false;
    }

    /**
     * Default: no.
     */
    default boolean holdsPitch() {
        return false;
    }

    /** Whether a lethal hit is absorbed. Default: no. */
    default boolean absorbsLethal(ServerLevel level, float damage) {
        return false;
    }

    /**
     * Default: not mortal. DrivenBrain overrides this and takes the answer from its driver.
     */
    default boolean mortal() {
        return false;
    }

    /** Damage multiplier for this body's abilities. */
    default float abilityDamageScale() {
        return 1.0f;
    }

    /**
     * A short label for what the brain is doing. For example, DrivenBrain returns "halloween", or
     * "halloween:" plus the duel's state while fighting.
     */
    String state();
}
