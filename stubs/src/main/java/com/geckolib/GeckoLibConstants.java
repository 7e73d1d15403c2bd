// Stand-in for the host (com.geckolib): the members the mods call; not the real library.
package com.geckolib;

import com.mojang.serialization.Codec;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public final class GeckoLibConstants {
    private static final DataComponentType<Long> ANIMATABLE_ID = DataComponentType.<Long>builder().persistent(Codec.LONG).build();
    /** The component holding the id that makes a stack animate on its own. */
    public static final Supplier<DataComponentType<Long>> STACK_ANIMATABLE_ID_COMPONENT = () -> ANIMATABLE_ID;

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private GeckoLibConstants() {
    }

    /** The stack's animatable id, given on first use. */
    public static long getOrAssignId(ItemStack stack) {
        Long id = stack.get(ANIMATABLE_ID);
        if (id == null) {
            // Ids restart at 1 on each run here, while GeckoLib keeps its id counter in saved
            // world data.
            id = NEXT_ID.getAndIncrement();
            stack.set(ANIMATABLE_ID, id);
        }
        return id;
    }
}
