package net.mcreator.bleachcraft.world.bonfire;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Reishi-bonfire travel payloads, registered on their own versioned registrar.
 *
 * <p>Client handlers resolve the client class by reflection; any failure is caught and logged so
 * a missing or broken client class never prevents the mod from loading.
 */
public final class BonfireTravelNet {
    /**
     * Client and server must carry the same version; change it whenever any payload layout here
     * changes.
     */
    private static final String VERSION = "bonfire-travel-2";
    /** Client-side handler class, looked up by name. */
    private static final String CLIENT = "net.mcreator.bleachcraft.client.bonfire.BonfireTravelClient";

    private BonfireTravelNet() {
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // All four payloads share this registrar and its version.
        PayloadRegistrar registrar = event.registrar("bleachcraft").versioned(VERSION);
        registrar.playToClient(BonfireTravelListPayload.TYPE, BonfireTravelListPayload.STREAM_CODEC,
                (payload, context) -> BonfireTravelListPayload.handle(payload, context));
        registrar.playToClient(BonfireWaypointsPayload.TYPE, BonfireWaypointsPayload.STREAM_CODEC,
                (payload, context) -> BonfireWaypointsPayload.handle(payload, context));
        registrar.playToServer(BonfireTravelPayload.TYPE, BonfireTravelPayload.STREAM_CODEC,
                (payload, context) -> BonfireTravelPayload.handle(payload, context));
        registrar.playToServer(BonfireRenamePayload.TYPE, BonfireRenamePayload.STREAM_CODEC,
                (payload, context) -> BonfireRenamePayload.handle(payload, context));
    }

    /** Reflective static dispatch to the client class; failure logs at WARN. */
    static <T> void client(String method, Class<T> type, T payload) {
        try {
            // The target must be a public static method taking exactly the payload class.
            // Exceptions thrown inside it arrive wrapped as InvocationTargetException and are
            // logged here too.
            Class.forName(CLIENT).getMethod(method, type).invoke(null, payload);
        } catch (ReflectiveOperationException e) {
            BleachcraftMod.LOGGER.warn("[ReishiBonfire] Client travel hook {} failed", method, e);
        }
    }
}
