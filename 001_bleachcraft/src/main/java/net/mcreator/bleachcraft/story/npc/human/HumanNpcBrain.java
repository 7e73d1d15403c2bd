package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Behaviour controller for a story human. The {@link HumanNpcEntity} calls into its
 * brain every tick and forwards combat events through the hooks below.
 */
interface HumanNpcBrain {

    /** Run one behaviour tick. */
    void tick(ServerLevel level, long now);

    /** The NPC was hurt by {@code attacker}. */
    default void onHurt(ServerLevel level, LivingEntity attacker) {}

    /** Any damage landed on the NPC; {@code attacker} may be null. */
    default void onDamaged(ServerLevel level, @Nullable LivingEntity attacker, DamageSource source, float amount) {}

    /** Called with a kendo clip's length in ticks. */
    default void onKendoClip(int ticks) {}

    /** The NPC died. */
    default void onDeath(ServerLevel level) {}

    /** The NPC's attack was defended — {@code parried} when it was a parry. */
    default void onAttackDefended(boolean parried) {}

    /** The NPC's guard caught a hit — {@code parried} when it was a parry. */
    default void onGuardHit(boolean parried) {}

    /** The NPC yielded. */
    default void onYield() {}

    /** Whether the current attack cannot be interrupted. Default {@code false}. */
    default boolean hyperArmored() {
        // Returning false leaves the current attack open to interruption; brains opt in to hyper
        // armor by overriding.
        return false;
    }

    /** Whether the brain currently holds the body's pitch. Default {@code false}. */
    default boolean holdsPitch() {
        // With false, the brain leaves the body's pitch alone; overriding to true claims it.
        return false;
    }

    /** What the brain is doing right now. */
    String state();
}
