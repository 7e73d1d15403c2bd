// Stand-in for the host (net.neoforged.neoforge.event.entity.living): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Posted around the damage a living entity takes once armour and the like have reduced it. */
public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }

    /** Before the damage is taken from health; listeners may change it. */
    public static class Pre extends LivingDamageEvent {
        private final float originalDamage;
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.originalDamage = damage;
            this.newDamage = damage;
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        public float getNewDamage() {
            return newDamage;
        }

        public void setNewDamage(float damage) {
            this.newDamage = damage;
        }
    }

    /** After the damage was taken: what came in, what was inflicted, and what came off health. */
    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final float inflictedDamage;
        private final float healthDamage;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float inflictedDamage, float healthDamage) {
            super(entity, source);
            this.originalDamage = originalDamage;
            this.inflictedDamage = inflictedDamage;
            this.healthDamage = healthDamage;
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        public float getInflictedDamage() {
            return inflictedDamage;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
