package net.mcreator.bleachcraft.story.halloween;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The door to the Giselle fight.
 *
 * <p>The fight registers its starter once (see {@link GiselleBoss#onCommonSetup}); until
 * then {@link #registered()} is {@code false} and {@link #start} throws.</p>
 */
public final class GiselleBossApi {
    /**
     * Null until register runs. A second register replaces the first.
     */
    private static Starter starter;

    private GiselleBossApi() {}

    /** Hand the fight to whoever runs it. */
    public static void register(Starter impl) {
        starter = impl;
    }

    /** Whether a starter has been registered. */
    public static boolean registered() {
        return starter != null;
    }

    /** Raise Giselle.  Throws if nobody has registered — check {@link #registered()} first.
     *
     *  @param fighters the players who face her, asked live.
     *  @return a handle for the running fight. */
    public static Fight start(ServerLevel arena, Vec3 bossSpawn, Supplier<List<ServerPlayer>> fighters,
            Listener listener) {
        // Fails loudly instead of returning null, so callers never hold a missing Fight.
        if (starter == null)
            throw new IllegalStateException("No Giselle fight registered");
        return starter.start(arena, bossSpawn, fighters, listener);
    }

    /** A running fight. */
    public interface Fight {
        /** True once the fight has ended. */
        boolean isOver();

        /** Ends the fight. */
        void dismiss();
    }

    /** Starts a fight. */
    public interface Starter {
        /**
         * The registered GiselleBoss::start throws IllegalStateException when she cannot be
         * placed. Callers must be ready for a RuntimeException.
         */
        Fight start(ServerLevel arena, Vec3 bossSpawn, Supplier<List<ServerPlayer>> fighters, Listener listener);
    }

    /** Notified about the fight's outcome. */
    public interface Listener {
        /** Giselle is down; {@code participants} are the players who fought her. */
        void onDefeated(List<ServerPlayer> participants);
    }
}
