package net.mcreator.bleachcraft.network;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Delivers zombie payloads to their client receivers with no compile-time
 * link to the {@code client.zombie} package. Receivers are resolved by class
 * name as a public static {@code accept} method taking the payload type.
 */
final class ZombieClientBridge {
    static final String CLIENT = "net.mcreator.bleachcraft.client.zombie.ZombieClient";
    static final String DRIVE = "net.mcreator.bleachcraft.client.zombie.ZombieDriveClient";
    static final String WHEEL = "net.mcreator.bleachcraft.client.zombie.ZombieWheelScreen";

    /**
     * Keyed by class name plus payload type. An empty Optional remembers a failed lookup so it is
     * not retried.
     */
    private static final Map<String, Optional<MethodHandle>> HANDLES = new ConcurrentHashMap<>();

    private ZombieClientBridge() {
    }

    /**
     * Invokes {@code className.accept(payloadType)} if the method exists.
     * Lookups are cached by target, so a missing receiver is logged once,
     * not per packet.
     */
    static <T> void deliver(String className, Class<T> payloadType, T payload) {
        // computeIfAbsent runs the lookup at most once per key. LinkageError is caught too,
        // because loading or initializing the class can fail that way.
        Optional<MethodHandle> handle = HANDLES.computeIfAbsent(className + "#" + payloadType.getName(), key -> {
            try {
                Class<?> type = Class.forName(className);
                // publicLookup only finds a public static accept on a public class, returning void
                // and taking exactly payloadType.
                return Optional.of(MethodHandles.publicLookup()
                        .findStatic(type, "accept", MethodType.methodType(void.class, payloadType)));
            } catch (ReflectiveOperationException | LinkageError exception) {
                BleachcraftMod.LOGGER.info("Zombie: no client receiver {}#accept({}) yet; its payloads are dropped",
                        className, payloadType.getSimpleName());
                return Optional.empty();
            }
        });
        if (handle.isEmpty()) {
            return;
        }
        try {
            handle.get().invoke(payload);
        } catch (Throwable throwable) {
            BleachcraftMod.LOGGER.warn("Zombie: {} failed on a payload", className, throwable);
        }
    }
}
