/*
 * Registers both world boss packets under one versioned registrar: the state snapshot sent to
 * clients and the empty enter request sent to the server.
 */
package net.mcreator.bleachcraft.story.worldboss;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** World Boss packet registration. */
public final class WorldBossNetwork {
    private static final String VERSION = "world-boss-1";

    private WorldBossNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string for these payloads to be
        // accepted.
        PayloadRegistrar registrar = event.registrar("bleachcraft").versioned(VERSION);
        registrar.playToClient(WorldBossPayload.TYPE, WorldBossPayload.STREAM_CODEC, WorldBossPayload::handle);
        registrar.playToServer(WorldBossEnterPayload.TYPE, WorldBossEnterPayload.STREAM_CODEC, WorldBossEnterPayload::handle);
    }
}
