// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A mob with an age: below zero it is a baby and grows up as the age counts to zero. */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    protected boolean canBeABaby() { return true; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return age < 0; }

    @Override
    public void baseTick() {
        super.baseTick();
        // Counted in baseTick here; Minecraft counts it in aiStep, on the server, while alive.
        if (age < 0) setAge(age + 1);
        else if (age > 0) setAge(age - 1);
    }
}
