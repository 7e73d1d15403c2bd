// Stand-in for the host (net.minecraft.world.entity.animal.cow): the members the mods call; not the real library.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    /**
     * Nothing is food here, unlike the game's cow, which takes wheat.
     */
    @Override public boolean isFood(ItemStack stack) { return false; }
    /**
     * No calf here.
     */
    @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }
}
