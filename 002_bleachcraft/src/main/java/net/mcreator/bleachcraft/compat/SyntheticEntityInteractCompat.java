/*
 * Builds a PlayerInteractEvent.EntityInteract for a given player, target and hand, and can post it
 * on the NeoForge event bus. The event constructor is looked up once, when the class loads,
 * through a public method-handle lookup. A four-argument constructor that takes a Vec3 is
 * preferred, with a three-argument one as the fallback. If neither exists, available() reports
 * false and createSynthetic throws, so callers can check first.
 */
package net.mcreator.bleachcraft.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SyntheticEntityInteractCompat {
    /**
     * Resolved once during static initialisation, and null when neither constructor shape exists.
     */
    private static final MethodHandle CONSTRUCTOR = constructor();

    private SyntheticEntityInteractCompat() {
    }

    public static PlayerInteractEvent.EntityInteract postSynthetic(Player player, Entity target, InteractionHand hand) {
        // The return type shows that post hands back the event it was given, so callers can read
        // its state after the listeners have run.
        return NeoForge.EVENT_BUS.post(createSynthetic(player, target, hand));
    }

    public static PlayerInteractEvent.EntityInteract createSynthetic(Player player, Entity target, InteractionHand hand) {
        MethodHandle constructor = CONSTRUCTOR;
        if (constructor == null) {
            throw new IllegalStateException("No usable synthetic entity interaction constructor");
        }
        try {
            // invokeExact needs the handle's type to be exactly (Player, InteractionHand,
            // Entity)EntityInteract. The cast and this argument order are part of that match, and
            // changing either gives a WrongMethodTypeException.
            return (PlayerInteractEvent.EntityInteract) constructor.invokeExact(player, hand, target);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Could not construct synthetic entity interaction", failure);
        }
    }

    public static boolean available() {
        return CONSTRUCTOR != null;
    }

    private static MethodHandle constructor() {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            MethodHandle spatial = lookup.findConstructor(
                    PlayerInteractEvent.EntityInteract.class,
                    MethodType.methodType(void.class, Player.class, InteractionHand.class, Entity.class, Vec3.class));
            // Binding position 3 to Vec3.ZERO leaves the same (Player, InteractionHand, Entity)
            // shape as the fallback branch, so createSynthetic can use one invocation for both.
            return MethodHandles.insertArguments(spatial, 3, Vec3.ZERO);
        } catch (NoSuchMethodException absentSpatialConstructor) {
            try {
                return lookup.findConstructor(
                        PlayerInteractEvent.EntityInteract.class,
                        MethodType.methodType(void.class, Player.class, InteractionHand.class, Entity.class));
            } catch (NoSuchMethodException absentPlainConstructor) {
                // A missing constructor is not an error here: it leaves CONSTRUCTOR null instead
                // of failing class loading.
                return null;
            } catch (IllegalAccessException failure) {
                // An access failure happens inside the static initializer, so it surfaces as a
                // class initialization error.
                throw new ExceptionInInitializerError(failure);
            }
        } catch (IllegalAccessException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
}
